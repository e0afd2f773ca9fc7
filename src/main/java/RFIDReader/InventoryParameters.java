/*
 * Each field holds one value unpacked from four reply bytes; in the tests 4D 42 FD 6D gives target
 * 2, action 3, start Q 4, max Q 15, encoding 2 and link frequency 5.
 */
package RFIDReader;

/**
 * The Gen2 inventory parameters (GetGen2Params, SetGen2Params).
 */
public class InventoryParameters
{
    public byte target;
    public byte action;
    public byte truncateReply;
    public byte dynamicQ;
    public byte startQ;
    public byte minQ;
    public byte maxQ;
    public byte divideRatio;
    public byte encoding;
    public byte pilotTone;
    public byte select;
    public byte session;
    public byte targetA_B;
    public byte linkFrequency;
}
