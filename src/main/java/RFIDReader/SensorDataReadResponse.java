package RFIDReader;

/**
 * Implemented by the library's caller: receives each report of a continuous read (tag, GPS or
 * error), with the reader that read it.
 */
public interface SensorDataReadResponse
{
    void OnSensorDataRead(RFIDReader_2 reader, SensorInfo sensorInfo);
}
