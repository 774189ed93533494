/*
 * Sends row-level requests for one server cursor over a shared connection and decodes the replies
 * into Java values. Most methods follow the same path while holding a lock on
 * connection.messageCount. They write a header with this statement's cursor number and an
 * operation code onto connection.outMessage.wire, write the arguments in a fixed order, send, read
 * the reply header, and then decode connection.inMessage.wire with getObject or one of the list
 * and map walkers. Stream parameters are uploaded and swapped into the parameter vector by
 * writeStreamParameters before the header is written. Batch collects rows for a bulk create, sent
 * either in one message through bulkCreate or as continuation messages through BulkStream; the jpa
 * methods instead add records to a single message opened by startJPAFlush and sent by
 * sendJPAFlush.
 */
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
 * Holds one cursor number per instance. The public request methods are synchronized on this and
 * also lock connection.messageCount, the connection-wide lock that keeps one request and its reply
 * from interleaving with another statement's request on the same connection.
 */
public class QuickStatement
{
/**
 * Type of the UNCHANGED_OBJECT sentinel; it has no members and is recognized by identity in
 * writeParameters.
 */
private static class Unchanged
{
}

/**
 * Sends one logical request as a chain of continuation messages on a cursor; Batch uses it to ship
 * rows in chunks instead of collecting them all before sending.
 */
public static class BulkStream
{
	CacheConnection connection;
	/**
	 * Message number shared by the chunks of the current chain; -1 means no chain is open, and
	 * send takes a fresh number from the connection on the first chunk.
	 */
	int messageCount;
	int cursorNumber;

	BulkStream(CacheConnection conn, int cn)
	{
		connection = conn;
		cursorNumber = cn;
		messageCount = -1;

		// Reserves room for a header at the start of the outgoing wire, so the payload can be
		// written first and writeContinuationHeader can fill the header in at send time.
		connection.outMessage.wire.reserveHeader();
	}

	Object getWire()
	{
		// Reserves header space again before handing out the wire, so payload appended after an
		// earlier send sits behind new header room.
		connection.outMessage.wire.reserveHeader();

		return connection.outMessage.wire;
	}

	Object send(byte[] type, boolean done) throws SQLException
	{
		// First chunk of a chain: a message number is taken once and kept, so later chunks go out
		// under the same number until done is passed.
		if (messageCount == -1) {
			messageCount = connection.messageCount.getCount();
		}

		// The last argument is true while more chunks follow; with done true the header marks this
		// chunk as the end of the chain.
		connection.outMessage.wire.writeContinuationHeader(cursorNumber, type, !done);

		// Sending and reading the reply happen under the connection lock so that no other
		// statement's message can slip between them; a reply header is read after every chunk, not
		// just the last one.
		synchronized (connection.messageCount) {
			connection.outMessage.send(messageCount);
			connection.inMessage.readHeader(cursorNumber, 0, 0);
		}

		// Closes the chain, so the next send starts a new one with a new message number.
		if (done) {
			messageCount = -1;
		}

		connection.outMessage.wire.resetHeader();

		// The byte arrays are compared by reference, so only the CacheConnection.QUICK_BULK_CREATE
		// array itself matches; the reply wire is returned for the final chunk of a bulk create,
		// and null in every other case.
		if ( (type == CacheConnection.QUICK_BULK_CREATE) && done) {
			return connection.inMessage.wire;
		}

		return null;
	}
}

/**
 * One child-table entry: the row id decoded with the caller's id type, and data holding either a
 * decoded value or, for the serial loaders, the rest of the row as a SysList.
 */
public static class ChildTableRow
{
	public Object id;
	public Object data;

	ChildTableRow(Object i, Object d)
	{
		id = i;
		data = d;
	}
}

/**
 * Tags a parameter object with how it must be sent; writeStreamParameters handles the two stream
 * codes and READER, and writeParameters handles the two reference-collection codes.
 */
private static class Wrapper
{
	static final int CHARACTER_STREAM = 0;
	static final int BINARY_STREAM = 1;
	static final int ARRAY_OF_REFERENCES = 2;
	static final int MAP_OF_REFERENCES = 3;

	/**
	 * Kept apart from the codes above; setReader accepts this code and no other.
	 */
	static final int READER = 101;

	int type;
	Object obj;

	Wrapper(Object o, int t)
	{
		obj = o;
		type = t;
	}
}

/**
 * Shared sentinel: putting this exact object into a parameter vector makes writeParameters write
 * an undefined value for that slot instead of a real value.
 */
public static final Unchanged UNCHANGED_OBJECT = new Unchanged();

private CacheConnection connection;
/**
 * Identifies this statement on the server; the headers and streams this instance writes carry it.
 */
private int cursorNumber;

QuickStatement(CacheConnection conn) throws SQLException
{
	connection = conn;
	// Pre-increment on the connection's counter: if it was 5, this statement gets 6 and the
	// counter is left at 6, so each new statement on a connection takes the next number.
	cursorNumber = ++connection.nextServerCursorNumber;
}

/**
 * Marks an InputStream to be uploaded as binary data by setStream before the request is written;
 * only the Vector-taking methods pass parameters through writeStreamParameters, so the SysList
 * overloads cannot carry it.
 */
public final Wrapper wrapBinaryStream(InputStream is)
{
	return new Wrapper(is, Wrapper.BINARY_STREAM);
}

/**
 * Same as wrapBinaryStream, but setStream uploads it as character data with Types.LONGVARCHAR.
 */
public final Wrapper wrapCharacterStream(InputStream is)
{
	return new Wrapper(is, Wrapper.CHARACTER_STREAM);
}

/**
 * The wrapped Reader is uploaded by setReader with length -1.
 */
public final Wrapper wrapReader(Reader r)
{
	return new Wrapper(r, Wrapper.READER);
}

/**
 * Marks a map as references, so writeParameters sends it through setMapOfReferences; an unwrapped
 * HashMap is sent as a map of datatypes instead.
 */
public final Wrapper wrapHashMapOfReferences(HashMap m)
{
	return new Wrapper(m, Wrapper.MAP_OF_REFERENCES);
}

/**
 * Marks a list as references for setListOfReferences; an unwrapped ArrayList is sent through
 * setListOfDatatypes instead.
 */
public final Wrapper wrapArrayListOfReferences(ArrayList a)
{
	return new Wrapper(a, Wrapper.ARRAY_OF_REFERENCES);
}

/**
 * Writes schema, table, row id and lock flag in that order. readHeader is told to allow the code
 * ALLOW_ERROR_100; when it reports that code, load returns null rather than a row, and otherwise
 * it returns the reply wire's getWire result for decoding with the static getters.
 */
public synchronized Object load(String schema, String table, Object rowID, int nolock) throws SQLException
{
	// The lock covers writing, sending and reading, because outMessage and inMessage belong to the
	// connection and are shared by all of its statements.
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_LOAD);
		
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		connection.outMessage.wire.setParameter(rowID);
		connection.outMessage.wire.set(nolock);

		connection.outMessage.send(connection.messageCount.getCount());

		if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) {
			return null;
		}

		return connection.inMessage.wire.getWire();
	}
}


/**
 * Like load, but rowIDs must already be a SysList of ids; the cast throws ClassCastException for
 * any other object.
 */
public synchronized Object bulkLoad(String schema, String table, Object rowIDs, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_BULK_LOAD);
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
                connection.outMessage.wire.set((SysList) rowIDs);
		connection.outMessage.wire.set(nolock);

		connection.outMessage.send(connection.messageCount.getCount());

		if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) {
			return null;
		}

		return connection.inMessage.wire.getWire();
	}
}

