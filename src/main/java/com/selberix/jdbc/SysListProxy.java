/*
 * Exposes a static, untyped facade over SysList so callers can create, read, write, serialize and
 * navigate a list through an opaque Object handle without referencing the SysList type. Nearly
 * every method casts its handle argument to SysList and forwards to one SysList method, so the
 * list itself holds all state, including its ConnectionInfo and a read position shared by every
 * getter on that handle. Positional helpers, rewind and countItems move that shared read position,
 * which affects the next unpositioned read. Stream helpers turn any failure into an SQLException
 * that carries only the original message.
 */
package com.selberix.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Every handle must really be a SysList: any other object fails the cast with ClassCastException,
 * and a null handle fails with NullPointerException on the delegated call; isValidSysList lets
 * callers test first.
 */
public class SysListProxy {

    /**
     * With no ConnectionInfo given, passes false, false and null, which are the positions the
     * deprecated wrap overloads below fill with false, isUnicode and locale.
     */
    public static Object createSysList(){
        SysList s = new SysList();
        s.setConnectionInfo(new ConnectionInfo(false, false, null));
        return s;
    }
    public static Object createSysList(ConnectionInfo connectionInfo){
        SysList s = new SysList();
        s.setConnectionInfo(connectionInfo);
        return s;
    }
    /**
     * Covers the whole array by passing list.length as the length and 0 as the offset; a null
     * array throws NullPointerException when its length is read.
     */
    public static Object createSysList(byte[] list, ConnectionInfo connectionInfo){
        SysList s = new SysList(list, list.length, 0);
        s.setConnectionInfo(connectionInfo);
        return s;
    }
    /**
     * This signature takes length before offset, in the same order the SysList constructor
     * receives them.
     */
    public static Object createSysList(byte[] list, int length, int offset, ConnectionInfo connectionInfo){
        SysList s = new SysList(list, length, offset);
        s.setConnectionInfo(connectionInfo);
        return s;
    }
    /**
     * The copy flag only selects the constructor: true uses the same length and offset form as the
     * whole-array overload, and false uses the single-argument constructor.
     */
    public static Object createSysList(byte[] list, boolean copy, ConnectionInfo connectionInfo)
    {
        SysList s;
        if (copy)
        {
            s = new SysList(list, list.length, 0);
        }
        else
        {
            s = new SysList(list);
        }
        s.setConnectionInfo(connectionInfo);
        return s;
    }

    /**
     * Each getter with a pos argument hands pos to the SysList method, unlike getObject,
     * getWrappedItem and getSubList, which set the read position here first.
     */
    public static Object getSysList(Object list) throws SQLException{
        return ((SysList) list).getList();
    }

    public static Object getSysList(Object list, int pos) throws SQLException{
        return ((SysList) list).getList(pos);
    }

    public static String getString(Object list) throws SQLException{
        return ((SysList) list).getString();
    }

    public static String getString(Object list, int pos) throws SQLException{
        return ((SysList) list).getString(pos);
    }

    public static String getDisplayString(Object list) throws SQLException{
        return ((SysList) list).getDisplayString();
    }

    public static byte[] getByte(Object list) throws SQLException{
        return ((SysList) list).getByte();
    }

    public static byte[] getByte(Object list, int pos) throws SQLException{
        return ((SysList) list).getByte(pos);
    }

    public static short getShort(Object list) throws SQLException{
        return ((SysList) list).getShort();
    }

    public static short getShort(Object list,int pos) throws SQLException{
        return ((SysList) list).getShort(pos);
    }

    public static Short getShortWrapper(Object list) throws SQLException{
        return ((SysList) list).getShortWrapper();
    }

    public static Short getShortWrapper(Object list,int pos) throws SQLException{
        return ((SysList) list).getShortWrapper(pos);
    }

    public static int getInteger(Object list) throws SQLException{
        return ((SysList) list).getInt();
    }

    public static int getInteger(Object list, int pos) throws SQLException{
        return ((SysList) list).getInt(pos);
    }

    public static Integer getIntegerWrapper(Object list) throws SQLException{
        return ((SysList) list).getIntegerWrapper();
    }

