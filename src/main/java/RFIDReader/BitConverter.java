package RFIDReader;

public class BitConverter
{
    /**
     * Each byte as two upper-case hex digits, joined by '-': {0x30, 0x08, 0xAB} gives "30-08-AB".
     */
    public static String toString(byte[] value, int startIndex, int length)
    {
        StringBuilder text = new StringBuilder();
        for (int idx = startIndex; idx < startIndex + length; idx++)
        {
            if (idx > startIndex)
                text.append('-');
            text.append(String.format("%02X", value[idx]));
        }
        return text.toString();
    }
}
