package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.swing.JMenu;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: the plug-in starts inside Spark, finds the voucher-safe services and offers its login and menus. */
public class StartTest {
	private static Session s_Session;

	@BeforeClass
	public static void start() throws Exception {
		s_Session = Session.start();
	}

	@AfterClass
	public static void stop() {
		s_Session.stop();
	}

	@Test
	public void loginTabAndMenusAppear() throws Exception {
		Session.await(20, () -> Session.tabTitles().contains("Voucher-Safe Login"));
		JMenu menu = Session.await(5, () -> s_Session.window.getMenuByName("Voucher-Safe "));
		assertEquals("Show Prices", menu.getItem(0).getText());
		assertNotNull(Session.await(5, () -> Session.all(s_Session.window.getMenuByName("Help").getPopupMenu(),
				javax.swing.JMenuItem.class, i -> "Voucher-Safe Tutorials".equals(i.getText())).size() == 1));
	}
}
