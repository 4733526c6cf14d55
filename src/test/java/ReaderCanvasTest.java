/*
 * Drives ReaderCanvas in the headless emulator: books and chapters are picked by sending
 * SELECT_COMMAND for bookList to the reader, menu entries by cmdOpen then SELECT_COMMAND on the
 * menu, and pages turn by key presses that Phone.press waits on. The tests check the settings this
 * writes ("k.pos", "k.maxpos", "lasttext"), the icons on bookList, chapter jumps, the password
 * box, the info alert and a missing file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class ReaderCanvasTest {
  static String longBook() {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < 60; i++) {
      text.append("Line " + i + " of the long book, with words enough to wrap.\n");
    }
    return text.append("The end").toString();
  }

  /**
   * The tests treat long.txt as entry 0 with prefix "0." and short.txt as entry 1.
   */
  static BookReaderMidlet startTwoBooks() throws Exception {
    return Phone.start("long.txt", longBook(), "short.txt", "A short book.");
  }

  /** Selects item i of the list that bookList shows. */
  static void select(int i) {
    BookReaderMidlet.bookList.setSelectedIndex(i, true);
    // With no book open the last branch of commandAction opens index + "."; with one open it jumps
    // to that chapter.
    BookReaderMidlet.instance.reader.commandAction(List.SELECT_COMMAND, BookReaderMidlet.bookList);
  }

  /** Chooses entry i of the reader menu. */
  static void menu(int i) {
    ReaderCanvas reader = BookReaderMidlet.instance.reader;
    // cmdOpen shows the menu; the select then takes the d == menu branch.
    reader.commandAction(BookReaderMidlet.cmdOpen, reader);
    reader.menu.setSelectedIndex(i, true);
    reader.commandAction(List.SELECT_COMMAND, reader.menu);
  }

  @Test
  public void readingForwardToTheLastPageAndBackMarksTheBookRead() throws Exception {
    BookReaderMidlet midlet = startTwoBooks();
    ReaderCanvas reader = midlet.reader;
    assertSame(midlet.iconPlain, BookReaderMidlet.bookList.getImage(0));
    select(0);
    assertTrue(Phone.shows(reader));
    assertTrue(Phone.drawn(reader).startsWith("Line 0 of the long book"));
    ArrayList<Integer> starts = new ArrayList<Integer>();
    // turnPage leaves position unchanged on the last page, so the loop ends there and starts holds
    // each page start once, the last page's start last.
    while (starts.isEmpty() || reader.position != starts.get(starts.size() - 1)) {
      starts.add(reader.position);
      Phone.press(Canvas.DOWN);
      assertEquals(reader.position, BookReaderMidlet.getInt("0.pos", -1));
      // After the first page turn the book is closed and reopened, which must resume at the saved
      // "0.pos" and show the partial icon.
      if (starts.size() == 1) {
        menu(ReaderCanvas.MENU_BOOKS);
        assertSame(midlet.iconPartial, BookReaderMidlet.bookList.getImage(0));
        select(0);
      }
    }
    assertTrue(starts.size() > 2);
    assertTrue(Phone.drawn(reader).endsWith("The end\n"));
    assertEquals(reader.endPosition, BookReaderMidlet.getInt("0.maxpos", -1));
    // The current page is the last entry, so stepping back begins at the one before it, and each
    // UP must land on the start reached going forward.
    for (int i = starts.size() - 2; i >= 0; i--) {
      Phone.press(Canvas.UP);
      assertEquals(starts.get(i).intValue(), reader.position);
    }
    menu(ReaderCanvas.MENU_BOOKS);
    assertSame(midlet.iconComplete, BookReaderMidlet.bookList.getImage(0));
  }

  @Test
  public void chapterFromTheChapterListIsJumpedTo() throws Exception {
    BookReaderMidlet midlet = startTwoBooks();
    BookReaderMidlet.putString("0.1", "312:Two");
    select(0);
    // With the book open, entry 0 leads to the list of its chapters.
    menu(0);
    List list = BookReaderMidlet.bookList;
    assertTrue(Phone.shows(list));
    assertEquals("Chapters", list.getTitle());
    assertEquals("Two", list.getString(1));
    select(1);
    assertTrue(Phone.shows(midlet.reader));
    assertEquals(312, midlet.reader.position);
    assertEquals(312, BookReaderMidlet.getInt("0.pos", -1));
    assertTrue(Phone.drawn(midlet.reader).startsWith("Line 6 of"));
  }

  @Test
  public void closingTheBookLeadsToTheListWhereTheOtherOpens() throws Exception {
    BookReaderMidlet midlet = startTwoBooks();
    select(0);
    menu(ReaderCanvas.MENU_BOOKS);
    // Choosing Books saves "0.pos", then clears bookPrefix and "lasttext".
    assertNull(midlet.reader.bookPrefix);
    assertNull(BookReaderMidlet.getString("lasttext"));
    assertTrue(Phone.shows(BookReaderMidlet.bookList));
    assertEquals("Books", BookReaderMidlet.bookList.getTitle());
    select(1);
    assertEquals("1.", BookReaderMidlet.getString("lasttext"));
    assertEquals("A short book.\n", Phone.drawn(midlet.reader));
  }

  @Test
  public void restartResumesTheLastBookAtItsPage() throws Exception {
    BookReaderMidlet midlet = startTwoBooks();
    select(0);
    // Restart keeps the settings, so the reader, not the list, should come back with "0." and this
    // position.
    Phone.press(Canvas.DOWN);
    int position = midlet.reader.position;
    Phone.restart();
    assertTrue(Phone.shows(midlet.reader));
    assertEquals("0.", midlet.reader.bookPrefix);
    assertEquals(position, midlet.reader.position);
  }

  @Test
  public void passwordIsAskedFirstAndOnlyTheRightOneLetsIn() throws Exception {
    BookReaderMidlet midlet = startTwoBooks();
    BookReaderMidlet.putString("pwd", "secret");
    Phone.restart();
    ReaderCanvas reader = midlet.reader;
    assertTrue(Phone.shows(reader.passwordBox));
    reader.passwordBox.setString("guess");
    // A wrong entry shows an error alert and then returns to the password box.
    reader.commandAction(reader.cmdOk, reader.passwordBox);
    assertEquals("Error", Phone.alert().getTitle());
    reader.passwordBox.setString("secret");
    reader.commandAction(reader.cmdOk, reader.passwordBox);
    // No book is open, so the right password leads to the list.
    assertTrue(Phone.shows(BookReaderMidlet.bookList));
  }

  @Test
  public void infoShowsTheLastFileAccess() throws Exception {
    BookReaderMidlet midlet = startTwoBooks();
    assertTrue(Phone.shows(BookReaderMidlet.bookList));
    midlet.reader.commandAction(BookReaderMidlet.cmdInfo, BookReaderMidlet.bookList);
    Alert alert = Phone.alert();
    assertEquals("Info", alert.getTitle());
    // Before any book is read there is no "fileaccess.log", so the unknown label shows.
    assertEquals("Unknown", alert.getString());
    select(1);
    menu(ReaderCanvas.MENU_BOOKS);
    assertTrue(Phone.shows(BookReaderMidlet.bookList));
    midlet.reader.commandAction(BookReaderMidlet.cmdInfo, BookReaderMidlet.bookList);
    assertEquals("read 0/13 = 13", Phone.alert().getString());
  }

  @Test
  public void bookWhoseFileHasGoneDrawsEmptyText() throws Exception {
    BookReaderMidlet midlet = startTwoBooks();
    // The book stays registered from the scan but its file is gone, so the read gives no bytes and
    // paint draws the empty text.
    new File(Phone.books, "short.txt").delete();
    select(1);
    assertEquals("(empty)\n", Phone.drawn(midlet.reader));
  }
}
