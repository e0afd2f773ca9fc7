package ZaltaVia;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * Owns one TCP socket, opened lazily on the first send or receive and reopened after Shutdown.
 * clearedToSend is false while an exchange is in progress. If an exception escapes an exchange it
 * stays false until Shutdown closes an open socket.
 */
public class ZaltaVia_2
{
    /**
     * These enumerations are used to identify the particular RFID subsystem being communicated with.
     * The RFIDReaderSubsystem.SendRawData subsystem is used to send direct or formatted Octane SDK (aka ThingMagic SDK) commands
     * to the RF module via the RFCReader controller.
     * Note: Formatted Octane SDK commands sent to the RF module via the RFCReader controller MUST
     * have a prefix and suffix specifically designed for use with the RFCReader controller.
     */
    public enum RFIDReaderSubsystem
    {
        /**
         * In SendMessageNoReply this sends sendBuffer unframed. In the framed paths it gets the
         * 0xB9 0x9B header.
         */
        SendRawData,
        RFID_Controller,
        RFID_Module
    }

    /**
     * Timeouts are in milliseconds, as Socket.setSoTimeout and connect expect.
     */
    static final int DEFAULT_RECEIVE_TIMEOUT = 15000;  //The initial timeout session parameter for TCP session setopt()
    /**
     * Tracks the timeout last applied by a send or receive. A changed ReceiveTimeout reaches an
     * open socket only on the next DoSendReceive or DoReceive.
     */
    private int oldReceiveTimeout = DEFAULT_RECEIVE_TIMEOUT;
    public int ReceiveTimeout = DEFAULT_RECEIVE_TIMEOUT;
    static final int DEFAULT_CONNECT_TIMEOUT = 5000;  //The initial connect timeout
    public int ConnectTimeout = DEFAULT_CONNECT_TIMEOUT;
    /**
     * Zero disables the read timeout in Socket.setSoTimeout, so a read blocks until data or end of
     * stream.
     */
    private static final int INFINITE_TIMEOUT = 0;      //Use this value in the ReceiveTimeout property to specify that a receive should not timeout.

    private byte commandCode;       //The command code applying to the previously sent message (the one that was waiting for a response)
    /**
     * A reply whose code is commandCode+1 or altCommandCode+1 is accepted.
     */
    private byte altCommandCode;    //The command code expected for the response to the next read (applicable for background loop client I/O operations)

    static final int MAX_READ_RETRIES = 4;      //The maximum number of times it attempts to receive the reply from the server
    /**
     * Replies whose header claims more bytes than this are rejected.
     */
    static final int RECEIVE_BUFFER_SIZE = 1000;    //Max size of a returned TCP server message
    private RFIDReaderSubsystem subsystem;  //The subsystem last communicated with

    private String ipAddress;
    private int port;
    private Socket client;
    private byte[] receiveBuffer = new byte[RECEIVE_BUFFER_SIZE];

    public Boolean clearedToSend;

    /**
     * Method used to provide the IP address and port number of the TCP server with which to communicate.
     * Note: If the IP address and port number are currently in effect, this does nothing and does not force a reconnect.
     * 1) This would only be called right before the connection has been closed and you wish to use a different endpoint
     * 2) Call this method prior to any other communication methods (such as SendMessage)
     * @param sIPv4Address the IPv4 address of the TCP server
     * @param portNumber the IPv4 port number of the TCP server
     */
    public void SetIPv4CommLink(String sIPv4Address, int portNumber)
    {
        //If the client comm parameters are being changed, then shutdown the current connection
        if (!ipAddress.equals(sIPv4Address) || port != portNumber)
        {
            // ipAddress must be non-null for the comparison above. The new endpoint is used on the
            // next lazy reconnect after this Shutdown.
            ipAddress = sIPv4Address;
            port = portNumber;
            this.Shutdown();
        }
    }