/**
 * Uploads stream parameters first, then writes the header and the values; an ALLOW_ERROR_100 reply
 * is turned into a Row not found SQLException rather than a null.
 */
public synchronized void store(String schema, String table, Object rowID, Vector<Object> parameters, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
		// This must come before writeHeader. Stream and reader wrappers in parameters are replaced
		// here by what setStream or setReader return, and writeParameters writes nothing for a
		// stream wrapper left in place.
		this.writeStreamParameters(parameters);
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_STORE);
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		connection.outMessage.wire.setParameter(rowID);
		connection.outMessage.wire.set(nolock);
		this.writeParameters(parameters);

		connection.outMessage.send(connection.messageCount.getCount());

		if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) {
			throw new SQLException("Row not found");
		}
	}
}

/**
 * Takes parameters as a prebuilt SysList that is appended as is, with no count written and no
 * stream handling, unlike the Vector overload whose values go through writeParameters.
 */
public synchronized void store(String schema, String table, Object rowID, Object parameters, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {

		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_STORE);
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		connection.outMessage.wire.setParameter(rowID);
		connection.outMessage.wire.set(nolock);
		connection.outMessage.wire.append((SysList) parameters);

		connection.outMessage.send(connection.messageCount.getCount());

		if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) {
			throw new SQLException("Row not found");
		}
	}
}


/**
 * No row id is sent; parameters carries the rows as a SysList. The reply header is read without
 * ALLOW_ERROR_100, and the connection's inMessage.wire is returned undecoded.
 */
public synchronized Object bulkStore(String schema, String table, Object parameters, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_BULK_STORE);
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		connection.outMessage.wire.set(nolock);
		connection.outMessage.wire.append((SysList) parameters);

		connection.outMessage.send(connection.messageCount.getCount());

		connection.inMessage.readHeader(cursorNumber, 0, 0);

		return connection.inMessage.wire;
	}
}

/**
 * Same layout as bulkStore; only the operation code differs.
 */
public synchronized Object bulkSaveByPK(String schema, String table, Object parameters, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_BULK_SAVE_BY_PK);
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		connection.outMessage.wire.set(nolock);
		connection.outMessage.wire.append((SysList) parameters);

		connection.outMessage.send(connection.messageCount.getCount());

		connection.inMessage.readHeader(cursorNumber, 0, 0);

		return connection.inMessage.wire;
	}
}
/**
 * Returns the new row id decoded from the reply by getObject with rowIDType; for Types.INTEGER
 * that is an Integer, and for a code getObject does not list it is a String.
 */
public synchronized Object create(String schema, String table, int rowIDType, Vector<Object> parameters, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
		this.writeStreamParameters(parameters);
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CREATE);
		
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		connection.outMessage.wire.set(nolock);
		this.writeParameters(parameters);
		connection.outMessage.send(connection.messageCount.getCount());

		connection.inMessage.readHeader(cursorNumber, 0, 0);
		return getObject(connection.inMessage.wire, rowIDType);
	}
}

/**
 * Same request as the Vector overload, but the values arrive as a prebuilt SysList and no streams
 * are uploaded.
 */
public synchronized Object create(String schema, String table, int rowIDType, Object parameters, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {

		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CREATE);
		
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		connection.outMessage.wire.set(nolock);

		connection.outMessage.wire.append((SysList) parameters);
		connection.outMessage.send(connection.messageCount.getCount());

		connection.inMessage.readHeader(cursorNumber, 0, 0);
		return getObject(connection.inMessage.wire, rowIDType);
	}
}

/**
 * A SysList is appended as is. A Batch contributes its row counter followed by its row list, so a
 * batch of 3 records sends 3 and then the 3 rows; any other type is rejected before sending. The
 * reply wire is returned undecoded for the caller.
 */
public synchronized Object bulkCreate(String schema, String table, int rowIDType, Object parameters, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_BULK_CREATE);
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		connection.outMessage.wire.set(nolock);

		if (parameters instanceof SysList) {
			connection.outMessage.wire.append((SysList) parameters);
		}
		else if (parameters instanceof Batch) {
			connection.outMessage.wire.set(((Batch) parameters).counter);
			connection.outMessage.wire.append(((Batch) parameters).list);
		}
		else {
			throw new SQLException("Unsupported type for batch parameters: " + parameters.getClass().getName());
		}
		connection.outMessage.send(connection.messageCount.getCount());

		connection.inMessage.readHeader(cursorNumber, 0, 0);
		return connection.inMessage.wire;
	}
}

/**
 * An ALLOW_ERROR_100 reply becomes a Row not found SQLException, as in store.
 */
public synchronized void remove(String schema, String table, Object rowID, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_REMOVE);
		
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		connection.outMessage.wire.setParameter(rowID);
		connection.outMessage.wire.set(nolock);

		connection.outMessage.send(connection.messageCount.getCount());

		if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) {
			throw new SQLException("Row not found");
		}
	}
}

/**
 * Adds a row under a parent: the parent id goes where load puts the row id, and the reply is
 * decoded as the new child row id with childTableRowIDType.
 */
public synchronized Object childTableRowInsert(String schema, String table, int childTableRowIDType, Object parentID, Vector<Object> parameters, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
		this.writeStreamParameters(parameters);
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_CREATE);
		
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		connection.outMessage.wire.setParameter(parentID);
		connection.outMessage.wire.set(nolock);
		this.writeParameters(parameters);
	
		connection.outMessage.send(connection.messageCount.getCount());

		connection.inMessage.readHeader(cursorNumber, 0, 0);
	
		return getObject(connection.inMessage.wire, childTableRowIDType);
	}
}

/**
 * SysList variant: parameters are appended as one prebuilt list, without stream uploads.
 */
public synchronized Object childTableRowInsert(String schema, String table, int childTableRowIDType, Object parentID, Object parameters, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {

		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_CREATE);
		
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		connection.outMessage.wire.setParameter(parentID);
		connection.outMessage.wire.set(nolock);
		connection.outMessage.wire.append((SysList) parameters);
	
		connection.outMessage.send(connection.messageCount.getCount());

		connection.inMessage.readHeader(cursorNumber, 0, 0);
	
		return getObject(connection.inMessage.wire, childTableRowIDType);
	}
}

/**
 * The reply header is read without ALLOW_ERROR_100 and nothing is returned, so unlike remove this
 * method makes no Row not found check itself.
 */
