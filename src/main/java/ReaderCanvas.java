import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ReaderCanvas extends Canvas implements CommandListener, Runnable {
  // Filled from menu.pck: entry i is menuData from menuIndex[i - 1] (0 for the first) up to
  // menuIndex[i].
  static short[] menuIndex;
  static byte[] menuData;
  // The reader menu's "Books" entry in menu.pck; entry 0 is "Chapters".
  static final int MENU_BOOKS = 1;
  // A page shows at most this many bytes.
  static final int PAGE_SIZE = 4096;
  String bookPrefix = null;
  int position;
  int endPosition;
  Integer pendingKey = null;
  byte[] page = new byte[PAGE_SIZE];
  char[] line = new char[PAGE_SIZE];
  // Bytes read into page, or -1 when the book could not be read.
  int pageLength;
  Font font = Font.getDefaultFont();
  List menu;
  TextBox passwordBox;
  Command cmdOk;
  Command cmdCancel;

  public ReaderCanvas() {
    addCommand(BookReaderMidlet.cmdOpen);
    addCommand(BookReaderMidlet.cmdHelp);
    addCommand(BookReaderMidlet.cmdExit);
    setCommandListener(this);
    menu = new List(BookReaderMidlet.menuTitle, List.IMPLICIT);
    for (int i = 0; i < menuIndex.length; i++) {
      int start = (i == 0) ? 0 : menuIndex[i - 1];
      char[] label = new char[menuIndex[i] - start];
      for (int j = 0; j < label.length; j++) {
        label[j] = CharDecoder.charTable[menuData[start + j] & 0xff];
      }
      menu.append(new String(label), null);
    }
    menu.addCommand(BookReaderMidlet.cmdBack);
    menu.setCommandListener(this);
  }

  /**
   * Makes the book with settings prefix "k." current, at its saved position.
   */
  public void openBook(String prefix) {
    bookPrefix = prefix;
    BookReaderMidlet.putString("lasttext", prefix);
    position = BookReaderMidlet.getInt(prefix + "pos", 0);
    endPosition = BookReaderMidlet.getInt(prefix + "to", 0) - BookReaderMidlet.getInt(prefix + "from", 0);
    readPage();
  }

  /**
   * Reads the page at position: the bytes up to endPosition, as many as one page can show.
   */
  void readPage() {
    pageLength = read(position, Math.min(PAGE_SIZE, endPosition - position));
    repaint();
  }

  private int read(int pos, int len) {
    return BookReaderMidlet.readFile(BookReaderMidlet.getString(bookPrefix + "file"), page,
        BookReaderMidlet.getInt(bookPrefix + "from", 0) + pos, 0, len);
  }

  /**
   * Breaks the page bytes from start up to len into lines that fit the canvas, and draws them when
   * g is not null. Returns the offset of the first byte not shown.
   */
  int layout(Graphics g, int start, int len) {
    int i = start;
    for (int y = 0; (i < len) && (y + font.getHeight() <= getHeight()); y += font.getHeight()) {
      int count = 0;
      int width = 0;
      int breakPos = -1;
      int breakCount = 0;
      while (i < len) {
        int b = page[i] & 0xff;
        if (b == 10) { // a line feed ends the line
          i++;
          break;
        }
        if (b < 32) { // other control codes are not drawn
          i++;
          continue;
        }
        char c = CharDecoder.charTable[b];
        width += font.charWidth(c);
        if ((width > getWidth()) && (count > 0)) {
          // The line is full: it ends at this char when that is a space, else after the last
          // space, else here.
          if (c == ' ') {
            i++;
          } else if (breakPos != -1) {
            i = breakPos;
            count = breakCount;
          }
          break;
        }
        line[count++] = c;
        i++;
        if (c == ' ') {
          breakPos = i;
          breakCount = count;
        }
      }
      if (g != null) {
        g.drawChars(line, 0, count, 0, y, Graphics.TOP | Graphics.LEFT);
      }
    }
    return i;
  }

  /**
   * Returns the position of the first byte not shown on the current page.
   */
  int pageEnd() {
    return position + layout(null, 0, pageLength);
  }

  /**
   * Returns the start of the page that ends where the current one starts, or 0.
   */
  int previousPage() {
    int from = Math.max(0, position - PAGE_SIZE);
    int len = read(from, position - from);
    // A page that starts later never ends sooner, so the earliest start whose page reaches
    // position is found by halving.
    int low = 0;
    int high = len;
    while (low < high) {
      int mid = (low + high) / 2;
      if (layout(null, mid, len) < len) {
        low = mid + 1;
      } else {
        high = mid;
      }
    }
    return from + low;
  }

  protected void paint(Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0);
    g.setFont(font);
    if (pageLength > 0) {
      layout(g, 0, pageLength);
    } else {
      g.drawString(BookReaderMidlet.emptyText, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  protected synchronized void keyPressed(int keyCode) {
    pendingKey = new Integer(keyCode);
    notify();
  }

  public void start() {
    new Thread(this).start();
  }

  /**
   * Acts on the pressed keys until pauseApp drops this reader.
   */
  public void run() {
    while (BookReaderMidlet.instance.reader == this) {
      Integer key;
      synchronized (this) {
        if (pendingKey == null) {
          try {
            wait(100);
          } catch (InterruptedException e) {
          }
        }
        key = pendingKey;
      }
      if (key != null) {
        if (bookPrefix != null) {
          turnPage(getGameAction(key.intValue()));
        }
        synchronized (this) {
          if (pendingKey == key) {
            pendingKey = null;
          }
        }
      }
    }
  }

  void turnPage(int action) {
    if ((action == DOWN) || (action == RIGHT)) {
      int next = pageEnd();
      if (next < endPosition) {
        position = next;
      }
    } else if ((action == UP) || (action == LEFT)) {
      position = previousPage();
    } else {
      return;
    }
    readPage();
    BookReaderMidlet.putInt(bookPrefix + "pos", position);
    // maxpos is the furthest byte shown, so it equals endPosition once the last page was shown.
    int end = pageEnd();
    if (end > BookReaderMidlet.getInt(bookPrefix + "maxpos", 0)) {
      BookReaderMidlet.putInt(bookPrefix + "maxpos", end);
    }
  }

  /**
   * Asks for the "pwd" setting before the reader or the list is shown.
   */
  public void askPassword() {
    passwordBox = new TextBox(BookReaderMidlet.keyLabel, "", 32, TextField.PASSWORD);
    passwordBox.addCommand(cmdOk = new Command(BookReaderMidlet.okLabel, Command.OK, 0));
    passwordBox.addCommand(cmdCancel = new Command(BookReaderMidlet.cancelLabel, Command.CANCEL, 1));
    passwordBox.setCommandListener(this);
    BookReaderMidlet.display.setCurrent(passwordBox);
  }

  public void commandAction(Command c, Displayable d) {
    List bookList = BookReaderMidlet.bookList;
    if ((c == BookReaderMidlet.cmdExit) || (c == cmdCancel)) {
      BookReaderMidlet.instance.destroyApp(true);
    } else if (c == cmdOk) {
      if (passwordBox.getString().equals(BookReaderMidlet.getString("pwd"))) {
        BookReaderMidlet.display.setCurrent((bookPrefix != null) ? this : bookList);
      } else {
        BookReaderMidlet.display.setCurrent(new Alert(BookReaderMidlet.errorLabel, null, null, AlertType.ERROR), passwordBox);
      }
    } else if (c == BookReaderMidlet.cmdOpen) {
      BookReaderMidlet.display.setCurrent(menu);
    } else if (c == BookReaderMidlet.cmdHelp) {
      BookReaderMidlet.display.setCurrent(new Alert(BookReaderMidlet.helpTitle, BookReaderMidlet.helpText, null, AlertType.INFO), this);
    } else if (c == BookReaderMidlet.cmdBack) {
      BookReaderMidlet.display.setCurrent(this);
    } else if (c == BookReaderMidlet.cmdInfo) {
      String log = BookReaderMidlet.getString("fileaccess.log");
      BookReaderMidlet.display.setCurrent(new Alert(BookReaderMidlet.infoText, (log != null) ? log : BookReaderMidlet.unknownLabel, null, AlertType.INFO), d);
    } else if (d == menu) {
      if (menu.getSelectedIndex() == MENU_BOOKS) {
        BookReaderMidlet.putInt(bookPrefix + "pos", position);
        bookPrefix = null;
        BookReaderMidlet.putString("lasttext", null);
      }
      // With the book still open the list shows its chapters.
      BookReaderMidlet.instance.refreshList();
      BookReaderMidlet.display.setCurrent(bookList);
    } else if (bookList.getSelectedIndex() >= 0) { // SELECT_COMMAND or cmdContinue on bookList
      int index = bookList.getSelectedIndex();
      if (bookPrefix == null) {
        openBook(index + ".");
      } else {
        String entry = BookReaderMidlet.getString(bookPrefix + index);
        position = Integer.parseInt(entry.substring(0, entry.indexOf(":")));
        BookReaderMidlet.putInt(bookPrefix + "pos", position);
        readPage();
      }
      BookReaderMidlet.display.setCurrent(this);
    }
  }
}
