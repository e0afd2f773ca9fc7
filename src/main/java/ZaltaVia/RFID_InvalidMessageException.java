package ZaltaVia;

/**
 * Thrown when a reply from the reader fails a check: start bytes, length, trailer, reply code,
 * checksum or size.
 */
public class RFID_InvalidMessageException extends Exception
{
    //ctor
    public RFID_InvalidMessageException(String message)
    {
        super(message);
    }
}
