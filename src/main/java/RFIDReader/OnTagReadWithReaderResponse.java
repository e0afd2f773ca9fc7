package RFIDReader;

/**
 * Implemented by the library's caller: receives each tag report of a continuous read, with the
 * reader that read it.
 */
public interface OnTagReadWithReaderResponse
{
    void OnTagRead(RFIDReader_2 reader, TagReadInfo tagReadInfo);
}
