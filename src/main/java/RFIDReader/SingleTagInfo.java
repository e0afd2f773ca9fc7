package RFIDReader;

/**
 * The result of ReadTag.
 */
public class SingleTagInfo
{
    public String EPC;
    public double RSSI;
    public int antennaNumber;
}
