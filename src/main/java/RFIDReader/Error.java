package RFIDReader;

/**
 * One entry of the reader's error list.
 */
public class Error
{
    public int when;
    public short code;
    public short data1;
    public short data2;
}
