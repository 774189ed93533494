/*
 * Holds per-connection settings: protocol version, server locale, the Unicode flag and whether
 * doubles are sent in IEEE form. The static block takes a default encoding from a reader over
 * System.in. A non-Unicode server given no locale uses that default. clone makes a shallow field
 * copy.
 */
package com.selberix.jdbc;

import java.io.InputStreamReader;

public final class ConnectionInfo implements Cloneable {
	int protocolVersion = CacheConnection.PROTOCOL_VERSION;
	String serverLocale = "ISO8859_1";
	boolean isUnicodeServer = false;
	boolean useIEEEDouble = true;
	private static String defaultEncoding;
	int sqlEmptyString = 0;
	
	/**
	 * Cp1252 is mapped to ISO8859_1, and a failure or a null encoding also leaves ISO8859_1 as the
	 * default.
	 */
	static 
	{
		try
		{
			defaultEncoding = new InputStreamReader(System.in).getEncoding();
			if(defaultEncoding.equals("Cp1252"))
				defaultEncoding = "ISO8859_1";
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(defaultEncoding == null)
				defaultEncoding = "ISO8859_1";
		}
	}
	
	public ConnectionInfo() {
		isUnicodeServer = true;// Always use unicode with Java binding of JDBC.
	}
	
	public ConnectionInfo(boolean supportIEEEDouble, boolean unicode, String locale) {
		this.isUnicodeServer = unicode;
		this.useIEEEDouble = supportIEEEDouble;
		setupLocale(locale);
	}
	
	public ConnectionInfo(int protocol, String locale, boolean unicode) {
		if(protocol>0) this.protocolVersion = protocol;
		// For example, protocol 0 keeps the default version but still turns IEEE doubles off,
		// because 0 is below 41.
		if(protocol < 41)  this.useIEEEDouble = false;
		this.isUnicodeServer = unicode;
		setupLocale(locale);
	}
	
	private final void setupLocale(String locale) {
		if(!isUnicodeServer)
			this.serverLocale = locale==null?defaultEncoding:locale;
		else
			this.serverLocale = "ISO8859_1";
	}
	
	public boolean isIEEEDoubleSupported() {
		return this.useIEEEDouble;		
	}
	
	public Object clone() {
		try {
			return super.clone();
		} catch(CloneNotSupportedException cnse) {
			throw new RuntimeException(cnse);
		}
	}
	
}
