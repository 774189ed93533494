package com.selberix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportClassLoaderTest {

	@TempDir
	Path tmp;

	@Test
	void listsAndLoadsPublicClassesOfAFolderAndAJar() throws Exception {
		Path src = Files.createDirectories(tmp.resolve("src/imp"));
		// Only Pub and its public nested class Inner are public; Hidden and Packaged must not be
		// listed.
		Files.writeString(src.resolve("Pub.java"), "package imp; public class Pub { public static class Inner {} class Hidden {} }"
				+ " class Packaged {}");
		// under folders whose names have a space and regular-expression characters
		Path classes = Files.createDirectories(tmp.resolve("lib dir/v1.0+b2/classes"));
		// The compiler returns 0 on success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
				src.resolve("Pub.java").toString()));
		Path jar = tmp.resolve("lib dir/imp.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()));
				Stream<Path> files = Files.walk(classes)) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Jar entry names need '/' as separator, so Windows separators are replaced.
				out.putNextEntry(new JarEntry(classes.relativize(p).toString().replace('\\', '/')));
				out.write(Files.readAllBytes(p));
			}
		}
		// The folder is given with a trailing '/'; the jar path has none.
		for (String location : new String[] {classes.toString() + "/", jar.toString()}) {
			ImportClassLoader loader = ImportClassLoader.newInstance(location);
			String[] names = loader.getAllClassNames();
			Arrays.sort(names);
			assertEquals(Arrays.asList("imp.Pub", "imp.Pub$Inner"), Arrays.asList(names), location);
			// The class must come from this loader itself, not from a parent loader.
			assertEquals(loader, loader.loadClass("imp.Pub$Inner").getClassLoader());
			// once the loader is closed, nothing holds the jar open (seen where /proc lists the open files)
			loader.close();
			Path fds = Paths.get("/proc/self/fd");
			// Where /proc is missing, the open-file check is skipped.
			if (Files.isDirectory(fds)) {
				try (Stream<Path> open = Files.list(fds)) {
					assertFalse(open.anyMatch(fd -> opens(fd, jar)), location);
				}
			}
		}
	}

	static boolean opens(Path fd, Path file) {
		try {
			// toRealPath resolves links so the path matches the kernel's; a descriptor that closes
			// in the meantime counts as not open.
			return Files.readSymbolicLink(fd).equals(file.toRealPath());
		} catch (IOException e) {
			return false;
		}
	}
}
