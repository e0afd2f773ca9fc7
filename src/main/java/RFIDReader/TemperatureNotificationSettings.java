package RFIDReader;

/**
 * The reader's temperature notification setup (GetTempNotificationSetup, SetTempNotificationSetup).
 */
public class TemperatureNotificationSettings
{
    public int notificationInterval;
    public int alertInterval;
    public double warningThreshold;
    public double alertThreshold;
}
