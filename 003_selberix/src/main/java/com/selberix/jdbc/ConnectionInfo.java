package com.selberix.jdbc;

import java.io.InputStreamReader;

/**
 * Server capabilities supported for the connection.
 *
 */
public final class ConnectionInfo
        implements Cloneable {

    /** protocol version; 50 unless a positive version is given.
     * */
    int protocolVersion = 50;

    /**
     * Server side encoding ( for char translation).
     */
    String serverLocale = "ISO8859_1";
    /**
     * Unicode server.
     */
    boolean isUnicodeServer = false;

    /**
     * Set to true when server support IEEE Double
     */
    boolean useIEEEDouble = true;
    /**
     * Default encoding of this JVM.  Encoding can be used by all connections.
     */
    private static String defaultEncoding;

    static {
        try {
            // Takes the JVM default console encoding; Cp1252 is mapped to ISO8859_1, which is also
            // used if detection fails.
            defaultEncoding = new InputStreamReader(System.in).getEncoding();
            if (defaultEncoding.equals("Cp1252"))
                defaultEncoding = "ISO8859_1";
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (defaultEncoding == null)
                defaultEncoding = "ISO8859_1";
        }
    }
    
    int sqlEmptyString = 0;


    public ConnectionInfo() {
        // The no-argument form assumes a Unicode server, keeping the ISO8859_1 locale.
        isUnicodeServer = true;
    }

    public ConnectionInfo(boolean supportIEEEDouble, boolean unicode, String locale) {
        isUnicodeServer = unicode;
        useIEEEDouble = supportIEEEDouble;
        setupLocale(locale);
    }


    public ConnectionInfo(int protocol, String serverLocale, boolean unicode) {
        if (protocol > 0)
            protocolVersion = protocol;
        // Protocols below 41, including 0 or less, which leave the version at 50, turn off IEEE
        // double.
        if (protocol < 41) {
            useIEEEDouble = false;
        }
        isUnicodeServer = unicode;
        setupLocale(serverLocale);
    }


    private void setupLocale(String locale) {
        // Unicode servers always use ISO8859_1; otherwise the given locale is used, or the JVM
        // default when it is null.
        if (!isUnicodeServer)
            serverLocale = locale == null ? defaultEncoding : locale;
        else
            serverLocale = "ISO8859_1";
    }

    public boolean isIEEEDoubleSupported() {
        return useIEEEDouble;
    }

    /**
     * Makes a copy of this ConnectionInfo.
     * @return a new ConnectionInfo with same attributes.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new RuntimeException(cnse);  // will never happen
        }
    }

}