    /**
     * Method used to provide the IP address of the device with which to communicate.
     * Note: If the IP address is currently in effect, this will copy the given IP address again, but will not force a reconnect.
     * 1) This would only be called right before the connection has been closed and you wish to use a different endpoint
     * 2) Call this method prior to any other communication methods (such as SendMessage)
     * @param sIPv6Address the IPv6 address of the TCP server
     */
    public void SetIPv6Address(String sIPv6Address)
    {
        // Empty input is ignored. No Shutdown is done, so an open socket keeps its old endpoint
        // until it is reopened.
        if ("".equals(sIPv6Address))
            return;
        ipAddress = sIPv6Address;
    }

    //ctor
    public ZaltaVia_2(String sIpAddress, int iPort)
    {
        // No connection is made here.
        this.ipAddress = sIpAddress;
        this.port = iPort;
        this.client = null;
        clearedToSend = true;
    }

    //Method used to manage the connection to the TCP server
    private synchronized void EstablishConnection(String context) throws IOException
    {
        //Verify that the channel to be used for communication with the TCP end point is not disconnected.
        try
        {
            // isConnected keeps reporting true after the peer closes. Such a failure surfaces on
            // the next read or write, not here.
            if(client==null || !client.isConnected())
            {
                // An unconnected leftover socket is closed before it is replaced.
                if(client!=null)
                    this.Shutdown();

                InetSocketAddress socketAddress = new InetSocketAddress(this.ipAddress, this.port);
                client = new Socket();
                // Applied before connect so the first read already uses ReceiveTimeout.
                client.setSoTimeout(this.ReceiveTimeout);
                client.connect(socketAddress, this.ConnectTimeout);
            }
        }
        catch (IOException ex)
        {
            // The failed socket is dropped so the next call starts a fresh connect. The exception
            // still reaches the caller.
            this.Shutdown();
            System.out.println("Connection: " + ex.toString());
            throw ex;
        }
    }

    /**
     * Method used to check the health of the TCP session and to close the socket, should the need arise
     */
    public void Shutdown()
    {
        try
        {
            if(client != null)
            {
                if(client.isConnected())
                {
                    // Half-closes both directions before close while the socket is still
                    // connected.
                    client.shutdownOutput();
                    client.shutdownInput();
                }
                client.close();
                System.out.println("Shutdown: Socket Closed");
                client = null;
                clearedToSend = true;
            }
        }
        catch (Exception ex)
        {
            // The socket is still closed and client reset here. clearedToSend keeps its value.
            try
            {
                client.close();
            }
            catch (IOException closeEx)
            {
            }
            client = null;
            System.out.println("Shutdown: " + ex.toString());
        }
    }


    /**
     * This method is used to send formatted byte arrays to a TCP server (the TCPServerApp application running on the RFCReader controller)
     * and wait for a response from the same server.
     * The format for the communication to the server should be as follows:
     * 2 begin sequence bytes (0xA5 0x5A for the RFID module, 0xB9 0x9B otherwise)
     * 16 bit message byte count consisting of a one byte MSB (always 0) and a one byte LSB (from message header to newline inclusive)
     * 1 byte message code. For a message code of x, the reply must be x+1.
     * Variable length message data bytes. Zero or more optional data bytes provided as necessary per the requirements of the message code.
     * 1 byte checksum (XOR of the byte count, the message code and the data bytes)
     * 2 end sequence bytes (carriage return + newline (13, 10))
     * @param responseBuffer the byte array to hold the response received from the TCP server or the access write status.
     * @param maxResponseLength the maximum length available for copying a response received from the TCP server.
     * @param moduleType the subsystem being accessed (RFCReader controller or RFID_Module)
     * @param messageId the code for the command to the RF module via the previously given port number.
     * @return The length of the message response received from the TCP server (and copied to the response buffer).
     * @throws Exception
     */
    public int SendMessage(byte[] responseBuffer, int maxResponseLength, RFIDReaderSubsystem moduleType, byte messageId) throws Exception
    {
        // With no data this sends an 8-byte frame.
        return DoSendReceive(responseBuffer, maxResponseLength, moduleType, messageId, null, 0);
    }

