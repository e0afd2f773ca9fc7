package RFIDReader;

/**
 * Where and how often the reader sends its heartbeat (GetHeartbeatConfig, SetHeartbeatConfig).
 */
public class ReaderHeartbeatSettings
{
    public byte[] IPv4Address = new byte[4];
    public int udpPort;
    public int interval;
    public int count;
}
