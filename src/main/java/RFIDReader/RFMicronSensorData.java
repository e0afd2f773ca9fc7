/*
 * Carries a request and its result in one object: the caller sets function, tag model, password,
 * mask and data range, and ReadRfMicronSensorData fills data, so reply words 01 F4 give data[0] =
 * 500.
 */
package RFIDReader;

/**
 * The request and result of ReadRfMicronSensorData.
 */
public class RFMicronSensorData
{
    public byte functionId;
    public byte tagModel;
    public int accessPassword;
    public byte maskBank;
    public int maskStartBit;
    public int maskBitLength;
    public byte[] mask;
    public byte dataBank;
    public int dataStartWord;
    public int dataWordLength;
    public short[] data;
    public byte errorCode;
}
