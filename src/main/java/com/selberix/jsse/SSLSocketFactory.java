/*
 * Builds a JSSE SSLContext from settings in a properties file and hands out client SSLSocket
 * instances that use it. The constructor finds the file and copies unsuffixed property values into
 * the public fields through reflection. It then overlays values suffixed with the index of the
 * named configuration, loads the key and trust stores, seeds a SecureRandom and initializes the
 * context. If cipherSuites was given, the supported subset is kept and createSocket applies it to
 * each socket; otherwise the provider defaults stay. Setting errors are thrown as Exception, and
 * the message is also printed when debug is on.
 */
package com.selberix.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class SSLSocketFactory {
    public boolean debug = false;
    public String logFile;

    public String name;
    public String protocol = "TLS";
    public String cipherSuites;
    public String keyStore;
    public String keyStoreType = "JKS";
    public String keyStorePassword;
    public String keyRecoveryPassword;
    public String trustStore;
    public String trustStoreType = "JKS";
    public String trustStorePassword;

    String algorithm = "SunX509";
    SSLContext ctx;
    javax.net.ssl.SSLSocketFactory sf;
    ArrayList < String > enabled;

    public SSLSocketFactory(String configName, String password) throws Exception {
        // The file name comes from the com.selberix.SSLConfigFile system property and is first
        // tried as given. Only a relative name is then retried under the runtime's lib/security
        // directory. If no file is found, the fields keep their declared defaults.
        String configFile = System.getProperty("com.selberix.SSLConfigFile", "SSLConfig.properties");
        Properties props = null;
        File file = new File(configFile);

        if (file.exists()) {
            props = new Properties();
            props.load(new FileInputStream(configFile));
        } else {
            if (!file.isAbsolute()) {
                // try the default property file location
                String sep = File.separator;
                configFile = System.getProperty("java.home") + sep + "lib" + sep + "security" + sep + configFile;
                file = new File(configFile);

                if (file.exists()) {
                    props = new Properties();
                    props.load(new FileInputStream(configFile));
                }
            }
        }

        if (props != null) {
            /*
             * Auto-configure configuration for default.
             */
            autoConfig(props, 0);

            /*
             * Auto-configure configuration entry.
             */
            if (configName != null && configName.length() > 0) {
                // Named configurations are numbered name.1, name.2 and so on. The search walks up
                // from 1 until a name.i value equals configName, then applies keys ending in .i,
                // such as keyStore.2, over the defaults.
                int i = 1;

                for (;;) {
                    // name is reset on each pass, so a missing name.i, which ends the numbering,
                    // leaves it null and reports the configuration as not found. A match sets name
                    // through autoConfig, because name.i is itself read into the name field.
                    name = null;

                    String key = "name." + i;
                    String value;

                    if ((value = props.getProperty(key)) != null) {
                        if (value.equals(configName)) {
                            autoConfig(props, i);
                        } else {
                            i++;

                            continue;
                        }
                    }

                    if (this.name == null) {
                        String error = "SSL/TLS: configuration " + configName + " not found in file " + configFile;

                        if (debug) {
                            System.err.println(error);
                        }

                        throw new Exception(error);
                    } else {
                        break;
                    }
                }
            }
        }

        /*
         * Verify required properties are specified.
         */
        if (protocol == null) {
            String error = "SSL/TLS:  protocol must be specified";

            if (debug) {
                System.err.println(error);
            }

            throw new Exception(error);
        }

        KeyManagerFactory kmf = null;

        if (keyStore != null) {
            if (keyStoreType == null) {
                String error = "SSL/TLS:  keyStoreType must be specified" + " for keyStore " + keyStore;

                if (debug) {
                    System.err.println(error);
                }

                throw new Exception(error);
            }

            // The constructor's password argument is used only when the properties left
            // keyRecoveryPassword unset.
            if (keyRecoveryPassword == null && password != null) {
                keyRecoveryPassword = password;
            }

            if (keyRecoveryPassword == null) {
                String error = "SSL/TLS:  keyRecoveryPassword must be specified" + " for keyStore " + keyStore;

                if (debug) {
                    System.err.println(error);
                }

                throw new Exception(error);
            }

            KeyStore ks = KeyStore.getInstance(keyStoreType);

            // A missing keyStorePassword is passed to load as null rather than as an empty array.
            ks.load(new FileInputStream(keyStore), keyStorePassword == null ? null : keyStorePassword.toCharArray());
            // Both factories use the package-private algorithm field, which autoConfig never sets
            // because it only sees public fields.
            kmf = KeyManagerFactory.getInstance(algorithm);
            kmf.init(ks, keyRecoveryPassword.toCharArray());
        }

        TrustManagerFactory tmf = null;

        if (trustStore != null) {
            if (trustStoreType == null) {
                String error = "SSL/TLS:  trustStoreType must be specified" + " for trustStore " + trustStore;

                if (debug) {
                    System.err.println(error);
                }

                throw new Exception(error);
            }

            KeyStore ts = KeyStore.getInstance(trustStoreType);

            ts.load(new FileInputStream(trustStore), trustStorePassword == null ? null : trustStorePassword.toCharArray());
            tmf = TrustManagerFactory.getInstance(algorithm);
            tmf.init(ts);
        }

        /*
         * Seed the RNG.
         */
        SecureRandom sr = new SecureRandom();
        // Requesting one byte makes the generator seed itself now, so the time it takes can be
        // reported in debug mode.
        long start = System.currentTimeMillis();

        sr.nextBytes(new byte[1]);

        long stop = System.currentTimeMillis();

        if (debug) {
            System.err.println("RNG seeding time " + (stop - start) + " msec");
        }

        ctx = SSLContext.getInstance(protocol);
        // A null manager array makes SSLContext.init fall back to the installed default key or
        // trust managers.
        ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), sr);
        sf = ctx.getSocketFactory();
        /*
         * Get and display supported cipherSuites.
         */
        List < String > supported = Arrays.asList(sf.getSupportedCipherSuites());

        if (debug) {
            System.err.println("Supported CipherSuites:");
            System.err.println(supported);
        }

        /*
         * Enable requested cipherSuites.
         */
        if (cipherSuites == null) {
            if (debug) {
                System.err.println("Default CipherSuites:");
                System.err.println(Arrays.asList(sf.getSupportedCipherSuites()));
            }
        } else {
            enabled = new ArrayList < String > ();

            // Names may be separated by commas, spaces or both. Names the provider does not
            // support are dropped without notice, and if none remain the constructor fails.
            StringTokenizer st = new StringTokenizer(cipherSuites, ", ");

            while (st.hasMoreTokens()) {
                String tok = st.nextToken();

                if (supported.contains(tok)) {
                    enabled.add(tok);
                }
            }

            if (enabled.isEmpty()) {
                String error = "SSL/TLS:  No CipherSuites are enabled";

                if (debug) {
                    System.err.println(error);
                }

                throw new Exception(error);
            }

            if (debug) {
                System.err.println("Enabled CipherSuites:");
                System.err.println(enabled);
            }
        }
    }

    /**
     * Each socket comes from the factory built in the constructor. The requested cipher suites
     * replace the defaults only when cipherSuites was configured, since enabled stays null
     * otherwise.
     */
    public SSLSocket createSocket(String host, int port) throws IOException {
        SSLSocket ss = (SSLSocket) sf.createSocket(host, port);

        if (enabled != null) {
            ss.setEnabledCipherSuites(enabled.toArray(new String[0]));
        }

        return ss;
    }

    /**
     * Copies property values into this object's public fields by name; for example, field keyStore
     * reads key keyStore for index 0 and keyStore.3 for index 3. Final fields are skipped, and
     * only int, boolean and String fields are assigned. A missing key leaves the field unchanged,
     * so indexed values override the defaults only where present.
     */
    void autoConfig(Properties props, int ix) throws Exception {
        Field[] field = getClass().getFields();

        for (int i = 0; i < field.length; i++) {
            if (Modifier.isFinal(field[i].getModifiers())) {
                continue;
            }

            String key = field[i].getName();

            if (ix > 0) {
                key += "." + ix;
            }

            Class < ? > type = field[i].getType();

            if (debug) {
                System.err.println(key + " (" + type + ")");
            }

            String value = props.getProperty(key);

            if (value != null) {
                if (debug) {
                    // never echo password values
                    if (field[i].getName().endsWith("Password")) {
                        System.err.println("\t=****");
                    } else {
                        System.err.println("\t=" + value);
                    }
                }

                try {
                    if (type == int.class) {
                        field[i].setInt(this, Integer.parseInt(value));
                    } else if (type == boolean.class) {
                        // Boolean.valueOf gives true only for "true" in any letter case; any other
                        // text sets false.
                        field[i].setBoolean(this, Boolean.valueOf(value));
                    } else if (type == String.class) {
                        field[i].set(this, value);
                    }
                } catch (IllegalAccessException e) {
                    System.err.println(e);
                    System.err.println("Setting value for property " + key);
                    System.exit(1);
                }
            }
        }
    }
}
