package org.renritro.spark.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.EncodingUtils;
import org.renritro.spark.OFSMessage;
import org.renritro.spark.SafeClient;
import org.renritro.spark.VsSecrets;
import org.renritro.spark.VsState;

/**
 * The voucher safe login screen. TabManager builds it for M_LOGIN1, M_LOGIN2 and
 * M_LOGOUT_SAFE, and OFSListener hands it the login replies.
 * <p>
 * Phase 1 asks for the publisher, the voucher safe number and the PIN, and sends
 * REQ_initiate_login; phase 0 is the same form after an automatic logout, saying why.
 * Phase 2 asks for the three long-phrase characters named by the server's challenge and
 * the passphrase, and sends REQ_perform_login. The login blob of the reply is decoded
 * with the passphrase into the login secrets. Each value undoes what
 * NewSafePane.sendInitSafe built at creation. Its buttons also lead to safe creation
 * (M_NEW_SAFE1) and login data recovery (M_RECOV1).
 * <p>
 * Wire choices:
 * <ul>
 * <li>the publisher list: REQ_create_safe (IQ get, id create_n), waited for synchronously,
 * as RecoveryPane does, since OFSListener hands REP_publisher_list to NewSafePane;</li>
 * <li>REQ_initiate_login: IQ get, id login_n, to the OFS host, with hashkey and
 * voucher_publisher (the full publisher id). The hashkey is base64 (no line breaks) of
 * SHA-512(VS number bytes, PIN bytes), as at creation; the VS number is the typed part
 * before the @, lower-cased, followed by the publisher's @domain;</li>
 * <li>REP_long-phrase_challenge: long_phrase_len is the long-phrase length, and
 * long_phrase_index1..3 are 1-based positions in it (1 is the first character);</li>
 * <li>REQ_perform_login: IQ get, id login_n, with the same hashkey and the three
 * characters as typed;</li>
 * <li>REP_login-blob: loginblob is the secret_details text of REQ_init_safe as the client
 * sent it: base64 of 3DES (DESede, key the first 24 passphrase bytes, zero padded) over
 * the elements voucher_publisher, certificate, private_key, voucher_index, voucher_rd_cap,
 * receipts_index, receipts_rw_cap and voucher_rw_cap, each followed by a newline. It holds
 * no VS number; the typed one is used.</li>
 * </ul>
 */
public final class LoginPane extends JPanel implements ActionListener {

	// GUI font constants
	private final Font M_PromptFont;

	// data
	private SafeClient m_Plugin;
	private ArrayList<String> m_PubList;     // publishers as shown, from the @ on
	private List<String> m_AllPublishers;    // full publisher ids
	private OFSMessage m_Challenge;
	private String m_Loginblob;
	private String m_VSnumber;
	private String m_Hashkey;                // base-64-encoded SHA-512
	private char[] m_PIN;
	private byte[] m_Passphrase;

	// GUI data
	private String m_TitlebarText;
	private JComboBox m_PubSelect;
	private JLabel m_SuffixLab;
	private JTextField m_VSnumUI;
	private JPasswordField m_PINUI;
	private JPasswordField m_Char1UI;
	private JPasswordField m_Char2UI;
	private JPasswordField m_Char3UI;
	private JPasswordField m_PPhUI;
	private JButton m_SubmitButton;
	private JScrollPane m_ScrollPane;

	/**
	 * Builds an empty login pane; the form appears with initPhase0 or initPhase1.
	 * User preferences may not exist yet, so they are not read here.
	 *
	 * @param plugin the plug-in
	 */
	public LoginPane(SafeClient plugin) {
		super();
		m_Plugin = plugin;
		M_PromptFont = new Font("SansSerif", Font.BOLD, 13);
		m_PubList = new ArrayList<String>();
		m_AllPublishers = new ArrayList<String>();
		m_Loginblob = "";
		m_VSnumber = "";
		m_Hashkey = "";
		m_TitlebarText = "";

		// kept across re-inits, so a retry need not retype the VS number
		m_VSnumUI = new JTextField(20);
		m_VSnumUI.setToolTipText(
			"<html>A VS number resembles an email<br/>" +
			"address, and is case-insensitive</html>");
		m_VSnumUI.addActionListener(this);  // used to change focus
		setLayout(new GridLayout(1, 1));
	}

