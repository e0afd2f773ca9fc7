package RFIDReader;

/**
 * Selects the tags a call acts on: a mask of maskBitLength bits compared from maskStartBitAddress in maskBank.
 */
public class TagMask
{
    public boolean makePersistent;
    public int maskBank;
    public int maskStartBitAddress;
    public int maskBitLength;
    public byte[] mask;
}
