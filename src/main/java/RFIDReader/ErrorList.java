package RFIDReader;

/**
 * The reader's error list (GetErrorList).
 */
public class ErrorList
{
    public int numberOfErrors;
    public Error[] errors;

    //ctor
    public ErrorList(int numberOfErrors)
    {
        this.numberOfErrors = numberOfErrors;
        errors = new Error[numberOfErrors];
    }
}