	/**
	 * Fetches the publisher list from the OFS, waiting for the reply.
	 * Tells the user when none arrives.
	 */
	public void getPublisherList() {
		XMPPConnection conn = m_Plugin.getOFSConnection();
		VsState stData = m_Plugin.getVsState();
		OFSMessage creS = new OFSMessage();
		creS.setType(IQ.Type.GET);
		creS.setFrom(conn.getUser());
		creS.setTo(conn.getHost());
		creS.setPacketID("create_" + stData.getNextOFSid());
		creS.setOpcode("REQ_create_safe");

		// Setup packet filter & collector
		PacketIDFilter pFilter = new PacketIDFilter(creS.getPacketID());
		PacketCollector repColl = conn.createPacketCollector(pFilter);

		conn.sendPacket(creS);
		stData.setLastActivity(creS);

		// Wait only long enough for a reply
		OFSMessage rep = (OFSMessage)repColl.nextResult(m_Plugin.getTimeout());
		if (rep == null) {
			showError("cannot obtain publisher list",
					  "timeout asking for publisher list",
					  "please try again later");
			return;
		}
		stData.setLastActivity(rep);
		if (!setPubList(rep.getVoucherPublishers())) {
			Log.error("null publisher list");
			showError("cannot obtain publisher list",
					  "returned voucher publisher list was empty",
					  "please try again later");
		}
	}

	/**
	 * Shows the login form after an automatic logout, saying why.
	 */
	public void initPhase0() {
		String why = "You were logged out automatically";
		VSPreferences prefs = m_Plugin.getUserPreferences();
		if (prefs != null) {
			why += " after " + prefs.getInactivity() + " minutes of inactivity";
		}
		initLoginForm("Voucher Safe Login (Automatic Logout)", why + ".");
	}

	/**
	 * Shows the login form: publisher, voucher safe number and PIN.
	 */
	public void initPhase1() {
		initLoginForm("Voucher Safe Login (Step 1)", null);
	}

