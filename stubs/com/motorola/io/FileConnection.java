/*
 * Stand-in for the phone's file API, which MicroEmulator lacks: only the calls BookReaderMidlet
 * makes. com.sun.cdc.io.j2me.file.Protocol implements it over the local file system.
 */
package com.motorola.io;

import javax.microedition.io.InputConnection;

public interface FileConnection extends InputConnection {
  /** Returns the names in the folder, or null when it is no folder. */
  String[] list();

  boolean exists();

  long fileSize();
}
