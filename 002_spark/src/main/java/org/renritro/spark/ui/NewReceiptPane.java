/*
 * Presents an incoming receipt housekeeping item and lets the user store it on the SDS server for
 * one token, discard it, or skip it. prepDisplay loads the current receipt into m_ReceiptRecord,
 * checks the payee's signature and lays out the details. In automation mode it instead starts
 * sendStoreReceipt on a new thread and builds no buttons. sendStoreReceipt encrypts the receipt,
 * commits one token, sends the request, waits for the reply (or makes a timeout reply) and passes
 * it to the SDS listener; processRctStoreReply settles the tokens from such a reply. Both the
 * store and discard paths delete the matching pending payment, mark the record read on the DHT,
 * clear the buttons and leave m_ReceiptRecord null.
 */
package org.renritro.spark.ui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.security.PublicKey;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.AssetPriceCache;
import org.renritro.spark.SDSMessage;
import org.renritro.spark.SafeClient;
import org.renritro.spark.SpentTokenCache;
import org.renritro.spark.VsSecrets;
import org.renritro.spark.VsState;
import org.renritro.spark.XMLPayment;
import org.renritro.spark.XMLReceipt;
import org.renritro.spark.XMLToken;
import org.renritro.spark.XMLVoucher;

/** <p>The work view for handling incoming receipt housekeeping items
 *     in Spark's VouchSafe user interface.
 *
 *  <p>The purpose of this pane is to present its associated housekeeping item,
 *     the receipt record the payee sent the user, to the user.
 *     The user may act on it by storing the receipt on the backup server
 *     SDS, or by discarding it (or skipping the item).
 */
public final class NewReceiptPane extends WorkPane {

    /** Tokens committed to pay for storing the receipt. */
    private ArrayList<XMLToken> m_PaymentTokens;

    /**
     * Receipt on display, taken from the housekeeping pane in prepDisplay and set back to null
     * once it has been stored or discarded.
     */
    private XMLReceipt m_ReceiptRecord;

    /**
     * These actions are bound to the Store, Discard and Skip buttons, which prepDisplay builds
     * only in manual mode.
     */
    private AbstractAction m_StoreAction;
    private AbstractAction m_DiscardAction;
    private AbstractAction m_SkipAction;


    /** Constructor: Build the UI elements of this pane.
     *  <p>This constructor only builds those elements that will not
     *     change regardless of the work item at hand.
     *  @param plugin the reference to the plugin driving this application.
     *  @param home the home pane within which this pane sits.
     */
    public NewReceiptPane(SafeClient plugin, HomePane home) {
        super (plugin, home);
        // Starts as an empty list so the reply handler and later clear calls always have a list,
        // even before any store attempt.
        m_PaymentTokens = new ArrayList<>();

        m_UserInstructs = "You can store this receipt for your records, or discard it." +
                              "<br/><br/>If you store it, you can discard it later if you wish.";
        m_TokenCost.setText("To store uses 1 token");

        // The store action is built here because both the manual Store button and the automated
        // thread lead to sendStoreReceipt.
        setStoreAction();   // define store action, common to AUTO and MANUAL cases

        // Pane actions

        TabManager tm = plugin.getTabManager();
        // local copy of TabManager to resolve reference from within anonymous class
        final HousekeepingPane hkp = tm.getHousekeepingPane(); // same

        // The record is used for the housekeeping discard, the pending-payment deletion and the
        // DHT id before it is nulled. Nulling it earlier would pass null to all three.
        m_DiscardAction = new AbstractAction("Discard") {
            @Override public void actionPerformed (ActionEvent actionEvent) {
                hkp.discardReceipt(m_ReceiptRecord);
                removeCorrespondingPendingPayment(m_ReceiptRecord);
                m_ParentHome.setCursor(M_WaitCursor);
                tm.markReadOnDHT(m_ReceiptRecord.getDHTid(),false);
                m_ReceiptRecord = null;
                m_ButtonPane.removeAll();
            }
        };

        // Only advances the housekeeping pane. The receipt, its pending payment and its DHT record
        // are left untouched, so the item can come back later.
        m_SkipAction = new AbstractAction("Do this one later") {
            @Override public void actionPerformed (ActionEvent actionEvent) {
                hkp.processNextItem(-1);
            }
        };

        // Pane views

        m_HeadingPane.setLayout(new GridLayout(1,3));
        m_WorkArea.setBorder(null);
    } // NewReceiptPane()

