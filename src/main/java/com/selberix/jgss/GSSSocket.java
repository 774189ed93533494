/*
 * Client socket that authenticates to a server with Kerberos through GSS-API before any
 * application data flows. A constructor connects, sends a five-byte preamble whose last byte is
 * the requested level, and logs in through the JAAS entry com.sun.security.jgss.initiate. It then
 * runs the context-token exchange inside Subject.doAs with the logged-in subject. Every token on
 * the wire, in the handshake and afterwards, is framed as a four-byte big-endian length followed
 * by its bytes. At AUTHENTICATION callers get the raw socket streams; at INTEGRITY and
 * CONFIDENTIALITY they get stream objects that work through sendToken and receiveToken, which wrap
 * and unwrap data with the established context.
 */
package com.selberix.jgss;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * GSSSocket
 * <p>
 * Socket authenticated with Kerberos through GSS-API, with
 * optional integrity or confidentiality protection of traffic.
 */
public class GSSSocket extends Socket
{
   private static final int MIN_CSL = 1;
    
   public  static final int AUTHENTICATION    = 1;
   public  static final int INTEGRITY         = 2;
   public  static final int CONFIDENTIALITY   = 3;

   /**
    * Valid levels run from MIN_CSL to MAX_CSL, that is 1 to 3; initialize rejects anything else.
    */
   private static final int MAX_CSL = CONFIDENTIALITY;

   /**
    * Chosen level; it decides which streams are returned and whether wrap encrypts.
    */
   private int             csl;
   /**
    * Raw socket streams. dis and dos frame tokens on top of them and are shared by the handshake
    * and by every wrapped stream.
    */
   private InputStream     is;
   private OutputStream    os;
   private DataInputStream dis;
   private DataOutputStream dos;
   /**
    * Sent before the handshake: 0, 0, 127, 1, then the level, which initialize stores in the last
    * byte.
    */
   private byte[            ]     preamble;
   /**
    * Set once the handshake completes and used for wrap, unwrap and dispose.
    */
   private GSSContext      context;

   /**
    * integer connection security level 1-3,
    * userName Kerberos user name (for NULL subject)
    * password Kerberos password (for NULL subject)
    */
   public GSSSocket(InetAddress address, int port, 
                    String service, int csl,
                    String userName, String password) 
   throws IOException
   {
      // The TCP connection is open before initialize sends the preamble and runs the handshake.
      super(address, port);
      preamble = new byte[5];
      preamble[0] = preamble[1] = 0;
      preamble[2] = 127;
      preamble[3] = 1;
      preamble[4] = 0;
      initialize(service, csl, userName, password);
   }

   /**
    * integer connection security level 1-3,
    * userName Kerberos user name (for NULL subject)
    * password Kerberos password (for NULL subject)
    */
   public GSSSocket(String host, int port, 
                    String service, int csl,
                    String userName, String password) 
   throws UnknownHostException, IOException
   {
      super(host, port);
      preamble = new byte[5];
      preamble[0] = preamble[1] = 0;
      preamble[2] = 127;
      preamble[3] = 1;
      preamble[4] = 0;
      initialize(service, csl, userName, password);
   }

   /**
    * integer connection security level 1-3
    */
   public GSSSocket(InetAddress address, int port, 
                    String service, int csl)
   throws IOException
   {
      // A null user name and password are passed on to the callback handler as they are.
      this(address, port, service, csl, null, null);
   }

   /**
    * integer connection security level 1-3
    */
   public GSSSocket(String host, int port, 
                    String service, int csl)
   throws UnknownHostException, IOException
   {
      this(host, port, service, csl, null, null);
   }

