package RFIDReader;

/**
 * The antenna read time and gap time.
 */
public class ReadGapTimes
{
    public short readTime;
    public short gapTime;

    //ctor
    public ReadGapTimes(short readTime, short gapTime)
    {
        this.readTime = readTime;
        this.gapTime = gapTime;
    }
}
