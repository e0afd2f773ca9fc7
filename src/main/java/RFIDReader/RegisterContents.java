package RFIDReader;

/**
 * A module register request (id and data) and the reply read back (registerContents).
 */
public class RegisterContents
{
    public byte registerId;
    public byte[] registerData;
    public byte[] registerContents;

    //ctor
    public RegisterContents(byte registerId, byte[] registerData)
    {
        this.registerId = registerId;
        this.registerData = registerData;
    }
}
