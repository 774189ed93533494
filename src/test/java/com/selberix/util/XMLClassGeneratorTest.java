package com.selberix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XMLClassGeneratorTest {

	@Test
	void buildsAClassDefinitionAsXml() throws Exception {
		XMLClassGenerator gen = new XMLClassGenerator();
		Object cls = gen.createEmptyClass("demo.Person");
		gen.addSuper(cls, "%Persistent");
		gen.createProperty(cls, "Name", "%String");
		// A "list %String" type becomes Collection list with Type %String.
		gen.createProperty(cls, "Tags", "list %String");
		Object m = gen.createMethod(cls, "Greet");
		gen.defineReturnType(m, "%String");
		// The arrays run in parallel: types, names, by-reference flags and defaults. For n, true
		// and "1" give "&n:%Integer=1" in FormalSpec.
		gen.defineArguments(m, new String[] {"%String", "%Integer"}, new String[] {"who", "n"},
				new boolean[] {false, true}, new String[] {null, "1"});
		gen.defineBody(m, " quit \"Hi \"_who");
		gen.createIndex(cls, "NameIdx", "Name");
		// The property names become numbered Value entries of the storage.
		gen.createStorage(cls, "Person", new String[] {"Name", "Tags"}, "^DL", "^DL", "^IL", "^SL", "PersonDefaultData");
		String xml = gen.saveAsString(cls);

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		Element export = doc.getDocumentElement();
		assertEquals("Export", export.getTagName());
		assertEquals("Cache", export.getAttribute("generator"));
		Element c = (Element) export.getElementsByTagName("Class").item(0);
		assertEquals("demo.Person", c.getAttribute("name"));
		assertEquals("%Persistent", text(c, "Super", 0));
		assertEquals(2, c.getElementsByTagName("Property").getLength());
		Element tags = (Element) c.getElementsByTagName("Property").item(1);
		assertEquals("list", text(tags, "Collection", 0));
		assertEquals("%String", text(tags, "Type", 0));
		// A %String property gets a MAXLEN parameter that was never asked for.
		Element maxlen = (Element) tags.getElementsByTagName("Parameter").item(0);
		assertEquals("MAXLEN", maxlen.getAttribute("name"));
		Element method = (Element) c.getElementsByTagName("Method").item(0);
		assertEquals("Greet", method.getAttribute("name"));
		assertEquals("who:%String,&n:%Integer=1", text(method, "FormalSpec", 0));
		assertEquals(" quit \"Hi \"_who", text(method, "Implementation", 0));
		Element index = (Element) c.getElementsByTagName("Index").item(0);
		assertEquals("NameIdx", index.getAttribute("name"));
		Element storage = (Element) c.getElementsByTagName("Storage").item(0);
		assertEquals("PersonDefaultData", text(storage, "DefaultData", 0));
		// The third Value is named "2" and holds Tags, the second property given.
		Element value2 = (Element) storage.getElementsByTagName("Value").item(2);
		assertEquals("2", value2.getAttribute("name"));
		assertEquals("Tags", value2.getTextContent().trim());
	}

	@Test
	void parameterTypeMustMatchTheValue() {
		XMLClassGenerator gen = new XMLClassGenerator();
		Object cls = gen.createEmptyClass("demo.P");
		gen.createClassParameter(cls, "FLAG", Boolean.TRUE, "BOOLEAN");
		// A Long value does not pass as INTEGER, and the call throws.
		assertThrows(RuntimeException.class, () -> gen.createClassParameter(cls, "N", 5L, "INTEGER"));
		// The output has CRLF line ends, so the expected text contains "\r\n".
		assertTrue(gen.saveAsString(cls).contains("<Parameter name=\"FLAG\">\r\n<Type>BOOLEAN</Type>"));
	}

	private static String text(Element e, String tag, int i) {
		return e.getElementsByTagName(tag).item(i).getTextContent();
	}
}