   private void initialize(String service,
                           int csl, String userName, String password)
   throws IOException
   {
      // Checked before anything is written, so a bad level throws IllegalArgumentException without
      // sending the preamble.
      if (csl < MIN_CSL || csl > MAX_CSL) {
         throw new IllegalArgumentException("Invalid connection"+
                                            " security level");
      }
      this.csl    = csl;
      preamble[4] = (byte) csl;
      is          = super.getInputStream();
      os          = super.getOutputStream();
      dis         = new DataInputStream(is);
      dos         = new DataOutputStream(os);

      // The preamble goes out before the first context token, so the peer learns the level first.
      dos.write(preamble);
      dos.flush();

      /**
       * Establish a Kerberos security context with the
       * server, requiring mutual authentication.
       */
      try {
         // Credentials come from the JAAS login; the handler receives userName and password, which
         // may be null.
         GSSCallbackHandler handler = new GSSCallbackHandler(
                                             userName,
                                             password);
         LoginContext lcontext = null;
         try {
            lcontext = new LoginContext(
                                 "com.sun.security.jgss.initiate",
                                 handler);
            lcontext.login();
         } catch (LoginException e) {
            throw new IOException(e.toString());
         } catch (SecurityException e) {
            throw new IOException(e.toString());
         }
         Subject subject              = lcontext.getSubject();
         GSSInitializeAction action   = new GSSInitializeAction(
                                                   service,
                                                   csl, 
                                                   dis, 
                                                   dos);
         try {
            // Running the exchange as the logged-in subject lets GSS-API use that subject's
            // Kerberos credentials; failures inside the exchange arrive as
            // PrivilegedActionException.
            Subject.doAs(subject,
                         (PrivilegedExceptionAction) action);
         } catch (PrivilegedActionException e) {
            throw new IOException(e.toString());
         }
         try {
            // Logout comes only after the context is established, because the exchange needs the
            // subject's credentials.
            lcontext.logout();
         } catch (LoginException e) {
            throw new IOException(e.toString());
         }
         context = action.getContext();
         // Mutual authentication was only requested, and an established context need not have
         // granted it, so it is checked here.
         if (! context.getMutualAuthState()) {
            throw new IOException("Mutual authentication failure");
         }
      } catch (Exception e) {
         // Every failure in the block, including the IOExceptions raised above, is rewrapped as a
         // new IOException carrying the exception's text.
         throw new IOException(e.toString());
      }
   }

   public InputStream getInputStream() 
   throws IOException
   {
      // At INTEGRITY or CONFIDENTIALITY each call returns a new stream object with its own buffer,
      // so bytes already buffered in one are not seen through another.
      switch (csl) {
         case AUTHENTICATION:
            return is;
         case INTEGRITY:
         case CONFIDENTIALITY:
            return new GSSSocketInputStream(this);
         default:
            throw new IOException();
      }
   }

   public OutputStream getOutputStream() 
   throws IOException
   {
      switch (csl) {
         case AUTHENTICATION:
            return os;
         case INTEGRITY:
         case CONFIDENTIALITY:
            return new GSSSocketOutputStream(this);
         default:
            throw new IOException();
      }
   }

   /**
    * Synchronized on the socket so that two writers cannot interleave their length and token
    * bytes.
    */
   synchronized void sendToken(byte[] buf, int off, int len) 
   throws IOException
   {
      byte[] token;
      try {
         // QOP 0 asks for the default protection. Privacy is requested only at CONFIDENTIALITY, so
         // INTEGRITY tokens are integrity-protected but not encrypted.
         MessageProp prop = new MessageProp(0, (csl==CONFIDENTIALITY));
         token            = context.wrap(buf, off, len, prop);
      } catch (GSSException e) { 
         throw new IOException(e.toString());
      }
      dos.writeInt(token.length);
      dos.write(token);
      dos.flush();
   }

   boolean tokenAvailable() 
   throws IOException
   { 
      // True when some bytes can be read without blocking, which may be only part of a token;
      // readToken still blocks for the rest.
      return (dis.available() > 0); 
   }

