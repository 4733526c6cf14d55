/*
 * Checks the start-up work of BookReaderMidlet through Phone: scanning the books folder into "k."
 * settings, the list it shows first, and what survives a pause and start (Phone.restart keeps the
 * settings store, while Phone.start deletes it).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class BookReaderMidletTest {
  @Test
  public void startShowsTheBooksUnderTheLabelsOfLocTxt() throws Exception {
    Phone.start("alpha.txt", "First book.", "beta.txt", "Second book.");
    List list = BookReaderMidlet.bookList;
    assertTrue(Phone.shows(list));
    assertEquals("Books", list.getTitle());
    assertEquals(2, list.size());
    assertEquals("alpha", list.getString(0));
    // the last of the 28 lines lands in the last label
    assertEquals("Jump", BookReaderMidlet.jumpLabel);
  }

  @Test
  public void startWithoutBooksShowsTheEmptyList() throws Exception {
    Phone.start();
    assertTrue(Phone.shows(BookReaderMidlet.bookList));
    assertEquals("No books", BookReaderMidlet.bookList.getTitle());
    assertEquals(0, BookReaderMidlet.bookList.size());
  }

  @Test
  public void scanRegistersEachTxtFileOnceAndSettingsOutliveThePause() throws Exception {
    Phone.start("alpha.txt", "First book.", "beta.TXT", "Second", "notes.doc", "not a book");
    assertEquals("alpha", BookReaderMidlet.getString("0.label"));
    assertEquals("alpha.txt", BookReaderMidlet.getString("0.file"));
    // "First book." is 11 bytes, so with no "from" offset "0.to" is 11; "Second" gives 6.
    assertEquals(11, BookReaderMidlet.getInt("0.to", -1));
    // "beta.TXT" is registered, so the extension is matched without regard to case.
    assertEquals("beta", BookReaderMidlet.getString("1.label"));
    assertEquals(6, BookReaderMidlet.getInt("1.to", -1));
    // "notes.doc" gets no entry, so only two books exist.
    assertNull(BookReaderMidlet.getString("2.label"));
    BookReaderMidlet.putInt("0.pos", 3);
    Phone.restart();
    assertEquals(3, BookReaderMidlet.getInt("0.pos", -1));
    // The rescan after the restart registers no duplicate of either book.
    assertNull(BookReaderMidlet.getString("2.label"));
    assertEquals(2, BookReaderMidlet.bookList.size());
  }

  @Test
  public void lastBookWhoseFileHasGoneIsForgottenOnTheNextStart() throws Exception {
    BookReaderMidlet midlet = Phone.start("alpha.txt", "First book.", "beta.txt", "Second book.");
    midlet.reader.openBook("1.");
    // The reader still holds "1." as "lasttext", set by openBook, while its file is gone.
    new File(Phone.books, "beta.txt").delete();
    Phone.restart();
    assertNull(BookReaderMidlet.getString("lasttext"));
    assertTrue(Phone.shows(BookReaderMidlet.bookList));
  }
}
