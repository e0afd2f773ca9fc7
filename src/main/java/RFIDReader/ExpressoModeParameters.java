/*
 * Expresso mode settings: the reply 9C 40 04 reads as phase 1 time 40000 and phase 2 start Q 4.
 */
package RFIDReader;

public class ExpressoModeParameters
{
    public int phase1Time;
    public byte phase2StartQ;

    //ctor
    public ExpressoModeParameters(int phase1Time, byte phase2StartQ)
    {
        this.phase1Time = phase1Time;
        this.phase2StartQ = phase2StartQ;
    }
}
