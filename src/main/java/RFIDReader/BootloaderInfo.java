/*
 * Filled by GetBootloaderInfo(info): reply bytes C3 51 01 07 give port 50001 and version 1.7.
 */
package RFIDReader;

public class BootloaderInfo
{
    public int bootloaderPort;
    public byte versionMajor;
    public byte versionMinor;
}