public synchronized void removeChildTable(String schema, String table, Object parentID, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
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
 * Writes the count first, then one value per element in vector order. The order of the instanceof
 * tests matters: a raw ArrayList or HashMap is sent as datatypes, and only a Wrapper marks a
 * collection as references. A Wrapper of a stream or reader type writes nothing here, so
 * writeStreamParameters must have swapped those wrappers out first.
 */
private synchronized void writeParameters(Vector parameters) throws SQLException
{
	// Callers already hold this lock; Java monitors are reentrant, so taking it again does not
	// block.
	synchronized (connection.messageCount) {
		int count = parameters.size();
		connection.outMessage.wire.set(count);

		for (int i = 0; i < count; i++) {
			Object x = parameters.elementAt(i);

			// This is an identity comparison with the shared sentinel, not equals.
			if (x == UNCHANGED_OBJECT) {
				connection.outMessage.wire.setUndefined();
			}
			else if (x instanceof ArrayList) {
				SysListProxy.setListOfDatatypes(connection.outMessage.wire, (ArrayList) x);
			}
			else if (x instanceof HashMap) {
				SysListProxy.setMapOfDatatypes(connection.outMessage.wire, (HashMap) x);
			}
			else if (x instanceof SysList) {
				connection.outMessage.wire.set((SysList) x);
			}
			else if (x instanceof Wrapper) {
				if (((Wrapper) x).type == Wrapper.ARRAY_OF_REFERENCES) {
					SysListProxy.setListOfReferences(connection.outMessage.wire, (ArrayList) ((Wrapper) x).obj);
				}
				else if (((Wrapper) x).type == Wrapper.MAP_OF_REFERENCES) {
					SysListProxy.setMapOfReferences(connection.outMessage.wire, (HashMap) ((Wrapper) x).obj);
				}
			}
			else {
				connection.outMessage.wire.setParameter(x);
			}
		}
	}
}

/**
 * Mutates the caller's vector in place. With ["a", wrapBinaryStream(in)], the second slot becomes
 * what setStream returns, and that value is what writeParameters later writes; other entries are
 * left untouched. It takes no connection lock itself and relies on the caller's.
 */
private synchronized void writeStreamParameters(Vector<Object> parameters) throws SQLException
{
	for (int i = 0; i < parameters.size(); i++) {
		Object x = parameters.elementAt(i);

		if (x instanceof Wrapper) {
			if ( (((Wrapper) x).type == Wrapper.CHARACTER_STREAM) || (((Wrapper) x).type == Wrapper.BINARY_STREAM)) {
				parameters.setElementAt(setStream((Wrapper) parameters.elementAt(i)), i);
			}
			else if (((Wrapper) x).type == Wrapper.READER) {
				parameters.setElementAt(setReader((Wrapper) parameters.elementAt(i)), i);
			}
		}
	}
}

/**
 * The datatype and reference variants share one decoder; the only difference is which JDBC type
 * the caller passes for the value column.
 */
public final ArrayList getListOfDatatypesAsChildTable(String schema, String table, Object parentId, int id_type, int value_type, int nolock) throws SQLException
{
	return getListAsChildTable(schema, table, parentId, id_type, value_type, nolock);
}

/**
 * Map form of the child-table decoder; the datatype and reference variants differ only in the
 * value type passed.
 */
public final HashMap getArrayOfDatatypesAsChildTable(String schema, String table, Object parentId, int id_type, int key_type, int value_type, int nolock) throws SQLException
{
	return getArrayAsChildTable(schema, table, parentId, id_type, key_type, value_type, nolock);
}

public final ArrayList getListOfReferencesAsChildTable(String schema, String table, Object parentId, int id_type, int reference_type, int nolock) throws SQLException
{
	return getListAsChildTable(schema, table, parentId, id_type, reference_type, nolock);
}

public HashMap getArrayOfReferencesAsChildTable(String schema, String table, Object parentId, int id_type, int key_type, int reference_type, int nolock) throws SQLException
{
	return getArrayAsChildTable(schema, table, parentId, id_type, key_type, reference_type, nolock);
}

/**
 * Each row is a sublist read in the order id, value, key, and getObject consumes fields in
 * sequence, so these reads cannot be reordered. For a row [7, red, k1], the map gets k1 mapped to
 * (7, red); a later row with the same key replaces the earlier one. A null from loadChildTable
 * gives an empty map.
 */
private synchronized HashMap<Object, ChildTableRow> getArrayAsChildTable(String schema, String table, Object parentId, int id_type, int key_type, int value_type, int nolock) throws SQLException
{
	HashMap<Object, ChildTableRow> hashMap = new HashMap<Object, ChildTableRow>();
	SysList list = loadChildTable(schema, table, parentId, nolock);
	
	if (list == null) {
		return hashMap;
	}

	try {
		// The loop has no exit test; it ends when a SysList read throws
		// SysList.NoMoreDataException, which is caught below and treated as the normal end of the
		// rows.
		while (true) {
			SysList temp = list.getListEx();
			Object id = getObject(temp, id_type);
			Object value = getObject(temp, value_type);

			// The key is the third field, read here after id and value have already been taken.
			hashMap.put(getObject(temp, key_type), new ChildTableRow(id, value));
		}
	}
	catch (SysList.NoMoreDataException e) {}

	return hashMap;
}

/**
 * Same walk as getArrayAsChildTable without a key: each row yields (id, value) in reply order, and
 * a null reply gives an empty list.
 */
private synchronized ArrayList<ChildTableRow> getListAsChildTable(String schema, String table, Object parentId, int id_type, int value_type, int nolock) throws SQLException
{
	ArrayList<ChildTableRow> array = new ArrayList<ChildTableRow>();
	SysList list = loadChildTable(schema, table, parentId, nolock);

	if (list == null) {
		return array;
	}

	try {
		while (true) {
			SysList  temp = list.getListEx();

			array.add(new ChildTableRow(getObject(temp, id_type), getObject(temp, value_type)));
		}
	}
	catch (SysList.NoMoreDataException e) {}

	return array;
}

/**
 * After the id is read, the rest of the row is handed over as the SysList itself in
 * ChildTableRow.data, for the caller to decode further.
 */
public synchronized ArrayList<ChildTableRow> getListOfSerialsAsChildTable(String schema, String table, Object parentId, int id_type, int nolock) throws SQLException
{
	ArrayList<ChildTableRow> array = new ArrayList<ChildTableRow>();
	SysList list = loadChildTable(schema,table, parentId, nolock);

	if (list == null) {
		return array;
	}

	try {
		while (true) {
			SysList temp = list.getListEx();

			array.add(new ChildTableRow(getObject(temp, id_type), temp));
		}
	}
	catch (SysList.NoMoreDataException e) {}

	return array;
}

/**
 * Reads id and then key from each row; the row SysList itself, with those two fields consumed,
 * becomes data. Duplicate keys keep the last row.
 */
public synchronized HashMap<Object, ChildTableRow> getArrayOfSerialsAsChildTable(String schema, String table, Object parentId, int id_type, int key_type, int nolock) throws SQLException
{
	HashMap<Object, ChildTableRow> hashMap = new HashMap<Object, ChildTableRow>();
	SysList list = loadChildTable(schema, table, parentId, nolock);
	
	if (list == null) {
		return hashMap;
	}

	try {
		while (true) {
			SysList temp = list.getListEx();
			Object id = getObject(temp, id_type);

			hashMap.put(getObject(temp, key_type), new ChildTableRow(id, temp));
		}
	}
	catch (SysList.NoMoreDataException e) {}

	return hashMap;
}

/**
 * Walks the nested list inside inList. Each element is itself a sublist, and one value of the
 * given type is read from its front.
 */
public final static ArrayList<Object> getListOfReferences(Object inList, int type) throws SQLException
{
	SysList list = ((SysList) inList).getList();
	ArrayList<Object> array = new ArrayList<Object>();

	try {
		while (true) {
			SysList temp = list.getListEx();
			array.add(getObject(temp, type));
		}
	}
	catch (SysList.NoMoreDataException e) {}

	return array;
}

/**
 * Each element holds a key followed by a further sublist holding the referenced value; for [k1,
 * [42]] with INTEGER as the type, the map gets k1 mapped to 42.
 */
public final static HashMap<Object, Object> getArrayOfReferences(Object inList, int type, int key_type) throws SQLException
{
	SysList list = ((SysList) inList).getList();
	HashMap<Object, Object> hashMap = new HashMap<Object, Object>();

	try {
		while (true) {
			SysList temp = list.getListEx();
			Object key = getObject(temp, key_type);
			SysList temp2 = temp.getListEx();

			hashMap.put(key, getObject(temp2, type));
		}
	}
	catch (SysList.NoMoreDataException e) {}

	return hashMap;
}

/**
 * Returns the connection's inMessage.wire, or null for an ALLOW_ERROR_100 reply; the child-table
 * decoders turn that null into an empty collection.
 */
private synchronized SysList loadChildTable(String schema, String childTable, Object parentID, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_LOAD);

		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(childTable);
		connection.outMessage.wire.setParameter(parentID);
		connection.outMessage.wire.set(nolock);

		connection.outMessage.send(connection.messageCount.getCount());

		if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) {
			return null;
		}

		return connection.inMessage.wire;
	}
}

