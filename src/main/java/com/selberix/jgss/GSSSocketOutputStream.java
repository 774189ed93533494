package com.selberix.jgss;

import java.io.IOException;
import java.io.OutputStream;

/**
 * GSSSocketOutputStream
 * <p>
 * Collects the bytes written and sends them as one wrapped token
 * on flush (or when the buffer is full), for GSSSocketInputStream
 * to unwrap on the other side.
 */
public class GSSSocketOutputStream extends OutputStream
{
   private static final int BUF_SIZE = 32768;

   private GSSSocket         s;
   private byte []          buf;
   private int            count;

   public GSSSocketOutputStream(GSSSocket socket)
   {
      s     = socket;
      buf   = new byte[BUF_SIZE];
      count = 0;
   }

   public synchronized void write(int b) 
   throws IOException
   {
      // A full buffer is sent only when the next byte arrives. After a write, up to 32768 bytes
      // can stay unsent until flush.
      if (count == buf.length) {
         sendBuffer();
      }
      buf[count++] = (byte) b;
   }

   public synchronized void write(byte[] b, int off, int len) 
   throws IOException
   {
      // Comparing len with b.length - off avoids computing off + len, which could overflow int.
      if (off < 0 || len < 0 || len > b.length - off) {
         throw new IndexOutOfBoundsException();
      }
      while (len > 0) {
         if (count == buf.length) {
            sendBuffer();
         }
         int n = Math.min(len, buf.length - count);
         System.arraycopy(b, off, buf, count, n);
         count += n;
         off   += n;
         len   -= n;
      }
   }

   public synchronized void flush() 
   throws IOException
   {
      sendBuffer();
   }

   /**
    * An empty buffer sends nothing, so flush with no pending bytes sends no token.
    */
   private void sendBuffer() 
   throws IOException
   {
      if (count > 0) {
         s.sendToken(buf, 0, count);
         count = 0;
      }
   }
}
