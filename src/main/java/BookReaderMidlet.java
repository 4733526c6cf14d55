/*
 * A book-reader MIDlet that keeps all settings and reading state in one string, props, made of
 * "\nkey=value" entries. That string is loaded from record 1 of the "strprops" record store, or
 * else from /props.ini, and saveStore writes it back. The constructor loads a character table,
 * menu data and localized texts from resources. startApp then registers any .txt files found under
 * the "fs_root" directory as numbered books, and either opens the last book in the ReaderCanvas or
 * shows bookList, which refreshList fills with books or chapters. The static getters and putters
 * work only once startApp has set props.
 */
import com.motorola.io.FileConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class BookReaderMidlet extends MIDlet {
  static BookReaderMidlet instance = null;
  public static Display display;
  public static List bookList = null;
  ReaderCanvas reader;
  static Command cmdOpen;
  static Command cmdExit;
  static Command cmdContinue;
  static Command cmdInfo;
  static Command cmdHelp;
  static Command cmdBack;
  public static String menuTitle;
  public static String openLabel;
  public static String localeName;
  public static String helpText;
  public static String closeLabel;
  public static String chaptersTitle;
  public static String bookListTitle;
  public static String emptyListTitle;
  public static String errorLabel;
  public static String infoText;
  public static String noFilesText;
  public static String deleteLabel;
  public static String quitLabel;
  public static String helpTitle;
  public static String unknownLabel;
  public static String keyLabel;
  public static String okLabel;
  public static String defaultLabel;
  public static String pageLabel;
  public static String cancelLabel;
  public static String emptyText;
  public static String jumpLabel;
  Image iconComplete, iconPartial, iconPlain;
  static RecordStore recordStore = null;
  private static String props = null;
  private static String rootPath;
  String text;
  int textPos;

  public BookReaderMidlet() {
    instance = this;
    // Fills positions 32 to 255 with their own code; 128 characters from /encoding.txt then
    // replace the upper half, so that resource needs at least 128 characters after its first one.
    for (int i = 32; i < 256; i++) {
      CharDecoder.charTable[i] = (char) i;
    }
    char[] enc = readResource("/encoding.txt", false);
    if (enc != null) {
      System.arraycopy(enc, 0, CharDecoder.charTable, 128, 128);
    }
    try {
      InputStream is = getClass().getResourceAsStream("/menu.pck");
      DataInputStream dis = new DataInputStream(is);
      short defsLen = dis.readShort();
      ReaderCanvas.menuIndex = new short[defsLen];
      for (int i = 0; i < defsLen; i++) {
        ReaderCanvas.menuIndex[i] = dis.readShort();
      }
      // The last index entry gives the total data length; for example, indices {0, 12, 30} give a
      // 30-byte menuData array.
      ReaderCanvas.menuData = new byte[ReaderCanvas.menuIndex[defsLen - 1]];
      dis.read(ReaderCanvas.menuData);
      is.close();
      // The nextLine calls below take /loc.txt lines strictly in order, so the file's line order
      // must match these fields. If an exception occurs, every field after the failing point stays
      // null.
      setSource(readResource("/loc.txt", false));
      cmdOpen = new Command(nextLine(), Command.OK, 0);
      cmdExit = new Command(nextLine(), Command.CANCEL, 1);
      cmdContinue = new Command(nextLine(), Command.OK, 0);
      cmdInfo = new Command(nextLine(), Command.STOP, 0);
      cmdHelp = new Command(nextLine(), Command.ITEM, 1);
      cmdBack = new Command(nextLine(), Command.BACK, 0);
      menuTitle = nextLine();
      openLabel = nextLine();
      localeName = nextLine();
      helpText = nextLine();
      closeLabel = nextLine();
      chaptersTitle = nextLine();
      bookListTitle = nextLine();
      emptyListTitle = nextLine();
      errorLabel = nextLine();
      infoText = nextLine();
      noFilesText = nextLine();
      deleteLabel = nextLine();
      quitLabel = nextLine();
      helpTitle = nextLine();
      unknownLabel = nextLine();
      keyLabel = nextLine();
      okLabel = nextLine();
      defaultLabel = nextLine();
      pageLabel = nextLine();
      cancelLabel = nextLine();
      emptyText = nextLine();
      jumpLabel = nextLine();
    } catch (Exception e) {
    }
  }

  /**
   * Starts the application.
   */
  public void startApp() throws MIDletStateChangeException {
    display = Display.getDisplay(this);
    iconPlain = BookReaderMidlet.loadImage("/b0.png");
    iconPartial = BookReaderMidlet.loadImage("/b1.png");
    iconComplete = BookReaderMidlet.loadImage("/b2.png");
    props = null;
    try {
      // Record 1 holds props as a single writeUTF string; a next record ID other than 1 means that
      // record has already been added.
      recordStore = RecordStore.openRecordStore("strprops", true);
      if (recordStore.getNextRecordID() != 1) {
        byte[] data = recordStore.getRecord(1);
        if (data != null) {
          props = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
        }
      }
    } catch (Exception e) {
      // With recordStore null, saveStore writes nothing for the rest of this session.
      recordStore = null;
      props = null;
    }
    if (props == null) {
      // The leading newline lets even the first key match the "\nkey=" search pattern. The ini
      // text is appended with CR characters dropped and a closing newline, so its last value is
      // also terminated.
      props = "\n";
      char[] ini = readResource("/props.ini", true);
      if (ini != null) {
        props += new String(ini) + "\n";
      }
    }
    // These two entries are rewritten on every start, overriding any stored or ini value.
    putString("as_verb.3", "item.15");
    putString("as_verb.9", "item.14");
    reader = new ReaderCanvas();

    display.setCurrent(bookList);

    bookList = new List(emptyListTitle, List.IMPLICIT);
    bookList.addCommand(cmdContinue);
    bookList.addCommand(cmdInfo);
    bookList.setCommandListener(reader);

    if (checkFiles()) {
      String entry = BookReaderMidlet.getString("lasttext");
      // With no saved last text, the list is shown when there are two or more books, or none. With
      // exactly one book ("0.label" only), the else branch opens "0." directly.
      if ((entry == null) && ((BookReaderMidlet.getString("1.label") != null) || (BookReaderMidlet.getString("0.label") == null))) {
        refreshList();
        display.setCurrent(bookList);
      } else {
        if (entry == null) {
          entry = "0.";
        }
        reader.openBook(entry);
        if (BookReaderMidlet.getString("pwd") == null) {
          display.setCurrent(reader);
        }
      }
      // When a "pwd" key exists, the reader is not made current here; askPassword is called
      // instead.
      if (BookReaderMidlet.getString("pwd") != null) {
        reader.askPassword();
      }
    }
    reader.start();
  }

  /**
   * Pauses the application.
   */
  public void pauseApp() {
    // Stores the open book's position under its prefix plus "pos" before the reader is dropped,
    // then saves and closes the store.
    bookList = null;
    if (reader != null) {
      reader.pendingKey = null;
      if (reader.bookPrefix != null) {
        putInt(reader.bookPrefix + "pos", reader.position);
      }
      reader = null;
      display.setCurrent(bookList);
      System.gc();
    }
    saveStore(true);
    iconComplete = iconPlain = iconPartial = null;
    display = null;
  }

  /**
   * Destroys the application
   */
  public void destroyApp(boolean unconditional) {
    // Saves the current book position the same way pauseApp does before writing props.
    if (reader != null && reader.bookPrefix != null) {
      putInt(reader.bookPrefix + "pos", reader.position);
    }
    saveStore(true);
    notifyDestroyed();
  }

  /**
   * Two modes. When a book is open, it lists that book's chapters from entries bookPrefix+n in the
   * form "firstLine:title". Otherwise it lists all books, using icons to show reading progress.
   */
  public void refreshList() {
    while (bookList.size() > 0) {
      bookList.delete(0);
    }
    Image icon;
    int n;
    String entry;
    int cur;
    int prog;
    String bookPrefix;
    if ((bookPrefix = reader.bookPrefix) != null) { // book is open
      // show book's chapters
      bookList.setTitle(chaptersTitle);
      bookList.addCommand(cmdBack);
      cur = BookReaderMidlet.getInt(bookPrefix + "pos", 0);
      prog = BookReaderMidlet.getInt(bookPrefix + "maxpos", 0);
      icon = iconComplete;
      // Example with chapters "0:-", "100:Two", "250:Three", pos 120 and maxpos 180: at "Three",
      // 250 > 120 selects index 1, and 250 > 180 marks index 1 partial. The result is complete,
      // partial, plain.
      for (n = 0; (entry = BookReaderMidlet.getString(bookPrefix + n)) != null; n++) {
        // select the chapter containing the current position
        int pos = entry.indexOf(":");
        int firstLine = Integer.parseInt(entry.substring(0, pos));
        if ((firstLine > cur) && (cur >= 0)) {
          bookList.setSelectedIndex(n - 1, true);
          cur = -1;
        }
        if ((icon != iconPlain) && (firstLine > prog)) {
          bookList.set(n - 1, bookList.getString(n - 1), iconPartial);
          icon = iconPlain;
        }
        bookList.append(entry.substring(pos + 1), icon);
      }
      // If every chapter starts at or before maxpos, the last chapter is marked partial unless
      // maxpos equals the reader's endPosition.
      if ((icon != iconPlain) && (prog != reader.endPosition)) {
        bookList.set(n - 1, bookList.getString(n - 1), iconPartial);
      }
      // A cur that is still non-negative means the position lies in the last chapter.
      if (cur >= 0) {
        bookList.setSelectedIndex(n - 1, true);
      }
    } else { // show list of books
      bookList.removeCommand(cmdBack);
      // Books are read by consecutive indices, so the list stops at the first missing n +
      // ".label".
      for (n = 0; (entry = BookReaderMidlet.getString(n + ".label")) != null; n++) {
        String prefix = n + ".";
        // No "pos" entry means the book was never opened. It counts as complete when maxpos equals
        // to minus from.
        if (BookReaderMidlet.getString(prefix + "pos") == null) {
          icon = iconPlain;
        } else if (BookReaderMidlet.getInt(prefix + "to", 0) - BookReaderMidlet.getInt(prefix + "from", 0)
            != BookReaderMidlet.getInt(prefix + "maxpos", 0)) {
          icon = iconPartial;
        } else {
          icon = iconComplete;
        }
        bookList.append(entry, icon);
      }
      if (bookList.size() > 0) {
        bookList.setTitle(bookListTitle);
      } else {
        bookList.setTitle(emptyListTitle);
        // With no books listed, the Continue command is removed.
        bookList.removeCommand(cmdContinue);
      }
    }
  }

  /**
   * Opens rootPath+fn on every call, skips pos bytes and makes one read of up to len bytes into
   * data at offset. It returns that read's count, or -1 on any exception. Each call overwrites the
   * single "fileaccess.log" entry.
   */
  public static int readFile(String fn, byte[] data, int pos, int offset, int len) {
    FileConnection file = null;
    try {
      file = (FileConnection) Connector.open(rootPath + fn);
      InputStream is = file.openInputStream();
      is.skip(pos);
      int n = is.read(data, offset, len);
      is.close();
      file.close();
      BookReaderMidlet.putString("fileaccess.log", "read " + offset + "/" + len + " = " + n);
      return n;
    } catch (Exception e) {
      BookReaderMidlet.putString("fileaccess.log", "error opening '" + rootPath + fn + "': " + e);
      try {
        // If Connector.open threw, file is null here and the inner catch absorbs the resulting
        // exception.
        file.close();
      } catch (Exception e2) {
      }
      return -1;
    }
  }

  private String[] listFiles() throws Exception {
    FileConnection file = (FileConnection) Connector.open(rootPath);
    String[] files = file.list();
    file.close();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        // With no separator, both positions are -1 and the name is kept. "dir/a.txt" gives pos1 3
        // and pos2 -1, so the result is "a.txt".
        int pos1 = files[i].lastIndexOf('/');
        int pos2 = files[i].lastIndexOf('\\');
        if (pos1 != pos2) {
          files[i] = files[i].substring(pos1 > pos2 ? pos1 + 1 : pos2 + 1);
        }
      }
    }
    return files;
  }

  /**
   * Returns -1 for a missing file; an existing file's size is cast to int.
   */
  private int fileSize(String fn) throws Exception {
    int fileLen = -1;
    FileConnection file = (FileConnection) Connector.open(rootPath + fn);
    if (file.exists()) {
      fileLen = (int) file.fileSize();
    }
    file.close();
    return fileLen;
  }

  private boolean checkFiles() {
    // A missing "fs_root" skips scanning and returns true. The literal value made of two quote
    // characters means an empty root; any other value gets a trailing slash.
    rootPath = BookReaderMidlet.getString("fs_root");
    if (rootPath == null) {
      return (true); // not set
    } else if (rootPath.equals("\"\"")) {
      rootPath = "";
    } else if (!rootPath.endsWith("/")) {
      rootPath += "/";
    }

    try {
      String[] files = listFiles();
      // remove non-existing last
      String entry = BookReaderMidlet.getString("lasttext");
      // Clears "lasttext" when its file no longer exists, so startApp falls back to the list or to
      // book 0.
      if ((entry != null) && (BookReaderMidlet.getString(entry + "file") != null)) {
        int fileLen = fileSize(BookReaderMidlet.getString(entry + "file"));
        if (fileLen == -1) {
          BookReaderMidlet.putString("lasttext", null);
        }
      }
      for (int i = 0; i < files.length; i++) {
        int pos = files[i].lastIndexOf('.');
        // Accepts only names with a "txt" extension in any case that are not yet mapped under
        // "file."+name; pos > 0 excludes names that begin with a dot.
        if ((pos > 0) && files[i].substring(pos + 1).toLowerCase().equals("txt") && (BookReaderMidlet.getString("file." + files[i]) == null)) {
          int k;
          // k becomes the first index with no k+".0" entry; with "0.0" and "1.0" present, the new
          // book gets index 2.
          for (k = 0; BookReaderMidlet.getString(k + ".0") != null; k++) {
          }
          String label = files[i].substring(0, pos);
          int fileLen = fileSize(files[i]);
          String index = k + "";
          BookReaderMidlet.putString("file." + files[i], index);
          BookReaderMidlet.putInt(index + ".from", 0);
          BookReaderMidlet.putString(index + ".file", files[i]);
          BookReaderMidlet.putInt(index + ".to", fileLen);
          BookReaderMidlet.putInt(index + ".total", fileLen);
          BookReaderMidlet.putString(index + ".label", label);
          BookReaderMidlet.putString(index + ".0", "0:-");
        }
      }
      return true;
    } catch (Exception e) {
      // The error is shown as an alert, and false makes startApp skip opening a book.
      display.setCurrent(new Alert("checkFiles:", e.toString(), null, AlertType.ERROR));
      return false;
    }
  }

  public static void putInt(String key, int value) {
    BookReaderMidlet.putString(key, value + "");
  }

  /**
   * Replaces an existing value in place, appends a new key, or removes the entry when the value is
   * null; a null value for an absent key changes nothing. Values must not contain a newline, since
   * a newline ends the entry.
   */
  public static void putString(String key, String value) {
    String pattern = "\n" + key + '=';
    int pos = props.indexOf(pattern);
    if (pos == -1) {
      if (value != null) {
        props = props + pattern + value + '\n';
      }
    } else {
      if (value == "t") {
        value = null;
      }
      // Removal cuts "\nkey=value" but keeps the closing newline, which becomes the prefix of the
      // following entry.
      int end = props.indexOf("\n", pos + 1);
      if (value == null) {
        props = props.substring(0, pos) + props.substring(end);
      } else {
        props = props.substring(0, pos + pattern.length()) + value + props.substring(end);
      }
    }
  }

  public static int getInt(String key, int def) {
    String s = BookReaderMidlet.getString(key);
    // A stored value that is not numeric makes parseInt throw NumberFormatException.
    return (s != null) ? (Integer.parseInt(s)) : def;
  }

  public static String getString(String key) {
    // Because the pattern includes the preceding newline and the "=", the key "1.label" cannot
    // match "11.label"; the first matching entry wins.
    String pattern = "\n" + key + "=";
    String ret = null;
    int pos = props.indexOf(pattern);
    if (pos != -1) {
      int start = pos + pattern.length();
      pos = props.indexOf("\n", start);
      ret = props.substring(start, pos);
    }
    return ret;
  }

  public static void saveStore(boolean close) {
    try {
      // A "norms" entry disables writing. writeUTF throws on more than 65535 encoded bytes, and
      // the catch swallows that, so nothing is saved.
      if ((recordStore != null) && (BookReaderMidlet.getString("norms") == null)) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeUTF(props);
        byte[] bytes = bos.toByteArray();
        if (recordStore.getNextRecordID() == 1) {
          recordStore.addRecord(bytes, 0, bytes.length);
        } else {
          recordStore.setRecord(1, bytes, 0, bytes.length);
        }
        if (close) {
          recordStore.closeRecordStore();
          recordStore = null;
        }
      }
    } catch (Exception e) {
    }
  }

  private void setSource(char[] source) {
    text = new String(source);
    textPos = 0;
  }

  /**
   * Returns successive lines and sets text to null after the last one. For "a\nb" it returns "a",
   * then "b", then null; "a\n" gives "a" and then null.
   */
  private String nextLine() {
    if ((text == null) || (textPos >= text.length())) {
      return null;
    }
    int end = text.indexOf('\n', textPos);
    if (end == -1) {
      end = text.length();
    }
    String ret = text.substring(textPos, end);
    if (end >= text.length()) {
      text = null;
    } else {
      textPos = end + 1;
    }
    return ret;
  }

  /**
   * Reads the resource as 16-bit big-endian chars after discarding the first char. EOF ends the
   * loop normally, and any other failure, including a missing resource, returns null.
   */
  public char[] readResource(String name, boolean ignoreCR) {
    StringBuffer store = new StringBuffer();
    char c;
    try {
      InputStream is = getClass().getResourceAsStream(name);
      DataInputStream dis = new DataInputStream(is);
      dis.readChar(); // skip the leading byte order mark
      try {
        while (true) {
          c = dis.readChar();
          if (!ignoreCR || (c != '\r')) {
            store.append(c);
          }
        }
      } catch (EOFException e) {
        is.close();
      }
    } catch (Exception e) {
      return null;
    }
    int len = store.length();
    char[] value = new char[len];
    store.getChars(0, len, value, 0);
    return value;
  }

  /**
   * Returns null when the image cannot be created, so callers get a null icon instead of an
   * exception.
   */
  public static Image loadImage(String name) {
    try {
      return Image.createImage(name);
    } catch (Exception e) {
    }
    return null;
  }
}
