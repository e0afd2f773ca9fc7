/*
 * GetSelectParameters fills both fields from reply bytes 01 05, and SetSelectParameters sends them
 * back in that order.
 */
package RFIDReader;

public class SelectParameters
{
    public byte inventoryMode;
    public byte preSelectCount;
}
