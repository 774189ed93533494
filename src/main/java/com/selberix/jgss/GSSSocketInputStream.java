/*
 * Presents the unwrapped payloads of a GSSSocket's tokens as one byte stream. Each token is
 * received and unwrapped by the socket, kept in buf, and handed out across reads. offset marks the
 * next unread byte, so buf.length - offset bytes are pending.
 */
package com.selberix.jgss;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class GSSSocketInputStream extends InputStream
{
   private GSSSocket         s;
   private byte []          buf;
   private int           offset;

   public GSSSocketInputStream(GSSSocket socket)
   {
      s      = socket;
      buf    = new byte[0];
      offset = 0;
   }

   public synchronized int read() 
   throws IOException
   {
      byte[] b = new byte[1];
      if (read(b, 0, 1) == -1) {
         return -1;
      }
      // Masking gives 0 to 255, so a data byte 0xFF is not mistaken for the -1 end marker.
      return (int) b[0] & 0xff;
   }

   public synchronized int read(byte[] b) 
   throws IOException
   {
      return read(b, 0, b.length);
   }

   public synchronized int read(byte[] b, int off, int len) 
   throws IOException
   {
      if (len <= 0) {
         return 0;
      }
      int got = 0;
      if (buf.length - offset >= len) {        // sufficient
         System.arraycopy(buf, offset, b, off, len);
         offset += len;
         return len;
      }
      if (buf.length - offset > 0) {     // return remainder
         System.arraycopy(buf, 
                          offset, 
                          b, 
                          off, 
                          buf.length - offset);
         got   += buf.length - offset;
         offset = buf.length;
      }
      // The socket is not locked across the blocking read, so a write
      // or close on it does not wait until the next token arrives.
      synchronized (this) {
         // Loops while more bytes are wanted and some are already waiting, or while nothing has
         // been copied yet, so a read blocks only until some data arrives. For example, len 10
         // with 3 pending copies those 3, then a 12-byte token fills 7 and leaves 5 pending at
         // offset 7.
         while ((got < len && s.tokenAvailable()) || got == 0) {
            try {
               buf = s.receiveToken();
            } catch (EOFException e) {
               // End of stream while waiting for a token ends the read with -1.
               return -1;
            }
            if (buf.length > len - got) {
               System.arraycopy(buf, 
                                0, 
                                b, 
                                off+got, 
                                len - got);
               offset = len - got;
               return len;
            } else {
               System.arraycopy(buf, 0, b, off+got, buf.length);
               got   += buf.length;
               offset = buf.length;
            }
         }
         return got;
      }
   }
}
