/*
 * A Resource backed by a plain file. The URL comes from ExtensionClassLoader.createFileURL, and
 * each getInputStream call opens a new stream that the caller must close.
 */
package de.bramezo.trizia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

class FileResource implements Resource
{
	private File file;

	public FileResource(File file)
	{
		this.file = file;
	}

	public URL getURL() throws MalformedURLException, IOException
	{
		return ExtensionClassLoader.createFileURL(file);
	}

	public InputStream getInputStream() throws FileNotFoundException
	{
		return new FileInputStream(file);
	}

}
