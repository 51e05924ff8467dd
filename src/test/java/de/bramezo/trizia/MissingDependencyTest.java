/*
 * Checks that a plugin whose required plugin exists nowhere is reported and never registered.
 */
package de.bramezo.trizia;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MissingDependencyTest
{
	@Test
	void requiredPluginThatIsNowhereEndsTheStart() throws Exception
	{
		Workspace.reset();
		Workspace.write("plugins/needy/plugin.xml", "<plugin id='needy' version='1.0'><dependencies><plugin id='nowhere'/></dependencies></plugin>");
		// No arguments, so only the plugins folder written here takes part.
		String output = Workspace.start();
		assertTrue(output.contains("Required Plugin is not found: nowhere"));
		assertNull(ExtensionManager.getPlugin("needy"));
	}
}