    public static Integer getIntegerWrapper(Object list, int pos) throws SQLException{
        return ((SysList) list).getIntegerWrapper(pos);
    }

    public static long getLong(Object list) throws SQLException{
        return ((SysList) list).getLong();
    }

    public static long getLong(Object list, int pos) throws SQLException{
        return ((SysList) list).getLong(pos);
    }

    public static Long getLongWrapper(Object list) throws SQLException{
        return ((SysList) list).getLongWrapper();
    }

    public static Long getLongWrapper(Object list, int pos) throws SQLException{
        return ((SysList) list).getLongWrapper(pos);
    }

    public static float getFloat(Object list) throws SQLException{
        return ((SysList) list).getFloat();
    }

    public static float getFloat(Object list, int pos) throws SQLException{
        return ((SysList) list).getFloat(pos);
    }

    public static Float getFloatWrapper(Object list) throws SQLException{
        return ((SysList) list).getFloatWrapper();
    }

    public static Float getFloatWrapper(Object list, int pos) throws SQLException{
        return ((SysList) list).getFloatWrapper(pos);
    }

    public static double getDouble(Object list) throws SQLException{
        return ((SysList) list).getDouble();
    }

    public static double getDouble(Object list, int pos) throws SQLException{
        return ((SysList) list).getDouble(pos);
    }

    public static Double getDoubleWrapper(Object list) throws SQLException{
        return ((SysList) list).getDoubleWrapper();
    }

    public static Double getDoubleWrapper(Object list, int pos) throws SQLException{
        return ((SysList) list).getDoubleWrapper(pos);
    }

    public static BigDecimal getBigDecimal(Object list) throws SQLException{
        return ((SysList) list).getBigDecimal();
    }

    public static BigDecimal getBigDecimal(Object list, int pos) throws SQLException{
        return ((SysList) list).getBigDecimal(pos);
    }

    public static boolean getBoolean(Object list) throws SQLException{
        return ((SysList) list).getBoolean();
    }

    public static boolean getBoolean(Object list, int pos) throws SQLException{
        return ((SysList) list).getBoolean(pos);
    }

    public static Boolean getBooleanWrapper(Object list) throws SQLException{
        return ((SysList) list).getBooleanWrapper();
    }

    public static Boolean getBooleanWrapper(Object list, int pos) throws SQLException{
        return ((SysList) list).getBooleanWrapper(pos);
    }

    public static Date getSQLDate(Object list) throws SQLException{
        return ((SysList) list).getDate();
    }

    public static Date getSQLDate(Object list, int pos) throws SQLException{
        return ((SysList) list).getDate(pos);
    }

    public static Time getSQLTime(Object list) throws SQLException{
        return ((SysList) list).getTime();
    }

    public static Time getSQLTime(Object list, int pos) throws SQLException{
        return ((SysList) list).getTime(pos);
    }

    public static Timestamp getSQLTimestamp(Object list) throws SQLException{
        return ((SysList) list).getTimestamp();
    }

    public static Timestamp getSQLTimestamp(Object list, int pos) throws SQLException{
        return ((SysList) list).getTimestamp(pos);
    }

    /**
     * Reads from whatever the current read position is, so the result depends on earlier reads,
     * skips and rewinds on the same handle.
     */
    public static Object getObject(Object list) throws SQLException{
        return ((SysList) list).getParameter();
    }

    /**
     * Neither this check nor isNullOrZero declares SQLException, so both can be called where
     * checked exceptions are inconvenient.
     */
    public static boolean isUndefined(Object list){
        return ((SysList) list).isUndefined();
    }

    public static boolean isNullOrZero(Object list){
        return ((SysList) list).isNullOrZero ();
    }

    /**
     * The only method that does not cast, so it is safe to call on any object; for null,
     * instanceof yields false.
     */
    public static boolean isValidSysList(Object list){
        return (list instanceof SysList);
    }

