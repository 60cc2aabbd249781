package org.renritro.spark.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import org.dom4j.Element;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.spark.SparkManager;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.renritro.spark.EncodingUtils;
import org.renritro.spark.OFSListener;
import org.renritro.spark.OFSMessage;
import org.renritro.spark.SafeClient;
import org.renritro.spark.VsSecrets;
import org.renritro.spark.VsState;

/**
 * A safe is created through NewSafePane.sendInitSafe, then logged into through LoginPane:
 * the login must send the creation's hashkey and decode the creation's secret details.
 * Runs under a display (Xvfb); error dialogs are recorded and closed.
 */
public class LoginPaneTest {
	private static final String PUB = "vp@vp.example";
	private static final String VS = "alice-1@vp.example";
	private static final String PIN = "4711";
	private static final String LONG_PHRASE = "Abc12345XY";
	private static final String PASSPHRASE = "correct horse 1";

	private static final List<String> s_Dialogs = new CopyOnWriteArrayList<String>();
	private static X509Certificate s_Cert;
	private static PrivateKey s_PrivKey;
	private static String s_SecretDetails;   // secret_details as sent at creation
	private static String s_Hashkey;         // hashkey as sent at creation
	private static String s_DHTHash;         // DHT mark hash set at creation

	private FakeConnection m_Conn;
	private SafeClient m_Plugin;
	private LoginPane m_Pane;

	/** OFS connection that records requests and answers REQ_create_safe with one publisher. */
	static final class FakeConnection extends XMPPConnection {
		final List<Packet> m_Sent = new CopyOnWriteArrayList<Packet>();
		private final List<Collector> m_Collectors = new CopyOnWriteArrayList<Collector>();

		FakeConnection() {
			super(new ConnectionConfiguration("localhost", 5222, "vp.example"));
		}

		@Override
		public String getUser() {
			return "alice@vp.example/spark";
		}

		@Override
		public PacketCollector createPacketCollector(PacketFilter filter) {
			Collector c = new Collector(this, filter);
			m_Collectors.add(c);
			return c;
		}

		@Override
		public void sendPacket(Packet p) {
			m_Sent.add(p);
			if ("REQ_create_safe".equals(((OFSMessage)p).getOpcode())) {
				OFSMessage rep = new OFSMessage();
				rep.setType(IQ.Type.RESULT);
				rep.setPacketID(p.getPacketID());
				rep.setOpcode("REP_publisher_list");
				rep.setVoucher_publisher(PUB);
				for (Collector c : m_Collectors) {
					if (c.getPacketFilter().accept(rep)) {
						c.deliver(rep);
					}
				}
			}
		}

		OFSMessage last(String opcode) {
			OFSMessage found = null;
			for (Packet p : m_Sent) {
				if (opcode.equals(((OFSMessage)p).getOpcode())) {
					found = (OFSMessage)p;
				}
			}
			return found;
		}
	}

	static final class Collector extends PacketCollector {
		Collector(XMPPConnection conn, PacketFilter filter) {
			super(conn, filter);
		}

		void deliver(Packet p) {
			processPacket(p);
		}
	}

	@BeforeClass
	public static void createSafe() throws Exception {
		// the VS key and certificate, as the VP would issue them
		File ks = File.createTempFile("vskeys", ".p12");
		ks.delete();
		Process kt = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "vs", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + VS,
				"-ext", "SAN=email:" + VS, "-validity", "30", "-storetype", "PKCS12",
				"-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret")
				.inheritIO().start();
		assertEquals(0, kt.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(ks);
		store.load(in, "secret".toCharArray());
		in.close();
		ks.delete();
		s_Cert = (X509Certificate)store.getCertificate("vs");
		s_PrivKey = (PrivateKey)store.getKey("vs", "secret".toCharArray());
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair vp = gen.generateKeyPair();

		Thread closer = new Thread() {
			@Override
			public void run() {
				// a dialog is closed on the poll after it was first seen showing: disposed while
				// show() is still entering its modal loop, it would leave the caller waiting for good
				Set<Window> seen = new HashSet<Window>();
				while (true) {
					for (Window w : Window.getWindows()) {
						if ((w instanceof JDialog) && w.isShowing() && !seen.add(w)) {
							JOptionPane op = find(w, JOptionPane.class);
							s_Dialogs.add((op == null) ? "" : String.valueOf(op.getMessage()));
							w.dispose();
						}
					}
					try { Thread.sleep(50); } catch (InterruptedException ie) { return; }
				}
			}
		};
		closer.setDaemon(true);
		closer.start();

		// creation: NewSafePane step 2 with this PIN, long-phrase and passphrase
		LoginPaneTest t = new LoginPaneTest();
		t.setUp();
		VsSecrets secrets = t.m_Plugin.getLoginSecrets();
		secrets.setPublisher(PUB);
		secrets.setVPKey(vp.getPublic());
		assertTrue(secrets.initialize(VS, s_Cert, s_PrivKey, "vidx".toCharArray(), "vrd".toCharArray(),
				"ridx".toCharArray(), "rrw".toCharArray(), "**temp**".toCharArray(), "vrw"));
		NewSafePane nsp = new NewSafePane(t.m_Plugin, false);
		set(nsp, "m_PIN", PIN);
		set(nsp, "m_Passphrase", PASSPHRASE.getBytes());
		set(nsp, "m_LongPhrase", LONG_PHRASE.toCharArray());
		set(nsp, "m_SubmitButton", new JButton());
		for (int i = 1; i <= 5; i++) {
			((JTextComponent)get(nsp, "m_Answer" + i + "UI")).setText("answer" + i);
		}
		Method send = NewSafePane.class.getDeclaredMethod("sendInitSafe");
		send.setAccessible(true);
		send.invoke(nsp);
		OFSMessage init = t.m_Conn.last("REQ_init_safe");
		assertNotNull(init);
		Element details = EncodingUtils.buildElement(
				EncodingUtils.getStrFromBase64PubkeyEnc(init.getDetails_blob(), vp.getPrivate()));
		s_SecretDetails = details.element("secret_details").getTextTrim();
		s_Hashkey = details.element("hashkey").getTextTrim();
		s_DHTHash = new String(secrets.getDHTMarkHash());
	}

