package com.selberix.jgss;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * GSSCallbackHandler
 * <p>
 * Answers the Kerberos login module's name and password callbacks
 * with the given user name and password.  Whichever of them is null
 * is asked for on the console.
 */
public class GSSCallbackHandler implements CallbackHandler
{
   private String userName;
   private String password;

   public GSSCallbackHandler()
   {
      this(null, null);
   }

   public GSSCallbackHandler(String userName, String password)
   {
      this.userName = userName;
      this.password = password;
   }

   /**
    * Callbacks are answered in order. Any kind other than name or password aborts the login with
    * UnsupportedCallbackException.
    */
   public void handle(Callback[] callbacks) 
   throws IOException, UnsupportedCallbackException
   {
      for (int i = 0; i < callbacks.length; i++) {
         if (callbacks[i] instanceof NameCallback) {
            NameCallback nc = (NameCallback) callbacks[i];
            String name = userName;
            if (name == null) {
               name = readLine(nc.getPrompt(), false);
               // An empty answer falls back to the module's default name when it offers one;
               // otherwise the empty name is passed on.
               if (name.length() == 0 && nc.getDefaultName() != null) {
                  name = nc.getDefaultName();
               }
            }
            nc.setName(name);
         } else if (callbacks[i] instanceof PasswordCallback) {
            PasswordCallback pc = (PasswordCallback) callbacks[i];
            String pwd = password;
            if (pwd == null) {
               // Input is hidden only when the callback asks for echo off.
               pwd = readLine(pc.getPrompt(), ! pc.isEchoOn());
            }
            pc.setPassword(pwd.toCharArray());
         } else {
            throw new UnsupportedCallbackException(callbacks[i]);
         }
      }
   }

   /**
    * Prints the prompt and reads one line.  Without a console (input
    * redirected) the line is read from System.in one byte at a time,
    * so no input beyond it is consumed.
    */
   private static String readLine(String prompt, boolean hide) 
   throws IOException
   {
      Console console = System.console();
      if (console != null) {
         if (hide) {
            char[] line = console.readPassword("%s", prompt);
            if (line != null) {
               return new String(line);
            }
         } else {
            String line = console.readLine("%s", prompt);
            if (line != null) {
               return line;
            }
         }
         // When the console reaches end of input, the login ends with an IOException rather than
         // an empty answer.
         throw new IOException("No input for: "+prompt);
      }
      System.out.print(prompt);
      System.out.flush();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int c;
      while ((c = System.in.read()) != -1 && c != '\n') {
         bytes.write(c);
      }
      // End of input with nothing read is an error. A last line with no newline is still returned.
      if (c == -1 && bytes.size() == 0) {
         throw new IOException("No input for: "+prompt);
      }
      String line = bytes.toString();
      // Drops the carriage return of a CRLF line ending.
      if (line.endsWith("\r")) {
         line = line.substring(0, line.length() - 1);
      }
      return line;
   }
}
