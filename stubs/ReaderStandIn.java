/*
 * Stand-in for the reader device (its controller and its RFID module behind one TCP port), not the
 * device. It answers each request with the reply lines it was given, framed as the reader frames
 * them, and records the requests it received.
 *
 * Reply lines: "CC DD DD ..." in hex, CC a request code and DD the data bytes of one reply; '#'
 * starts a comment. Every line for a code is sent, in order, each as its own frame, as soon as a
 * request with that code arrives; a code with no line gets no reply. "CC raw XX XX ..." sends the
 * bytes XX as they are, framed or not, after the framed replies to CC.
 *
 * Run: java stubs/ReaderStandIn.java PORT REPLIES_FILE
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderStandIn
{
    private final Map<Integer, List<byte[]>> replies = new HashMap<>();
    private final Map<Integer, List<byte[]>> rawReplies = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    private final List<Socket> connections = new ArrayList<>();
    private ServerSocket server;
    public boolean printRequests;

    //ctor
    public ReaderStandIn(String replyLines)
    {
        for (String line : replyLines.split("\n"))
        {
            String text = line.split("#", 2)[0].trim();
            if (text.isEmpty())
                continue;
            String[] bytes = text.split("\\s+");
            boolean raw = bytes.length > 1 && bytes[1].equals("raw");
            int first = raw ? 2 : 1;
            byte[] data = new byte[bytes.length - first];
            for (int idx = 0; idx < data.length; idx++)
                data[idx] = (byte) Integer.parseInt(bytes[idx + first], 16);
            (raw ? rawReplies : replies).computeIfAbsent(Integer.parseInt(bytes[0], 16), code -> new ArrayList<>()).add(data);
        }
    }

    //Listens on the port (0 for a free one) and returns the port.
    public int Start(int port) throws IOException
    {
        server = new ServerSocket(port);
        Thread acceptThread = new Thread(this::AcceptConnections);
        acceptThread.setDaemon(true);
        acceptThread.start();
        return server.getLocalPort();
    }

    //The requests received so far, each as "CC DD DD ..." (code and data bytes, in hex).
    public List<String> Received()
    {
        synchronized (received)
        {
            return new ArrayList<>(received);
        }
    }

    public void Stop() throws IOException
    {
        server.close();
        synchronized (connections)
        {
            for (Socket connection : connections)
                connection.close();
        }
    }

    private void AcceptConnections()
    {
        try
        {
            while (true)
            {
                Socket connection = server.accept();
                synchronized (connections)
                {
                    connections.add(connection);
                }
                Thread serveThread = new Thread(() -> Serve(connection));
                serveThread.setDaemon(true);
                serveThread.start();
            }
        }
        catch (IOException ex)
        {
            //Stop closed the listening socket.
        }
    }

    //Reads one request frame after another (2 start bytes, 2 length bytes, code, data, checksum, CR LF).
    private void Serve(Socket connection)
    {
        try (connection)
        {
            DataInputStream in = new DataInputStream(connection.getInputStream());
            OutputStream out = connection.getOutputStream();
            while (true)
            {
                byte[] frame = new byte[4];
                in.readFully(frame);
                int length = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
                frame = Arrays.copyOf(frame, length);
                in.readFully(frame, 4, length - 4);
                synchronized (received)
                {
                    received.add(Hex(frame, 4, length - 7));
                }
                if (printRequests)
                    System.out.println("received: " + Hex(frame, 0, length));
                for (byte[] data : replies.getOrDefault(frame[4] & 0xFF, List.of()))
                    out.write(Frame(frame[0], frame[1], (byte) (frame[4] + 1), data));
                for (byte[] bytes : rawReplies.getOrDefault(frame[4] & 0xFF, List.of()))
                    out.write(bytes);
                out.flush();
            }
        }
        catch (IOException ex)
        {
            //The client closed the link.
        }
    }

    //A reply frame: the request's start bytes, length, code, data, XOR checksum of length to data, CR LF.
    private static byte[] Frame(byte start1, byte start2, byte code, byte[] data)
    {
        int length = data.length + 8;
        byte[] frame = new byte[length];
        frame[0] = start1;
        frame[1] = start2;
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) length;
        frame[4] = code;
        System.arraycopy(data, 0, frame, 5, data.length);
        for (int idx = 2; idx < length - 3; idx++)
            frame[length - 3] ^= frame[idx];
        frame[length - 2] = 0x0D;
        frame[length - 1] = 0x0A;
        return frame;
    }

    private static String Hex(byte[] bytes, int start, int count)
    {
        StringBuilder text = new StringBuilder();
        for (int idx = start; idx < start + count; idx++)
            text.append(idx > start ? " " : "").append(String.format("%02X", bytes[idx]));
        return text.toString();
    }

    public static void main(String[] args) throws Exception
    {
        ReaderStandIn standIn = new ReaderStandIn(Files.readString(Path.of(args[1])));
        standIn.printRequests = true;
        System.out.println("Reader stand-in listening on port " + standIn.Start(Integer.parseInt(args[0])));
        Thread.currentThread().join();
    }
}
