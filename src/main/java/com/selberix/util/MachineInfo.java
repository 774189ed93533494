package com.selberix.util;

import java.net.InetAddress;

/**
 * Facts about the client that a connection reports to the server. Every getter returns a
 * string, never null (an unknown value is "").
 */
public class MachineInfo {

	/**
	 * The program running in this JVM: the main class, or the file name of the jar started with
	 * -jar, as the launcher records it in sun.java.command; "java" when that is not known.
	 */
	public static String getExeName() {
		// The launcher records the main class or jar path and then the arguments, so only the
		// leading part names the program.
		String command = System.getProperty("sun.java.command");
		if (command != null) {
			command = command.trim();
			// The arguments follow after a blank. A jar path may hold blanks itself, so it is
			// cut after ".jar" instead.
			int jar = command.toLowerCase().indexOf(".jar");
			int end;
			// jar > 0 needs at least one character before ".jar". The blank-or-end check stops
			// "x.jarvis.Main" from being cut inside the class name.
			if (jar > 0 && (jar + 4 == command.length() || command.charAt(jar + 4) == ' '))
				end = jar + 4;
			else {
				end = command.indexOf(' ');
				if (end < 0)
					end = command.length();
			}
			String name = command.substring(0, end);
			// Both separators are searched, so Unix and Windows paths reduce to the file name.
			// With neither, -1 + 1 keeps the whole name.
			int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
			name = name.substring(slash + 1);
			// A command ending in a separator leaves an empty name, which falls back to "java".
			if (name.length() > 0)
				return name;
		}
		return "java";
	}

	/**
	 * The operating-system user running this JVM.
	 */
	public static String getUserName() {
		String user = System.getProperty("user.name");
		return user == null ? "" : user;
	}

	/**
	 * The host name of this machine.
	 */
	public static String getMachineName() {
		try {
			String name = InetAddress.getLocalHost().getHostName();
			if (name != null && name.length() > 0)
				return name;
		} catch (Exception e) {
			// no resolvable local host: try what the environment says
		}
		// COMPUTERNAME is the Windows variable and HOSTNAME is tried next. With neither set the
		// result is "", never null.
		String name = System.getenv("COMPUTERNAME");
		if (name == null)
			name = System.getenv("HOSTNAME");
		return name == null ? "" : name;
	}

	/**
	 * Operating system name, version and architecture, e.g. "Linux 6.1.0 amd64".
	 */
	public static String getOSInfo() {
		StringBuilder sb = new StringBuilder();
		String[] keys = { "os.name", "os.version", "os.arch" };
		for (int i = 0; i < keys.length; i++) {
			String value = System.getProperty(keys[i]);
			if (value != null && value.length() > 0) {
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(value);
			}
		}
		return sb.toString();
	}
}