    /**
     * This method is used to send formatted byte arrays to a TCP server (the TCPServerApp application running on the RFCReader controller)
     * and wait for a response from the same server.
     * The format for the communication to the server should be as follows:
     * 2 begin sequence bytes (0xA5 0x5A for the RFID module, 0xB9 0x9B otherwise)
     * 16 bit message byte count consisting of a one byte MSB (always 0) and a one byte LSB (from message header to newline inclusive)
     * 1 byte message code. For a message code of x, the reply must be x+1.
     * Variable length message data bytes. Zero or more optional data bytes provided as necessary per the requirements of the message code.
     * 1 byte checksum (XOR of the byte count, the message code and the data bytes)
     * 2 end sequence bytes (carriage return + newline (13, 10))
     * @param responseBuffer a byte array to receive the response from the TCP server.
     * @param maxResponseLength the maximum length available for copying a response received from the TCP server.
     * @param moduleType the type of reader being accessed (in this case) RFCReader controller or RFID_Module
     * @param messageId the code for the command to the RF module via the previously given port number.
     * @param sendBuffer a byte array holding the optional data bytes which are added after the message code in the final byte array sent to the TCP Server.
     * @param sendBufferLength the length of the sendBuffer param.
     * @return The length of the message response received from the TCP server (and copied to the response buffer).
     * @throws Exception
     */
    public int SendMessage(byte[] responseBuffer, int maxResponseLength, RFIDReaderSubsystem moduleType, byte messageId, byte[] sendBuffer, int sendBufferLength) throws Exception
    {
        return DoSendReceive(responseBuffer, maxResponseLength, moduleType, messageId, sendBuffer, sendBufferLength);
    }

    //Called to send a message packet and wait for a response on the connection
    //Throws an exception on socket timeout or an invalid response
    //Returns the length of the message copied into the input/output buffer
    public int DoSendReceive(byte[] responseBuffer, int maxResponseLength, RFIDReaderSubsystem moduleType, byte messageId, byte[] messageData, int dataLength) throws Exception
    {
        // Set back to true only after a reply passes validation.
        clearedToSend = false;

        //Make sure the connection at the I/O port is okay
        EstablishConnection("DoSendReceive");

        int rLen;
        // 2 start bytes, 2 length bytes, 1 code, 1 checksum and CR LF. For example, 3 data bytes
        // give an 11-byte frame with length byte 11. Because the length is one byte, dataLength
        // must stay at or below 247.
        int messageLength = dataLength + 8;
        byte[] message = new byte[messageLength];
        // Must be set before receiving, because _ReceiveHeader picks the expected start bytes from
        // it. Only RFID_Controller and RFID_Module replies are accepted.
        subsystem = moduleType;
        commandCode = messageId;
        // Both are set to messageId, so only messageId+1 is accepted as the reply code.
        altCommandCode = messageId;

        // Any earlier altMessageId from DoReceive is overwritten here.
        _FormatOutgoingMessage(message, moduleType, messageId, messageData, dataLength);
        _SendMessage("DoSendReceive", messageLength, message);

        //Set the receive timeout value for the socket if it differs from the current TCP session's value
        if (ReceiveTimeout != oldReceiveTimeout)
        {
            oldReceiveTimeout = ReceiveTimeout;
            client.setSoTimeout(ReceiveTimeout);
        }

        //Wait for a reply packet and the store it and count the bytes
        rLen = _ReceiveMessage(responseBuffer, maxResponseLength);
        clearedToSend = true;
        return rLen;
    }

    //This version of the method does not wait for a reply.
    public void SendMessageNoReply(RFIDReaderSubsystem moduleType, byte messageId) throws Exception
    {
        SendMessageNoReply(moduleType, messageId, null, 0);
    }


