package RFIDReader;

/**
 * The 24 V output state, now and at startup.
 */
public class Config24V
{
    public boolean state24V;
    public boolean startupState24V;
}
