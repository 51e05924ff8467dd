/*
 * Discovers plugins from descriptor files in plugin directories and on the classpath, keeps the
 * highest version of each plugin id, loads the plugins with their dependencies, and then starts
 * runner extensions. The constructor stores the program arguments and runs init, which fills the
 * static maps of extension points and plugins that every other static method reads. Each plugin
 * registers its own extension points as it loads. Extensions are attached to points only after all
 * plugins have loaded, so an extension may target a point declared by any plugin. Argument lookups
 * need the constructor to have run first, because args starts out null.
 */
package de.bramezo.trizia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ExtensionManager 
{
	private static final Logger LOG = Logger.getLogger(ExtensionManager.class.getName());
	public static final String RUN_EXTENSION_POINT = "platform.runners";
	/**
	 * Keyed by point name; registering a second point under the same name replaces the first,
	 * along with the extensions already added to it.
	 */
	private static HashMap<String, ExtensionPoint> extensionPoints = new HashMap<String, ExtensionPoint>();
	private static List<ExtensionsListener> registryListeners = new ArrayList<ExtensionsListener>(5);
	/**
	 * A plugin is added only after its dependencies and extension points have been handled, so an
	 * entry here means loading has finished.
	 */
	private static HashMap<String, Plugin> plugins = new HashMap<String, Plugin>();
	/**
	 * Holds the ids whose loadPlugin call has started; nothing in this class removes them.
	 */
	private static HashSet<String> loading = new HashSet<String>();
	
	private static String[] args = null;
	
	public ExtensionManager(String[] args)
	{
		// args is static, so a second ExtensionManager replaces the arguments seen by every
		// caller.
		this.args = args;
		init();
	}
	
	void init()
	{
		try
		{
			ExtensionPoint root = new ExtensionPoint(null);
			// root and the runner point are registered before any plugin, so extensions with no
			// point attribute, and runner extensions, have somewhere to go.
			registerExtensionPoint("root", root);
			ExtensionPoint runners = new ExtensionPoint(null);
			registerExtensionPoint(RUN_EXTENSION_POINT, runners);
			Properties baseConfig = new Properties();
			// This default applies when the properties file is absent or does not set the key.
			baseConfig.setProperty("trizia.plugin.dirs", "plugins");
			File file = new File("config/baseconfig.properties");
			if(file.exists())
			{
				FileInputStream in = new FileInputStream(file);
				try
				{
					baseConfig.load(in);
				}
				finally
				{
					in.close();
				}
			}
			// The value is split on commas without trimming, so "plugins, extra" yields a
			// directory named " extra" with a leading space.
			String[] dirs = baseConfig.getProperty("trizia.plugin.dirs").split(",");
			HashMap<String, PluginDescriptor> foundPlugins = new HashMap<String, PluginDescriptor>();
			for (int i = 0; dirs != null && i < dirs.length; i++)
			{
				// Directories are scanned in the listed order; when two folders hold the same id
				// with equal versions, the one found first is kept and the later folder is
				// deleted.
				findPlugins(foundPlugins, new File(dirs[i]));
			}
			// Defaults to the classpath resource /config/plugin.xml, overridable with the
			// arguments "pluginurl <path>".
			String url = getArgumentValue("pluginurl", "/config/plugin.xml");
			loadFromURL(foundPlugins, url);
			Iterator<String> iter = foundPlugins.keySet().iterator();
			while(iter.hasNext())
			{
				String pluginid = iter.next();
				PluginDescriptor pd = foundPlugins.get(pluginid);
				loadPlugin(foundPlugins, pd);
			}

			// Extensions are attached here, after every plugin's extension points exist.
			for(Plugin plugin: plugins.values())
			{
				registerExtensions(plugin);
			}
		    	
			ExtensionPoint point = getExtensionPoint(ExtensionManager.RUN_EXTENSION_POINT);
			Iterator<Extension> runnerIter = point.getExtensions().iterator();
			while(runnerIter.hasNext())
			{
				Extension extension = runnerIter.next();
				startExtension(extension);
			}
		}
		catch (Exception ex)
		{
			// Any exception, such as a missing dependency or a non-numeric version, skips all
			// remaining steps, including starting the runners.
			ex.printStackTrace();
		}
	}

	/**
	 * Looks in each direct child of dir for a descriptor and merges it into foundPlugins by id.
	 * The losing copy's folder is deleted from disk.
	 */
	private static HashMap<String, PluginDescriptor> findPlugins(HashMap<String, PluginDescriptor> foundPlugins, File dir) throws ParserConfigurationException, IOException, SAXException
	{
		if(dir.exists())
		{
			File[] dirs = dir.listFiles();
			for (int i = 0; i < dirs.length; i++)
			{
				// pluginx.xml takes precedence over plugin.xml in the same folder.
				File pluginDescriptor = new File(dirs[i], "pluginx.xml");
				if(!pluginDescriptor.exists())
				{
					pluginDescriptor = new File(dirs[i], "plugin.xml");
				}
				if(pluginDescriptor.exists())
				{
					Document doc = Trizia.read(pluginDescriptor);
					Element pluginElement = doc.getDocumentElement();
					String id = pluginElement.getAttribute("id");
					if(id.equals("de.bramezo.trizia"))
					{
						continue;
					}
					String version = pluginElement.getAttribute("version");
					PluginDescriptor pd = new PluginDescriptor();
					pd.dir = dirs[i].toString();
					pd.version = version;
					pd.xml = doc;
					
					PluginDescriptor pde = foundPlugins.get(id);
					// A result above zero means pd is newer. For example, existing 1.2 against new
					// 1.10 gives 1, so the entry is replaced and the 1.2 folder is deleted.
					if(pde == null || compareVersions(pde.version, pd.version) > 0)
					{
						foundPlugins.put(id, pd);
						System.out.println("Found new Plugin, or Plugin with higher version: " + id + "; " + version);
						if(pde != null)
						{
							System.out.println("Deleting OLD Plugin. Version: " + id + "; " + pde.version + "; " + pde.dir);
							delete(new File(pde.dir), true);
						}
					}
					else if(pd != null)
					{
						// PD version is not higher than the currently known version
						// Delete its path
						System.out.println("Deleting OLD Plugin. Version: " + id + "; " + version + "; "+ pd.dir);
						delete(new File(pd.dir), true);
					}
				}
			}
			return foundPlugins;
		}
		return foundPlugins;
	}
	

	/**
	 * Returns 1 when version2 is higher, -1 when it is lower, and 0 when they are equal. For
	 * example, "1.2" against "1.2.0" gives 1. Any non-numeric part throws NumberFormatException.
	 */
	private static int compareVersions(String version, String version2)
	{
		int ret = 0;
		String[] s1 = version.split("\\.");
		String[] s2 = version2.split("\\.");
		int[] v1 = new int[s1.length];
		int[] v2 = new int[s2.length];
		for (int i = 0; i < v1.length; i++)
		{
			v1[i] = Integer.parseInt(s1[i]);
		}
		for (int i = 0; i < v2.length; i++)
		{
			v2[i] = Integer.parseInt(s2[i]);
		}
		// Only the shared prefix is compared part by part; when that prefix is equal, the version
		// with more parts counts as higher.
		int length = v1.length > v2.length ? v2.length : v1.length;
		for (int i = 0; i < length; i++)
		{
			if(v1[i] < v2[i])
			{
				ret = 1;
				break;
			}
			if(v1[i] > v2[i])
			{
				ret = -1;
				break;
			}
		}
		if(ret == 0 && v1.length != v2.length)
		{
			ret = (v1.length > v2.length ? -1 : 1);
		}
		return ret;
	}

	/**
	 * Reads one descriptor from the classpath and merges it by the same version rule as
	 * findPlugins.
	 */
	private static HashMap<String, PluginDescriptor> loadFromURL(HashMap<String, PluginDescriptor> foundPlugins, String surl) throws ParserConfigurationException, IOException, SAXException
	{
		URL url = ExtensionManager.class.getResource(surl);
		if(url != null)
		{
			Document doc = Trizia.read(url);
			Element pluginElement = doc.getDocumentElement();
			String id = pluginElement.getAttribute("id");
			String version = pluginElement.getAttribute("version");
			PluginDescriptor pd = new PluginDescriptor();
			pd.version = version;
			String tmp = url.toString();
			// The descriptor file name and its parent folder are removed. For example,
			// file:/app/classes/config/plugin.xml gives a dir of file:/app/classes.
			tmp = tmp.substring(0, tmp.lastIndexOf("/"));
			pd.dir = tmp.substring(0, tmp.lastIndexOf("/"));
			pd.xml = doc;
			
			PluginDescriptor pde = foundPlugins.get(id);
			if(pde == null || compareVersions(pde.version, pd.version) > 0)
			{
				foundPlugins.put(id, pd);
				System.out.println("Found new Plugin, or Plugin with higher version: " + id + "; " + version);
				if(pde != null)
				{
					System.out.println("Deleting OLD Plugin. Version: " + id + "; " + pde.version + "; " + pde.dir);
					delete(new File(pde.dir), true);
				}
			}
			else if(pd != null)
			{
				// PD version is not higher than the currently known version
				// Delete its path
				System.out.println("Deleting OLD Plugin. Version: " + id + "; " + version + "; "+ pd.dir);
				delete(new File(pd.dir), true);
			}
		}
		return foundPlugins;
	}

	/**
	 * Children are removed first because File.delete only removes empty directories. Missing paths
	 * return quietly, and the result of delete is ignored.
	 */
	private static void delete(File file, boolean rekursiv) throws IOException
	{
		if(!file.exists())
		{
			return;
		}
		if(file.isDirectory() && rekursiv)
		{
			String[] files = file.list();
			for (int i = 0; i < files.length; i++)
			{
				File f = new File(file, files[i]);
				delete(f, rekursiv);
			}
		}
		file.delete();
	}


	/**
	 * Recursively loads dependencies before the plugin itself is put into plugins. A plugin whose
	 * loading has begun is not entered again, so mutually dependent plugins both load.
	 */
	private static void loadPlugin(HashMap<String, PluginDescriptor> allplugins, PluginDescriptor pd) throws MalformedURLException
	{
		Element pluginElement = pd.xml.getDocumentElement();
		Plugin plugin = new Plugin(pluginElement);
		
		// URL-style dirs from loadFromURL contain ":/". A trailing "/" is added so the URL
		// resolves as a directory.
		if(pd.dir.contains(":/"))
		{
			plugin.setPath(new URL(pd.dir + "/"));
		}
		else
		{
			plugin.setPath(new File(pd.dir).toURI().toURL());
		}
		

		String id = pluginElement.getAttribute("id");
		System.out.println("ID: " + id + "; PATH: " + plugin.getPath());

		String version = pluginElement.getAttribute("version");
		
		// The Plugin built above is dropped when this id has already finished loading.
		if(plugins.get(id) != null)
		{
			//Already loaded
			return;
		}
		// Because the id is marked before its dependencies are walked, a dependency chain leading
		// back here is not re-entered. Such a dependency then passes the not-found check below
		// without being loaded yet.
		loading.add(id);

		// A class loader already registered for this id is reused; otherwise a new one is created
		// with this class's loader as parent.
		ExtensionClassLoader cl = ExtensionClassLoader.getClassLoader(id);
		if(cl == null)
		{
			cl = new ExtensionClassLoader(ExtensionManager.class.getClassLoader(), id);
		}
		if("true".equals(getArgumentValue("development", "false")) || "true".equals(System.getProperty("development", "false")))
		{
			// In development mode the plugin's build output directory is added to the classpath as well
			System.out.println("Development Mode aktive. Adding Plugins output path to the classpath: ../../" + id + "/out");
			cl.addClassPathElement("../../" + id + "/out");
		}
		plugin.setClassLoader(cl);

		System.out.println("Adding Classpath element: " + pd.dir);
		cl.addClassPathElement(pd.dir);
		// Each pathelement value is resolved relative to the plugin dir.
		List<Element> nodes = pluginElement.selectElements("classpath/pathelement");
		Iterator<Element> iter = nodes.iterator();
		while(iter.hasNext())
		{
			Element path = iter.next();
			String cpe = path.getAttribute("value");
			File f = new File(pd.dir, cpe);
			System.out.println("Adding Classpath element: " + f);
			cl.addClassPathElement(f.getPath());
		}

		System.out.println("Loading Plugin: " + id + " " + version);

		nodes = pluginElement.selectElements("dependencies/plugin");
		iter = nodes.iterator();
		while(iter.hasNext())
		{
			Element dplugin = iter.next();
			String did = dplugin.getAttribute("id");
			System.out.println("Plugin " + id + " requires plugin: " + did);
			Plugin dependency = plugins.get(did);
			if(dependency == null)
			{
				PluginDescriptor dpd = allplugins.get(did);
				if(dpd != null && !loading.contains(did))
				{
					loadPlugin(allplugins, dpd);
				}
			}
			else
			{
				System.out.println("Required Plugin already loaded: " + did);
			}
			dependency = plugins.get(did);
			// Thrown only when the dependency is neither loaded nor mid-load, for example when its
			// id appears in no scanned source. The exception ends init.
			if(dependency == null && !loading.contains(did))
			{
				throw new RuntimeException("Required Plugin is not found: " + did);
			}
		}
		registerExtensionPoints(plugin);
		System.out.println("Plugin loaded: " + id + "; version: " + version);
		plugins.put(id, plugin);
	}


	/**
	 * Finds the plugin by the id attribute on the root of the element's document; returns null if
	 * that plugin never loaded.
	 */
	public static Plugin getDeclaringPlugin(Element el)
    {
		String id = el.getOwnerDocument().getDocumentElement().getAttribute("id");
		return plugins.get(id);
    }


	public static Plugin getPlugin(String id)
    {
		return plugins.get(id);
    }

	public static void dump()
	{
		Iterator<String> iter = plugins.keySet().iterator();
		while(iter.hasNext())
		{
			System.out.println(iter.next());
		}
	}
	
	public static void addExtensionsListener(ExtensionsListener listener)
	{
		registryListeners.add(listener);
	}
	
	public static void registerExtensionPoint(String name, ExtensionPoint epoint)
	{
		extensionPoints.put(name, epoint);
	}
	
	public static void unregisterExtensionPoint(String name)
	{
		extensionPoints.remove(name);
	}

	/**
	 * Adds each extension element of the plugin to its named point. An extension naming an unknown
	 * point is logged and skipped.
	 */
	public static void registerExtensions(Plugin plugin) throws MalformedURLException
	{
		List<Element> nodes = plugin.getXml().selectElements("extension");
		Iterator<Element> iter = nodes.iterator();
		Extension extension = null;
		while(iter.hasNext())
		{
			Element eextension = iter.next();
			extension = new Extension(eextension);
			extension.setPlugin(plugin);
			String epoint = eextension.getAttribute("point");
			ExtensionPoint point = null;
			// Element.getAttribute returns null for an absent attribute.
			if(epoint == null)
			{
				epoint = "root";
			}
			LOG.fine("EXT POINT: " + epoint);
			point = extensionPoints.get(epoint);
			if(point == null)
			{
				LOG.warning("Undefined ExtensionPoint: " + epoint + " in plugin: " + plugin.getPath());
				continue;
			}
			point.addExtension(extension);
			ExtensionEvent evt = new ExtensionEvent(extension);
			// Listeners run synchronously in the order they were added. A listener added after
			// init never hears about extensions registered earlier.
			for (int i = 0; i < registryListeners.size(); i++)
			{
				ExtensionsListener l = registryListeners.get(i);
				l.extensionRegistered(evt);
			}
		}
	}
	
	/**
	 * An extension-point id that is already registered, including root or platform.runners, is
	 * overwritten.
	 */
	public static void registerExtensionPoints(Plugin plugin) throws MalformedURLException
	{
		List<Element> nodes = plugin.getXml().selectElements("extension-point");
		Iterator<Element> iter = nodes.iterator();
		ExtensionPoint extPoint = null;
		while(iter.hasNext())
		{
			Element eepoint = iter.next();
			extPoint = new ExtensionPoint(eepoint);
			String id = eepoint.getAttribute("id");
			extensionPoints.put(id, extPoint);
			LOG.fine("register extension point: " + id);
		}
	}

	/**
	 * Each runner is started on its own thread. The class is resolved with the class loader of the
	 * extension's plugin, which falls back to this class's loader.
	 */
	private void startExtension(Extension ext)
    {
	    String clazz = ext.getXml().getAttribute("runClass");
	    // The runClass must name a Runnable with a public no-argument constructor. A failure is
	    // printed, and the remaining runners still start.
	    if(clazz != null)
	    {
	    	try
            {
	            ClassLoader loader = ext.getPlugin().getClassLoader();
	            Class<?> cl = loader.loadClass(clazz);
	            Runnable runner = (Runnable) cl.newInstance();
				Thread t = new Thread(runner, "Starter " + clazz);
				t.start();
            }
            catch (Exception e)
            {
	            e.printStackTrace();
            }
	    }
    }
	public static ExtensionPoint getExtensionPoint(String extPoint)
    {
    	return extensionPoints.get(extPoint);
    }

	public static String[] getArguments()
	{
		return args;
	}
	
	/**
	 * Returns the element after the first occurrence of arg. For example, {"pluginurl", "/x.xml"}
	 * gives "/x.xml"; if arg is the last element, defaultValue is returned.
	 */
	public static String getArgumentValue(String arg, String defaultValue)
	{
		for (int i = 0; i < args.length; i++)
        {
			if(args[i].equals(arg) && i + 1 < args.length)
			{
				return args[i + 1];
			}
        }
		return defaultValue;
	}
	
	public static Enumeration<URL> getResourcesFromDir(String dir) throws IOException
	{
		return ExtensionClassLoader.getResourcesFromDir(dir);
	}


}