    //This version of the method does not wait for a reply.
    public void SendMessageNoReply(RFIDReaderSubsystem moduleType, byte messageId, byte[] sendBuffer, int sendBufferLength) throws Exception
    {
        String context;
        // messageId is not sent in raw mode. sendBuffer is written as-is and must hold
        // sendBufferLength bytes.
        if (moduleType == RFIDReaderSubsystem.SendRawData)
            context = "DoSendRaw";
        else
            context = "SendMessageNoReply";

        //Make sure the connection at the I/O port is okay (could timeout if the TCP server died
        EstablishConnection(context);

        //For SendRaw operation, there is no message header to be added to the outgoing message
        if (moduleType == RFIDReaderSubsystem.SendRawData)
            _SendMessage(context, sendBufferLength, sendBuffer);
        else
        {
            // Same framing as DoSendReceive: data plus 8 bytes.
            int messageLength = sendBufferLength + 8;
            byte[] message = new byte[messageLength];
            //Modify the message to include the header and trailer info
            _FormatOutgoingMessage(message, moduleType, messageId, sendBuffer, sendBufferLength);
            _SendMessage(context, messageLength, message);
        }
    }

    //Called to write a message packet to the TCP end point.
    //It throws an exception upon socket error
    private void _SendMessage(String context, int messageLength, byte[] message) throws Exception
    {
        //Send the message to the TCP server
        client.getOutputStream().write(message, 0, messageLength);
    }

    //Called in receive mode only and waits for a response on the given TCP end point
    //It returns the length of the data in the message copied into the responseBuffer
    //It throws an exception on socket timeout, an invalid message or other transmission error.
    public int DoReceive(byte[] responseBuffer, int maxResponseLength, RFIDReaderSubsystem moduleType, byte messageId, byte altMessageId) throws Exception
    {
        // Receives without sending, for replies that arrive later, such as in a background loop.
        // altMessageId lets a reply to either command match.
        clearedToSend = false;
        int rLen;
        subsystem = moduleType;
        commandCode = messageId;
        // Stays in effect for the next receive until a DoSendReceive resets it.
        altCommandCode = altMessageId;

        //Make sure the connection at the I/O port is okay (could timeout if the TCP server died
        EstablishConnection("DoReceive");
        //Set the receive timeout value for the socket if it differs from the current TCP session's value
        if (ReceiveTimeout != oldReceiveTimeout)
        {
            oldReceiveTimeout = ReceiveTimeout;
            client.setSoTimeout(ReceiveTimeout);
        }

        //Wait for a reply packet and the store it and count the bytes
        rLen = _ReceiveMessage(responseBuffer, maxResponseLength);
        clearedToSend = true;
        return rLen;
    }

    //Called to receive a reply message from the TCP end point.
    //The bytes of the message received are returned in the receiveBuffer array.
    //Do not call this method unless there is an expectation for the reception of a response message from the TCP end point.
    //It throws and exception upon socket timeout or other transmission error
    //Returns the length of the message copied into the input/output buffer
    private int _ReceiveMessage(byte[] responseBuffer, int maxResponseLength) throws Exception
    {
        // Zeroed so no byte from an earlier frame remains in the area read by the checks.
        Arrays.fill(receiveBuffer, 0, RECEIVE_BUFFER_SIZE, (byte)0);  //Clear the buffer
        int messageLength = _ReceiveHeader();
        // The caller gets the frame length minus 8, which is the data byte count. For example, a
        // 12-byte frame returns 4.
        _ReceiveBody(messageLength, responseBuffer, maxResponseLength);

        //Return the length of the response buffer (adjusted to reflect the number of data bytes read) upon success.
        return messageLength - (5 + 3);
    }