    /**
     * Moves the shared read position to pos and then reads from it, so the read position stays
     * changed for any later unpositioned read.
     */
    public static Object getObject(Object list, int pos) throws SQLException{
        ((SysList) list).setReadPosition(pos);
        return ((SysList) list).getParameter();
    }

    public static Object getWrappedItem(Object list) throws SQLException {
        return ((SysList) list).getWrappedItem ();
    }

    /**
     * Uses the same set-then-read pattern as getObject, and likewise leaves the read position
     * moved.
     */
    public static Object getWrappedItem(Object list, int pos) throws SQLException {
        ((SysList) list).setReadPosition (pos);
        return ((SysList) list).getWrappedItem ();
    }

    /**
     * The length argument is passed straight to getSubList; the three-argument form first sets the
     * read position to pos.
     */
    public static Object getSubList(Object list, int length) throws SQLException{
        return ((SysList) list).getSubList(length);
    }

    public static Object getSubList(Object list, int length, int pos) throws SQLException{
        ((SysList) list).setReadPosition(pos);
        return ((SysList) list).getSubList(length);
    }

    public static void setUndefined(Object list){
        ((SysList) list).setUndefined ();
    }

    public static void setNull(Object list){
        ((SysList) list).setNull ();
    }

    /**
     * The value is cast to SysList as well, so a value of any other type throws
     * ClassCastException.
     */
    public static void setSysList(Object list, Object value) throws SQLException{
        ((SysList) list).set((SysList) value);
    }

    public static void setString(Object list, String value) throws SQLException{
        ((SysList) list).setString(value);
    }

    public static void setAsciiString(Object list, String value) throws SQLException{
        ((SysList) list).setAsciiString(value);
    }

    public static void setByte(Object list, byte[] value) throws SQLException{
        ((SysList) list).setByte(value);
    }

    /**
     * Despite the set prefix, this forwards to addRawBytes, not to a set method.
     */
    public static void setRawBytes(Object list, byte[] value) throws SQLException{
        ((SysList)list).addRawBytes(value);
    }

    public static void setShortWrapper(Object list, Short value) throws SQLException{
        ((SysList) list).setShortWrapper(value);
    }

    /**
     * This and the other primitive and BigDecimal setters call the overloaded set, and Java
     * overload resolution picks the SysList overload from the declared parameter type.
     */
    public static void setShort(Object list, short value) throws SQLException{
        ((SysList) list).set(value);
    }

    public static void setLong(Object list, long value) throws SQLException{
        ((SysList) list).set(value);
    }

    public static void setLongWrapper(Object list, Long value) throws SQLException{
        ((SysList) list).setLongWrapper(value);
    }

    public static void setInteger(Object list, int value) throws SQLException{
        ((SysList) list).set(value);
    }

    public static void setIntegerWrapper(Object list, Integer value) throws SQLException{
        ((SysList) list).setIntegerWrapper(value);
    }

    public static void setBigDecimal(Object list, BigDecimal value) throws SQLException{
        ((SysList) list).set(value);
    }

    public static void setDouble(Object list, double value) throws SQLException{
        ((SysList) list).set(value);
    }

    /**
     * Forwards to a separate method from setDouble, and unlike it declares no SQLException.
     */
    public static void setIEEEDouble(Object list, double value){
        ((SysList) list).setIEEEDouble(value);
    }

    public static void setDoubleWrapper(Object list, Double value) throws SQLException{
        ((SysList) list).setDoubleWrapper(value);
    }

    public static void setFloat(Object list, float value) throws SQLException{
        ((SysList) list).set(value);
    }

    public static void setFloatWrapper(Object list, Float value) throws SQLException{
        ((SysList) list).setFloatWrapper(value);
    }

    public static void setBoolean(Object list, boolean value) throws SQLException{
        ((SysList) list).set(value);
    }

    public static void setBooleanWrapper(Object list, Boolean value) throws SQLException{
        ((SysList) list).setBooleanWrapper(value);
    }

    public static void setSQLDate(Object list, Date value) throws SQLException{
        ((SysList) list).setDate(value);
    }

    public static void setSQLTime(Object list, Time value) throws SQLException{
        ((SysList) list).setTime(value);
    }