/**
 * The static getters cast their argument to SysList and delegate one read, so any other object
 * causes a ClassCastException.
 */
public final static SysList getSysList(Object list) throws SQLException
{
	return ((SysList) list).getList();
}

public final static String getString(Object list) throws SQLException
{
	return ((SysList) list).getString();
}

public final static byte[] getByte(Object list) throws SQLException
{
	return ((SysList) list).getByte();
}

/**
 * Returns the Short wrapper, unlike getObject, which maps SMALLINT to Integer.
 */
public final static Short getShort(Object list) throws SQLException
{
	return ((SysList) list).getShortWrapper();
}

public final static Long getLong(Object list) throws SQLException
{
	return ((SysList) list).getLongWrapper();
}

public final static Integer getInteger(Object list) throws SQLException
{
	return ((SysList) list).getIntegerWrapper();
}

public final static BigDecimal getBigDecimal(Object list) throws SQLException
{
	return ((SysList) list).getBigDecimal();
}

public final static Double getDouble(Object list) throws SQLException
{
	return ((SysList) list).getDoubleWrapper();
}

public final static Boolean getBoolean(Object list) throws SQLException
{
	return ((SysList) list).getBooleanWrapper();
}

public final static Date getDate(Object list) throws SQLException
{
	return ((SysList) list).getDate();
}

public final static Time getTime(Object list) throws SQLException
{
	return ((SysList) list).getTime();
}

public final static Timestamp getTimestamp(Object list) throws SQLException
{
	return ((SysList) list).getTimestamp();
}

/**
 * The field holds a stream oid string. A null oid gives null, and so does a stream whose isNull
 * reports true, so callers see null in both cases.
 */
public final CacheInputStream getCharacterStream(Object list) throws SQLException
{
	String oid = ((SysList) list).getString();

	if (oid == null) {
		return null;
	}

	CacheInputStream x = new CacheInputStream(connection, oid,cursorNumber, Stream.ASCII_INPUT_STREAM, Types.LONGVARCHAR, 0);

	if (x.isNull()) {
		return null;
	}

	return x;
}

/**
 * Same as getCharacterStream, but opened as binary with Types.LONGVARBINARY.
 */
public final CacheInputStream getBinaryStream(Object list) throws SQLException
{
	String oid = ((SysList) list).getString();

	if (oid == null) {
		return null;
	}

	CacheInputStream x = new CacheInputStream(connection, oid, cursorNumber, Stream.BINARY_INPUT_STREAM, Types.LONGVARBINARY, 0);

	if (x.isNull()) {
		return null;
	}

	return x;
}

/**
 * Character data read through a CacheReader; a null oid or a reader whose isNull reports true
 * gives null.
 */
public final CacheReader getReader(Object list) throws SQLException
{
	String oid = ((SysList) list).getString();

	if (oid == null) {
		return null;
	}

	CacheReader reader = new CacheReader(connection, oid, cursorNumber, Types.LONGVARCHAR, 0);

	if (reader.isNull()) {
		return null;
	}

	return reader;
}

/**
 * Unlike getListOfReferences, the values sit directly in the nested list with no per-element
 * sublist; reading stops at NoMoreDataException, so an empty list gives an empty ArrayList.
 */
public final static ArrayList<Object> getArrayList(Object inList, int type) throws SQLException
{
	SysList list = ((SysList) inList).getList();
	ArrayList<Object> array = new ArrayList<Object>();

	try {
		while (true) {
			array.add(getObject(list, type));
		}
	}
	catch (SysList.NoMoreDataException e) {}

	return array;
}

/**
 * Each element is a sublist holding a string key, read by getStringEx, followed by one value of
 * the given type; duplicate keys keep the last value.
 */
public final static HashMap<String, Object> getHashMap(Object inList, int type) throws SQLException
{
	SysList list = ((SysList) inList).getList();
	HashMap<String, Object> hash = new HashMap<String, Object>();

	try {
		while (true) {
			SysList temp = list.getListEx();
			hash.put(temp.getStringEx(), getObject(temp, type));
		}
	}
	catch (SysList.NoMoreDataException e) {}

	return hash;
}

/**
 * Decodes one value from the list according to a java.sql.Types code. TINYINT and SMALLINT come
 * back as Integer, BINARY and VARBINARY as byte[], and NUMERIC as BigDecimal. VARCHAR and any code
 * not listed, such as Types.CHAR, come back as String.
 */
public final static Object getObject(Object list, int type) throws SQLException 
{
	((SysList) list).isEndEx();

	// The isEndEx result above is discarded; that call matters only for any exception it raises
	// before the switch reads a value.
	switch (type) {
	case Types.BIGINT:
		return ((SysList) list).getLongWrapper();

	case Types.BINARY:
	case Types.VARBINARY:
		return ((SysList) list).getByte();

	case Types.BIT:
		return ((SysList) list).getBooleanWrapper();

	case Types.DATE:
		return ((SysList) list).getDate();

	case Types.NUMERIC:
		return ((SysList) list).getBigDecimal();

	case Types.DOUBLE:
		return ((SysList) list).getDoubleWrapper();

	case Types.INTEGER:
	case Types.TINYINT:
	case Types.SMALLINT:
		return ((SysList) list).getIntegerWrapper();

	case Types.TIME:
		return ((SysList) list).getTime();

	case Types.TIMESTAMP:
		return ((SysList) list).getTimestamp();

	case Types.VARCHAR:
		return ((SysList) list).getString();

	// An unlisted code falls back to a string read rather than raising an error.
	default:
		return ((SysList) list).getString();
	}
}

/**
 * Packs the values into one new SysList that is written as a single nested item, whereas
 * writeParameters writes a count and then the values inline. The key-based requests use this form
 * for primary keys and constraint fields, and an empty vector still writes an empty list.
 */
private void writeListOfParameters(Vector parameters) throws SQLException
{
	SysList list = new SysList();
	// The list gets the connection's info before values are set, as the other SysLists built in
	// this class do.
	list.setConnectionInfo(connection.connectionInfo);

	int count = parameters.size();

	for (int i = 0; i < count; i++) {
		list.setParameter(parameters.elementAt(i));
	}

	connection.outMessage.wire.set(list);
}

/**
 * Uploads the wrapped stream and returns the result of RealStream.sendStream, which
 * writeStreamParameters puts into the parameter vector; a null stream gives null. The length
 * passed is InputStream.available(), which reports the bytes readable without blocking.
 */
public synchronized Object setStream(Wrapper x) throws SQLException
{
	if (x.obj == null) {
		return null;
	}

	int length;

	try {
		// Any exception from available(), such as an IOException, is rethrown as an SQLException
		// carrying its message.
		length = ((InputStream) x.obj).available();
	}
	catch(Exception e) {
		throw new SQLException("Invalid stream length: " + e.getMessage());
	}

	if (x.type == Wrapper.CHARACTER_STREAM) { 
		return RealStream.sendStream(connection, x.obj, length, Stream.ASCII_INPUT_STREAM, Types.LONGVARCHAR, cursorNumber);
	}
	else if (x.type == Wrapper.BINARY_STREAM) {
		return RealStream.sendStream(connection, x.obj, length, Stream.BINARY_INPUT_STREAM, Types.LONGVARBINARY, cursorNumber);
	}
	else {
		throw new SQLException("Invalid stream type");
	}
}