	private void initLoginForm(String title, String notice) {
		setCursor(null);
		if (m_ScrollPane != null) {   // Clear existing GUI
			m_ScrollPane.removeAll();
		}
		removeAll();
		m_TitlebarText = title;
		setBorder(BorderFactory.createTitledBorder(m_TitlebarText));

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTH;
		JPanel loginPane = new JPanel(gbl);
		loginPane.setBorder(null);
		loginPane.add(Box.createVerticalGlue(), gbc);

		if (notice != null) {
			JLabel noticeLab = new JLabel(notice, SwingConstants.CENTER);
			noticeLab.setFont(M_PromptFont);
			loginPane.add(noticeLab, gbc);
			loginPane.add(Box.createVerticalStrut(30), gbc);
		}

		// publisher selection, shown only when there is a choice
		m_PubSelect = new JComboBox(m_PubList.toArray());
		VSPreferences prefs = m_Plugin.getUserPreferences();
		if ((prefs != null) && m_PubList.contains(prefs.getPrefPublisher())) {
			m_PubSelect.setSelectedItem(prefs.getPrefPublisher());
		}
		if (m_PubList.size() > 1) {
			JLabel pubPrompt = new JLabel(
				"Select the publisher where your voucher safe was created",
				SwingConstants.CENTER);
			pubPrompt.setFont(M_PromptFont);
			m_PubSelect.setToolTipText("Pick your publisher from the list");
			m_PubSelect.addActionListener(this);  // used to change focus
			pubPrompt.setLabelFor(m_PubSelect);
			loginPane.add(pubPrompt, gbc);
			loginPane.add(Box.createVerticalStrut(5), gbc);
			loginPane.add(m_PubSelect, gbc);
			loginPane.add(Box.createVerticalStrut(30), gbc);
		}

		// VS number, the publisher's @domain shown after it
		JLabel vsPrompt = new JLabel("Enter your voucher safe number",
									 SwingConstants.CENTER);
		vsPrompt.setFont(M_PromptFont);
		vsPrompt.setLabelFor(m_VSnumUI);
		JPanel vsGrp = new JPanel();
		vsGrp.setLayout(new BoxLayout(vsGrp, BoxLayout.X_AXIS));
		vsGrp.setBorder(null);
		vsGrp.add(m_VSnumUI);
		m_SuffixLab = new JLabel(selectedSuffix());
		m_SuffixLab.setForeground(Color.LIGHT_GRAY.darker());
		vsGrp.add(m_SuffixLab);
		loginPane.add(vsPrompt, gbc);
		loginPane.add(Box.createVerticalStrut(5), gbc);
		loginPane.add(vsGrp, gbc);
		loginPane.add(Box.createVerticalStrut(20), gbc);

		// PIN
		m_PINUI = new JPasswordField(10);
		m_PINUI.setToolTipText("A valid PIN is all digits");
		m_PINUI.addActionListener(this);  // used to change focus
		JLabel pinLab = new JLabel("Enter your PIN: ", SwingConstants.RIGHT);
		pinLab.setFont(M_PromptFont);
		pinLab.setLabelFor(m_PINUI);
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		loginPane.add(pinLab, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		loginPane.add(m_PINUI, gbc);
		loginPane.add(Box.createVerticalStrut(50), gbc);

		// Setup new safe and recovery buttons
		AbstractAction newSafe = new AbstractAction("New Safe") {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				TabManager tm = m_Plugin.getTabManager();
				tm.queueTransition(new Integer(TabManager.M_NEW_SAFE1));
				tm.makeTransition();
			}
		};
		JButton newButton = new JButton(newSafe);
		newButton.setToolTipText("Click here to create a new voucher safe");
		newButton.setFont(m_Plugin.M_ButtonFont);
		newButton.setFocusable(false);

		AbstractAction recover = new AbstractAction("Recover Login") {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				TabManager tm = m_Plugin.getTabManager();
				tm.queueTransition(new Integer(TabManager.M_RECOV1));
				tm.makeTransition();
			}
		};
		JButton recovButton = new JButton(recover);
		recovButton.setToolTipText("<html>Click here if you have lost your PIN,<br/>" +
								   "long-phrase or passphrase</html>");
		recovButton.setFont(m_Plugin.M_ButtonFont);
		recovButton.setFocusable(false);

