package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.lang.reflect.Field;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.jivesoftware.Spark;
import org.jivesoftware.spark.SparkManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new safe created and logged in through the plug-in's panes, the
 * issuer's voucher in its Overview, its tokens, logout, login data recovery and the automatic
 * logout. The steps build on each other, in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SafeJobsTest {
	private static Session s_Session;
	private static Safes.Safe s_Safe;

	@BeforeClass
	public static void start() throws Exception {
		s_Session = Session.start();
		Session.await(20, () -> Session.tabTitles().contains("Voucher-Safe Login"));
	}

	@AfterClass
	public static void stop() {
		s_Session.stop();
	}

	/** The confirmation lists the new safe's login data; Acknowledged returns to the login. */
	@Test
	public void a_createSafe() throws Exception {
		s_Safe = Safes.createSafe("carol7");
		assertTrue(s_Safe.vs, s_Safe.vs.startsWith("carol7") && s_Safe.vs.endsWith("@voucher-safe.localhost"));
	}

	/** A wrong PIN: the server's refusal is shown and the form can be used again. */
	@Test
	public void b_wrongPinRefused() throws Exception {
		String wrong = s_Safe.pin.startsWith("9") ? "1" + s_Safe.pin.substring(1) : "9" + s_Safe.pin.substring(1);
		Safes.enterLogin(s_Safe.vs, wrong);
		String msg = Safes.dialog("Error encountered");
		assertTrue(msg, msg.contains("no match using entered voucher safe number and PIN"));
		assertNotNull(Safes.titled("Voucher Safe Login (Step 1)"));
	}

	/**
	 * Log in with the issuer's voucher waiting; its pickup lacks tokens and buys
	 * a lot of 50 by itself; the Overview shows the balance left.
	 */
	@Test
	public void c_loginShowsVouchers() throws Exception {
		Safes.payInto(s_Session, s_Safe.vs, "GOLD", 2.5, "GRAMS");
		SwingUtilities.invokeAndWait(() -> UIManager.put("vouchTableDim", null)); // as in a program just started
		Safes.login(s_Safe);
		assertTrue(Session.tabTitles().contains("Voucher Safe Client"));
		Safes.overview();
		// 2.5 grams less the 50 tokens (0.001 g each) bought with the pickup
		assertNotNull(Safes.label("Balance: 2.4500 GAU"));
		Safes.click("Show Vouchers");
		Session.await(10, () -> Session.all(null, JTable.class,
				t -> t.isShowing() && t.getRowCount() == 1 && String.valueOf(t.getValueAt(0, 1)).startsWith("2.45")).size() == 1);
		// the first Overview's voucher table has the standard size
		Session.await(5, () -> Session.all(null, JTable.class, t -> t.isShowing() && t.getRowCount() == 1
				&& new Dimension(490, 240).equals(t.getPreferredScrollableViewportSize())).size() == 1);
	}

	/** Show Tokens opens a snapshot of the safe's tokens (the 49 left of the pickup's purchase). */
	@Test
	public void d_showTokens() throws Exception {
		s_Session.menu("Show Tokens");
		JTable tokens = Session.await(10, () -> {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				if (w.isShowing() && w instanceof JFrame
						&& ("Snapshot of Tokens in " + s_Safe.vs).equals(((JFrame) w).getTitle()))
					return Session.all(w, JTable.class, t -> true).get(0);
			}
			return null;
		});
		assertEquals(49, tokens.getRowCount());
		assertEquals("GOLD", String.valueOf(tokens.getValueAt(0, 2)));
	}

	/** Logout closes the pop-ups and brings back the login tab. */
	@Test
	public void e_logout() throws Exception {
		s_Session.menu("Logout");
		Session.await(20, () -> Session.tabTitles().equals(java.util.Arrays.asList("Voucher-Safe Login"))
				&& Safes.titled("Voucher Safe Login (Step 1)") != null);
		assertTrue(Session.all(null, JTable.class, t -> t.isShowing()).isEmpty());
		s_Session.menu("Show Tokens");
		assertEquals("You are not logged in to a voucher safe", Safes.dialog("Result Information"));
	}

	/** Wrong answers are refused; the right ones recover the login data. */
	@Test
	public void f_recoverLogin() throws Exception {
		Safes.click("Recover Login");
		Session.await(20, () -> Safes.titled("Voucher Safe Recovery (Step 2)"));
		recoveryAnswers("wrong answer");
		Safes.click("Submit");
		String msg = Safes.dialog("Error encountered");
		assertTrue(msg, msg.contains("incorrect recovery answers, or incorrect safe number"));
		recoveryAnswers(null);
		Safes.click("Submit");
		Session.await(20, () -> Safes.titled("Voucher Safe Recovery (Success)"));
		String shown = Session.await(5, () -> {
			for (JTextComponent t : Session.all(null, JTextComponent.class, t -> t.isShowing()))
				if (t.getText().contains("Your voucher safe number is:"))
					return t.getText();
			return null;
		});
		assertTrue(shown, shown.contains(s_Safe.vs) && shown.contains(s_Safe.pin)
				&& shown.contains(s_Safe.longPhrase) && shown.contains(s_Safe.passphrase));
		Safes.click("Acknowledged");
		Session.await(20, () -> Safes.titled("Voucher Safe Login (Step 1)"));
	}

	/**
	 * After longer inactivity than the preference allows, the plug-in's minute timer logs
	 * out and shows the login form saying why. Once the session is quiet, the idle minutes are
	 * simulated by moving the last activity back; the timer's task then runs as its timer runs it.
	 */
	@Test
	public void g_autoLogout() throws Exception {
		Safes.login(s_Safe);
		Safes.overview();
		Field plugins = Spark.class.getDeclaredField("s_Plugins");
		plugins.setAccessible(true);
		Runnable plugin = (Runnable) ((List<?>) plugins.get(null)).get(0);
		Object prefs = plugin.getClass().getMethod("getUserPreferences").invoke(plugin);
		int minutes = (Integer) prefs.getClass().getMethod("getInactivity").invoke(prefs);
		Object state = plugin.getClass().getMethod("getVsState").invoke(plugin);
		Field last = state.getClass().getDeclaredField("m_LastActivity");
		last.setAccessible(true);
		Session.await(30, () -> System.currentTimeMillis() - last.getLong(state) > 3000);
		last.setLong(state, System.currentTimeMillis() - (minutes * 60 + 5) * 1000L);
		new Thread(plugin).start();
		Session.await(30, () -> Safes.titled("Voucher Safe Login (Automatic Logout)"));
		assertNotNull(Safes.label("You were logged out automatically after " + minutes + " minutes of inactivity"));
		JTabbedPane tabs = SparkManager.getWorkspace().getWorkspacePane().getTabs();
		assertEquals("Voucher-Safe auto-logout", tabs.getToolTipTextAt(tabs.indexOfTab("Voucher-Safe Login")));
	}

	/** Types the safe number and the answers (the first one replaced when given) into the recovery form. */
	private static void recoveryAnswers(String firstAnswer) throws Exception {
		Session.await(5, () -> {
			int n = 0;
			for (JLabel l : Session.all(null, JLabel.class, l -> l.isShowing() && l.getLabelFor() instanceof JTextComponent)) {
				JTextComponent field = (JTextComponent) l.getLabelFor();
				if (l.getText().startsWith("@"))
					field.setText(s_Safe.vs.substring(0, s_Safe.vs.indexOf('@')));
				else {
					field.setText(n == 0 && firstAnswer != null ? firstAnswer : s_Safe.answers.get(n));
					n++;
				}
			}
			return n == 5;
		});
	}
}
