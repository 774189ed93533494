// A stand-in replacement for the outside socket factory the driver loads by reflection for the host
// name SPCHOST, for tests and tries: instead of reaching a server in process it opens a plain TCP
// connection to the server on this machine (loopback) at the given port.
package com.selberix.internal.lcbjni;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public final class LCBJNISocket {

	private LCBJNISocket() {
	}

	/**
	 * The member CacheConnection looks up (CacheConnection.constructNewLCBJNISocket). Namespace,
	 * user, password and program name go to the server in the driver's own handshake, so only the
	 * port is used here.
	 */
	public static Socket getLCBJNISocket(String host, Integer port, String namespace, String user,
			String password, String exeName) throws IOException {
		return new Socket(InetAddress.getLoopbackAddress(), port.intValue());
	}
}