    //Helper function for Receive Message.
    //Receives the header from the TCP end point and
    //returns the total message length (including the header and trailer bytes).
    private int _ReceiveHeader() throws Exception
    {
        int HeaderLength = 4;           //The length of the header portion of a message exchanged with the RF module
        int messageLength = 0;         //The total length of the message bytes read from the startByte to the endByte
        int amountReceived = 0;        //The amount of message bytes read from the reader so far
        // At most 4 reads. A read that hits the socket timeout throws rather than returning, so
        // the 20 ms sleep and retry only apply to reads that return -1 or 0.
        int retryCount = 0;

        //Receive and validate the message HEADER bytes
        while (amountReceived < HeaderLength && retryCount++ < MAX_READ_RETRIES)
        {
            //returns -1 if the end of the stream is reached
            int amt = client.getInputStream().read(receiveBuffer, amountReceived, HeaderLength - amountReceived);
            if (amt > 0)
                amountReceived += amt;
            else
                Thread.sleep(20);
        }
        //Verify that a "basically composed" header was received
        //Note: After this code block there will be (messageLength - HeaderLength) bytes of message data to finish reading from the TCP data stream
        if (amountReceived == HeaderLength)
        {
            // Start bytes must match the subsystem of the request. Any other subsystem is rejected
            // before the length is read.
            switch (subsystem)
            {
                case RFID_Controller:
                    if (receiveBuffer[0] != (byte)0xB9 || receiveBuffer[1] != (byte)0x9B)
                        throw new RFID_InvalidMessageException(String.format("Invalid header bytes (1): 0x%1$02X 0x%2$02X", receiveBuffer[0], receiveBuffer[1]));
                    break;
                case RFID_Module:
                    if (receiveBuffer[0] != (byte)0xA5 || receiveBuffer[1] != (byte)0x5A)
                        throw new RFID_InvalidMessageException(String.format("Invalid header bytes (2): 0x%1$02X 0x%2$02X", receiveBuffer[0], receiveBuffer[1]));
                    break;
                default:
                    throw new RFID_InvalidMessageException("Internal Error: Invalid subsystem specified.");
            }

            //Compute the length of the entire message
            messageLength = (receiveBuffer[2] & 0xFF) * 256 + (receiveBuffer[3] & 0xFF);  //it should be 0 * 256 + the message length (unsigned bytes)
            // 8 is the smallest frame, with no data bytes. The upper bound keeps the body inside
            // receiveBuffer. For example, length bytes 0x00 0x0C mean 12.
            if (messageLength < HeaderLength + 4 || messageLength > RECEIVE_BUFFER_SIZE)
                throw new RFID_InvalidMessageException(String.format("Invalid message length (%1$d).", messageLength));
        }
        else
            throw new RFID_InvalidMessageException(String.format("Header Timeout. Too few bytes read (%1$d).", amountReceived));
        return messageLength;
    }

    //Helper function for Receive Message.
    //Receives and validates the remaining data bytes of the response message from the TCP end point.
    //The data bytes are copied into the responseBuffer array.
    private void _ReceiveBody(int messageLength, byte[] responseBuffer, int maxResponseLength) throws Exception
    {
        int HeaderLength = 4;           //The length of the header portion of a message exchanged with the TCP end point
        // The header is already in receiveBuffer[0..3]. The body continues at offset 4, so the
        // whole frame sits in one array for the checksum.
        int amountReceived = HeaderLength;        //The amount of initial message bytes that have already been read
        // At most 4 reads. If fewer than messageLength bytes arrive, the result is "Body Timeout".
        int retryCount = 0;

        //Get the remaining data bytes up to the number of bytes indicated by the messageLength parameter
        while (amountReceived < messageLength && retryCount++ < MAX_READ_RETRIES)
            amountReceived += Math.max(client.getInputStream().read(receiveBuffer, amountReceived, messageLength - amountReceived), 0);

        //Validate the complete transmission trailer and the response code received from thereader.
        if (amountReceived == messageLength)
        {
            //Verify that the correct message trailer bytes were received
            if (receiveBuffer[messageLength - 2] != (byte)0x0D || receiveBuffer[messageLength - 1] != (byte)0x0A)
                throw new RFID_InvalidMessageException(String.format("Invalid trailer bytes: 0x%1$02X 0x%2$02X", receiveBuffer[messageLength - 2], receiveBuffer[messageLength - 1]));
            //Verify that a valid response code was received
            if (! ((receiveBuffer[HeaderLength] == (byte)(commandCode + 1)) || (receiveBuffer[HeaderLength] == (byte)(altCommandCode + 1))) )
                throw new RFID_InvalidMessageException(String.format("Invalid response code. Command: 0x%1$02X, Alt Command: 0x%2$02X, Response: 0x%3$02X", commandCode, altCommandCode, receiveBuffer[HeaderLength]));
            //Verify that the checksum is correct
            if (receiveBuffer[messageLength - 3] != _CalculateCheckSum(receiveBuffer, messageLength - (HeaderLength + 4)))
                throw new RFID_InvalidMessageException(String.format("Invalid checksum. Calculated: 0x%1$02X, Received: 0x%2$02X", _CalculateCheckSum(receiveBuffer, messageLength - (HeaderLength + 4)), receiveBuffer[messageLength - 3]));
        }
        else
            throw new RFID_InvalidMessageException(String.format("Body Timeout. Too few bytes read (%1$d).", amountReceived));

        //Copy the valid and validated data bytes to the specified output buffer
        if (messageLength - (HeaderLength + 4) > Math.min(maxResponseLength, responseBuffer.length))
            throw new RFID_InvalidMessageException(String.format("Response too long (%1$d).", messageLength - (HeaderLength + 4)));
        // Copies only the data bytes, starting after the code byte at offset 4. For example, a
        // 12-byte frame copies indices 5 to 8.
        for (int idx = 0; idx < messageLength - (HeaderLength + 4); idx++)
            responseBuffer[idx] = receiveBuffer[idx + HeaderLength + 1];
        // When a reply to the alt command carries exactly one data byte, that byte is replaced
        // with 0xAB before the caller sees it.
        int receivedDataLength = messageLength - (HeaderLength + 4);
        //If a piped message was sent, then adjust the response buffer contents
        if (commandCode != altCommandCode && receivedDataLength == 1 && receiveBuffer[HeaderLength] == (byte)(altCommandCode + 1))
            responseBuffer[0] = (byte)0xAB; //Just return the code for a piped message response "SUCCESS"
    }


