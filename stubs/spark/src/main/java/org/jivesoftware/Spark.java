/*
 * Stand-in for the Spark XMPP client (the host program that loads this plug-in).
 * Spark is served by no package registry; this file carries only what the plug-in calls,
 * and a start that does Spark's part: main window, login, discovery, loading the plug-in.
 */
package org.jivesoftware;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.spark.SparkManager;
import org.jivesoftware.spark.plugin.Plugin;
import org.jivesoftware.spark.util.log.Log;

/**
 * The start. Settings come from the properties file named as the first argument
 * (default spark.properties): host, port, domain, user, password, plugins (a plug-in jar
 * or a folder of them) and logdir (default ~/.vsspark/logs).
 */
public final class Spark {
	private static File s_LogDirectory = new File(System.getProperty("user.home"), ".vsspark" + File.separator + "logs");
	private static final List<Plugin> s_Plugins = new ArrayList<Plugin>();

	private Spark() {
	}

	public static File getLogDirectory() {
		s_LogDirectory.mkdirs();
		return s_LogDirectory;
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		InputStream in = new FileInputStream(args.length > 0 ? args[0] : "spark.properties");
		try {
			settings.load(in);
		} finally {
			in.close();
		}
		start(settings);
	}

	/** Opens the main window, logs in, discovers the server's items and loads the plug-ins. */
	public static MainWindow start(Properties settings) throws Exception {
		if (settings.getProperty("logdir") != null) {
			s_LogDirectory = new File(settings.getProperty("logdir"));
		}
		final MainWindow window = new MainWindow("Spark");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				buildWindow(window);
			}
		});

		String domain = settings.getProperty("domain");
		XMPPConnection conn = new XMPPConnection(new ConnectionConfiguration(settings.getProperty("host", "localhost"),
				Integer.parseInt(settings.getProperty("port", "5222")), domain));
		conn.connect();
		conn.login(settings.getProperty("user"), settings.getProperty("password"), "Spark");
		DiscoverItems items = ServiceDiscoveryManager.getInstanceFor(conn).discoverItems(domain);
		SparkManager.setSession(conn, items, window);
		window.setTitle("Spark - " + conn.getUser());

		for (File jar : pluginJars(new File(settings.getProperty("plugins", "plugins")))) {
			Plugin plugin = loadPlugin(jar);
			s_Plugins.add(plugin);
			plugin.initialize();
		}
		return window;
	}

	private static void buildWindow(final MainWindow window) {
		JMenu file = new JMenu("Spark");
		JMenuItem prefs = new JMenuItem("Preferences");
		prefs.addActionListener(e -> SparkManager.getPreferenceManager().showPreferences(window));
		JMenuItem exit = new JMenuItem("Exit");
		exit.addActionListener(e -> exit(window));
		file.add(prefs);
		file.add(exit);
		window.getJMenuBar().add(file);
		window.getJMenuBar().add(new JMenu("Help"));
		window.getContentPane().add(SparkManager.getWorkspace().getWorkspacePane(), BorderLayout.CENTER);
		window.setDefaultCloseOperation(MainWindow.DO_NOTHING_ON_CLOSE);
		window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit(window);
			}
		});
		window.setSize(900, 700);
		window.setVisible(true);
	}

	/** Shuts the plug-ins down, logs out and ends the program. */
	static void exit(MainWindow window) {
		shutdown();
		window.dispose();
		System.exit(0);
	}

	/** Calls shutdown() on each plug-in that allows it, then closes the login connection. */
	public static void shutdown() {
		for (Plugin p : s_Plugins) {
			if (p.canShutDown()) {
				p.shutdown();
			}
		}
		s_Plugins.clear();
		SparkManager.getPreferenceManager().shutdown();
		XMPPConnection conn = SparkManager.getConnection();
		if (conn != null && conn.isConnected()) {
			conn.disconnect();
		}
	}

	private static List<File> pluginJars(File place) {
		List<File> jars = new ArrayList<File>();
		if (place.isDirectory()) {
			File[] all = place.listFiles();
			for (File f : all == null ? new File[0] : all) {
				if (f.getName().endsWith(".jar")) {
					jars.add(f);
				}
			}
		} else if (place.isFile()) {
			jars.add(place);
		} else {
			Log.error("No plug-in at " + place.getAbsolutePath());
		}
		return jars;
	}

	/** Creates the class that the jar's plugin.xml names, loaded from that jar. */
	private static Plugin loadPlugin(File jar) throws Exception {
		String className;
		JarFile jf = new JarFile(jar);
		try {
			ZipEntry entry = jf.getEntry("plugin.xml");
			if (entry == null) {
				throw new IllegalArgumentException("No plugin.xml in " + jar);
			}
			Document doc = new SAXReader().read(jf.getInputStream(entry));
			className = doc.getRootElement().elementTextTrim("class");
		} finally {
			jf.close();
		}
		ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Spark.class.getClassLoader());
		return (Plugin) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
	}

}
