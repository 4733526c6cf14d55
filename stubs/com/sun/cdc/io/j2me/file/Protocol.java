/*
 * Stand-in for the phone's file API: the "file" protocol that MicroEmulator's Connector.open finds.
 * file:///path is path under the folder named by the system property fileconn.root, the working
 * directory when that is unset.
 */
package com.sun.cdc.io.j2me.file;

import com.motorola.io.FileConnection;
import com.sun.cdc.io.ConnectionBaseInterface;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.io.Connection;

public class Protocol implements ConnectionBaseInterface, FileConnection {
  private File file;

  public Connection openPrim(String name, int mode, boolean timeouts) {
    // name is what follows "file:", such as "///books/a.txt".
    int start = 0;
    while (start < name.length() && name.charAt(start) == '/') {
      start++;
    }
    Protocol connection = new Protocol();
    connection.file = new File(System.getProperty("fileconn.root", "."), name.substring(start));
    return connection;
  }

  public String[] list() {
    String[] names = file.list();
    if (names != null) {
      Arrays.sort(names);
    }
    return names;
  }

  public boolean exists() {
    return file.exists();
  }

  public long fileSize() {
    return file.length();
  }

  public InputStream openInputStream() throws IOException {
    return new FileInputStream(file);
  }

  public DataInputStream openDataInputStream() throws IOException {
    return new DataInputStream(openInputStream());
  }

  public void close() {
  }
}