		// Setup "Login" submission button
		AbstractAction phase1Submit = new AbstractAction("Login") {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				submitPhase1();
			}
		};
		m_SubmitButton = new JButton(phase1Submit);
		m_SubmitButton.setToolTipText("<html>Enter your voucher safe number<br/>" +
									  "and PIN, and click here</html>");
		m_SubmitButton.setFont(m_Plugin.M_ButtonFont);
		m_SubmitButton.setDefaultCapable(true);     // Default if user hits enter

		showForm(loginPane, gbc, m_VSnumUI, newButton, Box.createHorizontalStrut(20), recovButton,
				 Box.createHorizontalStrut(100));
	}

	/**
	 * Ends a form: the button row (the given components, then the submit
	 * button, centred), the form in a new scroll pane on this panel, the
	 * submit button as the default and the focus on the first field.
	 */
	private void showForm(JPanel loginPane, GridBagConstraints gbc,
						  JComponent focus, Component... buttons) {
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		buttonPane.setPreferredSize(new Dimension(490, 30));
		buttonPane.setBorder(null);
		buttonPane.add(Box.createHorizontalGlue());
		for (Component c : buttons) {
			buttonPane.add(c);
		}
		buttonPane.add(m_SubmitButton);
		buttonPane.add(Box.createHorizontalGlue());
		loginPane.add(buttonPane, gbc);
		loginPane.add(Box.createVerticalGlue(), gbc);

		// Redraw GUI
		m_ScrollPane = new JScrollPane(loginPane);
		m_ScrollPane.setBorder(null);
		add(m_ScrollPane);
		JRootPane jrp = getRootPane();
		if (jrp != null) {
			jrp.setDefaultButton(m_SubmitButton);
		}
		focus.requestFocusInWindow();
	}

	private void submitPhase1() {
		String pub = (String)m_PubSelect.getSelectedItem();
		if ((pub == null) || pub.isEmpty()) {
			showError("missing voucher publisher", "none available",
					  "please try again later");
			return;
		}
		String vsStr = m_VSnumUI.getText().trim().toLowerCase();
		int atIdx = vsStr.indexOf('@');
		if (atIdx != -1) {
			vsStr = vsStr.substring(0, atIdx);
		}
		if (vsStr.isEmpty()) {
			showError("missing voucher safe number",
					  "none entered", "please enter your VS number");
			return;
		}
		vsStr = vsStr + pub;
		String pin = new String(m_PINUI.getPassword()).trim();
		if (pin.isEmpty()) {
			showError("missing PIN", "none entered", "please enter your PIN");
			return;
		}
		if (!pin.matches("[0-9]+")) {
			showError("invalid PIN", "illegal characters",
					  "please enter numeric digits only");
			return;
		}

		// set full publisher name in login secrets
		for (String vPub : m_AllPublishers) {
			if (vPub.endsWith(pub)) {
				m_Plugin.getLoginSecrets().setPublisher(vPub);
				break;
			}
		}
		m_VSnumber = vsStr;
		m_PIN = pin.toCharArray();

		// hashkey - SHA-512 hash of VS number and PIN, as at safe creation
		byte[] hashkeyBytes = sha512(m_VSnumber.getBytes(), pin.getBytes());
		if (hashkeyBytes == null) {
			return;
		}
		m_Hashkey = StringUtils.encodeBase64(hashkeyBytes, false);

		OFSMessage initLogin = new OFSMessage();
		initLogin.setOpcode("REQ_initiate_login");
		initLogin.setHashkey(m_Hashkey);
		initLogin.setVoucher_publisher(m_Plugin.getLoginSecrets().getPublisher());
		sendLoginRequest(initLogin);
	}

	/**
	 * Shows the long-phrase challenge: the characters at the three positions
	 * the server named, and the passphrase.
	 */
	public void initPhase2() {
		setCursor(null);
		if (m_Challenge == null) {
			Log.error("Null long-phrase challenge, cannot init login phase 2");
			return;
		}
		int len = m_Challenge.getLong_phrase_len();
		int[] idx = { m_Challenge.getLong_phrase_index1(),
					  m_Challenge.getLong_phrase_index2(),
					  m_Challenge.getLong_phrase_index3() };
		for (int i : idx) {
			if ((i < 1) || (i > len)) {
				Log.error("Long-phrase challenge position " + i + " outside 1-" + len);
				showError("cannot log in", "improper long-phrase challenge",
						  "please try again later");
				return;
			}
		}

		m_TitlebarText = "Voucher Safe Login (Step 2)";
		if (m_ScrollPane != null) {   // Clear existing GUI
			m_ScrollPane.removeAll();
		}
		removeAll();
		setBorder(BorderFactory.createTitledBorder(m_TitlebarText));

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		JPanel loginPane = new JPanel(gbl);
		loginPane.setBorder(null);
		loginPane.add(Box.createVerticalGlue(), gbc);

		JTextArea lpDesc = new JTextArea(
			"Please enter the characters of your long-phrase at the positions shown" +
			" (the first character is position 1), and your passphrase.", 2, 40);
		lpDesc.setEditable(false);
		lpDesc.setLineWrap(true);
		lpDesc.setWrapStyleWord(true);
		lpDesc.setFocusable(false);
		lpDesc.setBackground(m_Plugin.m_LabelBackColor);
		lpDesc.setFont(M_PromptFont);
		lpDesc.setBorder(null);
		loginPane.add(lpDesc, gbc);
		loginPane.add(Box.createVerticalStrut(20), gbc);
		gbc.fill = GridBagConstraints.NONE;

		m_Char1UI = addCharField(loginPane, gbc, idx[0], len);
		m_Char2UI = addCharField(loginPane, gbc, idx[1], len);
		m_Char3UI = addCharField(loginPane, gbc, idx[2], len);
		loginPane.add(Box.createVerticalStrut(20), gbc);

		m_PPhUI = new JPasswordField(16);
		m_PPhUI.setToolTipText("The passphrase that accesses your private key");
		m_PPhUI.addActionListener(this);  // used to change focus
		JLabel ppLab = new JLabel("Enter your passphrase: ", SwingConstants.RIGHT);
		ppLab.setFont(M_PromptFont);
		ppLab.setLabelFor(m_PPhUI);
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		loginPane.add(ppLab, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		loginPane.add(m_PPhUI, gbc);
		loginPane.add(Box.createVerticalStrut(50), gbc);

		// Setup Abort/return button
		AbstractAction retAction = new AbstractAction("Abort") {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				TabManager tm = m_Plugin.getTabManager();
				tm.queueTransition(new Integer(TabManager.M_LOGIN1));
				tm.makeTransition();
			}
		};
		JButton retButton = new JButton(retAction);
		retButton.setToolTipText("Click here to return to the first login step");
		retButton.setFont(m_Plugin.M_ButtonFont);
		retButton.setFocusable(false);

		// Setup "Login" submission button
		AbstractAction phase2Submit = new AbstractAction("Login") {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				submitPhase2();
			}
		};
		m_SubmitButton = new JButton(phase2Submit);
		m_SubmitButton.setToolTipText("<html>Enter the long-phrase characters<br/>" +
									  "and passphrase, and click here</html>");
		m_SubmitButton.setFont(m_Plugin.M_ButtonFont);
		m_SubmitButton.setDefaultCapable(true);     // Default if user hits enter

		showForm(loginPane, gbc, m_Char1UI, retButton, Box.createHorizontalStrut(180));
	}

	private JPasswordField addCharField(JPanel pane, GridBagConstraints gbc,
										int pos, int len) {
		JPasswordField charUI = new JPasswordField(2);
		charUI.setToolTipText("One letter or digit");
		charUI.addActionListener(this);  // used to change focus
		JLabel charLab = new JLabel("Long-phrase character " + pos + " of " + len + ": ",
									SwingConstants.RIGHT);
		charLab.setFont(M_PromptFont);
		charLab.setLabelFor(charUI);
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		pane.add(charLab, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		pane.add(charUI, gbc);
		return charUI;
	}

	private void submitPhase2() {
		String ch1 = getPhraseChar(m_Char1UI, "first");
		if (ch1 == null) {
			return;
		}
		String ch2 = getPhraseChar(m_Char2UI, "second");
		if (ch2 == null) {
			return;
		}
		String ch3 = getPhraseChar(m_Char3UI, "third");
		if (ch3 == null) {
			return;
		}
		String pph = new String(m_PPhUI.getPassword()).trim();
		if (pph.isEmpty()) {
			showError("cannot log in", "no passphrase entered",
					  "please enter your passphrase");
			return;
		}
		if ((pph.length() < NewSafePane.M_Passphrase_Min) ||
			(pph.length() > NewSafePane.M_Passphrase_Max)) {
			showError("cannot log in", "a passphrase has " + NewSafePane.M_Passphrase_Min +
					  " to " + NewSafePane.M_Passphrase_Max + " characters",
					  "please re-enter your passphrase");
			return;
		}
		m_Passphrase = pph.getBytes();

		OFSMessage performLogin = new OFSMessage();
		performLogin.setOpcode("REQ_perform_login");
		performLogin.setHashkey(m_Hashkey);
		performLogin.setLong_phrase_char1((byte)ch1.charAt(0));
		performLogin.setLong_phrase_char2((byte)ch2.charAt(0));
		performLogin.setLong_phrase_char3((byte)ch3.charAt(0));
		sendLoginRequest(performLogin);
	}

	private String getPhraseChar(JPasswordField charUI, String which) {
		String ch = new String(charUI.getPassword()).trim();
		if (ch.isEmpty()) {
			showError("missing long-phrase character",
					  "the " + which + " character was not entered",
					  "please enter the requested characters of your long-phrase");
			return null;
		}
		if (!ch.matches("[a-zA-Z0-9]")) {
			showError("invalid long-phrase character",
					  "the " + which + " field must hold one letter or digit",
					  "please try again");
			return null;
		}
		return ch;
	}

	/**
	 * Keeps the server's long-phrase challenge for phase 2.
	 *
	 * @param challenge the REP_long-phrase_challenge reply
	 */
	public void setChallenge(OFSMessage challenge) {
		if ((challenge != null) &&
			challenge.getOpcode().equalsIgnoreCase("REP_long-phrase_challenge")) {
			m_Challenge = challenge;
		}
	}

	/**
	 * Keeps the login blob of the REP_login-blob reply.
	 *
	 * @param blob the encrypted login blob
	 */
	public void setLoginblob(String blob) {
		m_Loginblob = (blob == null) ? "" : blob;
	}

	/**
	 * Decrypts the login blob with the passphrase and fills the login secrets.
	 * On failure tells the user and returns to the first login step.
	 * The PIN and passphrase are wiped either way.
	 *
	 * @return true if the login secrets are set
	 */
	public boolean decodeLoginblob() {
		setCursor(null);
		boolean decoded = false;
		try {
			decodeSecrets();
			decoded = true;
		}
		catch (DocumentException de) {
			Log.error("Login blob decode failed", de);
			showError("could not log in", de.getMessage(),
					  "please check your passphrase and log in again");
		}
		finally {
			if (m_Passphrase != null) {
				Arrays.fill(m_Passphrase, (byte)'\0');
				m_Passphrase = null;
			}
			if (m_PIN != null) {
				Arrays.fill(m_PIN, ' ');
				m_PIN = null;
			}
			m_Loginblob = "";
		}
		if (!decoded) {
			final TabManager tm = m_Plugin.getTabManager();
			tm.queueTransition(new Integer(TabManager.M_LOGIN1));
			new Thread(new Runnable() {
				public void run() {
					tm.makeTransition();
				}
			}).start();
		}
		return decoded;
	}

	private void decodeSecrets() throws DocumentException {
		if (m_Loginblob.isEmpty() || (m_Passphrase == null) || (m_PIN == null)) {
			throw new DocumentException("no login data");
		}
		String secDets = EncodingUtils.getStrFromBase64DESEnc(m_Loginblob, m_Passphrase);
		if ((secDets == null) || secDets.isEmpty()) {
			throw new DocumentException("login data did not decrypt, the passphrase may be wrong");
		}
		Element secElt = EncodingUtils.buildElement(
			"<secret_details>" + secDets + "</secret_details>");
		if (secElt == null) {
			throw new DocumentException("login data did not parse, the passphrase may be wrong");
		}

		String pub = childText(secElt, "voucher_publisher");
		X509Certificate cert =
			EncodingUtils.getCertFromBase64Str(childText(secElt, "certificate"));
		if (cert == null) {
			throw new DocumentException("certificate did not parse");
		}
		PrivateKey privKey =
			EncodingUtils.getPrivkeyFromBase64Str(childText(secElt, "private_key"));
		if (privKey == null) {
			throw new DocumentException("private key did not parse");
		}
		String vouchIndex = childText(secElt, "voucher_index");
		String vouchRdCap = childText(secElt, "voucher_rd_cap");
		String receiptIndex = childText(secElt, "receipts_index");
		String receiptRwCap = childText(secElt, "receipts_rw_cap");
		String vouchRwCap = childText(secElt, "voucher_rw_cap");

		// DHT mark hash - SHA-512 hash of VS number, PIN and passphrase, as at creation
		byte[] dhtHash = sha512(m_VSnumber.getBytes(), new String(m_PIN).getBytes(),
								m_Passphrase);
		if (dhtHash == null) {
			throw new DocumentException("cannot construct SHA512 hash");
		}
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		if (!secrets.initialize(m_VSnumber, cert, privKey,
								vouchIndex.toCharArray(),
								vouchRdCap.toCharArray(),
								receiptIndex.toCharArray(),
								receiptRwCap.toCharArray(),
								StringUtils.encodeBase64(dhtHash, false).toCharArray(),
								vouchRwCap)) {
			throw new DocumentException("login data is incomplete");
		}
		secrets.setPublisher(pub);
	}

	private String childText(Element parent, String name) throws DocumentException {
		Element elt = parent.element(name);
		if (elt == null) {
			throw new DocumentException(name + " is missing from login data");
		}
		return elt.getTextTrim();
	}

	private byte[] sha512(byte[]... parts) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-512");
		} catch (NoSuchAlgorithmException nsae) {
			Log.error("Cannot find SHA-512 hash algorithm", nsae);
			showError("can't construct SHA512 hash", nsae.getMessage());
			return null;
		}
		for (byte[] part : parts) {
			md.update(part);
		}
		return md.digest();
	}

	private void sendLoginRequest(OFSMessage req) {
		XMPPConnection conn = m_Plugin.getOFSConnection();
		VsState stData = m_Plugin.getVsState();
		req.setType(IQ.Type.GET);
		req.setFrom(conn.getUser());
		req.setTo(conn.getHost());
		req.setPacketID("login_" + stData.getNextOFSid());

		// Setup packet filter & listener
		PacketIDFilter pFilter = new PacketIDFilter(req.getPacketID());
		m_Plugin.getOFSListener().addFilter(req.getPacketID(), pFilter);

		conn.sendPacket(req);
		stData.setLastActivity(req);
	}

	private boolean setPubList(List<String> publishers) {
		if ((publishers == null) || publishers.isEmpty()) {
			return false;
		}
		m_AllPublishers = publishers;
		m_PubList.clear();
		for (String vPub : publishers) {
			int atIdx = vPub.indexOf('@');
			if (atIdx != -1) {
				vPub = vPub.substring(atIdx);
			}
			m_PubList.add(vPub);
		}
		return true;
	}

	private String selectedSuffix() {
		String pub = (String)m_PubSelect.getSelectedItem();
		return (pub == null) ? "" : pub;
	}

	/**
	 * Implementation of ActionListener interface.
	 * Causes the input field to switch focus; a new publisher choice
	 * also changes the domain shown after the VS number.
	 *
	 * @param ae action event generated when focus needs to leave a field
	 */
	public void actionPerformed(ActionEvent ae) {
		Object src = ae.getSource();
		if (src instanceof JTextField) {
			JTextField input = (JTextField)src;
			input.transferFocus();
		}
		else if (src instanceof JComboBox) {
			JComboBox box = (JComboBox)src;
			m_SuffixLab.setText(selectedSuffix());
			box.transferFocus();
		}
	}

	private void showError(String errMsg, String cause) {
		m_Plugin.getTabManager().showError(errMsg, cause);
	}

	private void showError(String errMsg, String cause, String action) {
		m_Plugin.getTabManager().showError(errMsg, cause, action);
	}
}
