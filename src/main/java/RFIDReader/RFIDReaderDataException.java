package RFIDReader;

/**
 * Thrown when data given to a call does not fit the request, such as a read sequence of more than
 * 16 antennas.
 */
public class RFIDReaderDataException extends Exception
{
    //ctor
    public RFIDReaderDataException(String message)
    {
        super(message);
    }
}
