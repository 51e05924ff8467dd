package de.bramezo.trizia;

/**
 * Runner of the test classpath descriptor (config/plugin.xml): a runner class that lies on the
 * classpath, not in a plugin folder.
 */
public class ClasspathRunner implements Runnable
{
	/**
	 * StartTest looks for this exact line in the captured output.
	 */
	public void run()
	{
		System.out.println("ClasspathRunner ran");
	}
}
