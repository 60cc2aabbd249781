package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.jivesoftware.MainWindow;
import org.jivesoftware.Spark;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.server.StandInServer;

/**
 * The plug-in starts inside Spark, finds the voucher-safe services and offers its login and
 * menus, or offers nothing where the server lacks them; the tutorials from the Help menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	private static Session s_Session;

	@BeforeClass
	public static void start() throws Exception {
		s_Session = Session.start();
	}

	@AfterClass
	public static void stop() {
		if (s_Session != null)
			s_Session.stop();
	}

	@Test
	public void a_loginTabAndMenusAppear() throws Exception {
		Session.await(20, () -> Session.tabTitles().contains("Voucher-Safe Login"));
		JMenu menu = Session.await(5, () -> s_Session.window.getMenuByName("Voucher-Safe "));
		assertEquals("Show Prices", menu.getItem(0).getText());
		assertNotNull(Session.await(5, () -> tutorialsItem(s_Session.window) != null));
	}

	/** The tutorials: no browser here, so the pop-up "VSC Tutorials" shows the address. */
	@Test
	public void b_tutorialsFromHelpMenu() throws Exception {
		JMenuItem item = Session.await(5, () -> tutorialsItem(s_Session.window));
		SwingUtilities.invokeLater(item::doClick);
		JFrame pop = Session.await(10, () -> {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && "VSC Tutorials".equals(f.getTitle()))
					return (JFrame) f;
			return null;
		});
		String text = Session.all(pop, JEditorPane.class, p -> true).get(0).getText();
		assertTrue(text, text.contains("http://www.tutorials-site.example"));
		SwingUtilities.invokeAndWait(pop::dispose);
	}

	/** The start on a server whose disco#items lack the VP and SDS components: no tab, no menu. */
	@Test
	public void c_serverWithoutVoucherSafeServices() throws Exception {
		Properties settings = Session.serverSettings();
		settings.setProperty("roles", "standin.server.PKSRole,standin.server.DHTRole");
		StandInServer bare = StandInServer.withRoles(settings);
		bare.start();
		try {
			s_Session.stop();
			s_Session = null;
			MainWindow window = startAsBob(settings, Files.createTempDirectory("vsspark").resolve("logs"));
			SwingUtilities.invokeAndWait(() -> { });
			assertNull(window.getMenuByName("Voucher-Safe "));
			assertNull(tutorialsItem(window));
			Spark.shutdown();
		} finally {
			bare.stop();
		}
	}

	/**
	 * The start with a spentTokens.xml whose line was cut short: the plug-in stops its start, and
	 * Spark's exit then shuts it down without an error.
	 */
	@Test
	public void d_spentTokensFileCutShort() throws Exception {
		Properties settings = Session.serverSettings();
		StandInServer server = StandInServer.withRoles(settings);
		server.start();
		try {
			Path logs = Files.createDirectories(Files.createTempDirectory("vsspark").resolve("logs"));
			Files.write(logs.resolve("spentTokens.xml"), "bob-1234@localhost\n".getBytes());
			MainWindow window = startAsBob(settings, logs);
			SwingUtilities.invokeAndWait(() -> { });
			assertNull(window.getMenuByName("Voucher-Safe "));
			Spark.shutdown();
		} finally {
			server.stop();
		}
	}

	/** Starts the Spark stand-in as bob against the server of these settings, keeping its logs in logs. */
	private static MainWindow startAsBob(Properties settings, Path logs) throws Exception {
		Properties spark = new Properties();
		for (String key : new String[] { "host", "port", "domain" })
			spark.setProperty(key, settings.getProperty(key));
		spark.setProperty("user", "bob");
		spark.setProperty("password", "bob-pw");
		spark.setProperty("plugins", System.getProperty("plugin.jar"));
		spark.setProperty("logdir", logs.toString());
		return Spark.start(spark);
	}

	private static JMenuItem tutorialsItem(MainWindow window) {
		for (JMenuItem i : Session.all(window.getMenuByName("Help").getPopupMenu(), JMenuItem.class,
				i -> "Voucher-Safe Tutorials".equals(i.getText())))
			return i;
		return null;
	}
}
