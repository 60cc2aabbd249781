package org.renritro.spark;

import java.net.InetSocketAddress;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Random;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.spark.SparkManager;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.ui.TabManager;

/**
 * PKS traffic listener
 *
 * (implements PacketListener)
 */
public final class PKSListener implements PacketListener {
    private SafeClient m_Plugin;
    private OFSMessage m_PendInitSafe;  // message pending pubkey fetch from PKS
    private XMPPConnection m_PKSConn;   // XMPP connection to PKS

    public PKSListener(SafeClient plugin) {
        m_Plugin = plugin;
    }

    @Override
    public void processPacket(Packet packet) {
        // dispatch on the messages from PKS!

        XMPPConnection   OFSconn = SparkManager.getConnection();
        TabManager tm = m_Plugin.getTabManager();

        if (packet instanceof PKSMessage) {

            PKSMessage thisMsg = (PKSMessage) packet;
            String opcode = thisMsg.getOpcode();

            // update our sense of last PKS activity
            VsState stateObj = m_Plugin.getVsState();
            stateObj.setLastActivity(thisMsg);

            // first see if it's an error code
            if (thisMsg.getType() == IQ.Type.ERROR) {
                Log.error("Got an error: code " + thisMsg.getErrcode() +
                          ", " + thisMsg.getErrmsg());
                tm.showError("PKS error code " + thisMsg.getErrcode() +
                             ", " + thisMsg.getErrmsg());
                // remove our filter and return
                m_PKSConn.removePacketListener(this);
                return;
            } // end if an error packet


            //
            // opcode REP_pubkey
            //
            if (opcode.equalsIgnoreCase("REP_pubkey")) {

                PublicKey vpPubkey = EncodingUtils.getPubkeyFromBase64Str(
                                                    thisMsg.getPublic_key());
                if (vpPubkey == null) {
                    Log.error("VP pubkey transmitted was not valid");
                    tm.showError("Invalid publisher pubkey");
                    // remove our filter and return
                    m_PKSConn.removePacketListener(this);
                    return;
                }
                // encrypt the pending InitSafe's details blob with the VP pubkey
                String encDetBlob = EncodingUtils.makeBase64PubkeyEncStr(
                                                m_PendInitSafe.getDetails_blob(),
                                                vpPubkey);
                if (encDetBlob == null) {
                    Log.error("Could not encrypt details blob for VP");
                    tm.showError("error encrypting details blob with VP pubkey");
                    // remove our filter and return
                    m_PKSConn.removePacketListener(this);
                    return;
                }
                m_PendInitSafe.setDetails_blob(encDetBlob);
                // now set up NEW filter for the ack or error
                // for the InitSafe request to OFS
                PacketIDFilter pFilter = new PacketIDFilter(
                                               m_PendInitSafe.getPacketID());
                OFSconn.addPacketListener(m_Plugin.getOFSListener(), pFilter);

                OFSconn.sendPacket(m_PendInitSafe);
                // set latest OFS activity and pending request buffer
                m_Plugin.getVsState().setLastActivity(m_PendInitSafe);
                m_PendInitSafe = null;

            } // end pubkey message
            
            else {
                Log.error("Unrecognized PKS opcode " + opcode +
                          ", XML: " + packet.toXML());
                tm.showError("PKS reply opcode unrecognized, " + opcode);
            }
        } // end it's a PKSMessage
        else {
            Log.error("Non-PKSMessage packet received, with " +
                      "XML: " + packet.toXML());
        }
        // all done, so remove ourselves
        m_PKSConn.removePacketListener(this);
        return;
    }

    /**
     * Setter for pending InitSafe message that's stalled while
     * waiting for the VP (Publish-Ack) pubkey
     */
    public void setPendingMsg(OFSMessage msg) {
        m_PendInitSafe = msg;
    }

    /**
     * Set our connection to the PKS server.
     * Closes any existing connection that is open
     */
    public void setPKSConnection(XMPPConnection conn) {
        if (conn.isConnected()) {
            if (m_PKSConn != null) {
                m_PKSConn.disconnect();
            }
            m_PKSConn  = conn;
        }
    }

    /**
     * Grab a random Key Server from the set currently configured.
     */
    private InetSocketAddress getRandomPKS() {
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        HashSet<InetSocketAddress> keyServers = secrets.getKeyServers();
        if (keyServers.isEmpty()) {
            Log.error("No key servers defined");
            return null;
        }
        int numKS = keyServers.size();
        InetSocketAddress[] ksAry = new InetSocketAddress[numKS];
        ksAry = keyServers.toArray(ksAry);
        int ksIdx = 0;
        
        if (numKS > 1) {
            Random rng = new Random();
            ksIdx = rng.nextInt(numKS); // randomly select
        }
        return ksAry[ksIdx];
    }

