package com.selberix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Internal communications programming interface which transfers list of parameters (round trip ) between Java and ObjectScript.
 *
 */

public class QuickStatement {
   /**
    * Marker type. Only the single UNCHANGED_OBJECT instance is created, and writeParameters
    * recognises it by reference, so no other object is ever treated as unchanged.
    */
   private static class Unchanged {}
   
   /**
    * Provides communication between client and server for bulk operations. 
    * 
	* Bulk operation is considered as set of records to be processed; it can be performed
	* either by bulkCreate or by bulkStore methods of QuickStatement class;
	* 
	* <br>
	* BulkStream is class to collect records into a stream of records and provide
	* communication with them, it accumulates as many records as allowed by the size of stream
	* before sending them to ObjectScript.
	* 
	* @see	com.selberix.jdbc.QuickStatement#getBulkStream()
	*/
   public static class BulkStream {
      CacheConnection connection;
      int messageCount;
      int cursorNumber;

      /**
       * A messageCount of -1 means no bulk message is in progress. A header slot is reserved on
       * the outgoing wire so records can be written after it before send fills it in with
       * writeContinuationHeader.
       */
      BulkStream(CacheConnection conn, int cn) {
         this.connection = conn;
         this.cursorNumber = cn;
         messageCount = -1;
         connection.outMessage.wire.reserveHeader();
      }
      
      /**
       * Reserves the header slot again before handing out the wire, because send resets it after
       * every chunk. Records written through the returned object follow that slot.
       */
      Object getWire() {
         connection.outMessage.wire.reserveHeader();
         return connection.outMessage.wire;
      }

      /**
       * Sends one chunk of a bulk operation. The message number is taken on the first chunk and
       * reused for every continuation chunk until a chunk with done set. After that chunk it is
       * reset to -1, so the next bulk operation takes a fresh number. The last argument to
       * writeContinuationHeader is true while more chunks follow. Each chunk waits for its reply
       * before returning.
       */
      Object send(byte[] type, boolean done) throws SQLException {

         if (messageCount == -1) {
            messageCount = connection.messageCount.getCount();
         }
         connection.outMessage.wire.writeContinuationHeader(cursorNumber, type, !done);
         synchronized(connection.messageCount) {
            connection.outMessage.send(messageCount);
	        connection.inMessage.readHeader(cursorNumber, 0, 0);
         }
         if (done) messageCount = -1;
         // Clears the header after each chunk so the wire is ready for the next continuation
         // header.
         connection.outMessage.wire.resetHeader();

         // type is compared by reference, so callers must pass the
         // CacheConnection.QUICK_BULK_CREATE array itself. Only the final chunk of a bulk create
         // hands back the reply wire; every other call returns null.
         if (type == CacheConnection.QUICK_BULK_CREATE && done) {
            return connection.inMessage.wire;
         }
         
         return null;
      }
   }

   /**
    * Class to provide association between child table row ID and child table row data items. 
    * 
	* This class is used in result of getListOfDatatypesAsChildTable(), etc. methods.
	* 
	* @see	com.selberix.jdbc.QuickStatement#getListOfDatatypesAsChildTable(String, String, Object, int, int, int)
	* @see	com.selberix.jdbc.QuickStatement#getArrayOfDatatypesAsChildTable(String, String, Object, int, int, int, int)
	* @see	com.selberix.jdbc.QuickStatement#getListOfReferencesAsChildTable(String, String, Object, int, int, int)
	* @see	com.selberix.jdbc.QuickStatement#getArrayOfReferencesAsChildTable(String, String, Object, int, int, int, int)
	*/
   public static class ChildTableRow {
	   /**
	    * Contains the row ID value. 
	    */
	  public Object id;
	  /**
	    * Contains the data item as the part of the array or list. 
	    */
	  public Object data;
      ChildTableRow(Object i, Object d) {
         id = i;
         data = d;
      }
   }
   
   /**
    * Types 0 and 1 are passed on as the stream kind to RealStream.sendStream and CacheInputStream.
    * The reference types are handled in writeParameters, and READER only in setReader.
    */
   private static class Wrapper {
      static final int CHARACTER_STREAM = 0;
      static final int BINARY_STREAM = 1;
      static final int ARRAY_OF_REFERENCES = 2;
      static final int MAP_OF_REFERENCES = 3;
      static final int READER = 101;
      
      int type;
      Object obj;


      Wrapper(Object o, int t) {
         obj = o;
         type = t;
      }
   }

   /**
     * Could be used to send information about entity's attribute by using QuickStatement
     * that this attribute has not been updated and its old value should be retained.
     */
   public static final Unchanged UNCHANGED_OBJECT = new Unchanged();
   private CacheConnection connection;
   private int cursorNumber;

   /**
    * Each statement takes the next cursor number from the connection. Every request it sends and
    * every reply it waits for are tagged with that number, and BulkStream objects from
    * getBulkStream share it.
    */
   QuickStatement(CacheConnection conn) throws SQLException {
	   connection = conn;
	   cursorNumber= ++connection.nextServerCursorNumber;
   }

   /**
     * Creates internal object for binary stream to be inserted in a parameters list.
     */
   public final Wrapper wrapBinaryStream(InputStream is) {
      // Wrappers are only interpreted by the Vector-based methods, through writeStreamParameters
      // and writeParameters. The SysList overloads append an encoded list and cannot carry them.
      return new Wrapper(is, Wrapper.BINARY_STREAM);
   }

   /**
     * Creates internal object for character stream to be inserted in a parameters list.
     */
   public final Wrapper wrapCharacterStream(InputStream is) {
      return new Wrapper(is, Wrapper.CHARACTER_STREAM);
   }

   /**
     * Creates internal object for unicode stream to be inserted in a parameters list.
     */
   public final Wrapper wrapReader(Reader r) {
      return new Wrapper(r, Wrapper.READER);
   }

   /**
     * Creates internal object for HashMap to store list of references in a parameters list.
     */
   public final Wrapper wrapHashMapOfReferences(HashMap m) {
      return new Wrapper(m, Wrapper.MAP_OF_REFERENCES);
   }

   /**
     * Creates internal object for ArrayList to store list of references in a parameters list.
     */
   public final Wrapper wrapArrayListOfReferences(ArrayList a) {
      return new Wrapper(a, Wrapper.ARRAY_OF_REFERENCES);
   }

