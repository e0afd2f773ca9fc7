package RFIDReader;

/**
 * Implemented by the library's caller: receives each tag report of a continuous read.
 */
public interface OnTagReadResponse
{
    void OnTagRead(TagReadInfo tagReadInfo);
}
