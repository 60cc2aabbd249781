package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A safe the issuer paid two vouchers into, picked up at login: the receipts of
 * those payments (browse, show and copy, download, delete, purge), then validate, split, merge and buy tokens.
 * The steps build on each other, in the order of their names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VoucherJobsTest {
	private static Session s_Session;
	private static Safes.Safe s_Safe;

	@BeforeClass
	public static void start() throws Exception {
		s_Session = Session.start();
		Session.await(20, () -> Session.tabTitles().contains("Voucher-Safe Login"));
		s_Safe = Safes.createSafe("dave4");
		Safes.payInto(s_Session, s_Safe.vs, "GOLD", 2.5, "GRAMS");
		Safes.payInto(s_Session, s_Safe.vs, "GOLD", 1.5, "GRAMS");
		Safes.login(s_Safe);
		Safes.overview();
	}

	@AfterClass
	public static void stop() {
		s_Session.stop();
	}

	/**
	 * A lot of 5 refused; lots of 20, then 10 bought with the largest voucher. Each
	 * purchase reloads the tokens (the two spent on the receipts still stand in the folder until
	 * purged): the count rises by the lot each time.
	 */
	@Test
	public void a_buyTokens() throws Exception {
		Safes.overview();
		int tokens = tokens();
		for (String lot : new String[] { "20", "10" }) {
			s_Session.menu("Buy Tokens");
			JTable table = Session.await(10, () -> table("VoucherTableModel", 2));
			pick(table, java.util.Collections.max(values(table)));
			Safes.type("Buy: ", "5");
			Session.await(5, () -> Session.button("Buy Now") != null && !Session.button("Buy Now").isEnabled());
			Safes.type("Buy: ", lot);
			Safes.click("Buy Now");
			assertTrue(Safes.dialog("Result Information").contains("purchase of " + lot + " tokens was successful"));
			Safes.overview();
			tokens += Integer.parseInt(lot);
			assertEquals(tokens, tokens());
		}
	}

	/** Both receipts listed; XML shown and copied; CSV download; delete one, purge the rest. */
	@Test
	public void b_receipts() throws Exception {
		Safes.click("Receipts");
		JTable table = Session.await(30, () -> table("ReceiptTableModel", 2));
		Safes.click("Show XML");
		assertTrue(Safes.dialog("Error encountered").contains("cannot show receipt XML"));
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) table.getValueAt(0, 0)).doClick());
		Safes.click("Show XML");
		JTextArea xml = Session.await(10, () -> first(JTextArea.class, t -> t.getText().startsWith("<receipt>")));
		Safes.click("Copy to clipboard");
		Session.await(5, () -> xml.getText().equals(
				Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)));
		close(SwingUtilities.getWindowAncestor(xml));

		File csv = File.createTempFile("receipts", ".csv");
		Safes.click("Download");
		JFrame pop = Session.await(10, () -> frame("Download Receipt Data"));
		Safes.click("CSV Format");
		Safes.click("Both");
		Safes.click("Browse");
		JFileChooser chooser = Session.await(10, () -> first(JFileChooser.class, c -> true));
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(csv);
			chooser.approveSelection();
		});
		AbstractButton download = Session.await(10, () -> first(AbstractButton.class,
				b -> "Download".equals(b.getText()) && SwingUtilities.getWindowAncestor(b) == pop));
		SwingUtilities.invokeLater(download::doClick);
		List<String> lines = Session.await(10, () -> {
			List<String> l = Files.readAllLines(csv.toPath());
			return l.size() == 3 ? l : null;
		});
		assertEquals("amount,units,asset,payerVS,payeeVS,voucher serial,timestamp,\"baggagefield:value\"", lines.get(0));

		SwingUtilities.invokeAndWait(() -> ((AbstractButton) table.getValueAt(0, 0)).doClick());
		Safes.click("Delete selected");
		Safes.click("OK");
		Session.await(20, () -> table.getRowCount() == 1);
		Safes.click("Purge");
		Safes.click("Both");
		Safes.click("Delete Receipts");
		Safes.click("OK");
		Session.await(20, () -> table.getRowCount() == 0);
	}

	/** A voucher validated costs 4 tokens; the Overview follows. */
	@Test
	public void c_validate() throws Exception {
		Safes.overview();
		int tokens = tokens();
		s_Session.menu("Validate");
		pick(Session.await(10, () -> table("VoucherTableModel", 2)), "1.5000");
		Safes.click("Validate Now");
		Session.await(30, () -> Integer.valueOf(tokens - 4).equals(tokenLabel()));
	}

	/** 1.5 split into 0.5, 0.2 and the remainder 0.8, for 12 tokens. */
	@Test
	public void d_split() throws Exception {
		int tokens = tokens();
		s_Session.menu("Split");
		pick(Session.await(10, () -> table("VoucherTableModel", 2)), "1.5000");
		List<JTextField> amounts = Session.await(5, () -> {
			List<JTextField> f = Session.all(null, JTextField.class, t -> t.isShowing() && t.isEnabled() && t.isEditable());
			return f.size() == 2 ? f : null;
		});
		// a letter typed into an amount is taken back out, and the key typed next stays
		SwingUtilities.invokeAndWait(() -> amounts.get(0).setText("0."));
		for (String key : new String[] { "x", "5" })
			SwingUtilities.invokeAndWait(() -> amounts.get(0).replaceSelection(key));
		Thread.sleep(500);
		assertEquals("0.5", amounts.get(0).getText());
		SwingUtilities.invokeAndWait(() -> {
			amounts.get(0).setText("0.5");
			amounts.get(1).setText("0.2");
		});
		// 0.5 typed on to 0.00005, too small: it counts as no amount, and the remainder shows so
		SwingUtilities.invokeLater(() -> {
			try {
				for (int i = 0; i < 4; i++)
					amounts.get(0).getDocument().insertString(2, "0", null);
			} catch (javax.swing.text.BadLocationException e) {
				throw new IllegalStateException(e);
			}
		});
		assertTrue(Safes.dialog("Error encountered").contains("too small"));
		Session.await(5, () -> !Session.all(null, JTextField.class, t -> t.isShowing() && "1.3000".equals(t.getText())).isEmpty());
		SwingUtilities.invokeAndWait(() -> amounts.get(0).setText("0.5"));
		Safes.click("Split now");
		// the reply is awaited off the event thread: the click returns before the split is done
		Session.await(30, () -> Integer.valueOf(tokens - 12).equals(tokenLabel()));
		Safes.overview();
	}

	/** 0.2 and 0.8 merged into one voucher of 1.0, for 12 tokens. */
	@Test
	public void e_merge() throws Exception {
		int tokens = tokens();
		s_Session.menu("Merge");
		JTable table = Session.await(10, () -> table("VoucherTableModel", 4));
		pick(table, "0.2000");
		pick(table, "0.8000");
		// the cell of a picked voucher edited without a click (from the keyboard, ended elsewhere) keeps it picked
		int row = values(table).indexOf("0.2000");
		SwingUtilities.invokeAndWait(() -> {
			table.editCellAt(row, 0);
			table.getCellEditor().stopCellEditing();
		});
		Session.await(2, () -> ((AbstractButton) table.getValueAt(row, 0)).isSelected());
		Safes.click("Merge Now");
		Session.await(30, () -> Integer.valueOf(tokens - 12).equals(tokenLabel()));
		s_Session.menu("Merge");
		assertTrue(values(Session.await(10, () -> table("VoucherTableModel", 3))).contains("1.0000"));
	}

	/**
	 * Three payments picked up as vouchers valid for 9 s. Once expired: Renew with none
	 * selected refused; 0.3 renewed, 0.2 redeemed; with neither taken by the publisher, 0.1 is
	 * deleted after Renew and Redeem have failed.
	 */
	@Test
	public void f_expiredVouchers() throws Exception {
		Safes.overview();
		s_Session.settings.setProperty("vp.voucher_days", "0.0001");
		for (double q : new double[] { 0.3, 0.2, 0.1 })
			Safes.payInto(s_Session, s_Safe.vs, "GOLD", q, "GRAMS");
		Safes.click("Refresh");
		Session.await(30, () -> Safes.label("These operations cost a total of 15 tokens."));
		s_Session.settings.setProperty("vp.voucher_days", "365");
		Thread.sleep(10000);
		Safes.overview();
		s_Session.menu("Expired Vouchers");
		Safes.click("Renew");
		assertTrue(Safes.dialog("Error encountered").contains("none selected"));
		pick(Session.await(10, () -> table("VoucherTableModel", 6)), "0.3000");
		Safes.click("Renew");
		Session.await(30, () -> {
			JTable t = table("VoucherTableModel", 6);
			int r = t == null ? -1 : values(t).indexOf("0.3000");
			return r >= 0 && !((AbstractButton) t.getValueAt(r, 0)).isEnabled();
		});
		Thread.sleep(500);
		pick(table("VoucherTableModel", 6), "0.2000");
		Safes.click("Redeem");
		Session.await(30, () -> table("VoucherTableModel", 5));
		s_Session.settings.setProperty("vp.dispositions", "none");
		for (String action : new String[] { "Renew", "Redeem", "Delete" }) {
			// the reply's screen is redrawn after its dialog: Delete only once both have failed
			Session.await(10, () -> Session.button("Delete") != null && Session.button("Delete").isEnabled() == action.equals("Delete"));
			Thread.sleep(500);
			pick(table("VoucherTableModel", 5), "0.1000");
			Safes.click(action);
			if (!action.equals("Delete"))
				assertTrue(Safes.dialog("Error encountered").contains("disposition " + action.toLowerCase() + " is not supported"));
		}
		Session.await(30, () -> table("VoucherTableModel", 4));
	}

	/** The token count the screen heading shows, e.g. " (44)". */
	private static int tokens() throws Exception {
		return Session.await(10, () -> tokenLabel());
	}

	private static Integer tokenLabel() {
		JLabel l = first(JLabel.class, x -> x.getText() != null && x.getText().matches("\\s*\\(\\d+\\)"));
		return l == null ? null : Integer.valueOf(l.getText().replaceAll("[^0-9]", ""));
	}

	/** The showing table whose model has this class name and this many rows, or null. */
	private static JTable table(String model, int rows) {
		return first(JTable.class, t -> t.getModel().getClass().getSimpleName().equals(model) && t.getRowCount() == rows);
	}

	/** The value column of a voucher table. */
	private static List<String> values(JTable table) throws Exception {
		List<String> v = new ArrayList<String>();
		Runnable read = () -> {
			for (int r = 0; r < table.getRowCount(); r++)
				v.add(String.format("%.4f", ((Number) table.getValueAt(r, 1)).doubleValue()));
		};
		if (SwingUtilities.isEventDispatchThread())
			read.run();
		else
			SwingUtilities.invokeAndWait(read);
		return v;
	}

	/** Clicks the selector cell of the voucher row with this value, as a user does. */
	private static void pick(JTable table, String value) throws Exception {
		int row = Session.await(10, () -> {
			int r = values(table).indexOf(value);
			return r < 0 ? null : r;
		});
		SwingUtilities.invokeAndWait(() -> {
			table.editCellAt(row, 0);
			((AbstractButton) table.getEditorComponent()).doClick();
		});
	}

	private static <T extends java.awt.Component> T first(Class<T> type, java.util.function.Predicate<T> which) {
		List<T> found = Session.all(null, type, c -> c.isShowing() && which.test(c));
		return found.isEmpty() ? null : found.get(0);
	}

	private static JFrame frame(String title) {
		for (Frame f : Frame.getFrames()) {
			if (f instanceof JFrame && f.isShowing() && title.equals(f.getTitle()))
				return (JFrame) f;
		}
		return null;
	}

	private static void close(java.awt.Window w) throws Exception {
		SwingUtilities.invokeAndWait(w::dispose);
	}
}
