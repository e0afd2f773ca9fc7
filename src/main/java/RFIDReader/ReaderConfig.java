package RFIDReader;

/**
 * Port counts of the reader's hardware configuration (GetReaderConfiguration).
 */
public class ReaderConfig
{
    public int numberOfAntennas;
    public int numberOfEthernetPorts;
    public int numberOfGPIs;
    public int numberOfGPOs;
    public boolean hasDCInput;
}
