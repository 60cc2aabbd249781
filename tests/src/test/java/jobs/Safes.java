package jobs;

import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import standin.server.IssuerConsole;

/**
 * Steps through the plug-in's panes as a user takes them: create a safe from the login tab,
 * log it in, and have the issuer pay vouchers into it. Fields are found by their labels,
 * buttons by their text, and screens by the titles of their borders.
 */
public final class Safes {
	/** What the creation confirmation shows: the login data of a new safe. */
	public static final class Safe {
		public String vs;
		public String pin;
		public String longPhrase;
		public String passphrase;
		public final List<String> answers = new ArrayList<String>();
	}

	private Safes() {
	}

	/**
	 * Creates a safe: login tab "New Safe", the prefix (step 1), "Continue", the form of step 2
	 * (PIN of the length asked, long-phrase, passphrase, five answers), "Create", and
	 * "Acknowledged" on the confirmation, which returns to the login tab.
	 *
	 * @param prefix the identifying name typed in step 1 (3-24 letters or digits)
	 */
	public static Safe createSafe(String prefix) throws Exception {
		click("New Safe");
		JComponent step1 = Session.await(20, () -> titled("Voucher Safe Login Creation (Step 1)"));
		Session.await(10, () -> {
			for (JTextComponent t : Session.all(step1, JTextComponent.class, t -> t.isShowing() && t.isEditable())) {
				t.setText(prefix);
				return true;
			}
			return false;
		});
		click("Continue");
		Session.await(60, () -> Session.button("Create"));
		Safe safe = new Safe();
		safe.longPhrase = "Lp" + prefix.substring(0, 1) + "x7k2q9w";
		safe.passphrase = "pass " + prefix + " phrase";
		Session.await(5, () -> {
			for (JLabel l : Session.all(null, JLabel.class, l -> l.isShowing() && l.getLabelFor() instanceof JTextComponent)) {
				String t = l.getText();
				String value;
				if (t.startsWith("Please enter a PIN of ")) {
					int n = Integer.parseInt(t.replaceAll("[^0-9]", ""));
					safe.pin = "1234567890123456".substring(0, n);
					value = safe.pin;
				} else if (t.startsWith("Confirm PIN")) {
					value = safe.pin;
				} else if (t.contains("long-phrase")) {
					value = safe.longPhrase;
				} else if (t.contains("passphrase")) {
					value = safe.passphrase;
				} else {
					value = "answer " + (safe.answers.size() + 1);
					safe.answers.add(value);
				}
				((JTextComponent) l.getLabelFor()).setText(value);
			}
			return true;
		});
		click("Create");
		Session.await(60, () -> titled("Voucher Safe Login Creation (Confirmation)"));
		String shown = Session.await(5, () -> {
			for (JTextComponent t : Session.all(null, JTextComponent.class, t -> t.isShowing())) {
				if (t.getText().startsWith("Your voucher safe number is:"))
					return t.getText();
			}
			return null;
		});
		safe.vs = shown.split("\n")[0].replace("Your voucher safe number is:", "").trim();
		assertTrue(shown, shown.contains(safe.pin) && shown.contains(safe.longPhrase)
				&& shown.contains(safe.passphrase));
		click("Acknowledged");
		Session.await(20, () -> titled("Voucher Safe Login (Step 1)"));
		return safe;
	}

	/**
	 * Login step 1: the VS number and PIN typed into the login form, then "Login".
	 */
	public static void enterLogin(String vs, String pin) throws Exception {
		Session.await(20, () -> titled("Voucher Safe Login (Step 1)") != null ? button("Login") : null);
		type("Enter your voucher safe number", vs);
		type("Enter your PIN", pin);
		click("Login");
	}

	/**
	 * Logs a safe in through both login steps: VS number and PIN, then the long-phrase
	 * characters the challenge asks for and the passphrase. Waits until the safe is loaded:
	 * the Overview, or (with incoming items) the end of automatic housekeeping.
	 */
	public static void login(Safe safe) throws Exception {
		enterBothSteps(safe);
		Session.await(90, () -> label("Voucher Safe Overview") != null && button("Refresh") != null
				|| label("These operations cost") != null
				|| label("There are no incoming items") != null);
	}