    /**
     * Handles the SDS reply to REQ_store_receipt and ignores anything null or with another opcode.
     * Error code 402 marks the committed token spent and records it, then retries with a fresh
     * token. Any other error returns the token to the available pool. Success spends the token,
     * adds the receipt to the receipt model under the filename the server returned, and then
     * cleans up the same way Discard does.
     */
    public void processRctStoreReply(final SDSMessage storeRep) {
        if (null == storeRep || ! storeRep.getOpcode().equalsIgnoreCase("REP_receipt_stored")) {
            Log.error("Bad receipt store reply received");
            return;
        }

        TokenTableModel ttm = m_ParentHome.getTokenModel();
        // Resets the cursor and re-enables the buttons before any branch, because sendStoreReceipt
        // disabled them while it waited.
        m_ParentHome.setCursor(null);                             // reset cursor
        setButtonState(true);
        HousekeepingPane hkp = m_Plugin.getTabManager().getHousekeepingPane();
        SpentTokenCache stc = m_Plugin.getTokenCache();
        String vsNo = m_Plugin.getLoginSecrets().getVSnumber();

        // reply shows storage has failed
        if (storeRep.getType() == IQ.Type.ERROR) {
            if (402 == storeRep.getErrcode()) {
                ttm.spendTokens(m_PaymentTokens);  // receipt token spent despite failure to store rec
                // Only the first token is recorded because sendStoreReceipt commits exactly one
                // token per request.
                stc.recordToken(m_PaymentTokens.get(0),vsNo);
                // Cleared so the tokens just spent are no longer tracked by this pane before the
                // retry commits a new one.
                m_PaymentTokens.clear();
                Runnable retry = new Runnable() {
                    public void run() { sendStoreReceipt(); }
                };
                // The retry runs off the calling thread because sendStoreReceipt blocks until a
                // reply arrives or the plugin timeout passes.
                new Thread(retry).start();
                return;
            }
            // Failure here releases the committed token so it can be used again, rather than
            // counting it as spent.
            ttm.uncommitTokens(m_PaymentTokens);
            m_PaymentTokens.clear();
            // In automation mode the message adds a third line that points the user to manual
            // processing.
            if (hkp.automating()) {
                showError("error storing receipt",
                          "code " + storeRep.getErrcode() + ": " + storeRep.getErrmsg(),
                          "switch to manual processing");
            } else {
                showError("error storing receipt",
                          "code " + storeRep.getErrcode() + ": " + storeRep.getErrmsg());
            }
            return;
        }

        ttm.spendTokens(m_PaymentTokens);   // spend tokens on successful storage
        stc.recordToken(m_PaymentTokens.get(0),vsNo);  // record spending of first token
        m_PaymentTokens.clear();

        // The DHT id is captured before the record is nulled, because markReadOnDHT needs it
        // afterwards.
        Integer dhtId = null;
        if (null != m_ReceiptRecord) {
            dhtId = m_ReceiptRecord.getDHTid();
            hkp.getReceiptModel().addReceipt(m_ReceiptRecord,storeRep.getFilename());
        }
        // The stored receipt now lives in the receipt model, so it is removed from the
        // housekeeping pane, as on the discard path.
        hkp.discardReceipt(m_ReceiptRecord);
        removeCorrespondingPendingPayment(m_ReceiptRecord);
        m_ReceiptRecord = null;
        if (null != dhtId) {
            m_ParentHome.setCursor(M_WaitCursor);
            m_Plugin.getTabManager().markReadOnDHT(dhtId,false);
        } else {
            Log.error("XMLReceipt record from DHT without DHT id on it");
            showError("could not mark receipt record read on DHT","no DHT id found");
        }
        m_ButtonPane.removeAll();
    } // processRctStoreReply


