/*
 * A loadable resource that can report its URL and open an input stream on its content.
 */
package de.bramezo.trizia;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

interface Resource
{
	URL getURL() throws MalformedURLException, IOException;
	InputStream getInputStream() throws IOException;
}