	/** Login steps 1 and 2 as {@link #login} takes them, without waiting for the safe to load. */
	public static void enterBothSteps(Safe safe) throws Exception {
		enterLogin(safe.vs, safe.pin);
		Session.await(30, () -> titled("Voucher Safe Login (Step 2)"));
		// the title shows before the step's fields do: wait until the three characters and the passphrase are in
		Session.await(5, () -> {
			int filled = 0;
			for (JLabel l : Session.all(null, JLabel.class, l -> l.isShowing() && l.getLabelFor() instanceof JTextComponent)) {
				String t = l.getText();
				if (t.startsWith("Long-phrase character ")) {
					int pos = Integer.parseInt(t.split(" ")[2]);
					((JTextComponent) l.getLabelFor()).setText(safe.longPhrase.substring(pos - 1, pos));
					filled++;
				} else if (t.startsWith("Enter your passphrase")) {
					((JTextComponent) l.getLabelFor()).setText(safe.passphrase);
					filled++;
				}
			}
			return filled == 4;
		});
		click("Login");
	}

	/** Goes to the Overview ("Back to Overview" when another screen shows) and waits for it. */
	public static void overview() throws Exception {
		// a housekeeping report may still be finishing its last request: then go back again
		for (int tries = 0; ; tries++) {
			try {
				// the screen may also go back to the Overview by itself, taking the button away
				AbstractButton back = button("Back to Overview");
				if (label("Voucher Safe Overview") == null && back != null)
					SwingUtilities.invokeLater(back::doClick);
				Session.await(20, () -> label("Voucher Safe Overview") != null && button("Refresh") != null);
				return;
			} catch (AssertionError notYet) {
				if (tries == 2)
					throw notYet;
			}
		}
	}

	/**
	 * The issuer (the settings' one, or the one given) pays a new voucher into a safe, as its
	 * console command "pay" does.
	 *
	 * @return the console's answer (starts with "ok")
	 */
	public static String payInto(Session session, String vs, String asset, double qty, String units,
			String... issuer) {
		String answer = new IssuerConsole(session.server, null, null)
				.execute("pay " + vs + " " + asset + " " + qty + " " + units + " " + String.join(" ", issuer));
		assertTrue(answer, answer.startsWith("ok"));
		return answer;
	}

	/** Presses the showing button with this text (waits until it is there and enabled). */
	public static void click(String text) throws Exception {
		AbstractButton b = Session.await(30, () -> button(text));
		SwingUtilities.invokeLater(b::doClick);
	}

	/** The showing, enabled button with this text, or null. */
	public static AbstractButton button(String text) {
		AbstractButton b = Session.button(text);
		return b != null && b.isEnabled() ? b : null;
	}

	/** The first showing label whose text begins with this, or null. */
	public static JLabel label(String text) {
		List<JLabel> found = Session.all(null, JLabel.class,
				l -> l.isShowing() && l.getText() != null && l.getText().startsWith(text));
		return found.isEmpty() ? null : found.get(0);
	}

	/** The showing component whose (titled) border has this title, or null. */
	public static JComponent titled(String title) {
		List<JComponent> found = Session.all(null, JComponent.class,
				c -> c.isShowing() && title.equals(borderTitle(c.getBorder())));
		return found.isEmpty() ? null : found.get(0);
	}

	private static String borderTitle(Border b) {
		if (b instanceof TitledBorder)
			return ((TitledBorder) b).getTitle();
		if (b instanceof CompoundBorder) {
			String t = borderTitle(((CompoundBorder) b).getOutsideBorder());
			return t != null ? t : borderTitle(((CompoundBorder) b).getInsideBorder());
		}
		return null;
	}

	/**
	 * Waits for a dialog with this title (e.g. "Error encountered", "Result Information"),
	 * presses its OK and returns its message.
	 */
	public static String dialog(String title) throws Exception {
		JDialog d = Session.await(30, () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					return (JDialog) w;
			}
			return null;
		});
		AtomicReference<String> message = new AtomicReference<String>();
		SwingUtilities.invokeAndWait(() -> {
			for (JOptionPane p : Session.all(d, JOptionPane.class, p -> true))
				message.set(String.valueOf(p.getMessage()));
		});
		AbstractButton ok = Session.all(d, AbstractButton.class, b -> "OK".equals(b.getText())).get(0);
		SwingUtilities.invokeLater(ok::doClick);
		Session.await(10, () -> !d.isShowing());
		return message.get();
	}

	/** Types into the text field of the first showing label that begins with this text. */
	public static void type(String label, String text) throws Exception {
		Session.await(10, () -> {
			List<JLabel> l = Session.all(null, JLabel.class, x -> x.isShowing() && x.getText() != null
					&& x.getText().startsWith(label) && x.getLabelFor() instanceof JTextComponent);
			if (l.isEmpty())
				return false;
			((JTextComponent) l.get(0).getLabelFor()).setText(text);
			return true;
		});
	}
}
