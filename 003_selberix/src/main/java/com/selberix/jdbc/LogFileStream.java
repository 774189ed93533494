package com.selberix.jdbc;

import com.selberix.util.VersionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This is the stream which logs all activity to a specified File (or any
 * OutputStream).
 */
public final class LogFileStream {

    /**
     * Values for dump's type argument.
     */
    static final int LOG_RECEIVED = 0;

    static final int LOG_SENT = 1;

    private static final String lineSeparator = System.getProperty("line.separator");

    private PrintWriter output;

    private String jobID;

    private StringBuffer buffer;

    private StringBuffer asciiDump;

    /**
     * Makes close idempotent and tells finalize whether the writer is still open.
     */
    private boolean closed; // set iff close() is called

    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss:SSS");

    /**
     * Creates an instance of LogFileStream.
     *
     * @param pw
     *            The PrintWriter to which all output is logged.
     */
    public LogFileStream(PrintWriter pw) throws IOException {
        closed = false;
        jobID = "-1";
        output = pw;
        buffer = new StringBuffer();
        asciiDump = new StringBuffer(20);
        dumpHeader();
    }

    /**
     * Creates an instance of LogFileStream.
     *
     * @param path
     *            The name of the file to which all output is logged.
     */
    public LogFileStream(String path) throws IOException {
        closed = false;
        jobID = "-1";
        buffer = new StringBuffer();
        asciiDump = new StringBuffer(20);
        File lf = new File(path);
        // Appends to an existing file; the writer flushes on println.
        output = new PrintWriter(new FileOutputStream(lf, true), true);
        dumpHeader();
    }

    /** Set the Job ID used to create the logs. */
    public synchronized void setJobID(String j) {
        jobID = j;
    }

    private static synchronized String getCurrentTime() {
        return simpleDateFormat.format(Calendar.getInstance().getTime());
    }

    public final void dumpHeader() {
        output.print(lineSeparator
                + "=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
        output.print(lineSeparator + "\tStarted At:\t"
                + DateFormat.getDateTimeInstance().format(new Date()));
        output.print(lineSeparator + "\tDriver Name:\t"
                + "com.selberix.jdbc.CacheDriver");
        output.print(lineSeparator + "\tJar File Name:\t"
                + VersionInfo.getJarFileName());
        output.print(lineSeparator + "\tClient Version:\t"
                + VersionInfo.getClientVersion());
        output.print(lineSeparator + "\tCompiled At:\t"
                + VersionInfo.compiledAt());
        output.print(lineSeparator + "\tJDBC Version:\t"
                + VersionInfo.getJDBCVersion());
        output.print(lineSeparator
                + "=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-"
                + lineSeparator);
        output.flush();
    }

    /**
     * Writes a hex and ASCII dump, 14 bytes per line, with the 14-byte header first when given.
     */
    final synchronized void dump(byte[] stream, int offset, int count,
            int type, byte[] header) {
        asciiDump.delete(0, asciiDump.length());
        if (header != null) {
            // A header with 'Y','Q' in bytes 12-13 marks a keep-alive message, which is not
            // logged.
            if ((header[12] == 'Y') && (header[13] == 'Q'))
                return;
        } else
        // skip Keep-Alive (ping) messages
        {
            if ((count == 14) && (offset == 0) && (type == LOG_SENT)
                    && (stream[12] == 'Y') && (stream[13] == 'Q'))
                return;
        }
        synchronized (buffer)
        {
            if (type == LOG_SENT)
                buffer.append(lineSeparator).append("Sent: (").append(
                        getCurrentTime()).append(") [Job number = ").append(
                        jobID).append("]").append(lineSeparator);
            else
                buffer.append(lineSeparator).append("Received: (").append(
                        getCurrentTime()).append(") [Job number = ").append(
                        jobID).append("]").append(lineSeparator);
            if (header != null) {
                for (int i = 0; i < 14; i++)
                    appendCurrent(header[i]);
                formatLine();
            }
            // Breaks lines every 14 bytes counted from offset. Example: offset 5 gives x 4, so the
            // first break follows i 18, after bytes 5-18.
            int x = (offset % 14) - 1;
            int end = count;
            // end is the index of the end of Stream to be logged
            // b/c often only a 'part' of a byte array is sent and logged
            if (stream.length >= (offset + count))
                end = end + offset;
            for (int i = offset; i < end; i++) {
                appendCurrent(stream[i]);
                if (((i - x) % 14) == 0)
                    formatLine();
            }
            // Pads the ASCII column for a short last line. It still ends a line when count is a
            // multiple of 14.
            formatLastLine(count % 14);
            synchronized (output) {
                output.println(buffer);
            }
            buffer.delete(0, buffer.length());
        }
        output.flush();
    }

    private synchronized void appendCurrent(byte val) {
        appendCurrentHex(val);
        // Only 33-126 print as themselves; space and all other bytes print as '.'.
        if ((val > 32) && (val < 127))
            asciiDump.append((char) val);
        else
            asciiDump.append(".");
    }

    private synchronized void appendCurrentHex(byte val) {
        // A negative byte sign-extends, e.g. -128 gives "FFFFFF80"; keeping the last two chars
        // yields "80".
        String hex = Integer.toHexString(val).toUpperCase();
        if (hex.length() == 1)
            hex = "0" + hex;
        int len = hex.length();
        if (len > 2)
            hex = hex.substring(len - 2, len);
        hex = hex + " ";
        // hex is always 3 chars here, so each byte takes 4 columns. This matches the 4 spaces per
        // missing byte in formatLastLine.
        if (hex.length() == 2)
            buffer.append("  ").append(hex);
        else if (hex.length() == 3)
            buffer.append(" ").append(hex);
        else
            buffer.append(hex);
    }

    private synchronized void formatLine() {
        asciiDump.insert(0, "     ");
        buffer.append(asciiDump.toString()).append(lineSeparator);
        asciiDump.delete(0, asciiDump.length());
    }

    private synchronized void formatLastLine(int len) {
        if (len != 0)
            for (int i = len; i < 14; i++)
                asciiDump.insert(0, "    ");
        formatLine();
    }

    /**
     * Call this function to write application-specific strings to the log file.
     * For example, this is a good way to mark when a set of queries start and
     * end.
     *
     * @param text
     *            The string to write to the log file.
     */
    public final synchronized void logApi(String text) {
        output.println();
        output.println(text);
        output.flush();
    }

    public final void close() {
        if (!closed) {
            output.close();
            closed = true;
        }
    }

    /**
     * Needs to close the OuputStream.
     */
    protected void finalize() {
        if (!closed)
            output.close();
    }
}
