package RFIDReader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import org.junit.jupiter.api.function.Executable;

import ZaltaVia.RFID_InvalidMessageException;
import ZaltaVia.ZaltaVia_2;
import stubs.ReaderStandIn;

class RFIDReader_2Test
{
    //A timestamped EPC report: PC 3000, 12-byte EPC, RSSI FD 72 (-65.4), antenna 1, then 8 extension
    //bytes: seconds 6B 23 B6 42 and milliseconds 00 FA (2026-12-17T10:15:30.250 UTC), status, flags 80.
    private static final String TIMESTAMPED_REPORT = "82 30 00 E2 00 00 17 22 0A 01 23 45 67 89 AB FD 72 01 6B 23 B6 42 00 FA 00 80";
    /**
     * The BitConverter form of the 12 EPC bytes that the reports below carry.
     */
    private static final String EPC = "E2-00-00-17-22-0A-01-23-45-67-89-AB";
    private static final LocalDateTime REPORT_TIME = LocalDateTime.of(2026, 12, 17, 10, 15, 30, 250000000);

    private ReaderStandIn standIn;
    private int port;

    //A reader linked to a new stand-in that answers with these reply lines.
    private RFIDReader_2 Reader(String replyLines) throws Exception
    {
        standIn = new ReaderStandIn(replyLines);
        port = standIn.Start(0);
        return new RFIDReader_2("127.0.0.1", port);
    }

    //The call throws the library's "Invalid ..." exception (and does not time out).
    private static void AssertInvalid(Executable call)
    {
        // assertThrows hands back the exception so its message can be read; any Exception subtype
        // passes, as long as its message begins with "Invalid".
        assertTrue(assertThrows(Exception.class, call).getMessage().startsWith("Invalid"));
    }

    //The requests the stand-in received ("CC DD ..."), once it has count of them.
    private List<String> Received(int count) throws Exception
    {
        // Waits at most 100 polls of 50 ms, about 5 seconds, then returns whatever has arrived, so
        // a shortfall shows up in the caller's list comparison rather than as a hang.
        for (int tries = 0; standIn.Received().size() < count && tries < 100; tries++)
            Thread.sleep(50);
        return standIn.Received();
    }

    //What a continuous-read handler received, up to the end-of-read marker (count items in all).
    private static <T> List<T> Reports(BlockingQueue<T> queue, int count) throws Exception
    {
        List<T> reports = new ArrayList<>();
        // Each poll waits up to 5 seconds and yields null on timeout, so a report that never comes
        // appears as a null entry that fails the later checks.
        for (int idx = 0; idx < count; idx++)
            reports.add(queue.poll(5, TimeUnit.SECONDS));
        return reports;
    }