    /**
     * Finds the pending payment whose payee and serial number equal the receipt's payee and
     * voucher serial, and asks the server to delete it. Only the first match is handled. It leaves
     * the local table entry in place if the reply is null or an error, and removes it only on
     * success. A missing match is reported with a hint about a reclaimed payment.
     */
    private void removeCorrespondingPendingPayment(final XMLReceipt receipt) {
        if (null == receipt || ! receipt.isInit()) {
            Log.error("Null or uninitialized receipt object supplied");
            return;
        }

        final String err = "unable to remove pending payment corresponding to receipt";
        HousekeepingPane hkp = m_Plugin.getTabManager().getHousekeepingPane();
        Hashtable<XMLPayment,String> payments = hkp.getPaymentModel().getPaymentList();

        boolean matched = false;
        // Iterates over a copy, so removing the payment from the live table does not disturb the
        // loop.
        Hashtable<XMLPayment,String> loopHash = new Hashtable<>(payments);
        for (XMLPayment pmt : loopHash.keySet()) {
            if (pmt.getPayee().equals(receipt.getPayee()) &&
                    pmt.getSerialNumber().equals(receipt.getVoucherSerial())) {
                matched = true;
                m_ParentHome.setCursor(M_WaitCursor);
                setButtonState(false);
                // The wait cursor and the disabled buttons bracket this server call, and both are
                // restored whatever the reply.
                SDSMessage delReply = hkp.sendDelPendPmt(pmt,true);
                m_ParentHome.setCursor(null);
                setButtonState(true);
                if (null == delReply) {
                    showError(err,"deletion of pending payment failed");
                } else if (delReply.getType() == IQ.Type.ERROR) {
                    showError(err,delReply.getErrmsg());
                } else {
                    payments.remove(pmt);
                }
                break;
            }
        }
        if (! matched) {
            Log.error("Could not find pending payment to match this receipt: " + receipt.toXML());
            showError(err,"could not match receipt to a pending payment",
                    "this can occur if you tried to reclaim the payment before you processed this receipt");
        }
    } // removeCorrespondingPendingPayment()


