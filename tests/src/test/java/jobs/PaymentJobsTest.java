package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.server.IssuerConsole;
import standin.server.SharedState;

/**
 * One safe pays another (and a web order), housekeeping after Refresh, pickup of
 * incoming payments, receipts filed and discarded, an expired payment reclaimed, and the payer's
 * own payment completed, and a payment in silver. Two safes in one Spark session: the payer logs
 * out and the payee logs in.
 * A pickup "day" of the server lasts 10 s, so a 1-day payment expires soon. The steps build on
 * each other, in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentJobsTest {
	private static final long DAY_MS = 10000;
	private static Session s_Session;
	private static Safes.Safe s_Payer;
	private static Safes.Safe s_Payee;

	@BeforeClass
	public static void start() throws Exception {
		s_Session = Session.start();
		s_Session.settings.setProperty("vp.pickup_day_ms", Long.toString(DAY_MS));
		Session.await(20, () -> Session.tabTitles().contains("Voucher-Safe Login"));
		s_Payee = Safes.createSafe("payee");
		s_Payer = Safes.createSafe("payer");
	}

	@AfterClass
	public static void stop() {
		s_Session.stop();
	}

	/** The issuer's payment, in automatic mode: picked up at login; the report counts the receipt's token. */
	@Test
	public void a_pickUpIssuerPayment() throws Exception {
		Safes.payInto(s_Session, s_Payer.vs, "GOLD", 10, "GRAMS");
		Safes.login(s_Payer);
		assertTrue(shows("standinmint"));
		assertTrue(shows("These operations cost a total of 1 tokens."));
	}

	/** A 1-day payment expires unclaimed; Refresh reclaims it. */
	@Test
	public void b_reclaimExpiredPayment() throws Exception {
		pay(s_Payee.vs, "1", "1");
		String msg = dialog();
		assertTrue(msg, msg.contains("GRAMS of GOLD at STANDINMINT was sent to " + s_Payee.vs));
		Thread.sleep(DAY_MS + 1000);
		Safes.click("Refresh");
		Session.await(30, () -> Safes.label("Reclaimed Vouchers I'd sent:"));
		assertTrue(shows("Balance: 9.9500 GAU"));
	}

	/**
	 * Pay the other safe with two advanced message fields (a field without a
	 * value is refused first; Back keeps them); completed with its dialog; Refresh lists it as outstanding.
	 */
	@Test
	public void c_payAnotherSafe() throws Exception {
		form(s_Payee.vs, "2.5", "GAU", "7");
		// a mistyped letter taken back out of the amount leaves the key typed next in place
		JTextComponent amount = (JTextComponent) Session.await(10, () -> Safes.label("Enter payment amount")).getLabelFor();
		SwingUtilities.invokeAndWait(() -> amount.setText("2."));
		for (String key : new String[] { "x", "5" })
			SwingUtilities.invokeAndWait(() -> amount.replaceSelection(key));
		Thread.sleep(500);
		assertEquals("2.5", amount.getText());
		Safes.click("Advanced message fields");
		fields("invoice", "INV-7", "note", "");
		Safes.click("Continue Payment");
		String err = Safes.dialog("Error encountered").replaceAll("\\s+", " ");
		assertTrue(err, err.contains("no value entered for note"));
		fields("invoice", "INV-7", "note", "for december & january");
		Safes.click("Continue Payment");
		Safes.click("Back");
		assertTrue(Session.await(10, () -> Safes.button("Advanced message fields")).isSelected());
		Safes.click("Continue Payment");
		Safes.click("Confirm Payment");
		String msg = dialog();
		assertTrue(msg, msg.contains("Your payment of 2.5 GRAMS of GOLD at STANDINMINT was sent to " + s_Payee.vs
				+ " successfully."));
		Safes.click("Refresh");
		Session.await(30, () -> Safes.label("Outstanding Vouchers I've sent: 1"));
	}

	/** Get JID; two shop orders arrive (same code); one is decoded and aborted, the other decoded and paid. */
	@Test
	public void d_payWebOrder() throws Exception {
		s_Session.menu("Get JID");
		String msg = dialog();
		assertTrue(msg, msg.contains("Your JID has been copied to the clipboard."));
		IssuerConsole shop = new IssuerConsole(s_Session.server, null, null);
		assertTrue(shop.execute("weborder alice 2468 " + s_Payee.vs + " 1.25 GAU - Item=pen").startsWith("ok"));
		assertTrue(shop.execute("weborder alice 2468 " + s_Payee.vs + " 1.25 GAU - Item=book").startsWith("ok"));
		Safes.overview();
		decodeOrder("2468");
		Safes.click("Abort Payment");
		decodeOrder("2468");
		Safes.click("Confirm Payment");
		msg = dialog();
		assertTrue(msg, msg.contains("Your payment of 1.25 GRAMS of GOLD"));
	}

	/** Payments from another safe: the payee logs in and both payments are picked up. */
	@Test
	public void e_payeePicksUp() throws Exception {
		s_Session.menu("Logout");
		Safes.login(s_Payee);
		Session.await(10, () -> Safes.label("These operations cost"));
		assertEquals(2, Session.all(null, JTextField.class, l -> l.isShowing()
				&& l.getText().startsWith("From:  " + s_Payer.vs)).size());
		Safes.overview();
		assertTrue(shows("Balance: 3.7000 GAU"));
	}

	/** In manual mode, back in the payer's safe, one receipt is stored, the other put off and discarded. */
	@Test
	public void f_fileAndDiscardReceipts() throws Exception {
		s_Session.menu("Logout");
		SwingUtilities.invokeLater(() -> s_Session.window.getMenuByName("Spark").getItem(0).doClick());
		Safes.click("Automatic processing of Refresh items");
		Safes.click("OK");
		Safes.enterBothSteps(s_Payer);
		Session.await(60, () -> Safes.label("Receipts sent to me: 2"));
		Safes.click("Start Housekeeping");
		boolean fieldsFirst = Session.await(30, () -> Safes.button("Store")) != null && has("INV-7");
		Safes.click("Store");
		Session.await(30, () -> Safes.label("Receipts sent to me: 1"));
		Safes.click("Start Housekeeping");
		assertTrue("the receipt of the payment with fields shows them", fieldsFirst || shows("for december & january"));
		Safes.click("Do this one later");
		Thread.sleep(1000);
		assertNotNull(Safes.label("Receipts sent to me: 1"));
		Safes.click("Start Housekeeping");
		Safes.click("Discard");
		assertTrue(shows("There are no incoming items."));
	}

	/**
	 * At login, a payment whose completion was cut off (Spark stopped before it stored the
	 * pending-payment record and marked the confirmation) shows "Complete Your Payment" at the
	 * next login; once completed, Refresh lists it as outstanding.
	 */
	@Test
	public void g_completeAtLogin() throws Exception {
		SharedState state = s_Session.server.getState();
		int lastRecord = state.nextRecordId();
		Map<SharedState.Folder, Integer> pending = new HashMap<SharedState.Folder, Integer>();
		for (SharedState.Folder f : state.getFolders().values())
			pending.put(f, f.getPending().size());
		pay(s_Payee.vs, "0.5", "7");
		dialog();
		s_Session.menu("Logout");
		Session.await(20, () -> Safes.titled("Voucher Safe Login (Step 1)"));
		for (SharedState.Folder f : state.getFolders().values()) {
			List<String> names = new ArrayList<String>(f.getPending().keySet());
			for (String name : names.subList(pending.getOrDefault(f, 0), names.size()))
				f.getPending().remove(name);
		}
		state.getDHTRecords().forEach((id, r) -> r.setMarked(r.isMarked() && id <= lastRecord));
		Safes.enterBothSteps(s_Payer);
		Session.await(60, () -> Safes.label("Complete Your Payment"));
		Safes.click("Complete Payment");
		Safes.overview();
		Safes.click("Refresh");
		Session.await(30, () -> Safes.label("Outstanding Vouchers I've sent: 1"));
	}

	/** Payment from the Overview, the first web order decoded with this code, Continue Payment. */
	private static void decodeOrder(String code) throws Exception {
		Safes.click("Payment");
		Session.await(20, () -> Safes.button("Decode Web Order Info"));
		SwingUtilities.invokeAndWait(() -> Session.all(null, JTextField.class,
				t -> t.isShowing() && String.valueOf(t.getToolTipText()).contains("decryption code")).get(0).setText(code));
		Safes.click("Decode Web Order Info");
		Safes.click("Continue Payment");
	}

	/**
	 * Silver from a second issuer, paid by its amount in XAG (priced by the OFS price data) and
	 * picked up by the other safe (manual mode since the receipts were filed).
	 */
	@Test
	public void h_paySilver() throws Exception {
		Safes.payInto(s_Session, s_Payer.vs, "SILVER", 20, "OUNCES", "SILVERMINT");
		Safes.overview();
		Safes.click("Refresh");
		Safes.click("Start Housekeeping");
		Safes.click("Pick up payment");
		Safes.overview();
		select("SILVERMINT");
		assertTrue(shows("Balance: 19.5000 XAG"));
		// the silver tokens bought at pickup (50, one spent on it) are loaded before the payment needs them
		assertTrue(shows("(49)"));
		form(s_Payee.vs, "2", "XAG", "7");
		Safes.click("Continue Payment");
		Safes.click("Confirm Payment");
		String msg = dialog();
		assertTrue(msg, msg.contains("payment of 2.0 OUNCES of SILVER at SILVERMINT was sent to " + s_Payee.vs));
		select("SILVERMINT");
		assertTrue(shows("Balance: 17.5000 XAG"));
		s_Session.menu("Logout");
		Safes.enterBothSteps(s_Payee);
		Session.await(60, () -> has("From:  " + s_Payer.vs + ".  Amount:  2 XAG."));
		while ("more".equals(Session.await(30, () -> has("There are no incoming items.") ? "none"
				: Safes.button("Start Housekeeping") != null ? "more" : null))) {
			Safes.click("Start Housekeeping");
			Safes.click("Pick up payment");
		}
		Safes.overview();
		select("SILVERMINT");
		assertTrue(shows("Balance: 1.5000 XAG"));
	}

	/** Pays from the Overview: payee, amount in GAU, pickup days; Continue Payment and Confirm Payment. */
	private static void pay(String payeeVS, String amount, String days) throws Exception {
		form(payeeVS, amount, "GAU", days);
		Safes.click("Continue Payment");
		Safes.click("Confirm Payment");
	}

	/** Fills the payment form from the Overview: payee, amount in this currency, pickup days. */
	private static void form(String payeeVS, String amount, String currency, String days) throws Exception {
		Safes.overview();
		Safes.click("Payment");
		Session.await(20, () -> Safes.label("Enter payment amount"));
		String payee = payeeVS.substring(0, payeeVS.indexOf('@'));
		combo("Enter the voucher safe number", payee);
		Safes.type("Enter payment amount", amount);
		select(currency);
		combo("Select time for payee", days);
	}

	/** Enters the advanced message fields' names and values, in pairs from the first. */
	private static void fields(String... pairs) throws Exception {
		List<JTextField> names = Session.await(10, () -> tips("<html>enter a field name here"));
		List<JTextField> values = tips("<html>enter the corresponding value here");
		// all five pairs show at their own size: the form scrolls rather than squeezing them
		Session.await(10, () -> names.get(4).getWidth() >= names.get(4).getPreferredSize().width);
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < pairs.length; i += 2) {
				names.get(i / 2).setText(pairs[i]);
				values.get(i / 2).setText(pairs[i + 1]);
			}
		});
	}

	/** @return the showing text fields whose tool tip begins with this, or null if none shows */
	private static List<JTextField> tips(String tip) {
		List<JTextField> l = Session.all(null, JTextField.class,
				t -> t.isShowing() && String.valueOf(t.getToolTipText()).startsWith(tip));
		return l.isEmpty() ? null : l;
	}

	/** Selects this item in the first showing combo box that has it. */
	private static void select(String item) throws Exception {
		Session.await(10, () -> {
			for (JComboBox<?> c : Session.all(null, JComboBox.class, x -> x.isShowing()))
				for (int i = 0; i < c.getItemCount(); i++)
					if (item.equals(c.getItemAt(i))) {
						c.setSelectedItem(item);
						return true;
					}
			return false;
		});
	}

	/** Selects an item in the combo box of the showing label that begins with this text. */
	private static void combo(String label, String item) throws Exception {
		Session.await(10, () -> {
			List<JLabel> l = Session.all(null, JLabel.class, x -> x.isShowing() && x.getText() != null
					&& x.getText().startsWith(label) && x.getLabelFor() instanceof JComboBox);
			if (l.isEmpty())
				return false;
			((JComboBox<?>) l.get(0).getLabelFor()).setSelectedItem(item);
			return true;
		});
	}

	/** @return the message of the information dialog (OK pressed), its lines joined by spaces */
	private static String dialog() throws Exception {
		return Safes.dialog("Result Information").replaceAll("\\s+", " ");
	}

	/** @return whether a showing label or text component holds this text (waits for it up to 30 s) */
	private static boolean shows(String text) throws Exception {
		return Session.await(30, () -> has(text));
	}

	/** @return whether a showing label or text component holds this text now */
	private static boolean has(String text) {
		return !Session.all(null, JComponent.class, c -> c.isShowing()
				&& (c instanceof JLabel && String.valueOf(((JLabel) c).getText()).contains(text)
						|| c instanceof JTextComponent && ((JTextComponent) c).getText().contains(text))).isEmpty();
	}
}
