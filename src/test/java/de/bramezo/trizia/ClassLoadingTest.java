package de.bramezo.trizia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Plugin "one" holds a class in its folder, a jar and a resource folder as pathelements; plugin
 * "two" holds a class, a resource and a native library. Started in development mode.
 */
class ClassLoadingTest
{
	static ExtensionClassLoader one;
	static ExtensionClassLoader two;

	@BeforeAll
	static void start() throws Exception
	{
		Workspace.reset();
		Workspace.write("plugins/one/plugin.xml", "<plugin id='one' version='1.0'><classpath>"
			+ "<pathelement value='lib/util.jar'/><pathelement value='extra'/></classpath></plugin>");
		Workspace.compile("plugins/one", "pkgone.One", "package pkgone; public class One {}");
		Workspace.compile("build", "pkgjar.Util", "package pkgjar; public class Util {}");
		new File("plugins/one/lib").mkdirs();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream("plugins/one/lib/util.jar"));
		jar.putNextEntry(new JarEntry("pkgjar/Util.class"));
		jar.write(Files.readAllBytes(new File("build/pkgjar/Util.class").toPath()));
		jar.close();
		Workspace.write("plugins/one/extra/res/a.txt", "from one");
		Workspace.write("../../one/out/dev.txt", "development output");
		Workspace.write("plugins/two/plugin.xml", "<plugin id='two' version='1.0'/>");
		Workspace.compile("plugins/two", "pkgtwo.Two", "package pkgtwo; public class Two {}");
		Workspace.write("plugins/two/res/b.txt", "from two");
		Workspace.write("plugins/two/" + System.mapLibraryName("nat"), "");
		Workspace.start("development", "true");
		one = ExtensionManager.getPlugin("one").getClassLoader();
		two = ExtensionManager.getPlugin("two").getClassLoader();
	}

	@Test
	void classesComeFromFolderJarOtherPluginsAndParent() throws Exception
	{
		assertSame(one, one.loadClass("pkgone.One").getClassLoader());
		assertSame(one, one.loadClass("pkgjar.Util").getClassLoader());
		assertSame(two, one.loadClass("pkgtwo.Two").getClassLoader());
		assertSame(String.class, one.loadClass("java.lang.String"));
		assertNotNull(one.getResource("dev.txt"));
	}

	@Test
	void resourcesAndLibrariesAreFoundAcrossPlugins() throws Exception
	{
		assertTrue(ExtensionManager.getPlugin("one").getResource("res/a.txt").toString().endsWith("plugins/one/extra/res/a.txt"));
		assertTrue(one.getResource("res/b.txt").toString().endsWith("plugins/two/res/b.txt"));
		assertNotNull(one.getResource("config/plugin.xml"));
		assertEquals("from two", new String(ExtensionClassLoader.readAll(one.getResourceAsStream("res/b.txt"))));
		assertEquals(2, Collections.list(one.getResources("res")).size());
		List<URL> entries = Collections.list(ExtensionManager.getResourcesFromDir("res"));
		assertEquals(2, entries.size());
		assertTrue(entries.toString().contains("a.txt") && entries.toString().contains("b.txt"));
		assertEquals(new File("plugins/two", System.mapLibraryName("nat")).getAbsolutePath(), two.findLibrary("nat"));
	}
}