    public static void setSQLTimestamp(Object list, Timestamp value) throws SQLException{
        ((SysList) list).setTimestamp(value);
    }

    /**
     * Pairs with getObject, which reads values back through getParameter.
     */
    public static void setObject(Object list, Object value) throws SQLException{
        ((SysList) list).setParameter(value);
    }

    public static void setMapOfDatatypes(Object list, Map x) throws SQLException{
        ((SysList) list).setMapOfDatatypes (x);
    }

    /**
     * Builds the list with SysList's static factory, so no existing handle is needed.
     */
    public static Object wrapMapOfDatatypes(Map x, ConnectionInfo connectionInfo) throws SQLException{
        return SysList.wrapMapOfDatatypes(x, connectionInfo);
    }

    /**
     * Builds a ConnectionInfo with false first, followed by the given isUnicode and locale, then
     * calls the SysList factory directly.
     */
    @Deprecated
    public static Object wrapMapOfDatatypes(Map x, boolean isUnicode, String locale) throws SQLException{
        return SysList.wrapMapOfDatatypes(x, new ConnectionInfo(false, isUnicode, locale));
    }

    public static void setListOfDatatypes(Object list, List x) throws SQLException{
        ((SysList) list).setListOfDatatypes (x);
    }

    public static Object wrapListOfDatatypes(List x, ConnectionInfo connectionInfo) throws SQLException{
        return SysList.wrapListOfDatatypes(x, connectionInfo);
    }

    public static Object wrapArrayOfDatatypes(Object array, ConnectionInfo connectionInfo) throws SQLException{
        return SysList.wrapArrayOfDatatypes(array, connectionInfo);
    }

    public static Object wrapCollectionOfDatatypes(Collection x, ConnectionInfo connectionInfo) throws SQLException{
        return SysList.wrapCollectionOfDatatypes(x, connectionInfo);
    }

    /**
     * Unlike the deprecated map variant, this routes through this class's own ConnectionInfo
     * overload after building ConnectionInfo(false, isUnicode, locale).
     */
    @Deprecated
    public static Object wrapListOfDatatypes(List x, boolean isUnicode, String locale) throws SQLException{
        return wrapListOfDatatypes(x, new ConnectionInfo(false, isUnicode, locale));
    }

    public static void setMapOfReferences(Object list, Map x) throws SQLException{
        ((SysList) list).setMapOfReferences (x);
    }

    public static Object wrapMapOfReferences(Map x, ConnectionInfo connectionInfo) throws SQLException{
        return SysList.wrapMapOfReferences(x, connectionInfo);
    }

    public static void setListOfReferences(Object list, List x) throws SQLException{
        ((SysList) list).setListOfReferences(x);
    }

    public static Object wrapListOfReferences(List x, ConnectionInfo connectionInfo) throws SQLException{
        return SysList.wrapListOfReferences(x, connectionInfo);
    }

    public static void setConnectionInfo(Object list, ConnectionInfo connectionInfo){
        ((SysList) list).setConnectionInfo(connectionInfo);
    }

    public static ConnectionInfo getConnectionInfo(Object list){
        return ((SysList) list).getConnectionInfo();
    }

    /**
     * countItems relies on this test as its loop condition.
     */
    public static boolean atEnd(Object list){
        return ((SysList) list).isEnd();
    }

    /**
     * The boolean comes from SysList.skip and is returned unchanged.
     */
    public static boolean skip(Object list, int pos) throws SQLException{
        return ((SysList) list).skip(pos);
    }

    public static void skipAll(Object list) throws SQLException{
        ((SysList) list).moveToEnd();
    }

    /**
     * Resets the read position to 0 only when the binary length is positive; an empty list's
     * position is left as is, and unconditionalRewind resets it without this check.
     */
    public static void rewind(Object list) throws SQLException{
        if (getBinaryLength(list) > 0)
            ((SysList) list).setReadPosition(0);
    }

    public static void unconditionalRewind(Object list) throws SQLException{
        ((SysList) list).unconditionalRewind();
    }

