package RFIDReader;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * A GPS reading, from GetGPSData or from a GPS report of a continuous read.
 */
public class GPSData extends SensorInfo
{
    public BigDecimal latitude;
    public BigDecimal longitude;
    public BigDecimal elevation;
    public BigDecimal speed;
    public BigDecimal heading;
    public LocalDateTime gpsTime;
    public String unparsedGpsData;
}
