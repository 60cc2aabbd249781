/*
 * Stand-in for the user's XMPP server and the voucher-safe servers (OFS, PKS, SDS, DHT).
 * It runs on this machine only.
 */
package standin.server;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * What the OFS, PKS, SDS and DHT of one stand-in server share: the settings and the stores.
 * It is kept in memory only. Role calls hold this object's lock, so the stores are plain
 * collections; code outside a role call that touches them synchronizes on this object.
 */
public final class SharedState {
	private final Properties m_Settings;
	/** The voucher publisher's RSA-2048 key pair. */
	private final KeyPair m_VPKeys;
	/** publisher id → publisher public key */
	private final HashMap<String, PublicKey> m_PublisherKeys = new HashMap<String, PublicKey>();
	/** VS number → certificate of that safe's key */
	private final HashMap<String, X509Certificate> m_Certificates = new HashMap<String, X509Certificate>();
	/** folder index → SDS folder */
	private final HashMap<String, Folder> m_Folders = new HashMap<String, Folder>();
	/** token serial → issued token */
	private final HashMap<String, Token> m_Tokens = new HashMap<String, Token>();
	/** record id → DHT record */
	private final LinkedHashMap<Integer, DHTRecord> m_DHTRecords = new LinkedHashMap<Integer, DHTRecord>();
	/** recipient hash → DHT secret hash */
	private final HashMap<String, String> m_DHTSecrets = new HashMap<String, String>();
	private VoucherPublisher m_VoucherPublisher = null;
	private int m_LastFilename = 0;
	private int m_LastRecordId = 0;

	/**
	 * @param settings the server settings (domain, host, port, accounts, roles and the roles' own keys)
	 */
	public SharedState(Properties settings) {
		m_Settings = settings;
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(2048);
			m_VPKeys = gen.generateKeyPair();
		} catch (GeneralSecurityException gse) {
			throw new IllegalStateException("cannot make the publisher key", gse);
		}
	}

	/** @return the XMPP domain of this server; anonymous logins get JIDs in it */
	public String getDomain() {
		return m_Settings.getProperty("domain");
	}

	/** @return the loopback host the server listens on */
	public String getHost() {
		return m_Settings.getProperty("host");
	}

	/** @return the port the server listens on */
	public int getPort() {
		return Integer.parseInt(m_Settings.getProperty("port").trim());
	}

	/**
	 * @param key settings key
	 * @return its value, or null
	 */
	public String getSetting(String key) {
		return m_Settings.getProperty(key);
	}

	public KeyPair getVPKeys() {
		return m_VPKeys;
	}

	public HashMap<String, PublicKey> getPublisherKeys() {
		return m_PublisherKeys;
	}

	public HashMap<String, X509Certificate> getCertificates() {
		return m_Certificates;
	}

	public HashMap<String, Folder> getFolders() {
		return m_Folders;
	}

	public HashMap<String, Token> getTokens() {
		return m_Tokens;
	}

	public LinkedHashMap<Integer, DHTRecord> getDHTRecords() {
		return m_DHTRecords;
	}

	public HashMap<String, String> getDHTSecrets() {
		return m_DHTSecrets;
	}

	/**
	 * @return the voucher publisher behind the OFS and PKS (safes, issued vouchers and tokens,
	 *         pending payments, minting); made on first use
	 */
	public synchronized VoucherPublisher getVoucherPublisher() {
		if (m_VoucherPublisher == null)
			m_VoucherPublisher = new VoucherPublisher(this);
		return m_VoucherPublisher;
	}

	/** @return a file name never handed out before by this server */
	public synchronized String nextFilename() {
		return "f" + (++m_LastFilename);
	}

	/** @return a DHT record id never handed out before by this server */
	public synchronized int nextRecordId() {
		return ++m_LastRecordId;
	}

	/** An SDS folder: its capabilities, and the blobs and tokens kept in it. */
	public static final class Folder {
		private final String m_ReadCap;
		private final String m_RWCap;
		/** voucher folder: file name → voucher blob */
		private final LinkedHashMap<String, String> m_Vouchers = new LinkedHashMap<String, String>();
		/** voucher folder: token XML */
		private final ArrayList<String> m_TokenList = new ArrayList<String>();
		/** receipts folder: file name → pending payment blob */
		private final LinkedHashMap<String, String> m_Pending = new LinkedHashMap<String, String>();
		/** receipts folder: file name → receipt blob */
		private final LinkedHashMap<String, String> m_Receipts = new LinkedHashMap<String, String>();

		public Folder(String readCap, String rwCap) {
			m_ReadCap = readCap;
			m_RWCap = rwCap;
		}

		public String getReadCap() {
			return m_ReadCap;
		}

		public String getRWCap() {
			return m_RWCap;
		}

		public LinkedHashMap<String, String> getVouchers() {
			return m_Vouchers;
		}

		public ArrayList<String> getTokenList() {
			return m_TokenList;
		}

		public LinkedHashMap<String, String> getPending() {
			return m_Pending;
		}

		public LinkedHashMap<String, String> getReceipts() {
			return m_Receipts;
		}
	}

	/** A token the publisher issued, and whether it was spent. */
	public static final class Token {
		private final String m_XML;
		private boolean m_Spent = false;

		public Token(String xml) {
			m_XML = xml;
		}

		public String getXML() {
			return m_XML;
		}

		public boolean isSpent() {
			return m_Spent;
		}

		public void setSpent(boolean spent) {
			m_Spent = spent;
		}
	}

	/** A DHT record for one recipient. */
	public static final class DHTRecord {
		private final String m_RecipientHash;
		private final String m_Blob;
		private boolean m_Marked = false;

		public DHTRecord(String recipientHash, String blob) {
			m_RecipientHash = recipientHash;
			m_Blob = blob;
		}

		public String getRecipientHash() {
			return m_RecipientHash;
		}

		public String getBlob() {
			return m_Blob;
		}

		public boolean isMarked() {
			return m_Marked;
		}

		public void setMarked(boolean marked) {
			m_Marked = marked;
		}
	}
}