   /**
    * Readers lock the input stream, not the socket: a writer or close
    * does not wait here until the next token arrives.
    */
   byte[] receiveToken() 
   throws IOException
   {
      synchronized (dis) {
         byte[] buf, token = readToken(dis);
         try {
            MessageProp prop = new MessageProp(0, false);
            buf = context.unwrap(token, 0, token.length, prop);
         } catch (GSSException e) { 
            throw new IOException(e.toString());
         }
         return buf;
      }
   }

   public synchronized void close() 
   throws IOException
   {
      try {
         // A failure in dispose is ignored so that super.close() still runs.
         if (context != null) {
            context.dispose();
         }
      } catch (GSSException e) { }
      super.close();
   }

   /**
    * Reads a token after its length; the buffer grows with the bytes
    * that arrive, not with the length that the peer announces.
    */
   static byte[] readToken(DataInputStream dis) 
   throws IOException
   {
      // The length is a four-byte big-endian int, as writeInt produces; a negative value is
      // rejected.
      int len = dis.readInt();
      if (len < 0) {
         throw new IOException("Invalid token length "+len);
      }
      // At most 65536 bytes are allocated before data arrives, and each later round at most
      // doubles the buffer: len 200000 reads into 65536, then 131072, then 200000 bytes. The
      // doubling is done in long so it cannot overflow int, and len 0 returns an empty array.
      byte[] token = new byte[Math.min(len, 65536)];
      dis.readFully(token);
      while (token.length < len) {
         int got = token.length;
         token   = Arrays.copyOf(token, (int) Math.min(len, 2L * got));
         dis.readFully(token, got, token.length - got);
      }
      return token;
   }

   /**
    * GSSInitializeAction
    * <p>
    * Initiate the security context exchange.
    */
   class GSSInitializeAction implements PrivilegedExceptionAction
   {
      /**
       * Holds what run needs, since run takes no arguments. This context is separate from the
       * socket's field and is copied out through getContext.
       */
      String             service;
      int                csl;
      GSSContext         context;
      DataInputStream    dis;
      DataOutputStream   dos;

      public GSSInitializeAction(String service,
                                 int csl,
                                 DataInputStream dis,
                                 DataOutputStream dos)
      {
         this.service = service;
         this.csl     = csl;
         this.dis     = dis;
         this.dos     = dos;
      }

      /**
       * Runs inside Subject.doAs; any failure is wrapped in PrivilegedActionException, which
       * initialize turns into an IOException.
       */
      public Object run() 
      throws PrivilegedActionException
      {
         try {
            byte[]  token;
            Oid     krb5Oid  = new Oid("1.2.840.113554.1.2.2");
            GSSManager manager = GSSManager.getInstance();
            // The service name is parsed with no name type, and a null credential lets GSS-API
            // pick the default initiator credentials.
            GSSName servName   = manager.createName(service, null);
            context = manager.createContext(
                                       servName, krb5Oid,
                                       (GSSCredential) null,
                                       GSSContext.DEFAULT_LIFETIME);

            /**
             * Request mutual authentication, plus integrity
             * or confidentiality depending on csl.
             */
            context.requestMutualAuth(true);
            if (csl == INTEGRITY) {
               context.requestInteg(true);
            }
            if (csl == CONFIDENTIALITY) {
               context.requestConf(true);
            }

            /**
             * Exchange context tokens with the server until
             * the context is established.
             */
            token = new byte[0];
            // The first call gets an empty input token, and any output token is sent after each
            // call. A reply is read only while the context is still not established, so the loop
            // never waits for a token the server will not send.
            while (! context.isEstablished()) {
               token = context.initSecContext(token,
                                              0,
                                              token.length);
               if (token != null) {
                  dos.writeInt(token.length);
                  dos.write(token);
                  dos.flush();
               }
               if (! context.isEstablished()) {
                  token = readToken(dis);
               }
            }
         } catch (Exception e) { 
            throw new PrivilegedActionException(e);
         }
         return null;
      }

      public GSSContext getContext() 
      {
         return context;
      }
   }
}
