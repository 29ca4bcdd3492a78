package com.welrira.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/** Copies standard output and standard error to a log file, from start() until stop(). */
public class SaveOutput extends PrintStream {
  private static OutputStream logFile;
  private static PrintStream oldOut;
  private static PrintStream oldErr;

  /**
   * super writes to the console stream passed in; write adds the copy to the log file.
   */
  private SaveOutput(PrintStream stream) {
    super(stream);
  }

  /** Starts the copy to the named file, which is overwritten. */
  public static synchronized void start(String filename) throws IOException {
    logFile = new FileOutputStream(filename);
    oldOut = System.out;
    oldErr = System.err;
    // The file is opened before the streams are swapped, so write has a log file from the first
    // byte.
    System.setOut(new SaveOutput(oldOut));
    System.setErr(new SaveOutput(oldErr));
  }

  /** Puts the standard streams back and closes the log file. */
  public static synchronized void stop() {
    // stop before start, or a second stop, does nothing.
    if (logFile == null) return;
    System.setOut(oldOut);
    System.setErr(oldErr);
    try {
      logFile.close();
    }
    catch (IOException e) {
    }
    // A SaveOutput still held after this has no log file; its writes then only mark the error and
    // still reach the console.
    logFile = null;
  }

  public void write(int b) {
    try {
      logFile.write(b);
    }
    catch (Exception e) {
      // A failed log write marks the stream in error, but the output still reaches the console.
      setError();
    }
    super.write(b);
  }

  public void write(byte[] buf, int off, int len) {
    try {
      logFile.write(buf, off, len);
    }
    catch (Exception e) {
      setError();
    }
    super.write(buf, off, len);
  }
}
