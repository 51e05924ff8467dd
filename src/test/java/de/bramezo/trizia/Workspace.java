package de.bramezo.trizia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.tools.ToolProvider;

/**
 * Prepares plugin folders in the working folder, where the platform looks for them, and starts
 * the platform in this JVM. Each test class runs in a JVM of its own (see pom.xml).
 */
class Workspace
{
	static void reset()
	{
		// Clears the working folder, where the platform looks for plugins, so nothing from an
		// earlier start is found again.
		File[] files = new File("").getAbsoluteFile().listFiles();
		for (int i = 0; i < files.length; i++)
		{
			delete(files[i]);
		}
	}

	private static void delete(File file)
	{
		File[] files = file.listFiles();
		// listFiles gives null for plain files; contents go first because a folder must be empty
		// to be deleted.
		for (int i = 0; files != null && i < files.length; i++)
		{
			delete(files[i]);
		}
		file.delete();
	}

	static File write(String path, String text) throws IOException
	{
		File file = new File(path);
		// getAbsoluteFile is needed because a bare file name has a null parent.
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	/**
	 * Compiles one class into dir, so that only the loaders that look there can find it.
	 */
	static void compile(String dir, String className, String source) throws IOException
	{
		File file = write("src/" + className.replace('.', '/') + ".java", source);
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir, file.getPath()));
	}

	/**
	 * Starts the platform as the command line does, waits for its runners and returns all that it
	 * printed.
	 */
	static String start(String... args) throws InterruptedException
	{
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(buffer, true);
		System.setOut(capture);
		// Error output goes to the same buffer, so messages on either stream are in the result.
		System.setErr(capture);
		try
		{
			Trizia.main(args);
			// Only runner threads alive at this moment are joined; their output lands in the
			// buffer before the streams are restored.
			for (Thread thread : Thread.getAllStackTraces().keySet())
			{
				if (thread.getName().startsWith("Starter "))
				{
					thread.join();
				}
			}
		}
		finally
		{
			// The real streams come back even when the start throws.
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString();
	}
}
