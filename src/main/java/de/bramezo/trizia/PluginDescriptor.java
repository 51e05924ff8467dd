/*
 * A candidate plugin found during scanning: its directory or URL string, its version and its
 * parsed descriptor.
 */
package de.bramezo.trizia;

class PluginDescriptor
{
	public String dir;
	public String version;
	public Document xml;
}