    //Called to format a message as an array of byte values.
    private void _FormatOutgoingMessage(byte[] message, RFIDReaderSubsystem moduleType, byte messageId, byte[] messageData, int dataLength)
    {
        // For example, dataLength 0 gives an 8-byte frame. The checksum byte goes at dataLength+5,
        // followed by CR LF.
        int messageLength = dataLength + 8;     //This includes the 4 bytes for the header, the message code byte and the 3 bytes for the trailer

        //Compose a header for the outgoing message.
        if (moduleType == RFIDReaderSubsystem.RFID_Module)
        {
            // Any subsystem other than RFID_Module, including SendRawData, gets the controller
            // start bytes.
            message[0] = (byte)0xA5;
            message[1] = (byte)0x5A;
        } else
        {
            message[0] = (byte)0xB9;
            message[1] = (byte)0x9B;
        }
        message[2] = 0;     //MSB of message length
        // The cast keeps only the low 8 bits of the length, and the high byte is always 0.
        message[3] = (byte)messageLength;

        //Compose the code bytes segment (message code  and optional data bytes)
        message[4] = messageId;
        // messageData may be null only when dataLength is 0.
        for (int idx = 0; idx < dataLength; idx++)
            message[idx + 5] = messageData[idx];

        //Compose the trailer for the outgoing message and compose a checksum for the outgoing message.
        message[dataLength + 5] = _CalculateCheckSum(message, dataLength);
        message[dataLength + 6] = (byte)0x0D;
        message[dataLength + 7] = (byte)0x0A;
    }

    //Helper function that calculates a checksum for the an array of message bytes
    //XORs the two length bytes of the header, the message code byte and the dataSize data bytes.
    //The two leading start bytes of the header are excluded.
    private byte _CalculateCheckSum(byte[] content, int dataSize)
    {
        final int HEADER_BYTES = 4;
        byte checkSum = 0;

        // XORs indices 2 through dataSize+4: the two length bytes, the code and the data. The
        // start bytes are skipped. For example, length 0x09, code 0x10 and data 0x01 give
        // 0x00^0x09^0x10^0x01 = 0x18. Receiving uses the same routine with dataSize set to frame
        // length minus 8.
        for (int idx = HEADER_BYTES - 2; idx < dataSize + (HEADER_BYTES + 1); idx++)
            checkSum ^= content[idx];

        return checkSum;
    }

    /**
     * Assign to ReceiveTimeout to make receives block without a time limit.
     */
    public static int getInfiniteTimeout() { return INFINITE_TIMEOUT; }
}
