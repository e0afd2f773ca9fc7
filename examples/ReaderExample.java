/*
 * A caller's first use of the library: the reader's name, ids and region, then a continuous read
 * whose tag reports a callback prints. Run: java -cp target/classes examples/ReaderExample.java HOST PORT
 */
import RFIDReader.RFIDReader_2;
import RFIDReader.TagReadInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ReaderExample
{
    public static void main(String[] args) throws Exception
    {
        CountDownLatch readingEnded = new CountDownLatch(1);
        RFIDReader_2 reader = new RFIDReader_2(args[0], Integer.parseInt(args[1]), (TagReadInfo tag) ->
        {
            if (tag.tagReadStatus == TagReadInfo.DONE)
            {
                System.out.println("Reading ended");
                readingEnded.countDown();
            }
            else
                System.out.println("Tag " + tag.EPC + "  RSSI " + tag.RSSI + "  antenna " + tag.antennaNumber);
        });

        System.out.println("Name:        " + reader.GetReaderName());
        System.out.println("Hardware id: " + reader.GetHardwareId());
        System.out.println("Firmware id: " + reader.GetFirmwareId());
        System.out.println("Region:      " + reader.GetRegionSetting());

        reader.StartContinuousRead();
        Thread.sleep(1000);
        reader.StopContinuousRead();
        if (!readingEnded.await(10, TimeUnit.SECONDS))
            System.out.println("No end-of-read marker came");
        reader.ResetReceiveTimeout();
        reader.Shutdown();
    }
}
