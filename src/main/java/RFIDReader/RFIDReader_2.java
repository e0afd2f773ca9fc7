/*
 * Turns calls on one reader into request/reply exchanges over a single ZaltaVia_2 link, plus a
 * streaming mode for tag reports. A typical method packs its arguments high byte first into a
 * payload and zero-fills the shared responseBuffer. It then passes a subsystem and command code to
 * client.SendMessage and reads the reply at fixed offsets, usually taking a first byte of 1 as
 * success. StartContinuousRead switches the link's receive timeout to infinite and starts a thread
 * that is handed this instance and the selected callback. ReadNextTag and ReadNexSensorInfoItem
 * receive into the same responseBuffer as every other request, so calls on one instance must not
 * overlap. Shutdown drops the link, so no method may be called after it.
 */
package RFIDReader;

import ZaltaVia.ZaltaVia_2;
import ZaltaVia.RFID_InvalidMessageException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

/**
 * Talks to one reader over a single ZaltaVia_2 link. SensorCommands go to the
 * RFID_Controller subsystem and ModuleCommands to RFID_Module. Most calls clear the shared reply
 * buffer, send one request, then decode fixed offsets of the reply, with multi-byte numbers high
 * byte first.
 */
public class RFIDReader_2 {

    /**
     * Used only by GetConnectedAntennas. MTYPE_01 selects the per-antenna return-loss probe, and
     * only after the reader type confirms it. Every other value, MTYPE_03 included, takes the
     * controller's connected-antenna query.
     */
    public enum MODULE_TYPE {MTYPE_01, MTYPE_02, MTYPE_03};

    /**
     * Each code() is the command byte sent with the RFID_Module subsystem. Codes from 0x80 up are
     * negative as Java bytes but go out with the same bit pattern.
     */
    public enum ModuleCommands {
        GET_MODULE_HARDWARE_ID((byte) 0x00),
        GET_MODULE_FIRMWARE_ID((byte) 0x02),
        GET_MODULE_ID((byte) 0x04),
        SET_ANTENNA_POWER((byte) 0x10),
        GET_ANTENNA_POWER((byte) 0x12),
        SET_GEN2_PARAMS((byte) 0x20),
        GET_GEN2_PARAMS((byte) 0x22),
        SET_ACTIVE_ANTENNA((byte) 0x28),
        GET_ACTIVE_ANTENNA((byte) 0x2A),
        SET_REGION_SETTING((byte) 0x2C),
        GET_REGION_SETTING((byte) 0x2E),
        GET_PORT_RETURN_LOSS((byte) 0x32),
        GET_MODULE_TEMP((byte) 0x34),
        SET_TEMP_PROTECT((byte) 0x38),
        GET_TEMP_PROTECT((byte) 0x3A),
        SET_GPIO((byte) 0x46),
        GET_GPIO((byte) 0x48),
        SET_LINK_PARAMS((byte) 0x52),
        GET_LINK_PARAMS((byte) 0x54),
        SET_EXPRESSO_MODE_PARAMS((byte) 0x56),
        GET_EXPRESSO_MODE_PARAMS((byte) 0x58),
        GET_ENV_RSSI((byte) 0x64),
        SET_SEARCH_MODE((byte) 0x6A),
        GET_SEARCH_MODE((byte) 0x6C),
        SET_INVENTORY_FILTER((byte) 0x6E),
        READ_RF_MICRON_SENSOR_DATA((byte) 0x70),
        SET_INVENTORY_OPTIONS((byte) 0x76),
        GET_INVENTORY_OPTIONS((byte) 0x78),
        READ_SINGLE_TAG((byte) 0x80),
        CONTINUOUS_TAG_READ((byte) 0x82),
        READ_TAG_DATA((byte) 0x84),
        WRITE_TAG_DATA((byte) 0x86),
        LOCK_TAG_DATA((byte) 0x88),
        KILL_TAG((byte) 0x8A),
        STOP_CONTINUOUS_READ((byte) 0x8C),
        SET_SELECT_PARAMETERS((byte) 0xA0),
        GET_SELECT_PARAMETERS((byte) 0xA2),
        SET_AFEC_MODE((byte) 0xA4),
        GET_AFEC_MODE((byte) 0xA6),
        SET_CUSTOMER_KEY((byte) 0xA8);

        private final byte code;

        private ModuleCommands(byte theCode) {
            code = theCode;
        }

        public byte code() {
            return code;
        }
    };

    /**
     * LockTagData, KillTag, SetGen2Params and SetSessionParameter return OK or FAILED from this
     * enum.
     */
    public enum RFIDStatus {
        FAILED,
        OK,
        DONE
    };

    /**
     * Each code() is the command byte sent with the RFID_Controller subsystem.
     * GetConnectedAntennas and SetModulePower also use these controller codes for antenna data.
     */
    public enum SensorCommands {
        GET_HARDWARE_ID((byte) 0x00),
        GET_FIRMWARE_ID((byte) 0x02),
        GET_FIRMWARE_BUILD((byte) 0x04),
        GET_DEVICE_LOCATOR_STATE((byte) 0x06),
        SET_DEVICE_LOCATOR_STATE((byte) 0x08),
        GET_SERIAL_NUMBER((byte) 0x0A),
        GET_IPV4_CONFIG((byte) 0x10),
        SET_IPV4_CONFIG((byte) 0x12),
        GET_HEARTBEAT_CONFIG((byte) 0x14),
        SET_HEARTBEAT_CONFIG((byte) 0x16),
        RESET_TO_DEFAULT_CONFIG((byte) 0x1A),
        RESTORE_SAVED_CONFIG((byte) 0x1C),
        SAVE_CURRENT_CONFIG((byte) 0x1E),
        GET_24V_OUTPUT_STATE((byte) 0x20),
        SET_24V_OUTPUT_STATE((byte) 0x22),
        GET_AUTOSENS_STARTUP_STATE((byte) 0x24),
        SET_AUTOSENS_STARTUP_STATE((byte) 0x26),
        GET_AUTOSENS_MACRO_PROGRAM((byte) 0x28),
        SET_AUTOSENS_MACRO_PROGRAM((byte) 0x2A),
        GET_OPERATING_MODE((byte) 0x2C),
        GET_ANT_READ_GAP_TIMES((byte) 0x60),
        SET_ANT_READ_GAP_TIMES((byte) 0x62),
        GET_ANT_READ_SEQUENCE((byte) 0x64),
        SET_ANT_READ_SEQUENCE((byte) 0x66),
        GET_ANT_POWER_LEVELS((byte) 0x68),
        SET_ANT_POWER_LEVELS((byte) 0x6A),
        GET_CONNECTED_ANTENNAS((byte) 0x6C),
        GET_TEMP_NOTIFICATION_SETUP((byte) 0x70),
        SET_TEMP_NOTIFICATION_SETUP((byte) 0x72),
        GET_READER_DATE_AND_TIME((byte) 0x80),
        SET_READER_DATE_AND_TIME((byte) 0x82),
        GET_READER_NAME((byte) 0xA0),
        SET_READER_NAME((byte) 0xA2),
        GET_READER_TYPE((byte) 0xA4),
        GET_READER_CONFIG((byte) 0xA8),
        GET_NTH_CONNECTION_INFO((byte) 0xAC),
        SET_NTH_CONNECTION_INFO((byte) 0xAE),
        SET_WIFI_CONFIG((byte) 0xB2),
        SET_BLUETOOTH_CONFIG((byte) 0xB4),
        GET_WIFI_CONFIG((byte) 0xB6),
        GET_BLUETOOTH_CONFIG((byte) 0xB8),
        GET_GPS_READINGS((byte) 0xC0),
        SET_GPS_CONFIGURATION((byte) 0xC2),
        GET_GPS_CONFIGURATION((byte) 0xC4),
        GET_MODULE_REGISTER_INFO((byte) 0xDC),
        GET_ERROR_LIST((byte) 0xE0),
        CLEAR_ERROR_LIST((byte) 0xE2),
        depSET_READER_NAME((byte) 0xE4),
        GET_BOOTLOADER_CONFIG((byte) 0xEA),
        REBOOT_READER((byte) 0xF0);

        private final byte code;

        private SensorCommands(byte theCode) {
            code = theCode;
        }

        public byte code() {
            return code;
        }
    };

    public Object Tag;
    /**
     * Values passed to SetSearchMode and compared with GetSearchMode's result. They are instance
     * fields, not static, so reading them needs an instance.
     */
    public final byte SearchModeDual = 0;
    public final byte SearchModeSingle = 1;

    /**
     * Every request goes through this link. The constructors create it, SetIPv4Info retargets it
     * after a successful address change, and Shutdown sets it to null.
     */
    private ZaltaVia_2 client = null;
    /**
     * Passed as the capacity to every SendMessage and DoReceive call, so it must stay equal to
     * responseBuffer's length.
     */
    static final int MAX_RESPONSE_SIZE = 1000;
    /**
     * Shared by all requests and by the streaming readers. Each request zero-fills it first, so a
     * decoder reading a fixed offset past the end of a short or empty reply sees 0 rather than a
     * byte left over from the previous reply.
     */
    private byte[] responseBuffer = new byte[MAX_RESPONSE_SIZE];
    /**
     * Holds the link's receive timeout while continuous reading runs with an infinite one.
     * ResetReceiveTimeout writes it back and then zeroes it.
     */
    private int savedReceiveTimeout = 0;

    /**
     * Values of reply byte 0 to GET_READER_CONFIG. The switch in GetReaderConfiguration maps them
     * to port and antenna counts.
     */
    static final byte HW_CONFIG_SA_PLUS = 1;
    static final byte HW_CONFIG_SA = 2;
    static final byte HW_CONFIG_SA_ONE = 3;
    static final byte HW_CONFIG_SA_ONE_PRO = 4;
    static final byte HW_CONFIG_SA_PRO = 5;
    static final byte HW_CONFIG_SA_ENTERPRISE = 6;
    static final byte HW_CONFIG_SA_EXTREME = 7;
    /**
     * Masks that undo Java's sign extension when a byte or short widens to int. For example
     * (byte)0xC8 widens to -56, but -56 & BYTE_MASK is 200.
     */
    static final int BYTE_MASK = 0xFF;
    static final int WORD_MASK = 0xFFFF;

    /**
     * The thread started by the latest StartContinuousRead. It is replaced on each start.
     */
    private Thread tagReadThread = null;
    /**
     * The constructors set at most one of these three handlers, and each setter clears the other
     * two. At most one is therefore non-null when StartContinuousRead chooses which one to give
     * the reading thread.
     */
    private OnTagReadResponse tagReadHandler = null;
    private OnTagReadWithReaderResponse tagReadWithReaderHandler = null;
    private SensorDataReadResponse sensorDataReadHandler = null;

    /**
     * The other constructors chain here. savedReceiveTimeout starts at 0, so ResetReceiveTimeout
     * called before any StartContinuousRead sets the link's timeout to 0.
     */
    public RFIDReader_2(String sIpAddress, int iPortNumber) {
        client = new ZaltaVia_2(sIpAddress, iPortNumber);
        savedReceiveTimeout = 0;
    }

    public RFIDReader_2(String sIpAddress, int iPortNumber, OnTagReadResponse tagReadHandlerArg) {
        this(sIpAddress, iPortNumber);
        tagReadHandler = tagReadHandlerArg;
    }

    public RFIDReader_2(String sIpAddress, int iPortNumber, OnTagReadWithReaderResponse tagReadHandlerArg) {
        this(sIpAddress, iPortNumber);
        tagReadWithReaderHandler = tagReadHandlerArg;
    }

    /**
     * Stores only the sensor handler. The trailing Object argument is not read.
     */
    public RFIDReader_2(String sIpAddress, int iPortNumber, SensorDataReadResponse sensorDataReadHandlerArg, Object obj) {
        this(sIpAddress, iPortNumber);
        sensorDataReadHandler = sensorDataReadHandlerArg;
    }

    /**
     * Forwards to the link. SetIPv4Info calls it after the reader accepts a new address, so later
     * requests reach the address just written.
     */
    public void SetIPv4CommLink(String sIPv4Address, int portNumber) {
        client.SetIPv4CommLink(sIPv4Address, portNumber);
    }

    public void SetIPv6Address(String sIPv6Address) {
        client.SetIPv6Address(sIPv6Address);
    }

    /**
     * Makes tag callbacks the only kind. The choice takes effect at the next StartContinuousRead,
     * because that method binds the handler when it creates the thread.
     */
    public void SetTagReadCallback(OnTagReadResponse tagReadHandler) {
        this.tagReadHandler = tagReadHandler;
        tagReadWithReaderHandler = null;
        sensorDataReadHandler = null;
    }

    /**
     * Selects the callback that also receives the reader, and clears the other two so
     * StartContinuousRead's priority order cannot pick a stale one.
     */
    public void SetTagReadWithReaderCallback(OnTagReadWithReaderResponse tagReadHandler) {
        this.tagReadHandler = null;
        tagReadWithReaderHandler = tagReadHandler;
        sensorDataReadHandler = null;
    }

    /**
     * Selects sensor-item callbacks and clears both tag handlers, so StartContinuousRead falls
     * through to this handler.
     */
    public void SetSensorReadWithReaderCallback(SensorDataReadResponse sensorReadHandler) {
        this.tagReadHandler = null;
        this.tagReadWithReaderHandler = null;
        sensorDataReadHandler = sensorReadHandler;

    }

    /**
     * Closes the link and drops it. Every method dereferences client, so any call afterwards,
     * SetIPv4CommLink included, throws NullPointerException.
     */
    public void Shutdown() {
        client.Shutdown();
        client = null;
        savedReceiveTimeout = 0;
    }

    /**
     * The reply length is not checked. The first three reply bytes are printed as signed decimals,
     * so bytes 1, 4 and 12 give "V1.4.12", and an empty reply gives "V0.0.0" because of the zero
     * fill.
     */
    public String GetHardwareId() throws Exception {
        String hardwareId = "";

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_HARDWARE_ID.code());
        hardwareId = String.format("V%1$d.%2$d.%3$d",
                responseBuffer[0],
                responseBuffer[1],
                responseBuffer[2]);

