/*
 * Receives one event for each extension added to an existing extension point.
 */
package de.bramezo.trizia;

public interface ExtensionsListener
{
	void extensionRegistered(ExtensionEvent evt);
}
