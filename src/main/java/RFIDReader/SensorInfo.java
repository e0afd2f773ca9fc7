package RFIDReader;

import java.time.LocalDateTime;

public class SensorInfo
{
    //These items are reported back as part of the response from the reader.
    public LocalDateTime timeStamp;
    /**
     * Boxed, so it stays null until an antenna is reported.
     */
    public Integer antennaNumber;
    public int status;          //Used to flag particular conditions.
    public Byte sensorStatus;   //Not currently defined.
    public Object Tag;          //A pointer to the captured/read object (see derived objects for details).

    //ctor
    public SensorInfo()
    {
        status = 0;
        Tag = null;
        // Records when this object was created, in local time with no zone.
        timeStamp = LocalDateTime.now();
        antennaNumber = null;
    }
}
