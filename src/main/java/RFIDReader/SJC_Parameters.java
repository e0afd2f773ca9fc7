package RFIDReader;

/**
 * Holds the super-jump scan settings as read from a reader response or as defaults, and packs them
 * back into four bytes.
 */
public class SJC_Parameters
{
    //coarse scan size
    //super jump coarse scan size

    //coarse scan step
    //super jump coarse scan step size

    //fine scan size
    //super jump fine scan count

    //RSSI Reporting flag

    public boolean SJC_Enabled;
    public int CoarseScanSize;
    public int CoarseScanStep;
    public int FineScanCount;
    public boolean RSSI_ReportingEnabled;
    public byte[] rawRespose;

    public SJC_Parameters()
    {
        SJC_Enabled = true;
        CoarseScanSize = 4;
        CoarseScanStep = 3;
        FineScanCount = 3;
        RSSI_ReportingEnabled = false;
        // With the defaults this is the 4-byte packed form {0x01, 0x40, 0x33, 0x00}, not a reader
        // response.
        rawRespose = GetPackedContents();
    }

    public SJC_Parameters(byte[] commandResponse)
    {
        rawRespose = commandResponse.clone();
        // commandResponse must hold at least 10 bytes, since the flags are read from offsets 7 to
        // 9. The enable bit and the coarse size both come from byte 7.
        SJC_Enabled = ((commandResponse[7]&0x1) != 0); //Take the low bit of the first flags byte
        CoarseScanSize = ((commandResponse[7] >> 4)&0x0f); //Take the high nibble of the first flags byte
        CoarseScanStep = (commandResponse[8] &0xf); //Take the low nibble of the second flags byte
        FineScanCount = ((commandResponse[8] >> 4)&0x0f); //Take the high nibble of the second flags byte
        RSSI_ReportingEnabled = ((commandResponse[9]&0x1) != 0); //Take the low bit of the third flags byte
    }

    protected byte[] GetPackedContents()
    {
        byte[] data = new byte[4];
        data[0] = (byte)(SJC_Enabled? 1 : 0);
        // Values are kept to 4 bits, so a size of 17 packs as 1. The enable flag goes in its own
        // byte here, not in the coarse-size byte.
        data[1] = (byte)((CoarseScanSize<<4)&0xF0);
        // Fine count goes in the high nibble and step in the low nibble. For example, fine 3 and
        // step 3 give 0x33.
        data[2] = (byte)(((FineScanCount<<4)&0xF0) | (CoarseScanStep&0x0F));
        data[3] = (byte)( RSSI_ReportingEnabled? 1 : 0);
        return data;
    }
}
