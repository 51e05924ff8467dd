/*
 * Holds a point's declaring element (null for the built-in points) and its extensions in the order
 * they were added; getExtensions returns the list itself.
 */
package de.bramezo.trizia;

import java.util.ArrayList;
import java.util.List;

public class ExtensionPoint
{
	private Element xml;
	private List<Extension> extensions = new ArrayList<Extension>();
	
	public ExtensionPoint(Element eepoint)
	{
		xml = eepoint;
	}

	public List<Extension> getExtensions()
    {
    	return extensions;
    }

	public void addExtension(Extension ext)
    {
	    extensions.add(ext);
    }

	public Element getXml()
    {
	    return xml;
    }

}