    /** Initialize visual layout with current housekeeping item.
     *  Also set display of UI buttons according to current automation mode.
     *  Creates a thread that triggers the next action when in automation mode.
     */
    @Override
    public void prepDisplay() {
        // Each call reloads the current item, so the pane always shows whatever receipt the
        // housekeeping pane holds right now.
        HousekeepingPane hkp = m_Plugin.getTabManager().getHousekeepingPane();
        m_ReceiptRecord = hkp.getReceiptRecord();

        // Without a record, nothing below can run, so no buttons or details are built.
        if (null == m_ReceiptRecord) {
            Log.error("Missing receipt record, cannot process");
            showError("cannot do housekeeping item","new receipt not found");
            return;
        }

        buildValueHeader();
        buildScreenLabel("Incoming Receipt");

        m_WorkBar.removeAll();        // prepare button pane

        // Automated items get no buttons or details. Storing runs on its own thread because
        // sendStoreReceipt blocks while it waits for the reply.
        if (hkp.automating()) {       // automated processing, send once the payee's signature verifies
            Runnable doStore = new Runnable() {
                public void run() {
                    PublicKey payeeKey = m_Plugin.getPKSListener().obtainVSpubkey(m_ReceiptRecord.getPayee());
                    if (null == payeeKey || !m_ReceiptRecord.validateSig(payeeKey)) {
                        showError("cannot process receipt","signature of payee safe issuing receipt could not be verified",
                                  "switch to manual processing of housekeeping items");
                        return;
                    }
                    sendStoreReceipt();
                }
            };
            new Thread(doStore).start();
            return;
        } else {
            m_WorkBar.add(m_MainButton);
            m_WorkBar.setVisible(true);
        }

        // Clears the buttons left by the previous item before the three buttons for this one are
        // added.
        m_ButtonPane.removeAll();   // clear previous buttons

        // (continue) manual processing
        JButton skipButton =  new JButton(m_SkipAction);
        skipButton.setToolTipText("Click here to skip to the next housekeeping item");
        skipButton.setFont(m_Plugin.M_ButtonFont);
        m_ButtonPane.add(skipButton);
        m_ButtonPane.add(Box.createHorizontalStrut(175));

        JButton discardButton =  new JButton(m_DiscardAction);
        discardButton.setToolTipText("Click here to discard this receipt");
        discardButton.setFont(m_Plugin.M_ButtonFont);
        m_ButtonPane.add(discardButton);
        m_ButtonPane.add(Box.createHorizontalStrut(40));

        JButton storeButton =  new JButton(m_StoreAction);
        storeButton.setToolTipText("Click here to store this receipt");
        storeButton.setFont(m_Plugin.M_ButtonFont);
        m_ButtonPane.add(storeButton);

        // Main pane content display
        JPanel rctDets = new JPanel(new GridBagLayout());
        // m_GBC is shared by every row: each label is added with RELATIVE width and its value with
        // REMAINDER, so both sit on one row. The same pattern is repeated for each field below.
        m_GBC.fill       = GridBagConstraints.NONE;
        m_GBC.anchor     = GridBagConstraints.NORTHWEST;
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;

        rctDets.add(Box.createVerticalGlue(), m_GBC);
        rctDets.add(Box.createVerticalStrut(10),m_GBC);
        Color labColor = UIManager.getColor("standardGray");

        // validate signature on the receipt received from the payee VS
        // first, obtain public signing verification key of VS named as the payee
        PublicKey payeeKey = m_Plugin.getPKSListener().obtainVSpubkey(m_ReceiptRecord.getPayee());
        // If no key is available, both Store and Discard are disabled, so only Skip remains. If
        // the signature fails, only Store is disabled, so a bad receipt can still be discarded.
        if (null == payeeKey) {
            showError("unable to validate receipt signature",
                      "could not obtain payee safe's public key",
                      "check validity of payee, or try again later");
            storeButton.setEnabled(false);
            discardButton.setEnabled(false);
        } else {
            if (!m_ReceiptRecord.validateSig(payeeKey)) {
                showError("cannot process receipt","signature of payee safe issuing receipt could not be verified");
                storeButton.setEnabled(false);
            }
        }

        JLabel sentLab = new JLabel("This receipt is from:  ");
        sentLab.setFont(m_ParentHome.M_LabelFont);
        sentLab.setForeground(labColor);
        m_GBC.gridwidth = GridBagConstraints.RELATIVE;
        rctDets.add(sentLab,m_GBC);
        JLabel sent = new JLabel(m_ReceiptRecord.getPayee(),SwingConstants.TRAILING);
        sent.setFont(m_ParentHome.M_DataFont);
        m_GBC.gridwidth   = GridBagConstraints.REMAINDER;
        rctDets.add(sent,m_GBC);
        rctDets.add(Box.createVerticalStrut(5),m_GBC);

        JLabel dateLab = new JLabel("Voucher picked up: ");
        dateLab.setFont(m_ParentHome.M_LabelFont);
        dateLab.setForeground(labColor);
        m_GBC.gridwidth = GridBagConstraints.RELATIVE;
        rctDets.add(dateLab,m_GBC);
        // The timestamp is in seconds, and Date expects milliseconds: 1000 seconds becomes
        // 1,000,000 ms.
        Date pickupDate = new Date(m_ReceiptRecord.getTimestamp() * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        JLabel pickup = new JLabel(sdf.format(pickupDate),SwingConstants.TRAILING);
        pickup.setFont(m_ParentHome.M_DataFont);
        m_GBC.gridwidth   = GridBagConstraints.REMAINDER;
        rctDets.add(pickup,m_GBC);
        rctDets.add(Box.createVerticalStrut(5),m_GBC);

        JLabel amtLab = new JLabel("Amount:");
        amtLab.setFont(m_ParentHome.M_LabelFont);
        amtLab.setForeground(labColor);
        m_GBC.gridwidth = GridBagConstraints.RELATIVE;
        rctDets.add(amtLab,m_GBC);
        double quan = m_ReceiptRecord.getQuantity();
        StringBuilder amtTxt = new StringBuilder(32);
        // Up to four fraction digits for the asset amount: 1234.56789 formats as 1,234.5679 in a
        // locale that groups with commas.
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        df.setMaximumFractionDigits(4);          // asset amounts
        df.setMinimumFractionDigits(0);          //   (e.g., in ounces)
        df.setGroupingSize(3);                   //   can be partial and large
        String dispUnits = m_ReceiptRecord.getDisplayUnits();
        amtTxt.append(df.format(quan) + " " + dispUnits);
        JLabel amt = new JLabel(amtTxt.toString());
        amt.setFont(m_ParentHome.M_DataFont);
        m_GBC.gridwidth   = GridBagConstraints.REMAINDER;
        rctDets.add(amt,m_GBC);

        String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();  // user's chosen currency (fiat)
        AssetPriceCache apc = m_Plugin.getPricingModule();
        // With no price available, the price is 1.0 and the currency is the asset's own units. So
        // 2.5 oz shows "( 2.50 oz )".
        Double price = apc.getRelativePrice(dispUnits,prefCurrency);
        if (null == price) {
            price = 1.0;
            prefCurrency = dispUnits;
        }

        // The same formatter is reused with exactly two fraction digits: a quantity of 1.5 at a
        // price of 20 gives "30.00".
        df.setMaximumFractionDigits(2);      // fiat currencies typically have
        df.setMinimumFractionDigits(2);      // max and min fraction digits = 2
        StringBuilder fiatAmt = new StringBuilder(32);
        fiatAmt.append("( ");
        fiatAmt.append(df.format(quan*price));
        fiatAmt.append(" " + prefCurrency + " )");
        m_GBC.gridwidth = GridBagConstraints.RELATIVE;
        rctDets.add(Box.createHorizontalStrut(50),m_GBC);
        JLabel fiat = new JLabel(fiatAmt.toString(),SwingConstants.TRAILING);
        fiat.setFont(m_ParentHome.M_DataItalFont);
        m_GBC.gridwidth   = GridBagConstraints.REMAINDER;
        rctDets.add(fiat,m_GBC);
        rctDets.add(Box.createVerticalStrut(10),m_GBC);

        // Transaction information
        TreeMap<String,String> rctBaggage = m_ReceiptRecord.getBaggageList();
        // TreeMap keys come out sorted by field name. Every name loses its first character when
        // shown. Message and BMessage are first renamed so that they show as "Payee message" and
        // "Your message".
        for (String bagFld : rctBaggage.keySet()) {
            String bagVal = rctBaggage.get(bagFld);
            String bagNm = bagFld;
            if (bagFld.equals("Message")) {
                bagNm = "BPayee message";
            } else if (bagFld.equals("BMessage")) {
                bagNm = "BYour message";
            }
            JLabel bagLab = new JLabel(bagNm.substring(1) + ":");  // drop the "B"
            bagLab.setFont(m_ParentHome.M_LabelFont);
            bagLab.setForeground(labColor);
            m_GBC.gridwidth = GridBagConstraints.RELATIVE;
            rctDets.add(bagLab,m_GBC);
            // A non-editable, non-focusable, line-wrapping text area is used in place of a label
            // so that long values wrap by word.
            JTextArea bagTxt = new JTextArea(1,20);  // for justification, wrapping
            bagTxt.setText(bagVal);
            bagTxt.setFont(m_ParentHome.M_DataFont);
            bagTxt.setEditable(false);
            bagTxt.setBorder(null);
            bagTxt.setBackground(m_Plugin.m_LabelBackColor);
            bagTxt.setLineWrap(true);
            bagTxt.setWrapStyleWord(true);
            bagTxt.setFocusable(false);
            m_GBC.gridwidth = GridBagConstraints.REMAINDER;
            rctDets.add(bagTxt,m_GBC);
            rctDets.add(Box.createVerticalStrut(5),m_GBC);
        }
        rctDets.add(Box.createVerticalStrut(15),m_GBC);

        JLabel serialLab = new JLabel("Voucher serial number:");  // conveys ID beyond timestamp, name
        serialLab.setFont(m_ParentHome.M_DetailFont);
        serialLab.setForeground(labColor);
        m_GBC.gridwidth = GridBagConstraints.RELATIVE;
        rctDets.add(serialLab,m_GBC);
        JLabel serial = new JLabel(m_ReceiptRecord.getVoucherSerial(),SwingConstants.TRAILING);
        serial.setFont(m_ParentHome.M_DetailFont);
        m_GBC.gridwidth   = GridBagConstraints.REMAINDER;
        rctDets.add(serial,m_GBC);

        rctDets.add(Box.createVerticalGlue(), m_GBC);

        // The built panel replaces the previous item's panel in the scroll area only after all
        // rows have been added.
        m_WorkArea.setViewportView(rctDets);
    } // prepDisplay()

    /**
     * One shared action, used by both the Store button and the automated path.
     */
    private void setStoreAction() {
        m_StoreAction = new AbstractAction("Store") {
            @Override public void actionPerformed (ActionEvent actionEvent) {
                // wait for the reply off the event thread, as automated processing does
                Runnable doStore = new Runnable() {
                    public void run() { sendStoreReceipt(); }
                };
                new Thread(doStore).start();
            }
        };
    }

    //  REQ_store_receipt stanza:
    //
    //  1. <folder_index> <readwritecap>
    //     identifies storage location via SDS's index for cap provided to user
    //  2. encrypted receipt information
    //  3. <payment> with one <token> from the issuer of the receipt's asset
    //     (or from the selected issuer)
    //
    private void sendStoreReceipt () {
        // Guards the automated and retry threads as well, which can run after the record has been
        // cleared.
        if (null == m_ReceiptRecord || ! m_ReceiptRecord.isInit()) {
            Log.error("Missing or uninitialized receipt record cannot be stored");
            return;
        }
        VsState state = m_Plugin.getVsState();

        if (!state.isLoggedIn()) {
            Log.error("Cannot store receipts while not logged in!");
            showError("cannot store receipt","not logged in","please log in first");
            return;
        }

        // If there is no SDS connection, one reconnect attempt is made before giving up.
        XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
        if (null == sdsConn)
            sdsConn = m_Plugin.openSDS();    // try again
        if (null == sdsConn) {
            Log.error("Cannot store receipt without SDS connection!");
            showError("cannot store receipt","SDS unavailable","try again later");
            return;
        }

        // encrypt receipt
        final VsSecrets secrets = m_Plugin.getLoginSecrets();
        // An empty result signals encryption failure. The receipt is encrypted with the user's own
        // public key.
        String encRctRec = m_ReceiptRecord.getEncryptedBase64(secrets.getPubKey());
        if (encRctRec.isEmpty()) {
            Log.error("error encrypting XMLReceipt record with public key");
            showError("cannot store receipt","encrypt failed");
            return;
        }

        // prepare SDSMessage storeRct (query) stanza
        SDSMessage storeRct = new SDSMessage();
        storeRct.setType(IQ.Type.SET);
        storeRct.setFrom(sdsConn.getUser());
        storeRct.setTo(sdsConn.getHost());
        // The sequence number from VsState keeps the packet id distinct; the reply collector
        // filters on it.
        storeRct.setPacketID("rstore_" + state.getNextSDSid());

        storeRct.setOpcode("REQ_store_receipt");

        storeRct.setFolder_index(new String(secrets.getReceiptIndex()));
        storeRct.setReadwritecap(new String(secrets.getReceiptRWCap()));
        storeRct.setReceipt_blob(encRctRec);

        // Compose list of tokens as payment stanza
        TokenTableModel ttm = m_ParentHome.getTokenModel();
        VoucherTableModel vtm = m_ParentHome.getVoucherModel();

        // determine right issuer and choose one token from that issuer
        Hashtable<XMLVoucher,String> allVouchers = vtm.getVoucherList();
        // The token comes from the issuer of the first voucher whose asset matches the receipt's,
        // or else from the issuer already selected. Hashtable order decides which voucher matches
        // first when several share the asset.
        String tokenIssuer = vtm.getSelectedIssuer();    // default
        for (XMLVoucher vouch : allVouchers.keySet()) {
            if (vouch.getAsset().equals(m_ReceiptRecord.getAsset())) {
                tokenIssuer = vouch.getIssuer();  // send receipt token from same issuer as receipt
                break;
            }
        }
        vtm.selectIssuer(tokenIssuer);
        m_PaymentTokens = ttm.getAvailableTokens(1,tokenIssuer);   // cost is 1 to store
        // With no token available, this pane is registered with the TabManager as waiting for
        // tokens and a queued transition is made. Nothing is sent, and the cursor and buttons are
        // unchanged.
        if (null == m_PaymentTokens || m_PaymentTokens.isEmpty()) {
            TabManager tm = m_Plugin.getTabManager();
            tm.setPendingTokens(this);
            tm.queueTransition(TabManager.M_PURCHASE_TOKENS);
            tm.makeTransition();
            return;
        }

        // Only one token is attached, matching the stated cost of 1.
        storeRct.addPaymentToken(m_PaymentTokens.get(0).toXML());

        m_ParentHome.setCursor(M_WaitCursor);
        setButtonState(false);       // disable buttons for duration

        // send the SDS message and wait for reply
        PacketIDFilter pFilter = new PacketIDFilter(storeRct.getPacketID());

        // The collector is created before sending, so a fast reply cannot arrive before anything
        // is listening for it.
        PacketCollector repColl = sdsConn.createPacketCollector(pFilter);
        sdsConn.sendPacket(storeRct);
        state.setLastActivity(storeRct);
        // Blocks for up to the plugin timeout.
        SDSMessage rep = (SDSMessage) repColl.nextResult(m_Plugin.getTimeout());
        repColl.cancel();
        // The synthesized reply uses the expected opcode, ERROR type and code 504. In
        // processRctStoreReply that lands in the general error branch, which uncommits the token
        // and shows "timed out".
        if (null == rep) {
            rep = new SDSMessage();
            rep.setOpcode("REP_receipt_stored");
            rep.setFrom(storeRct.getTo());
            rep.setTo(storeRct.getFrom());
            rep.setPacketID(storeRct.getPacketID());
            rep.setType(IQ.Type.ERROR);
            rep.setErrcode(504);
            rep.setErrmsg("timed out");
        }

        // Real and synthesized replies go through the same listener entry point.
        m_Plugin.getSDSListener().processPacket(rep);  // process reply, or synthesized timeout reply
        return;
    } // sendStoreReceipt()

} // class NewReceiptPane