/**
 * The type is checked before null, so a null object in a wrapper of a non-reader type still
 * throws. A Reader has no available(), so -1 is passed as the length.
 */
public synchronized Object setReader(Wrapper x) throws SQLException
{
	if (x.type != Wrapper.READER) {
		throw new SQLException("Invalid stream type");
	}

	if (x.obj == null) {
		return null;
	}

	return RealStream.sendStream(connection, x.obj, -1, Stream.READER, Types.LONGVARCHAR, cursorNumber);
}


/**
 * status is read from offset 2 onward. The first entry is itself a list of error code and message,
 * which is always thrown as an SQLException. The statement obtained here is closed, and with it
 * its result set.
 */
public static final void parseStatus(byte[] status, Connection conn) throws SQLException
{
	// The QuickStatement is fetched only to reach its connection's info for decoding; the lookup
	// uses the same special query that Batch.setQuickStatement uses.
	QuickStatement qs = null;
	Statement stmt = conn.createStatement();
	try {
		ResultSet rs = stmt.executeQuery("**getQuickStatement**");
		qs = (QuickStatement) rs.getObject("**QuickStatement**");
	}
	finally {
		stmt.close();
	}

	CacheConnection cn = qs.connection;
	// For example, a 12-byte status gives a 10-byte body holding bytes 2 through 11; a status
	// shorter than 2 bytes makes the array size negative and throws NegativeArraySizeException.
	byte[] statusBody = new byte[status.length-2];
	System.arraycopy(status, 2, statusBody, 0, (status.length-2));
	SysList wrapper = new SysList(statusBody);
	wrapper.setConnectionInfo(cn.connectionInfo);
	// Field 0 of the body holds the error list as bytes; within it, field 1 is the message and
	// field 0 the vendor code, and the SQLState is fixed at 00000.
	SysList errorlist = new SysList(wrapper.getByte(0));
	errorlist.setConnectionInfo(cn.connectionInfo);		
	
	throw new SQLException(errorlist.getString(1), "00000", errorlist.getInt(0));
}

/**
 * The key values go as one nested list built by writeListOfParameters, and no lock flag is sent.
 * An ALLOW_ERROR_100 reply yields null; otherwise the row id is decoded with rowIDType.
 */
public synchronized Object findRowIdByPrimaryKey(String schema, String tablename, Vector primaryKey, int rowIDType) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_FIND_ROWID_BY_PK);
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(tablename);
		writeListOfParameters(primaryKey);
		
		connection.outMessage.send(connection.messageCount.getCount());

		if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) {
			return null;
		}
	
		return getObject(connection.inMessage.wire, rowIDType);
	}
}

/**
 * The prebuilt SysList key is written with set as one nested item, matching the layout
 * writeListOfParameters produces for the Vector overload.
 */
public synchronized Object  findRowIdByPrimaryKey(String schema, String tablename, Object primaryKey, int rowIDType) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_FIND_ROWID_BY_PK);
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(tablename);
		connection.outMessage.wire.set((SysList) primaryKey);
		
		connection.outMessage.send(connection.messageCount.getCount());

		if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) {
			return null;
		}
	
		return getObject(connection.inMessage.wire, rowIDType);
	}
}


 
/**
 * Same as findRowIdByPrimaryKey, with the constraint name written between the table and the field
 * values.
 */
public synchronized Object  findRowIdByConstraint(String schema, String tablename, String constraintName, Vector constraintFields, int rowIDType) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_FIND_ROWID_BY_CONSTRAINT);
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(tablename);
		connection.outMessage.wire.set(constraintName);
		writeListOfParameters(constraintFields);
		
		connection.outMessage.send(connection.messageCount.getCount());

		if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) {
			return null;
		}
	
		return getObject(connection.inMessage.wire, rowIDType);
	}
}

/**
 * SysList variant: the prebuilt field list is written as one nested item.
 */
public synchronized Object  findRowIdByConstraint(String schema, String tablename, String constraintName, Object constraintFields, int rowIDType) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_FIND_ROWID_BY_CONSTRAINT);
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(tablename);
		connection.outMessage.wire.set(constraintName);
		connection.outMessage.wire.set((SysList) constraintFields);
		
		connection.outMessage.send(connection.messageCount.getCount());

		if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) {
			return null;
		}
	
		return getObject(connection.inMessage.wire, rowIDType);
	}
}

/**
 * Decodes one value per entry of jdbcTypes, each entry an Integer Types code; with [INTEGER,
 * VARCHAR] and a reply of [5, x], the result is [5, x]. Running out of reply values raises the
 * size mismatch SQLException, while extra reply values are left unread.
 */
public synchronized Vector<Object> findPkByConstraint(String schema, String tablename, String constraintName, Vector constraintFields, Vector jdbcTypes) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_FIND_PK_BY_CONSTRAINT);
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(tablename);
		connection.outMessage.wire.set(constraintName);
		writeListOfParameters(constraintFields);

		connection.outMessage.send(connection.messageCount.getCount());

		if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) {
			return null;
		}
	
		SysList list = connection.inMessage.wire;
		Vector<Object> v = new Vector<Object>();

		// A null wire gives an empty vector, distinct from the null returned for ALLOW_ERROR_100.
		if (list == null) {
			return v;
		}

		for(int i = 0; i < jdbcTypes.size(); i++) {
			try {
				v.add(getObject(list, ((Integer) jdbcTypes.elementAt(i)).intValue()));
			}
			catch(SysList.NoMoreDataException e) {
				throw new SQLException("jdbcType.size() != result.size()");
			}
		}

		return v;
	}
}

/**
 * Like load, but keyed by primary key values written as one nested list ahead of nolock.
 */
public synchronized Object loadByPk(String schema, String table, Vector primaryKey, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_LOAD_BY_PK);

		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		writeListOfParameters(primaryKey);
		connection.outMessage.wire.set(nolock);

		connection.outMessage.send(connection.messageCount.getCount());

		if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) {
			return null;
		}

		return connection.inMessage.wire.getWire();
	}
}

/**
 * SysList variant: the prebuilt key is written with set, as one nested item.
 */
public synchronized Object loadByPk(String schema, String table, Object primaryKey, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_LOAD_BY_PK);

		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		connection.outMessage.wire.set((SysList) primaryKey);
		connection.outMessage.wire.set(nolock);

		connection.outMessage.send(connection.messageCount.getCount());

		if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) {
			return null;
		}

		return connection.inMessage.wire.getWire();
	}
}

/**
 * Stream wrappers are uploaded before the header, as in store. The reply is read without
 * ALLOW_ERROR_100, so no Row not found check is made here.
 */
public synchronized void storeByPk(String schema, String table, Vector primaryKey, Vector<Object> parameters, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
		this.writeStreamParameters(parameters);

		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_STORE_BY_PK);
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		writeListOfParameters(primaryKey);
		connection.outMessage.wire.set(nolock);
		this.writeParameters(parameters);

		connection.outMessage.send(connection.messageCount.getCount());

		connection.inMessage.readHeader(cursorNumber, 0, 0);
	}
}

/**
 * The key is sent as one nested item and the parameters are appended as a prebuilt SysList.
 */
public synchronized void storeByPk(String schema, String table, Object primaryKey, Object parameters, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {

		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_STORE_BY_PK);
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		connection.outMessage.wire.set((SysList) primaryKey);
		connection.outMessage.wire.set(nolock);
		connection.outMessage.wire.append((SysList) parameters);

		connection.outMessage.send(connection.messageCount.getCount());

		connection.inMessage.readHeader(cursorNumber, 0, 0);
	}
}

/**
 * The key-based counterpart of remove; the reply header is read without ALLOW_ERROR_100.
 */
