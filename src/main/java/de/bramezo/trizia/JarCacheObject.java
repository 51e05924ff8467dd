/*
 * Wraps one jar file, opening it lazily on first use and then keeping the JarFile open for later
 * lookups. getPackages builds the set of directory prefixes once and caches it.
 */
package de.bramezo.trizia;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class JarCacheObject
{
	/**
	 * Set at creation and refreshed only by getResource, not by getPackages.
	 */
	public long lastAccessTime = System.currentTimeMillis();
	public File file;
	private JarFile jarFile;
	private Set<String> packages;

	public JarCacheObject(File file)
	{
		this.file = file;
	}

	/**
	 * Returns null when the jar has no entry with exactly this name.
	 */
	public JarFileResource getResource(String fileName) throws IOException
	{
		JarFile jfile = getJarFile();
        JarEntry entry = jfile.getJarEntry(fileName);
        lastAccessTime = System.currentTimeMillis();
        if(entry != null)
        {
        	return new JarFileResource(file, jfile, entry, fileName);
        }
        return null;
	}

	public Set<String> getPackages() throws IOException
	{
		if(packages == null)
		{
			packages = new HashSet<String>();
			JarFile jfile = getJarFile();
            Enumeration<JarEntry> en = jfile.entries();
            while(en.hasMoreElements())
            {
                JarEntry entry = en.nextElement();
                if(entry.isDirectory())
                {
                        // Directory entries are added as stored, with backslashes turned into
                        // slashes.
                        packages.add(entry.getName().replace('\\', '/'));
                }
                else
                {
                        String name = entry.getName().replace('\\', '/');
                        int lastIndex = name.lastIndexOf('/');
                        if(lastIndex >= 0)
                        {
                        	// For example, "com/x/A.class" adds "com/x/". Top-level entries
                        	// without a slash add nothing.
                        	name = name.substring(0, lastIndex + 1);
                        	packages.add(name);
                        }
                }
            }
		}
        
    	return packages;

	}

	public JarFile getJarFile() throws IOException
	{
		if(jarFile == null)
		{
			jarFile = new JarFile(file);
		}
		return jarFile;
	}


}