    /**
     * Obtain pubkey of Voucher Publisher (fetched over an anonymous
     * PKS connection) and store it in the login secrets.
     */
    public boolean obtainVPpubkey() {
        VsState vsState = m_Plugin.getVsState();
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        TabManager tm = m_Plugin.getTabManager();

        InetSocketAddress keyServ = getRandomPKS();
        if (keyServ == null) {
            Log.error("Cannot look up VP key, no key servers defined");
            return false;
        }

        PKSMessage getVPkey = new PKSMessage();
        getVPkey.setType(IQ.Type.GET);
        getVPkey.setTo(keyServ.getHostName());
        getVPkey.setOpcode("REQ_get_pubkey");
        getVPkey.setUser_id(secrets.getPublisher());
        getVPkey.setPacketID("get_" + vsState.getNextPKSid());

        boolean needNewConn = true;
        if ((m_PKSConn != null) && (m_PKSConn.isConnected())) {
            // connected, so is it to the right server?
            if (m_PKSConn.getHost().equals(keyServ.getHostName())  && 
                m_PKSConn.getPort() == keyServ.getPort()          ) {
                // same host/port
                needNewConn = false;
            }
        } // end check of existing connection

        if (needNewConn) {
            // connect anonymously to the PKS
            ConnectionConfiguration cc =
                new ConnectionConfiguration(keyServ.getHostName(),
                                            keyServ.getPort());
            XMPPConnection pksConn =
                new XMPPConnection(cc);
            try {
                pksConn.connect();
            } catch (XMPPException xe) {
                Log.error("Could not connect to PKS", xe);
                tm.showError("unable to fetch publisher pubkey from key server",
                             xe.getMessage(),
                             "log out and try again later");
                return false;
            }

            // login anon so you can make packets

            try {
                pksConn.loginAnonymously();
            } catch (XMPPException xe) {
                Log.error("Could not login anon to PKS", xe);
                tm.showError("unable to fetch publisher pubkey from key server",
                             xe.getMessage());
                pksConn.disconnect();
                return false;
            }
            // keep the connection, to keep authentication! :-)
            setPKSConnection(pksConn);
        } // end if we need login and connect

        // set up a collector for the reply

        PacketIDFilter pksFilt = new PacketIDFilter(getVPkey.getPacketID());
        PacketCollector repColl = m_PKSConn.createPacketCollector(pksFilt);

        // fill in the blank:
        getVPkey.setFrom(m_PKSConn.getUser());
        m_PKSConn.sendPacket(getVPkey);
        vsState.setLastActivity(getVPkey);

        // now wait for the reply ...

        Packet pksRep = repColl.nextResult(m_Plugin.getTimeout());
        repColl.cancel();
        if (pksRep == null) {
            // no reply, timeout
            Log.error("PKS not responding");
            tm.showError("unable to fetch publisher pubkey from key server",
                           "timeout, PKS not responding",
                           "try again later");
            m_PKSConn.disconnect();
            return false;
        }
        // sanity check typing on response
        if (!(pksRep instanceof PKSMessage)) {
            Log.error("Weird non-PKSMessage IQ received from PKS: " +
                      pksRep.toXML());
            return false;
        }
        PKSMessage ksRep = (PKSMessage) pksRep;
        String pksOp = ksRep.getOpcode();
        vsState.setLastActivity(ksRep);

        // first see if it's an error code
        if (ksRep.getType() == IQ.Type.ERROR) {
            Log.error("Got an error: code " + ksRep.getErrcode() +
                      ", " + ksRep.getErrmsg());
            tm.showError("unable to fetch publisher pubkey from key server",
                         "received error code " + ksRep.getErrcode() +
                         " , " + ksRep.getErrmsg());
            return false;
        }

        if (pksOp.equalsIgnoreCase("REP_pubkey")) {
            // got the key, parse it out
            PublicKey vpPubkey =
                EncodingUtils.getPubkeyFromBase64Str(ksRep.getPublic_key());
            if (vpPubkey == null) {
                Log.error("Null VP key after parsing");
                tm.showError("unable to fetch publisher pubkey from key server",
                             "unparseable publisher key received");
                return false;
            }
            // else it parsed just fine
            secrets.setVPKey(vpPubkey);
            return true;
        }
        // Unrecognized opcode reply
        Log.error("Aberrant opcode " + pksOp + " on PKS reply");
        return false;
    } // end obtainVPpubkey()

    
    /**
     * Obtain public key for any Voucher Spender (VS) whose key we need.
     * Fetching that involves getting the cert, parsing it,
     * extracting pubkey, and returning it,
     * possibly nulls but no exceptions.
     */
    public PublicKey obtainVSpubkey(String vsNum) {
        VsState vsState = m_Plugin.getVsState();
        TabManager tm = m_Plugin.getTabManager();
        InetSocketAddress keyServ = getRandomPKS();
        if (keyServ == null) {
            Log.error("Cannot look up VS key, no key servers defined");
            tm.showError("cannot look up public key for VS# " + vsNum,
                         "no key servers defined");
            return null;
        }

        PKSMessage getCert = new PKSMessage();
        getCert.setType(IQ.Type.GET);
        getCert.setTo(keyServ.getHostName());
        getCert.setPacketID("get_" + vsState.getNextPKSid());
        getCert.setOpcode("REQ_get_cert");
        getCert.setUser_id(vsNum);

        boolean needNewConn = true;
        if ((m_PKSConn != null) && (m_PKSConn.isConnected())) {
            // connected, so is it to the right server?
            if (m_PKSConn.getHost().equals(keyServ.getHostName())  &&
                m_PKSConn.getPort() == keyServ.getPort()          ) {
                // same host/port
                needNewConn = false;
            }
        } // end check of existing connection

        if (needNewConn) {
            // connect anonymously to the PKS
            ConnectionConfiguration cc =
                new ConnectionConfiguration(keyServ.getHostName(),
                                            keyServ.getPort());
            XMPPConnection pksConn =
                new XMPPConnection(cc);

            try {
                pksConn.connect();
            } catch (XMPPException xe) {
                Log.error("Could not connect to PKS", xe);
                tm.showError("unable to fetch VS pubkey from key server",
                             "could not connect to PKS: " + xe.getMessage());
                return null;
            }

            // login anon so you can make packets

            try {
                pksConn.loginAnonymously();
            } catch (XMPPException xe) {
                Log.error("Could not login anon to PKS", xe);
                tm.showError("unable to fetch VS pubkey from key server",
                             "could not login anon to PKS: " + xe.getMessage());
                pksConn.disconnect();
                return null;
            }
            // keep the connection, to keep authentication! :-)
            setPKSConnection(pksConn);
        } // end if we need login and connect

        // set up a collector for the reply

        PacketIDFilter pksFilt = new PacketIDFilter(getCert.getPacketID());
        PacketCollector repColl = m_PKSConn.createPacketCollector(pksFilt);

        // fill in the blank:
        getCert.setFrom(m_PKSConn.getUser());
        m_PKSConn.sendPacket(getCert);
        vsState.setLastActivity(getCert);

        // now wait for the reply ...

        Packet pksRep = repColl.nextResult(m_Plugin.getTimeout());
        repColl.cancel();
        if (pksRep == null) {
            // no reply, timeout
            Log.error("PKS not responding");
            tm.showError("unable to fetch VS# " + vsNum +
                         " pubkey from key server",
                         "timeout, PKS not responding",
                         "try again later");
            m_PKSConn.disconnect();
            return null;
        }
        // sanity check typing on response
        if (!(pksRep instanceof PKSMessage)) {
            Log.error("Weird non-PKSMessage IQ received from PKS: " +
                      pksRep.toXML());
            return null;
        }
        PKSMessage ksRep = (PKSMessage) pksRep;
        String pksOp = ksRep.getOpcode();
        vsState.setLastActivity(ksRep);
        // first see if it's an error code
        if (ksRep.getType() == IQ.Type.ERROR) {
            tm.showError("unable to fetch VS# " + vsNum +
                         " pubkey from key server",
                         "received error code " + ksRep.getErrcode() + ", " +
                         ksRep.getErrmsg());
            return null;
        }
        if (pksOp.equalsIgnoreCase("REP_cert")) {
            // got the cert, parse it out
            X509Certificate vsCert =
                EncodingUtils.getCertFromBase64Str(ksRep.getCertificate());
            if (vsCert == null) {
                Log.error("Null VS cert after parsing");
                tm.showError("unable to fetch VS# " + vsNum +
                             " pubkey from key " + "server",
                             "unparseable cert received");
                return null;
            }
            // accept only a current certificate signed by the publisher
            try {
                vsCert.checkValidity();
                vsCert.verify(m_Plugin.getLoginSecrets().getVPKey());
            } catch (Exception e) {
                Log.error("VS cert did not verify", e);
                tm.showError("unable to fetch VS# " + vsNum +
                             " pubkey from key server",
                             "certificate did not verify");
                return null;
            }
            return vsCert.getPublicKey();
        }
        // Unrecognized opcode reply
        Log.error("Aberrant opcode " + pksOp + " on PKS reply");
        tm.showError("unable to fetch VS# " + vsNum +
                     " pubkey from key server", "bad reply opcode");
        return null;
    } // end obtainVSpubkey

    /**
     * Close the PKS connection at logout
     */
    public void closePKSConnection() {
        if (m_PKSConn != null) {
            m_PKSConn.disconnect();
            m_PKSConn = null;
        }
    }
}