        return hardwareId;
    }

    /**
     * Decoded the same way as GetHardwareId, from the first three bytes of the FIRMWARE_ID reply.
     */
    public String GetFirmwareId() throws Exception {
        String firmwareId = "";

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_FIRMWARE_ID.code());
        firmwareId = String.format("V%1$d.%2$d.%3$d",
                responseBuffer[0],
                responseBuffer[1],
                responseBuffer[2]);

        return firmwareId;
    }

    /**
     * The whole reply, trailing zero bytes included, becomes the string. An empty reply throws
     * instead of returning "".
     */
    public String GetFirmwareBuild() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_FIRMWARE_BUILD.code());
        if (responseLength == 0) {
            throw new Exception("Invalid response from reader.");
        }
        String firmwareBuild = new String(responseBuffer, 0, responseLength, StandardCharsets.UTF_8);

        return firmwareBuild;
    }

    /**
     * Counts zero bytes anywhere in the reply and drops that many characters from the end. For a
     * 10-byte reply of seven characters plus three zeros, the string is the first 7 bytes. The
     * count is right when the zeros are only trailing padding.
     */
    public String GetSerialNumber() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_SERIAL_NUMBER.code());
        int nullCharCount = 0;
        for (int idx = 0; idx < responseLength; idx++) {
            if (responseBuffer[idx] == 0) {
                nullCharCount++;
            }
        }
        String serialNumber = new String(responseBuffer, 0, responseLength - nullCharCount, StandardCharsets.UTF_8);

        return serialNumber;
    }

    /**
     * Reads a fixed 32-byte field whatever the reply length. trim() also strips the zero padding,
     * because it removes every character at or below U+0020, NUL included.
     */
    public String GetReaderName() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_READER_NAME.code());

        String readerName = new String(responseBuffer, 0, 32, StandardCharsets.UTF_8);

        return readerName.trim();
    }

    /**
     * Sends the name's UTF-8 bytes followed by one zero byte. A name of "Dock 4" goes out as 7
     * bytes. Success means reply byte 0 equals 1. A name over the limit returns false without
     * contacting the reader.
     */
    public boolean SetReaderName(String readerName) throws Exception {

        // The limit of 31 UTF-8 bytes leaves room for the terminating zero within the 32-byte
        // field that GetReaderName reads back.
        byte[] converted = readerName.getBytes(StandardCharsets.UTF_8);
        if (converted.length > 31) {
            return false;
        }

        int sendBufLength = converted.length + 1;
        byte[] sendBuffer = new byte[sendBufLength];
        for (int idx = 0; idx < converted.length; idx++) {
            sendBuffer[idx] = converted[idx];
        }
        sendBuffer[converted.length] = 0;
        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.SET_READER_NAME.code(), sendBuffer, sendBufLength);
        // Only byte 0 is checked. An empty reply leaves it at the zero fill, so it reads as
        // failure.
        if (responseBuffer[0] == 0x01) {
            return true;
        }

        return false;
    }

    /**
     * Reads a fixed 64-byte text field and trims it the same way GetReaderName does.
     * GetConnectedAntennas searches this text for model strings.
     */
    public String GetReaderType() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_READER_TYPE.code());

        String readerType = new String(responseBuffer, 0, 64, StandardCharsets.UTF_8);

        return readerType.trim();
    }

    /**
     * The string goes out in the platform default charset with no terminator, and its format is
     * not checked here. Success requires a reply of exactly one byte equal to 1.
     */
    public boolean SetReaderDateAndTime(String readerDateAndTime) throws Exception {

        byte[] sendBuffer = readerDateAndTime.getBytes();

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.SET_READER_DATE_AND_TIME.code(), sendBuffer, sendBuffer.length);
        if (responseLength == 1) {
            if (responseBuffer[0] == 0x01) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the reply bytes as UTF-8 text without trimming, so any zero padding the reader sends
     * stays in the string.
     */
    public String GetReaderDateAndTime() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_READER_DATE_AND_TIME.code());
        String ReaderDateAndTime = new String(responseBuffer, 0, responseLength, StandardCharsets.UTF_8);

        return ReaderDateAndTime;
    }

    /**
     * Turns the hardware-configuration byte into fixed port and antenna counts.
     * GetConnectedAntennas uses numberOfAntennas from here to decide how many ports to probe.
     */
    public ReaderConfig GetReaderConfiguration() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_READER_CONFIG.code());
        ReaderConfig readerConfig = new ReaderConfig();

        // Byte 0 chooses the case. For example a 5 gives 4 antennas, 3 Ethernet ports, 4 inputs, 4
        // outputs and a DC input.
        switch (responseBuffer[0]) {
            case HW_CONFIG_SA_PLUS:
                readerConfig.numberOfAntennas = 4;
                readerConfig.numberOfEthernetPorts = 4;
                readerConfig.numberOfGPIs = 4;
                readerConfig.numberOfGPOs = 4;
                readerConfig.hasDCInput = true;
                break;
            case HW_CONFIG_SA:
                readerConfig.numberOfAntennas = 1;
                readerConfig.numberOfEthernetPorts = 2;
                readerConfig.numberOfGPIs = 0;
                readerConfig.numberOfGPOs = 0;
                readerConfig.hasDCInput = false;
                break;
            case HW_CONFIG_SA_ONE:
                readerConfig.numberOfAntennas = 1;
                readerConfig.numberOfEthernetPorts = 1;
                readerConfig.numberOfGPIs = 0;
                readerConfig.numberOfGPOs = 0;
                readerConfig.hasDCInput = false;
                break;
            case HW_CONFIG_SA_ONE_PRO:
                readerConfig.numberOfAntennas = 4;
                readerConfig.numberOfEthernetPorts = 1;
                readerConfig.numberOfGPIs = 4;
                readerConfig.numberOfGPOs = 4;
                readerConfig.hasDCInput = false;
                break;
            case HW_CONFIG_SA_PRO:
                readerConfig.numberOfAntennas = 4;
                readerConfig.numberOfEthernetPorts = 3;
                readerConfig.numberOfGPIs = 4;
                readerConfig.numberOfGPOs = 4;
                readerConfig.hasDCInput = true;
                break;
            case HW_CONFIG_SA_ENTERPRISE:
                readerConfig.numberOfAntennas = 4;
                readerConfig.numberOfEthernetPorts = 4;
                readerConfig.numberOfGPIs = 4;
                readerConfig.numberOfGPOs = 4;
                readerConfig.hasDCInput = false;
                break;
            case HW_CONFIG_SA_EXTREME:
                readerConfig.numberOfAntennas = 4;
                readerConfig.numberOfEthernetPorts = 4;
                readerConfig.numberOfGPIs = 2;
                readerConfig.numberOfGPOs = 2;
                readerConfig.hasDCInput = true;
                break;
            // Unknown codes, and an empty reply (byte 0 left at the zero fill), give all zero
            // counts. GetM701ConnectedAntennas then probes no antennas.
            default:
                readerConfig.numberOfAntennas = 0;
                readerConfig.numberOfEthernetPorts = 0;
                readerConfig.numberOfGPIs = 0;
                readerConfig.numberOfGPOs = 0;
                readerConfig.hasDCInput = false;
                break;
        }

        return readerConfig;
    }

    /**
     * Reply layout: bytes 0-3 address, 4-7 netmask, 8-11 gateway, 12-15 DNS server, 16 DHCP flag
     * (1 means on), 17-18 the port with its high byte first. SetIPv4Info sends the same 19-byte
     * layout.
     */
    public ReaderNetworkSettings GetIPv4Info() throws Exception {
        ReaderNetworkSettings settings = new ReaderNetworkSettings();

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_IPV4_CONFIG.code());
        for (int idx = 0; idx < 4; idx++) {
            settings.IPv4Address[idx] = responseBuffer[idx];
            settings.IPv4Netmask[idx] = responseBuffer[idx + 4];
            settings.IPv4Gateway[idx] = responseBuffer[idx + 8];
            settings.IPv4DNSServer[idx] = responseBuffer[idx + 12];
        }
        settings.DHCPActive = (responseBuffer[16] == 1);
        // Ports above 32767 do not fit a short and come out negative. Bytes 0xC3,0x50 give 50000,
        // which is stored as -15536. SetIPv4Info masks with WORD_MASK to get 50000 back.
        settings.sensorPort = (short) (((responseBuffer[17] & BYTE_MASK) << 8) | (responseBuffer[18] & BYTE_MASK));

        return settings;
    }

    /**
     * Builds the 19-byte layout GetIPv4Info decodes, so a settings object read, edited and passed
     * back keeps every field in place.
     */
    public boolean SetIPv4Info(ReaderNetworkSettings settings) throws Exception {

        int sendBufLength = 19;
        byte[] sendBuffer = new byte[sendBufLength];

        for (int idx = 0; idx < 4; idx++) {
            sendBuffer[idx] = settings.IPv4Address[idx];
            sendBuffer[idx + 4] = settings.IPv4Netmask[idx];
            sendBuffer[idx + 8] = settings.IPv4Gateway[idx];
            sendBuffer[idx + 12] = settings.IPv4DNSServer[idx];
        }
        sendBuffer[16] = (byte) ((settings.DHCPActive) ? 1 : 0);
        // A negative short is sign-extended when shifted, but masking keeps only the wanted byte:
        // -15536 >> 8 masked with 0xFF gives 0xC3.
        sendBuffer[17] = (byte) ((settings.sensorPort >> 8) & BYTE_MASK);
        sendBuffer[18] = (byte) (settings.sensorPort & BYTE_MASK);

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.SET_IPV4_CONFIG.code(), sendBuffer, sendBufLength);
        // After the reader accepts the change, the link is closed and pointed at the address and
        // port just written, so the next request goes to the new settings. On failure the link is
        // left unchanged.
        if (responseBuffer[0] == 1) {
            client.Shutdown();
            SetIPv4CommLink(settings.GetIPAddressString(), settings.sensorPort & WORD_MASK);
        }

        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;

    }

    /**
     * Bytes 0-3 are the target address. udpPort, interval and count follow as 4-byte big-endian
     * values at offsets 4, 8 and 12. ToUnsignedInt returns an int, so values above 2^31-1 read as
     * negative.
     */
    public ReaderHeartbeatSettings GetHeartbeatConfig() throws Exception {
        ReaderHeartbeatSettings hbSettings = new ReaderHeartbeatSettings();

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_HEARTBEAT_CONFIG.code());
        for (int idx = 0; idx < 4; idx++) {
            hbSettings.IPv4Address[idx] = responseBuffer[idx];
        }
        hbSettings.udpPort = ToUnsignedInt(responseBuffer, 4);
        hbSettings.interval = ToUnsignedInt(responseBuffer, 8);
        hbSettings.count = ToUnsignedInt(responseBuffer, 12);

        return hbSettings;
    }

    /**
     * Each loop pass writes byte idx of all three 4-byte fields, shifting by (3 - idx) * 8 so that
     * pass 0 takes bits 24-31. A udpPort of 5000 (0x1388) goes out as 00 00 13 88.
     */
    public boolean SetHeartbeatConfig(ReaderHeartbeatSettings settings) throws Exception {

        int sendBufLength = 16;
        byte[] sendBuffer = new byte[sendBufLength];

        for (int idx = 0; idx < 4; idx++) {
            sendBuffer[idx] = settings.IPv4Address[idx];
            sendBuffer[idx + 4] = (byte) ((settings.udpPort >> ((3 - idx) * 8)) & BYTE_MASK);
            sendBuffer[idx + 8] = (byte) ((settings.interval >> ((3 - idx) * 8)) & BYTE_MASK);
            sendBuffer[idx + 12] = (byte) ((settings.count >> ((3 - idx) * 8)) & BYTE_MASK);
        }

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.SET_HEARTBEAT_CONFIG.code(), sendBuffer, sendBufLength);
        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * True only when reply byte 0 is exactly 1. Any other value, and an empty reply, reads as
     * inactive.
     */
    public boolean IsLocatorSignalActive() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_DEVICE_LOCATOR_STATE.code());
        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * The reply lands in the buffer but is not examined. A true result only means SendMessage
     * returned without throwing.
     */
    public boolean SetLocatorSignalState(boolean stateActive) throws Exception {
        int sendBufLength = 1;
        byte[] sendBuffer = new byte[sendBufLength];

        sendBuffer[0] = (byte) ((stateActive) ? 1 : 0);
        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.SET_DEVICE_LOCATOR_STATE.code(), sendBuffer, sendBufLength);

        return true;
    }

    /**
     * Bytes 0-1 and 2-3 are unsigned 16-bit intervals. Bytes 4-5 and 6-7 are thresholds in
     * hundredths, so 0x0A,0x28 (2600) reads as 26.00. Read this way, thresholds cover 0 to 655.35.
     */
    public TemperatureNotificationSettings GetTempNotificationSetup() throws Exception {
        TemperatureNotificationSettings tempSettings = new TemperatureNotificationSettings();

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_TEMP_NOTIFICATION_SETUP.code());
        tempSettings.notificationInterval = ((responseBuffer[0] & BYTE_MASK) << 8) | (responseBuffer[1] & BYTE_MASK);
        tempSettings.alertInterval = ((responseBuffer[2] & BYTE_MASK) << 8) | (responseBuffer[3] & BYTE_MASK);
        tempSettings.warningThreshold = (((responseBuffer[4] & BYTE_MASK) << 8) | (responseBuffer[5] & BYTE_MASK)) / 100.0;
        tempSettings.alertThreshold = (((responseBuffer[6] & BYTE_MASK) << 8) | (responseBuffer[7] & BYTE_MASK)) / 100.0;

        return tempSettings;
    }

    /**
     * Writes the 8-byte layout GetTempNotificationSetup reads back. Each threshold is scaled by
     * 100 and only its low 16 bits are sent.
     */
    public boolean SetTempNotificationSetup(TemperatureNotificationSettings tempSettings) throws Exception {
        int idx = 0;

        int sendBufLength = 8;
        byte[] sendBuffer = new byte[sendBufLength];

        sendBuffer[idx++] = (byte) ((tempSettings.notificationInterval >> 8) & BYTE_MASK);
        sendBuffer[idx++] = (byte) (tempSettings.notificationInterval & BYTE_MASK);
        sendBuffer[idx++] = (byte) ((tempSettings.alertInterval >> 8) & BYTE_MASK);
        sendBuffer[idx++] = (byte) (tempSettings.alertInterval & BYTE_MASK);
        // BigDecimal.valueOf works from the double's shortest decimal form. 1.15 therefore scales
        // to exactly 115, where 1.15 * 100 in double arithmetic gives 114.99999999999999 and
        // truncates to 114. intValue still truncates extra digits, so 26.129 sends 2612.
        int temp = BigDecimal.valueOf(tempSettings.warningThreshold).movePointRight(2).intValue();
        sendBuffer[idx++] = (byte) ((temp >> 8) & BYTE_MASK);
        sendBuffer[idx++] = (byte) (temp & BYTE_MASK);
        temp = BigDecimal.valueOf(tempSettings.alertThreshold).movePointRight(2).intValue();
        sendBuffer[idx++] = (byte) ((temp >> 8) & BYTE_MASK);
        sendBuffer[idx++] = (byte) (temp & BYTE_MASK);

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.SET_TEMP_NOTIFICATION_SETUP.code(), sendBuffer, sendBufLength);
        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Asks the reader to store its current settings. True only when reply byte 0 is 1.
     */
    public boolean SaveCurrentConfiguration() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.SAVE_CURRENT_CONFIG.code());
        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * After a reported success the link is shut down, but client is kept, unlike Shutdown. A
     * failure leaves the link open.
     */
    public boolean RestoreSavedConfiguration() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.RESTORE_SAVED_CONFIG.code());
        if (responseBuffer[0] == 1) {
            client.Shutdown();
        }

        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Same success handling as RestoreSavedConfiguration: the link is shut down only when the
     * reader reports 1.
     */
    public boolean ResetToDefaultConfiguration() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.RESET_TO_DEFAULT_CONFIG.code());
        if (responseBuffer[0] == 1) {
            client.Shutdown();
        }

        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Convenience form that returns only the port from the fuller overload and discards the
     * version numbers.
     */
    public int GetBootloaderInfo() throws Exception {
        BootloaderInfo bootloaderObj = new BootloaderInfo();
        this.GetBootloaderInfo(bootloaderObj);
        return bootloaderObj.bootloaderPort;
    }

    /**
     * Versions are reset to 0 first, so a reply that carries none does not leave values from an
     * earlier call. The port needs at least 2 bytes, and versions need exactly 4. A reply of
     * 0x1F,0x90,2,5 gives port 8080 and version 2.5. A 3-byte reply gives the port with zero
     * versions, and under 2 bytes gives port 0.
     */
    public void GetBootloaderInfo(BootloaderInfo bootloaderObj) throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_BOOTLOADER_CONFIG.code());

        bootloaderObj.versionMajor = 0;
        bootloaderObj.versionMinor = 0;

        if (responseLength >= 2) {
            bootloaderObj.bootloaderPort = (((responseBuffer[0] & BYTE_MASK) << 8) | Byte.toUnsignedInt(responseBuffer[1]));
            if (responseLength == 4) {
                bootloaderObj.versionMajor = responseBuffer[2];
                bootloaderObj.versionMinor = responseBuffer[3];
            }
        } else {
            bootloaderObj.bootloaderPort = 0;
        }
    }

    /**
     * Sends without waiting for a reply and closes the link. client is not set to null. The result
     * is always true once the send returns.
     */
    public boolean Reboot() throws Exception {

        client.SendMessageNoReply(ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.REBOOT_READER.code());
        client.Shutdown();

        return true;
    }

    /**
     * Sends one argument byte with all bits set (-1) and returns byte 2 of the reply, or 0 when
     * the reply is shorter than 3 bytes.
     */
    public byte GetGPIOSetup() throws Exception {
        byte gpioSetup = 0;
        int sendBufLength = 1;
        byte[] sendBuffer = new byte[sendBufLength];

        sendBuffer[0] = -1;
        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_GPIO.code(), sendBuffer, sendBufLength);
        gpioSetup = responseBuffer[2];

        return gpioSetup;
    }

    /**
     * Only the low four bits may be set. 0x15 is refused, and 0x05 goes out as {0x0F, 0x05}. A
     * negative byte such as (byte)0x80 sign-extends to 0xFFFFFF80, which has bits under 0xF0, so
     * it is refused too. No reply is awaited.
     */
    public boolean SetGeneralPurposeOutputs(byte newGPOs) throws Exception {
        int sendBufLength = 2;
        byte sendBuffer[] = new byte[sendBufLength];

        if ((newGPOs & 0xF0) != 0) {
            return false;
        }

        sendBuffer[0] = 0xF;
        sendBuffer[1] = newGPOs;
        client.SendMessageNoReply(ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.SET_GPIO.code(), sendBuffer, sendBufLength);

        return true;
    }

    /**
     * Byte 0 is the current output state and byte 1 the state used at startup. Each is true only
     * when it equals 1.
     */
    public Config24V Get24VDCStatus() throws Exception {
        Config24V currentConfig = new Config24V();

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_24V_OUTPUT_STATE.code());
        currentConfig.state24V = responseBuffer[0] == 1;
        currentConfig.startupState24V = responseBuffer[1] == 1;

        return currentConfig;
    }

    /**
     * Sends the two flags in the order Get24VDCStatus reads them. True when reply byte 0 is 1.
     */
    public boolean Set24VStatus(Config24V config24V) throws Exception {
        int sendBufLength = 2;
        byte sendBuffer[] = new byte[sendBufLength];

        sendBuffer[0] = (byte) ((config24V.state24V) ? 1 : 0);
        sendBuffer[1] = (byte) ((config24V.startupState24V) ? 1 : 0);
        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.SET_24V_OUTPUT_STATE.code(), sendBuffer, sendBufLength);
        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Fills the caller's object in place. Any reply other than exactly 2 bytes throws, so the
     * object is left unchanged on error.
     */
    public void GetSelectParameters(SelectParameters selectParametersObj) throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_SELECT_PARAMETERS.code());
        if (responseLength != 2) {
            throw (new Exception("Invalid response length from reader."));
        }
        if (responseLength == 2) {
            selectParametersObj.inventoryMode = responseBuffer[0];
            selectParametersObj.preSelectCount = responseBuffer[1];

            return;
        }

        return;
    }

    /**
     * Success needs a reply of exactly one byte equal to 1. A longer reply that starts with 1
     * counts as failure.
     */
    public boolean SetSelectParameters(SelectParameters selectParametersObj) throws Exception {
        int sendBufLength = 2;
        byte sendBuffer[] = new byte[sendBufLength];

        sendBuffer[0] = selectParametersObj.inventoryMode;
        sendBuffer[1] = selectParametersObj.preSelectCount;

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.SET_SELECT_PARAMETERS.code(), sendBuffer, sendBufLength);
        if ((responseLength == 1) && (responseBuffer[0] == 1)) {
            return true;
        }

        return false;
    }

    /**
     * Same two-byte request and success rule as the object overload, taking the fields directly.
     */
    public boolean SetSelectParameters(byte inventoryMode, byte preSelectCount) throws Exception {
        int sendBufLength = 2;
        byte sendBuffer[] = new byte[sendBufLength];

        sendBuffer[0] = inventoryMode;
        sendBuffer[1] = preSelectCount;

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.SET_SELECT_PARAMETERS.code(), sendBuffer, sendBufLength);
        if ((responseLength == 1) && (responseBuffer[0] == 1)) {
            return true;
        }

        return false;
    }

    /**
     * CRLF pairs become LF before the text is encoded, so a key file saved with either line ending
     * sends the same bytes. It is encoded in the platform default charset with no terminator.
     */
    public boolean SetCustomerKey(String CustomerKeyFile) throws Exception {

        String myString = CustomerKeyFile.replace("\r\n", "\n");
        byte[] converted = myString.getBytes();
        byte[] sendBuffer = new byte[converted.length];
        System.arraycopy(converted, 0, sendBuffer, 0, converted.length);

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.SET_CUSTOMER_KEY.code(), sendBuffer, sendBuffer.length);
        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Bytes 0-1 hold the read time and bytes 2-3 the gap time, high byte first. Both are narrowed
     * to short, so 0x01,0xF4 gives 500, but values above 32767 come out negative.
     */
    public ReadGapTimes GetReadGapTimes() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_ANT_READ_GAP_TIMES.code());
        int readTime = ((responseBuffer[0] & BYTE_MASK) << 8) | (responseBuffer[1] & BYTE_MASK) & WORD_MASK;
        int gapTime = ((responseBuffer[2] & BYTE_MASK) << 8) | (responseBuffer[3] & BYTE_MASK) & WORD_MASK;

        return new ReadGapTimes((short) readTime, (short) gapTime);
    }

    /**
     * Sends the two times high byte first in the order GetReadGapTimes reads them. A negative
     * short sends its low 16 bits.
     */
    public boolean SetReadGapTimes(ReadGapTimes readGapTimes) throws Exception {
        int sendBufLength = 4;
        byte sendBuffer[] = new byte[sendBufLength];

        sendBuffer[0] = (byte) ((readGapTimes.readTime >> 8) & BYTE_MASK);
        sendBuffer[1] = (byte) (readGapTimes.readTime & BYTE_MASK);
        sendBuffer[2] = (byte) ((readGapTimes.gapTime >> 8) & BYTE_MASK);
        sendBuffer[3] = (byte) (readGapTimes.gapTime & BYTE_MASK);

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.SET_ANT_READ_GAP_TIMES.code(), sendBuffer, sendBufLength);
        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Byte 0 holds the count, followed by that many antenna numbers. A reply of [3,0,2,1] gives
     * {0,2,1}. A count of 5 in a 4-byte reply throws.
     */
    public int[] GetReadSequence() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_ANT_READ_SEQUENCE.code());
        int sequenceLength = responseBuffer[0];
        // A count byte of 0x80 or more is negative as a Java byte and is rejected by the first
        // test. The second test keeps the loop inside the bytes actually received.
        if ((sequenceLength < 0) || (sequenceLength > responseLength - 1)) {
            throw new Exception("Invalid response from reader.");
        }
        int[] sequence = new int[sequenceLength];
        for (int idx = 0; idx < sequenceLength; idx++) {
            sequence[idx] = responseBuffer[idx + 1];
        }

        return sequence;
    }

    /**
     * Always sends 17 bytes: the count, then 16 slots padded with 0. {1,3} goes out as 2,1,3
     * followed by 14 zeros. More than 16 entries throws before anything is sent.
     */
    public boolean SetReadSequence(int[] antennaSequence) throws Exception {
        int sendBufLength = 17;
        byte sendBuffer[] = new byte[sendBufLength];

        if (antennaSequence.length > 16) {
            throw new RFIDReaderDataException("Antenna sequence is too long.");
        }

        sendBuffer[0] = (byte) antennaSequence.length;
        for (int idx = 0; idx < 16; idx++) {
            if (idx < antennaSequence.length) {
                sendBuffer[idx + 1] = (byte) antennaSequence[idx];
            } else {
                sendBuffer[idx + 1] = 0;
            }
        }

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.SET_ANT_READ_SEQUENCE.code(), sendBuffer, sendBufLength);
        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * The mask length is rounded up to whole bytes, so 12 bits need 2 mask bytes and the payload
     * is 6 + 2 = 8 bytes. filter.mask must hold at least that many bytes.
     */
    public boolean SetInventoryFilter(TagMask filter) throws Exception {

        // With maskBitLength 0 this is 0, so the loop below copies nothing and a null mask is
        // never touched. ClearInventoryFilter depends on that.
        int maskByteLength = (filter.maskBitLength + 7) / 8;

        int sendBufLength = maskByteLength + 6;
        byte sendBuffer[] = new byte[sendBufLength];

        sendBuffer[0] = (byte) (filter.makePersistent ? 1 : 0);
        sendBuffer[1] = (byte) filter.maskBank;
        sendBuffer[2] = (byte) ((filter.maskStartBitAddress >> 8) & BYTE_MASK);
        sendBuffer[3] = (byte) ((filter.maskStartBitAddress >> 0) & BYTE_MASK);
        sendBuffer[4] = (byte) ((filter.maskBitLength >> 8) & BYTE_MASK);
        sendBuffer[5] = (byte) ((filter.maskBitLength >> 0) & BYTE_MASK);
        for (int idx = 0; idx < maskByteLength; idx++) {
            sendBuffer[idx + 6] = filter.mask[idx];
        }

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.SET_INVENTORY_FILTER.code(), sendBuffer, sendBufLength);
        if (responseBuffer[0] == 0x01) {
            return true;
        }

        return false;
    }

    /**
     * Sends a 6-byte header whose only possibly non-zero byte is the persistence flag, through the
     * same path as SetInventoryFilter.
     */
    public boolean ClearInventoryFilter(boolean makePersistent) throws Exception {
        TagMask filter = new TagMask();

        filter.makePersistent = makePersistent;
        filter.maskBank = 0;
        filter.maskStartBitAddress = 0;
        filter.maskBitLength = 0;
        filter.mask = null;

        return SetInventoryFilter(filter);
    }

    /**
     * Byte 1 of the request carries a retry count of 100. In the reply, bytes 0-1 are skipped, the
     * EPC runs from byte 2 to the fourth-last byte, two signed bytes give RSSI in tenths, and the
     * last byte is the antenna. A 17-byte reply has a 12-byte EPC, RSSI at 14-15 and the antenna
     * at 16.
     */
    public SingleTagInfo ReadTag() throws Exception {
        SingleTagInfo singleTagInfo = new SingleTagInfo();
        int singleTagRetry = 100;
        int sendBufLength = 2;
        byte sendBuffer[] = new byte[sendBufLength];

        sendBuffer[0] = 0x00;
        sendBuffer[1] = (byte) singleTagRetry;

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.READ_SINGLE_TAG.code(), sendBuffer, sendBufLength);
        // An empty reply gives "No Data", and 1 to 3 bytes give "Bad Response". With 4 or 5 bytes
        // RSSI and antenna are still read, but the EPC keeps its default because no EPC bytes lie
        // between the header and the trailer.
        if (responseLength == 0) {
            singleTagInfo.EPC = "No Data";
        } else if (responseLength > 3) {
            if (responseLength > 5) {
                singleTagInfo.EPC = BitConverter.toString(responseBuffer, 2, responseLength - 5);
            }

            // Bytes 0xFD,0x5E combine to -674 through ToSignedInt, so RSSI becomes -67.4.
            int rssiX10 = ToSignedInt(responseBuffer[responseLength - 3], responseBuffer[responseLength - 2]);
            singleTagInfo.RSSI = rssiX10 / 10.0;
            singleTagInfo.antennaNumber = (int) responseBuffer[responseLength - 1];
        } else {
            singleTagInfo.EPC = "Bad Response";
        }

        return singleTagInfo;
    }

    /**
     * The timeout is saved and made infinite before the handler check. If no callback is set, the
     * exception is thrown with the timeout already switched, so ResetReceiveTimeout is still
     * needed. Calling this again before ResetReceiveTimeout overwrites the saved value with the
     * infinite one.
     */
    public boolean StartContinuousRead() throws Exception {
        int sendBufLength = 2;
        byte sendBuffer[] = new byte[sendBufLength];

        sendBuffer[0] = 0x00;
        sendBuffer[1] = 0x00;

        savedReceiveTimeout = client.ReceiveTimeout;
        client.ReceiveTimeout = ZaltaVia_2.getInfiniteTimeout();
        if ((tagReadHandler == null) && (tagReadWithReaderHandler == null) && (sensorDataReadHandler == null)) {
            throw new RFIDReaderCallbackException();
        }

        // Handler priority is plain tag callback, then the callback with the reader, then the
        // sensor callback. The setters keep only one non-null, so in practice the single
        // configured one is used.
        if (tagReadHandler != null) {
            tagReadThread = new Thread(new TagReadThread(this, tagReadHandler));
        } else if (tagReadWithReaderHandler != null) {
            tagReadThread = new Thread(new TagReadThread(this, tagReadWithReaderHandler));
        } else {
            tagReadThread = new Thread(new TagReadThread(this, sensorDataReadHandler));
        }

        // The reading thread is started before the continuous-read command goes out, so it is
        // already running when the first reports arrive. No reply to the command is awaited here.
        tagReadThread.start();
        client.SendMessageNoReply(ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.CONTINUOUS_TAG_READ.code(), sendBuffer, 2);

        return true;
    }

    /**
     * Receives one streamed report. A single 0xAB byte means the stream ended and gives
     * tagReadStatus 1. Replies of 5 bytes or fewer give -1. Any exception from receiving or
     * decoding also gives status 1, with the exception text in EPC.
     */
    public TagReadInfo ReadNextTag() throws Exception {
        TagReadInfo readInfo = new TagReadInfo();

        try {
            int responseLength = client.DoReceive(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module,
                    ModuleCommands.CONTINUOUS_TAG_READ.code(), ModuleCommands.STOP_CONTINUOUS_READ.code());

            if (responseLength == 0) {
                readInfo.EPC = "No Data";

                return readInfo;
            } else {
                if ((responseLength == 1) && (responseBuffer[0] == (byte) 0xAB)) {
                    // Tags reading complete
                    readInfo.tagReadStatus = 1;

                    return readInfo;
                } else if (responseLength <= 5) {
                    readInfo.EPC = "Bad Response 0";
                    readInfo.tagReadStatus = -1;

                    return readInfo;
                }
            }

            // The last byte sets how many extension bytes follow the antenna byte. 0x80 and 0x81
            // give 8. Any other byte with both top bits set gives 2, or 8 when bit 0x02 is also
            // set, so 0xC0 gives 2 and 0xC2 gives 8. Anything else gives 0.
            byte btEPI = responseBuffer[responseLength - 1];
            int numExtendedBytes = 0;
            if (btEPI == (byte) 0x80) {
                numExtendedBytes = 8;
            } else {
                if (btEPI == (byte) 0x81) {
                    numExtendedBytes = 8;
                } else {
                    if ((btEPI & (byte) 0xC0) == (byte) 0xC0) {
                        numExtendedBytes += 2;
                        if ((btEPI & 0x02) == 0x02) {
                            numExtendedBytes += 6;
                        }
                    } else {
                        numExtendedBytes = 0;
                    }
                }
            }

            // This byte, just before the extension bytes, picks the decoder. The same byte is
            // later stored as antennaNumber. Ids other than 0-3 and 32 leave readInfo undecoded
            // but still set RSSI and antenna.
            int sensorId = responseBuffer[responseLength - (numExtendedBytes + 1)];

            switch (sensorId) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // DecodeEPCInfo returns a new object, so the readInfo built above is replaced
                    // and only the RSSI and antenna steps below add to the result.
                    readInfo = DecodeEPCInfo(readInfo, responseBuffer, responseLength);
                    break;

                case 32:                // GPS Data
                    // GPS reports are decoded into readInfo.Tag. EPC stays at its default for
                    // these.
                    readInfo.Tag = DecodeGPSInfo(new GPSData(), responseBuffer, responseLength);
                    break;
            }

            int rssiX10 = -90 * 100;     // Default when the RSSI cannot be parsed
            if (responseLength > 3) {
                rssiX10 = ToSignedInt(responseBuffer[responseLength - (numExtendedBytes + 3)], responseBuffer[responseLength - (numExtendedBytes + 2)]);
            } else {
                readInfo.EPC = "Bad Response 1";
                readInfo.tagReadStatus = -1;
            }
            readInfo.RSSI = rssiX10 / 10.0;

            if (responseLength > 0) {
                readInfo.antennaNumber = (int) responseBuffer[responseLength - (numExtendedBytes + 1)];
            } else {
                readInfo.EPC = "Bad Response 2";
                readInfo.tagReadStatus = -1;

            }
        } catch (Exception ex) {
            // A failure is reported with the same status 1 as normal completion. Callers can tell
            // them apart only by the exception text put into EPC.
            readInfo.EPC = ex.toString();
            readInfo.tagReadStatus = 1;
        }

        return readInfo;
    }

    /**
     * Like ReadNextTag, but the result's type shows what was read. ErrorInfo stands for no data, a
     * short reply or an unknown sensor id. TagReadInfo or GPSData come from the decoders. A plain
     * SensorInfo with status 1 marks the end of the stream.
     */
    public SensorInfo ReadNexSensorInfoItem() throws Exception {
        SensorInfo sensorInfo = new SensorInfo();

        try {
            int responseLength = client.DoReceive(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module,
                    ModuleCommands.CONTINUOUS_TAG_READ.code(), ModuleCommands.STOP_CONTINUOUS_READ.code());

            // An empty reply and replies of 5 bytes or fewer give ErrorInfo with status -1. Only a
            // single 0xAB byte ends the stream.
            if (responseLength == 0) {
                sensorInfo = new ErrorInfo("No Data");
                sensorInfo.status = -1;

                return sensorInfo;
            } else if ((responseLength == 1) && (responseBuffer[0] == (byte) 0xAB)) {
                // Tags reading complete
                client.clearedToSend = true;
                // Status 1 marks completion. Among these results, only this path sets the
                // clearedToSend flag on the client just above.
                sensorInfo.status = 1;                  // Complete

                return sensorInfo;
            } else if (responseLength <= 5) {
                sensorInfo = new ErrorInfo("BadResponse");
                sensorInfo.status = -1;                  // Error

                return sensorInfo;
            }

            int numExtendedBytes = 0;
            byte btEPI = responseBuffer[responseLength - 1];
            // Counted as in ReadNextTag and DecodeEPCInfo: 0x80, 0x81 and any byte with all bits of
            // 0xC2 set mean 8, other bytes with both top bits set mean 2.
            if ((btEPI == (byte) 0x80) || (btEPI == (byte) 0x81) || ((btEPI & 0xC2) == 0xC2)) {
                numExtendedBytes = 8;
            } else if ((btEPI & 0xC0) == 0xC0) {
                numExtendedBytes = 2;
            }

            // As in ReadNextTag, the id is the byte just before the extension bytes. 0-3 pick EPC
            // decoding and 32 picks GPS.
            int sensorId = responseBuffer[responseLength - (numExtendedBytes + 1)];
            switch (sensorId) {
                case 0:
                case 1:
                case 2:
                case 3:
                    sensorInfo = DecodeEPCInfo(sensorInfo, responseBuffer, responseLength);
                    break;

                case 32:                // GPS Data
                    sensorInfo = DecodeGPSInfo(sensorInfo, responseBuffer, responseLength);
                    break;

                // Any other id, for example 7, gives ErrorInfo("Unexpected sensor type: 7") and
                // skips the rest.
                default:                // Unrecognized response type
                    sensorInfo = new ErrorInfo("Unexpected sensor type: " + sensorId);

                    return sensorInfo;
            }
        } catch (RFID_InvalidMessageException ire) {
            // An invalid-message exception is printed and otherwise ignored. The method then
            // returns the plain SensorInfo created at the start, because neither decoder got to
            // assign a result.
            System.out.println("ReadNextTag ignoring: " + ire.getMessage());
        } catch (Exception ex) {
            // Any other failure is returned as a TagReadInfo carrying the exception text with
            // status 1, the same shape ReadNextTag uses.
            TagReadInfo tagInfo = new TagReadInfo();
            tagInfo.EPC = ex.toString();
            tagInfo.tagReadStatus = 1;
            sensorInfo = tagInfo;
        }

        return sensorInfo;
    }

    /**
     * The incoming readInfo is discarded and a new one is filled. The extension-byte count uses
     * the same rule as ReadNextTag, and the checks that follow keep every index in range before
     * EPC, TID, RSSI and antenna are read.
     */
    private TagReadInfo DecodeEPCInfo(TagReadInfo readInfo, byte[] responseBuffer, int responseLength) throws Exception {

        readInfo = new TagReadInfo();

        byte btEPI = responseBuffer[responseLength - 1];
        int numExtendedBytes = 0;
        if (btEPI == (byte) 0x80) {
            numExtendedBytes = 8;
        } else {
            if (btEPI == (byte) 0x81) {
                numExtendedBytes = 8;
            } else {
                if ((btEPI & (byte) 0xC0) == (byte) 0xC0) {
                    numExtendedBytes += 2;
                    if ((btEPI & 0x02) == 0x02) {
                        numExtendedBytes += 6;
                    }
                } else {
                    numExtendedBytes = 0;
                }
            }
        }
        // A reply must cover the PC word, the RSSI pair, the antenna byte and the extension bytes,
        // and be at least 8 bytes. With 8 extension bytes that means 13 bytes. With none it means
        // 8.
        if (responseLength < Math.max(numExtendedBytes + 5, 8)) {
            throw new Exception("Invalid response from reader.");
        }
        // Both flags test the trailer byte. EPIC data needs both bits of 0x81 set, and TID data
        // needs all bits of 0xC4 set. Comparing against (byte)0xC4 keeps the signed byte and mask
        // in step.
        boolean epicData = (responseBuffer[responseLength - 1] & 0x81) == 0x81;

        boolean hasTidData = ((responseBuffer[responseLength - 1] & (byte) 0xC4)) == (byte) 0xC4;

        // Bytes 0-1 form the PC word. Bits 15-11 give the EPC length in 16-bit words, so the byte
        // length is twice that: PC 0x3000 gives 6 words, 12 bytes. Masking with 0x1F drops the
        // sign bits a negative short brings in.
        readInfo.PC = (short) Integer.toUnsignedLong(((responseBuffer[0] & BYTE_MASK) << 8) + (responseBuffer[1] & BYTE_MASK));
        readInfo.epcLength = (byte) (((readInfo.PC >> 11) & 0x1F) * 2);
        // In a TID report the EPC starts at byte 2. A 2-byte TID length follows, then the TID.
        // With a 12-byte EPC, the length sits at 14-15 and a length of 12 covers bytes 16-27. A
        // length that comes out negative or runs past the reply throws.
        if (hasTidData) {
            if (readInfo.epcLength + 4 > responseLength) {
                throw new Exception("Invalid response from reader.");
            }
            readInfo.sensorStatus = ((byte) -0x80);
            readInfo.EPC = BitConverter.toString(responseBuffer, 2, readInfo.epcLength);

            int usTidLength = ((responseBuffer[readInfo.epcLength + 2] << 8) | (responseBuffer[readInfo.epcLength + 3]));
            if ((usTidLength < 0) || (readInfo.epcLength + 4 + usTidLength > responseLength)) {
                throw new Exception("Invalid response from reader.");
            }
            readInfo.TID = BitConverter.toString(responseBuffer, readInfo.epcLength + 4, usTidLength);
        } else if (epicData) {
            if (readInfo.epcLength + 2 > responseLength) {
                throw new Exception("Invalid response from reader.");
            }
            readInfo.sensorStatus = responseBuffer[responseLength - 2];
            readInfo.EPC = BitConverter.toString(responseBuffer, 2, readInfo.epcLength);
        } else {
            readInfo.sensorStatus = ((byte) -0x80);
            readInfo.EPC = BitConverter.toString(responseBuffer, 2, responseLength - (numExtendedBytes + 5));
        }

        // RSSI and antenna sit just before the extension bytes. In a 25-byte reply with 8
        // extension bytes, RSSI is at 14-15, the antenna at 16, and the extension at 17-24.
        int rssiX10 = ToSignedInt(responseBuffer[responseLength - (numExtendedBytes + 3)], responseBuffer[responseLength - (numExtendedBytes + 2)]);

        readInfo.RSSI = rssiX10 / 10.0;
        readInfo.antennaNumber = (int) responseBuffer[responseLength - (numExtendedBytes + 1)];

        // Reports without EPIC data take byte len-2 as the sensor status. Those with 8 extension
        // bytes also carry a timestamp in bytes len-8 to len-3: 4 bytes of seconds since the Unix
        // epoch in UTC, then 2 bytes of milliseconds.
        if (!epicData) {
            readInfo.sensorStatus = responseBuffer[responseLength - 2];
        }
        if (!epicData && (numExtendedBytes == 8)) {
            // Integer.toUnsignedLong keeps seconds counts of 2^31 or more positive. ToUnsignedInt
            // alone would make them negative.
            long epochTime = Integer.toUnsignedLong(ToUnsignedInt(responseBuffer, responseLength - 8));
            int milliseconds = ((responseBuffer[responseLength - 4] & BYTE_MASK) << 8) | (responseBuffer[responseLength - 3] & BYTE_MASK);
            readInfo.timeStamp = LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC).plusSeconds(epochTime).plusNanos(milliseconds * 1000000);
        }

        return readInfo;
    }

    /**
     * Lets ReadNexSensorInfoItem use the TagReadInfo decoder through its SensorInfo variable. The
     * argument passed in is not used.
     */
    private SensorInfo DecodeEPCInfo(SensorInfo sensorInfo, byte[] responseBuffer, int responseLength) throws Exception {

        return DecodeEPCInfo(new TagReadInfo(), responseBuffer, responseLength);
    }

    /**
     * Builds a GPSData from a report whose text holds '|'-separated fields. Field 0 is skipped.
     * Fields 1-5 are latitude, longitude, elevation, speed and heading, and field 6 is an ISO
     * local date-time or blank. Antenna, status and timestamp come from the trailing bytes.
     */
    private SensorInfo DecodeGPSInfo(SensorInfo sensorInfo, byte[] responseBuffer, int responseLength) {
        GPSData gpsData = new GPSData();
        sensorInfo = gpsData;

        long epochTime;
        int milliseconds;

        int numExtendedBytes = 0;

        byte btEPI = responseBuffer[responseLength - 1];
        // Unlike the EPC rule, any trailer byte with its top bit set means 8 extension bytes here,
        // so 0xC0 gives 8 rather than 2.
        if ((btEPI & (byte) 0x80) != 0) {
            numExtendedBytes = 8;
        }

        // The whole reply, binary trailer included, is decoded with the platform default charset
        // before splitting. The trailer ends up inside the last field.
        gpsData.unparsedGpsData = new String(responseBuffer, 0, responseLength);
        String[] gpsFields = gpsData.unparsedGpsData.split("\\|");
        try {
            gpsData.latitude = ParseGPSField(gpsFields[1]);
            gpsData.longitude = ParseGPSField(gpsFields[2]);
            gpsData.elevation = ParseGPSField(gpsFields[3]);
            gpsData.speed = ParseGPSField(gpsFields[4]);
            gpsData.heading = ParseGPSField(gpsFields[5]);
            gpsData.gpsTime = null;
            if (gpsFields[6].trim().length() > 0) {
                gpsData.gpsTime = LocalDateTime.parse(gpsFields[6]);
            }
        } catch (Exception e) {
            // A parse failure stops at the field that failed. Earlier fields keep their parsed
            // values and later ones their defaults, so a report with only four fields sets
            // latitude, longitude and elevation.
            System.out.println("Error parsing GPS fields: " + e.getMessage());
            System.out.println(e.getMessage().toString());
        }
        // The antenna byte is read even when the text fields failed, using the same offset rule as
        // the EPC decoder.
        gpsData.antennaNumber = (int) responseBuffer[responseLength - (numExtendedBytes + 1)];

        if (numExtendedBytes > 0) {
            gpsData.sensorStatus = responseBuffer[responseLength - 2];
            epochTime = Integer.toUnsignedLong(ToUnsignedInt(responseBuffer, responseLength - 8));
            milliseconds = ((responseBuffer[responseLength - 4] & BYTE_MASK) << 8) | (responseBuffer[responseLength - 3] & BYTE_MASK);
            gpsData.timeStamp = LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC).plusSeconds(epochTime).plusNanos(milliseconds * 1000000);
        }

        return sensorInfo;
    }

    /**
     * Same steps as the SensorInfo overload but typed as GPSData for ReadNextTag. A change to one
     * should be made to the other so both report types decode alike.
     */
    private GPSData DecodeGPSInfo(GPSData gpsData, byte[] responseBuffer, int responseLength) {
        gpsData = new GPSData();

        long epochTime;
        int milliseconds;

        int numExtendedBytes = 0;

        byte btEPI = responseBuffer[responseLength - 1];
        if ((btEPI & (byte) 0x80) != 0) {
            numExtendedBytes = 8;
        }

        gpsData.unparsedGpsData = new String(responseBuffer, 0, responseLength);
        String[] gpsFields = gpsData.unparsedGpsData.split("\\|");

        try {
            gpsData.latitude = ParseGPSField(gpsFields[1]);
            gpsData.longitude = ParseGPSField(gpsFields[2]);
            gpsData.elevation = ParseGPSField(gpsFields[3]);
            gpsData.speed = ParseGPSField(gpsFields[4]);
            gpsData.heading = ParseGPSField(gpsFields[5]);
            gpsData.gpsTime = null;
            if (gpsFields[6].trim().length() > 0) {
                gpsData.gpsTime = LocalDateTime.parse(gpsFields[6]);
            }
        } catch (Exception e) {
            System.out.println("Error parsing GPS fields: " + e.getMessage());
            System.out.println(e.getMessage().toString());
        }
        gpsData.antennaNumber = (int) responseBuffer[responseLength - (numExtendedBytes + 1)];

        if (numExtendedBytes > 0) {
            gpsData.sensorStatus = responseBuffer[responseLength - 2];
            epochTime = Integer.toUnsignedLong(ToUnsignedInt(responseBuffer, responseLength - 8));
            milliseconds = ((responseBuffer[responseLength - 4] & BYTE_MASK) << 8) | (responseBuffer[responseLength - 3] & BYTE_MASK);
            gpsData.timeStamp = LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC).plusSeconds(epochTime).plusNanos(milliseconds * 1000000);
        }

        return gpsData;
    }

    /**
     * Blank fields become zero. Other fields are parsed as given, untrimmed, so a field must be a
     * plain decimal with no surrounding spaces, otherwise NumberFormatException reaches the
     * caller's catch.
     */
    private static BigDecimal ParseGPSField(String gpsField) {
        return (gpsField.trim().length() > 0) ? new BigDecimal(gpsField) : BigDecimal.ZERO;
    }

    /**
     * Sends the stop command without waiting for a reply. The receive timeout stays infinite until
     * ResetReceiveTimeout is called.
     */
    public boolean StopContinuousRead() throws Exception {
        client.SendMessageNoReply(ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.STOP_CONTINUOUS_READ.code());
        return true;
    }

    /**
     * Same stop request with one extra argument byte holding resumeTime.
     */
    public boolean StopContinuousRead(byte resumeTime) throws Exception {
        byte[] sendBuffer = new byte[1];

        sendBuffer[0] = resumeTime;
        client.SendMessageNoReply(ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.STOP_CONTINUOUS_READ.code(), sendBuffer, sendBuffer.length);
        return true;
    }

    /**
     * Restores the timeout saved by StartContinuousRead and clears the saved copy, so a second
     * call sets the timeout to 0.
     */
    public boolean ResetReceiveTimeout() {
        client.ReceiveTimeout = savedReceiveTimeout;
        savedReceiveTimeout = 0;

        return true;
    }

    /**
     * Request layout: 4-byte access password high byte first (0x12345678 goes out as 12 34 56 78),
     * mask bank, then either start bit, bit length and mask bytes or four zero bytes, then data
     * bank, start word and word count as 16-bit values. The length formula 4 + 1 + 4 + mask + 5
     * gives 14 plus the mask bytes.
     */
    public TagFields ReadTagData(int accessPassword, TagMask tagMask, TagFields tagFields) throws Exception {

        int sendBufLength = 14 + ((tagMask.maskBitLength + 7) / 8);

        byte[] sendBuffer = new byte[sendBufLength];

        int idx = 0;
        for (idx = 0; idx < 4; idx++) {
            sendBuffer[idx] = (byte) ((accessPassword >> (8 * (3 - idx))) & BYTE_MASK);
        }

        sendBuffer[idx++] = (byte) tagMask.maskBank;
        // Bank 0 means no selection mask. Four zero bytes stand in for the start and length
        // fields, and no mask bytes are copied, so tagMask.mask may be null then.
        if (tagMask.maskBank != 0) {
            sendBuffer[idx++] = (byte) ((tagMask.maskStartBitAddress >> 8) & BYTE_MASK);
            sendBuffer[idx++] = (byte) ((tagMask.maskStartBitAddress >> 0) & BYTE_MASK);
            sendBuffer[idx++] = (byte) ((tagMask.maskBitLength >> 8) & BYTE_MASK);
            sendBuffer[idx++] = (byte) ((tagMask.maskBitLength >> 0) & BYTE_MASK);

            for (int jdx = 0; jdx < ((tagMask.maskBitLength + 7) / 8); jdx++) {
                sendBuffer[idx++] = tagMask.mask[jdx];
            }
        } else {
            sendBuffer[idx++] = 0x00;
            sendBuffer[idx++] = 0x00;
            sendBuffer[idx++] = 0x00;
            sendBuffer[idx++] = 0x00;
        }

        sendBuffer[idx++] = (byte) tagFields.dataBank;
        sendBuffer[idx++] = (byte) (tagFields.dataStartWord >> 8);
        sendBuffer[idx++] = (byte) (tagFields.dataStartWord & BYTE_MASK);
        sendBuffer[idx++] = (byte) (tagFields.dataWordLength >> 8);
        sendBuffer[idx++] = (byte) (tagFields.dataWordLength & BYTE_MASK);

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.READ_TAG_DATA.code(), sendBuffer, sendBufLength);
        // Reply byte 0 is a success flag and byte 1 the error code, which is copied on every call.
        // Data words start at byte 4, two bytes each. tagFields.data must hold at least
        // dataWordLength entries.
        tagFields.errorCode = responseBuffer[1];
        if (responseBuffer[0] != 0) {
            for (idx = 0; idx < tagFields.dataWordLength; idx++) {
                // The high byte is not masked, but the short cast drops the sign-extended bits, so
                // 0xAB,0xCD gives (short)0xABCD.
                tagFields.data[idx] = (short) ((responseBuffer[4 + idx * 2] << 8) | (responseBuffer[5 + idx * 2] & BYTE_MASK));
            }

            return tagFields;
        }

        return tagFields;
    }

    /**
     * Same request as ReadTagData preceded by two bytes, functionId and tagModel, which is why the
     * base length is 16 instead of 14. The reply is decoded the same way.
     */
    public RFMicronSensorData ReadRfMicronSensorData(RFMicronSensorData rfMicronSensorDataObj) throws Exception {

        int sendBufLength = 16 + ((rfMicronSensorDataObj.maskBitLength + 7) / 8);
        byte[] sendBuffer = new byte[sendBufLength];

        int bufferIndex = 0;

        sendBuffer[bufferIndex++] = rfMicronSensorDataObj.functionId;
        sendBuffer[bufferIndex++] = rfMicronSensorDataObj.tagModel;
        int jdx = 0;
        for (jdx = 0; jdx < 4; jdx++) {
            sendBuffer[bufferIndex++] = (byte) ((rfMicronSensorDataObj.accessPassword >> (8 * (3 - jdx))) & BYTE_MASK);
        }

        sendBuffer[bufferIndex++] = rfMicronSensorDataObj.maskBank;
        if (rfMicronSensorDataObj.maskBank != 0) {
            sendBuffer[bufferIndex++] = (byte) ((rfMicronSensorDataObj.maskStartBit >> 8) & BYTE_MASK);
            sendBuffer[bufferIndex++] = (byte) ((rfMicronSensorDataObj.maskStartBit >> 0) & BYTE_MASK);
            sendBuffer[bufferIndex++] = (byte) ((rfMicronSensorDataObj.maskBitLength >> 8) & BYTE_MASK);
            sendBuffer[bufferIndex++] = (byte) ((rfMicronSensorDataObj.maskBitLength >> 0) & BYTE_MASK);
            for (jdx = 0; jdx < ((rfMicronSensorDataObj.maskBitLength + 7) / 8); jdx++) {
                sendBuffer[bufferIndex++] = rfMicronSensorDataObj.mask[jdx];
            }
        } else {
            sendBuffer[bufferIndex++] = 0x00;
            sendBuffer[bufferIndex++] = 0x00;
            sendBuffer[bufferIndex++] = 0x00;
            sendBuffer[bufferIndex++] = 0x00;
        }

        sendBuffer[bufferIndex++] = rfMicronSensorDataObj.dataBank;
        sendBuffer[bufferIndex++] = (byte) ((rfMicronSensorDataObj.dataStartWord >> 8) & BYTE_MASK);
        sendBuffer[bufferIndex++] = (byte) (rfMicronSensorDataObj.dataStartWord & BYTE_MASK);
        sendBuffer[bufferIndex++] = (byte) (rfMicronSensorDataObj.dataWordLength >> 8);
        sendBuffer[bufferIndex++] = (byte) (rfMicronSensorDataObj.dataWordLength & BYTE_MASK);

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.READ_RF_MICRON_SENSOR_DATA.code(), sendBuffer, sendBufLength);
        rfMicronSensorDataObj.errorCode = responseBuffer[1];
        if (responseBuffer[0] != 0) {
            for (bufferIndex = 0; bufferIndex < rfMicronSensorDataObj.dataWordLength; bufferIndex++) {
                rfMicronSensorDataObj.data[bufferIndex] = (short) ((responseBuffer[4 + bufferIndex * 2] << 8) | (responseBuffer[5 + bufferIndex * 2] & BYTE_MASK));
            }

            return rfMicronSensorDataObj;
        }

        return rfMicronSensorDataObj;
    }

    /**
     * ReadTagData's layout followed by the data words, high byte first. Two words with mask bank 0
     * and no mask bits make 14 + 0 + 4 = 18 bytes. Only reply byte 1 is copied out, into
     * errorCode.
     */
    public TagFields WriteTagData(int accessPassword, TagMask tagMask, TagFields tagFields) throws Exception {

        int sendBufLength = 14 + ((tagMask.maskBitLength + 7) / 8) + ((tagFields.dataWordLength) * 2);

        byte[] sendBuffer = new byte[sendBufLength];

        int idx = 0;
        for (idx = 0; idx < 4; idx++) {
            sendBuffer[idx] = (byte) ((accessPassword >> (8 * (3 - idx))) & BYTE_MASK);
        }

        sendBuffer[idx++] = (byte) tagMask.maskBank;
        if (tagMask.maskBank != 0) {
            sendBuffer[idx++] = (byte) ((tagMask.maskStartBitAddress >> 8) & BYTE_MASK);
            sendBuffer[idx++] = (byte) ((tagMask.maskStartBitAddress >> 0) & BYTE_MASK);
            sendBuffer[idx++] = (byte) ((tagMask.maskBitLength >> 8) & BYTE_MASK);
            sendBuffer[idx++] = (byte) ((tagMask.maskBitLength >> 0) & BYTE_MASK);
            for (int jdx = 0; jdx < ((tagMask.maskBitLength + 7) / 8); jdx++) {
                sendBuffer[idx++] = tagMask.mask[jdx];
            }
        } else {
            sendBuffer[idx++] = 0x00;
            sendBuffer[idx++] = 0x00;
            sendBuffer[idx++] = 0x00;
            sendBuffer[idx++] = 0x00;
        }

        sendBuffer[idx++] = (byte) tagFields.dataBank;
        sendBuffer[idx++] = (byte) (tagFields.dataStartWord >> 8);
        sendBuffer[idx++] = (byte) (tagFields.dataStartWord & BYTE_MASK);
        sendBuffer[idx++] = (byte) (tagFields.dataWordLength >> 8);
        sendBuffer[idx++] = (byte) (tagFields.dataWordLength & BYTE_MASK);
        for (int jdx = 0; jdx < tagFields.dataWordLength; jdx++) {
            sendBuffer[idx++] = (byte) ((tagFields.data[jdx] >> 8) & BYTE_MASK);
            sendBuffer[idx++] = (byte) ((tagFields.data[jdx] >> 0) & BYTE_MASK);
        }

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.WRITE_TAG_DATA.code(), sendBuffer, sendBufLength);
        tagFields.errorCode = responseBuffer[1];

        return tagFields;
    }

    /**
     * Each lock argument uses its two low bits, and higher bits are ignored. Bit 0 and bit 1 are
     * alternatives, and setting both returns FAILED before anything is sent. The choices are ORed
     * into a 24-bit value sent as three bytes: epcLock 1 with userDataLock 2 gives 0xC020 | 0xC00
     * = 0xCC20, sent as 00 CC 20.
     */
    public RFIDStatus LockTagData(int accessPassword, TagMask tagMask, int killPwdLock, int accessPwdLock, int epcLock, int userDataLock, TagFields tagFields) throws Exception {

        int sendBufLength = 12 + ((tagMask.maskBitLength + 7) / 8);

        byte[] sendBuffer = new byte[sendBufLength];

        // Cleared first, so an early FAILED for a bad lock argument leaves errorCode 0 and not a
        // value from an earlier call.
        tagFields.errorCode = 0;

        int lockSetup = 0;

        int idx = 0;
        for (idx = 0; idx < 4; idx++) {
            sendBuffer[idx] = (byte) ((accessPassword >> (8 * (3 - idx))) & BYTE_MASK);
        }

        sendBuffer[idx++] = (byte) tagMask.maskBank;
        if (tagMask.maskBank != 0) {
            sendBuffer[idx++] = (byte) ((tagMask.maskStartBitAddress >> 8) & BYTE_MASK);
            sendBuffer[idx++] = (byte) ((tagMask.maskStartBitAddress >> 0) & BYTE_MASK);
            sendBuffer[idx++] = (byte) ((tagMask.maskBitLength >> 8) & BYTE_MASK);
            sendBuffer[idx++] = (byte) ((tagMask.maskBitLength >> 0) & BYTE_MASK);

            for (int jdx = 0; jdx < ((tagMask.maskBitLength + 7) / 8); jdx++) {
                sendBuffer[idx++] = tagMask.mask[jdx];
            }
        } else {
            sendBuffer[idx++] = 0x00;
            sendBuffer[idx++] = 0x00;
            sendBuffer[idx++] = 0x00;
            sendBuffer[idx++] = 0x00;
        }

        // Kill Password
        if (killPwdLock != 0) {
            if ((killPwdLock & 0x3) == 3) {
                return RFIDStatus.FAILED;
            }

            if ((killPwdLock & 0x1) != 0) {
                lockSetup |= 0xC0200;
            } else if ((killPwdLock & 0x2) != 0) {
                lockSetup |= 0xC0000;
            }
        }

        // Access Password
        if (accessPwdLock != 0) {
            if ((accessPwdLock & 0x3) == 3) {
                return RFIDStatus.FAILED;
            }

            if ((accessPwdLock & 0x1) != 0) {
                lockSetup |= 0x30080;
            } else if ((accessPwdLock & 0x2) != 0) {
                lockSetup |= 0x30000;
            }
        }

        // EPC
        if (epcLock != 0) {
            if ((epcLock & 0x3) == 3) {
                return RFIDStatus.FAILED;
            }

            if ((epcLock & 0x1) != 0) {
                lockSetup |= 0xC020;
            } else if ((epcLock & 0x2) != 0) {
                lockSetup |= 0xC000;
            }
        }

        // User
        if (userDataLock != 0) {
            if ((userDataLock & 0x3) == 3) {
                return RFIDStatus.FAILED;
            }

            if ((userDataLock & 0x1) != 0) {
                lockSetup |= 0xC02;
            } else if ((userDataLock & 0x2) != 0) {
                lockSetup |= 0xC00;
            }
        }

        // The three lock bytes take the place of the data fields in ReadTagData's layout: 4 + 1 +
        // 4 + mask + 3 gives the 12-plus-mask length.
        sendBuffer[idx++] = (byte) ((lockSetup >> 16) & BYTE_MASK);
        sendBuffer[idx++] = (byte) ((lockSetup >> 8) & BYTE_MASK);
        sendBuffer[idx++] = (byte) (lockSetup & BYTE_MASK);

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.LOCK_TAG_DATA.code(), sendBuffer, sendBufLength);
        tagFields.errorCode = responseBuffer[1];

        return (responseBuffer[0] == 1) ? RFIDStatus.OK : RFIDStatus.FAILED;
    }

    /**
     * Request layout: 4-byte kill password high byte first, then the same selection block as the
     * other tag calls. OK only when reply byte 0 is 1, and byte 1 goes to errorCode either way.
     */
    public RFIDStatus KillTag(int killPassword, TagMask tagMask, TagFields tagFields) throws Exception {

        int sendBufLength = 9 + ((tagMask.maskBitLength + 7) / 8);

        byte[] sendBuffer = new byte[sendBufLength];

        int idx = 0;
        for (idx = 0; idx < 4; idx++) {
            sendBuffer[idx] = (byte) ((killPassword >> (8 * (3 - idx))) & BYTE_MASK);
        }

        sendBuffer[idx++] = (byte) tagMask.maskBank;
        if (tagMask.maskBank != 0) {
            sendBuffer[idx++] = (byte) ((tagMask.maskStartBitAddress >> 8) & BYTE_MASK);
            sendBuffer[idx++] = (byte) ((tagMask.maskStartBitAddress >> 0) & BYTE_MASK);
            sendBuffer[idx++] = (byte) ((tagMask.maskBitLength >> 8) & BYTE_MASK);
            sendBuffer[idx++] = (byte) ((tagMask.maskBitLength >> 0) & BYTE_MASK);

            for (int jdx = 0; jdx < ((tagMask.maskBitLength + 7) / 8); jdx++) {
                sendBuffer[idx++] = tagMask.mask[jdx];
            }
        } else {
            sendBuffer[idx++] = 0x00;
            sendBuffer[idx++] = 0x00;
            sendBuffer[idx++] = 0x00;
            sendBuffer[idx++] = 0x00;
        }

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.KILL_TAG.code(), sendBuffer, sendBufLength);
        tagFields.errorCode = responseBuffer[1];

        return (responseBuffer[0] == 1) ? RFIDStatus.OK : RFIDStatus.FAILED;
    }

    /**
     * Byte 0 is the entry count, followed by 10 bytes per entry: a 4-byte time, then code, data1
     * and data2 as 16-bit values. Two entries need 21 bytes, the second starting at byte 11. A
     * count the reply cannot hold, or a count byte of 0x80 or more, throws.
     */
    public ErrorList GetErrorList() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_ERROR_LIST.code());
        int numberOfErrors = responseBuffer[0];
        if ((numberOfErrors < 0) || (numberOfErrors * 10 + 1 > responseLength)) {
            throw new Exception("Invalid response from reader.");
        }
        ErrorList readerError = new ErrorList(numberOfErrors);

        for (int idx = 0; idx < readerError.numberOfErrors; idx++) {
            readerError.errors[idx] = new Error();

            readerError.errors[idx].when = ToUnsignedInt(responseBuffer, idx * 10 + 1);
            readerError.errors[idx].code = (short) ((responseBuffer[idx * 10 + 5] << 8) | (responseBuffer[idx * 10 + 6] & BYTE_MASK));
            readerError.errors[idx].data1 = (short) ToSignedInt(responseBuffer[idx * 10 + 7], responseBuffer[idx * 10 + 8]);
            readerError.errors[idx].data2 = (short) ToSignedInt(responseBuffer[idx * 10 + 9], responseBuffer[idx * 10 + 10]);
        }

        return readerError;
    }

    /**
     * True only when reply byte 0 is 1. An empty reply reads as failure through the zero fill.
     */
    public boolean ClearErrorList() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.CLEAR_ERROR_LIST.code());

        return responseBuffer[0] == 0x01;
    }

    /**
     * Returns the reply as UTF-8 text without trimming. An empty reply gives "".
     */
    public String GetAutoSenseProgram() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_AUTOSENS_MACRO_PROGRAM.code());
        String macroProgram = new String(responseBuffer, 0, responseLength, StandardCharsets.UTF_8);

        return macroProgram;
    }

    /**
     * Sent in the platform default charset, unlike SetReaderName's UTF-8. Success means reply byte
     * 0 equals 1.
     */
    public boolean SetAutoSenseProgram(String macroProgram) throws Exception {

        // The buffer is one byte longer than the string's bytes for a zero terminator, which stays
        // 0 from array creation.
        byte[] converted = macroProgram.getBytes();
        int sendBufLength = converted.length + 1;
        byte[] sendBuffer = new byte[sendBufLength];
        System.arraycopy(converted, 0, sendBuffer, 0, converted.length);

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.SET_AUTOSENS_MACRO_PROGRAM.code(), sendBuffer, sendBufLength);
        if (responseBuffer[0] == 0x01) {
            return true;
        }

        return false;
    }

    /**
     * Returns the raw reply text as UTF-8, with no length check or trimming.
     */
    public String GetOperatingMode() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_OPERATING_MODE.code());
        String operatingMode = new String(responseBuffer, 0, responseLength, StandardCharsets.UTF_8);

        return operatingMode;
    }

    /**
     * Sends the connection index as one byte and returns the reply as UTF-8 text.
     */
    public String GetConnectionInfo(byte connectionNumber) throws Exception {

        byte[] sendBuffer = new byte[1];
        sendBuffer[0] = connectionNumber;

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_NTH_CONNECTION_INFO.code(), sendBuffer, sendBuffer.length);
        String connectionString = new String(responseBuffer, 0, responseLength, StandardCharsets.UTF_8);

        return connectionString;
    }

    /**
     * Layout: index byte, text in the default charset, zero byte. Index 2 with "abc" goes out as
     * 02 61 62 63 00.
     */
    public boolean SetConnectionInfo(byte connectionNumber, String connectionString) throws Exception {

        byte[] converted = connectionString.getBytes();
        byte[] sendBuffer = new byte[converted.length + 2];
        sendBuffer[0] = connectionNumber;
        System.arraycopy(converted, 0, sendBuffer, 1, converted.length);
        sendBuffer[sendBuffer.length - 1] = 0;

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.SET_NTH_CONNECTION_INFO.code(), sendBuffer, sendBuffer.length);
        if (responseBuffer[0] == 0x01) {
            return true;
        }

        return false;
    }

    /**
     * An empty reply throws. Any non-zero byte 0 counts as running, which is looser than the
     * setter's test for exactly 1.
     */
    public boolean GetAutoSensStartupState() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_AUTOSENS_STARTUP_STATE.code());
        if (responseLength == 0) {
            throw (new Exception("Invalid response from reader."));
        }

        if (responseBuffer[0] != 0) {
            return true;
        }

        return false;
    }

    /**
     * Sends 1 or 0. An empty reply throws, and otherwise byte 0 must be 1 for success.
     */
    public boolean SetAutoSensStartupState(boolean Running) throws Exception {

        byte[] sendBuffer = new byte[1];
        sendBuffer[0] = (byte) ((Running) ? 1 : 0);

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.SET_AUTOSENS_STARTUP_STATE.code(), sendBuffer, sendBuffer.length);
        if (responseLength == 0) {
            throw (new Exception("Invalid reponse from reader."));
        }

        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Layout: SSID bytes, zero, passcode bytes, zero, both in the default charset. "lab" with "pw"
     * makes 7 bytes. An empty reply throws.
     */
    public boolean SetWiFiConfiguration(String SSID, String Passcode) throws Exception {

        byte[] bSSID = SSID.getBytes();
        byte[] bPasscode = Passcode.getBytes();
        byte[] sendBuffer = new byte[bSSID.length + bPasscode.length + 2];
        System.arraycopy(bSSID, 0, sendBuffer, 0, bSSID.length);
        sendBuffer[bSSID.length] = 0;
        System.arraycopy(bPasscode, 0, sendBuffer, bSSID.length + 1, bPasscode.length);
        sendBuffer[bSSID.length + bPasscode.length + 1] = 0;

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.SET_WIFI_CONFIG.code(), sendBuffer, sendBuffer.length);
        if (responseLength == 0) {
            throw (new Exception("Invalid response from reader."));
        }

        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Drops the first and last reply bytes and decodes the rest with the default charset. A reply
     * of [x,'l','a','b',0] gives "lab".
     */
    public String GetWiFiConfiguration() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_WIFI_CONFIG.code());
        if (responseLength == 0) {
            throw (new Exception("Invalid response from reader."));
        }

        String SSID = new String(responseBuffer, 1, responseLength - 2);

        return SSID;
    }

    /**
     * The address must have six colon-separated hex fields, such as "0A:1B:2C:3D:4E:5F". A wrong
     * count throws, and a field that is not hex returns false. Layout: 6 address bytes, zero,
     * pairing digits, zero.
     */
    public boolean SetBluetoothConfiguration(String Address, String PairingCode) throws Exception {

        String addressParts[] = Address.split(":");
        if (addressParts.length != 6) {
            throw (new Exception("Address did not contain 6 fields"));
        }
        byte[] bAddress = new byte[6];
        try {
            for (int idx = 0; idx < bAddress.length; idx++) {
                bAddress[idx] = (byte) Integer.parseInt(addressParts[idx], 16);
            }
        } catch (Exception e) {
            return false;
        }

        byte[] bPairingCode = PairingCode.getBytes();
        for (int idx = 0; idx < bPairingCode.length; idx++) {
            // Subtracting '0' turns each digit character into its value, so "1234" goes out as
            // 1,2,3,4 rather than as text.
            bPairingCode[idx] -= '0';
        }

        byte[] sendBuffer = new byte[bAddress.length + bPairingCode.length + 2];
        System.arraycopy(bAddress, 0, sendBuffer, 0, bAddress.length);
        sendBuffer[bAddress.length] = 0;
        System.arraycopy(bPairingCode, 0, sendBuffer, bAddress.length + 1, bPairingCode.length);
        sendBuffer[bAddress.length + bPairingCode.length + 1] = 0;

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.SET_BLUETOOTH_CONFIG.code(), sendBuffer, sendBuffer.length);
        if (responseLength == 0) {
            throw (new Exception("Invalid response from reader."));
        }

        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Formats all reply bytes except the last two with BitConverter.toString, then replaces every
     * '-' with ':'. An empty reply throws.
     */
    public String GetBluetoothConfiguration() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_BLUETOOTH_CONFIG.code());
        if (responseLength == 0) {
            throw (new Exception("Invalid response from reader."));
        }
        String Address = BitConverter.toString(responseBuffer, 0, responseLength - 2);
        Address = Address.replace('-', ':');

        return Address;
    }

    /**
     * Skips reply byte 0 and splits the rest on commas. Field 0 is latitude, 1 longitude, 2
     * elevation, 3 time, 4 speed, 5 heading. Any parse failure, including the empty text an empty
     * reply gives, is thrown again as one Exception carrying the cause's text.
     */
    public GPSData GetGPSData() throws Exception {
        GPSData gpsData = new GPSData();

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_GPS_READINGS.code());
        String gpsResponse = new String(responseBuffer, 1, Math.max(responseLength - 1, 0));

        String[] gpsFields = gpsResponse.split(",");
        try {
            gpsData.latitude = new BigDecimal(gpsFields[0]);
            gpsData.longitude = new BigDecimal(gpsFields[1]);
            gpsData.elevation = new BigDecimal(gpsFields[2]);
            gpsData.speed = new BigDecimal(gpsFields[4]);
            gpsData.heading = new BigDecimal(gpsFields[5]);

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // Time is parsed only when the field is longer than 5 characters. 'T' is replaced by a
            // space first, so both ISO and space-separated forms fit the yyyy-MM-dd HH:mm:ss
            // pattern.
            if (gpsFields[3].length() > 5) {
                gpsData.gpsTime = LocalDateTime.parse(gpsFields[3].replace('T', ' '), formatter);
            }

            return gpsData;
        } catch (Exception ex) {
            throw (new Exception("Problem decoding GPS information: " + ex.toString()));
        }
    }

    /**
     * Refresh rate is in bytes 1-2, the enable flags are bits 0x80 to 0x04 of byte 3, and the
     * stream flag is byte 5. Each reply field sits one byte later than the matching field
     * SetGPSConfiguration sends. An empty reply throws.
     */
    public GPSConfig GetGPSConfiguration() throws Exception {
        GPSConfig gpsConfig = new GPSConfig();

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_GPS_CONFIGURATION.code());
        if (responseLength == 0) {
            throw (new Exception("Invalid repsonse from reader."));
        }

        gpsConfig.refresh_rate = (short) ((responseBuffer[1] << 8) | Byte.toUnsignedInt(responseBuffer[2]));
        gpsConfig.include_in_data_stream = (responseBuffer[5] == 1);
        gpsConfig.location_enabled = ((responseBuffer[3] & 0x80) != 0);
        gpsConfig.elevation_enabled = ((responseBuffer[3] & 0x40) != 0);
        gpsConfig.speed_enabled = ((responseBuffer[3] & 0x20) != 0);
        gpsConfig.heading_enabled = ((responseBuffer[3] & 0x10) != 0);
        gpsConfig.gps_time_enabled = ((responseBuffer[3] & 0x08) != 0);
        gpsConfig.reader_time_enabled = ((responseBuffer[3] & 0x04) != 0);

        return gpsConfig;
    }

    /**
     * Layout: refresh rate high byte first, flag byte, zero byte, stream flag. Enabling location
     * and heading makes the flag byte 0x80 | 0x10 = 0x90.
     */
    public boolean SetGPSConfiguration(GPSConfig gpsConfig) throws Exception {

        byte[] sendBuffer = new byte[5];
        sendBuffer[0] = (byte) ((gpsConfig.refresh_rate >> 8) & BYTE_MASK);
        sendBuffer[1] = (byte) (gpsConfig.refresh_rate & BYTE_MASK);
        sendBuffer[2] = 0;
        if (gpsConfig.location_enabled) {
            sendBuffer[2] |= 0x80;
        }
        if (gpsConfig.elevation_enabled) {
            sendBuffer[2] |= 0x40;
        }
        if (gpsConfig.speed_enabled) {
            sendBuffer[2] |= 0x20;
        }
        if (gpsConfig.heading_enabled) {
            sendBuffer[2] |= 0x10;
        }
        if (gpsConfig.gps_time_enabled) {
            sendBuffer[2] |= 0x08;
        }
        if (gpsConfig.reader_time_enabled) {
            sendBuffer[2] |= 0x04;
        }
        sendBuffer[3] = 0;
        sendBuffer[4] = (byte) ((gpsConfig.include_in_data_stream) ? 1 : 0);

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.SET_GPS_CONFIGURATION.code(), sendBuffer, sendBuffer.length);
        if (responseLength == 0) {
            throw (new Exception("Invalid response from reader."));
        }

        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Formatted like GetHardwareId, from the first three reply bytes, but asked of the module
     * subsystem.
     */
    public String GetModuleHardwareId() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_MODULE_HARDWARE_ID.code());

        // Extract Module Hardware Id
        String moduleHWId = String.format("V%d.%d.%d",
                responseBuffer[0],
                responseBuffer[1],
                responseBuffer[2]);

        return moduleHWId;
    }

    /**
     * Formatted the same way as GetModuleHardwareId from the module's firmware reply.
     */
    public String GetModuleFirmwareId() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_MODULE_FIRMWARE_ID.code());

        // Extract Module Firmware Id
        String moduleFWId = String.format("V%d.%d.%d",
                responseBuffer[0],
                responseBuffer[1],
                responseBuffer[2]);

        return moduleFWId;
    }

    /**
     * Four bytes high byte first, printed as a signed decimal int. 00 00 13 88 gives "5000".
     */
    public String GetModuleReaderID() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_MODULE_ID.code());

        // Extract Module Id
        int iReaderId = ToUnsignedInt(responseBuffer, 0);
        String readerId = String.format("%d", iReaderId);

        return readerId;
    }

    /**
     * Only index 0 of the power arrays is used, scaled to hundredths, so 27.5 sends 2750
     * (0x0A,0xBE). Bytes 0-1 are zero. The request goes to the controller's antenna-power command,
     * not the module's SET_ANTENNA_POWER that SetAntennaPower uses.
     */
    public boolean SetModulePower(PowerSettings pSettings) throws Exception {

        int readPow = BigDecimal.valueOf(pSettings.readPowers[0]).movePointRight(2).intValue();
        int writePow = BigDecimal.valueOf(pSettings.writePowers[0]).movePointRight(2).intValue();
        int sendBufLength = 6;
        byte sendBuffer[] = new byte[sendBufLength];

        sendBuffer[0] = 0x00;
        sendBuffer[1] = 0x00;
        sendBuffer[2] = (byte) ((readPow >> 8) & BYTE_MASK);
        sendBuffer[3] = (byte) (readPow & BYTE_MASK);
        sendBuffer[4] = (byte) ((writePow >> 8) & BYTE_MASK);
        sendBuffer[5] = (byte) (writePow & BYTE_MASK);

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.SET_ANT_POWER_LEVELS.code(), sendBuffer, sendBufLength);
        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Reads bytes 2-3 as read power and 4-5 as write power, both unsigned hundredths, into a
     * one-entry PowerSettings.
     */
    public PowerSettings GetModulePowerSetting() throws Exception {
        PowerSettings pSettings = new PowerSettings(1);

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_ANT_POWER_LEVELS.code());
        int readPow = ((responseBuffer[2] & BYTE_MASK) << 8) | (responseBuffer[3] & BYTE_MASK);
        pSettings.readPowers[0] = readPow / 100.0;
        int writePow = ((responseBuffer[4] & BYTE_MASK) << 8) | (responseBuffer[5] & BYTE_MASK);
        pSettings.writePowers[0] = writePow / 100.0;

        return pSettings;
    }

    /**
     * antennaId both indexes the power arrays and goes out in byte 1, so both arrays need at least
     * antennaId + 1 entries. Powers are scaled to hundredths as in SetModulePower.
     */
    public boolean SetAntennaPower(int antennaId, PowerSettings pSettings) throws Exception {

        int readPow = BigDecimal.valueOf(pSettings.readPowers[antennaId]).movePointRight(2).intValue();
        int writePow = BigDecimal.valueOf(pSettings.writePowers[antennaId]).movePointRight(2).intValue();
        int sendBufLength = 6;
        byte sendBuffer[] = new byte[sendBufLength];

        sendBuffer[0] = 0x00;
        sendBuffer[1] = (byte) antennaId;
        sendBuffer[2] = (byte) ((readPow >> 8) & BYTE_MASK);
        sendBuffer[3] = (byte) (readPow & BYTE_MASK);
        sendBuffer[4] = (byte) ((writePow >> 8) & BYTE_MASK);
        sendBuffer[5] = (byte) (writePow & BYTE_MASK);

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.SET_ANTENNA_POWER.code(), sendBuffer, sendBufLength);
        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * The reply is one leading byte followed by 5-byte records. The count is (length - 1) / 5, so
     * a 21-byte reply gives 4 antennas, the second with read power at bytes 7-8 and write power at
     * 9-10. An empty reply gives (0 - 1) / 5 = 0 antennas, since Java division truncates toward
     * zero.
     */
    public PowerSettings GetAntennaPowers() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_ANTENNA_POWER.code());
        int numberOfAntennas = (responseLength - 1) / 5;
        PowerSettings pSettings = new PowerSettings(numberOfAntennas);

        for (int idx = 0; idx < numberOfAntennas; idx++) {
            int readPow = ((responseBuffer[2 + idx * 5] & BYTE_MASK) << 8) | (responseBuffer[3 + idx * 5] & BYTE_MASK);
            pSettings.readPowers[idx] = readPow / 100.0;
            int writePow = ((responseBuffer[4 + idx * 5] & BYTE_MASK) << 8) | (responseBuffer[5 + idx * 5] & BYTE_MASK);
            pSettings.writePowers[idx] = writePow / 100.0;
        }

        return pSettings;
    }

    /**
     * Same record layout but always four records, whatever the reply length. The no-argument
     * PowerSettings must provide at least four entries per array.
     */
    public PowerSettings GetAntennaPowers1() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_ANTENNA_POWER.code());
        PowerSettings pSettings = new PowerSettings();

        for (int idx = 0; idx < 4; idx++) {
            int readPow = ((responseBuffer[2 + idx * 5] & BYTE_MASK) << 8) | (responseBuffer[3 + idx * 5] & BYTE_MASK);
            pSettings.readPowers[idx] = readPow / 100.0;
            int writePow = ((responseBuffer[4 + idx * 5] & BYTE_MASK) << 8) | (responseBuffer[5 + idx * 5] & BYTE_MASK);
            pSettings.writePowers[idx] = writePow / 100.0;
        }

        return pSettings;
    }

    /**
     * The antenna is sent as a one-hot bit in byte 2, so antenna 2 sends 0x04. Ids 0-7 fit the
     * byte. Higher ids mask to 0. GetPortReturnLoss selects each port this way before measuring.
     */
    public boolean SetActiveAntenna(int antennaId) throws Exception {

        int sendBufLength = 3;
        byte sendBuffer[] = new byte[sendBufLength];

        sendBuffer[0] = 0;
        sendBuffer[1] = 0;
        sendBuffer[2] = (byte) ((1 << antennaId) & BYTE_MASK);

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.SET_ACTIVE_ANTENNA.code(), sendBuffer, sendBufLength);
        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Reverses SetActiveAntenna's one-hot encoding from byte 1 for antennas 0-3. Any other value,
     * including an empty reply, gives -1.
     */
    public int GetActiveAntenna() throws Exception {
        int activeAntenna = -1;

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_ACTIVE_ANTENNA.code());

        switch (responseBuffer[1]) {
            case 0x01:
                activeAntenna = 0;
                break;

            case 0x02:
                activeAntenna = 1;
                break;

            case 0x04:
                activeAntenna = 2;
                break;

            case 0x08:
                activeAntenna = 3;
                break;

            default:
                activeAntenna = -1;   // Invalid response from reader
                break;
        }

        return activeAntenna;
    }

    /**
     * True only when reply byte 0 is exactly 1.
     */
    public boolean GetTemperatureProtect() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_TEMP_PROTECT.code());
        boolean tempProtectOn = responseBuffer[0] == 1;

        return tempProtectOn;
    }

    /**
     * Only an 8-byte reply is decoded. Otherwise the default InventoryParameters is returned. Byte
     * 3 of 0x9A gives select 2, session 1, targetA_B 1 and linkFrequency 2. Right shifts on
     * negative bytes sign-extend, but each mask keeps only the field's own bits.
     */
    public InventoryParameters GetGen2Params() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_GEN2_PARAMS.code());
        InventoryParameters ip = new InventoryParameters();

        if (responseLength == 8) {
            ip.target = (byte) ((responseBuffer[0] >> 5) & 0x07);
            ip.action = (byte) ((responseBuffer[0] >> 2) & 0x07);
            ip.truncateReply = (byte) ((responseBuffer[0] >> 1) & 0x01);
            ip.dynamicQ = (byte) (responseBuffer[0] & 0x01);
            ip.startQ = (byte) ((responseBuffer[1] >> 4) & 0x0F);
            ip.minQ = (byte) (responseBuffer[1] & 0x0F);
            ip.maxQ = (byte) ((responseBuffer[2] >> 4) & 0x0F);
            ip.divideRatio = (byte) ((responseBuffer[2] >> 3) & 0x01);
            ip.encoding = (byte) ((responseBuffer[2] >> 1) & 0x03);
            ip.pilotTone = (byte) (responseBuffer[2] & 0x01);
            ip.select = (byte) ((responseBuffer[3] >> 6) & 0x03);
            ip.session = (byte) ((responseBuffer[3] >> 4) & 0x03);
            ip.targetA_B = (byte) ((responseBuffer[3] >> 3) & 0x01);
            ip.linkFrequency = (byte) (responseBuffer[3] & 0x07);
        }

        return ip;
    }

    /**
     * Packs the fields in GetGen2Params' bit layout, with bytes 4-7 zero. Fields are added, not
     * masked, so each must fit its width or it spills into its neighbour: a session of 4 shifted
     * by 4 lands in the select bits.
     */
    public RFIDStatus SetGen2Params(InventoryParameters ip) throws Exception {

        byte[] payload = new byte[8];

        payload[0] = (byte) ((ip.target << 5) + (ip.action << 2) + (ip.truncateReply << 1) + ip.dynamicQ);
        payload[1] = (byte) ((ip.startQ << 4) + ip.minQ);
        payload[2] = (byte) ((ip.maxQ << 4) + (ip.divideRatio << 3) + (ip.encoding << 1) + ip.pilotTone);
        payload[3] = (byte) ((ip.select << 6) + (ip.session << 4) + (ip.targetA_B << 3) + ip.linkFrequency);
        payload[4] = 0;
        payload[5] = 0;
        payload[6] = 0;
        payload[7] = 0;

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.SET_GEN2_PARAMS.code(), payload, payload.length);

        return ((responseLength == 1) && (responseBuffer[0] == 1)) ? RFIDStatus.OK : RFIDStatus.FAILED;
    }

    /**
     * Reads all parameters, changes the session and writes them back, using two round trips. If
     * the read could not decode, the default values are written back with the new session.
     */
    public RFIDStatus SetSessionParameter(byte sessionParam) throws Exception {
        InventoryParameters ip = GetGen2Params();
        ip.session = sessionParam;

        return SetGen2Params(ip);
    }

    /**
     * One GET_GEN2_PARAMS round trip. A reply that is not 8 bytes gives the default session.
     */
    public byte GetSessionParameter() throws Exception {
        return GetGen2Params().session;
    }

    /**
     * Returns reply byte 1, which matches SearchModeDual or SearchModeSingle for those modes.
     */
    public byte GetSearchMode() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_SEARCH_MODE.code());
        byte searchMode = responseBuffer[1];

        return searchMode;
    }

    /**
     * Byte 0 is always 1 and byte 1 carries the mode. True when reply byte 0 is 1.
     */
    public boolean SetSearchMode(byte searchMode) throws Exception {

        int sendBufLength = 2;
        byte sendBuffer[] = new byte[sendBufLength];

        sendBuffer[0] = 1;
        sendBuffer[1] = searchMode;

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.SET_SEARCH_MODE.code(), sendBuffer, sendBufLength);
        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Sends two zero bytes and returns reply byte 2.
     */
    public byte GetLinkParams() throws Exception {
        int sendBufLength = 2;
        byte sendBuffer[] = new byte[sendBufLength];

        sendBuffer[0] = 0;
        sendBuffer[1] = 0;

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_LINK_PARAMS.code(), sendBuffer, sendBufLength);
        byte linkParams = responseBuffer[2];

        return linkParams;
    }

    /**
     * Layout: zero byte, save flag, parameter byte. True when reply byte 0 is 1.
     */
    public boolean SetLinkParams(byte linkParams, boolean save) throws Exception {
        int sendBufLength = 3;
        byte sendBuffer[] = new byte[sendBufLength];

        sendBuffer[0] = 0;
        sendBuffer[1] = (byte) ((save) ? 1 : 0);
        sendBuffer[2] = linkParams;

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.SET_LINK_PARAMS.code(), sendBuffer, sendBufLength);
        if (responseBuffer[0] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Only a 3-byte reply is decoded: an unsigned 16-bit phase-1 time, then the phase-2 start Q.
     * Any other length returns the zeros passed to the constructor.
     */
    public ExpressoModeParameters GetExpressoModeParams() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_EXPRESSO_MODE_PARAMS.code());
        ExpressoModeParameters expressoParams = new ExpressoModeParameters(0, (byte) 0);

        if (responseLength == 3) {
            expressoParams.phase1Time = ((responseBuffer[0] & BYTE_MASK) << 8) | Byte.toUnsignedInt(responseBuffer[1]);
            expressoParams.phase2StartQ = responseBuffer[2];
        }

        return expressoParams;
    }

    /**
     * Sends the same 3-byte layout GetExpressoModeParams decodes. Success needs a reply of exactly
     * one byte equal to 1.
     */
    public boolean SetExpressoModePrams(ExpressoModeParameters expressoParams) throws Exception {
        int sendBufferLength = 3;
        byte[] sendBuffer = new byte[sendBufferLength];

        sendBuffer[0] = (byte) ((expressoParams.phase1Time >> 8) & BYTE_MASK);
        sendBuffer[1] = (byte) (expressoParams.phase1Time & BYTE_MASK);
        sendBuffer[2] = expressoParams.phase2StartQ;

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.SET_EXPRESSO_MODE_PARAMS.code(), sendBuffer, sendBufferLength);
        if ((responseLength == 1) && (responseBuffer[0] == 1)) {
            return true;
        }

        return false;
    }

    /**
     * Reads through GetRegisterContents, which succeeds only with a 16-byte reply, so bytes 6 and
     * 7 are present. Byte 6 must be 0 or this throws, and byte 7 equal to 1 means on.
     */
    public boolean GetDRMState() throws Exception {

        byte[] registerData = { 0x01 };
        RegisterContents registerContents = new RegisterContents((byte) 0x0D, registerData);
        if (!GetRegisterContents(registerContents)) {
            throw (new Exception("Invalid values returned from register"));
        }
        if (registerContents.registerContents[6] != 0) {
            throw (new Exception("Invalid response from reader"));
        }
        if (registerContents.registerContents[7] == 1) {
            return true;
        }

        return false;
    }

    /**
     * Writes the state through the register path with data {1, flag}. A 16-byte reply with byte 6
     * equal to 0 counts as success.
     */
    public boolean SetDRMState(boolean newDRMState) throws Exception {

        byte[] registerData = { 1, (byte) ((newDRMState) ? 1 : 0) };
        RegisterContents registerContents = new RegisterContents((byte) 0x0C, registerData);
        if (!GetRegisterContents(registerContents)) {
            throw (new Exception("Invalid values returned from register"));
        }
        if (registerContents.registerContents[6] == 0) {
            return true;
        }

        return false;
    }

    /**
     * Prints reply byte 0 to standard output. True only for a reply of exactly one byte equal to
     * 1.
     */
    public boolean GetInventoryOptions() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_INVENTORY_OPTIONS.code());
        System.out.println("response[0] = " + responseBuffer[0]);
        if ((responseLength == 1) && (responseBuffer[0] == 1)) {
            return true;
        }

        return false;
    }

    /**
     * Bit 0x01 requests fast TID and bit 0x02 timestamps, so both set send 0x03. Success needs a
     * reply of exactly one byte equal to 1.
     */
    public boolean SetInventoryOptions(boolean bUseFastTid, boolean bIncludeTimestamps) throws Exception {
        int sendBufferLength = 1;
        byte[] sendBuffer = new byte[sendBufferLength];

        sendBuffer[0] = 0;
        if (bUseFastTid) {
            sendBuffer[0] |= 0x01;
        }
        if (bIncludeTimestamps) {
            sendBuffer[0] |= 0x02;
        }

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.SET_INVENTORY_OPTIONS.code(), sendBuffer, sendBufferLength);
        if ((responseLength == 1) && (responseBuffer[0] == 1)) {
            return true;
        }

        return false;
    }

    /**
     * Requires a 2-byte reply whose byte 0 is 1, otherwise it throws, and returns byte 1.
     */
    public byte GetRegionCode() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_REGION_SETTING.code());
        if ((responseLength != 2) || (responseBuffer[0] != 1)) {
            throw (new Exception("Invalid response from reader"));
        }

        if (responseLength == 2) {
            return responseBuffer[1];
        }

        return 0;
    }

    /**
     * Uses the same request without checking the reply. Byte 1 is looked up in the switch, and
     * unmatched codes, including the 0 of an empty reply, give "Unknown".
     */
    public String GetRegionSetting() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_REGION_SETTING.code());
        String regionSetting = "Unknown";

        byte regionCode = responseBuffer[1];
        switch (regionCode) {
            case 0x01:
                regionSetting = "China (840.5-844.5)";
                break;

            case 0x02:
                regionSetting = "China (920.5-924.5)";
                break;

            case 0x04:
                regionSetting = "Europe";
                break;

            case 0x08:
                regionSetting = "US/Canada/Mexico";
                break;

            case 0x16:
                regionSetting = "Korea";
                break;

            case 0x32:
                regionSetting = "Japan";
                break;

            case 0x33:
                regionSetting = "Australia/New Zealand";
                break;

            case 0x34:
                regionSetting = "Brazil";
                break;

            case 0x35:
                regionSetting = "Europe 2";
                break;

            case 0x36:
                regionSetting = "India";
                break;

            case 0x37:
                regionSetting = "Israel";
                break;

            case 0x38:
                regionSetting = "Taiwan";
                break;

            case 0x46:
                regionSetting = "Bangladesh";
                break;

            case 0x47:
                regionSetting = "Hong Kong";
                break;

            case 0x48:
                regionSetting = "Indonesia";
                break;

            case 0x49:
                regionSetting = "Malaysia";
                break;

            case 0x4A:
                regionSetting = "Singapore";
                break;

            case 0x4B:
                regionSetting = "Thailand";
                break;

            case 0x4C:
                regionSetting = "Vietnam";
                break;
        }

        return regionSetting;
    }

    /**
     * When byte 0 is 1, bytes 1-2 form a signed value in hundredths: 0x0A,0x8C gives 27.0 and
     * 0xFF,0x38 gives -2.0. Otherwise the result stays -600.0.
     */
    public double GetModuleTemperature() throws Exception {
        double moduleTemp = -600.0;

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_MODULE_TEMP.code());

        if (responseBuffer[0] == 1) {
            int modTemp = (responseBuffer[1] << 8) | (responseBuffer[2] & BYTE_MASK);
            moduleTemp = modTemp / 100.0;
        }

        return moduleTemp;
    }

    /**
     * When byte 0 is 1, bytes 1-2 form a signed value in tenths, so 0xFC,0x7C gives -90.0.
     * Otherwise the result stays -900.0.
     */
    public double GetEnvRSSI() throws Exception {
        double envRSSI = -900.0;

        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_ENV_RSSI.code());

        if (responseBuffer[0] == 1) {
            int rssi = (responseBuffer[1] << 8) | (responseBuffer[2] & BYTE_MASK);
            envRSSI = rssi / 10.0;
        }

        return envRSSI;
    }

    /**
     * Makes the port the active antenna as a side effect and returns -999.9 if that fails. The
     * result also stays -999.9 when the reader does not report success.
     */
    public double GetPortReturnLoss(int antennaNumber) throws Exception {
        double returnLoss = -999.9;

        int[] retLossEdges = new int[] { 0, 0, 0, 1, 2, 5, 7, 8, 16, 278, 285, 294, 305, 318, 588, 608, 884, 1163, 1445, 1731, 2278, 2559, 3071, 3839, 4351, 5375, 6143, 7423, 8703, 9983, 11775, 13567, 15615, 18175, 20735, 24063, 27391, 31487, 35839, 40703, 46335, 52479, 59391, 65535 };

        if (!SetActiveAntenna(antennaNumber)) {
            return -999.9;
        }
        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_PORT_RETURN_LOSS.code());

        if (responseBuffer[0] == 1) {
            int retLoss = ((responseBuffer[1] << 8) | (responseBuffer[2] & BYTE_MASK)) & WORD_MASK;
            // The all-ones reading maps straight to 18.0, just past the highest bucket.
            if (retLoss == 0xFFFF) {
                returnLoss = 18.0;
            } else {
                // The reading is placed in the bucket [edges[idx], edges[idx+1]) and mapped to -25
                // + idx. A reading of 300 falls in 294 to 305, idx 11, giving -14.0. The first
                // edges are all 0, so a reading of 0 lands at idx 2 and gives -23.0. Every reading
                // below 0xFFFF finds a bucket, up to 17.0 for the last one.
                for (int idx = 0; idx < retLossEdges.length - 1; idx++) {
                    if ((retLossEdges[idx] <= retLoss) && (retLoss < retLossEdges[idx + 1])) {
                        returnLoss = -25.0 + idx;
                        return returnLoss;
                    }
                }
            }
        }
        return returnLoss;
    }

    /**
     * Makes the port active first, then returns bytes 1-2 as a signed value in hundredths. It
     * returns -999.9 when selection fails or the reader does not report success.
     */
    public double GetMTIPortReturnLoss(int antennaNumber) throws Exception {
        double returnLoss = -999.9;

        if (!SetActiveAntenna(antennaNumber)) {
            return -999.9;
        }
        Arrays.fill(responseBuffer, (byte) 0);
        client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Module, ModuleCommands.GET_PORT_RETURN_LOSS.code());

        if (responseBuffer[0] == 1) {
            int retLoss = (responseBuffer[1] << 8) | (responseBuffer[2] & BYTE_MASK);
            returnLoss = retLoss / 100.0;

        }
        return returnLoss;
    }

    /**
     * MTYPE_01 is kept only if the reader type text contains one of the two model strings,
     * otherwise the controller's bitmask query is used. The configuration and, for MTYPE_01, the
     * type text are fetched before the path is chosen.
     */
    public boolean[] GetConnectedAntennas(MODULE_TYPE modType) throws Exception {

        ReaderConfig config = GetReaderConfiguration();
        // Only MTYPE_01 is checked against the reader type. Other values go straight to the
        // controller query.
        if (modType == MODULE_TYPE.MTYPE_01) {
            String readerType = GetReaderType();
            if ((!readerType.contains("S331111")) && (!readerType.contains("S32000"))) {
                modType = MODULE_TYPE.MTYPE_02;
            }
        }

        if (modType == MODULE_TYPE.MTYPE_01) {
            return GetM701ConnectedAntennas(config.numberOfAntennas);
        } else {
            return GetMtiConnectedAntennas();
        }
    }

    /**
     * Probes each port in turn with GetPortReturnLoss, leaving the last port probed active. Losses
     * of -14.0, 18.0, -999.9 and 16.0 give true, false, false, true.
     */
    public boolean[] GetM701ConnectedAntennas(int antennaCount) throws Exception {
        boolean[] antennaIsConnected = new boolean[antennaCount];

        for (int antNum = 0; antNum < antennaCount; antNum++) {
            double returnLoss = GetPortReturnLoss(antNum);
            // Any value below 17.0 counts as connected, but not the -999.9 returned when the
            // antenna cannot be selected or measured.
            antennaIsConnected[antNum] = (returnLoss != -999.9) && (returnLoss < 17.0);
        }

        return antennaIsConnected;
    }

    /**
     * Byte 1 gives the number of antennas and byte 2 a bitmask whose bit i marks antenna i. A
     * count of 4 with mask 0x05 gives true, false, true, false. An empty reply throws.
     */
    public boolean[] GetMtiConnectedAntennas() throws Exception {

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_CONNECTED_ANTENNAS.code());
        if (responseLength == 0) {
            throw (new Exception("Invalid Response from Reader"));
        }

        boolean[] antennaIsConnected = new boolean[responseBuffer[1]];
        for (int antennaIsConnectedIndex = 0; antennaIsConnectedIndex < antennaIsConnected.length; antennaIsConnectedIndex++) {
            antennaIsConnected[antennaIsConnectedIndex] = (((responseBuffer[2] >> antennaIsConnectedIndex) & 0x01) == 0x01);
        }

        return antennaIsConnected;
    }

    /**
     * Joins four bytes high byte first, so 00 00 13 88 gives 5000. The result is an int, so a top
     * byte of 0x80 or more gives a negative value. Callers that need the full unsigned range wrap
     * it with Integer.toUnsignedLong.
     */
    private static int ToUnsignedInt(byte[] buf, int startLoc) {
        int value = (((buf[startLoc] & BYTE_MASK) << 8 | buf[startLoc + 1] & BYTE_MASK) << 8 | buf[startLoc + 2] & BYTE_MASK) << 8 | buf[startLoc + 3] & BYTE_MASK;

        return value;
    }

    /**
     * The high byte keeps its sign and the low byte is masked, giving -32768 to 32767. 0xFD,0x5E
     * yields -674.
     */
    private static int ToSignedInt(byte b1, byte b2) {
        int value = (b1 << 8) | (b2 & BYTE_MASK);

        return value;
    }

    /**
     * Request layout: register id, data length, data bytes. Empty data returns false without
     * contacting the reader. The copy is refreshed on every call, and true means exactly 16 bytes
     * arrived, which GetDRMState and SetDRMState rely on before indexing bytes 6 and 7.
     */
    protected boolean GetRegisterContents(RegisterContents registerContentsObj) throws Exception {

        if (registerContentsObj.registerData.length == 0) {
            return false;
        }
        byte[] sendBuffer = new byte[registerContentsObj.registerData.length + 2];

        sendBuffer[0] = registerContentsObj.registerId;
        sendBuffer[1] = (byte) registerContentsObj.registerData.length;
        for (int registerDataIndex = 0; registerDataIndex < registerContentsObj.registerData.length; registerDataIndex++) {
            sendBuffer[2 + registerDataIndex] = registerContentsObj.registerData[registerDataIndex];
        }

        Arrays.fill(responseBuffer, (byte) 0);
        int responseLength = client.SendMessage(responseBuffer, MAX_RESPONSE_SIZE, ZaltaVia_2.RFIDReaderSubsystem.RFID_Controller, SensorCommands.GET_MODULE_REGISTER_INFO.code(), sendBuffer, sendBuffer.length);
        // The copy is exactly the reply length, so a short reply gives a short array even when the
        // method then returns false.
        registerContentsObj.registerContents = new byte[responseLength];
        System.arraycopy(responseBuffer, 0, registerContentsObj.registerContents, 0, responseLength);
        if (responseLength == 0x10) {
            return true;
        }

        return false;
    }

}
