/*
 * Loads classes, resources and native libraries from a list of directories and jar files, and lets
 * every loader registered under a plugin ID reach what the others can load. Class and most
 * resource lookups search this loader's own path items in order, then each other registered loader
 * in ascending plugin-ID order, and only then the parent, the reverse of the usual parent-first
 * order. The static registry is shared by all instances and filled only by the plugin-ID
 * constructor; opened jars are cached per path item in jarFiles. Class definition runs under a
 * per-name lock, so concurrent loads of one class define it once.
 */
package de.bramezo.trizia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListMap;

public class ExtensionClassLoader extends ClassLoader
{
    /**
     * Searched in array order; an item ending in .jar or starting with jar: is treated as an
     * archive, anything else as a directory.
     */
    private String[] pathItems;
    /**
     * Shared by all instances; the skip-list map keeps plugin IDs sorted, so cross-loader searches
     * visit loaders in ID order, and iterating it does not fail while other loaders register.
     */
    private static Map<String, ExtensionClassLoader> classLoaders = new ConcurrentSkipListMap<String, ExtensionClassLoader>();
    private String pluginID;
    private Map<String, JarCacheObject> jarFiles = new HashMap<String, JarCacheObject>();

    static
    {
        // The JVM then takes no lock on a loader, and getClassLoadingLock gives one lock per name.
        registerAsParallelCapable();
    }

    public static ExtensionClassLoader getClassLoader(String pluginID)
    {
        return classLoaders.get(pluginID);
    }
    
    public ExtensionClassLoader(ClassLoader loader, String[] pathItems)
    {
        super(loader);
        this.pathItems = pathItems;
    }
    
    public ExtensionClassLoader(ClassLoader loader)
    {
        super(loader);
        pathItems = new String[0];
    }
    
    /**
     * Only this constructor adds the loader to the shared registry; a later loader with the same
     * ID replaces it there.
     */
    public ExtensionClassLoader(ClassLoader parent, String pluginID)
    {
        super(parent);
        classLoaders.put(pluginID, this);
        this.pluginID = pluginID;
        pathItems = new String[0];
    }
    
    public String getPluginID()
    {
        return pluginID;
    }

    public String toString()
    {
        return getClass().getName() + " Plugin:" + pluginID;
    }

    /**
     * A class found on another registered loader's path is defined by that loader, not this one,
     * so it belongs to that loader's namespace. Any name ending with this class's simple name
     * skips the plugin paths and goes straight to the parent.
     */
    public Class<?> loadClass(String name) throws ClassNotFoundException
    {
        Class<?> clazz = findLoadedClass(name);
        if (clazz != null)
            return clazz;
        if(!name.endsWith(ExtensionClassLoader.class.getSimpleName()))
        {
            clazz = loadClassInternal(name);
            if (clazz == null)
            {
                Collection<ExtensionClassLoader> classLoaderList = classLoaders.values();
                for(ExtensionClassLoader loader : classLoaderList)
                {
                    if(loader != this)
                    {
                        clazz = loader.loadClassInternal(name);
                        if(clazz != null)
                            break;
                    }
                }
            }
        }
        if(clazz == null)
            clazz = getParent().loadClass(name);
        return clazz;
    }

