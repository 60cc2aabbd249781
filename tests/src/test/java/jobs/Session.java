package jobs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.jivesoftware.MainWindow;
import org.jivesoftware.Spark;
import org.jivesoftware.spark.SparkManager;

import standin.server.StandInServer;

/**
 * The program as a user starts it: the server stand-in with its roles, then the Spark stand-in,
 * which logs in and loads the plug-in jar. Panes are driven through their own buttons.
 */
public final class Session {
	public final StandInServer server;
	public final MainWindow window;
	/** The server stand-in's settings, read as it runs (a step may change one). */
	public final Properties settings;

	private Session(StandInServer server, MainWindow window, Properties settings) {
		this.server = server;
		this.window = window;
		this.settings = settings;
	}

	/** Starts the server stand-in on a free loopback port and logs alice in through the Spark stand-in. */
	public static Session start() throws Exception {
		Properties settings = serverSettings();
		StandInServer server = StandInServer.withRoles(settings);
		server.start();
		Properties spark = new Properties();
		spark.setProperty("host", settings.getProperty("host"));
		spark.setProperty("port", settings.getProperty("port"));
		spark.setProperty("domain", settings.getProperty("domain"));
		spark.setProperty("user", "alice");
		spark.setProperty("password", "alice-pw");
		spark.setProperty("plugins", System.getProperty("plugin.jar"));
		spark.setProperty("logdir", Files.createTempDirectory("vsspark").resolve("logs").toString());
		return new Session(server, Spark.start(spark), settings);
	}

	/** @return the server stand-in's settings, with a free loopback port */
	public static Properties serverSettings() throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("server.settings"))) {
			settings.load(in);
		}
		try (ServerSocket free = new ServerSocket(0)) {
			settings.setProperty("port", Integer.toString(free.getLocalPort()));
		}
		return settings;
	}

	/** Waits up to the given seconds for a value that is not null and not false. */
	public static <T> T await(int seconds, Callable<T> probe) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			AtomicReference<T> got = new AtomicReference<T>();
			AtomicReference<Exception> failed = new AtomicReference<Exception>();
			SwingUtilities.invokeAndWait(() -> {
				try {
					got.set(probe.call());
				} catch (Exception e) {
					failed.set(e);
				}
			});
			T value = got.get();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			if (System.currentTimeMillis() > end) {
				// the failure tells what the screen showed instead
				StringBuilder shown = new StringBuilder();
				SwingUtilities.invokeAndWait(() -> all(null, JComponent.class, c -> c.isShowing()).forEach(c -> shown.append(
						c instanceof JLabel ? " | " + ((JLabel) c).getText() : c instanceof AbstractButton ? " | [" + ((AbstractButton) c).getText() + "]" : "")));
				throw new AssertionError("not seen in " + seconds + " s; showing" + shown, failed.get());
			}
			Thread.sleep(200);
		}
	}

	/** The components of a type below a container (and in every open window when it is null). */
	public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> which) {
		List<T> found = new ArrayList<T>();
		if (root == null) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing()) {
					found.addAll(all(w, type, which));
				}
			}
			return found;
		}
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && which.test(type.cast(c))) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(all((Container) c, type, which));
			}
		}
		return found;
	}

	/** The first showing button, menu item or check box with this text, in any window. */
	public static AbstractButton button(String text) {
		List<AbstractButton> b = all(null, AbstractButton.class, x -> text.equals(x.getText()) && x.isShowing());
		return b.isEmpty() ? null : b.get(0);
	}

	/** Presses an item of the plug-in's "Voucher-Safe " menu (waits until it is there). */
	public void menu(String item) throws Exception {
		JMenuItem found = await(5, () -> {
			for (JMenuItem i : all(window.getMenuByName("Voucher-Safe ").getPopupMenu(), JMenuItem.class,
					i -> item.equals(i.getText())))
				return i;
			return null;
		});
		SwingUtilities.invokeLater(found::doClick);
	}

	/** The titles of the workspace's tabs. */
	public static List<String> tabTitles() {
		JTabbedPane tabs = SparkManager.getWorkspace().getWorkspacePane().getTabs();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			titles.add(tabs.getTitleAt(i));
		}
		return titles;
	}

	/** Ends the plug-in, the login and the server. */
	public void stop() {
		Spark.shutdown();
		server.stop();
	}
}
