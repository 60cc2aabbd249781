package org.renritro.spark;

import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.spark.util.log.Log;

/**
 * A VsSecrets object serves to store the user's secrets (i.e. access
 * credentials) from logging in to their RenriTro. These include storage
 * read/write capabilities on the voucher store and receipt store, etc.
 */
public final class VsSecrets {

    // Private class fields. The logged-in VS's number, private key, cert, etc.
    private String m_VSnumber = null;
    private KeyPair m_KeyPair = null;
    private X509Certificate m_Certificate = null;
    
    // These belong to the initial configured VS..
    private char[] m_VoucherIndex = null;
    private char[] m_VoucherReadCap = null;
    private char[] m_ReceiptIndex = null;
    private char[] m_ReceiptRWCap = null;
    private char[] m_DHTMarkHash = null;
    private String m_EncVouchRWCap = null;
    // These belong to whatever publisher is selected for a VS.
    // These values are valid after some VP has been selected.
    private String m_SDSDomain = null; // e.g. example.com
    private final ArrayList<InetSocketAddress> m_SDSGateways =
            new ArrayList<InetSocketAddress>();
    private String m_DHTDomain = null; // e.g. example.com
    private final ArrayList<InetSocketAddress> m_DHTNodes =
            new ArrayList<InetSocketAddress>();
    // The keyServers element stores a list of <host, port> entries in a list.
    // The host may be a literal address, or a domain name.
    private final HashMap<String, ArrayList<InetSocketAddress>> m_KeyServers =
            new HashMap<String, ArrayList<InetSocketAddress>>();
    private String m_SelectedVP = null;
    private PublicKey m_VPPubKey = null;
    
    private boolean m_IsInitialized = false;
    
    // Default constructor
    public VsSecrets() {
        m_DHTMarkHash = null;
        m_ReceiptRWCap = null;
        m_VoucherReadCap = null;
        m_SelectedVP = "";
        m_EncVouchRWCap = "";
        m_VSnumber = "";
        m_SDSDomain = "";
        m_DHTDomain = "";
        m_IsInitialized = false;
    } // end default constructor
    
    
    // Read-only getters
    public String getVSnumber() { return m_VSnumber; }
    public PublicKey getPubKey() {
        if (m_KeyPair == null) {
            return null;
        }
        return m_KeyPair.getPublic();
    }
    public PrivateKey getPrivKey() {
        if (m_KeyPair == null) {
            return null;
        }
        return m_KeyPair.getPrivate();
    }
    public X509Certificate getCertificate() { return m_Certificate; }
    public char[] getVoucherIndex() { return m_VoucherIndex.clone(); }
    public char[] getVoucherReadCap() { return m_VoucherReadCap.clone(); }
    public char[] getReceiptIndex() { return m_ReceiptIndex.clone(); }
    public char[] getReceiptRWCap() { return m_ReceiptRWCap.clone(); }
    public char[] getDHTMarkHash() { return m_DHTMarkHash.clone(); }
    public String getVouchRWCap() { return m_EncVouchRWCap; }
    public String getSDSDomain() { return m_SDSDomain; }
    public ArrayList<InetSocketAddress> getSDSGateways() { return m_SDSGateways; }
    public String getDHTDomain() { return m_DHTDomain; }
    public ArrayList<InetSocketAddress> getDHTNodes() { return m_DHTNodes; }
    public HashMap<String, ArrayList<InetSocketAddress>> getKeyServers() { return m_KeyServers; }
    public String getPublisher() {return m_SelectedVP; }
    public PublicKey getVPKey() { return m_VPPubKey; }
    public boolean isInit() { return m_IsInitialized; }

