/*
 * Starts the platform once over plugin folders written here and then checks, one test each, what
 * that start did: folders read, version contests, dependency order, extension registration,
 * listeners, runner threads and argument lookup. A listener is added before the start so it hears
 * every registration. All tests read the printed output or the platform's static state after that
 * single start.
 */
package de.bramezo.trizia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One start of the platform over plugin folders made here, then one test for each thing the start does.
 */
class StartTest
{
	/**
	 * Read as pairs: pluginurl names the classpath descriptor, and development, being last, has no
	 * value of its own.
	 */
	static final String[] ARGS = {"pluginurl", "/config/plugin.xml", "development"};
	/**
	 * Ids of extensions the listener was told about, in order of registration.
	 */
	static List<String> told = new ArrayList<String>();
	static String output;

	@BeforeAll
	static void start() throws Exception
	{
		Workspace.reset();
		// Names two plugin folders, so the contest for beta runs between folders.
		Workspace.write("config/baseconfig.properties", "trizia.plugin.dirs=plugins,more");
		Workspace.write("plugins/alpha/plugin.xml", "<plugin id='alpha' version='1.0'><dependencies><plugin id='beta'/></dependencies>"
			+ "<extension point='platform.runners' runClass='greet.AlphaRunner'/><extension point='beta.point' id='e1'/></plugin>");
		Workspace.compile("plugins/alpha", "greet.AlphaRunner", "package greet; public class AlphaRunner implements Runnable { public void run() "
			+ "{ System.out.println(\"AlphaRunner ran on \" + Thread.currentThread().getName()); } }");
		// Compared as strings 1.2 would beat 1.10; the test expects 1.10 to win, so versions must
		// be compared part by part as numbers (10 > 2).
		Workspace.write("more/beta-old/plugin.xml", "<plugin id='beta' version='1.2'/>");
		Workspace.write("more/beta/plugin.xml", "<plugin id='beta' version='1.10'><extension-point id='beta.point'/>"
			+ "<extension id='plain'/><extension point='nowhere' id='lost'/></plugin>");
		// One folder with two descriptors; the test expects gamma from pluginx.xml to load and
		// delta from plugin.xml not to.
		Workspace.write("plugins/both/pluginx.xml", "<plugin id='gamma' version='1.0'/>");
		Workspace.write("plugins/both/plugin.xml", "<plugin id='delta' version='1.0'/>");
		// A folder whose plugin takes the platform's own id; it must be left on disk and not
		// registered.
		Workspace.write("plugins/self/plugin.xml", "<plugin id='de.bramezo.trizia' version='9.0'/>");
		// Loses to version 2.0 of the same id from the classpath descriptor, so this folder should
		// be deleted.
		Workspace.write("plugins/cp-old/plugin.xml", "<plugin id='classpath.plugin' version='1.0'/>");
		ExtensionManager.addExtensionsListener(new ExtensionsListener()
		{
			public void extensionRegistered(ExtensionEvent evt)
			{
				// The event's source is the registered Extension, so its id attribute identifies
				// it.
				told.add(((Extension) evt.getSource()).getXml().getAttribute("id"));
			}
		});
		output = Workspace.start(ARGS);
	}

	@Test
	void startLoadsThePluginsOfEveryConfiguredFolder()
	{
		assertTrue(output.contains("Found new Plugin, or Plugin with higher version: alpha; 1.0"));
		assertTrue(output.contains("Loading Plugin: alpha 1.0"));
		assertTrue(output.contains("Plugin loaded: alpha; version: 1.0"));
		assertNotNull(ExtensionManager.getPlugin("beta"));
		assertNotNull(ExtensionManager.getPlugin("gamma"));
		assertNull(ExtensionManager.getPlugin("delta"));
	}

	@Test
	void higherVersionWinsAndTheLosersFolderIsDeleted()
	{
		assertEquals("1.10", ExtensionManager.getPlugin("beta").getVersion());
		assertFalse(new File("more/beta-old").exists());
		assertTrue(new File("more/beta").exists());
		assertTrue(new File("plugins/self").exists());
		assertNull(ExtensionManager.getPlugin("de.bramezo.trizia"));
	}

	@Test
	void classpathDescriptorTakesPartInTheContest()
	{
		assertEquals("2.0", ExtensionManager.getPlugin("classpath.plugin").getVersion());
		assertFalse(new File("plugins/cp-old").exists());
	}

	@Test
	void requiredPluginIsLoadedFirst()
	{
		// Dependency handling must be logged before beta loads, and beta must finish before alpha,
		// which requires it.
		int required = output.indexOf("Plugin alpha requires plugin: beta");
		assertTrue(required >= 0);
		assertTrue(required < output.indexOf("Plugin loaded: beta"));
		assertTrue(output.indexOf("Plugin loaded: beta") < output.indexOf("Plugin loaded: alpha"));
	}

	@Test
	void extensionsAreRegisteredAndListenersTold()
	{
		List<Extension> extensions = ExtensionManager.getExtensionPoint("beta.point").getExtensions();
		assertEquals(1, extensions.size());
		Element xml = extensions.get(0).getXml();
		assertEquals("e1", xml.getAttribute("id"));
		assertSame(ExtensionManager.getPlugin("alpha"), ExtensionManager.getDeclaringPlugin(xml));
		// An extension with no point attribute lands on the root point.
		assertEquals("plain", ExtensionManager.getExtensionPoint("root").getExtensions().get(0).getXml().getAttribute("id"));
		assertNull(ExtensionManager.getExtensionPoint("nowhere"));
		assertTrue(told.contains("e1") && told.contains("plain"));
		// An extension naming an unknown point is neither registered nor reported.
		assertFalse(told.contains("lost"));
	}

	@Test
	void runnersFromPluginFolderAndClasspathRunOnTheirOwnThreads()
	{
		// Runners run on threads named Starter followed by the class name; Workspace.start joins
		// threads by that prefix before returning the output.
		assertTrue(output.contains("AlphaRunner ran on Starter greet.AlphaRunner"));
		assertTrue(output.contains("ClasspathRunner ran"));
	}

	@Test
	void argumentsAreReadAsPairs()
	{
		assertArrayEquals(ARGS, ExtensionManager.getArguments());
		assertEquals("/config/plugin.xml", ExtensionManager.getArgumentValue("pluginurl", "none"));
		// development has no partner value, so the default is returned.
		assertEquals("false", ExtensionManager.getArgumentValue("development", "false"));
		assertEquals("none", ExtensionManager.getArgumentValue("absent", "none"));
	}
}
