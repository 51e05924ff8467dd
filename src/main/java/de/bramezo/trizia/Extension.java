package de.bramezo.trizia;

/**
 * One extension element of a plugin descriptor and the plugin that declares it.
 */
public class Extension
{
	private Element xml;
	/**
	 * Stays null until setPlugin is called; the constructor sets only the element.
	 */
	private Plugin plugin;

	public Extension(Element eextension)
	{
		xml = eextension;
	}

	public Element getXml()
	{
		return xml;
	}

	public Plugin getPlugin()
	{
		return plugin;
	}

	public void setPlugin(Plugin plugin)
	{
		this.plugin = plugin;
	}
}
