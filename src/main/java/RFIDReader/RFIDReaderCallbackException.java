package RFIDReader;

/**
 * Thrown by StartContinuousRead when no read callback has been set.
 */
public class RFIDReaderCallbackException extends Exception
{
    //ctor
    public RFIDReaderCallbackException()
    {
        super("No read callback is set.");
    }
}
