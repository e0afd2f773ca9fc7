package RFIDReader;

/**
 * A report of a continuous read that could not be decoded.
 */
public class ErrorInfo extends SensorInfo
{
    public String message;

    //ctor
    public ErrorInfo(String message)
    {
        this.message = message;
    }
}