    private static String Hex(String text)
    {
        // Encodes as UTF-8, so a non-ASCII character takes several hex bytes: "é" becomes C3 A9.
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8))
            hex.append(String.format(" %02X", b));
        return hex.toString().trim();
    }

    @AfterEach
    void StopStandIn() throws Exception
    {
        // standIn is still null in a test that never calls Reader, such as SuperJumpSettings.
        if (standIn != null)
            standIn.Stop();
    }

    @Test
    void Link() throws Exception
    {
        Reader("A0 " + Hex("Dock") + "\n82 30 00 11 22 FD 72 01\n7F 01");
        //Nothing listens on port 1: the constructor makes no connection.
        RFIDReader_2 reader = new RFIDReader_2("127.0.0.1", 1, (OnTagReadResponse) tag -> { });
        reader.SetIPv4CommLink("127.0.0.1", port);
        assertEquals("Dock", reader.GetReaderName());
        reader.SetIPv6Address("::1");
        reader.Shutdown();

        ZaltaVia_2 link = new ZaltaVia_2("127.0.0.1", port);
        byte[] reply = new byte[100];
        // SendMessage returns the payload length, and "Dock" is four bytes.
        assertEquals(4, link.SendMessage(reply, 100, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, (byte) 0xA0));
        //Code 7F is answered with code 80.
        assertEquals(1, link.SendMessage(reply, 100, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, (byte) 0x7F));
        link.SetIPv6Address("::1");
        link.Shutdown();
        link.SendMessageNoReply(ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, (byte) 0x82, new byte[] { 0, 0 }, 2);
        // DoReceive picks up the 82 reply to the request that was sent without waiting; its seven
        // payload bytes 30 00 11 22 FD 72 01 land at the start of reply, so reply[3] is 0x22.
        assertEquals(7, link.DoReceive(reply, 100, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, (byte) 0x82, (byte) 0x8C));
        assertEquals(0x22, reply[3]);
        link.Shutdown();
        assertEquals(List.of("A0", "A0", "7F", "82 00 00"), Received(4));
    }

    @Test
    void ControllerIdentity() throws Exception
    {
        // Version replies are three bytes printed in decimal after a V, so 01 04 0C gives V1.4.12;
        // the serial number's trailing 00 00 is dropped from the string.
        RFIDReader_2 reader = Reader("00 01 04 0C\n02 02 00 05\n04 " + Hex("2026.12.01") + "\n0A " + Hex("SN-1234") + " 00 00\nA4 " + Hex("Fixed reader"));
        assertEquals("V1.4.12", reader.GetHardwareId());
        assertEquals("V2.0.5", reader.GetFirmwareId());
        assertEquals("2026.12.01", reader.GetFirmwareBuild());
        assertEquals("SN-1234", reader.GetSerialNumber());
        assertEquals("Fixed reader", reader.GetReaderType());
    }

    @Test
    void HardwareConfiguration() throws Exception
    {
        // A single reply byte, 05, expands into the whole port configuration.
        ReaderConfig config = Reader("A8 05").GetReaderConfiguration();
        assertEquals(4, config.numberOfAntennas);
        assertEquals(3, config.numberOfEthernetPorts);
        assertEquals(4, config.numberOfGPIs);
        assertEquals(4, config.numberOfGPOs);
        assertTrue(config.hasDCInput);
    }

    @Test
    void ReaderName() throws Exception
    {
        // The name's trailing 00 00 is dropped on read; on write the UTF-8 bytes go out with one
        // 00 terminator, and "Café Nord" is 9 characters but 10 bytes.
        RFIDReader_2 reader = Reader("A0 " + Hex("Dock door 3") + " 00 00\nA2 01");
        assertEquals("Dock door 3", reader.GetReaderName());
        assertTrue(reader.SetReaderName("Caf\u00e9 Nord"));
        assertEquals("A2 " + Hex("Caf\u00e9 Nord") + " 00", Received(2).get(1));
    }

    @Test
    void ReaderClock() throws Exception
    {
        // Unlike the name, the date and time string is sent with no 00 terminator.
        RFIDReader_2 reader = Reader("80 " + Hex("2026-12-17 10:15:30") + "\n82 01");
        assertEquals("2026-12-17 10:15:30", reader.GetReaderDateAndTime());
        assertTrue(reader.SetReaderDateAndTime("2026-12-18 08:00:00"));
        assertEquals("82 " + Hex("2026-12-18 08:00:00"), Received(2).get(1));
    }

    @Test
    void NetworkSettings() throws Exception
    {
        // Reply layout: address C0 A8 01 14, netmask FF FF FF 00, gateway C0 A8 01 01, DNS 08 08
        // 08 08, DHCP flag 01, then port 1F 90, which is 8080.
        RFIDReader_2 reader = Reader("10 C0 A8 01 14 FF FF FF 00 C0 A8 01 01 08 08 08 08 01 1F 90\n12 01");
        ReaderNetworkSettings settings = reader.GetIPv4Info();
        assertEquals("192.168.1.20", settings.GetIPAddressString());
        assertEquals((byte) 0xFF, settings.IPv4Netmask[2]);
        assertEquals(1, settings.IPv4Gateway[3]);
        assertEquals(8, settings.IPv4DNSServer[0]);
        assertTrue(settings.DHCPActive);
        assertEquals(8080, settings.sensorPort);

        ReaderStandIn newAddress = new ReaderStandIn("A0 " + Hex("Moved"));
        try
        {
            settings.IPv4Address = new byte[] { 127, 0, 0, 1 };
            // The free port can exceed 32767, so the short may be negative; shifting and masking
            // below still give its two bytes, e.g. 50001 as C3 51.
            settings.sensorPort = (short) newAddress.Start(0);
            assertTrue(reader.SetIPv4Info(settings));
            String port = String.format("%02X %02X", (settings.sensorPort >> 8) & 0xFF, settings.sensorPort & 0xFF);
            assertEquals("12 7F 00 00 01 FF FF FF 00 C0 A8 01 01 08 08 08 08 01 " + port, Received(2).get(1));
            assertEquals("Moved", reader.GetReaderName());
            assertEquals(List.of("A0"), newAddress.Received());
        }
        finally
        {
            newAddress.Stop();
        }
    }

    @Test
    void Heartbeat() throws Exception
    {
        // Address C0 A8 01 0A, then three four-byte values: UDP port 00 00 1F 90 (8080), interval
        // 00 00 00 3C (60) and count 00 00 00 05 (5); SetHeartbeatConfig sends the same layout
        // back.
        RFIDReader_2 reader = Reader("14 C0 A8 01 0A 00 00 1F 90 00 00 00 3C 00 00 00 05\n16 01");
        ReaderHeartbeatSettings settings = reader.GetHeartbeatConfig();
        assertEquals(8080, settings.udpPort);
        assertEquals(60, settings.interval);
        assertEquals(5, settings.count);
        assertTrue(reader.SetHeartbeatConfig(settings));
        assertEquals("16 C0 A8 01 0A 00 00 1F 90 00 00 00 3C 00 00 00 05", Received(2).get(1));
    }

    @Test
    void LocatorSignal() throws Exception
    {
        // The state is one byte: 01 reads as true, and false is sent as 00.
        RFIDReader_2 reader = Reader("06 01\n08 01");
        assertTrue(reader.IsLocatorSignalActive());
        assertTrue(reader.SetLocatorSignalState(false));
        assertEquals("08 00", Received(2).get(1));
    }

    @Test
    void TemperatureNotification() throws Exception
    {
        // Each value is two bytes, and the thresholds are in hundredths, so 0D DE (3550) is 35.5
        // and 0F A0 (4000) is 40.0.
        RFIDReader_2 reader = Reader("70 00 3C 00 0A 0D DE 0F A0\n72 01");
        TemperatureNotificationSettings settings = reader.GetTempNotificationSetup();
        assertEquals(60, settings.notificationInterval);
        assertEquals(10, settings.alertInterval);
        assertEquals(35.5, settings.warningThreshold);
        assertEquals(40.0, settings.alertThreshold);
        settings.warningThreshold = 72.1;
        settings.alertThreshold = 35.509;
        assertTrue(reader.SetTempNotificationSetup(settings));
        // 72.1 goes out as 1C 2A (7210) and 35.509 as 0D DE (3550): only hundredths are sent, and
        // the extra digits of 35.509 do not carry into the last one.
        assertEquals("72 00 3C 00 0A 1C 2A 0D DE", Received(2).get(1));
    }

    @Test
    void SavedConfiguration() throws Exception
    {
        //Restore and reset close the link; the next command reconnects.
        RFIDReader_2 reader = Reader("1E 01\n1C 01\n1A 01");
        assertTrue(reader.SaveCurrentConfiguration());
        assertTrue(reader.RestoreSavedConfiguration());
        assertTrue(reader.ResetToDefaultConfiguration());
        assertTrue(reader.SaveCurrentConfiguration());
        assertEquals(List.of("1E", "1C", "1A", "1E"), Received(4));
    }

    @Test
    void Bootloader() throws Exception
    {
        RFIDReader_2 reader = Reader("EA C3 51 01 07");
        // The no-argument form returns only the port, C3 51 = 50001; the other form fills all
        // three fields from the same reply.
        assertEquals(50001, reader.GetBootloaderInfo());
        BootloaderInfo info = new BootloaderInfo();
        reader.GetBootloaderInfo(info);
        assertEquals(50001, info.bootloaderPort);
        assertEquals(1, info.versionMajor);
        assertEquals(7, info.versionMinor);
    }

    @Test
    void Reboot() throws Exception
    {
        RFIDReader_2 reader = Reader("A0 " + Hex("Dock"));
        // Only an A0 line is given, yet Reboot returns true and GetReaderName still works
        // afterwards; the log check only asks that an F0 request was sent.
        assertTrue(reader.Reboot());
        assertEquals("Dock", reader.GetReaderName());
        assertTrue(Received(2).contains("F0"));
    }

    @Test
    void Gpio() throws Exception
    {
        RFIDReader_2 reader = Reader("48 01 0F 05");
        // Of the reply bytes 01 0F 05, the last one, 5, is returned; GetGPIOSetup sends 48 FF, and
        // the output write sends mask 0F and then the value, while 0x10, outside that mask, is
        // refused in RequestsRefusedBeforeSending.
        assertEquals(5, reader.GetGPIOSetup());
        assertTrue(reader.SetGeneralPurposeOutputs((byte) 0x0A));
        assertEquals(List.of("48 FF", "46 0F 0A"), Received(2));
    }

    @Test
    void Output24V() throws Exception
    {
        // 01 00 reads as on now and off at startup; the write sends both states, the current one
        // first.
        RFIDReader_2 reader = Reader("20 01 00\n22 01");
        Config24V config = reader.Get24VDCStatus();
        assertTrue(config.state24V);
        assertFalse(config.startupState24V);
        config.startupState24V = true;
        assertTrue(reader.Set24VStatus(config));
        assertEquals("22 01 01", Received(2).get(1));
    }

    @Test
    void SelectParameters() throws Exception
    {
        RFIDReader_2 reader = Reader("A2 01 05\nA0 01");
        SelectParameters parameters = new SelectParameters();
        // Fills the object passed in rather than returning a new one.
        reader.GetSelectParameters(parameters);
        assertEquals(1, parameters.inventoryMode);
        assertEquals(5, parameters.preSelectCount);
        assertTrue(reader.SetSelectParameters(parameters));
        assertTrue(reader.SetSelectParameters((byte) 2, (byte) 3));
        assertEquals(List.of("A2", "A0 01 05", "A0 02 03"), Received(3));
    }

    @Test
    void CustomerKey() throws Exception
    {
        RFIDReader_2 reader = Reader("A8 01");
        // The CR LF pair is sent as a bare LF, and no 00 terminator follows.
        assertTrue(reader.SetCustomerKey("key 1\r\nkey 2"));
        assertEquals("A8 " + Hex("key 1\nkey 2"), Received(1).get(0));
    }

    @Test
    void ReadGapTimes() throws Exception
    {
        // Both times are two-byte values: 00 C8 is 200 and 00 32 is 50, while 300 and 20 go out as
        // 01 2C and 00 14.
        RFIDReader_2 reader = Reader("60 00 C8 00 32\n62 01");
        ReadGapTimes times = reader.GetReadGapTimes();
        assertEquals(200, times.readTime);
        assertEquals(50, times.gapTime);
        assertTrue(reader.SetReadGapTimes(new ReadGapTimes((short) 300, (short) 20)));
        assertEquals("62 01 2C 00 14", Received(2).get(1));
    }

    @Test
    void ReadSequence() throws Exception
    {
        RFIDReader_2 reader = Reader("64 03 01 03 02\n66 01");
        assertArrayEquals(new int[] { 1, 3, 2 }, reader.GetReadSequence());
        assertTrue(reader.SetReadSequence(new int[] { 1, 3 }));
        // The count byte comes first, then the antennas, padded with zeros to 16 slots: two
        // entries plus 14 zero bytes.
        assertEquals("66 02 01 03" + " 00".repeat(14), Received(2).get(1));
    }

    @Test
    void InventoryFilter() throws Exception
    {
        RFIDReader_2 reader = Reader("6E 01");
        TagMask filter = new TagMask();
        filter.makePersistent = true;
        filter.maskBank = 1;
        filter.maskStartBitAddress = 32;
        filter.maskBitLength = 12;
        filter.mask = new byte[] { (byte) 0xE2, 0x00 };
        assertTrue(reader.SetInventoryFilter(filter));
        assertTrue(reader.ClearInventoryFilter(false));
        // Persistent 01, bank 01, start bit 00 20 (32), bit length 00 0C (12), then the two mask
        // bytes that hold those 12 bits; clearing sends zeros for every field and no mask bytes.
        assertEquals(List.of("6E 01 01 00 20 00 0C E2 00", "6E 00 00 00 00 00 00"), Received(2));
    }

    @Test
    void SingleTagRead() throws Exception
    {
        // PC 30 00, the 12 EPC bytes, RSSI FD 72 read as signed tenths (-654 gives -65.4), then
        // antenna 01.
        RFIDReader_2 reader = Reader("80 30 00 E2 00 00 17 22 0A 01 23 45 67 89 AB FD 72 01");
        SingleTagInfo tag = reader.ReadTag();
        assertEquals(EPC, tag.EPC);
        assertEquals(-65.4, tag.RSSI);
        assertEquals(1, tag.antennaNumber);
        assertEquals("80 00 64", Received(1).get(0));
    }

    @Test
    void ContinuousReadWithTagCallback() throws Exception
    {
        //The empty report does not end reading.
        RFIDReader_2 reader = Reader("76 01\n" + TIMESTAMPED_REPORT + "\n82\n8C 01");
        BlockingQueue<TagReadInfo> reports = new LinkedBlockingQueue<>();
        reader.SetTagReadCallback(tag -> reports.add(tag));
        assertTrue(reader.SetInventoryOptions(false, true));
        assertTrue(reader.StartContinuousRead());
        assertTrue(reader.StopContinuousRead());
        List<TagReadInfo> tags = Reports(reports, 3);
        assertEquals(EPC, tags.get(0).EPC);
        assertEquals(-65.4, tags.get(0).RSSI);
        assertEquals(1, tags.get(0).antennaNumber);
        assertEquals(REPORT_TIME, tags.get(0).timeStamp);
        // The empty report comes through with EPC "No Data" and status OK, so it does not stop the
        // reading thread.
        assertEquals("No Data", tags.get(1).EPC);
        assertEquals(TagReadInfo.OK, tags.get(1).tagReadStatus);
        assertEquals(TagReadInfo.DONE, tags.get(2).tagReadStatus);
        reader.ResetReceiveTimeout();
    }

    @Test
    void ContinuousReadWithTagAndReaderCallback() throws Exception
    {
        // Without the timestamp option the report ends at the antenna byte; FD 9A is -614, so
        // -61.4, from antenna 2.
        RFIDReader_2 reader = Reader("76 01\n82 30 00 E2 00 00 17 22 0A 01 23 45 67 89 AB FD 9A 02\n8C 01");
        BlockingQueue<TagReadInfo> reports = new LinkedBlockingQueue<>();
        List<RFIDReader_2> readers = new ArrayList<>();
        reader.SetTagReadWithReaderCallback((from, tag) -> { readers.add(from); reports.add(tag); });
        reader.SetInventoryOptions(false, false);
        reader.StartContinuousRead();
        // The stop's byte argument becomes the 8C payload, 05 here.
        assertTrue(reader.StopContinuousRead((byte) 5));
        List<TagReadInfo> tags = Reports(reports, 2);
        assertEquals(-61.4, tags.get(0).RSSI);
        assertEquals(2, tags.get(0).antennaNumber);
        assertEquals(TagReadInfo.DONE, tags.get(1).tagReadStatus);
        assertSame(reader, readers.get(0));
        // Both options false are sent as 76 00, and the start request carries 00 00.
        assertEquals(List.of("76 00", "82 00 00", "8C 05"), Received(3));
    }

    @Test
    void ContinuousReadWithSensorCallback() throws Exception
    {
        //A TID report (PC 1000: a 4-byte EPC, then TID length 4 and the TID), a fast-TID report with no
        //timestamp (PC 3080: a 12-byte EPC; status and flags C4), a GPS report (sensor 32) with no
        //latitude yet and a report from an unknown sensor (9).
        LocalDateTime start = LocalDateTime.now();
        String tidReport = "82 10 00 E2 00 00 17 00 04 E2 80 11 05 FD 72 02 6B 23 B6 42 00 FA 00 C6";
        String fastTidReport = "82 30 80 E2 00 00 17 22 0A 01 23 45 67 89 AB 00 04 E2 80 11 05 FD 72 03 00 C4";
        // The GPS text is split on '|', and its empty latitude field becomes BigDecimal.ZERO; byte
        // 20 (32) after the text marks a GPS report and is followed by the usual timestamp bytes.
        String gpsReport = "82 " + Hex("G||-73.56|30.0|1.5|90.0|2026-12-17T10:15:30|") + " 20 6B 23 B6 42 00 FA 00 80";
        RFIDReader_2 reader = Reader("76 01\n" + TIMESTAMPED_REPORT + "\n" + tidReport + "\n" + fastTidReport + "\n" + gpsReport + "\n82 30 00 11 22 FD 72 09\n8C 01");
        BlockingQueue<SensorInfo> reports = new LinkedBlockingQueue<>();
        List<RFIDReader_2> readers = new ArrayList<>();
        reader.SetSensorReadWithReaderCallback((from, item) -> { readers.add(from); reports.add(item); });
        reader.SetInventoryOptions(false, true);
        reader.StartContinuousRead();
        reader.StopContinuousRead();
        List<SensorInfo> items = Reports(reports, 6);
        assertEquals(EPC, ((TagReadInfo) items.get(0)).EPC);
        assertEquals(REPORT_TIME, items.get(0).timeStamp);
        TagReadInfo tid = (TagReadInfo) items.get(1);
        assertEquals("E2-00-00-17", tid.EPC);
        assertEquals("E2-80-11-05", tid.TID);
        assertEquals(2, tid.antennaNumber);
        TagReadInfo fastTid = (TagReadInfo) items.get(2);
        assertEquals(0x3080, fastTid.PC);
        assertEquals(EPC, fastTid.EPC);
        assertEquals("E2-80-11-05", fastTid.TID);
        assertEquals(3, fastTid.antennaNumber);
        // The fast-TID report has no timestamp bytes, so its time comes from the local clock while
        // decoding, and the check only brackets it between the test's start and now.
        assertFalse(fastTid.timeStamp.isBefore(start) || fastTid.timeStamp.isAfter(LocalDateTime.now()));
        GPSData gps = (GPSData) items.get(3);
        assertEquals(BigDecimal.ZERO, gps.latitude);
        assertEquals(new BigDecimal("-73.56"), gps.longitude);
        assertEquals(LocalDateTime.of(2026, 12, 17, 10, 15, 30), gps.gpsTime);
        assertEquals(REPORT_TIME, gps.timeStamp);
        // An unknown sensor byte yields an ErrorInfo report, and reading goes on.
        assertEquals("Unexpected sensor type: 9", ((ErrorInfo) items.get(4)).message);
        // Through the sensor handler the end marker arrives as an item with status 1.
        assertEquals(1, items.get(5).status);
        assertSame(reader, readers.get(0));
    }

    @Test
    void ContinuousReadAsTheFirstCall() throws Exception
    {
        // No 76 line is given: each of the twenty readers sends the start as its very first
        // command, before any other request has used the link, and must still deliver the EPC
        // report and then DONE.
        Reader("82 30 00 E2 00 00 17 22 0A 01 23 45 67 89 AB FD 72 01\n8C 01");
        for (int idx = 0; idx < 20; idx++)
        {
            BlockingQueue<TagReadInfo> reports = new LinkedBlockingQueue<>();
            RFIDReader_2 reader = new RFIDReader_2("127.0.0.1", port, (OnTagReadResponse) tag -> reports.add(tag));
            assertTrue(reader.StartContinuousRead());
            reader.StopContinuousRead();
            List<TagReadInfo> tags = Reports(reports, 2);
            assertEquals(EPC, tags.get(0).EPC);
            assertEquals(TagReadInfo.DONE, tags.get(1).tagReadStatus);
        }
    }

    @Test
    void TagMemory() throws Exception
    {
        // Four leading reply bytes come before the data words 12 34 and AB CD; 0xABCD is above the
        // positive short range, hence the cast in the check.
        RFIDReader_2 reader = Reader("84 01 00 00 00 12 34 AB CD\n86 00 03");
        TagMask noMask = new TagMask();
        TagFields fields = new TagFields();
        fields.dataBank = 3;
        fields.dataWordLength = 2;
        fields.data = new short[2];
        reader.ReadTagData(0x12345678, noMask, fields);
        assertArrayEquals(new short[] { 0x1234, (short) 0xABCD }, fields.data);
        fields.data = new short[] { 0x1111, 0x2222 };
        // The write reply's 00 03 sets errorCode 3.
        assertEquals(3, reader.WriteTagData(0x12345678, noMask, fields).errorCode);
        // Both requests start with the password 12 34 56 78 and five zero bytes for the empty
        // mask, then bank 03, start word 00 00 and length 00 02; the write adds the words 11 11 22
        // 22.
        assertEquals(List.of("84 12 34 56 78 00 00 00 00 00 03 00 00 00 02", "86 12 34 56 78 00 00 00 00 00 03 00 00 00 02 11 11 22 22"), Received(2));
    }

    @Test
    void RfMicronSensorData() throws Exception
    {
        RFIDReader_2 reader = Reader("70 01 00 00 00 01 F4");
        RFMicronSensorData sensorData = new RFMicronSensorData();
        sensorData.functionId = 1;
        sensorData.tagModel = 2;
        sensorData.dataStartWord = 0x0B;
        sensorData.dataWordLength = 1;
        sensorData.data = new short[1];
        assertEquals(500, reader.ReadRfMicronSensorData(sensorData).data[0]);
        // Function 01 and model 02 lead, zeros follow for the password and the empty mask, then
        // start word 0B and length 00 01; the reply's last two bytes 01 F4 are 500.
        assertEquals("70 01 02 00 00 00 00 00 00 00 00 00 00 00 0B 00 01", Received(1).get(0));
    }

    @Test
    void LockAndKill() throws Exception
    {
        RFIDReader_2 reader = Reader("88 01 00\n8A 00 05");
        TagFields fields = new TagFields();
        assertEquals(RFIDReader_2.RFIDStatus.OK, reader.LockTagData(0, new TagMask(), 0, 0, 1, 0, fields));
        // The lock reply 01 00 gives OK, and the kill reply 00 05 gives FAILED with errorCode 5.
        assertEquals(RFIDReader_2.RFIDStatus.FAILED, reader.KillTag(0x11223344, new TagMask(), fields));
        assertEquals(5, fields.errorCode);
        // Kill sends the password 11 22 33 44, then the empty mask's five zero bytes.
        assertEquals(List.of("88 00 00 00 00 00 00 00 00 00 00 C0 20", "8A 11 22 33 44 00 00 00 00 00"), Received(2));
    }

    @Test
    void ReaderErrorList() throws Exception
    {
        // Count 02, then ten bytes per entry: a four-byte time, a two-byte code, and data1 and
        // data2 as signed shorts, so FF FE is -2.
        RFIDReader_2 reader = Reader("E0 02 00 00 00 64 00 07 FF FE 00 03 00 00 00 C8 00 08 00 01 00 02\nE2 01");
        ErrorList errors = reader.GetErrorList();
        assertEquals(2, errors.numberOfErrors);
        assertEquals(100, errors.errors[0].when);
        assertEquals(7, errors.errors[0].code);
        assertEquals(-2, errors.errors[0].data1);
        assertEquals(3, errors.errors[0].data2);
        assertEquals(8, errors.errors[1].code);
        assertTrue(reader.ClearErrorList());
    }

    @Test
    void AutoSenseAndOperatingMode() throws Exception
    {
        RFIDReader_2 reader = Reader("28 " + Hex("LOOP") + "\n2A 01\n24 01\n26 01\n2C " + Hex("Inventory"));
        assertEquals("LOOP", reader.GetAutoSenseProgram());
        assertTrue(reader.SetAutoSenseProgram("RUN 1"));
        assertTrue(reader.GetAutoSensStartupState());
        assertTrue(reader.SetAutoSensStartupState(false));
        assertEquals("Inventory", reader.GetOperatingMode());
        // Strings written here carry a 00 terminator, and false goes out as 26 00.
        assertEquals(List.of("28", "2A " + Hex("RUN 1") + " 00", "24", "26 00", "2C"), Received(5));
    }

    @Test
    void ConnectionStrings() throws Exception
    {
        RFIDReader_2 reader = Reader("AC " + Hex("server:5084") + "\nAE 01");
        // The byte argument selects the entry and leads both requests; the set sends its string
        // with a 00 terminator.
        assertEquals("server:5084", reader.GetConnectionInfo((byte) 2));
        assertTrue(reader.SetConnectionInfo((byte) 2, "host:7000"));
        assertEquals(List.of("AC 02", "AE 02 " + Hex("host:7000") + " 00"), Received(2));
    }

    @Test
    void WiFi() throws Exception
    {
        RFIDReader_2 reader = Reader("B2 01\nB6 01 " + Hex("Plant") + " 00");
        assertTrue(reader.SetWiFiConfiguration("Plant", "secret"));
        assertEquals("Plant", reader.GetWiFiConfiguration());
        // SSID and password each end with 00; the get reply's leading 01 and trailing 00 are not
        // part of the returned SSID.
        assertEquals("B2 " + Hex("Plant") + " 00 " + Hex("secret") + " 00", Received(1).get(0));
    }

    @Test
    void Bluetooth() throws Exception
    {
        RFIDReader_2 reader = Reader("B4 01\nB8 01 23 45 67 89 AB 00 00");
        assertTrue(reader.SetBluetoothConfiguration("01:23:45:67:89:AB", "1234"));
        assertEquals("01:23:45:67:89:AB", reader.GetBluetoothConfiguration());
        // The address becomes six bytes, and the PIN digits are sent as their values 01 02 03 04,
        // not as characters, each part ended by 00.
        assertEquals("B4 01 23 45 67 89 AB 00 01 02 03 04 00", Received(1).get(0));
    }

    @Test
    void Gps() throws Exception
    {
        // The C0 text is comma-separated in the order latitude, longitude, elevation, time, speed,
        // heading; BigDecimal.equals also compares scale, so "45.50" must decode to 45.50 and not
        // 45.5.
        RFIDReader_2 reader = Reader("C0 01 " + Hex("45.50,-73.56,30.0,2026-12-17T10:15:30,1.5,90.0") + "\nC4 00 03 E8 A4 00 01\nC2 01");
        GPSData gps = reader.GetGPSData();
        assertEquals(new BigDecimal("45.50"), gps.latitude);
        assertEquals(new BigDecimal("-73.56"), gps.longitude);
        assertEquals(new BigDecimal("30.0"), gps.elevation);
        assertEquals(new BigDecimal("1.5"), gps.speed);
        assertEquals(new BigDecimal("90.0"), gps.heading);
        assertEquals(LocalDateTime.of(2026, 12, 17, 10, 15, 30), gps.gpsTime);

        GPSConfig config = reader.GetGPSConfiguration();
        // The config reply has a leading 00 that SetGPSConfiguration does not send back; 03 E8 is
        // 1000, and the flag bytes follow.
        assertEquals(1000, config.refresh_rate);
        assertTrue(config.location_enabled && config.speed_enabled && config.reader_time_enabled && config.include_in_data_stream);
        assertFalse(config.elevation_enabled || config.heading_enabled || config.gps_time_enabled);
        assertTrue(reader.SetGPSConfiguration(config));
        assertEquals("C2 03 E8 A4 00 01", Received(3).get(2));
    }

    @Test
    void ModuleIdentity() throws Exception
    {
        RFIDReader_2 reader = Reader("00 02 01 07\n02 03 04 05\n04 00 01 E2 40");
        assertEquals("V2.1.7", reader.GetModuleHardwareId());
        assertEquals("V3.4.5", reader.GetModuleFirmwareId());
        // The module reader id is printed as a decimal number: 00 01 E2 40 is 123456.
        assertEquals("123456", reader.GetModuleReaderID());
    }

    @Test
    void Power() throws Exception
    {
        RFIDReader_2 reader = Reader("6A 01\n68 00 00 0A BE 0B B8\n10 01\n12 02 00 0A BE 0B B8 01 09 C4 0A 28");
        PowerSettings settings = new PowerSettings(1);
        settings.readPowers[0] = 18.9;
        settings.writePowers[0] = 30.0;
        // Powers go out in hundredths: 18.9 as 07 62 (1890) and 30.0 as 0B B8 (3000).
        assertTrue(reader.SetModulePower(settings));
        PowerSettings modulePower = reader.GetModulePowerSetting();
        assertEquals(27.5, modulePower.readPowers[0]);
        assertEquals(30.0, modulePower.writePowers[0]);

        settings = new PowerSettings();
        settings.readPowers[1] = 25.0;
        settings.writePowers[1] = 80.1;
        // Antenna 1 is sent as 00 01, 25.0 as 09 C4 and 80.1 as 1F 4A (8010).
        assertTrue(reader.SetAntennaPower(1, settings));
        // The 12 reply has count 02, then for each antenna its number and two powers, so 0A 28 is
        // 26.0; GetAntennaPowers sizes its arrays to the count, while GetAntennaPowers1 here
        // returns four entries, the unfilled ones zero.
        assertArrayEquals(new double[] { 27.5, 25.0 }, reader.GetAntennaPowers().readPowers);
        assertArrayEquals(new double[] { 30.0, 26.0, 0, 0 }, reader.GetAntennaPowers1().writePowers);
        assertEquals(List.of("6A 00 00 07 62 0B B8", "68", "10 00 01 09 C4 1F 4A"), Received(3).subList(0, 3));
    }

    @Test
    void ActiveAntenna() throws Exception
    {
        RFIDReader_2 reader = Reader("28 01\n2A 01 04");
        // Antenna n is sent as bit 1 << n, so antenna 2 is 04, and the reply 01 04 reads back as
        // 2.
        assertTrue(reader.SetActiveAntenna(2));
        assertEquals(2, reader.GetActiveAntenna());
        assertEquals("28 00 00 04", Received(1).get(0));
    }

    @Test
    void ModuleHealth() throws Exception
    {
        RFIDReader_2 reader = Reader("3A 01\n34 01 FF 38\n64 01 FD 72");
        assertTrue(reader.GetTemperatureProtect());
        // Temperature is signed hundredths, FF 38 being -200 and so -2.0; the RSSI FD 72 reads as
        // -65.4, as in tag reports.
        assertEquals(-2.0, reader.GetModuleTemperature());
        assertEquals(-65.4, reader.GetEnvRSSI());
    }

    @Test
    void Gen2ParametersAndSession() throws Exception
    {
        //Byte 0: target 2, action 3, dynamic Q; byte 1: start Q 4, min Q 2; byte 2: max Q 15,
        //divide ratio, encoding 2, pilot tone; byte 3: select 1, session 2, target A/B, link frequency 5.
        RFIDReader_2 reader = Reader("22 4D 42 FD 6D 00 00 00 00\n20 01");
        InventoryParameters parameters = reader.GetGen2Params();
        assertEquals(2, parameters.target);
        assertEquals(3, parameters.action);
        assertEquals(4, parameters.startQ);
        assertEquals(15, parameters.maxQ);
        assertEquals(2, parameters.encoding);
        assertEquals(5, parameters.linkFrequency);
        assertEquals(2, reader.GetSessionParameter());
        assertEquals(RFIDReader_2.RFIDStatus.OK, reader.SetSessionParameter((byte) 1));
        assertEquals(RFIDReader_2.RFIDStatus.OK, reader.SetGen2Params(parameters));
        // GetGen2Params, GetSessionParameter and SetSessionParameter each send a 22 read; the
        // session write changes only the session bits (6D to 5D), and SetGen2Params then resends
        // the first bytes, since parameters still holds session 2.
        assertEquals(List.of("22", "22", "22", "20 4D 42 FD 5D 00 00 00 00", "20 4D 42 FD 6D 00 00 00 00"), Received(5));
    }

    @Test
    void SearchMode() throws Exception
    {
        RFIDReader_2 reader = Reader("6C 01 01\n6A 01");
        // The reply 01 01 reads as single, and dual is sent as 01 00.
        assertEquals(reader.SearchModeSingle, reader.GetSearchMode());
        assertTrue(reader.SetSearchMode(reader.SearchModeDual));
        assertEquals("6A 01 00", Received(2).get(1));
    }

    @Test
    void LinkParameters() throws Exception
    {
        RFIDReader_2 reader = Reader("54 01 00 03\n52 01");
        assertEquals(3, reader.GetLinkParams());
        // The get sends 54 00 00 and returns the last reply byte; the set sends 00, the flag as
        // 01, then the value.
        assertTrue(reader.SetLinkParams((byte) 4, true));
        assertEquals(List.of("54 00 00", "52 00 01 04"), Received(2));
    }

    @Test
    void ExpressoMode() throws Exception
    {
        RFIDReader_2 reader = Reader("58 9C 40 04\n56 01");
        ExpressoModeParameters parameters = reader.GetExpressoModeParams();
        assertEquals(40000, parameters.phase1Time);
        assertEquals(4, parameters.phase2StartQ);
        // The phase 1 time takes two unsigned bytes: 9C 40 is 40000, and 300 goes out as 01 2C.
        assertTrue(reader.SetExpressoModePrams(new ExpressoModeParameters(300, (byte) 6)));
        assertEquals("56 01 2C 06", Received(2).get(1));
    }

    @Test
    void DrmState() throws Exception
    {
        RFIDReader_2 reader = Reader("DC 00 00 00 00 00 00 00 01 00 00 00 00 00 00 00 00");
        // One DC reply line answers both the get and the set, which send different bytes after DC.
        assertTrue(reader.GetDRMState());
        assertTrue(reader.SetDRMState(true));
        assertEquals(List.of("DC 0D 01 01", "DC 0C 02 01 01"), Received(2));
    }

    @Test
    void InventoryOptions() throws Exception
    {
        RFIDReader_2 reader = Reader("78 01\n76 01");
        assertTrue(reader.GetInventoryOptions());
        // Each option is one bit: both true give 03, both false give 00.
        assertTrue(reader.SetInventoryOptions(true, true));
        assertEquals("76 03", Received(2).get(1));
    }

    @Test
    void Region() throws Exception
    {
        RFIDReader_2 reader = Reader("2E 01 08");
        // Status 01 is followed by region code 08, which GetRegionSetting turns into its name;
        // status 00 is refused, as RepliesTooShortOrWrong shows.
        assertEquals(8, reader.GetRegionCode());
        assertEquals("US/Canada/Mexico", reader.GetRegionSetting());
    }

    @Test
    void AntennaDetection() throws Exception
    {
        //Return loss 05 DC: 1500 lies in the table's bracket for -7.0, and is 15.00 on the MTI scale.
        RFIDReader_2 reader = Reader("28 01\n32 01 05 DC\nA8 05\nA4 " + Hex("Fixed reader") + "\n6C 01 04 05");
        assertEquals(-7.0, reader.GetPortReturnLoss(0));
        assertEquals(15.00, reader.GetMTIPortReturnLoss(2));
        // Each probe selects its port with a 28 request and then reads the return loss with 32.
        assertArrayEquals(new boolean[] { true, true }, reader.GetM701ConnectedAntennas(2));
        //A reader type that is not probed by return loss falls back to the connection bitmask.
        assertArrayEquals(new boolean[] { true, false, true, false }, reader.GetConnectedAntennas(RFIDReader_2.MODULE_TYPE.MTYPE_01));
        assertEquals(List.of("28 00 00 01", "32", "28 00 00 04", "32"), Received(4).subList(0, 4));
    }

    @Test
    void SuperJumpSettings()
    {
        // The settings start at reply index 7 as 41 35 01; packed, the enabled flag and coarse
        // scan size that share 41 become the separate bytes 01 40, while 35 and 01 go back
        // unchanged.
        SJC_Parameters fromReply = new SJC_Parameters(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0x41, 0x35, 0x01 });
        assertTrue(fromReply.SJC_Enabled);
        assertEquals(4, fromReply.CoarseScanSize);
        assertEquals(5, fromReply.CoarseScanStep);
        assertEquals(3, fromReply.FineScanCount);
        assertTrue(fromReply.RSSI_ReportingEnabled);
        // The defaults, in packed form.
        assertArrayEquals(new byte[] { 0x01, 0x40, 0x33, 0x00 }, new SJC_Parameters().rawRespose);
        assertArrayEquals(new byte[] { 0x01, 0x40, 0x35, 0x01 }, fromReply.GetPackedContents());
    }

    @Test
    void RepliesThatFailTheLinkChecks() throws Exception
    {
        //Replies to 00, 02 and 04 are whole frames, so the link stays in step after each; the
        //reply to A0 has wrong start bytes and comes last.
        RFIDReader_2 reader = Reader("00 raw B9 9B 00 09 05 01 0D 0D 0A\n02 raw B9 9B 00 09 03 01 FF 0D 0A\n04 raw B9 9B 00 09 05 01 0D 0D 0D\nA0 raw A5 5A 00 09 A1 01 A9 0D 0A\n0A 01 02 03");
        // Each raw frame breaks one check, in the order asserted: response code, checksum, trailer
        // 0D 0D, then header A5 5A.
        assertTrue(assertThrows(RFID_InvalidMessageException.class, () -> reader.GetHardwareId()).getMessage().startsWith("Invalid response code"));
        assertTrue(assertThrows(RFID_InvalidMessageException.class, () -> reader.GetFirmwareId()).getMessage().startsWith("Invalid checksum"));
        assertTrue(assertThrows(RFID_InvalidMessageException.class, () -> reader.GetFirmwareBuild()).getMessage().startsWith("Invalid trailer"));
        assertTrue(assertThrows(RFID_InvalidMessageException.class, () -> reader.GetReaderName()).getMessage().startsWith("Invalid header"));

        ZaltaVia_2 link = new ZaltaVia_2("127.0.0.1", port);
        // The 0A reply carries three payload bytes, more than the 2-byte buffer holds.
        RFID_InvalidMessageException tooLong = assertThrows(RFID_InvalidMessageException.class,
                () -> link.SendMessage(new byte[2], 2, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, (byte) 0x0A));
        assertTrue(tooLong.getMessage().startsWith("Response too long"));
        link.Shutdown();
    }

    @Test
    void RequestsRefusedBeforeSending() throws Exception
    {
        // With no reply lines, every call here must fail on its own arguments, and the log stays
        // empty after 200 ms.
        RFIDReader_2 reader = Reader("");
        //30 characters, 32 bytes in UTF-8.
        assertFalse(reader.SetReaderName("Quai de d\u00e9chargement num\u00e9ro 12"));
        assertFalse(reader.SetGeneralPurposeOutputs((byte) 0x10));
        assertThrows(RFIDReaderDataException.class, () -> reader.SetReadSequence(new int[17]));
        assertEquals(RFIDReader_2.RFIDStatus.FAILED, reader.LockTagData(0, new TagMask(), 0, 3, 0, 0, new TagFields()));
        // A five-part address throws, while a non-hex part only makes the call return false.
        assertThrows(Exception.class, () -> reader.SetBluetoothConfiguration("01:23:45:67:89", "1234"));
        assertFalse(reader.SetBluetoothConfiguration("01:23:45:67:89:XY", "1234"));
        // No callback has been set on this reader.
        assertThrows(RFIDReaderCallbackException.class, () -> reader.StartContinuousRead());
        Thread.sleep(200);
        assertEquals(List.of(), standIn.Received());
    }

    @Test
    void RepliesTooShortOrWrong() throws Exception
    {
        // Count 03 with two antennas, count 02 with one error entry, bare status-free replies, a
        // one-byte select reply, region status 00 and an empty GPS reply.
        RFIDReader_2 reader = Reader("64 03 01 02\nE0 02 00 00 00 64 00 07 FF FE 00 03\n04\n28\n24\n26\nB2\nB6\nC4\nC2\nA2 01\n2E 00 08\nC0");
        AssertInvalid(() -> reader.GetReadSequence());
        AssertInvalid(() -> reader.GetErrorList());
        AssertInvalid(() -> reader.GetFirmwareBuild());
        // An empty 28 reply decodes as an empty program, not as an error.
        assertEquals("", reader.GetAutoSenseProgram());
        AssertInvalid(() -> reader.GetAutoSensStartupState());
        AssertInvalid(() -> reader.SetAutoSensStartupState(true));
        AssertInvalid(() -> reader.SetWiFiConfiguration("Plant", "secret"));
        AssertInvalid(() -> reader.GetWiFiConfiguration());
        AssertInvalid(() -> reader.GetGPSConfiguration());
        AssertInvalid(() -> reader.SetGPSConfiguration(new GPSConfig()));
        AssertInvalid(() -> reader.GetSelectParameters(new SelectParameters()));
        AssertInvalid(() -> reader.GetRegionCode());
        // A failed GPS decode has its own message rather than an "Invalid" one.
        assertTrue(assertThrows(Exception.class, () -> reader.GetGPSData()).getMessage().startsWith("Problem decoding GPS information"));
    }
}
