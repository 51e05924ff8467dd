/*
 * Checks descriptor reading and the package's path queries on one small descriptor, and that
 * Plugin.createObjectInstance builds an object from a class named in an attribute.
 */
package de.bramezo.trizia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DescriptorTest
{
	static Document read() throws Exception
	{
		// Each call rewrites the same file, so every test starts from identical content.
		File file = Workspace.write("descriptor/plugin.xml", "<plugin id='p'><dependencies><plugin id='a'/><plugin id='b'/></dependencies>"
			+ "<extension id='x' runClass='java.util.ArrayList'/><extension id='y' runClass='no.such.Class'/></plugin>");
		// Reads by file once and by URL for the result, so both read overloads are covered.
		assertEquals("p", Trizia.read(file).getDocumentElement().getAttribute("id"));
		return Trizia.read(file.toURI().toURL());
	}

	@Test
	void pathsSelectChildrenAndFilterByAttribute() throws Exception
	{
		Document doc = read();
		// A path of child names selects all matches in document order, so b is second.
		List<Element> required = doc.getDocumentElement().selectElements("dependencies/plugin");
		assertEquals(2, required.size());
		assertEquals("b", required.get(1).getAttribute("id"));
		assertEquals("no.such.Class", doc.selectSingleElement("extension[@id='y']").getAttribute("runClass"));
		// A filter that matches nothing yields null rather than an exception.
		assertNull(doc.selectSingleElement("extension[@id='z']"));
	}

	@Test
	void createsAnInstanceOfTheClassThatTheNamedAttributeHolds() throws Exception
	{
		Document doc = read();
		assertTrue(Plugin.createObjectInstance(doc.selectSingleElement("extension[@id='x']"), "runClass") instanceof ArrayList);
		final Element broken = doc.selectSingleElement("extension[@id='y']");
		// An unknown class must come back as an IOException with this fixed message, not as the
		// reflective error itself.
		IOException error = assertThrows(IOException.class, () -> Plugin.createObjectInstance(broken, "runClass"));
		assertEquals("Unable to create Instance", error.getMessage());
	}
}
