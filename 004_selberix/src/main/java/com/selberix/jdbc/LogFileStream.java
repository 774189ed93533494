package com.selberix.jdbc;

import com.selberix.util.VersionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * Class for writing data to a log file (mostly for debugging).
 */
public final class LogFileStream
{

  static final int LOG_RECEIVED = 0;
  static final int LOG_SENT     = 1;

  private static final String lineSeparator =
      System.getProperty("line.separator");

  /** Log file output stream */
  private PrintWriter output;

  /** Current Job identifier */
  private String     jobID = "-1";

  /** Main output buffer */
  private StringBuffer buffer;

  /** Additional output buffer */
  private StringBuffer asciiDump;

  /**
   * Whether the log output has been closed
   */
  private boolean closed = false;

  /**
   * Uses the given writer as is and writes the banner to it at once, so every log starts with a
   * header block.
   */
  public LogFileStream(PrintWriter pw) throws IOException {
    this.output = pw;
    this.buffer = new StringBuffer();
    this.asciiDump = new StringBuffer(20);
    dumpHeader();
  }

  /**
   * Constructor that opens the specified log file.
   * @param logFileName pathname of file to which log messages are written.
   * @exception IOException if log file cannot be found or opened.
   */
  public LogFileStream(String logFileName) throws IOException {
    this.buffer = new StringBuffer();
    this.asciiDump = new StringBuffer(20);

    File lf = new File(logFileName);
    // Opens in append mode with auto-flush, so an existing log file keeps its contents and each
    // new stream adds another header block to it.
    this.output = new PrintWriter(
        new FileOutputStream(lf, true),
        true);
    dumpHeader();
  }

  /**
   * Set the job ID which is written to each bock
   * @param j job ID
   */
  public synchronized void setJobID(String j) {
    this.jobID = j;
  }

  /**
   * Writes out the header information to the log file.
   */
  public final void dumpHeader() {
    // Every field starts with a line separator, so the banner begins on a fresh line even after
    // earlier entries in the same file.
    output.print(lineSeparator +
        "=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
    output.print(lineSeparator + "\tStarted At:\t" +
        DateFormat.getDateTimeInstance().format(new Date()));
    output.print(lineSeparator + "\tDriver Name:\tcom.selberix.jdbc" +
        ".CacheDriver");
    output.print(lineSeparator + "\tJar File Name:\t" + VersionInfo
        .getJarFileName());
    output.print(lineSeparator + "\tClient Version:\t" + VersionInfo
        .getClientVersion());
    output.print(lineSeparator + "\tCompiled At:\t" + VersionInfo
        .compiledAt());
    output.print(lineSeparator + "\tJDBC Version:\t" + VersionInfo
        .getJDBCVersion());
    output.print(lineSeparator +
        "=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-" +
        lineSeparator);
    // Flushed at once so the header appears even if nothing else is ever logged.
    output.flush();
  }

  /**
   * Writes data in proper format to a print writer.
   * Each line contains 14 bytes.
   * @param stream byte array to output
   * @param count number of bytes to write
   * @param type whether data is sent or received
   */
  final synchronized void
  dump(byte[] stream, int offset, int count, int type, byte[] header) {
    // Clears text left by an earlier dump that returned early or broke off.
    asciiDump.delete(0, asciiDump.length());

    // Messages whose header carries 'Y','Q' at bytes 12 and 13 are not logged.
    if (header != null) {
      // A non-null header must hold at least 14 bytes.
      if (header[12] == 89 && header[13] == 81) {
        return;
      }
    }
    else {
      // Without a separate header, only a sent 14-byte message starting at offset 0 is checked for
      // the marker.
      if (count == 14 && offset == 0 && type == LOG_SENT &&
              stream[12] == 89 && stream[13] == 81) {
        return;
      }
    }

    // The whole block is built in the shared buffer before printing, so lines from two dumps do
    // not mix.
    synchronized (buffer) {
      if (type == LOG_SENT) {
        buffer.append(lineSeparator).append("Sent: [Job number = ").append
            (jobID).append
            ("]").append(lineSeparator);
      }
      else {
        buffer.append(lineSeparator).
            append("Received: [Job number = ").
            append(jobID).
            append("]").
            append(lineSeparator);
      }

      // The separate header always fills exactly one 14-byte line before the body starts.
      if (header != null) { // this is for IN which has a separate header
        for (int i = 0; i < 14; i++) {
          appendCurrent(header[i]);
        }
        formatLine();
      }

      // The break test fires when i equals offset + 13, offset + 27 and so on, so each line holds
      // 14 bytes counted from offset. With offset 5, x is 4 and the first break is at i = 18,
      // after bytes 5 to 18.
      int x = (offset % 14) - 1;
      int end = count;
      // The end index is offset + count when the array holds that many bytes; otherwise the
      // loop stops at count.
      if (stream.length >= offset + count) {
        end += offset;
      }

      for (int i = offset; i < end; i++) {
        appendCurrent(stream[i]);
        if ((i - x) % 14 == 0) {
          formatLine();
        }
      }

      // The last line is padded by the number of bytes it lacks. With count 5, nine four-space
      // pads are added.
      formatLastLine(count % 14);
      synchronized (output) {
        // Println adds a line break after the block.
        output.println(buffer);
      }
      buffer.delete(0, buffer.length());
    }

    output.flush();
  }

  private synchronized void appendCurrent(byte val) {
    appendCurrentHex(val);
    // Space (32) and control or non-ASCII bytes show as '.' in the text column.
    if (val > 32 && val < 127) {
      asciiDump.append((char) val);
    }
    else {
      asciiDump.append(".");
    }
  }

  private synchronized void appendCurrentHex(byte val) {
    // A negative byte is sign-extended, so -128 gives "FFFFFF80"; keeping the last two characters
    // gives "80".
    String x = Integer.toHexString(val).toUpperCase();
    if (x.length() == 1) {
      x = "0" + x;
    }
    int len = x.length();
    if (len > 2) {
      x = x.substring(len - 2, len);
    }
    x = x + " ";
    // After padding and trimming, x is always 3 characters, so each byte takes " XX ", 4
    // characters, which matches the 4-space pad in formatLastLine.
    if (x.length() == 2) {
      buffer.append("  ").append(x);
    }
    else if (x.length() == 3) {
      buffer.append(" ").append(x);
    }
    else {
      buffer.append(x);
    }
  }

  private synchronized void formatLine() {
    // The five spaces separate the hex columns from the text column.
    asciiDump.insert(0, "     ");
    buffer.append(asciiDump.toString()).append(lineSeparator);
    asciiDump.delete(0, asciiDump.length());
  }

  private synchronized void formatLastLine(int len) {
    if (len != 0) {
      for (int i = len; i < 14; i++) {
        // Inserting before the text keeps the text column lined up with full lines.
        asciiDump.insert(0, "    ");
      }
    }
    formatLine();
  }
  /**
   * Prints JDBC API call to the debug file
   */
  public final synchronized void logApi(String text) {
    output.println();
    output.println(text);
    output.flush();
  }

  /**
   * Repeated calls close the writer only once.
   */
  public final void close() {
    if (!closed) {
      output.close();
      closed = true;
    }
  }

  @Override
  protected void finalize() {
    // Closes the writer if close was never called.
    if (!closed) {
      output.close();
    }
  }
}
