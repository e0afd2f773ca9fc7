package RFIDReader;

/**
 * Read and write powers, one entry per antenna.
 */
public class PowerSettings
{
    public double[] readPowers;
    public double[] writePowers;

    //ctor
    public PowerSettings()
    {
        this(4);
    }

    public PowerSettings(int antennas)
    {
        readPowers = new double[antennas];
        writePowers = new double[antennas];
    }
}