public synchronized void removeByPk(String schema, String table, Vector primaryKey, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_REMOVE_BY_PK);

		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		writeListOfParameters(primaryKey);
		connection.outMessage.wire.set(nolock);

		connection.outMessage.send(connection.messageCount.getCount());

		connection.inMessage.readHeader(cursorNumber, 0, 0);
	}
}

/**
 * SysList variant: the prebuilt key is written with set.
 */
public synchronized void removeByPk(String schema, String table, Object primaryKey, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_REMOVE_BY_PK);

		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		connection.outMessage.wire.set((SysList) primaryKey);
		connection.outMessage.wire.set(nolock);

		connection.outMessage.send(connection.messageCount.getCount());

		connection.inMessage.readHeader(cursorNumber, 0, 0);
	}
}

/**
 * Returns the new row's key values decoded per jdbcTypes, as findPkByConstraint does; an
 * ALLOW_ERROR_100 reply gives null and a null wire gives an empty vector.
 */
public synchronized Vector<Object> createByPk(String schema, String table, int rowIDType, Vector<Object> parameters, int nolock, Vector jdbcTypes) throws SQLException
{
	synchronized (connection.messageCount) {
		this.writeStreamParameters(parameters);

		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CREATE_BY_PK);
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		connection.outMessage.wire.set(nolock);
		this.writeParameters(parameters);

		connection.outMessage.send(connection.messageCount.getCount());

		if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) {
			return null;
		}
	
		SysList list = connection.inMessage.wire;
		Vector<Object> v = new Vector<Object>();

		if (list == null) {
			return v;
		}

		for(int i = 0; i < jdbcTypes.size(); i++) {
			try {
				v.add(getObject(list, ((Integer) jdbcTypes.elementAt(i)).intValue()));
			}
			catch(SysList.NoMoreDataException e) {
				throw new SQLException("jdbcType.size() != result.size()");
			}
		}

		return v;
	}
}


/**
 * Removes child rows of the parent named by its key values; no result is decoded.
 */
public synchronized void removeChildTableByPk(String schema, String childTable, Vector primaryKey, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_REMOVE_BY_PK);

		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(childTable);
		writeListOfParameters(primaryKey);
		connection.outMessage.wire.set(nolock);

		connection.outMessage.send(connection.messageCount.getCount());

		connection.inMessage.readHeader(cursorNumber, 0, 0);
	}
}

/**
 * The parent is identified by key values instead of a row id; the new child row id is decoded with
 * childTableRowIDType.
 */
public synchronized Object childTableRowInsertByPk(String schema, String table, int childTableRowIDType, Vector primaryKey, Vector<Object> parameters, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
		this.writeStreamParameters(parameters);

		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_CREATE_BY_PK);
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		writeListOfParameters(primaryKey);
		connection.outMessage.wire.set(nolock);
		this.writeParameters(parameters);

		connection.outMessage.send(connection.messageCount.getCount());

		connection.inMessage.readHeader(cursorNumber, 0, 0);
	
		return getObject(connection.inMessage.wire, childTableRowIDType);
	}
}

/**
 * Same request and decoding as getListOfReferencesAsChildTable, addressed by parent row id.
 */
public ArrayList getChildrenRowIds(String schema, String table, Object rowId, int id_type, int reference_type, int nolock) throws SQLException
{
	return getListAsChildTable(schema, table, rowId, id_type, reference_type, nolock);
}

/**
 * Key-based counterpart of getChildrenRowIds, sharing getListAsChildTableByPk.
 */
public ArrayList getChildrenRowIdsByPk(String schema, String table, Vector primaryKey, int id_type, int reference_type, int nolock) throws SQLException
{
	return getListAsChildTableByPk(schema, table, primaryKey, id_type, reference_type, nolock);
}
public ArrayList getListOfDatatypesAsChildTableByPk(String schema, String table, Vector primaryKey, int id_type, int value_type, int nolock) throws SQLException
{
	return getListAsChildTableByPk(schema, table, primaryKey, id_type, value_type, nolock);
}

public ArrayList getListOfReferencesAsChildTableByPk(String schema, String table, Vector primaryKey, int id_type, int reference_type, int nolock) throws SQLException
{
	return getListAsChildTableByPk(schema, table, primaryKey, id_type, reference_type, nolock);
}

/**
 * Mirror of getListAsChildTable using the key-based load; a null reply gives an empty list.
 */
private synchronized ArrayList<ChildTableRow> getListAsChildTableByPk(String schema, String table, Vector primaryKey, int id_type, int value_type, int nolock) throws SQLException
{
	ArrayList<ChildTableRow> array = new ArrayList<ChildTableRow>();
	SysList list = loadChildTableByPk(schema, table, primaryKey, nolock);

	if (list == null) {
		return array;
	}

	try {
		while (true) {
			SysList  temp = list.getListEx();

			array.add(new ChildTableRow(getObject(temp, id_type), getObject(temp, value_type)));
		}
	}
	catch (SysList.NoMoreDataException e) {}

	return array;
}

/**
 * Same as loadChildTable, but the key is written as one nested list before nolock.
 */
private synchronized SysList loadChildTableByPk(String schema, String childTable, Vector primaryKey, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_CHILD_TABLE_LOAD_BY_PK);

		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(childTable);
		writeListOfParameters(primaryKey);
		connection.outMessage.wire.set(nolock);

		connection.outMessage.send(connection.messageCount.getCount());

		if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) {
			return null;
		}

		return connection.inMessage.wire;
	}
}
/**
 * The datatype and reference variants share getArrayAsChildTableByPk and differ only in the value
 * type passed.
 */
public HashMap getArrayOfDatatypesAsChildTableByPk(String schema, String table, Vector primaryKey, int id_type, int key_type, int value_type, int nolock) throws SQLException
{
	return getArrayAsChildTableByPk(schema, table, primaryKey, id_type, key_type, value_type, nolock);
}

public HashMap getArrayOfReferencesAsChildTableByPk(String schema, String table, Vector primaryKey, int id_type, int key_type, int reference_type, int nolock) throws SQLException
{
	return getArrayAsChildTableByPk(schema, table, primaryKey, id_type, key_type, reference_type, nolock);
}


/**
 * Reads id, value and key from each row in that order, as getArrayAsChildTable does; duplicate
 * keys keep the last row.
 */
private synchronized HashMap<Object, ChildTableRow> getArrayAsChildTableByPk(String schema, String table, Vector primaryKey, int id_type, int key_type, int value_type, int nolock) throws SQLException
{
	HashMap<Object, ChildTableRow> hashMap = new HashMap<Object, ChildTableRow>();
	SysList list = loadChildTableByPk(schema, table, primaryKey, nolock);
	
	if (list == null) {
		return hashMap;
	}

	try {
		while (true) {
			SysList temp = list.getListEx();
			Object id = getObject(temp, id_type);
			Object value = getObject(temp, value_type);

			hashMap.put(getObject(temp, key_type), new ChildTableRow(id, value));
		}
	}
	catch (SysList.NoMoreDataException e) {}

	return hashMap;
}

/**
 * Key-based serial loader: data is the row SysList with its id already consumed.
 */
public synchronized ArrayList<ChildTableRow> getListOfSerialsAsChildTableByPk(String schema, String table, Vector  primaryKey, int id_type, int nolock) throws SQLException
{
	ArrayList<ChildTableRow> array = new ArrayList<ChildTableRow>();
	SysList list = loadChildTableByPk(schema, table, primaryKey, nolock);

	if (list == null) {
		return array;
	}

	try {
		while (true) {
			SysList temp = list.getListEx();

			array.add(new ChildTableRow(getObject(temp, id_type), temp));
		}
	}
	catch (SysList.NoMoreDataException e) {}

	return array;
}