    /**
     * Returns null rather than throwing when no path item holds the class file, which lets
     * loadClass move on to other loaders. The second findLoadedClass inside the per-name lock
     * keeps two threads from defining the same class twice.
     */
    public Class<?> loadClassInternal(String name) throws ClassNotFoundException
    {
        Class<?> clazz = findLoadedClass(name);
        if (clazz != null)
            return clazz;
        try
        {
            synchronized(getClassLoadingLock(name))
            {
                clazz = findLoadedClass(name);
                if (clazz != null)
                    return clazz;
                // For example a.b.Foo becomes a/b/Foo.class, the layout used in both directories
                // and jars.
                String cname = name.replace('.', '/') + ".class";
                Resource resource = findResourceInternal(cname);
                if (resource != null)
                {
                    InputStream in = resource.getInputStream();
                    if (in != null)
                    {
                        byte[] data;
                        try
                        {
                            data = readAll(in);
                        }
                        finally
                        {
                            in.close();
                        }
                        // Classes in the default package have no dot and get no package
                        // definition.
                        int i = name.lastIndexOf('.');
                        if(i != -1)
                        {
                            // Define the package before defining the class, if it does not exist yet
                            String pack = name.substring(0, i);
                            Package pkg = getPackage(pack);
                            if(pkg == null)
                            {
                                try
                                {
                                    definePackage(pack, null, null, null, null, null, null, null);
                                }
                                catch (IllegalArgumentException ex)
                                {
                                    // Another thread defined the package first.
                                }
                            }
                        }
                        clazz = defineClass(name, data, 0, data.length);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Checked and runtime failures are wrapped here; errors such as ClassFormatError from
            // defineClass are not Exceptions and pass through unchanged.
            throw new ClassNotFoundException(name, ex);
        }
        return clazz;
    }

    /**
     * findResource already covers the other registered loaders, so the parent is asked only when
     * no plugin path has the name.
     */
    public URL getResource(String name)
    {
        URL resource = findResource(name);
        if (resource == null)
        {
            resource = getParent().getResource(name);
        }
        return resource;
    }

    /**
     * Searches this loader's paths and then the other registered loaders; the parent is not
     * consulted. An IOException while searching or opening ends the search with null.
     */
    public InputStream getResourceAsStream(String name)
    {
        InputStream in = null;
        try 
        {
            in = getResourceAsStreamInternal(name);
            if(in == null)
            {
                Collection<ExtensionClassLoader> classLoaderList = classLoaders.values();
                for(ExtensionClassLoader loader : classLoaderList)
                {
                    if(loader != this)
                    {
                        in = loader.getResourceAsStreamInternal(name);
                        if(in != null)
                            break;
                    }
                }
            }
        }
        catch (IOException e)
        {
        }
        return in;
    }
    
    private InputStream getResourceAsStreamInternal(String name) throws IOException
    {
        InputStream in = null;
        Resource resource = findResourceInternal(name);
        if (resource != null)
        {
            in = resource.getInputStream();
        }
        return in;
    }

    /**
     * Results come either from the plugin loaders or from the parent, never both: the parent is
     * asked only when no plugin path has the name.
     */
    public Enumeration<URL> getResources(String name) throws IOException
    {
        Enumeration<URL> resources = findResources(name, false);
        if (resources == null || !resources.hasMoreElements())
        {
            resources = getParent().getResources(name);
        }
        return resources;
    }
    
    private Enumeration<URL> getResourcesFromDirInternal(String name) throws IOException
    {
        Enumeration<URL> resources = findResources(name, true);
        if (resources == null || !resources.hasMoreElements())
        {
            resources = getParent().getResources(name);
        }
        return resources;
    }
    
    /**
     * Uses the registered loader with the lowest plugin ID; since findResources searches all
     * registered loaders anyway, the choice affects only result order and which parent is the
     * fallback. With no loader registered, next() throws NoSuchElementException.
     */
    public static Enumeration<URL> getResourcesFromDir(String name) throws IOException
    {
        ExtensionClassLoader classLoader = classLoaders.values().iterator().next();
        return classLoader.getResourcesFromDirInternal(name);
    }
    
    /**
     * Collects every match from this loader first and then from each other loader, with no early
     * stop, so the same file on several path items appears once per item. With subResources set,
     * each matching directory contributes its entries instead of itself.
     */
    protected Enumeration<URL> findResources(String name, boolean subResources) throws IOException
    {
        Vector<URL> resources = new Vector<URL>();
        List<Resource> res = findResourcesInternal(name, false, subResources);
        Collection<ExtensionClassLoader> classLoaderList = classLoaders.values();
        for(ExtensionClassLoader loader : classLoaderList)
        {
            if(loader != this)
            {
                List<Resource> r = loader.findResourcesInternal(name, false, subResources);
                res.addAll(r);
            }
        }
        for (Resource r : res)
        {
            resources.add(r.getURL());
        }
        return resources.elements();
    }

    /**
     * Returns the first match on this loader's paths, else the first from another loader in ID
     * order; an IOException yields null.
     */
    protected URL findResource(String name)
    {
        URL url = null;
        try
        {
            Resource resource = findResourceInternal(name);
            if(resource == null)
            {
                Collection<ExtensionClassLoader> classLoaderList = classLoaders.values();
                for(ExtensionClassLoader loader : classLoaderList)
                {
                    if(loader != this)
                    {
                        resource = loader.findResourceInternal(name);
                        if(resource != null)
                        {
                            url = resource.getURL();
                            break;
                        }
                    }
                }
            }
            else
            {
                url = resource.getURL();
            }
        }
        catch (IOException e)
        {
        }
        return url;
    }

    private Resource findResourceInternal(String fileName) throws IOException
    {
        List<Resource> resources = findResourcesInternal(fileName, true, false);
        if (resources.size() > 0)
            return resources.get(0);
        return null;
    }

    private List<Resource> findResourcesInternal(String fileName, boolean breakAfterMatch, boolean subResources) throws IOException
    {
        File path = null;
        List<Resource> resources = new ArrayList<Resource>();
        if (fileName == null)
            return resources;

        for (int i = 0; i < pathItems.length; i++)
        {
            if (!pathItems[i].endsWith(".jar") && !pathItems[i].startsWith("jar:"))
            {
                path = new File(pathItems[i], fileName);
                if (path.exists())
                {
                    // Directory listing applies only to directory items; the jar branch below
                    // always adds the entry itself, and breakAfterMatch does not stop the loop in
                    // this case.
                    if(subResources)
                    {
                        File[] files = path.listFiles();
                        for(int x = 0; x < files.length; x++)
                        {
                            FileResource resource = new FileResource(files[x]);
                            resources.add(resource);
                        }
                    }
                    else
                    {
                        FileResource resource = new FileResource(path);
                        resources.add(resource);
                        if (breakAfterMatch)
                            return resources;
                    }
                }
            }
            else
            {
                // A jar is opened and cached on its first lookup; a jar file that does not exist
                // is not cached, so it is checked again on later lookups.
                synchronized (jarFiles)
                {
                    JarCacheObject jcacheobject = jarFiles.get(pathItems[i]);
                    if (jcacheobject == null)
                    {
                        File file = new File(pathItems[i]);

                        if (file.exists())
                        {
                            jcacheobject = new JarCacheObject(file);
                            jarFiles.put(pathItems[i], jcacheobject);
                        }
                    }
                    if (jcacheobject != null)
                    {
                        Set<String> packages = jcacheobject.getPackages();
                        boolean packageIncluded = false;
                        // The package index lets a lookup skip jars that cannot hold the name: for
                        // com/x/Foo.class the prefix com/x/ must be listed. A name with no slash,
                        // or only a leading one, is always looked up in the jar.
                        if (packages.contains(fileName))
                        {
                            packageIncluded = true;
                        }
                        else
                        {
                            int index = fileName.lastIndexOf('/');
                            if (index > 0)
                            {
                                String p = fileName.substring(0, index + 1);
                                packageIncluded = packages.contains(p);
                            }
                            else
                            {
                                packageIncluded = true;
                            }
                        }
                        if (packageIncluded)
                        {
                            JarFileResource resource = jcacheobject.getResource(fileName);
                            if(resource != null)
                            {
                                resources.add(resource);
                                if (breakAfterMatch)
                                    return resources;
                            }
                        }
                    }
                }
            }
        }
        return resources;
    }

    public static URL createFileURL(String filename) throws IOException, MalformedURLException
    {
        return createFileURL(new File(filename));
    }

    public static URL createFileURL(File file) throws IOException, MalformedURLException
    {
        String filename = file.getCanonicalPath();
        filename = filename.replace('\\', '/');
        String base = "file:///";
        if (filename.startsWith("/"))
        {
            base += filename.substring(1);
        }
        else
        {
            base += filename;
        }
        if (file.isDirectory())
            base += "/";
        base = base.replace(" ", "%20");

        return new URL(base);
    }

    /**
     * Starts with a 100000-byte buffer, doubles it whenever it is full, then trims to the bytes
     * read: a 250000-byte stream grows the buffer to 200000 and then 400000 before it is cut to
     * 250000. The stream is read to its end but not closed here.
     */
    public static byte[] readAll(InputStream in) throws IOException
    {
        int length = 100000;
        if (length <= 0)
            length = 1;

        byte[] buffer = new byte[length];
        int count = in.read(buffer, 0, length);
        int pos = 0;
        while (count != -1)
        {
            pos += count;
            if (pos == length)
            {
                length *= 2; // double the size
                buffer = (byte[]) resizeArray(buffer, length);
            }
            count = in.read(buffer, pos, length - pos);
        }

        buffer = (byte[]) resizeArray(buffer, pos);

        return buffer;
    }

    public void addClassPathElement(String path)
    {
        pathItems = (String[]) resizeArray(pathItems, pathItems.length + 1);
        pathItems[pathItems.length - 1] = path;
    }

    /**
     * Copies as many elements as fit, so shrinking truncates and growing pads with the component
     * type's default values; works for primitive and object arrays alike.
     */
    public static Object resizeArray(Object array, int newSize)
    {
        Class<?> type = array.getClass().getComponentType();
        Object tmp = Array.newInstance(type, newSize);
        int length = Array.getLength(array) < newSize ? Array.getLength(array) : newSize;
        System.arraycopy(array, 0, tmp, 0, length);

        return tmp;
    }

    /**
     * Library names are mapped for the platform, as foo to libfoo.so on Linux or foo.dll on
     * Windows. The loop does not stop at a hit, so the last matching directory wins; null lets the
     * JVM search its usual library path.
     */
    protected String findLibrary(String libname)
    {
        String systemLibraryName = System.mapLibraryName(libname);
        File file = null;
        for (int i = 0; i < pathItems.length; i++)
        {
            if (!pathItems[i].endsWith(".jar"))
            {
                File path = new File(pathItems[i], systemLibraryName);
                if (path.exists())
                    file = path;
            }
        }
        if (file != null)
            return file.getAbsolutePath();
        else
            return null;
    }
}
