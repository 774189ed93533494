/*
 * Builds the text of an XML class-definition export one call at a time, appending tags to a single
 * StringWriter held in a field. createEmptyClass must run first, since it makes the writer and
 * opens the Export and Class elements. The define, create, add and set calls then append child
 * elements in the order they are called, and one save call closes Class and Export and returns the
 * text as a Reader, a String or a temporary file. The Object handles passed in and returned are
 * never read, so all state lives in the writer and in the closedElement flag shared by the private
 * tag helpers.
 */
package com.selberix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

public class XMLClassGenerator
{
	/**
	 * Receives every fragment of the document; it is null until createEmptyClass runs, so calls
	 * that write before that throw a NullPointerException.
	 */
	private StringWriter writer;

	// Marks if the last element was closed (due to the magic of
	// late condition)
	private boolean closedElement = true;

    // Closes the current Method element
    public void saveMethod( Object method ) {
		// Only the closing tag is written here; defineBody also writes the closing Method tag
		// itself, so a method finished through defineBody needs no saveMethod call.
		this.endElement("Method");
	}

    // Create an empty class
	public Object createEmptyClass( String name ) {
		// A fresh writer and a reset flag let one generator start a new document after an earlier
		// one was saved; the old writer's text is no longer reachable from here.
		this.writer = new StringWriter();
		closedElement = true;

		this.startDocument();
		this.startElement("Export");
		this.addAttribute("generator", "Cache");
		this.addAttribute("version", "23");

		// Opening Class sees Export still open and writes its '>' first, so createEmptyClass("A")
		// leaves the XML declaration, then a line with <Export generator="Cache" version="23">,
		// then a line with <Class name="A" still open for more attributes.
		this.startElement("Class");
		this.addAttribute("name", name);
		// The writer is returned as the class handle, but later calls ignore the handle and use
		// the field.
		return this.writer;
	}
	
	// This method adds a super class def to an existing class
	public void addSuper( Object classDef, String name ) {
		this.startElement("Super");
		this.writeElement(name);
		this.endElement("Super");
	}

    /**
     *  Adds DdlAllowed=1 to the Class Definition
     */
    public void addDdlAllowed(Object classDef) {
        startElement("DdlAllowed");
	    writeElement("1");
        endElement("DdlAllowed");
    }

    public void makeAbstract(Object classDef) {
        startElement("Abstract");
	    writeElement("1");
        endElement("Abstract");
    }

    public void useProcedureBlock(Object classDef, boolean yesno) {
        this.startElement("ProcedureBlock");
        // The flag is written as the single character 1 or 0 through the char overload of
        // writeElement.
        if (yesno) this.writeElement('1');
        else this.writeElement('0');
        this.endElement("ProcedureBlock");
    }

    public void defineReturnType( Object method, String type ) {
        this.startElement("ReturnType");
        this.writeElement(type);
        this.endElement("ReturnType");
    }

    public void defineIsFinal( Object def, boolean isFinal ) {
         this.startElement("Final");
        if (isFinal) this.writeElement('1');
        else this.writeElement('0');
        this.endElement("Final");
    }

    public void defineIsStatic( Object method, boolean isStatic ) {
        this.startElement("ClassMethod");
        if (isStatic) this.writeElement('1');
        else this.writeElement('0');
        this.endElement("ClassMethod");
    }

    public void defineBody( Object method, String body ) {
        this.startElement("Implementation");
        // The body goes inside CDATA, so it is written verbatim rather than read as markup.
        this.startCDATA();
        this.writeElement(body);
        this.endCDATA();
        this.endElement("Implementation");
        // The closing Method tag is written here too, so anything written after this call lands
        // outside the method that createMethod opened.
        this.endElement("Method");
    }

