/*
 * Holds the platform's command-line entry and two helpers that parse a plugin descriptor with a
 * fresh JDK DOM builder and wrap the result in the package's own Document type.
 */
package de.bramezo.trizia;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Starts the platform and reads plugin descriptors with the JDK's DOM parser.
 */
public class Trizia
{
	public static void main(String[] args)
	{
		new ExtensionManager(args);
	}

	public static Document read(File file) throws ParserConfigurationException, IOException, SAXException
	{
		return new Document(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
	}

	public static Document read(URL url) throws ParserConfigurationException, IOException, SAXException
	{
		// The URL is passed in its string form, which DocumentBuilder.parse takes as a URI to
		// fetch.
		return new Document(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString()));
	}
}
