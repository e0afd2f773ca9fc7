package RFIDReader;

/**
 * The reader's IPv4 settings (GetIPv4Info, SetIPv4Info).
 */
public class ReaderNetworkSettings
{
    public byte[] IPv4Address = new byte[4];
    public byte[] IPv4Netmask = new byte[4];
    public byte[] IPv4Gateway = new byte[4];
    public byte[] IPv4DNSServer = new byte[4];
    public boolean DHCPActive;
    public short sensorPort;

    //The address in dotted form, each byte read unsigned, e.g. "192.168.1.20".
    public String GetIPAddressString()
    {
        return String.format("%d.%d.%d.%d", IPv4Address[0] & 0xFF, IPv4Address[1] & 0xFF, IPv4Address[2] & 0xFF, IPv4Address[3] & 0xFF);
    }
}
