/*
 * Runs one continuous read on its own thread, pulling reports from the reader in a loop and
 * handing each to whichever handler the constructor set. The sensor handler gets every report kind
 * through ReadNexSensorInfoItem, while the two tag handlers get tag reports through ReadNextTag.
 * The report that ends the loop is handed on before the loop stops, so a handler sees the end
 * marker. An exception stops reading after it is printed, and then no end marker is handed on.
 */
package RFIDReader;

/**
 * Started by StartContinuousRead: reads one report after another and hands each to the handler,
 * until the end-of-read marker, which is handed on too.
 */
public class TagReadThread implements Runnable
{
    /**
     * Each constructor sets the reader and one handler, leaving the other two handlers null.
     */
    public RFIDReader_2 reader;
    public OnTagReadResponse tagReadHandler;
    public OnTagReadWithReaderResponse tagReadWithReaderHandler;
    public SensorDataReadResponse sensorDataReadHandler;

    //ctor
    public TagReadThread(RFIDReader_2 reader, OnTagReadResponse tagReadHandler)
    {
        this.reader = reader;
        this.tagReadHandler = tagReadHandler;
    }

    public TagReadThread(RFIDReader_2 reader, OnTagReadWithReaderResponse tagReadWithReaderHandler)
    {
        this.reader = reader;
        this.tagReadWithReaderHandler = tagReadWithReaderHandler;
    }

    public TagReadThread(RFIDReader_2 reader, SensorDataReadResponse sensorDataReadHandler)
    {
        this.reader = reader;
        this.sensorDataReadHandler = sensorDataReadHandler;
    }

    public void run()
    {
        boolean done = false;
        try
        {
            while (!done)
            {
                // The sensor handler is checked first; the tag handlers are used only when it is
                // null.
                if (sensorDataReadHandler != null)
                {
                    SensorInfo sensorInfo = reader.ReadNexSensorInfoItem();
                    // A failure comes back as a TagReadInfo with tagReadStatus DONE.
                    done = (sensorInfo.status == 1) || ((sensorInfo instanceof TagReadInfo) && ((TagReadInfo) sensorInfo).tagReadStatus == TagReadInfo.DONE);
                    sensorDataReadHandler.OnSensorDataRead(reader, sensorInfo);
                }
                else
                {
                    TagReadInfo tagReadInfo = reader.ReadNextTag();
                    done = (tagReadInfo.tagReadStatus == TagReadInfo.DONE);
                    if (tagReadHandler != null)
                        tagReadHandler.OnTagRead(tagReadInfo);
                    else
                        tagReadWithReaderHandler.OnTagRead(reader, tagReadInfo);
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println("TagReadThread: " + ex.toString());
        }
    }
}
