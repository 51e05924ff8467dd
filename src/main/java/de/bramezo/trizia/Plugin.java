/*
 * Runtime view of a loaded plugin: its descriptor element, its directory URL, and the class loader
 * that ExtensionManager.loadPlugin sets. The id and version are read again from the element's
 * attributes on each call.
 */
package de.bramezo.trizia;

import java.io.IOException;
import java.net.URL;

public class Plugin
{
	private ExtensionClassLoader classLoader;
	private URL path;
	private Element xml;

	public URL getPath()
    {
    	return path;
    }

	public void setPath(URL path)
    {
    	this.path = path;
    }

	public Plugin(Element pluginElement)
	{
		xml = pluginElement;
	}
	
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "; id: " + getId();
	}

	public Element getXml()
    {
	    return xml;
    }
	
	public String getId()
	{
		return getXml().getAttribute("id");
	}

	/**
	 * Valid only after setClassLoader has been called, because classLoader starts out null.
	 */
	public URL getResource(String name)
	{
		return classLoader.getResource(name);
	}

	public ExtensionClassLoader getClassLoader()
    {
    	return classLoader;
    }
	
	protected void setClassLoader(ExtensionClassLoader classLoader)
	{
		this.classLoader = classLoader;
	}

	public String getVersion()
    {
	    return getXml().getAttribute("version");
    }

	/**
	 * Uses the class named by the given attribute and the caller's class loader. Any failure is
	 * wrapped as IOException.
	 */
	public static final Object createObjectInstance(Element conf, String attribute) throws IOException
	{
		String clazzname = conf.getAttribute(attribute);
		try
		{
			// Class.forName resolves the name through the loader that defined Plugin, not through
			// the plugin's own ExtensionClassLoader.
			Class<?> clazz = Class.forName(clazzname);
			return clazz.newInstance();
		}
		catch(Exception ex)
		{
			throw new IOException("Unable to create Instance", ex);
		}
	}
}