    /**
     * Counts items by stepping through them one at a time, for example three skips before atEnd
     * reports true gives 3. Each skip(list, 1) must move toward the end for the loop to finish.
     * The read position is left at the end, so callers must rewind before reading again.
     */
    public static int countItems(Object list) throws SQLException{
        int n = 0;
        // Starts from the beginning so items already passed are counted too; an empty list is not
        // rewound, but there n stays 0 only if atEnd is already true.
        rewind(list);
        while (!atEnd(list))
        {
            // The boolean from skip is ignored, so the count includes every loop pass.
            skip(list, 1);
            n++;
        }
        return n;
    }

    /**
     * Forwards to getData, while toByteArray forwards to getBuffer; the two are separate SysList
     * accessors.
     */
    public static byte[] getBinaryData(Object list){
        return ((SysList) list).getData();
    }

    public static byte[] toByteArray(Object list){
        return ((SysList) list).getBuffer();
    }

    /**
     * rewind uses this length to decide whether to reset the read position.
     */
    public static int getBinaryLength(Object list){
        return ((SysList) list).getLength();
    }

    /**
     * Returns whatever append returns, which the caller should use as the concatenated list.
     */
    public static Object concatenate(Object list1, Object list2) throws SQLException{
        return ((SysList) list1).append((SysList) list2);
    }

    public static Object concatenate(Object list1, byte[] list2) throws SQLException{
        return ((SysList) list1).appendBytes(list2);
    }

    /**
     * Builds a new SysList from the given one through the two-argument constructor, passing false
     * as its first argument.
     */
    public static Object cloneList(Object list){
        return new SysList(false, (SysList) list);
    }

    public static void clearList(Object list){
        ((SysList) list).clearList();
    }

    /**
     * Protected, so only this package and subclasses can query the item type through the facade.
     */
    protected static int getItemType(Object list) throws SQLException{
        return ((SysList) list).getItemType();
    }

    /**
     * This one-argument getSubList forwards to getSubWire, not to getSubList, and neither takes
     * nor sets a position.
     */
    public static Object getSubList(Object list){
        return ((SysList) list).getSubWire();
    }

    /**
     * Any exception from readData, including an SQLException, is replaced by a new SQLException
     * built from its message alone, so the original type and stack trace are not attached as a
     * cause.
     */
    public static void readInputStream(Object list, InputStream in, int len) throws SQLException{
        try
        {
            ((SysList) list).readData(in, len);
        }
        catch (Exception e)
        {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Wraps failures the same way readInputStream does, keeping only the message.
     */
    public static void writeOutputStream(Object list, OutputStream out) throws SQLException{
        try
        {
            ((SysList) list).writeData(out);
        }
        catch (Exception e)
        {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * The result comes from the list data, so the read position at the time of the call may
     * matter.
     */
    public static String readServerEncoding(Object list) throws SQLException{
        return ((SysList) list).readServerEncoding();
    }

    /**
     * Three writeHeader overloads forward to the matching SysList overloads: a count, id and error
     * code; a prebuilt message; or an id with a type byte array.
     */
    public static void writeHeader(Object list, int count, int id, int error){
        ((SysList) list).writeHeader(count, id, error);
    }

    public static void writeHeader(Object list, byte[] message){
        ((SysList) list).writeHeader(message);
    }

    public static void writeHeader(Object list, int id, byte[] type){
        ((SysList) list).writeHeader(id, type);
    }

    /**
     * reset and resetRow at the end of this class are separate SysList operations, and both are
     * forwarded without any rewind or length check.
     */
    public static void reset(Object list){
        ((SysList) list).reset();
    }

    /**
     * The length is passed through unchanged; unlike most getters, this one declares no
     * SQLException.
     */
    public static byte[] getByteArray(Object list, int length){
        return ((SysList) list).getByteArray(length);
    }

    /**
     * Returns the int result of SysList.advance for the given from and to values.
     */
    public static int advance(Object list, int from, int to) throws SQLException{
        return ((SysList) list).advance(from, to);
    }

    public static void resetRow(Object list){
        ((SysList) list).resetRow();
    }
}
