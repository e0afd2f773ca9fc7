package RFIDReader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.ReaderStandIn;

class RFIDReader_2Test
{
    private ReaderStandIn standIn;

    //A reader linked to a new stand-in that answers with these reply lines.
    private RFIDReader_2 Reader(String replyLines) throws Exception
    {
        standIn = new ReaderStandIn(replyLines);
        return new RFIDReader_2("127.0.0.1", standIn.Start(0));
    }

    private static String Hex(String text)
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8))
            hex.append(String.format(" %02X", b));
        return hex.toString().trim();
    }

    @AfterEach
    void StopStandIn() throws Exception
    {
        standIn.Stop();
    }

    @Test
    void ControllerIdentity() throws Exception
    {
        RFIDReader_2 reader = Reader("00 01 04 0C\n02 02 00 05\n04 " + Hex("2026.12.01") + "\n0A " + Hex("SN-1234") + " 00 00\nA4 " + Hex("Fixed reader"));
        assertEquals("V1.4.12", reader.GetHardwareId());
        assertEquals("V2.0.5", reader.GetFirmwareId());
        assertEquals("2026.12.01", reader.GetFirmwareBuild());
        assertEquals("SN-1234", reader.GetSerialNumber());
        assertEquals("Fixed reader", reader.GetReaderType());
    }
}
