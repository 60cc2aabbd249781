package org.renritro.spark;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.dom4j.DocumentException;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.ui.ConfirmPane;
import org.renritro.spark.ui.HomePane;
import org.renritro.spark.ui.HousekeepingPane;
import org.renritro.spark.ui.NewReceiptPane;
import org.renritro.spark.ui.ReceiptsPane;
import org.renritro.spark.ui.TabManager;

/**
* Handles inbound SDS messages received over the SDS XMPP connection.
*/
public final class SDSListener implements PacketListener, Runnable {
    private SafeClient            m_PluginPtr;
    private XMPPConnection        m_SDSConn;
    private Hashtable<String,PacketIDFilter> m_FilterMap;


    /**
    * @param plugin Pointer to the SafeClient object that owns this object.
    */
    public SDSListener(SafeClient plugin) {
        m_PluginPtr = plugin;
        m_FilterMap = new Hashtable();
    }


    /**
    * Decides what to do based on the opcode received over SDS.
    *
    * @param packet the packet to be processed
    */
    @Override
    public void processPacket(Packet packet) {
        ConfirmPane    cp;
        HomePane       hp;
        HousekeepingPane hkp;
        NewReceiptPane   nrp;
        ReceiptsPane     rp;

        if (packet instanceof SDSMessage) {
            SDSMessage thisMsg = (SDSMessage)packet;
            String opcode = thisMsg.getOpcode();
            TabManager tm = m_PluginPtr.getTabManager();
            VsState stateObj = m_PluginPtr.getVsState();
            stateObj.setLastActivity(thisMsg);

            // First check for an error return and deal with it.
            if (thisMsg.getType() == IQ.Type.ERROR) {
                Log.error("Got an error: code " + thisMsg.getErrcode()
                    + ", " + thisMsg.getErrmsg());

                // If it is an error return to an SDS store pending
                // payment request or to an SDS store receipt request,
                // pass the error info to the pane that sent the request.
                if (opcode.equalsIgnoreCase("REP_payment_stored")) {
                    cp = tm.getConfirmPane();
                    cp.processPmtStoreReply(thisMsg);
                }
                else if (opcode.equalsIgnoreCase("REP_receipt_stored")) {
                    nrp = tm.getNewReceiptPane();
                    nrp.processRctStoreReply(thisMsg);
                }
                // If an error is returned for a payment deletion or
                // receipt deletion operation, inform user.
                else if (opcode.equalsIgnoreCase("REP_payment_deleted")) {
                    hkp = tm.getHousekeepingPane();
                    hkp.confirmPaymentDeletion(false);
                    tm.queueTransition(new Integer(TabManager.M_WORK_PAYMENT_REGEN));
                    (new Thread(this)).start();
                }
                else if (opcode.equalsIgnoreCase("REP_receipts_deleted")) {
                    rp = tm.getReceiptsPane();
                    rp.confirmReceiptDeletions(thisMsg.getReceipt_del_list());
                }
                // Any other error is just reported to the user.
                else {
                    tm.showError("SDS error reply", "error code "
                      + thisMsg.getErrcode() + ", " + thisMsg.getErrmsg());
                }

                removeFilter(packet.getPacketID());
                return;
            }

            // Deal with normal (non-error) return.
            hp = tm.getHomePane();

            if (opcode.equalsIgnoreCase("REP_voucher_list")) {
                Hashtable<String,String> vouchers = thisMsg.getVoucher_list();
                hp.recordVouchers(vouchers);

                // Queue the pane transition and run it on a separate thread.
                tm.queueTransition(new Integer(TabManager.M_HOME_VOUCH_REGEN));
                (new Thread(this)).start();
            }
            else if (opcode.equalsIgnoreCase("REP_token_list")) {
                ArrayList<String> tokens = thisMsg.getToken_list();
                int tCnt = 0;
                ArrayList<XMLToken> parsedTokens = 
                  new ArrayList<XMLToken>(tokens.size());
                XMLToken tok;
                for (String tokStr : tokens) {
                    tok = null;
                    try {
                        tok = XMLToken.getTokenRep(tokStr, false);
                        tCnt++;
                        parsedTokens.add(tok);
                    }
                    catch (DocumentException de) {
                        Log.error("Token index " + tCnt + " would not parse!");
                    }
                }

                // Store the parsed tokens in the home pane.
                hp.recordTokens(parsedTokens, tCnt);

                // Queue the pane transition and run it on a separate thread.
                tm.queueTransition(new Integer(TabManager.M_HOME_TOKEN_REGEN));
                (new Thread(this)).start();
            }
            else if (opcode.equalsIgnoreCase("REP_payment_list")) {
                hkp = tm.getHousekeepingPane();
                hkp.recordPayments(thisMsg.getPayment_list());

                // Restore the default cursor.
                hp.setCursor(null);

                tm.queueTransition(new Integer(TabManager.M_WORK_PAYMENT_REGEN));
                (new Thread(this)).start();
            }
            else if (opcode.equalsIgnoreCase("REP_receipt_list")) {
                rp = tm.getReceiptsPane();
                rp.recordReceipts(thisMsg.getReceipt_list());

                // Restore the default cursor.
                hp.setCursor(null);

                tm.queueTransition(new Integer(TabManager.M_WORK_RECEIPT_REGEN));
                (new Thread(this)).start();
            }

            else if (opcode.equalsIgnoreCase("REP_payment_stored")) {
                cp = tm.getConfirmPane();
                cp.processPmtStoreReply(thisMsg);
            }
            else if (opcode.equalsIgnoreCase("REP_payment_deleted")) {
                hkp = tm.getHousekeepingPane();
                hkp.confirmPaymentDeletion(true);
                tm.queueTransition(new Integer(TabManager.M_WORK_PAYMENT_REGEN));
                (new Thread(this)).start();
            }

            else if (opcode.equalsIgnoreCase("REP_receipt_stored")) {
                nrp = tm.getNewReceiptPane();
                nrp.processRctStoreReply(thisMsg);
            }
            else if (opcode.equalsIgnoreCase("REP_receipts_deleted")) {
                rp = tm.getReceiptsPane();
                rp.confirmReceiptDeletions(thisMsg.getReceipt_del_list());
                tm.queueTransition(new Integer(TabManager.M_RECEIPT_LIST));
                (new Thread(this)).start();
            }
            else {
                Log.error("Unrecognized SDS reply opcode " + opcode
                  + ", XML: " + packet.toXML());
                tm.showError("Bad SDS reply opcode: " + opcode);
            }
        }
        else {
            Log.error("Non-SDSMessage packet received, with XML: "
              + packet.toXML());
        }

        removeFilter(packet.getPacketID());
    }


