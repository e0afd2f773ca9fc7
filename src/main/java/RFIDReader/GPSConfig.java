/*
 * GPS report settings: the reply 03 E8 A4 00 01 gives refresh rate 1000, with location, speed,
 * reader time and data-stream inclusion on.
 */
package RFIDReader;

public class GPSConfig
{
    public short refresh_rate;
    public boolean include_in_data_stream;
    public boolean location_enabled;
    public boolean elevation_enabled;
    public boolean speed_enabled;
    public boolean heading_enabled;
    public boolean gps_time_enabled;
    public boolean reader_time_enabled;
}
