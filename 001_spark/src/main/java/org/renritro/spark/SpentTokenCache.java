package org.renritro.spark;

import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.MainWindow;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.SparkManager;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.ui.TabManager;

/**
 * SpentTokenCache tracks tokens expended by user accounts, keeping a
 * persistent copy on disk. Tracking spent tokens has two purposes:
 * (a) prevent immediate spending of a "just-received" token, and 
 * (b) allow token-level refund of charges.
 */
public final class SpentTokenCache {

    // The plugin object
    private SafeClient m_Plugin = null;

    // Local persistent copy's path
    private String m_SpentTokensPath = null;
    
    // Our in-mem cache of spent tokens.
    // Key is the token representation; value is the VS number.
    private ConcurrentHashMap<XMLToken, String> m_SpentTokens = null;
    
    // Constructor
    public SpentTokenCache(SafeClient plugin) {
        m_Plugin = plugin;
        m_SpentTokensPath = m_Plugin.getLogDir().getPath() + File.separator +
                            "spentTokens.xml";
        m_SpentTokens = new ConcurrentHashMap<XMLToken, String>();
    } // end constructor


    /**
     * On application startup, read in the saved spent tokens.
     * 
     * @return true on success, false on problem.
     */
    public boolean initSpentTokens() {
        
        // First validate and make an empty token cache file if needed.
        if ( (m_SpentTokensPath == null) || (m_SpentTokensPath.isEmpty()) ) {
            Log.error("Spent tokens cache file not set");
            return false;
        }
        
        File stFile = new File(m_SpentTokensPath);
        // If file does not exist, make it.
        if (!stFile.exists()) {
            try {
                if (!stFile.createNewFile()) {
                    Log.error("Could not create empty spent tokens file " +
                            stFile); // carry on
                }
            } catch (IOException ioe) {
                Log.error("Error creating empty spent tokens file", ioe);
                // while this is a problem, let's try to continue anyway..
            }
        }
        
        // Try opening the token cache file.
        FileReader fr = null;
        try {
            fr = new FileReader(m_SpentTokensPath);
        } catch (FileNotFoundException fnfe) {
            Log.error("Could not open spent tokens file", fnfe);
            return false;
        }
        BufferedReader br = new BufferedReader(fr);
        String line = null;
        XMLToken token = null;
        boolean ok = true;
        
        // Then read in all spent tokens and record them
        do { 
            try {
                line = br.readLine();
                if ( (line == null) || (line.isEmpty()) ) {
                    break;
                }
                
                // Each line contains the VS number, followed by "::",
                // followed by an encoded XML representation of the token.
                String[] tokLine = line.split("::");
                if (tokLine.length != 2) {
                    throw new DocumentException("Spent token corrupt line: " +
                                                line);
                }
                // OK, let's build an XMLToken from the representation read in.
                token = XMLToken.getTokenRep(tokLine[1], true);
                // Save this token in our cache.
                m_SpentTokens.put(token, tokLine[0]);
                
            } catch (IOException ioe) {
                Log.error("Spent token read error", ioe);
                ok = false;
                break;
            } catch (DocumentException de) {
                Log.error("Spent token parse problem", de);
                ok = false;
            }
        } while (line != null);
        try {
            fr.close();
        } catch (IOException ioe) {
            // Nothing
        }
        return ok;
    } // end initSpentTokens()
    
    
    /**
     * Saves the entire spentToken cache to persistent store,
     * returns false on error.
     * 
     * @return true on success, false on failure
     */
    public synchronized boolean syncSpentTokens() {
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(m_SpentTokensPath);
        } catch (FileNotFoundException fnfe) {
            Log.error("Could not open spent tokens file for write", fnfe);
            return false;
        }
        for (XMLToken tok : m_SpentTokens.keySet()) {
            pw.println(m_SpentTokens.get(tok) + "::" + tok.toXML());
        }
        pw.flush();
        pw.close();
        return true;
    }

    
    /**
     * Checks if a given token has been spent before.
     * 
     * @param token the XMLToken entry to check for.
     * @return true if spent and caller should reject, false otherwise.
     */
    public boolean spentBefore(XMLToken token) {
        if (token == null) {
            return false;
        }
        return m_SpentTokens.containsKey(token);
    } // end spentBefore()
    
    
    /**
     * Records a token on the spent tokens list, if given, and flushes the
     * spent tokens list to persistent store. This method also checks how
     * many expended tokens remain on a user's list, and purges if reaching
     * the auto-purge threshold.
     * 
     * @param token the XMLToken to record, may be null.
     * @param vsNum the VS number under which to record.
     */
    public void recordToken(XMLToken token, String vsNum) {
        
        if (token != null) {
            // We're ALWAYS supposed to record tokens spent.
            m_SpentTokens.put(token, vsNum);
            syncSpentTokens(); // flush to disk
        }
        
        // Check to see if we have "too many" expended tokens now, for logged
        // in user.
        ArrayList<XMLToken> ourSpentToks = getSpentTokens(vsNum);
        if (ourSpentToks.size() >= 10) {
            // Try auto-purging the VS's spent tokens
            if (!purgeSpentTokens()) {
                Log.error("Could not auto-purge spent tokens from " + 
                          vsNum);
                // Carry on, don't annoy the user.
            }
        } // end autopurge
        return;
    } // end recordToken()
    
    
    /**
     * Tell the VS to delete some spent tokens.
     * 
     * @return true on success, false on failure
     */
    public boolean purgeSpentTokens() {
        
        // Purge only makes sense when SOME user is logged in.
        VsState vsState = m_Plugin.getVsState();
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        String vsNum = secrets.getVSnumber();
        
        // Nothing to purge if no spent tokens are recorded for this VS.
        if ( (m_SpentTokens.isEmpty()) || (!m_SpentTokens.containsValue(vsNum)) ) {
            return true; // nothing one way or the other
        }
        
        XMPPConnection conn = SparkManager.getConnection();
        if ( (conn == null) || (!conn.isConnected()) ) {
            return false;
        }
        
        // Ok, time to build a purge request XML message. The details are
        // signed with the user's signing key, then encrypted to the
        // publisher's key.
        StringBuilder pDets = new StringBuilder(2048);
        pDets.append("<purgeDetails>");
        pDets.append("<vs_number>" + vsNum + "</vs_number>");
        pDets.append("<sdshash>" + new String(secrets.getVoucherIndex()));
        pDets.append("</sdshash>");
        pDets.append("<cap>" + secrets.getVouchRWCap() + "</cap>");
        pDets.append("<spentTokens>");
        int purgeTokCnt = 0;
        for (XMLToken tok : m_SpentTokens.keySet()) {
            if (m_SpentTokens.get(tok).equals(vsNum)) {
                pDets.append(tok.toXML());
                ++purgeTokCnt;
            }
        }
        pDets.append("</spentTokens>");
        // Then we sign the entire root content and append the signature
        // string to that content.
        byte sig[] = null;
        boolean ok = false;
        Signature pSig = null;
        try {
            pSig = Signature.getInstance("SHA1withRSA");
            pSig.initSign(secrets.getPrivKey());
            pSig.update(pDets.toString().getBytes());
            sig = pSig.sign();
            ok = true;
        } catch (NoSuchAlgorithmException nsae) {
            Log.error("No such signature algorithm", nsae);
        } catch (InvalidKeyException ike) {
            Log.error("Invalid privkey for token purge signature", ike);
        } catch (SignatureException se) {
            Log.error("Unable to create token purge signature", se);
        }
        if (!ok) {
            Log.error("Could not place signature on token purge <purgeDetails/>");
            return false;
        }
        pDets.append("<signature>" + StringUtils.encodeBase64(sig, false));
        pDets.append("</signature>");
        // End root element
        pDets.append("</purgeDetails>");
        
        // Make the encrypted detail set for the message
        String encDets = EncodingUtils.makeBase64PubkeyEncStr(pDets.toString(),
                                                              secrets.getVPKey());
        if (encDets == null) {
            return false;
        }
        
        // Put our fields in an OFSMessage type, and submit it with a confirm.
        OFSMessage purgeToks = new OFSMessage();
        purgeToks.setType(IQ.Type.SET);
        purgeToks.setFrom(conn.getUser());
        purgeToks.setTo(conn.getServiceName());
        purgeToks.setPacketID("purge_" + vsState.getNextOFSid());
        purgeToks.setOpcode("REQ_delete_spent_tokens");
        purgeToks.setVoucher_publisher(secrets.getPublisher());
        purgeToks.setPurgeDetails(encDets);

        // We set a response collector so we can wait for the purge response.
        PacketIDFilter pFilt = new PacketIDFilter(purgeToks.getPacketID());
        PacketCollector repColl = conn.createPacketCollector(pFilt);
        // Send, then hang on the collector and wait for the result on
        // the same stanza ID..
        TabManager tabm = m_Plugin.getTabManager();
        MainWindow mainWindow = SparkManager.getMainWindow();
        mainWindow.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        conn.sendPacket(purgeToks);
        vsState.setLastActivity(purgeToks);
        Packet pRep = repColl.nextResult(m_Plugin.getTimeout()); // null on timeout
        repColl.cancel();
        if (pRep == null) {
            Log.error("Timeout purging spent tokens");
            mainWindow.setCursor(null);
            tabm.showError("cannot purge spent tokens", "timed out");
            return false;
        }
        OFSMessage purgeRep = (OFSMessage)pRep;
        vsState.setLastActivity(purgeRep);
        if (purgeRep.getType() == IQ.Type.ERROR) {
            Log.error("Error purging spent tokens, code "
                     + purgeRep.getErrcode() + ": " + purgeRep.getErrmsg());
            mainWindow.setCursor(null);
            tabm.showError("warning, cannot purge spent tokens",
                           purgeRep.getErrcode() + ": " + purgeRep.getErrmsg(),
                           "will retry automatically at next logout");
            return false;
        }        
        // Decrypt the reply XML and process it.
        String encRep = purgeRep.getPurged();
        String decRep = EncodingUtils.getStrFromBase64PubkeyEnc(encRep,
                                                                secrets.getPrivKey());
        if ( (decRep == null) || (decRep.isEmpty()) ) {
            Log.error("Token purge reply would not decrypt");
            mainWindow.setCursor(null);
            return false;
        }
        Element purgedElt = EncodingUtils.buildElement(decRep);
        if (purgedElt == null) {
            Log.error("Token purge reply was null after decrypt");
            mainWindow.setCursor(null);
            return false;
        }
        // We have the server's list of deleted tokens. It should contain
        // only elements of these types:
        // <token> representing a token in its entirety
        // <signature> representing a signature over the list of tokens
        ArrayList<XMLToken> confirmedPurged = new ArrayList<XMLToken>(m_SpentTokens.size());
        StringBuilder signedDets = new StringBuilder(10240);
        Iterator eltIt = purgedElt.elementIterator();
        while (eltIt.hasNext()) {
            Element thisElt = (Element) eltIt.next();
            String eltName = thisElt.getName().toLowerCase();
            XMLToken token = null;
            if (eltName.equals("token")) {
                try {
                    token = XMLToken.getTokenRep(thisElt, false);
                    confirmedPurged.add(token);
                    signedDets.append(token.toXML());
                } catch (DocumentException de) {
                    Log.error("Unparseable token on purge confirm list: " +
                              thisElt.getText());
                }
            } else if (eltName.equals("signature")) {
                // Verify the publisher's signature over the list of
                // deleted tokens.
                Signature vSig = null;
                ok = false;
                try {
                    vSig = Signature.getInstance("SHA1withRSA");
                    vSig.initVerify(secrets.getVPKey());
                    vSig.update(signedDets.toString().getBytes());
                    ok = vSig.verify(StringUtils.decodeBase64(
                                     thisElt.getTextTrim()));
                } catch (NoSuchAlgorithmException nsae) {
                    Log.error("No such sig verify algorithm", nsae);
                } catch (InvalidKeyException ike) {
                    Log.error("Invalid key for token purge confirm sig check", ike);
                } catch (SignatureException se) {
                    Log.error("Unable to validate token purge confirmation sig", se);
                }
                if (!ok) {
                    Log.error("Bad signature on token purge confirmation");
                    mainWindow.setCursor(null);
                    return false;
                }
                // At this point, purge is confirmed valid.
                // Remove the items on the confirmed purged list from our
                // spent tokens cache.
                for (XMLToken tok : confirmedPurged) {
                    m_SpentTokens.remove(tok);
                }
            } else { // received junk
                Log.error("spurious element in token purge confirm: " + eltName);
            }
        } // end while loop processing reply
        // At this point, the ones confirmed purged by the server have been
        // removed from our view of the Spent Tokens List as well.
        mainWindow.setCursor(null);
        // save the in-mem copy to disk to keep in sync.
        syncSpentTokens();
        return true;
    } // end purgeSpentTokens()
    
    
    /**
     * Removes the given tokens from the in-mem cache of spent tokens, so
     * that unneeded marks don't count against the auto-purge threshold.
     * 
     * @param delTokens
     * @return true if any token was removed, false otherwise
     */
    public boolean removeTokens(ArrayList<XMLToken> delTokens) {
        if ( (delTokens == null) || (delTokens.isEmpty()) ) {
            return false;
        }
        boolean changed = false;
        for (XMLToken tok : delTokens) {
            if (m_SpentTokens.remove(tok) != null) {
                changed = true;
            }
        }
        return changed;
    } // end removeTokens()
    
    
    /**
     * Gets all spent tokens recorded as spent by a given user.
     * Copies and returns a representation of all tokens filed under the given
     * VS number as spent tokens.
     * 
     * @param vsNum
     * @return set of spent XMLToken objects, or empty list
     */
    public ArrayList<XMLToken> getSpentTokens(String vsNum) {
        ArrayList<XMLToken> retList = new ArrayList<XMLToken>(m_SpentTokens.size());
        for (XMLToken tok : m_SpentTokens.keySet()) {
            if (m_SpentTokens.get(tok).equals(vsNum)) {
                retList.add(tok);
            }
        }
        return retList;
    } // end getSpentTokens()

    
    /* The definitive list of things to be destroyed:
     * m_SpentTokens -- quick nulling of references
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // Clear the map.
            if ( (m_SpentTokens != null) && (!m_SpentTokens.isEmpty()) ) {
                m_SpentTokens.clear();
            }
        } finally {
            super.finalize();
        }
    } // end finalize()

}