    //
    // Writes the formal spec as "[&]name:type[=default],..."
    public void defineArguments( Object method, String[] types, String[] names, boolean[] byRef, String[] defaultValues ) {
        // Example: types {"%String","%Integer"}, names {"a","b"}, byRef {true,false} and defaults
        // {null,"5"} give &a:%String,b:%Integer=5.
        StringBuilder buffer = new StringBuilder();
        // names and byRef, and defaultValues when it is not null, must have an entry for every
        // index of types, else the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < types.length; ++i) {
            if (byRef[i]) buffer.append("&");
            buffer.append(names[i]);
            buffer.append(":");
            buffer.append(types[i]);
            if (defaultValues != null) {
                 if (defaultValues[i] != null) buffer.append("=").append(defaultValues[i]);
            }
            // The comma goes only between entries, so an empty types array gives an empty spec.
            if (i != (types.length - 1)) buffer.append(",");
        }
        this.startElement("FormalSpec");
        this.startCDATA();
        this.writeElement(buffer.toString());
        this.endCDATA();
        this.endElement("FormalSpec");
    }

    // This method creates a new Method definition
	public Object createMethod( Object classDef, String name ) {
		// The Method tag is left unclosed; later define calls write its children, and defineBody
		// or saveMethod writes the closing tag.
		this.startElement("Method");
		this.addAttribute("name", name);
		return classDef;
	}

	// This method creates a new Property definition
	public Object createProperty( Object classDef, String name, String type ) {
		this.startElement("Property");
		this.addAttribute("name", name);
		// The prefix checks run in order on the stripped type: "list %String" writes Collection
		// list, leaves type %String and so also gets the MAXLEN parameter below.
		if (type.startsWith("list ")) {
			type = type.substring(5);
			startElement("Collection");
			writeElement("list");
			endElement("Collection");
		}
		if (type.startsWith("array ")) {
			type = type.substring(6);
			startElement("Collection");
			writeElement("array");
			endElement("Collection");

            // collections must have a storagedefault specification
            this.startElement("Parameter");
            addAttribute("name", "STORAGEDEFAULT");
            addAttribute("value", "list");
            endElement("Parameter");

		}
		this.startElement("Type");
		this.writeElement(type);
		this.endElement("Type");
		// Compared after any prefix was removed, so plain and collection %String properties both
		// get a Parameter with name MAXLEN and value 10000, written as an empty element carrying
		// two attributes.
		if (type.equals("%String")) {
			this.startElement("Parameter"); // is this the best place to impose
											// a limit?
			this.addAttribute("name", "MAXLEN");
			this.addAttribute("value", "10000");
			this.endElement("Parameter");
		}
		this.endElement("Property");
		return classDef;
	}

    //
    // Must be INSIDE class def
    public Object createParameter( Object classDef, String name, String value ) {
        // Nested as a Parameter with Type STRING and a Default whose text sits in CDATA, so the
        // value is written verbatim.
        this.startElement("Parameter");
        this.addAttribute("name", name);
        this.startElement("Type");
        this.writeElement("STRING");
        this.endElement("Type");
        this.startElement("Default");
        this.startCDATA();
        this.writeElement(value);
        this.endCDATA();
        this.endElement("Default");
        this.endElement("Parameter");
        return classDef;
    }

    //
    // Must be INSIDE class def
    public Object createParameter( Object classDef, String name, int value ) {
        // For example 42 becomes the text 42, and negative values keep their minus sign.
        String stringValue = String.valueOf(value);
        this.startElement("Parameter");
        this.addAttribute("name", name);
        this.startElement("Type");
        this.writeElement("INTEGER");
        this.endElement("Type");
        this.startElement("Default");
        this.startCDATA();
        this.writeElement(stringValue);
        this.endCDATA();
        this.endElement("Default");
        this.endElement("Parameter");
        return classDef;
    }

    //
    // Must be INSIDE class def
    public Object createParameter( Object classDef, String name, boolean value ) {
        // The boolean is spelled out as true or false, unlike the 1 or 0 flags elsewhere.
        String stringValue = "true";
        if (value == false) stringValue = "false";
        this.startElement("Parameter");
        this.addAttribute("name", name);
        this.startElement("Type");
        this.writeElement("BOOLEAN");
        this.endElement("Type");
        this.startElement("Default");
        this.startCDATA();
        this.writeElement(stringValue);
        this.endCDATA();
        this.endElement("Default");
        this.endElement("Parameter");
        return classDef;
    }

    // Dispatches to the createParameter overload matching the declared type and value class
    public Object createClassParameter( Object classDef, String name, Object value, String type ) {
        // Both the type name and the runtime class must match: INTEGER with an Integer picks the
        // int overload, while INTEGER with a Long or a null value falls through to the exception,
        // and a null type throws NullPointerException at equals.
        if (type.equals("BOOLEAN") && (value instanceof Boolean) ) 
            return this.createParameter(classDef, name, ((Boolean) value).booleanValue());
        else if (type.equals("INTEGER") && (value instanceof Integer))
            return this.createParameter(classDef, name, ((Integer) value).intValue());
        else if (type.equals("STRING") && (value instanceof String))
            return this.createParameter(classDef, name, (String) value);
        else {
            // Nothing has been written when this is thrown, so the document is left as it was.
            throw new RuntimeException("Unsupported parameter type");
        }
    }

    // This method defines an index that is type specific
	public Object createIndex( Object classDef, String name, String properties, String type ) {
		// Unlike the two-argument form, this adds a Type child after Properties; both strings are
		// written as given.
		this.startElement("Index");
		this.addAttribute("name", name);
		this.startElement("Properties");
		this.writeElement(properties); 
		this.endElement("Properties");
		this.startElement("Type");
		this.writeElement(type);
		this.endElement("Type");
		this.endElement("Index");
		return classDef;
	}
    
     // This method defines an idkey
	public Object createIdKey( Object classDef, String name, String properties ) {
		this.startElement("Index");
		this.addAttribute("name", name);

		// IdKey is written before Properties and carries the value 1.
		this.startElement("IdKey");
		this.writeElement("1");
		this.endElement("IdKey");

		this.startElement("Properties");
		this.writeElement(properties); 
		this.endElement("Properties");

		this.endElement("Index");
		return classDef;
	}


	// This method defines an index 
	public Object createIndex( Object classDef, String name, String properties ) {
		this.startElement("Index");
		this.addAttribute("name", name);

		this.startElement("Properties");
		this.writeElement(properties); 
		this.endElement("Properties");

		this.endElement("Index");
		return classDef;
	}

    //
    // Writes a default storage definition including locations and data values
    public Object createStorage( Object classDef, String name, String[] properties, String dataLocation, String idLocation, String indexLocation, String streamLocation, String defaultDataLocation ) {
        // The element is always named Default; the name argument only prefixes the DefaultData
        // text, so name Person gives PersonDefaultData.
        this.startElement("Storage");
        this.addAttribute("name", "Default");

        this.startElement("Type");
        this.writeElement("%Library.CacheStorage");
        this.endElement("Type");

        this.startElement("DataLocation");
        this.writeElement(dataLocation);
        this.endElement("DataLocation");

        this.startElement("DefaultData");
        this.writeElement(name + "DefaultData");
        this.endElement("DefaultData");

        this.startElement("IdLocation");
        this.writeElement(idLocation);
        this.endElement("IdLocation");

        this.startElement("IndexLocation");
        this.writeElement(indexLocation);
        this.endElement("IndexLocation");
        
        this.startElement("StreamLocation");
        this.writeElement(streamLocation);
        this.endElement("StreamLocation");

        this.startElement("Data");
        this.addAttribute("name", defaultDataLocation);

        // Each property becomes a numbered Value holding an inner Value, counting from 1:
        // {"a","b"} gives Value name 1 holding a and Value name 2 holding b.
        for (int i = 0; i < properties.length; ++i) {
            this.startElement("Value");
            this.addAttribute("name", Integer.toString(i+1));
            this.startElement("Value");
            this.writeElement(properties[i]);
            this.endElement("Value");
            this.endElement("Value");
        }

        this.endElement("Data");
        this.endElement("Storage");

        return classDef;
        
    }

    // Writes a default storage definition with only its type
    public Object createStorage( Object classDef, String name, String[] properties, String defaultDataLocation ) {
        // Only the Type child is written; name, properties and defaultDataLocation are not used by
        // this overload.
        this.startElement("Storage");
        this.addAttribute("name", "Default");

        this.startElement("Type");
        this.writeElement("%Library.CacheStorage");
        this.endElement("Type");
        this.endElement("Storage");
        return classDef;
        
    }

    // This method sets the sql table name
	public Object setSqlTableName( Object classDef, String name ) {
		this.startElement("SqlTableName");
		this.writeElement(name);
		this.endElement("SqlTableName");
		return classDef;
	}

    // This method sets the classtype
	public Object setClassType( Object classDef, String type ) {
		this.startElement("ClassType");
		this.writeElement(type);
		this.endElement("ClassType");
		return classDef;
	}

    public void defineSystem( Object def, int value ){
        this.startElement("System");
        // Only 4 and 3 produce text; any other value leaves an empty element, <System></System>.
        if (value == 4) this.writeElement('4');
        else if (value == 3) this.writeElement('3');
        this.endElement("System");
    }
	
    // This method returns the xml stream that represents the class
	public Reader saveClass( Object classDef ) {
		// Each save method closes Class and Export itself, so a second save call on the same
		// writer appends another pair of closing tags.
		this.endElement("Class");
		this.endElement("Export");
		writer.flush();
		return new java.io.StringReader(writer.toString());
	}


    // This method returns the xml stream that represents the class as a String
	public String saveAsString( Object classDef ) {
		this.endElement("Class");
		this.endElement("Export");
		writer.flush();
		return writer.toString();
	}

    // This method returns a "temp" file that contains the xml. 
    public File saveAsFile( Object classDef, String className)
        throws Exception {
		this.endElement("Class");
		this.endElement("Export");
		writer.flush();

        // Appending the current time in milliseconds makes the prefix at least three characters
        // long, which createTempFile requires; it also adds a random part and the .xml suffix.
        String millis = Long.toString( System.currentTimeMillis() );
        File tempFile = File.createTempFile(className + millis, ".xml");
        // written in UTF-8, the encoding the XML declaration names
        Writer fileWriter = new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8");
        // Copies the whole finished document; the StringWriter still holds it afterwards.
        fileWriter.write(writer.toString());
        fileWriter.close();
        return tempFile;
    }

    // This method defines a method's arguments 
	public void defineArguments( Object method, String[] types, String[] names ) {
        // Every argument is passed by value and defaultValues stays all null, so the spec has no &
        // or = parts: types {"%String"} and names {"x"} give x:%String.
        boolean[] byRef = new boolean[types.length];
        for (int i = 0; i < byRef.length; ++i) byRef[i] = false;
        String[] defaultValues = new String[types.length];
        this.defineArguments(method, types, names, byRef, defaultValues);

    }

    // Support methods needed during generation process
	/**
	 * Add an attribute to an element - {name="value"}
	 */
	private void addAttribute(String name, String value) {
		// Valid only while a start tag is open, that is straight after startElement or another
		// addAttribute; the value is written as given between double quotes.
		writer.write((" " + name + "=\"" + value + "\""));
	}

	private void startElement(String name) {
		// if LATE CONDITION
		if (closedElement == false) {
			writer.write((">"));
			closedElement = true;
		}
		// Each start tag begins on a new line with CRLF; its '>' is deferred so addAttribute can
		// still extend the tag, and closedElement records that it is pending.
		writer.write(("\r\n<" + name));
		closedElement = false;
	}

	private void endElement(String name) {
		// With the start tag already closed only the end tag is needed; otherwise the element had
		// no content, so the pending '>' and the end tag are written together, as in <Parameter
		// name="MAXLEN" value="10000"></Parameter>.
		if (closedElement == true) {
			writer.write(("</" + name + ">"));
		} else {
			writer.write((">" + "</" + name + ">"));
			closedElement = true;
		}
	}

    private void writeElement(String data) {
		// Text ends any pending start tag first, so startElement("IdKey") then writeElement("1")
		// gives <IdKey>1.
		if (closedElement == false) {
			writer.write((">"));
			closedElement = true;
		}
		writer.write(data);
	}

	private void writeElement(char data) {
		if (closedElement == false) {
			writer.write((">"));
			closedElement = true;
		}
		// StringWriter.write with a char writes that one character, matching the String form
		// above.
		writer.write(data);
	}

	private void startCDATA() {
		// CDATA counts as content too, so a pending start tag is closed before it opens.
		if (closedElement == false) {
			writer.write((">"));
			closedElement = true;
		}
		writer.write("<![CDATA[");
	}

	private void endCDATA() {
		// The flag is left alone, as startCDATA already closed the tag.
		writer.write("]]>");
	}

    private void startDocument() {
		// No line break follows the declaration, because every startElement writes its own CRLF
		// before the tag.
		writer.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
	}
}
