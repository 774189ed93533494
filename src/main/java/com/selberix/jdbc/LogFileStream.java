/*
 * Writes a banner with start time and version details, then logs each sent or received message,
 * labelled with the job ID. Each message is dumped as unsigned decimal bytes, 14 per row, followed
 * by a printable-character column. The 14-byte header is logged as its own row first. Messages
 * whose header bytes 12 and 13 hold 89 and 81 are skipped. Output goes to a caller's PrintWriter
 * or to a file opened in append mode; close closes only a file it opened itself.
 */
package com.selberix.jdbc;

import com.selberix.util.VersionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * Output stream that receives debugging information.
*/
public final class LogFileStream {

    static final int LOG_RECEIVED = 0;
    static final int LOG_SENT = 1;
    private static final String lineSeparator = System.getProperty("line.separator");
    private PrintWriter output;
    private String jobID;
    private StringBuffer buffer;
    private StringBuffer asciiDump;
    private boolean closed = false;
    private boolean opened = false;

    public LogFileStream(PrintWriter pw) throws IOException {
        jobID = "-1";
        output = pw;
        buffer = new StringBuffer();
        asciiDump = new StringBuffer(20);
        dumpHeader();
    }

    public LogFileStream(String path) throws IOException {
        jobID = "-1";
        buffer = new StringBuffer();
        asciiDump = new StringBuffer(20);
        // Opens in append mode so earlier sessions stay in the file. Autoflush is on, so every
        // println is written at once.
        output = new PrintWriter(new FileOutputStream(new File(path), true), true);
        opened = true;
        dumpHeader();
    }

    public synchronized void setJobID(String j) {
        jobID = j;
    }

    public void dumpHeader() {
        output.print(lineSeparator+"=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-");
        output.print(lineSeparator+"\tStarted At:\t"+DateFormat.getDateTimeInstance().format(new Date()));
        output.print(lineSeparator+"\tDriver Name:\tcom.selberix.jdbc.CacheDriver");
        output.print(lineSeparator+"\tJar File Name:\t" + VersionInfo.getJarFileName());
        output.print(lineSeparator+"\tClient Version:\t" + VersionInfo.getClientVersion());
        output.print(lineSeparator+"\tCompiled At:\t" + VersionInfo.compiledAt());
        output.print(lineSeparator+"\tJDBC Version:\t" + VersionInfo.getJDBCVersion());
        output.print(lineSeparator+"=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-"+lineSeparator);
        output.flush();
    }

    public void dump(Object list, int offset, int type, byte[] header) {
        // Logs the list's used bytes from offset up to its current length.
        dump(((SysList)list).getBuffer(), offset, ((SysList)list).getLength() - offset, type, header);
    }

    synchronized void dump(byte[] stream, int offset, int count,
                           int type, byte[] header) {
        // The character column is cleared first, so text left from an earlier dump cannot leak
        // into this one.
        asciiDump.delete(0, asciiDump.length());
        // Without a separate header, a 14-byte sent stream starting at 0 is itself a header and
        // gets the same skip test.
        if (header != null) {
            if (header[12] == 89 && header[13] == 81)
                return;
        }
        else if (count == 14 && offset == 0 && type == LOG_SENT && stream[12] == 89 && stream[13] == 81)
            return;
        synchronized (buffer) {
            if (type == LOG_SENT) {
                buffer.append(lineSeparator).append("Sent: [Job number = ").append(jobID).append("]").append(lineSeparator);
            }
            else {
                buffer.append(lineSeparator).append("Received: [Job number = ").append(jobID).append("]").append(lineSeparator);
            }
            if (header != null) {
                for (int i=0; i<14; i++)
                    appendCurrent(header[i]);
                formatLine(0, false);
            }
            // The row breaks after every 14 bytes counted from offset. For offset 20, x is 5, so
            // the first break comes at i 33, after 14 bytes.
            int x = offset%(14) -1;
            int end = count;
            // When the array holds offset+count bytes, count is treated as a length; otherwise as
            // the end index.
            if (stream.length >= (offset + count)) {
                end += offset;
            }
            for (int i=offset; i<end; i++) {
               appendCurrent(stream[i]);
               if ((i-x)%(14) == 0) {
                  formatLine(0, false);
               }
            }
            // Pads the last row so its character column lines up with full rows; each missing byte
            // is four spaces. For 20 bytes, 20 % 14 is 6, so 8 groups of four spaces are added.
            formatLine( (14 - (end - offset)%14 ), true);
            synchronized (output) {
                output.println(buffer);
            }
            buffer.delete(0, buffer.length());
        }
        output.flush();
    }

    private synchronized void appendCurrent(byte val) {
        // Prints each byte as an unsigned value 0 to 255, right-aligned to three columns plus a
        // space, so every byte takes four characters. For example, -56 prints as 200. Only codes
        // 33 to 126 appear in the character column; a space and all other bytes show as a dot.
        if (val < 0)
            buffer.append(256 + val).append(" ");
        else if (val < 10)
            buffer.append("  ").append(val).append(" ");
        else if (val < 100)
            buffer.append(" ").append(val).append(" ");
        else
            buffer.append(val).append(" ");
        if (val > 32 && val < 127)
            asciiDump.append((char)val);
        else
            asciiDump.append(".");
    }

    /**
     * Inserts s four-space groups plus a five-space gap before the character column, then appends
     * it and clears it for the next row.
     */
    private synchronized void formatLine(int s, boolean lastRow) {
        asciiDump.insert(0, "     ");
        for (int i=0; i<s; i++)
            asciiDump.insert(0, "    ");
        if (lastRow)
            buffer.append(asciiDump.toString());
        else
            buffer.append(asciiDump.toString()).append(lineSeparator);
        asciiDump.delete(0, asciiDump.length());
    }

    public synchronized void logApi(String text) {
        output.println();
        output.println(text);
        output.flush();
    }

    public void close() {
        if (!closed) {
            // A writer given by the caller stays open for the caller's other uses.
            if (opened)
                output.close();
            else
                output.flush();
            closed = true;
        }
    }

    /**
     * Closes the writer it opened if close was never called.
     */
    protected void finalize() {
        // Only a writer this object opened from a path is closed here.
        if (!closed && opened)
            output.close();

    }
}
