// A stand-in for the database server, for tests and tries: the secured connections, TLS and
// Kerberos (GSS-API) with integrity or confidentiality.
package com.selberix.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * How the stand-in secures its connections; given to StandIn.secure before start.
 * <p>
 * TLS: the listener is a TLS server socket with the server's key; if a trust store is given, a
 * client may send a certificate and is refused unless the store trusts it. Only the given cipher
 * suites are enabled (all the JDK's defaults if none).
 * <p>
 * Kerberos, as the driver's GSSSocket opens it: a 5-byte preamble {0, 0, 127, 1, level}, then
 * context tokens each way until the context is established, each a 4-byte big-endian length and
 * the token; the stand-in accepts with the service principal's key from a keytab. From then on,
 * at level 1 the messages go plain; at levels 2 and 3 each flush is one wrapped token in the same
 * framing, with privacy at level 3 (a level 3 token without it ends the session).
 */
public final class SecureTransport {

	private static final Oid KRB5 = oid("1.2.840.113554.1.2.2");

	private final SSLContext tls;
	private final String[] cipherSuites;
	private final boolean clientCertificates;
	private final String principal;
	private final Subject service;

	private SecureTransport(SSLContext tls, String[] cipherSuites, boolean clientCertificates, String principal, Subject service) {
		this.tls = tls;
		this.cipherSuites = cipherSuites;
		this.clientCertificates = clientCertificates;
		this.principal = principal;
		this.service = service;
	}

	/** TLS with the key in a PKCS12 key store (store and key password alike); trustStore may be null. */
	public static SecureTransport tls(File keyStore, String password, File trustStore, String... cipherSuites) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(keyStore, password), password.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore == null ? null : load(trustStore, password));
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return new SecureTransport(ctx, cipherSuites, trustStore != null, null, null);
	}

	/** Kerberos for the service principal (with its realm), whose key is in the keytab. */
	public static SecureTransport kerberos(String servicePrincipal, File keytab) {
		KerberosPrincipal p = new KerberosPrincipal(servicePrincipal);
		Subject subject = new Subject();
		subject.getPrincipals().add(p);
		subject.getPrivateCredentials().add(KeyTab.getInstance(p, keytab));
		return new SecureTransport(null, null, false, servicePrincipal, subject);
	}

	private static KeyStore load(File file, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, password.toCharArray());
		}
		return ks;
	}

	ServerSocket listen(int port, InetAddress address) throws IOException {
		if (tls == null) {
			return new ServerSocket(port, 50, address);
		}
		SSLServerSocket s = (SSLServerSocket)tls.getServerSocketFactory().createServerSocket(port, 50, address);
		s.setWantClientAuth(clientCertificates);
		if (cipherSuites.length > 0) {
			s.setEnabledCipherSuites(cipherSuites);
		}
		return s;
	}

	/** Before the session's first request, in its thread: the Kerberos context and the level's streams. */
	void open(Session s) throws IOException {
		if (service == null) {
			return;
		}
		DataInputStream in = s.in;
		DataOutputStream out = new DataOutputStream(s.out);
		byte[] preamble = new byte[5];
		in.readFully(preamble);
		int level = preamble[4];
		if (preamble[0] != 0 || preamble[1] != 0 || preamble[2] != 127 || preamble[3] != 1 || level < 1 || level > 3) {
			throw new IOException("not a Kerberos preamble");
		}
		GSSContext context;
		try {
			context = Subject.doAs(service, (PrivilegedExceptionAction<GSSContext>)() -> accept(in, out));
		} catch (PrivilegedActionException e) {
			throw new IOException(e.getException());
		}
		if (level > 1) {
			s.in = new DataInputStream(new Unwrap(context, in, level == 3));
			s.out = new Wrap(context, out, level == 3);
		}
	}

	private GSSContext accept(DataInputStream in, DataOutputStream out) throws GSSException, IOException {
		GSSManager manager = GSSManager.getInstance();
		GSSCredential credential = manager.createCredential(manager.createName(principal, null),
				GSSCredential.INDEFINITE_LIFETIME, KRB5, GSSCredential.ACCEPT_ONLY);
		GSSContext context = manager.createContext(credential);
		while (!context.isEstablished()) {
			byte[] token = new byte[in.readInt()];
			in.readFully(token);
			token = context.acceptSecContext(token, 0, token.length);
			if (token != null) {
				out.writeInt(token.length);
				out.write(token);
				out.flush();
			}
		}
		return context;
	}

	/** The client's wrapped tokens, unwrapped. */
	private static final class Unwrap extends InputStream {
		private final GSSContext context;
		private final DataInputStream in;
		private final boolean privacy;
		private byte[] buf = new byte[0];
		private int pos;

		Unwrap(GSSContext context, DataInputStream in, boolean privacy) {
			this.context = context;
			this.in = in;
			this.privacy = privacy;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			while (pos == buf.length) {
				byte[] token = new byte[in.readInt()];
				in.readFully(token);
				MessageProp prop = new MessageProp(0, false);
				try {
					buf = context.unwrap(token, 0, token.length, prop);
				} catch (GSSException e) {
					throw new IOException(e);
				}
				if (privacy && !prop.getPrivacy()) {
					throw new IOException("level 3 needs confidentiality");
				}
				pos = 0;
			}
			int n = Math.min(len, buf.length - pos);
			System.arraycopy(buf, pos, b, off, n);
			pos += n;
			return n;
		}
	}

	/** The replies, one wrapped token per flush. */
	private static final class Wrap extends ByteArrayOutputStream {
		private final GSSContext context;
		private final DataOutputStream out;
		private final boolean privacy;

		Wrap(GSSContext context, DataOutputStream out, boolean privacy) {
			this.context = context;
			this.out = out;
			this.privacy = privacy;
		}

		@Override
		public synchronized void flush() throws IOException {
			byte[] token;
			try {
				token = context.wrap(buf, 0, count, new MessageProp(0, privacy));
			} catch (GSSException e) {
				throw new IOException(e);
			}
			reset();
			out.writeInt(token.length);
			out.write(token);
			out.flush();
		}
	}

	private static Oid oid(String s) {
		try {
			return new Oid(s);
		} catch (GSSException e) {
			throw new IllegalStateException(e);
		}
	}
}