	@Before
	public void setUp() throws Exception {
		m_Conn = new FakeConnection();
		SparkManager.setSession(m_Conn, new DiscoverItems(), null);
		m_Plugin = new SafeClient();
		set(m_Plugin, "m_StateData", new VsState());
		set(m_Plugin, "m_LoginSecrets", new VsSecrets());
		set(m_Plugin, "m_OFSListener", new OFSListener(m_Plugin));
		set(m_Plugin, "m_TabManager", new TabManager(m_Plugin));
		m_Pane = m_Plugin.getTabManager().getLoginPane();
	}

	@Test
	public void loginSendsCreationHashkeyAndDecodesCreationSecrets() throws Exception {
		phase1("Alice-1", PIN);
		OFSMessage initLogin = m_Conn.last("REQ_initiate_login");
		assertNotNull(initLogin);
		assertEquals(s_Hashkey, initLogin.getHashkey());
		assertEquals(PUB, initLogin.getVoucherPublisher());

		phase2(PASSPHRASE, "A", "2", "Y");
		OFSMessage perform = m_Conn.last("REQ_perform_login");
		assertNotNull(perform);
		assertEquals(s_Hashkey, perform.getHashkey());
		assertEquals('2', perform.getLong_phrase_char2());

		m_Pane.setLoginblob(s_SecretDetails);
		assertTrue(m_Pane.decodeLoginblob());
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		assertTrue(secrets.isInit());
		assertEquals(VS, secrets.getVSnumber());
		assertEquals(PUB, secrets.getPublisher());
		assertEquals(s_Cert, secrets.getCertificate());
		assertArrayEquals(s_PrivKey.getEncoded(), secrets.getPrivKey().getEncoded());
		assertEquals("vidx", new String(secrets.getVoucherIndex()));
		assertEquals("vrd", new String(secrets.getVoucherReadCap()));
		assertEquals("ridx", new String(secrets.getReceiptIndex()));
		assertEquals("rrw", new String(secrets.getReceiptRWCap()));
		assertEquals("vrw", secrets.getVouchRWCap());
		assertEquals(s_DHTHash, new String(secrets.getDHTMarkHash()));
	}

	@Test
	public void wrongPassphraseIsReportedAndLoginStartsOver() throws Exception {
		phase1("alice-1", PIN);
		phase2("wrong passphrase", "A", "2", "Y");
		m_Pane.setLoginblob(s_SecretDetails);
		int shown = s_Dialogs.size();
		assertFalse(m_Pane.decodeLoginblob());
		assertFalse(m_Plugin.getLoginSecrets().isInit());
		assertTrue(s_Dialogs.size() > shown);
		// back to the first step, the VS number kept for the retry
		for (int i = 0; (i < 100) && (labelled("Enter your PIN: ") == null); i++) {
			Thread.sleep(50);
		}
		assertEquals("alice-1", labelled("Enter your voucher safe number").getText());
	}

	@Test
	public void emptyFieldIsRefusedBeforeSending() throws Exception {
		int shown = s_Dialogs.size();
		phase1("alice-1", "");
		assertEquals(shown + 1, s_Dialogs.size());
		assertNull(m_Conn.last("REQ_initiate_login"));

		phase1("alice-1", PIN);
		phase2("", "A", "2", "Y");
		assertEquals(shown + 2, s_Dialogs.size());
		assertNull(m_Conn.last("REQ_perform_login"));
	}

	private void phase1(String vsNum, String pin) {
		m_Pane.getPublisherList();
		m_Pane.initPhase1();
		labelled("Enter your voucher safe number").setText(vsNum);
		labelled("Enter your PIN: ").setText(pin);
		button("Login").doClick();
	}

	private void phase2(String passphrase, String c1, String c2, String c3) {
		// positions 1, 5 and 10 of the long-phrase: A, 2 and Y
		OFSMessage challenge = new OFSMessage();
		challenge.setOpcode("REP_long-phrase_challenge");
		challenge.setLong_phrase_len(LONG_PHRASE.length());
		challenge.setLong_phrase_index1(1);
		challenge.setLong_phrase_index2(5);
		challenge.setLong_phrase_index3(10);
		m_Pane.setChallenge(challenge);
		m_Pane.initPhase2();
		labelled("Long-phrase character 1 of 10: ").setText(c1);
		labelled("Long-phrase character 5 of 10: ").setText(c2);
		labelled("Long-phrase character 10 of 10: ").setText(c3);
		labelled("Enter your passphrase: ").setText(passphrase);
		button("Login").doClick();
	}

	private JTextComponent labelled(String text) {
		for (JLabel l : all(m_Pane, JLabel.class)) {
			if (text.equals(l.getText())) {
				return (JTextComponent)l.getLabelFor();
			}
		}
		return null;
	}

	private JButton button(String text) {
		for (JButton b : all(m_Pane, JButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		return null;
	}

	private static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new CopyOnWriteArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(all((Container)child, type));
			}
		}
		return found;
	}

	private static <T> T find(Container c, Class<T> type) {
		List<T> found = all(c, type);
		return found.isEmpty() ? null : found.get(0);
	}

	private static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	private static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