    /**
    * @return the XMPPConnection object for communicating with the SDS, or
    *         null if there is no live connection.
    */
    public XMPPConnection getSDSConnection() {

        if ((m_SDSConn != null) && (!m_SDSConn.isConnected())) {
            m_SDSConn.disconnect();
            m_SDSConn = null;
        }

        return(m_SDSConn);
    }


    /**
    * Sets the internally-used XMPPConnection field, if the given connection
    * is connected, disconnecting any previous connection.
    */
    public void setSDSConnection(XMPPConnection conn) {

        if (conn.isConnected()) {
            if (m_SDSConn != null)
                m_SDSConn.disconnect();

            m_SDSConn = conn;
        }
    }


    /**
    * Closes the RenriTro Server connection, if there is one.
    */
    public void closeSDSConnection() {
        if (m_SDSConn != null) {
            m_SDSConn.disconnect();
            m_SDSConn = null;
        }
    }


    /**
    * Requests makeTransition() in TabManager.
    */
    public void run() {

        m_PluginPtr.getTabManager().makeTransition();
    }


    /**
    * Adds the given PacketIDFilter to the internal filter Hashtable, if
    * both it and the associated ID string are not null or empty and the ID
    * is not already present.
    *
    * When there are one or more entries in the internal filter Hashtable,
    * this listener receives inbound stanzas matching any of them.  If the
    * internal filter Hashtable is empty, this listener is removed from the
    * connection.
    *
    * @param ID is the packet ID string that corresponds to the filter.
    *
    * @param filt is the packet filter to add to the XMPP connection.
    */
    public synchronized void addFilter(String ID, PacketIDFilter filt) {

        if ((ID == null) || ID.isEmpty() || (filt == null))
            return;

        if (m_FilterMap.containsKey(ID))
            return;

        m_FilterMap.put(ID, filt);
        resetConnFilter();
    }


    /**
    * Removes the PacketIDFilter, if any, associated with the given String.
    */
    public synchronized void removeFilter(String ID) {

        if ((ID == null) || ID.isEmpty() || !m_FilterMap.containsKey(ID))
            return;

        m_FilterMap.remove(ID);
        resetConnFilter();
    }


    /**
    * Removes any filter that is active on the connection and adds a new one
    * as specified by the contents of the internal hash table field.
    */
    private synchronized void resetConnFilter() {
        OrFilter    of = new OrFilter();
        String      packetId;
        PacketIDFilter    filt;

        // Add all of the PacketIDFilter objects in the Hashtable to an OrFilter
        // object so anything that is intended to be sent to any of those
        // filters will be delivered properly.
        for (Iterator it = m_FilterMap.keySet().iterator(); it.hasNext(); ) {
            packetId = (String) it.next();
            filt = m_FilterMap.get(packetId);
            of.addFilter(filt);
        }

        m_SDSConn.removePacketListener(this);
        if (!m_FilterMap.isEmpty())
            m_SDSConn.addPacketListener(this, of);
    }
}
