package com.selberix.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Import class loader
 *
 */
public class ImportClassLoader extends URLClassLoader {
    /**
     * This cache lets repeated lookups of one name return the same Class; it is guarded by the
     * synchronized findClass.
     */
    private HashMap<String, Class> _classes;
    
    private ImportClassLoader(URL[] urls) {
        // The system class loader is the parent, so classes it can see are loaded by it, not from
        // the import URL.
        super(urls,ClassLoader.getSystemClassLoader());
        _classes = new HashMap<String, Class>();
    }

    public static ImportClassLoader newInstance(String fileName) 
        throws MalformedURLException 
    {
        URL[] urls = new URL[1];
        // The loader has a single URL: a directory or a file ending in .jar.
        urls[0] = new File(fileName).toURI().toURL();
        return new ImportClassLoader(urls);
    }

    /** 
     *  A method for a class folder.
     *  Traverses directory tree and returns the names of all found 
     *  classes without the .class extension  
     *
     *  @param  dir is the full directory  (d:/tmp/com/project/A.class)
     *  @return the array of fully qualified class names
     */
    private String[] getClassNamesFromDir(String dir) {
        List<String> classes = new ArrayList<String>();
        collectClassNames(dir, new File(dir), classes);
        return classes.toArray(new String[0]);
    }


    /** 
     *  A method traverses directory tree
     *  and adds the names of all found classes without the .class extension
     *  to the given list
     *
     *  @param dir is the full directory  d:/tmp/com/project/A.class
     *  @param file the file that represents part of directory full path
     *  @param classes the list receiving the class names
     */
    private void collectClassNames(String dir,File file, List<String> classes) {
        Class clazz = null;
        int modifiers = 0;
        // get all the files from a directory
        File[] fList = file.listFiles();
        if (fList == null) {
            return;
        }
        for (int i = 0; i < fList.length; i++) {
        	// After recursing, the directory itself still goes through the name checks, but
        	// without a .class ending it yields a null class name and is skipped.
        	if (fList[i].isDirectory()) {        		
        		collectClassNames(dir,fList[i], classes);
        	} 
        	String completeFileName = fList[i].toURI().getPath();
        	if ( (completeFileName != null) && 
        		 (completeFileName.indexOf("_Tie") == -1) &&
        		 (completeFileName.indexOf("_Stub") == -1)
        		)
        	{
        		String[] splitArray = completeFileName.split(Pattern.quote(dir));
        		// This throws if the split leaves fewer than two parts; nothing here catches it.
        		String relativeFileName = splitArray[1]; 
               	String className = changeFileNameToClassName(relativeFileName); 
               	if (className != null) {
                    try {
                        // Loading without resolving is enough to read the modifiers; any failure,
                        // including linkage errors, just leaves the class out.
                        clazz = loadClass(className, false);
                        modifiers = clazz.getModifiers();
                        // the rules for including class into the returned list are:
                        // must be public and
                        // must NOT contain $ in the name (internal classes) or
                        // must be static (internal classes created as static)
                        if (Modifier.isPublic(modifiers) &&
                           ((className.indexOf("$") == -1) || Modifier.isStatic(modifiers)))
                        {
                            classes.add(className);
                        }
                    } catch (Throwable ex) {
                    }
                } 
        	}
        }
    }

    /** 
     *  A method for the jar file 
     *  returns the names of all found classes without the .class extension  
     *
     *  @param  jarFileName is the full jar file name
     *  @return the array of fully qualified class names
     */
    private String[] getClassNamesFromJar(String jarFileName) throws Exception {
        ZipFile zipFile = null;
    	List<String> classes = new ArrayList<String>();
        // get all the files from jar
        File file = new File(jarFileName);
        // Only an existing, readable, non-directory file is opened; anything else throws.
        if (!file.isDirectory() && file.exists() && file.canRead()) {
            try {
                // An archive that cannot be opened is an error, as a missing one is.
                zipFile = new ZipFile(file);
            } catch (IOException ioerr) {
                throw new Exception("Jar file cannot be opened: " + jarFileName, ioerr);
            }
             
            if (zipFile != null) {
                for(Enumeration enumZipFiles = zipFile.entries(); 
                  enumZipFiles.hasMoreElements(); ) 
                {
                      ZipEntry ze = (ZipEntry) enumZipFiles.nextElement();
                      String entryName = ze.getName();
                      // Archive entries use '/' separators and are already relative, so no prefix
                      // needs stripping here.
                      if ( (entryName != null) && 
                           (entryName.indexOf("_Tie.class") == -1) &&
                           (entryName.indexOf("_Stub.class") == -1)
                         )
                      {
                      	String className = changeFileNameToClassName(entryName);
                      	if (className == null) {
                      		continue;
                      	} 
                        try {
                            Class cls = loadClass(className, false);
                            int modifiers = cls.getModifiers();
                            if (Modifier.isPublic(modifiers) &&
                               ((className.indexOf("$") == -1) || Modifier.isStatic(modifiers))) 
                            {
                                classes.add(className);
                            }
                        } catch (Throwable ex) {
                        }
                      } 
                }
                zipFile.close();
            } 
        } else {
            throw new Exception("Jar file not found: " + jarFileName);
        }
        return classes.toArray(new String[0]);
    }
    
    /**
     * @return the class names
     */
    public String[] getAllClassNames() throws Exception {
        // the URLs of this loader, may contain dirs or jars
        URL[] urls = getURLs();
        List<String> classNames = new ArrayList<String>();
        for (int i = 0; i < urls.length; i++) {
            String[] classes = null;
            String path = urls[i].toURI().getPath();
            // Only a path ending in ".jar" is read as an archive; any other URL is walked as a
            // directory.
            if (path.endsWith(".jar")) {
                classes = getClassNamesFromJar(path);
            } else {
                classes = getClassNamesFromDir(path);
            }
            if ((classes != null) && (classes.length > 0)) {
                classNames.addAll(Arrays.asList(classes));
            }
        }
        return classNames.toArray(new String[0]);
    }

    /**
     * @param name class name
     * @return the class
     */
    protected synchronized Class findClass(String name) 
    	throws ClassNotFoundException {
        Class cls = _classes.get(name);
        if (cls == null) {
            // If the super call throws, nothing is cached, so a later lookup tries again.
            cls = super.findClass(name);
            _classes.put(name, cls);
        }

        return cls;
    }
    
    /**
     * @param name file name
     * @return the class name
     */
    private static String changeFileNameToClassName(String name) {
    	// Both callers pass non-null names, so this guard never fires for them.
    	if (name == null) {
            throw new IllegalArgumentException("File Name == null");
        }
        String className = null;

    	// The suffix test ignores case, but exactly six characters are always removed, e.g.
    	// "com/a/B.class" becomes "com.a.B".
    	if (name.toLowerCase().endsWith(".class")) {
//    		 1. get rid of / or \
    		className = name.replace('/','.');
    		className = className.replace('\\','.');
//    		 2. get rid of .class extension
    		className = className.substring(0, className.length() - 6);
    	} 
        return className;
    }
}
