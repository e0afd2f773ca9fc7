package RFIDReader;

/**
 * The tag memory words a call reads or writes, and the error code of the reply.
 */
public class TagFields
{
    public int dataBank;
    public int dataStartWord;
    public int dataWordLength;
    public short[] data;
    public byte errorCode;
}
