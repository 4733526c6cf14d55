/**
 * Turns book bytes into chars. BookReaderMidlet's constructor fills the table: codes 32..255 map
 * to themselves, and encoding.txt, when present, replaces the upper 128 entries.
 */
public class CharDecoder {
  public static char[] charTable = new char[256];
}
