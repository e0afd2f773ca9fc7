package RFIDReader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.ReaderStandIn;

class RFIDReader_2Test
{
    private ReaderStandIn standIn;

    //A timestamped EPC report: PC 3000, 12-byte EPC, RSSI FD 72 (-65.4), antenna 1, then 8 extension
    //bytes: seconds 6B 23 B6 42 and milliseconds 00 FA (2026-12-17T10:15:30.250 UTC), status, flags 80.
    private static final String TIMESTAMPED_REPORT = "82 30 00 E2 00 00 17 22 0A 01 23 45 67 89 AB FD 72 01 6B 23 B6 42 00 FA 00 80";
    private static final String EPC = "E2-00-00-17-22-0A-01-23-45-67-89-AB";
    private static final LocalDateTime REPORT_TIME = LocalDateTime.of(2026, 12, 17, 10, 15, 30, 250000000);

    //A reader linked to a new stand-in that answers with these reply lines.
    private RFIDReader_2 Reader(String replyLines) throws Exception
    {
        standIn = new ReaderStandIn(replyLines);
        return new RFIDReader_2("127.0.0.1", standIn.Start(0));
    }

    //What a continuous-read handler received, up to the end-of-read marker (count items in all).
    private static <T> List<T> Reports(BlockingQueue<T> queue, int count) throws Exception
    {
        List<T> reports = new ArrayList<>();
        for (int idx = 0; idx < count; idx++)
            reports.add(queue.poll(5, TimeUnit.SECONDS));
        return reports;
    }

    private static String Hex(String text)
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8))
            hex.append(String.format(" %02X", b));
        return hex.toString().trim();
    }

    @AfterEach
    void StopStandIn() throws Exception
    {
        standIn.Stop();
    }

    @Test
    void ControllerIdentity() throws Exception
    {
        RFIDReader_2 reader = Reader("00 01 04 0C\n02 02 00 05\n04 " + Hex("2026.12.01") + "\n0A " + Hex("SN-1234") + " 00 00\nA4 " + Hex("Fixed reader"));
        assertEquals("V1.4.12", reader.GetHardwareId());
        assertEquals("V2.0.5", reader.GetFirmwareId());
        assertEquals("2026.12.01", reader.GetFirmwareBuild());
        assertEquals("SN-1234", reader.GetSerialNumber());
        assertEquals("Fixed reader", reader.GetReaderType());
    }

    @Test
    void ContinuousReadWithTagCallback() throws Exception
    {
        RFIDReader_2 reader = Reader("76 01\n" + TIMESTAMPED_REPORT + "\n8C 01");
        BlockingQueue<TagReadInfo> reports = new LinkedBlockingQueue<>();
        reader.SetTagReadCallback(tag -> reports.add(tag));
        assertEquals(true, reader.SetInventoryOptions(false, true));
        reader.StartContinuousRead();
        reader.StopContinuousRead();
        List<TagReadInfo> tags = Reports(reports, 2);
        assertEquals(EPC, tags.get(0).EPC);
        assertEquals(-65.4, tags.get(0).RSSI);
        assertEquals(1, tags.get(0).antennaNumber);
        assertEquals(REPORT_TIME, tags.get(0).timeStamp);
        assertEquals(TagReadInfo.DONE, tags.get(1).tagReadStatus);
    }

    @Test
    void ContinuousReadWithSensorCallback() throws Exception
    {
        String gpsReport = "82 " + Hex("G|45.50|-73.56|30.0|1.5|90.0|2026-12-17T10:15:30|") + " 20 6B 23 B6 42 00 FA 00 80";
        RFIDReader_2 reader = Reader("76 01\n" + TIMESTAMPED_REPORT + "\n" + gpsReport + "\n8C 01");
        BlockingQueue<SensorInfo> reports = new LinkedBlockingQueue<>();
        List<RFIDReader_2> readers = new ArrayList<>();
        reader.SetSensorReadWithReaderCallback((from, item) -> { readers.add(from); reports.add(item); });
        reader.SetInventoryOptions(false, true);
        reader.StartContinuousRead();
        reader.StopContinuousRead();
        List<SensorInfo> items = Reports(reports, 3);
        assertEquals(EPC, ((TagReadInfo) items.get(0)).EPC);
        assertEquals(REPORT_TIME, items.get(0).timeStamp);
        GPSData gps = (GPSData) items.get(1);
        assertEquals(new BigDecimal("-73.56"), gps.longitude);
        assertEquals(LocalDateTime.of(2026, 12, 17, 10, 15, 30), gps.gpsTime);
        assertEquals(REPORT_TIME, gps.timeStamp);
        assertEquals(1, items.get(2).status);
        assertSame(reader, readers.get(0));
    }

    @Test
    void Gps() throws Exception
    {
        RFIDReader_2 reader = Reader("C0 01 " + Hex("45.50,-73.56,30.0,2026-12-17T10:15:30,1.5,90.0"));
        GPSData gps = reader.GetGPSData();
        assertEquals(new BigDecimal("45.50"), gps.latitude);
        assertEquals(new BigDecimal("-73.56"), gps.longitude);
        assertEquals(new BigDecimal("30.0"), gps.elevation);
        assertEquals(new BigDecimal("1.5"), gps.speed);
        assertEquals(new BigDecimal("90.0"), gps.heading);
        assertEquals(LocalDateTime.of(2026, 12, 17, 10, 15, 30), gps.gpsTime);
    }

    @Test
    void AntennaDetection() throws Exception
    {
        RFIDReader_2 reader = Reader("28 01\n32 01 05 DC");
        assertEquals(15.00, reader.GetMTIPortReturnLoss(2));
        assertEquals("04", standIn.Received().get(0).substring(9));
    }
}