/**
 * Reads id and then key from each row, and stores the row SysList as data under that key.
 */
public synchronized HashMap<Object, ChildTableRow> getArrayOfSerialsAsChildTableByPk(String schema, String table, Vector primaryKey, int id_type, int key_type, int nolock) throws SQLException
{
	HashMap<Object, ChildTableRow> hashMap = new HashMap<Object, ChildTableRow>();
	SysList list = loadChildTableByPk(schema, table, primaryKey, nolock);
	
	if (list == null) {
		return hashMap;
	}

	try {
		while (true) {
			SysList temp = list.getListEx();
			Object id = getObject(temp, id_type);

			hashMap.put(getObject(temp, key_type), new ChildTableRow(id, temp));
		}
	}
	catch (SysList.NoMoreDataException e) {}

	return hashMap;
}


/**
 * Sends the request and walks the reply itself rather than going through loadChildTable, still
 * under the connection lock. Unlike the child-table loaders, an ALLOW_ERROR_100 reply gives null
 * here, not an empty list.
 */
public synchronized ArrayList<ChildTableRow> getChildrenPks(String schema, String table, Object rowId, int id_type, int reference_type, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_GET_CHILDREN_PKS);
		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		connection.outMessage.wire.setParameter(rowId);
		connection.outMessage.wire.set(nolock);
		
		connection.outMessage.send(connection.messageCount.getCount());

		if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) {
			return null;
		}
		
		SysList list = connection.inMessage.wire;
		ArrayList<ChildTableRow> array = new ArrayList<ChildTableRow>();

		if (list == null) {
			return array;
		}

		try {
			while (true) {
				SysList  temp = list.getListEx();
				array.add(new ChildTableRow(getObject(temp, id_type), getObject(temp, reference_type)));
			}
		}
		catch(SysList.NoMoreDataException e) {}

		return array;
	}
}

/**
 * Key-based counterpart of getChildrenPks, with the same null and empty-list cases.
 */
public synchronized ArrayList<ChildTableRow> getChildrenPksByPk(String schema, String table, Vector primaryKey, int id_type, int reference_type, int nolock) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_GET_CHILDREN_PKS_BY_PK);

		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		writeListOfParameters(primaryKey);
		connection.outMessage.wire.set(nolock);

		connection.outMessage.send(connection.messageCount.getCount());

		if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) {
			return null;
		}
		
		SysList list = connection.inMessage.wire;
		ArrayList<ChildTableRow> array = new ArrayList<ChildTableRow>();

		if (list == null) {
			return array;
		}

		try {
			while (true) {
				SysList  temp = list.getListEx();
				array.add(new ChildTableRow(getObject(temp, id_type), getObject(temp, reference_type)));
			}
		}
		catch(SysList.NoMoreDataException e) {}

		return array;
	}
}

/**
 * No lock flag is sent; the reply is decoded per jdbcTypes as in findPkByConstraint.
 */
public synchronized Vector<Object> findPkByRowId(String schema, String table, Object rowID, Vector jdbcTypes) throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_FIND_PK_BY_ROWID);

		connection.outMessage.wire.set(schema);
		connection.outMessage.wire.set(table);
		connection.outMessage.wire.setParameter(rowID);

		connection.outMessage.send(connection.messageCount.getCount());

		if (connection.inMessage.readHeader(cursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == CacheConnection.ALLOW_ERROR_100) {
			return null;
		}

		SysList list = connection.inMessage.wire;
		Vector<Object> v = new Vector<Object>();

		if (list == null) {
			return v;
		}

		for(int i = 0; i < jdbcTypes.size(); i++) {
			try {
				v.add(getObject(list, ((Integer) jdbcTypes.elementAt(i)).intValue()));
			}
			catch(SysList.NoMoreDataException e) {
				throw new SQLException("jdbcType.size() != result.size()");
			}
		}

		return v;
	}
}

/**
 * Synchronized on the connection lock but not on this; it sends CLOSE_STATEMENT for this cursor
 * and reads no reply.
 */
public void close() throws SQLException
{
	synchronized (connection.messageCount) {
		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.CLOSE_STATEMENT);
		connection.outMessage.send(connection.messageCount.getCount());
	}
}


/**
 * Collects rows for a bulk create. Built from a ConnectionInfo, it has no stream and is sent in
 * one message by the static execute through bulkCreate. Built from a Connection, it opens a
 * BulkStream and sends rows in chunks as flushRecord calls accumulate.
 */
public static class Batch
{
	/**
	 * Selects the fixed-size chunk mode; it starts false, and while it stays false the size-based
	 * branches below are the ones taken.
	 */
	private boolean optimistic = false;
	/**
	 * Rows per chunk in optimistic mode: a flush happens when counter reaches 320.
	 */
	private int rows = 320;

	/**
	 * Row data written by the caller; beforeFlush appends it to the stream wire after the header
	 * and the counter.
	 */
	public SysList list;
	private SysList header;
	/**
	 * Records counted by flushRecord since the last flush or clear.
	 */
	public int counter;
	private QuickStatement qs;
	private BulkStream stream;
	
	private ConnectionInfo connectionInfo;
	
	public Batch(ConnectionInfo cInfo){
		this.list = new SysList();
		this.connectionInfo = cInfo;
		this.list.setConnectionInfo(connectionInfo);
		this.counter = 0;
		this.stream = null;
		this.header = null;
		
	}

	/**
	 * Builds the batch from a ConnectionInfo whose first field is set to -1.
	 * 
	 * @param isUnicode whether the server uses Unicode
	 * @param locale the server locale
	 */
	@Deprecated
	public Batch(boolean isUnicode, String locale){
		this(new ConnectionInfo(-1,locale,isUnicode));
	}

	/**
	 * Prepares chunked sending: the header of schema, table and nolock is built once here and
	 * reused for the chunks by beforeFlush.
	 */
	public Batch(Connection con, String schema, String table, int type, int nolock) throws SQLException
	{
		CacheConnection	connection = (CacheConnection) con;
		this.counter = 0;
		this.connectionInfo = connection.connectionInfo;

		this.setQuickStatement(connection);

		// getBulkStream reserves header space on the connection's outgoing wire, so this
		// constructor already prepares that shared wire.
		stream = this.qs.getBulkStream();
		
		this.header = new SysList();
		this.header.setConnectionInfo(connectionInfo);
		this.header.set(schema);
		this.header.set(table);
		this.header.set(nolock);

		if (optimistic) {
			this.list = (SysList) this.stream.getWire();
			this.list.append(this.header);
			this.list.set(rows);
		}
		else {
			this.list = new SysList();
			this.list.setConnectionInfo(connectionInfo);
		}
	}

	public final boolean getIsUnicode(){
		return this.connectionInfo.isUnicodeServer;
	}

	public final String getLocale(){
		return this.connectionInfo.serverLocale;
	}

	/**
	 * Call this once per finished record; without a stream it only counts. Otherwise, outside
	 * optimistic mode, a chunk marked as having more to follow is sent once the list exceeds 31000
	 * in getLength units; a list reaching 31050 after a record is sent with its counter, then
	 * cleared, and counter returns to 0.
	 */
	public final void flushRecord() throws SQLException
	{
		counter++;

		if (stream == null) {
			return;
		}

		if (optimistic) {
			if (counter == rows) {
				flush(false);
			}
		}
		else {
			int length = this.list.getLength();

			if (length > 31000) {
				flush(false);
			}
		}
	}

	public void clear() throws SQLException
	{
		// Empties the row list without sending it and restarts the count.
		SysListProxy.clearList(this.list);
		this.counter = 0;
	}
	