    /**
     * One-stop initializer that sets all required fields as the user
     * authenticates with the RenriTro. All values must be non-null and
     * non-empty, otherwise nothing is set.
     * 
     * This call must NOT be used to set the network data elements.
     * 
     * @param VSnum the user's configured RenriTro number
     * @param cert self-signed X509 certificate for VSnum
     * @param privKey private key for VSnum
     * @param vouchIndex voucher list/refresh index
     * @param vouchReadCap voucher read capability
     * @param receiptIndex SDS index for temporary receipt entries
     * @param receiptRWCap storage read/write capability on SDS content
     * @param DHThash hash of DHT marked self-signed cert
     * @param vouchRWCap SDS read/write capability for VS voucher descriptors
     * @return true on success, false on failure.
     */
    public boolean initialize(String VSnum,
                              X509Certificate cert, PrivateKey privKey,
                              char[] vouchIndex,
                              char[] vouchReadCap,
                              char[] receiptIndex,
                              char[] receiptRWCap,
                              char[] DHThash,
                              String vouchRWCap) {
        if ( (cert == null) || (privKey == null) || (vouchIndex == null) ||
             (vouchIndex.length == 0) || (vouchReadCap == null) ||
             (vouchReadCap.length == 0) || (receiptIndex == null) ||
             (receiptIndex.length == 0) || (receiptRWCap == null) ||
             (receiptRWCap.length == 0) || (DHThash == null) ||
             (DHThash.length == 0) || (vouchRWCap == null) ||
             (vouchRWCap.isEmpty()) || (VSnum == null) ||
             (VSnum.isEmpty()) ) {
            return false;
        }
        
        m_VSnumber = new String(VSnum);
        m_Certificate = cert;
        m_KeyPair = new KeyPair(cert.getPublicKey(), privKey);
        m_VoucherIndex = vouchIndex.clone();
        m_VoucherReadCap = vouchReadCap.clone();
        m_ReceiptIndex = receiptIndex.clone();
        m_ReceiptRWCap = receiptRWCap.clone();
        m_DHTMarkHash = DHThash.clone();
        m_EncVouchRWCap = new String(vouchRWCap);
        m_IsInitialized = true;
        return true;
    } // end initialize()
    
    
    /**
     * Call this method for a properly logged-in VS to initialize the network
     * addresses and keys according to what voucher provider the VS selected.
     * Note that SDS domains must be unqualified for use by OFS, that is, they
     * should be bare domains without a sub-domain prefix. We have no checks
     * to enforce this.
     *
     * @param SDSdomain the domain of the SDS (e.g. example.com)
     * @param SDSlist the list of SDS gateways for the chosen domain
     * @param DHTdomain the domain of the DHT (e.g. example.com)
     * @param DHTlist the list of DHT nodes for the chosen domain
     * @param PKSlist the list of fingerprint-indexed key servers to search
     *                when looking for a signer's public key
     * @return true on success, false if a list could not be added
     */
    public boolean initNetwork(String SDSdomain,
                               List<InetSocketAddress> SDSlist,
                               String DHTdomain,
                               List<InetSocketAddress> DHTlist,
                               HashMap<String, ArrayList<InetSocketAddress>> PKSlist) {
        
        if (!m_IsInitialized) {
            Log.warning("Init network conf without login blob");
        }

        // First, remove any existing (stale) entries set by a prior
        // initialization.
        m_SDSGateways.clear();
        m_DHTNodes.clear();
        m_KeyServers.clear();

        // Next, populate our network arrays afresh for the latest
        // chosen provider.
        boolean gotErr = false;
        m_SDSDomain = new String(SDSdomain);
        if (!m_SDSGateways.addAll(SDSlist)) {
            gotErr = true;
        }
        m_DHTDomain = new String(DHTdomain);
        if (!m_DHTNodes.addAll(DHTlist)) {
            gotErr = true;
        }
        m_KeyServers.putAll(PKSlist);

        return !gotErr;
    } // end initNetwork()

    
    /**
     * Method that deletes all current data. Called at logout.
     */
    public void deinitialize() {
        
        if (!m_IsInitialized) {
            return; // don't clear junk
        }
        
        m_KeyPair = null;
        m_VPPubKey = null;
        Arrays.fill(m_VoucherIndex, ' ');
        Arrays.fill(m_VoucherReadCap, ' ');
        Arrays.fill(m_ReceiptIndex, ' ');
        Arrays.fill(m_ReceiptRWCap, ' ');
        Arrays.fill(m_DHTMarkHash, ' ');
        m_DHTMarkHash = null;
        m_ReceiptRWCap = null;
        m_VoucherReadCap = null;
        m_DHTDomain = "";
        m_SDSDomain = "";
        m_SelectedVP = "";
        m_EncVouchRWCap = "";
        m_IsInitialized = false;
        // Clear out the network info
        m_SDSGateways.clear();
        m_DHTNodes.clear();
        m_KeyServers.clear();
        return;
    } // end deinitialize()

    
    
    ////////////////////////////////////////////////////////////////////////    
    // The following section describes methods that set the values in
    // this local copy.
    ////////////////////////////////////////////////////////////////////////

    
    /**
     * Sets the voucher provider ID as selected by the user.
     * @param publisher the VP ID selected in the UI.
     */
    public void setPublisher(String publisher) {
        if (publisher != null) {
            m_SelectedVP = new String(publisher);
        }
        return;
    } // end setPublisher()
    
    
    /**
     * Attempts to set the provider signing key.
     * @param vpKey the VP public key selected in the UI.
     */
    public void setVPKey(PublicKey vpKey) {
        if (vpKey != null) {
            m_VPPubKey = vpKey;
        }
        return;
    } // end setVPKey()
    
    
    /**
     * Attempts to set the user's key pair.
     * @param kp the VS's signing key pair.
     */
    public void setKeys(KeyPair kp) {
        if ( (kp != null) && (kp.getPrivate() != null) &&
             (kp.getPublic() != null) ) {
            m_KeyPair = kp;
        }
        return;
    } // end setKeys()

    
    /**
     * Attempts to set a converted, DHT-marked version of a configured VS
     * identity.
     * 
     * @param hash the hash to set
     */
    public void setDHThash(String hash) {
        if ( (hash != null) && (!hash.isEmpty()) ) {
            m_DHTMarkHash = hash.toCharArray();
        }        
    } // end setDHThash()

    
    // We also overload the finalize() method to blank out any data we hold.
    @Override
    protected void finalize() throws Throwable {
        if (!m_IsInitialized) {
            super.finalize();
        } else {
            try {
                Arrays.fill(m_VoucherIndex, ' ');
                Arrays.fill(m_VoucherReadCap, ' ');
                Arrays.fill(m_ReceiptIndex, ' ');
                Arrays.fill(m_ReceiptRWCap, ' ');
                Arrays.fill(m_DHTMarkHash, ' ');
                m_DHTMarkHash = null;
                m_ReceiptRWCap = null;
                m_VoucherReadCap = null;
                m_DHTDomain = "";
                m_SDSDomain = "";
                m_SelectedVP = "";
                m_EncVouchRWCap = "";
                // Clear out the network info
                m_SDSGateways.clear();
                m_DHTNodes.clear();
                m_KeyServers.clear();
            } finally {
                m_IsInitialized = false;
                super.finalize();
            }
        }
    } // end finalize()
    
}
