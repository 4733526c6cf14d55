import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts BookReaderMidlet in MicroEmulator's headless mode, with a new settings store, on the
 * books that a test gives as name and text pairs.
 */
class Phone {
  static File books;

  static BookReaderMidlet start(String... namesAndTexts) throws Exception {
    File root = Files.createTempDirectory("phone").toFile();
    books = new File(root, "books");
    books.mkdir();
    for (int i = 0; i < namesAndTexts.length; i += 2) {
      FileOutputStream out = new FileOutputStream(new File(books, namesAndTexts[i]));
      out.write(namesAndTexts[i + 1].getBytes("ISO-8859-1"));
      out.close();
    }
    System.setProperty("fileconn.root", root.getPath());
    if (BookReaderMidlet.instance == null) {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BookReaderMidlet"});
    } else {
      BookReaderMidlet.instance.pauseApp();
      RecordStore.deleteRecordStore("strprops");
      BookReaderMidlet.instance.startApp();
    }
    return BookReaderMidlet.instance;
  }

  static void restart() throws Exception {
    BookReaderMidlet.instance.pauseApp();
    BookReaderMidlet.instance.startApp();
  }

  /** Waits up to five seconds until done holds. */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
    }
  }

  /** Waits until the display shows d, and tells whether it did. */
  static boolean shows(Displayable d) throws InterruptedException {
    await(() -> BookReaderMidlet.display.getCurrent() == d);
    return BookReaderMidlet.display.getCurrent() == d;
  }

  static Alert alert() throws InterruptedException {
    await(() -> BookReaderMidlet.display.getCurrent() instanceof Alert);
    return (Alert) BookReaderMidlet.display.getCurrent();
  }

  /** Presses the key of a game action on the reader and waits until the reader has acted on it. */
  static void press(int gameAction) throws InterruptedException {
    ReaderCanvas reader = BookReaderMidlet.instance.reader;
    reader.keyPressed(reader.getKeyCode(gameAction));
    await(() -> reader.pendingKey == null);
  }

  /** Returns what the reader draws, a line each. */
  static String drawn(ReaderCanvas reader) {
    final StringBuffer text = new StringBuffer();
    reader.paint(new Graphics() {
      public void setColor(int rgb) {
      }

      public void fillRect(int x, int y, int width, int height) {
      }

      public void setFont(Font font) {
      }

      public void drawString(String s, int x, int y, int anchor) {
        text.append(s).append('\n');
      }
    });
    return text.toString();
  }
}
