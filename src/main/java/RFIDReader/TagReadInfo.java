package RFIDReader;

public class TagReadInfo extends SensorInfo
{
    //This status code indicates the success/fail state of the read tag operation or the last sub-tag-reading of a "read until done" operation.
    //It also indicates the reported data is clean (OK) or not correctable (FAILED)
    public int tagReadStatus;
    /**
     * Values for tagReadStatus. Only OK is set here.
     */
    public final static int FAILED = -1;
    public final static int OK = 0;
    public final static int DONE = 1;      //Used only when the reader's tag EPC read type is a "read until done" operation.

    //These members are taken from output of ReadTag method.
    public short PC;
    public byte XPC1;
    public byte XPC2;
    public String EPC;
    public int epcLength;  //Length of data in EPC string
    public double RSSI;
    public String TID;
    public String[] EPIC;

    //ctor
    public TagReadInfo()
    {
        // Clear and the base constructor give the initial state.
        Clear();
    }

    //method called to discard contents from a previous tag data capture/read attempt.
    public void Clear()
    {
        // Only these fields are reset. The inherited SensorInfo fields keep their previous values
        // across reads.
        tagReadStatus = OK;
        EPC = "";
        epcLength = 0;
        EPIC = null;
        TID = "";
        RSSI = 0.0;
        PC = 0;
        XPC1 = 0;
        XPC2 = 0;
    }

}