   /**
   	* Loads data from a row in the database by its row ID.
   	*
   	* @param 	schema				An internal serial physical design (SPD) allocated value of the class.
   								It is a writeable property, which contains the PROJECT ID, written as a string.
   	* @param	table				SQL_name attribute of a table.
   	* @param	rowID				Value of row's IDKEY or number field,
   								so users controls the subscript of a record they load.
   	* @param nolock				This parameter can contain a value of 0, 1, 2, and 3.
   								If its value is 1, load no locks.
   								If its value is 0, we use default locking that was given in 
   								compiler. If its value is 2 and if the default recovery 
   								option is set to true, then we load into recoverable memory;
   								if its value is 3, we freeze records in recoverable memory.
    * @return        Object representing object with corresponding rowID or null if there is no such object.
   	* @throws	SQLException
   	*
   	*/
   public synchronized Object load(String schema, String table, Object rowID, int nolock) throws SQLException {
      // Holding the connection's messageCount lock from the first write until the reply header is
      // read keeps other statements on the same connection, which take the same lock, from writing
      // into the shared outgoing wire in between. The server reads the fields in this order:
      // schema, table, row ID, lock mode. A readHeader result of 100 means no such row and yields
      // null.
      synchronized(connection.messageCount) {
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_LOAD);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);
          connection.outMessage.wire.setParameter(rowID);
          connection.outMessage.wire.set(nolock);
	      connection.outMessage.send(connection.messageCount.getCount());
	      // getWire() is returned here, whereas bulkStore and loadChildTable return the incoming
	      // wire field itself.
	      if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) return null;
 	      return connection.inMessage.wire.getWire();
      }
   }

   public synchronized Object bulkLoad(String schema, String table, Object rowIDs, int nolock) throws SQLException {
      synchronized(connection.messageCount) {
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_BULK_LOAD);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);  
          connection.outMessage.wire.set((SysList)rowIDs);
          connection.outMessage.wire.set(nolock);
          connection.outMessage.send(connection.messageCount.getCount());
          if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) return null;
          return connection.inMessage.wire.getWire();
       }
  }

   /**
   	* Stores data to a row in the database by its row ID.
   	*
   	* @param 	schema				An internal serial physical design (SPD) allocated value of the class.
   								It is a writeable property, which contains the PROJECT ID, written as a string.
   	* @param	table				SQL_name attribute of a table.
   	* @param	rowID				Value of row's IDKEY or number field,
   								so users controls the subscript of a record they load.
   	* @param	parameters		Represents the list of values, in which
   								parameters to store were collected.
   	* @param nolock				This parameter can contain a value of 0, 1, 2, and 3.
   								If its value is 1, load no locks.
   								If its value is 0, we use default locking that was given in 
   								compiler. If its value is 2 and if the default recovery 
   								option is set to true, then we load into recoverable memory;
   								if its value is 3, we freeze records in recoverable memory.
   	* @throws	SQLException
   	*
   	*/
   public synchronized void store(String schema, String table, Object rowID, Vector<Object> parameters, int nolock) throws SQLException {
      synchronized(connection.messageCount) {
          // Streams go out first, through the same connection, before writeHeader starts this
          // request on the outgoing wire. writeParameters then finds the uploaded values in the
          // vector instead of the stream wrappers.
          writeStreamParameters(parameters);
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_STORE);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);
          connection.outMessage.wire.setParameter(rowID);
          connection.outMessage.wire.set(nolock);
          writeParameters(parameters);
	      connection.outMessage.send(connection.messageCount.getCount());
	      // A missing row is an error here, while load returns null for the same 100 result.
	      if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) throw new SQLException("Row not found");
      }
   }

   /**
    * parameters must be an encoded SysList; anything else fails with ClassCastException. It is
    * appended as is, without the element count that writeParameters writes.
    */
   public synchronized void store(String schema, String table, Object rowID, Object parameters, int nolock) throws SQLException {
      synchronized(connection.messageCount) {
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_STORE);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);
          connection.outMessage.wire.setParameter(rowID);
          connection.outMessage.wire.set(nolock);
          connection.outMessage.wire.append((SysList)parameters);
	      connection.outMessage.send(connection.messageCount.getCount());
	      if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) throw new SQLException("Row not found");
     }
   }

   /**
    * No row-not-found result is checked, and the lock mode comes before the appended SysList of
    * records. The reply wire is returned undecoded.
    */
   public synchronized Object bulkStore(String schema, String table, Object parameters, int nolock) throws SQLException {
      synchronized(connection.messageCount) {
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_BULK_STORE);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);  
          connection.outMessage.wire.set(nolock);
          connection.outMessage.wire.append((SysList)parameters);
          connection.outMessage.send(connection.messageCount.getCount());
          connection.inMessage.readHeader(cursorNumber, 0, 0);
          return connection.inMessage.wire;
       }
   }

   /**
    * Same layout as bulkStore under a different request code.
    */
   public synchronized Object bulkSaveByPK(String schema, String table, Object parameters, int nolock) throws SQLException {
      synchronized(connection.messageCount) {
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_BULK_SAVE_BY_PK);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);  
          connection.outMessage.wire.set(nolock);
          connection.outMessage.wire.append((SysList)parameters);
          connection.outMessage.send(connection.messageCount.getCount());
          connection.inMessage.readHeader(cursorNumber, 0, 0);
          return connection.inMessage.wire;
      }
   }

   		
   /**
    * The new row ID is read from the reply and decoded with rowIDType through getObject.
    */
   public synchronized Object create(String schema, String table, int rowIDType, Vector<Object> parameters, int nolock) throws SQLException {
      synchronized(connection.messageCount) {
        writeStreamParameters(parameters);
        connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CREATE);
        connection.outMessage.wire.set(schema);
        connection.outMessage.wire.set(table);
        connection.outMessage.wire.set(nolock);
        writeParameters(parameters);
		  connection.outMessage.send(connection.messageCount.getCount());
		  connection.inMessage.readHeader(cursorNumber, 0, 0);
      return getObject(connection.inMessage.wire, rowIDType);
      }
   }

   public synchronized Object create(String schema, String table, int rowIDType, Object parameters, int nolock) throws SQLException {
      synchronized(connection.messageCount) {
    	  connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CREATE);
    	  connection.outMessage.wire.set(schema);
    	  connection.outMessage.wire.set(table);
    	  connection.outMessage.wire.set(nolock);
    	  connection.outMessage.wire.append((SysList)parameters);
    	  connection.outMessage.send(connection.messageCount.getCount());
    	  connection.inMessage.readHeader(cursorNumber, 0, 0);
      return getObject(connection.inMessage.wire, rowIDType);
      }
   }

   /**
    * Accepts either a raw SysList, appended as is, or a Batch, sent as its record counter followed
    * by its record list. A null parameters matches neither test and fails at getClass() with
    * NullPointerException.
    */
   public synchronized Object bulkCreate(String schema, String table, int rowIDType, Object parameters, int nolock) throws SQLException {
      synchronized(connection.messageCount) {
    	  connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_BULK_CREATE);
    	  connection.outMessage.wire.set(schema);
    	  connection.outMessage.wire.set(table);
    	  connection.outMessage.wire.set(nolock);
    	  if (parameters instanceof SysList) {
    		  connection.outMessage.wire.append((SysList)parameters);
    	  } else if (parameters instanceof Batch) {    		  
    		  connection.outMessage.wire.set(((Batch)parameters).counter);
    		  connection.outMessage.wire.append(((Batch)parameters).list);
    	  } else throw new SQLException("Unsupported type for batch parameters: "+parameters.getClass().getName());
    	  connection.outMessage.send(connection.messageCount.getCount());
    	  connection.inMessage.readHeader(cursorNumber, 0, 0);
    	  return connection.inMessage.wire;
      }
   }
   		
   /**
   	* Removes data from a row in the database by its row ID.
    * 
   	* @param 	schema				An internal serial physical design (SPD) allocated value of the class.
   								It is a writable property, which contains the PROJECT ID, written as a string.
   	* @param	table				SQL_name attribute of a table.
   	* @param	rowID				Value of row's IDKEY or number field,
   								so users controls the subscript of a record they load.
   	* @param nolock				This parameter can contain a value of 0, 1, 2, and 3.
   								If its value is 1, load no locks.
   								If its value is 0, we use default locking that was given in 
   								compiler. If its value is 2 and if the default recovery 
   								option is set to true, then we load into recoverable memory;
   								if its value is 3, we freeze records in recoverable memory.
   	* @throws	SQLException
   	*
   	*/
   public synchronized void remove(String schema, String table, Object rowID, int nolock) throws SQLException {
      synchronized(connection.messageCount) {
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_REMOVE);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);
          connection.outMessage.wire.setParameter(rowID);
          connection.outMessage.wire.set(nolock);
          connection.outMessage.send(connection.messageCount.getCount());
          // A missing row is reported as an SQLException.
          if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) throw new SQLException("Row not found");
      }
   }

   /**
     * Adds data to the child table.
     * 
   	 * @param 	schema				An internal serial physical design (SPD) allocated value of the class.
   								It is a writable property, which contains the PROJECT ID, written as a string.
   	 * @param	table				SQL_name attribute of a table.
   	 * @param	parentID			Value of row's IDKEY or number field in the parent table.
   	 * @param parameters			Values of the child row, collected as Vector<Object>.
   	 * @param nolock				This parameter can contain a value of 0, 1, 2, and 3.
   								If its value is 1, load no locks.
   								If its value is 0, we use default locking that was given in 
   								compiler. If its value is 2 and if the default recovery 
   								option is set to true, then we load into recoverable memory;
   								if its value is 3, we freeze records in recoverable memory.
   	 *
        * 
   	 * @throws	SQLException
   	 *
      */
   public synchronized Object childTableRowInsert(String schema, String table, int childTableRowIDType, Object parentID, Vector<Object> parameters, int nolock) throws SQLException {
      synchronized(connection.messageCount) {
    	  // Same stream upload step as store. parentID takes the place of the row ID, and the
    	  // returned child row ID is decoded with childTableRowIDType.
    	  writeStreamParameters(parameters);
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_CREATE);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);
          connection.outMessage.wire.setParameter(parentID);
          connection.outMessage.wire.set(nolock);
          writeParameters(parameters);
		      connection.outMessage.send(connection.messageCount.getCount());
          connection.inMessage.readHeader(cursorNumber, 0,0);
          return getObject(connection.inMessage.wire, childTableRowIDType);
      }
    }

   /**
     * Adds data to the child table.
     * 
   	 * @param 	schema				An internal serial physical design (SPD) allocated value of the class.
   								It is a writable property, which contains the PROJECT ID, written as a string.
   	 * @param	table				SQL_name attribute of a table.
   	 * @param	parentID			Value of row's IDKEY or number field in the parent table.
   	 * @param parameters			Values of the child row, collected as SysList.
   	 * @param nolock				This parameter can contain a value of 0, 1, 2, and 3.
   								If its value is 1, load no locks.
   								If its value is 0, we use default locking that was given in 
   								compiler. If its value is 2 and if the default recovery 
   								option is set to true, then we load into recoverable memory;
   								if its value is 3, we freeze records in recoverable memory.
   	 *
   	 * @throws	SQLException
   	 *
      */
   public synchronized Object childTableRowInsert(String schema, String table, int childTableRowIDType, Object parentID, Object parameters, int nolock) throws SQLException {
       synchronized(connection.messageCount) {
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_CREATE);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);
          connection.outMessage.wire.setParameter(parentID);
          connection.outMessage.wire.set(nolock);
          connection.outMessage.wire.append((SysList)parameters);
		      connection.outMessage.send(connection.messageCount.getCount());
          connection.inMessage.readHeader(cursorNumber, 0, 0);
    	    return getObject(connection.inMessage.wire, childTableRowIDType);
      }
   }
   		
   /**
     * Removes all rows from child table.
     * 
   	 * @param 	schema				An internal serial physical design (SPD) allocated value of the class.
   								It is a writeable property, which contains the PROJECT ID, written as a string.
   	 * @param	table				SQL_name attribute of a table.
   	 * @param	parentID			Value of row's IDKEY or number field in the parent table.
   	 * @param nolock				This parameter can contain a value of 0, 1, 2, and 3.
   								If its value is 1, load no locks.
   								If its value is 0, we use default locking that was given in 
   								compiler. If its value is 2 and if the default recovery 
   								option is set to true, then we load into recoverable memory;
   								if its value is 3, we freeze records in recoverable memory.
   	 *
   	 * @throws	SQLException
   	 *
       */
   public synchronized void removeChildTable(String schema, String table, Object parentID, int nolock) throws SQLException {
      // No row-not-found check is made; the reply is read but nothing from it is returned.
      synchronized(connection.messageCount) {
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_REMOVE);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);
          connection.outMessage.wire.setParameter(parentID);
          connection.outMessage.wire.set(nolock);
		      connection.outMessage.send(connection.messageCount.getCount());
          connection.inMessage.readHeader(cursorNumber, 0, 0);
      }
   }
   
   /**
    * Writes the element count and then one entry per element, so the server can split the flat
    * parameter list. Stream and reader wrappers must already have been replaced by
    * writeStreamParameters. The order of the tests matters. UNCHANGED_OBJECT is matched by
    * identity first and goes out as an undefined value. A bare ArrayList or HashMap is sent as
    * datatypes; only one wrapped by wrapArrayListOfReferences or wrapHashMapOfReferences is sent
    * as references.
    */
   private synchronized void writeParameters(Vector parameters) throws SQLException {
      synchronized(connection.messageCount) {
          int count = parameters.size();
          connection.outMessage.wire.set(count);
          for (int i = 0; i < count; i++){
             Object x = parameters.elementAt(i);
             if (x == UNCHANGED_OBJECT) {
                connection.outMessage.wire.setUndefined();
             } else if (x instanceof ArrayList) {
                SysListProxy.setListOfDatatypes(connection.outMessage.wire, (ArrayList)x);
                
             } else if (x instanceof HashMap) {
                SysListProxy.setMapOfDatatypes(connection.outMessage.wire, (HashMap)x);

             } else if (x instanceof SysList) {
                connection.outMessage.wire.set((SysList)x);
   
             } else if (x instanceof Wrapper) {
                if (((Wrapper)x).type == Wrapper.ARRAY_OF_REFERENCES) {
                   SysListProxy.setListOfReferences(connection.outMessage.wire, (ArrayList)((Wrapper)x).obj);
                } else if (((Wrapper)x).type == Wrapper.MAP_OF_REFERENCES) {
                   SysListProxy.setMapOfReferences(connection.outMessage.wire, (HashMap)((Wrapper)x).obj);
                }
                
             } else {
                connection.outMessage.wire.setParameter(x);
             }
          }
      }
   }

   /**
    * Uploads every stream and reader parameter before the request itself is built. Each such
    * wrapper is replaced in the caller's vector, in place and at the same index, by the value the
    * upload returns, or by null when the wrapped stream is null. Callers therefore see their
    * vector changed after the call. Wrappers of reference collections are left for
    * writeParameters.
    */
   private synchronized void writeStreamParameters(Vector<Object> parameters) throws SQLException {
      for (int i = 0; i < parameters.size(); i++) {
        Object x = parameters.elementAt(i);
        if (x instanceof Wrapper) {
          if ((((Wrapper)x).type == Wrapper.CHARACTER_STREAM) ||
              (((Wrapper)x).type == Wrapper.BINARY_STREAM)) {
         	parameters.setElementAt(setStream((Wrapper)parameters.elementAt(i)),i);
          } else if (((Wrapper)x).type == Wrapper.READER) {
        	parameters.setElementAt(setReader((Wrapper)parameters.elementAt(i)),i);
          }
        } 
      }
   }
   		
   /**
     * Gets list of child rows from a child table by parent's row ID.
      * 
   	 * @param 	schema				An internal serial physical design (SPD) allocated value of the class.
   								It is a writable property, which contains the PROJECT ID, written as a string.
   	 * @param	table				SQL_name attribute of a table.
   	 * @param	parentId			Value of row's IDKEY or number field in the parent table.
   	 * @param 	id_type				first SQLType.
   	 * @param 	value_type			second SQLType.
   	 * @param nolock				This parameter can contain a value of 0, 1, 2, and 3.
   								If its value is 1, load no locks.
   								If its value is 0, we use default locking that was given in 
   								compiler. If its value is 2 and if the default recovery 
   								option is set to true, then we load into recoverable memory;
   								if its value is 3, we freeze records in recoverable memory.
   	 *
   	 * @throws	SQLException
   	 *
    */
   public final ArrayList getListOfDatatypesAsChildTable(String schema, String table, Object parentId, int id_type, int value_type, int nolock) throws SQLException {
      return getListAsChildTable(schema, table, parentId, id_type, value_type, nolock);
   }

   /**
   	* Gets child rows from a child table by parent's row ID.
   	*
   	* @return	java.util.HashMap
   	*
   	* @param 	schema				An internal serial physical design (SPD) allocated value of the class.
   								It is a writable property, which contains the PROJECT ID, written as a string.
   	* @param	table				SQL_name attribute of a table.
   	* @param	parentId			Value of row's IDKEY or number field in the parent table.
   	* @param	id_type				first SQLType.
   	* @param	key_type			second SQLType.
   	* @param	value_type			third SQLType.
   	* @param nolock				This parameter can contain a value of 0, 1, 2, and 3.
   								If its value is 1, load no locks.
   								If its value is 0, we use default locking that was given in 
   								compiler. If its value is 2 and if the default recovery 
   								option is set to true, then we load into recoverable memory;
   								if its value is 3, we freeze records in recoverable memory.
   	*
   	* @throws	SQLException
   	*
   	*/
   public final HashMap getArrayOfDatatypesAsChildTable(String schema, String table, Object parentId, int id_type, int key_type, int value_type, int nolock) throws SQLException {
      return getArrayAsChildTable(schema, table, parentId, id_type, key_type, value_type, nolock);
   }

   /**
   	* Gets the list of references, encapsulated as ArrayList, from the
   	* child table by parent's row ID.
   	*
   	* @return	java.util.ArrayList
   	*
   	* @param 	schema				An internal serial physical design (SPD) allocated value of the class.
   								It is a writable property, which contains the PROJECT ID, written as a string.
   	* @param	table				SQL_name attribute of a table.
   	* @param	parentId			Value of row's IDKEY or number field in the parent table.
   	* @param	id_type				first SQLType.
   	* @param	reference_type		second SQLType.
   	* @param nolock				This parameter can contain a value of 0, 1, 2, and 3.
   								If its value is 1, load no locks.
   								If its value is 0, we use default locking that was given in 
   								compiler. If its value is 2 and if the default recovery 
   								option is set to true, then we load into recoverable memory;
   								if its value is 3, we freeze records in recoverable memory.
   	* 
   	* @throws	SQLException
   	*
   	*/
   public final ArrayList getListOfReferencesAsChildTable(String schema, String table, Object parentId, int id_type, int reference_type, int nolock) throws SQLException {
      return getListAsChildTable(schema, table, parentId, id_type, reference_type, nolock);
   }

   /**
   	* Gets the list of need references from the child table by parent's row ID.
   	*
   	* @return	java.util.HashMap
   	*
   	* @param 	schema				An internal serial physical design (SPD) allocated value of the class.
   								It is a writable property, which contains the PROJECT ID, written as a string.
   	* @param	table				SQL_name attribute of a table.
   	* @param	parentId			Value of row's IDKEY or number field in the parent table.
   	* @param	id_type				first SQLType.
   	* @param	key_type			second SQLType.
   	* @param	reference_type		third SQLType.
   	* @param nolock				This parameter can contain a value of 0, 1, 2, and 3.
   								If its value is 1, load no locks.
   								If its value is 0, we use default locking that was given in 
   								compiler. If its value is 2 and if the default recovery 
   								option is set to true, then we load into recoverable memory;
   								if its value is 3, we freeze records in recoverable memory.
   	*
   	* @throws	SQLException
   	*
   	*/
   public HashMap getArrayOfReferencesAsChildTable(String schema, String table, Object parentId, int id_type, int key_type, int reference_type, int nolock) throws SQLException {
      return getArrayAsChildTable(schema, table, parentId, id_type, key_type, reference_type, nolock);
   }

   /**
    * Each row of the reply is a nested list read in the order id, value, key. getObject consumes
    * items in sequence, so reordering these calls changes which field lands where. A later row
    * with an equal key replaces an earlier one. The loop ends only when getListEx raises
    * SysList.NoMoreDataException. A 100 reply gives an empty map.
    */
   private synchronized HashMap<Object, ChildTableRow> getArrayAsChildTable(String schema, String table, Object parentId, int id_type, int key_type, int value_type, int nolock) throws SQLException {
         HashMap<Object, ChildTableRow> hashMap  = new HashMap<Object, ChildTableRow>();
         SysList list = loadChildTable(schema, table, parentId, nolock);
         
         if (list == null) return hashMap;

         try {
	         while (true) {
	            SysList temp = list.getListEx();
	            
	            Object id = getObject(temp, id_type);
	            Object value = getObject(temp, value_type);
	            hashMap.put(getObject(temp, key_type), new ChildTableRow(id, value));
	         }
         } catch (SysList.NoMoreDataException e){
        	 return hashMap;
         }
   }

   /**
    * Each row is a nested list read as id, then value. A 100 reply gives an empty list rather than
    * null.
    */
   private synchronized ArrayList<ChildTableRow> getListAsChildTable(String schema, String table, Object parentId, int id_type, int value_type, int nolock) throws SQLException {
         ArrayList<ChildTableRow> array = new ArrayList<ChildTableRow>();
         SysList list = loadChildTable(schema, table, parentId, nolock);
         
         if (list == null) return array;
         
         try{
	         while (true) {
	            SysList temp = list.getListEx();
	       	    array.add(new ChildTableRow(getObject(temp, id_type), getObject(temp, value_type)));
	         }
         } catch (SysList.NoMoreDataException e) {
        	 return array;
         }
    }

   /**
     * Gets the list of rows contained in a child table from their initial parentObject.
     * 
   	 * @param 	schema				An internal serial physical design (SPD) allocated value of the class.
   								It is a writable property, which contains the PROJECT ID, written as a string.
   	 * @param	table				SQL_name attribute of a table.
   	 * @param	parentId			Value of row in the parent table of child table.
   	 * @param 	id_type				SQLType.
   	 * @param nolock				This parameter can contain a value of 0, 1, 2, and 3.
   								If its value is 1, load no locks.
   								If its value is 0, we use default locking that was given in 
   								compiler. If its value is 2 and if the default recovery 
   								option is set to true, then we load into recoverable memory;
   								if its value is 3, we freeze records in recoverable memory.
   	 *
   	 * @throws	SQLException
   	 *
     */
   public synchronized ArrayList<ChildTableRow> getListOfSerialsAsChildTable(String schema, String table, Object parentId, int id_type, int nolock) throws SQLException {
         // data is the row's nested list itself, already read past the id, so the caller decodes
         // the remaining fields from it.
         ArrayList<ChildTableRow> array = new ArrayList<ChildTableRow>();
         SysList list = loadChildTable(schema, table, parentId, nolock);
         if (list == null) return array;
         
         try {
         
	         while (true) {
	            SysList temp = list.getListEx();
	       	    
	       	    Object id = getObject(temp, id_type);
	       	    array.add(new ChildTableRow(id, temp));
	         }
         } catch (SysList.NoMoreDataException e) {
        	 return array;
         }
    }

   /**
   	* Gets the array of rows contained in a child table from their initial parentObject.
   	*
   	* @return	java.util.HashMap
   	*
   	* @param 	schema				An internal serial physical design (SPD) allocated value of the class.
   								It is a writable property, which contains the PROJECT ID, written as a string.
   	* @param	table				SQL_name attribute of a table.
   	* @param	parentId			Value of row in the parent table of child table.
   	* @param 	id_type				first SQLType.
   	* @param	key_type			second SQLType.
   	* @param nolock				This parameter can contain a value of 0, 1, 2, and 3.
   								If its value is 1, load no locks.
   								If its value is 0, we use default locking that was given in 
   								compiler. If its value is 2 and if the default recovery 
   								option is set to true, then we load into recoverable memory;
   								if its value is 3, we freeze records in recoverable memory.
   	* @throws	SQLException
   	*
   	*/
   public synchronized HashMap<Object, ChildTableRow> getArrayOfSerialsAsChildTable(String schema, String table, Object parentId, int id_type, int key_type, int nolock) throws SQLException {
         // The row list is read as id, then key; data is the rest of that row list. A later row
         // with an equal key replaces an earlier one.
         HashMap<Object, ChildTableRow> hashMap  = new HashMap<Object, ChildTableRow>();
         SysList list = loadChildTable(schema, table, parentId, nolock);
         if (list == null) return hashMap;
         
         try {
	         while (true) {
	            SysList temp = list.getListEx();
	       	    
	       	    Object id = getObject(temp, id_type);
	            hashMap.put(getObject(temp, key_type), new ChildTableRow(id, temp));
	         }
	          
         } catch (SysList.NoMoreDataException e) {
        	 return hashMap;
         }
    }

   /**
   	* Gets the list as an ArrayList of references.
   	*
   	* @return	java.util.ArrayList<Object>
   	*
   	* @param inList				List to get the references from, an instance of SysList.
   	* @param type				SQLType.
   	*
   	* @throws	SQLException
   	*
   	*/
   public static final ArrayList<Object> getListOfReferences(Object inList, int type) throws SQLException {
         // getList() steps into the nested list. Each element there is itself a list whose first
         // item is the reference.
         SysList list = ((SysList)inList).getList(); 
         ArrayList<Object> array = new ArrayList<Object>();
         
         try{
         
	         while (true) {
	        	 SysList temp = list.getListEx();
	         	 array.add(getObject(temp, type));
	         }
	         
         } catch (SysList.NoMoreDataException e){
        	 return array;
         }

    }

   /**
     * Gets the array of references from the Object list.
     * 
   	 * @param 	inList				List to get the references from, an instance of SysList.
   	 * @param 	type				First SQLType.
   	 * @param 	key_type			second SQLType.
   	 *
   	 * @throws	SQLException
   	 *
   	 */
   public static final HashMap<Object, Object> getArrayOfReferences(Object inList, int type, int key_type) throws SQLException {
      // Each entry is a list holding the key, then a further nested list with the referenced
      // value. Equal keys overwrite earlier entries.
      SysList list = ((SysList)inList).getList();  
      HashMap<Object, Object> hashMap  = new HashMap<Object, Object>();
      try {
         while (true) {
           SysList temp = list.getListEx();
         
           Object key = getObject(temp, key_type);
           SysList temp2 = temp.getListEx();
  	         hashMap.put(key, getObject(temp2, type));
         }
      } catch (SysList.NoMoreDataException e) {
     	 return hashMap;
      }
   }

   /**
    * Returns null when the server answers 100, which the callers turn into an empty collection.
    */
   private synchronized SysList loadChildTable(String schema, String childTable, Object parentID, int nolock) throws SQLException {
      synchronized(connection.messageCount) {
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_LOAD);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(childTable);
          connection.outMessage.wire.setParameter(parentID);  
          connection.outMessage.wire.set(nolock);
	      connection.outMessage.send(connection.messageCount.getCount());
	      if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) return null;
	      return connection.inMessage.wire;
      }
   }

   /**
   	* Gets a list of sysList.
   	*
   	* @return	SysList
   	*
   	* @param	list				SysList to read from; the elements of an SysList are not uniform in type.  
   								It provides methods for converting the next item in list to various datatypes, 
   								such as getString(), getInteger().
   	*
   	* @throws	SQLException
   	*
   	*/
   public static final SysList getSysList(Object list) throws SQLException {
      return ((SysList)list).getList();
   }

   /**
   	* Gets a string.
   	*
   	* @return	string value of next item in a list.
   	*
   	* @param	list				SysList to read from; the elements of an SysList are not uniform in type.  
   								It provides methods for converting the next item in list to various datatypes, 
   								such as getString(), getInteger().
   	*
   	* @throws	SQLException
   	*
   	*/
   public static final String getString(Object list) throws SQLException {
      return ((SysList)list).getString();
   }

   /**
   	* Gets bytes.
   	*
   	* @return	byte array value of next item in a list.
   	*
   	* @param	list				SysList to read from; the elements of an SysList are not uniform in type.  
   								It provides methods for converting the next item in list to various datatypes, 
   								such as getString(), getInteger().
   	*
   	* @throws	SQLException
   	*
   	*/
   public static final byte[] getByte(Object list) throws SQLException {
      return ((SysList)list).getByte();
   }

   /**
   	* Gets short.
   	*
   	* @return	short value of next item in a list.
   	*
   	* @param	list				SysList to read from; the elements of an SysList are not uniform in type.  
   								It provides methods for converting the next item in list to various datatypes, 
   								such as getString(), getInteger().
   	*
   	* @throws	SQLException
   	*
   	*/
   public static final Short getShort(Object list) throws SQLException {
      return ((SysList)list).getShortWrapper();
   }

   /**
   	* Gets long.
   	*
   	* @return	long value of next item in a list.
   	*
   	* @param	list				SysList to read from; the elements of an SysList are not uniform in type.  
   								It provides methods for converting the next item in list to various datatypes, 
   								such as getString(), getInteger().
   	*
   	* @throws	SQLException
   	*
   	*/
   public static final Long getLong(Object list) throws SQLException {
      return ((SysList)list).getLongWrapper();
   }

   /**
   	* Gets integer.
   	*
   	* @return	an integer of next item in a list.
   	*
   	* @param	list				SysList to read from; the elements of an SysList are not uniform in type.  
   								It provides methods for converting the next item in list to various datatypes, 
   								such as getString(), getInteger().
   	*
   	* @throws	SQLException
   	*
        */
   public static final Integer getInteger(Object list) throws SQLException {
      return ((SysList)list).getIntegerWrapper();
   }

   /**
   	* Gets big decimal.
   	*
   	* @return	BigDecimal value of next item in a list.
   	*
   	* @param	list				SysList to read from; the elements of an SysList are not uniform in type.  
   								It provides methods for converting the next item in list to various datatypes, 
   								such as getString(), getInteger().
   	*
   	* @throws	SQLException
   	*
   	*/
   public static final BigDecimal getBigDecimal(Object list) throws SQLException {
      return ((SysList)list).getBigDecimal();
   }

   /**
   	* Gets double.
   	*
   	* @return	double value of next item in a list.
   	*
   	* @param	list				SysList to read from; the elements of an SysList are not uniform in type.  
   								It provides methods for converting the next item in list to various datatypes, 
   								such as getString(), getInteger().
   	*
   	* @throws	SQLException
   	*
   	*/
   public static final Double getDouble(Object list) throws SQLException {
      return ((SysList)list).getDoubleWrapper();
   }

   /**
   	* Gets Boolean.
   	*
   	* @return	Boolean value of next item in a list.
   	*
   	* @param	list				SysList to read from; the elements of an SysList are not uniform in type.  
   								It provides methods for converting the next item in list to various datatypes, 
   								such as getString(), getInteger().
   	*
   	* @throws	SQLException
   	*
   	*/
   public static final Boolean getBoolean(Object list) throws SQLException {
      return ((SysList)list).getBooleanWrapper();
   }

   /**
   	* Gets date.
   	*
   	* @return	a date value of next item in a list.
   	*
   	* @param	list				SysList to read from; the elements of an SysList are not uniform in type.  
   								It provides methods for converting the next item in list to various datatypes, 
   								such as getString(), getInteger().
   	*
   	* @throws	SQLException
   	*
   	*/
   public static final Date getDate(Object list) throws SQLException {
      return ((SysList)list).getDate();
   }

   /**
   	* Gets time.
   	*
   	* @return	a time value of next item in a list.
   	*
   	* @param	list				SysList to read from; the elements of an SysList are not uniform in type.  
   								It provides methods for converting the next item in list to various datatypes, 
   								such as getString(), getInteger().
   	*
   	* @throws	SQLException
   	*
   	*/
   public static final Time getTime(Object list) throws SQLException {
      return ((SysList)list).getTime();
   }
   
   /**
   	* Gets timestamp.
   	*
   	* @return	a timestamp value of next Object in a list.
   	*
   	* @param	list				SysList to read from; the elements of an SysList are not uniform in type.  
   								It provides methods for converting the next item in list to various datatypes, 
   								such as getString(), getInteger().
   	*
   	* @throws	SQLException
   	*
   	*/
   public static final Timestamp getTimestamp(Object list) throws SQLException {
      return ((SysList)list).getTimestamp();
   }

   /**
   	* Gets character stream.
   	*
   	* @return	a character stream value of next item in a list.
   	*
   	* @param	list				SysList to read from; the elements of an SysList are not uniform in type.  
   								It provides methods for converting the next item in list to various datatypes, 
   								such as getString(), getInteger().
   	*
   	* @throws	SQLException
   	*
   	*/
   public final CacheInputStream getCharacterStream(Object list) throws SQLException {
        // The list holds a stream OID string. A null OID, or a stream that reports itself as null,
        // gives null rather than an empty stream.
        String oid = ((SysList)list).getString();
        if (oid == null) return null;
 		CacheInputStream x = new CacheInputStream(connection,oid,cursorNumber,Wrapper.CHARACTER_STREAM,Types.LONGVARCHAR,0);
 		if (x.isNull()) return null;
  		return x;
   }

   /**
   	* Gets binary stream.
   	*
   	* @return	a binary stream value of next item in a list.
   	*
   	* @param	list				SysList to read from; the elements of an SysList are not uniform in type.  
   								It provides methods for converting the next item in list to various datatypes, 
   								such as getString(), getInteger().
   	*
   	* @throws	SQLException
   	*
   	*/
   public final CacheInputStream getBinaryStream(Object list) throws SQLException {
        String oid = ((SysList)list).getString();
        if (oid == null) return null;
 		CacheInputStream x = new CacheInputStream(connection,oid,cursorNumber,Wrapper.BINARY_STREAM,Types.LONGVARBINARY,0);
 		if (x.isNull()) return null;
  		return x;
   }

   /**
   	* Gets reader.
   	*
   	* @return		CacheReader
   	*
   	* @param	list				SysList to read from; the elements of an SysList are not uniform in type.  
   								It provides methods for converting the next item in list to various datatypes, 
   								such as getString(), getInteger().
   	*
   	* @throws		SQLException
   	*
   	*/
   public final CacheReader getReader(Object list) throws SQLException {
        String oid = ((SysList)list).getString();
        if (oid == null) return null;
 		CacheReader x = new CacheReader(connection,oid,cursorNumber,Types.LONGVARCHAR,0);
 		if (x.isNull()) return null;
  		return x;
   }

   /**
   	* Gets array list.
   	*
   	* @return	an ArrayList of several Objects of the same type.
   	*
   	* @param	inList				List to read from, an instance of SysList.
   	* @param	type				SQLType.
   	*
   	* @throws	SQLException
   	*
   	*/
   public static final ArrayList<Object> getArrayList(Object inList, int type) throws SQLException {
      // Items are read directly from the nested list, with no sublist per item. There is no end
      // test here, so the loop relies on getObject raising SysList.NoMoreDataException once the
      // list is exhausted.
      SysList list = ((SysList)inList).getList();
      ArrayList<Object> array = new ArrayList<Object>();
         
      try {
	      while (true) {
	      	 array.add(getObject(list, type));
	      }
      } catch (SysList.NoMoreDataException e) {
    	  return array;
      }      
         
   }

   /**
    	* Gets hash map.
    	*
    	* @return	a HashMap of pairs<<String>, <Object>> of same type.
    	*
    	* @param	inList				List to read from, an instance of SysList.
    	* @param	type				SQLType.
    	*
    	* @throws	SQLException
    	*
        */
   public static final HashMap<String, Object> getHashMap(Object inList, int type) throws SQLException {
      // Each entry is a nested list of a String key followed by the value. Equal keys overwrite
      // earlier entries.
      SysList list = ((SysList)inList).getList();
      HashMap<String,Object> hash = new HashMap<String, Object>();
         
      try {
         while (true) {
           SysList temp = list.getListEx();
           
           hash.put(temp.getStringEx(), getObject(temp, type));  
         }
      } catch (SysList.NoMoreDataException e) {
         return hash;
      }
   }

   /**
   	* Gets object.
   	*
   	* @return	an Object instance value of get of each type list.
   	*
   	* @param	list				SysList to read from; the elements of an SysList are not uniform in type.  
   								It provides methods for converting the next item in list to various datatypes, 
   								such as getString(), getInteger().
   	* @param	type				SQLType.
   	*
   	* @throws	SQLException
   	*
   	*/
   public static final Object getObject(Object list, int type) throws SQLException {
      ((SysList)list).isEndEx();
      // Maps a java.sql.Types code to the reader used. TINYINT and SMALLINT come back as Integer,
      // BIGINT as Long, NUMERIC as BigDecimal, and BINARY and VARBINARY as byte[]. Every code not
      // listed, for example Types.FLOAT or Types.REAL, falls to default and is read as a String.
      // getArrayList stops only through a SysList.NoMoreDataException raised from this method, so
      // that behaviour at the end of the list must be kept.
      switch (type) {
         case Types.BIT:
            return ((SysList)list).getBooleanWrapper();
         case Types.TINYINT:
            return ((SysList)list).getIntegerWrapper();
         case Types.SMALLINT:
            return ((SysList)list).getIntegerWrapper();
         case Types.INTEGER:
            return ((SysList)list).getIntegerWrapper();
         case Types.BIGINT:
            return ((SysList)list).getLongWrapper();
         case Types.DOUBLE:
            return ((SysList)list).getDoubleWrapper();
         case Types.NUMERIC:
            return ((SysList)list).getBigDecimal();
         case Types.CHAR:
            return ((SysList)list).getString();
         case Types.VARCHAR:
            return ((SysList)list).getString();
         case Types.LONGVARCHAR:
            return ((SysList)list).getString();
         case Types.DATE:
            return ((SysList)list).getDate();
         case Types.TIME:
            return ((SysList)list).getTime();
         case Types.TIMESTAMP:
            return ((SysList)list).getTimestamp();
         case Types.BINARY:
            return ((SysList)list).getByte();
         case Types.VARBINARY:
            return ((SysList)list).getByte();
         default:
            return ((SysList)list).getString();

      }

   }

   
   /**
    * Packs all key values into one nested SysList written as a single item. writeParameters, by
    * contrast, writes a count and then each value flat. The list gets the connection's connection
    * info before values are added.
    */
   private void writeListOfParameters(Vector parameters) throws SQLException {
	   SysList list = new SysList();
	   list.setConnectionInfo(connection.connectionInfo);
    	int count = parameters.size();
    	for (int i = 0; i < count; i++) {
    		list.setParameter(parameters.elementAt(i));    			
    	}
    	connection.outMessage.wire.set(list);
   } 
   
   /**
    * A wrapper holding a null stream becomes a null parameter. The length sent is what available()
    * returns at this moment; for a ByteArrayInputStream over 500 unread bytes that is 500. Any
    * exception while getting it, including a failed cast to InputStream, becomes an SQLException.
    */
   public synchronized Object setStream(Wrapper x) throws SQLException {
	   	if (x.obj == null) {
			   return null;
		   }

	   int length;
	   try {
		   length = ((InputStream)x.obj).available();
	   } catch (Exception e) {
		   throw new SQLException("Invalid stream length: " + e.getMessage());
	   }

	   if (x.type == Wrapper.CHARACTER_STREAM) {
		   return RealStream.sendStream(connection, x.obj,length,Wrapper.CHARACTER_STREAM,Types.LONGVARCHAR,cursorNumber);
	   } else if (x.type == Wrapper.BINARY_STREAM) {
		   return RealStream.sendStream(connection, x.obj,length,Wrapper.BINARY_STREAM,Types.LONGVARBINARY,cursorNumber);
	   } else throw new SQLException("Invalid stream type");
   }

   /**
    * Readers are sent with length -1, since a Reader offers no count like available(). Only READER
    * wrappers are accepted.
    */
   public synchronized Object setReader(Wrapper x) throws SQLException {
	   if (x.type == Wrapper.READER) { 
		   if (x.obj == null) return null;
	       return RealStream.sendStream(connection, x.obj,-1,Stream.READER,Types.LONGVARCHAR,cursorNumber);
	   } else throw new SQLException("Invalid stream type");
   }
   
   
   /**
    * Always ends by throwing. The QuickStatement is fetched through the given Connection only to
    * reach its connection info. The first two bytes of status are skipped, so a 10-byte status
    * leaves 8 bytes to parse; a status shorter than 2 bytes fails while building the array. Item 0
    * of the parsed list is itself an encoded list whose item 0 becomes the vendor code and item 1
    * the message. SQLState is always "00000".
    */
   public static final void parseStatus(byte[] status, Connection conn) throws SQLException {
	   Statement stmt = conn.createStatement();
	   QuickStatement qs;
	   try {
		   ResultSet rs = stmt.executeQuery("**getQuickStatement**");
		   qs = (QuickStatement) rs.getObject("**QuickStatement**");
	   }
	   finally {
		   // closing the statement closes its result set too
		   stmt.close();
	   }
	   CacheConnection cn = qs.connection;

	   byte[] statusBody = new byte[status.length - 2];
	   System.arraycopy(status, 2, statusBody, 0, status.length - 2);
	   SysList wrapped = new SysList(statusBody);
	   wrapped.setConnectionInfo(cn.connectionInfo);
	   SysList errorlist = new SysList(wrapped.getByte(0));
	   errorlist.setConnectionInfo(cn.connectionInfo);
	   throw new SQLException(errorlist.getString(1), "00000", errorlist.getInt(0));
   }


   /**
    * The Vector key is packed through writeListOfParameters. A 100 result gives null.
    */
   public synchronized Object findRowIdByPrimaryKey(String schema, String table, Vector primaryKey, int rowIDType) throws SQLException {
      synchronized(connection.messageCount) {
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_FIND_ROWID_BY_PK);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);
          writeListOfParameters(primaryKey);
  	      connection.outMessage.send(connection.messageCount.getCount());
  	      if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) return null;
   	      return getObject(connection.inMessage.wire, rowIDType);
      }
   }

   /**
    * primaryKey must already be a SysList. It is written with set as one item, the same call
    * writeListOfParameters uses for its packed list.
    */
   public synchronized Object findRowIdByPrimaryKey(String schema, String table, Object primaryKey, int rowIDType) throws SQLException {
      synchronized(connection.messageCount) {
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_FIND_ROWID_BY_PK);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);
          connection.outMessage.wire.set((SysList)primaryKey);
  	      connection.outMessage.send(connection.messageCount.getCount());
  	      if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) return null;
   	      return getObject(connection.inMessage.wire, rowIDType);
      }
   }

   public synchronized Object findRowIdByConstraint(String schema, String table, String constraintName, Vector constraintFields, int rowIDType) throws SQLException {
	   synchronized(connection.messageCount) {
	      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_FIND_ROWID_BY_CONSTRAINT);
	      connection.outMessage.wire.set(schema);
	      connection.outMessage.wire.set(table);
	      connection.outMessage.wire.set(constraintName);
	      writeListOfParameters(constraintFields);
		   connection.outMessage.send(connection.messageCount.getCount());
		   if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) return null;
		   return getObject(connection.inMessage.wire, rowIDType);

	   }
   }

   public synchronized Object findRowIdByConstraint(String schema, String table, String constraintName, Object constraintFields, int rowIDType) throws SQLException {
      synchronized(connection.messageCount) {
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_FIND_ROWID_BY_CONSTRAINT);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);
          connection.outMessage.wire.set(constraintName);
          connection.outMessage.wire.set((SysList)constraintFields);
		      connection.outMessage.send(connection.messageCount.getCount());
		      if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) return null;
		      return getObject(connection.inMessage.wire, rowIDType);
      }
   }

   /**
    * One value is decoded per entry of jdbcTypes, in order, and each entry must be an Integer
    * java.sql.Types code. If the reply holds fewer values, the call fails with SQLException; extra
    * values are left unread. A 100 result gives null, while an absent reply wire gives an empty
    * vector.
    */
   public synchronized Vector<Object> findPkByConstraint(String schema, String table, String constraintName, Vector constraintFields, Vector jdbcTypes) throws SQLException {
      synchronized(connection.messageCount) {
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_FIND_PK_BY_CONSTRAINT);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);
          connection.outMessage.wire.set(constraintName);
          writeListOfParameters(constraintFields);
  	      connection.outMessage.send(connection.messageCount.getCount());
  	      if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) return null;

   	      SysList list = connection.inMessage.wire;
   	      Vector<Object> v = new Vector<Object>();
   	      if (list == null) return v;

   	      int i;
        try {
      	      for (i=0; i<jdbcTypes.size(); i++) {
           	      v.add(getObject(list, ((Integer)jdbcTypes.elementAt(i)).intValue()));
      	      }
        } catch (SysList.NoMoreDataException e) {
      	      throw new SQLException("jdbcType.size() != result.size()");
        }

	      return v;
      }
   }

   /**
    * Unlike load, the lock mode comes after the key list.
    */
   public synchronized Object loadByPk(String schema, String table, Vector primaryKey, int nolock) throws SQLException {
      synchronized(connection.messageCount) {
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_LOAD_BY_PK);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);
          writeListOfParameters(primaryKey);
          connection.outMessage.wire.set(nolock);
          connection.outMessage.send(connection.messageCount.getCount());
          if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) return null;
          return connection.inMessage.wire.getWire();
       }
   }

   public synchronized Object loadByPk(String schema, String table, Object primaryKey, int nolock) throws SQLException {
       synchronized(connection.messageCount) {
           connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_LOAD_BY_PK);
           connection.outMessage.wire.set(schema);
           connection.outMessage.wire.set(table);
           connection.outMessage.wire.set((SysList)primaryKey);
           connection.outMessage.wire.set(nolock);
           connection.outMessage.send(connection.messageCount.getCount());
           if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) return null;
 	       return connection.inMessage.wire.getWire();
        }
     }

   public synchronized void storeByPk(String schema, String table, Vector primaryKey, Vector<Object> parameters, int nolock) throws SQLException {
      synchronized(connection.messageCount) {
          // Same stream upload step as store. Unlike store, a missing row is not checked here.
          writeStreamParameters(parameters);
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_STORE_BY_PK);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);
          writeListOfParameters(primaryKey);
          connection.outMessage.wire.set(nolock);
          writeParameters(parameters);
	      connection.outMessage.send(connection.messageCount.getCount());
	      connection.inMessage.readHeader(cursorNumber, 0, 0);
      }
   }

   public synchronized void storeByPk(String schema, String table, Object primaryKey, Object parameters, int nolock) throws SQLException {
      synchronized(connection.messageCount) {
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_STORE_BY_PK);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);
          connection.outMessage.wire.set((SysList)primaryKey);
          connection.outMessage.wire.set(nolock);
          connection.outMessage.wire.append((SysList)parameters);
	      connection.outMessage.send(connection.messageCount.getCount());
	      connection.inMessage.readHeader(cursorNumber, 0, 0);
      }
   }

   public synchronized void removeByPk(String schema, String table, Vector primaryKey, int nolock) throws SQLException {
      synchronized(connection.messageCount) {
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_REMOVE_BY_PK);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);
          writeListOfParameters(primaryKey);
          connection.outMessage.wire.set(nolock);
		      connection.outMessage.send(connection.messageCount.getCount());
		      connection.inMessage.readHeader(cursorNumber, 0, 0);
      }
   }

   public synchronized void removeByPk(String schema, String table, Object primaryKey, int nolock) throws SQLException {
       synchronized(connection.messageCount) {
           connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_REMOVE_BY_PK);
           connection.outMessage.wire.set(schema);
           connection.outMessage.wire.set(table);
           connection.outMessage.wire.set((SysList)primaryKey);
           connection.outMessage.wire.set(nolock);
 		       connection.outMessage.send(connection.messageCount.getCount());
 		       connection.inMessage.readHeader(cursorNumber, 0, 0);
        }
     }

   		
   		
   /**
    * Returns the created row's primary key values, decoded one per jdbcTypes entry with the same
    * rules as findPkByConstraint. A 100 result gives null.
    */
   public synchronized Vector<Object> createByPk(String schema, String table, int rowIDType, Vector<Object> parameters, int nolock, Vector jdbcTypes) throws SQLException {
      synchronized(connection.messageCount) {
     	  writeStreamParameters(parameters);
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CREATE_BY_PK);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);
          connection.outMessage.wire.set(nolock);
          writeParameters(parameters);
  	      connection.outMessage.send(connection.messageCount.getCount());
  	      if(connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) return null;

   	      SysList list = connection.inMessage.wire;
   	      Vector<Object> v = new Vector<Object>();
   	      if (list == null) return v;

   	      int i;
        try {
      	      for (i=0; i<jdbcTypes.size(); i++) {
           	      v.add(getObject(list, ((Integer)jdbcTypes.elementAt(i)).intValue()));
      	      }
        } catch (SysList.NoMoreDataException e) {
      	      throw new SQLException("jdbcType.size() != result.size()");
        }

   	      return v;
      }
   }

    public synchronized void removeChildTableByPk(String schema, String childTable, Vector primaryKey, int nolock) throws SQLException {
       synchronized(connection.messageCount) {
           connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_REMOVE_BY_PK);
           connection.outMessage.wire.set(schema);
           connection.outMessage.wire.set(childTable);
           writeListOfParameters(primaryKey);
           connection.outMessage.wire.set(nolock);
		       connection.outMessage.send(connection.messageCount.getCount());
           connection.inMessage.readHeader(cursorNumber, 0, 0);
       }
   }

   public synchronized Object childTableRowInsertByPk(String schema, String table, int rowIDType, Vector primaryKey, Vector<Object> parameters, int nolock) throws SQLException {
      synchronized(connection.messageCount) {
    	  writeStreamParameters(parameters);
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_CREATE_BY_PK);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);
          writeListOfParameters(primaryKey);
          connection.outMessage.wire.set(nolock);
          writeParameters(parameters);
  	      connection.outMessage.send(connection.messageCount.getCount());
  	      connection.inMessage.readHeader(cursorNumber, 0, 0);
          return getObject(connection.inMessage.wire, rowIDType);
      }
  }

    public ArrayList getChildrenRowIds(String schema, String table, Object rowId, int id_type, int reference_type, int nolock) throws SQLException {
       return getListAsChildTable(schema, table, rowId, id_type, reference_type, nolock);
    }

    public ArrayList getChildrenRowIdsByPk(String schema, String table, Vector primaryKey, int id_type, int reference_type, int nolock) throws SQLException {
       return getListAsChildTableByPk(schema, table, primaryKey, id_type, reference_type, nolock);
    }

    public ArrayList getListOfDatatypesAsChildTableByPk(String schema, String table, Vector primaryKey, int id_type, int value_type, int nolock) throws SQLException {
       return getListAsChildTableByPk(schema, table, primaryKey, id_type, value_type, nolock);
    }

    public ArrayList getListOfReferencesAsChildTableByPk(String schema, String table, Vector primaryKey, int id_type, int reference_type, int nolock) throws SQLException {
       return getListAsChildTableByPk(schema, table, primaryKey, id_type, reference_type, nolock);
    }

    private synchronized ArrayList<ChildTableRow> getListAsChildTableByPk(String schema, String table, Vector primaryKey, int id_type, int value_type, int nolock) throws SQLException {
          ArrayList<ChildTableRow> array = new ArrayList<ChildTableRow>();
          SysList list = loadChildTableByPk(schema, table, primaryKey, nolock);

          if (list == null) return array;
          try{
 	         while (true) {
 	            SysList temp = list.getListEx();
 	       	    array.add(new ChildTableRow(getObject(temp, id_type), getObject(temp, value_type)));
 	         }
          } catch (SysList.NoMoreDataException e) {
         	 return array;
          }
     }

    /**
     * Same exchange as loadChildTable, but the parent key is packed as one list and the lock mode
     * follows it.
     */
    private synchronized SysList loadChildTableByPk(String schema, String childTable, Vector primaryKey, int nolock) throws SQLException {
       synchronized(connection.messageCount) {
           connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_LOAD_BY_PK);
           connection.outMessage.wire.set(schema);
           connection.outMessage.wire.set(childTable);
           writeListOfParameters(primaryKey);  
           connection.outMessage.wire.set(nolock);
 	       connection.outMessage.send(connection.messageCount.getCount());
 	       if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) return null;
 	       return connection.inMessage.wire;
       }
    }

    public HashMap getArrayOfDatatypesAsChildTableByPk(String schema, String table, Vector primaryKey, int id_type, int key_type, int value_type, int nolock) throws SQLException {
       return getArrayAsChildTableByPk(schema, table, primaryKey, id_type, key_type, value_type, nolock);
    }

    public HashMap getArrayOfReferencesAsChildTableByPk(String schema, String table, Vector primaryKey, int id_type, int key_type, int reference_type, int nolock) throws SQLException {
       return getArrayAsChildTableByPk(schema, table, primaryKey, id_type, key_type, reference_type, nolock);
    }

    private synchronized HashMap<Object, ChildTableRow> getArrayAsChildTableByPk(String schema, String table, Vector primaryKey, int id_type, int key_type, int value_type, int nolock) throws SQLException {
          HashMap<Object, ChildTableRow> hashMap = new HashMap<Object, ChildTableRow>();
          SysList list = loadChildTableByPk(schema, table, primaryKey, nolock);
          if (list == null) return hashMap;

          try{
 	         while (true) {
 	            SysList temp = list.getListEx();
 	           
 	            Object id = getObject(temp, id_type);
 	            Object value = getObject(temp, value_type);
 	            hashMap.put(getObject(temp, key_type), new ChildTableRow(id, value));
 	         }
          } catch (SysList.NoMoreDataException e) {
         	return hashMap;
          }
    }

    public synchronized ArrayList<ChildTableRow> getListOfSerialsAsChildTableByPk(String schema, String table, Vector primaryKey, int id_type, int nolock) throws SQLException {
          ArrayList<ChildTableRow> array = new ArrayList<ChildTableRow>();
          SysList list = loadChildTableByPk(schema, table, primaryKey, nolock);
          if (list == null) return array;

          try{
	          while (true) {
	        	  SysList temp = list.getListEx();
	        	  Object id = getObject(temp, id_type);
	        	  array.add(new ChildTableRow(id, temp));
	          }
          } catch (SysList.NoMoreDataException e) {
        	 return array;
          }
     }

    public synchronized HashMap<Object, ChildTableRow> getArrayOfSerialsAsChildTableByPk(String schema, String table, Vector primaryKey, int id_type, int key_type, int nolock) throws SQLException {
          HashMap<Object, ChildTableRow> hashMap = new HashMap<Object, ChildTableRow>();
          SysList list = loadChildTableByPk(schema, table, primaryKey, nolock);
          if (list == null) return hashMap;

          try{
 	         while (true) {
 	            SysList temp = list.getListEx();
 	            
 	       	    Object id = getObject(temp, id_type);
 	            hashMap.put(getObject(temp, key_type), new ChildTableRow(id, temp));
 	         }
          } catch (SysList.NoMoreDataException e){
        	 return hashMap;
          }
     }

   	/**
   	 * A 100 result returns null here, not the empty list that getListAsChildTable gives. Each row
   	 * is a nested list read as id, then reference.
   	 */
   	public synchronized ArrayList<ChildTableRow> getChildrenPks(String schema, String table, Object rowId, int id_type, int reference_type, int nolock) throws SQLException {
      synchronized(connection.messageCount) {
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_GET_CHILDREN_PKS);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);  
  	      connection.outMessage.wire.setParameter(rowId);
          connection.outMessage.wire.set(nolock);
  	      connection.outMessage.send(connection.messageCount.getCount());
  	      if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) return null;

   	      SysList list = connection.inMessage.wire;
   	      ArrayList<ChildTableRow> array = new ArrayList<ChildTableRow>();
   	      
   	      if (list == null) return array;
   	      
   	      try	{
     	      while (true)	{
     	            SysList temp = list.getListEx();
     	       	    array.add(new ChildTableRow(getObject(temp, id_type), getObject(temp, reference_type)));
     	      }
              
         } catch (SysList.NoMoreDataException e) {
    	 	    return array;
         }
      }
     }

    public synchronized ArrayList<ChildTableRow> getChildrenPksByPk(String schema, String table, Vector primaryKey, int id_type, int reference_type, int nolock) throws SQLException {
          synchronized(connection.messageCount) {
              connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_GET_CHILDREN_PKS_BY_PK);
              connection.outMessage.wire.set(schema);
              connection.outMessage.wire.set(table);
              writeListOfParameters(primaryKey);
              connection.outMessage.wire.set(nolock);
      	      connection.outMessage.send(connection.messageCount.getCount());
      	      if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) return null;

       	      SysList list = connection.inMessage.wire;
       	      ArrayList<ChildTableRow> array = new ArrayList<ChildTableRow>();
       	      if (list == null) return array;

       	      try {
              	      while (true) {
                   	      SysList temp = list.getListEx();
                   	      array.add(new ChildTableRow(getObject(temp, id_type), getObject(temp, reference_type))); 
              	      }
                } catch (SysList.NoMoreDataException e) {
            	    return array;
                }
          }
     }

    /**
     * Decodes the key the same way as findPkByConstraint: one value per jdbcTypes entry,
     * SQLException when the reply runs short.
     */
    public synchronized Vector<Object> findPkByRowId(String schema, String table, Object rowID, Vector jdbcTypes) throws SQLException {
      synchronized(connection.messageCount) {
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_FIND_PK_BY_ROWID);
          connection.outMessage.wire.set(schema);
          connection.outMessage.wire.set(table);
          connection.outMessage.wire.setParameter(rowID);

          connection.outMessage.send(connection.messageCount.getCount());
  	      if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) return null;

   	      SysList list = connection.inMessage.wire;
   	      Vector<Object> v = new Vector<Object>();
   	      if (list == null) return v;

   	      int i;
        try {
      	      for (i=0; i<jdbcTypes.size(); i++) {
           	      v.add(getObject(list, ((Integer)jdbcTypes.elementAt(i)).intValue()));
      	      }
        } catch (SysList.NoMoreDataException e) {
      	      throw new SQLException("jdbcType.size() != result.size()");
        }

	      return v; 
      }
   }

    /**
     * Sends CLOSE_STATEMENT for this cursor without reading a reply. It locks only messageCount,
     * not this statement.
     */
    public void close() throws SQLException {
       synchronized(connection.messageCount) {
           connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.CLOSE_STATEMENT);
           connection.outMessage.send(connection.messageCount.getCount());
      }
   }

   /**
    * Provides communication between client and server for bulk operations; 
    *
    * Bulk operation is considered as set of records to be processed; it can be performed
    * either by bulkCreate or by bulkStore methods of QuickStatement class;
    *
    * The only restriction on batch operations is each row to be stored has to be specified
    * by parameters which are SysList containing the data
    * <br>
    * Batch is class to collect records into a list accumulating as many records as allowed by the size of stream
    * before sending them to ObjectScript.
    *
    * @see	com.selberix.jdbc.QuickStatement#getBulkStream()
    */
   public static class Batch {
	  /**
	   * optimistic is only assigned here, so every Batch takes the non-optimistic path: records
	   * collect in list and are copied into the stream at flush. rows is the fixed record count
	   * per message on the optimistic path.
	   */
	  private boolean optimistic = false;
      private int rows = 320;
    
	  public SysList list;

      private SysList header;
      public  int counter;
      private QuickStatement qs;
      private BulkStream stream;
      private ConnectionInfo connectionInfo;

      /**
       * This constructor leaves stream and qs null, so records only accumulate in list. They go
       * out through bulkCreate in the static execute, which fetches a QuickStatement at that
       * point.
       */
      public Batch(ConnectionInfo cInfo) {
    	 list = new SysList();
         connectionInfo = cInfo;
    	 list.setConnectionInfo(connectionInfo);
         counter = 0;
         stream = null;
         header = null;
      }

    /**
     * @deprecated
     */
      @Deprecated
      public Batch(boolean isUnicode, String locale) {
    	    this(new ConnectionInfo(-1,locale,isUnicode));
      }

   /**
    * Provides some parameters of batch.
    *
    * Definition of data to proper storage, such as: schema, table, type of row's interface, quick statement.
    *
    * @param       schema	        An internal serial physical design (SPD) allocated value of the class.
    *                               It is a writable property, which contains the PROJECT ID, written as a string.
    * @param	table	        SQL_name attribute of a table.
    * @param       type            The mechanism for locking rows is identified by the rowIDType parameter.
    * @param       nolock          This parameter can contain a value of 0, 1, 2, and 3.
    */
    public Batch(Connection con, String schema, String table, int type, int nolock) throws SQLException {
    	  // The cast means con must be a CacheConnection. Any other connection fails here with
    	  // ClassCastException before the query fallback in setQuickStatement is reached.
    	  CacheConnection connection = ((CacheConnection)con);
          this.counter = 0;
    	  this.connectionInfo = connection.connectionInfo;
          setQuickStatement(connection);
          stream = qs.getBulkStream();
          header = new SysList();
          header.setConnectionInfo(connectionInfo);
          header.set(schema);
          header.set(table);
          header.set(nolock);

          if (optimistic) {
             list = (SysList)stream.getWire();
             list.append(header);
             list.set(rows);
          }
          else {
    	     list = new SysList();
             list.setConnectionInfo(connectionInfo);
          }
      }

      public final boolean getIsUnicode() {
    	return connectionInfo.isUnicodeServer;
      }

      public final String getLocale() {
    	return connectionInfo.serverLocale;
      }

   /**
    * If it is optimistic flushing or if record's SysList is filled up completely (31000),
    * calls flush().
    */
      public final void flushRecord() throws SQLException {
         // counter counts records added since the last flush. With a stream, in the non-optimistic
         // path, pending records go out as an intermediate chunk once list.getLength() passes
         // 31000. For example, records of length 1000 each trigger a flush after the 32nd, since
         // 31 of them make exactly 31000. Without a stream nothing is sent here.
         counter++;
         if (stream != null) {
            if (optimistic) {
                if (counter == rows) { flush(false); }
            }
            else {
               if (list.getLength() > 31000) { flush(false); }
            }
         }
      }

   /**
    * Clears the list object.
    */
      public void clear() throws SQLException {
         SysListProxy.clearList(list);
         counter = 0;
      }

   /**
    * Executes bulk operation that collects records into a stream of records.
    *
    * @return Returns RowIDs.
    */
      public Object execute() throws SQLException {
          return flush(true);
      }

      /**
       * The order is fixed. beforeFlush writes the header, record count and records into the
       * stream's wire, doFlush sends them, and afterFlush resets counter and list. Only the final
       * flush, with done true, returns the bulk create reply; intermediate flushes return null.
       */
      private Object flush(boolean done) throws SQLException {
          beforeFlush();
          Object ids = doFlush(done);
          afterFlush();
          return ids;
      }

      /**
       * In the non-optimistic path the wire gets the header (schema, table, lock mode), then
       * counter, then the collected records. In the optimistic path the header and rows were
       * written ahead. A flush there is allowed only with exactly rows records, or with none,
       * after writing a header with count 0.
       */
      private void beforeFlush() throws SQLException {
         if (optimistic) {
            if (counter == 0) {
               SysList l = (SysList)stream.getWire();
               l.append(header);
               l.set(0);
            }
            else if (counter != rows) {
                throw new SQLException("Error in optimistic logic: counter = " + counter);
            }
         }
         else {
        	 SysList streamList = (SysList)stream.getWire();
        	 streamList.append(header);
        	 streamList.set(counter);
             streamList.append(list);

         }
      }

      private Object doFlush(boolean done) throws SQLException {
          return stream.send(CacheConnection.QUICK_BULK_CREATE, done);
      }

      private void afterFlush() throws SQLException {
          if (optimistic) {
             list = (SysList)stream.getWire();
             list.append(header);
             list.set(rows);
          } else {
             list.clearList();
          }
          counter = 0;
      }    	

   /**
    * Executes the batch through its bulk stream if it has one,
    * otherwise through bulkCreate of its quick statement.
    *
    * @return Returns RowIDs.
    */
      public static Object execute(String schema, String table, int type, Object batch, Connection con, int nolock) throws SQLException {
         // With a stream, the batch sends its final chunk and schema, table, type, nolock and con
         // are not read, since the stream batch carries its own header. Otherwise the records go
         // through bulkCreate as counter plus list, and the batch is cleared for reuse.
         Object ids;

         Batch qb = (Batch)batch;

         if (qb.stream != null) {
            ids = qb.execute();
         }

         else {
            if (qb.qs == null) {
               qb.setQuickStatement(con);
            }
            ids = qb.qs.bulkCreate(schema,table,type,qb,nolock);
            qb.clear();
         }

          return ids;
     }
      
      /**
       * Reuses an existing statement. A CacheConnection creates one directly. Any other Connection
       * is asked through the special query text and result column, and the result set and
       * statement are closed in finally either way. A null result is reported as a connection not
       * obtained through this driver.
       */
      private void setQuickStatement(Connection con) throws SQLException {
         if (qs != null) {
        	 return;
         }
         if (con instanceof CacheConnection) {
        	qs = ((CacheConnection)con).createQuickStatement();
        	return;
         }
         Statement stmt = con.createStatement();
    	 ResultSet rs = null;
    	 try {
    		 rs = stmt.executeQuery("**getQuickStatement**");
    		 qs = (QuickStatement)rs.getObject("**QuickStatement**");
    	 }
    	 finally {
    		 if (rs != null) rs.close();
    		 stmt.close();
    	 }
   		 if (qs == null) throw new SQLException("JDBC Connection object used is not obtained through Cache driver");
	  }
   }

   /**
    * Gets new BulkStream object that performs direct communication with server.
    *
    * @return Returns freshly created BulkStream object.
    */
   public BulkStream getBulkStream() {
      // The stream shares this statement's cursor number and connection.
      return new BulkStream(connection, cursorNumber);
   }
	   
   /**
    * The reply is read into a new InStream rather than connection.inMessage, and that stream's
    * wire is returned. The 0 after objectCount is a fixed field. parameters is optional and, when
    * given, must be a SysList appended as is.
    */
   public synchronized Object query(int queryType, String queryText, String className, int objectCount, Object parameters) throws SQLException {
      synchronized(connection.messageCount) {
          InStream input = null;
          try {
              input = new InStream(connection);
          } catch (IOException e) {
             throw new SQLException(e.getMessage());
          }
          input.wire.setConnectionInfo(connection.connectionInfo);
          connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_QUERY);
          connection.outMessage.wire.set(queryType);
          connection.outMessage.wire.set(queryText);
          connection.outMessage.wire.set(className);
          connection.outMessage.wire.set(objectCount);
          connection.outMessage.wire.set(0);

          if (parameters != null) {
              connection.outMessage.wire.append((SysList)parameters);
          }

          connection.outMessage.send(connection.messageCount.getCount());
    	      input.readHeader(cursorNumber, 0, 0); //TODO:exception is not read in try/catch block
      
          return input.wire;
      }	
    }

   /**
   	* Provides wrap data types to be passed as the elements to the list to the server side.
   	*
   	* @param 	schema			An internal serial physical design (SPD) allocated value of the class.
   								It is a writable property, which contains the PROJECT ID, written as a string.
   	* @param	table			SQL_name attribute of a table.
   	* @param	parameters	Represents the list of values as SysList, in which
   								parameters to store were collected.
   	* @param	nolock			This parameter can contain a value of 0, 1, 2, and 3.
   								If its value is 1, load no locks.
   								If its value is 0, we use default locking that was given in 
   								compiler. If its value is 2 and if the default recovery 
   								option is set to true, then we load into recoverable memory;
   								if its value is 3, we freeze records in recoverable memory.
   	*
   	* @throws	SQLException
   	*
   	*/
   public synchronized void jpaStore(String schema, String table, Object rowID, Object parameters, int nolock) throws SQLException {
       // Only appends to the outgoing wire and sends nothing. Call it after startJPAFlush and
       // before sendJPAFlush. Each entry starts with its tag so the server can tell the kinds
       // apart: "QS" here, "QC" in jpaCreate, "QX" in jpaChildTableRowInsert.
       connection.outMessage.wire.set("QS");
       connection.outMessage.wire.set(schema);
       connection.outMessage.wire.set(table);
       connection.outMessage.wire.setParameter(rowID);
       connection.outMessage.wire.set(nolock);
       connection.outMessage.wire.append((SysList)parameters);
   }

   /**
   	* Provides wrap data types to be passed as the parameter to the list to the server side.
   	*
   	* @param 	schema			An internal serial physical design (SPD) allocated value of the class.
   								It is a writable property, which contains the PROJECT ID, written as a string.
   	* @param	table			SQL_name attribute of a table.
   	* @param	rowIDType	The mechanism for locking rows is identified by the rowIDType parameter.
   	* @param	parameters	Represents the list of values as SysList, in which
   								parameters to store were collected.
   	* @param	nolock			This parameter can contain a value of 0, 1, 2, and 3.
   								If its value is 1, load no locks.
   								If its value is 0, we use default locking that was given in 
   								compiler. If its value is 2 and if the default recovery 
   								option is set to true, then we load into recoverable memory;
   								if its value is 3, we freeze records in recoverable memory.
   	*
   	* @throws	SQLException
   	*
   	*/
   public synchronized void jpaCreate(String schema, String table, int rowIDType, Object parameters, int nolock) throws SQLException {
       connection.outMessage.wire.set("QC");
       connection.outMessage.wire.set(schema);
       connection.outMessage.wire.set(table);
       connection.outMessage.wire.set(nolock);
       connection.outMessage.wire.append((SysList)parameters);
   }

   /**
   	* Provides wrap data types to be passed as the element to the list to the server side.
   	*
   	* @param 	schema			An internal serial physical design (SPD) allocated value of the class.
   								It is a writable property, which contains the PROJECT ID, written as a string.
   	* @param	table			SQL_name attribute of a table.
   	* @param	childTableRowIDType	The mechanism for locking rows is identified by the rowIDType parameter.
   	* @param	parentID		Row's IDKEY or number field value of the entity in its own table.
   	* @param	parameters	Represents the list of values as SysList, in which
   								parameters to store were collected.
   	* @param	nolock			This parameter can contain a value of 0, 1, 2, and 3.
   								If its value is 1, load no locks.
   								If its value is 0, we use default locking that was given in 
   								compiler. If its value is 2 and if the default recovery 
   								option is set to true, then we load into recoverable memory;
   								if its value is 3, we freeze records in recoverable memory.
   	*
   	* @throws	SQLException
   	*
   	*/
   public synchronized void jpaChildTableRowInsert(String schema, String table, int childTableRowIDType, Object parentID, Object parameters, int nolock) throws SQLException {
       connection.outMessage.wire.set("QX");
       connection.outMessage.wire.set(schema);
       connection.outMessage.wire.set(table);
       connection.outMessage.wire.setParameter(parentID);
       connection.outMessage.wire.set(nolock);
       connection.outMessage.wire.append((SysList)parameters);
   }

   /**
    * Start a JPA flush of all of the JPA-related commands queued up in a 'batch'
    * using the jpaStore, jpaCreate and jpaChildTableRowInsert methods.
    *
    */
   public synchronized void startJPAFlush() {
      // Writes only the header. It must come before the jpa calls, because their entries are
      // appended after it.
      connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_JPA_FLUSH);
   }

   /**
    * Sends the JPA flush, and returns a list of the update code return values.
    *
    * @return java.util.List<Integer>
    *
    * @throws	SQLException
    *
    */
   public synchronized List<Integer> sendJPAFlush() throws SQLException {
      // Sends everything queued since startJPAFlush, then collects Integer values until the reply
      // wire ends. The list holds as many values as the reply carries.
      synchronized(connection.messageCount) {
          connection.outMessage.send(connection.messageCount.getCount());
          connection.inMessage.readHeader(cursorNumber, 0, 0);
          List<Integer> updateCount = new ArrayList<Integer>();
          while (!connection.inMessage.wire.isEnd()) {
              updateCount.add(connection.inMessage.wire.getIntegerWrapper());
          }
          return updateCount;
       }
   }

}