	/**
	 * Sends the final chunk with done true and returns what BulkStream.send returns; this needs a
	 * stream-backed batch, since beforeFlush calls stream.getWire.
	 */
	public Object execute() throws SQLException
	{
		return flush(true);

	}
	
	private Object flush(boolean done) throws SQLException
	{
		// The order is fixed: beforeFlush writes the chunk onto the stream's wire, doFlush sends
		// it, and afterFlush resets local state.
		beforeFlush();
		Object ids = doFlush(done);
		afterFlush();
		return ids;
	}
		
	private void beforeFlush() throws SQLException
	{
		if (optimistic) {
			// Optimistic mode writes rows straight into the stream wire, so a flush with counter 0
			// adds a header and a row count of 0 for an empty final chunk; any count other than 0
			// or rows is rejected.
			if (counter == 0) {
				SysList l = (SysList) stream.getWire();

				l.append(header);
				l.set(0);
			}
			else if (counter != rows) {
				throw new SQLException("Error in optimistic logic: counter = " + counter);
			}
		}
		else {
			// Writes the chunk as header, then the row count, then the rows, so a chunk of 3 rows
			// reads header, 3, rows.
			SysList streamList = (SysList) stream.getWire();

			streamList.append(header);

			streamList.set(counter);

			streamList.append(this.list);
		}		
	}
	
	private Object doFlush(boolean done) throws SQLException
	{
		return stream.send(CacheConnection.QUICK_BULK_CREATE, done);
	}
	
	private void afterFlush() throws SQLException
	{
		if (optimistic) {
			this.list = (SysList) stream.getWire();

			this.list.append(this.header);
			this.list.set(rows);
		}
		else {
			// The local list is emptied so the next chunk starts fresh; counter is reset below in
			// both modes.
			this.list.clearList();
		}

		counter = 0;		
	}

	/**
	 * Dispatches on how the batch was built. With a stream, the final chunk is sent. Otherwise the
	 * whole batch goes in one bulkCreate message, with type passed as its rowIDType, and the batch
	 * is cleared afterwards so it can be refilled.
	 */
	public static Object execute(String schema, String table, int type, Object batch, Connection con, int nolock) throws SQLException
	{
		Object ids;
		Batch qb = ((Batch) batch);
		
		if (qb.stream != null){
			ids = qb.execute();
		}
		else {
			if (qb.qs == null) {
				qb.setQuickStatement(con);
			}

			ids = qb.qs.bulkCreate(schema, table, type,qb, nolock);

			qb.clear();
		}
		
		return ids;
	}
	
	/**
	 * Reuses an existing qs. A CacheConnection creates one directly; any other Connection is asked
	 * through the special query for a QuickStatement object, and a null answer means the
	 * connection was not obtained through this driver.
	 */
	private void setQuickStatement(Connection con) throws SQLException
	{
		if (this.qs != null){
			return;
		}

		if (con instanceof CacheConnection) {
			this.qs = ((CacheConnection) con).createQuickStatement();
		}
		else {
			Statement stmt = con.createStatement();
			ResultSet rs = null;

			try {
				rs = stmt.executeQuery("**getQuickStatement**");
				this.qs = (QuickStatement) rs.getObject("**QuickStatement**");
			}
			finally  {
				if (rs != null) {
					rs.close();
				}
				stmt.close();
			}

			if (this.qs == null) {
				throw new SQLException("JDBC Connection object used is not obtained through Cache driver");
			}
		}
	}
}

/**
 * Each call returns a new stream on this statement's cursor and reserves header space on the
 * shared outgoing wire.
 */
public BulkStream getBulkStream()
{
	return new BulkStream(connection, cursorNumber);
}

/**
 * Reads the reply into a new InStream rather than connection.inMessage, so the returned wire is a
 * separate object from the connection's shared reply wire. It writes the query type, text, class
 * name, object count and a fixed 0, then the parameters if they are non-null.
 */
public synchronized Object query(int queryType, String queryText, String className, int objectCount, Object parameters) throws SQLException
{
	synchronized (connection.messageCount) {
		InStream input = null;
		
		try{
			 input = new InStream(this.connection);
		} catch (IOException e){
			// Any IOException from opening the InStream is rethrown as an SQLException carrying
			// its message.
			throw new SQLException(e.getMessage());
		}
		
		input.wire.setConnectionInfo(this.connection.connectionInfo);

		connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_QUERY);

		connection.outMessage.wire.set(queryType);
		connection.outMessage.wire.set(queryText);
		connection.outMessage.wire.set(className);
		connection.outMessage.wire.set(objectCount);
		connection.outMessage.wire.set(0);

		if (parameters != null) {
			connection.outMessage.wire.append((SysList) parameters);
		}

		connection.outMessage.send(connection.messageCount.getCount());
		input.readHeader(cursorNumber, 0,0);

		return input.wire;
	}
}

/* JPA variants: these only append to the outgoing wire; the message is started by
   startJPAFlush() and sent by sendJPAFlush().
*/

public synchronized void jpaStore(String schema, String table, Object rowID, Object parameters, int nolock) throws SQLException
{
	// Each record starts with a two-letter tag string: QS here, QC for jpaCreate and QX for
	// jpaChildTableRowInsert. These methods take no connection lock, so the caller must keep the
	// sequence from startJPAFlush to sendJPAFlush from interleaving with other requests on the
	// connection.
	connection.outMessage.wire.set("QS");
	connection.outMessage.wire.set(schema);
	connection.outMessage.wire.set(table);
	connection.outMessage.wire.setParameter(rowID);
	connection.outMessage.wire.set(nolock);
	connection.outMessage.wire.append((SysList) parameters);
}

public synchronized void jpaCreate(String schema, String table, int rowIDType, Object parameters, int nolock) throws SQLException
{
	// The body after the tag matches create's request body: schema, table, nolock, then the
	// appended parameters.
	connection.outMessage.wire.set("QC");
	connection.outMessage.wire.set(schema);
	connection.outMessage.wire.set(table);
	connection.outMessage.wire.set(nolock);
	connection.outMessage.wire.append((SysList) parameters);
}

public synchronized void jpaChildTableRowInsert(String schema, String table, int childTableRowIDType, Object parentID, Object parameters, int nolock) throws SQLException
{
	// The body after the tag matches childTableRowInsert's request body, with the parent id before
	// nolock.
	connection.outMessage.wire.set("QX");
	connection.outMessage.wire.set(schema);
	connection.outMessage.wire.set(table);
	connection.outMessage.wire.setParameter(parentID);
	connection.outMessage.wire.set(nolock);
	connection.outMessage.wire.append((SysList) parameters);
}

public synchronized void startJPAFlush() 
{
	// Writes the header that the jpa records follow; it must come before the first jpa call, since
	// those calls append to whatever the wire already holds.
	connection.outMessage.wire.writeHeader(cursorNumber, CacheConnection.QUICK_JPA_FLUSH);	
}

public synchronized List<Integer> sendJPAFlush() throws SQLException
{
	synchronized (connection.messageCount) {
		// Sends the message and reads one Integer per reply entry until the wire reports its end;
		// a reply with no entries gives an empty list, and the number of entries comes from the
		// reply, not from the number of records sent.
		connection.outMessage.send(connection.messageCount.getCount());
		connection.inMessage.readHeader(cursorNumber, 0,0);
        List<Integer> updateCount = new ArrayList<Integer>();
		while ( !connection.inMessage.wire.isEnd() ) {
            updateCount.add(connection.inMessage.wire.getIntegerWrapper());
        }
		return updateCount;
	}
}

}
