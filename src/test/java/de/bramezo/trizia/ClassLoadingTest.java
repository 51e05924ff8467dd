/*
 * Tests plugin class loading on two plugin folders built from scratch: classes, resources and
 * native libraries that one plugin's loader must find in its own folder, its jars, other plugins
 * or the parent loader. The platform is started once in development mode and its loaders are
 * shared by all tests. Two tests race threads through a barrier so that concurrent loading, and
 * loading across plugins whose classes depend on each other, are checked for duplicates and
 * deadlock.
 */
package de.bramezo.trizia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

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
		// Clears the working folder so that leftovers from earlier runs cannot add plugins or
		// classes.
		Workspace.reset();
		Workspace.write("plugins/one/plugin.xml", "<plugin id='one' version='1.0'><classpath>"
			+ "<pathelement value='lib/util.jar'/><pathelement value='extra'/></classpath></plugin>");
		// Compiling straight into the plugin folder puts pkgone/One.class where only plugin one's
		// loader looks.
		Workspace.compile("plugins/one", "pkgone.One", "package pkgone; public class One {}");
		// Util is compiled outside the plugins and then copied into a jar, so plugin one can reach
		// it only through its lib/util.jar pathelement.
		Workspace.compile("build", "pkgjar.Util", "package pkgjar; public class Util {}");
		new File("plugins/one/lib").mkdirs();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream("plugins/one/lib/util.jar"));
		jar.putNextEntry(new JarEntry("pkgjar/Util.class"));
		jar.write(Files.readAllBytes(new File("build/pkgjar/Util.class").toPath()));
		jar.close();
		Workspace.write("plugins/one/extra/res/a.txt", "from one");
		// Lies two folders above the working folder; test
		// classesComeFromFolderJarOtherPluginsAndParent expects loader one to find dev.txt only
		// because the platform runs in development mode.
		Workspace.write("../../one/out/dev.txt", "development output");
		Workspace.write("plugins/two/plugin.xml", "<plugin id='two' version='1.0'/>");
		Workspace.compile("plugins/two", "pkgtwo.Two", "package pkgtwo; public class Two {}");
		Workspace.write("plugins/two/res/b.txt", "from two");
		// System.mapLibraryName gives the platform's file name, such as libnat.so on Linux or
		// nat.dll on Windows; an empty file is enough because findLibrary only returns a path.
		Workspace.write("plugins/two/" + System.mapLibraryName("nat"), "");
		// The arguments form one name-value pair, development set to true.
		Workspace.start("development", "true");
		one = ExtensionManager.getPlugin("one").getClassLoader();
		two = ExtensionManager.getPlugin("two").getClassLoader();
	}

	@Test
	void classesComeFromFolderJarOtherPluginsAndParent() throws Exception
	{
		// Each class must be defined by the loader that owns its file: pkgtwo.Two is requested
		// from loader one but defined by loader two, and String comes from the parent unchanged.
		assertSame(one, one.loadClass("pkgone.One").getClassLoader());
		assertSame(one, one.loadClass("pkgjar.Util").getClassLoader());
		assertSame(two, one.loadClass("pkgtwo.Two").getClassLoader());
		assertSame(String.class, one.loadClass("java.lang.String"));
		assertNotNull(one.getResource("dev.txt"));
	}

	@Test
	void threadsLoadingOneClassAtOnceGetTheSameClass() throws Exception
	{
		for (int round = 0; round < 20; round++)
		{
			// A new loader in every round so that no class is already cached and both threads
			// truly race to define pkgone.One.
			final ExtensionClassLoader loader = new ExtensionClassLoader(getClass().getClassLoader(), new String[] {"plugins/one"});
			final CyclicBarrier barrier = new CyclicBarrier(2);
			FutureTask<Class<?>> other = new FutureTask<Class<?>>(() -> { barrier.await(); return loader.loadClass("pkgone.One"); });
			new Thread(other).start();
			barrier.await();
			// Both threads must get the same Class object; a loader that defined the class twice
			// would give two different ones or fail.
			assertSame(loader.loadClass("pkgone.One"), other.get());
		}
	}

	@Test
	void pluginsWhoseClassesExtendEachOthersLoadAtOnce() throws Exception
	{
		List<String> sources = new ArrayList<String>();
		for (int round = 0; round < 10; round++)
		{
			// For round 0 this writes a0.Sub extending b0.Base and b0.Sub extending a0.Base, so
			// each plugin's Sub needs a class that only the other plugin holds.
			for (String[] pair : new String[][] {{"a", "b"}, {"b", "a"}})
			{
				String pkg = pair[0] + round;
				Workspace.write("src/" + pkg + "/Base.java", "package " + pkg + "; public class Base {}");
				sources.add(Workspace.write("src/" + pkg + "/Sub.java", "package " + pkg + "; public class Sub extends " + pair[1] + round + ".Base {}").getPath());
			}
		}
		// One compiler run with src as sourcepath also compiles each Base that a Sub refers to,
		// all into chains.
		sources.addAll(Arrays.asList("-d", "chains", "-sourcepath", "src"));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, sources.toArray(new String[0])));
		for (int round = 0; round < 10; round++)
		{
			// Moves the compiled packages into the live plugin folders after start, so the shared
			// loaders see them only on this round's request.
			assertTrue(new File("chains/a" + round).renameTo(new File("plugins/one/a" + round)) && new File("chains/b" + round).renameTo(new File("plugins/two/b" + round)));
			final CyclicBarrier barrier = new CyclicBarrier(2);
			final String name = round + ".Sub";
			FutureTask<Class<?>> a = new FutureTask<Class<?>>(() -> { barrier.await(); return one.loadClass("a" + name); });
			FutureTask<Class<?>> b = new FutureTask<Class<?>>(() -> { barrier.await(); return two.loadClass("b" + name); });
			for (Thread thread : new Thread[] {new Thread(a), new Thread(b)})
			{
				// Daemon threads keep a deadlocked load from holding the JVM open after the test
				// fails.
				thread.setDaemon(true);
				thread.start();
			}
			// The ten second limit turns a deadlock between the two crossing loads into a
			// TimeoutException instead of a hung build.
			assertSame(one, a.get(10, TimeUnit.SECONDS).getClassLoader());
			assertSame(two, b.get(10, TimeUnit.SECONDS).getClassLoader());
		}
	}

	@Test
	void resourcesAndLibrariesAreFoundAcrossPlugins() throws Exception
	{
		// res/a.txt lies under the pathelement folder extra, not under plugin one's own folder.
		assertTrue(ExtensionManager.getPlugin("one").getResource("res/a.txt").toString().endsWith("plugins/one/extra/res/a.txt"));
		assertTrue(one.getResource("res/b.txt").toString().endsWith("plugins/two/res/b.txt"));
		// config/plugin.xml lies on the test classpath, not in a plugin, so the loader must also
		// search its parent.
		assertNotNull(one.getResource("config/plugin.xml"));
		assertEquals("from two", new String(ExtensionClassLoader.readAll(one.getResourceAsStream("res/b.txt"))));
		// Two res entries are expected, one from plugin one's extra folder and one from plugin
		// two.
		assertEquals(2, Collections.list(one.getResources("res")).size());
		List<URL> entries = Collections.list(ExtensionManager.getResourcesFromDir("res"));
		assertEquals(2, entries.size());
		assertTrue(entries.toString().contains("a.txt") && entries.toString().contains("b.txt"));
		assertEquals(new File("plugins/two", System.mapLibraryName("nat")).getAbsolutePath(), two.findLibrary("nat"));
	}
}
