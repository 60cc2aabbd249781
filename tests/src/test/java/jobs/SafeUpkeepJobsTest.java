package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jivesoftware.Spark;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One safe holding the issuer's voucher: the gold prices, the
 * preferences, the spent-token file and the closing of the safe into a successor. The steps
 * build on each other, in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SafeUpkeepJobsTest {
	private static Session s_Session;
	private static Safes.Safe s_Safe;

	@BeforeClass
	public static void start() throws Exception {
		s_Session = Session.start();
		Session.await(20, () -> Session.tabTitles().contains("Voucher-Safe Login"));
		s_Safe = Safes.createSafe("erin5");
		Safes.payInto(s_Session, s_Safe.vs, "GOLD", 2.5, "GRAMS");
		Safes.login(s_Safe);
		Safes.overview();
	}

	@AfterClass
	public static void stop() {
		s_Session.stop();
	}

	/** Show Prices lists the OFS's prices per gram and per troy ounce. */
	@Test
	public void a_showPrices() throws Exception {
		s_Session.menu("Show Prices");
		Session.await(20, () -> Safes.label("Gold Market Spot Prices"));
		String table = Session.await(10, () -> {
			for (JEditorPane p : Session.all(null, JEditorPane.class, p -> p.isShowing()))
				if (p.getText().contains("US Dollar"))
					return p.getText();
			return null;
		});
		assertTrue(table, table.contains("62.5000") && table.contains("1943.9673") && table.contains("courtesy of"));
	}

	/**
	 * A lot size of 500 and the currency USD saved; the Overview shows the USD equivalent
	 * and the dialog, opened again, shows USD and the lot size reset to 50.
	 */
	@Test
	public void b_preferences() throws Exception {
		JDialog d = preferences();
		SwingUtilities.invokeAndWait(() -> {
			Session.all(d, JTextField.class, t -> true).get(0).setText("500");
			JComboBox<?> c = Session.all(d, JComboBox.class, x -> true).get(0);
			for (int i = 0; i < c.getItemCount(); i++)
				if (String.valueOf(c.getItemAt(i)).startsWith("USD - "))
					c.setSelectedIndex(i);
		});
		Safes.click("OK");
		Session.await(10, () -> !d.isShowing());
		Safes.click("Back to Overview");
		Session.await(20, () -> Safes.label("( 153.12 USD )"));
		JDialog again = preferences();
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("50", Session.all(again, JTextField.class, t -> true).get(0).getText());
			assertEquals("USD - US Dollar", Session.all(again, JComboBox.class, x -> true).get(0).getSelectedItem());
		});
		Safes.click("Cancel");
		Session.await(10, () -> !again.isShowing());
	}

	/** The token spent on storing the incoming voucher's receipt is in spentTokens.xml. */
	@Test
	public void c_spentTokenRecorded() throws Exception {
		List<String> lines = Files.readAllLines(new File(Spark.getLogDirectory(), "spentTokens.xml").toPath());
		assertEquals(lines.toString(), 1, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith(s_Safe.vs + "::<"));
	}

	/**
	 * Close Safe purges the spent tokens, has a successor created, shows the terms
	 * and, Agreed, the success; the successor then holds the value.
	 */
	@Test
	public void d_closeSafeIntoSuccessor() throws Exception {
		s_Session.menu("Close Safe");
		JTextComponent name = Session.await(30, () -> {
			if (Safes.titled("Creating a Successor Voucher Safe (Step 1)") == null)
				return null;
			List<JTextField> t = Session.all(null, JTextField.class, x -> x.isShowing() && x.isEditable());
			return t.isEmpty() ? null : t.get(0);
		});
		assertEquals("", new String(Files.readAllBytes(new File(Spark.getLogDirectory(), "spentTokens.xml").toPath())));
		SwingUtilities.invokeAndWait(() -> name.setText("frank6"));
		Safes.click("Continue");
		Safes.Safe next = new Safes.Safe();
		next.longPhrase = "Fr6x7k2q9w";
		next.passphrase = "frank six phrase";
		Session.await(60, () -> Safes.label("Please enter a PIN of "));
		SwingUtilities.invokeAndWait(() -> {
			for (JLabel l : Session.all(null, JLabel.class, l -> l.isShowing() && l.getLabelFor() instanceof JTextComponent)) {
				String t = l.getText();
				String value = "answer";
				if (t.startsWith("Please enter a PIN of "))
					next.pin = value = "1234567890".substring(0, Integer.parseInt(t.replaceAll("[^0-9]", "")));
				else if (t.startsWith("Confirm PIN"))
					value = next.pin;
				else if (t.contains("long-phrase"))
					value = next.longPhrase;
				else if (t.contains("passphrase"))
					value = next.passphrase;
				((JTextComponent) l.getLabelFor()).setText(value);
			}
		});
		Safes.click("Create");
		Session.await(60, () -> Safes.titled("Voucher Safe Login Creation (Confirmation)"));
		next.vs = Session.await(5, () -> {
			for (JTextComponent t : Session.all(null, JTextComponent.class, t -> t.isShowing()))
				if (t.getText().startsWith("Your voucher safe number is:"))
					return t.getText().split("\n")[0].replace("Your voucher safe number is:", "").trim();
			return null;
		});
		Safes.click("Acknowledged");
		Session.await(30, () -> Safes.titled("Voucher Safe Closure"));
		assertEquals(List.of("Close Voucher Safe"), Session.tabTitles());
		Safes.click("Agreed");
		Session.await(60, () -> Safes.titled("Voucher Safe Closure Succeeded"));
		Session.await(10, () -> {
			for (JTextComponent t : Session.all(null, JTextComponent.class, t -> t.isShowing()))
				if (t.getText().contains("Your safe closure succeeded.") && t.getWidth() > 0)
					return true;
			return false;
		});
		Safes.click("Acknowledged");
		Safes.login(next);
		Session.await(60, () -> Safes.label("Balance: 2.4500"));
	}

	/** Opens Spark's Preferences dialog and returns it. */
	private static JDialog preferences() throws Exception {
		JMenuItem prefs = Session.await(5, () -> (JMenuItem) s_Session.window.getMenuByName("Spark").getItem(0));
		SwingUtilities.invokeLater(prefs::doClick);
		return Session.await(10, () -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && "Preferences".equals(((JDialog) w).getTitle()))
					return (JDialog) w;
			return null;
		});
	}
}
