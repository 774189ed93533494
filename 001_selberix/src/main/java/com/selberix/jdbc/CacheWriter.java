package com.selberix.jdbc;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

/**
 * A Writer that buffers every character in memory and sends it to the stream only on flush or close.
 */
public class CacheWriter extends Writer
{
   
   private RealStream stream;
   private char[] charArray = null;
   private long position;
   
   public CacheWriter(RealStream stream, long position) 
   {
      this.stream = stream;
      this.position = position;
   }

   public void write(char[] cbuf, int off, int len) throws IOException
   {
      if (stream.closed) {
			throw new IOException("This stream object is closed");
		}
		
      if (charArray == null)
      {
         charArray = new char[len];
         System.arraycopy(cbuf, off, charArray, 0, len);
      }
      else
      {
         // Each write copies the whole buffer again, so many small writes cost quadratic time.
         char[] newCharArray = new char[len + charArray.length];
	      System.arraycopy(charArray, 0, newCharArray, 0, charArray.length);		
	      System.arraycopy(cbuf, off, newCharArray, charArray.length, len);
	      charArray = newCharArray;
      }
   }
	
   public void flush() throws IOException 
   {  	 
      // nothing has been written yet
      if (charArray == null)
         return;
      try {
         // The characters are encoded as UTF-8, the charset the clob is read in.
         byte[] byteArray = new String(charArray).getBytes("UTF-8");
			// The buffer is not cleared here, so another flush sends the same bytes again at the
			// same position.
			stream.sendBytes(position, byteArray, 0, byteArray.length);
		} catch (SQLException ex) {
 			throw new IOException(ex.getMessage());
		}
   }
   
   public void close() throws IOException 
	{
      // text not yet flushed is sent before the stream is closed
      if (!stream.closed)
         flush();
      stream.close();
   }
}
