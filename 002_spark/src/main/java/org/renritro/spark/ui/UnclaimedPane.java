package org.renritro.spark.ui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.AssetPriceCache;
import org.renritro.spark.EncodingUtils;
import org.renritro.spark.OFSMessage;
import org.renritro.spark.SafeClient;
import org.renritro.spark.VoucherRequest;
import org.renritro.spark.VsSecrets;
import org.renritro.spark.VsState;
import org.renritro.spark.XMLPayment;
import org.renritro.spark.XMLVoucher;

public final class UnclaimedPane extends WorkPane {

  // Item being reclaimed
  private XMLPayment m_UnclaimedPmt;

  private AbstractAction m_ReclaimAction;
  private JButton m_ReclaimButton;

  private AbstractAction m_SkipAction;
  private JButton m_SkipButton;

  public UnclaimedPane(SafeClient plugin, HomePane home) {
    super(plugin, home);
    m_UserInstructs =
        "This voucher has not been picked up by the person you sent it to." +
        "<br/><br/>Reclaim it now to return it to your voucher safe.";

    // Button to issue the actual reclaim
    setReclaimAction();
    m_ReclaimButton = new JButton(m_ReclaimAction);
    m_ReclaimButton.setFont(plugin.M_ButtonFont);

    // A second button to skip this item and go to the next housekeeping task
    final TabManager tm = plugin.getTabManager();
    m_SkipAction = new AbstractAction("Do this one later") {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        tm.getHousekeepingPane().processNextItem(-1);
      }
    };
    m_SkipButton = new JButton(m_SkipAction);
    m_SkipButton.setToolTipText(
       "Click here to skip to the next housekeeping item");
    m_SkipButton.setFont(plugin.M_ButtonFont);

    // Allow room for three items in the heading
    m_HeadingPane.setLayout(new GridLayout(1, 3));
    m_WorkArea.setBorder(null);
  }

  @Override
  public void prepDisplay() {
    buildValueHeader();
    buildScreenLabel("Unclaimed Voucher");

    // The housekeeping pane holds the current item
    HousekeepingPane hkp = m_Plugin.getTabManager().getHousekeepingPane();

    // Grab the item
    m_UnclaimedPmt = hkp.getPaymentRecord();

    // If not found, abort
    if (m_UnclaimedPmt == null) {
      Log.error("Missing unclaimed payment record, cannot process");
      showError("cannot do reclaim item", "unclaimed voucher payment not found");
      return;
    }

    m_WorkBar.removeAll();

    // If we're in auto-mode, set up an issue of the request and return
    if (hkp.automating()) {
      Runnable doReclaim = new Runnable() {
        public void run() {
          sendReclaimPayment(m_UnclaimedPmt);
        }
      };
      new Thread(doReclaim).start();
      return;
    }

    // Set up the work bar and button pane
    m_WorkBar.add(m_MainButton);
    m_WorkBar.setVisible(true);
    m_ButtonPane.removeAll();

    // Skip button is always on, then add center spacer
    m_ButtonPane.add(m_SkipButton);
    m_ButtonPane.add(Box.createHorizontalStrut(265));

    // Enable the reclaim button only if the item has expired
    if (m_UnclaimedPmt.isExpired()) {
      m_ReclaimButton.setEnabled(true);
      m_ReclaimButton.setToolTipText(
          "Click here to reclaim this voucher payment");
    }
    else {
      m_ReclaimButton.setToolTipText(
          "This voucher payment has not yet expired");
      m_ReclaimButton.setEnabled(false);
    }
    m_ButtonPane.add(m_ReclaimButton);
    JPanel unclDets = new JPanel(new GridBagLayout());

    // Display various attributes of the voucher payment.
    m_GBC.fill = GridBagConstraints.NONE;
    m_GBC.anchor = GridBagConstraints.NORTHWEST;
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    unclDets.add(Box.createVerticalGlue(), m_GBC);
    Color labColor = UIManager.getColor("standardGray");

    // Payee
    JLabel sentLab = new JLabel("Voucher sent to:  ");
    sentLab.setFont(m_ParentHome.M_LabelFont);
    sentLab.setForeground(labColor);
    m_GBC.gridwidth = GridBagConstraints.RELATIVE;
    unclDets.add(sentLab, m_GBC);
    JLabel sent = new JLabel(m_UnclaimedPmt.getPayee(), JLabel.TRAILING);
    sent.setFont(m_ParentHome.M_DataFont);
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    unclDets.add(sent, m_GBC);
    unclDets.add(Box.createVerticalStrut(15), m_GBC);

    // Expiry
    JLabel dateLab = new JLabel("Expired at: ");
    dateLab.setFont(m_ParentHome.M_LabelFont);
    dateLab.setForeground(labColor);
    m_GBC.gridwidth = GridBagConstraints.RELATIVE;
    unclDets.add(dateLab, m_GBC);
    Date pickupDate = new Date(m_UnclaimedPmt.getTTL());
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
    JLabel pickup = new JLabel(sdf.format(pickupDate), JLabel.TRAILING);
    pickup.setFont(m_ParentHome.M_DataFont);
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    unclDets.add(pickup, m_GBC);
    unclDets.add(Box.createVerticalStrut(15), m_GBC);

    // Units descriptor
    String dispUnits = m_UnclaimedPmt.getDisplayUnits();

    // Quantity
    JLabel amtLab = new JLabel("Amount:");
    amtLab.setFont(m_ParentHome.M_LabelFont);
    amtLab.setForeground(labColor);
    m_GBC.gridwidth = GridBagConstraints.RELATIVE;
    unclDets.add(amtLab, m_GBC);

    // Format for quantity display, up to 4 decimal places
    double quan = m_UnclaimedPmt.getQuantity();
    StringBuilder amtTxt = new StringBuilder(32);
    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
    df.setMaximumFractionDigits(4);
    df.setMinimumFractionDigits(0);
    df.setGroupingSize(3);
    amtTxt.append(df.format(quan)+" "+dispUnits);
    JLabel amt = new JLabel(amtTxt.toString(), JLabel.TRAILING);
    amt.setFont(m_ParentHome.M_DataFont);
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    unclDets.add(amt, m_GBC);
    unclDets.add(Box.createVerticalStrut(5), m_GBC);

    // Lookup our FIAT media, then get the relevant conversion price
    String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();
    AssetPriceCache apc = m_Plugin.getPricingModule();
    Double price = apc.getRelativePrice(dispUnits, prefCurrency);

    // If no price, just equate the units to the preference
    if (price == null) {
      price = new Double(1);
      prefCurrency = dispUnits;
    }

    // Print the equivalent cash amount
    StringBuilder fiatTxt = new StringBuilder(32);
    fiatTxt.append("( ");
    df.setMinimumFractionDigits(2);
    df.setMaximumFractionDigits(2);
    fiatTxt.append(df.format(quan * price.doubleValue()));
    fiatTxt.append(" " + prefCurrency + " )");
    m_GBC.gridwidth = GridBagConstraints.RELATIVE;
    unclDets.add(Box.createHorizontalStrut(50), m_GBC);
    JLabel fiat = new JLabel(fiatTxt.toString(), JLabel.TRAILING);
    fiat.setFont(m_ParentHome.M_DataItalFont);
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    unclDets.add(fiat, m_GBC);
    unclDets.add(Box.createVerticalStrut(15), m_GBC);

    // Dump any baggage recorded with the payment
    Hashtable<String, String> pmtBaggage = m_UnclaimedPmt.getBaggageList();
    for (String bagFld : pmtBaggage.keySet()) {
      String bagVal = pmtBaggage.get(bagFld);
      String bagNm = bagFld;
      if (bagFld.equals("Message")) {
        bagNm = "BYour message";
      }

      // The field name
      JLabel bagLab = new JLabel(bagNm.substring(1) + ":");
      bagLab.setFont(m_ParentHome.M_LabelFont);
      bagLab.setForeground(labColor);
      m_GBC.gridwidth = GridBagConstraints.RELATIVE;
      unclDets.add(bagLab, m_GBC);

      // The field value
      JTextArea bagTxt = new JTextArea(1,20);
      bagTxt.setText(bagVal);
      bagTxt.setFont(m_ParentHome.M_DataFont);
      bagTxt.setEditable(false);
      bagTxt.setBorder(null);
      bagTxt.setBackground(m_Plugin.m_LabelBackColor);
      bagTxt.setLineWrap(true);
      bagTxt.setWrapStyleWord(true);
      bagTxt.setFocusable(false);
      m_GBC.gridwidth = GridBagConstraints.REMAINDER;
      unclDets.add(bagTxt, m_GBC);
      unclDets.add(Box.createVerticalStrut(15), m_GBC);
    }
    unclDets.add(Box.createVerticalStrut(25), m_GBC);

    // Voucher serial number
    JLabel serialLab = new JLabel("Voucher serial number:  ");
    serialLab.setFont(m_ParentHome.M_DetailFont);
    serialLab.setForeground(labColor);
    m_GBC.gridwidth = GridBagConstraints.RELATIVE;
    unclDets.add(serialLab, m_GBC);
    JLabel serial = new JLabel(m_UnclaimedPmt.getSerialNumber(), JLabel.TRAILING);
    serial.setFont(m_ParentHome.M_DetailFont);
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    unclDets.add(serial, m_GBC);
    unclDets.add(Box.createVerticalGlue(), m_GBC);

    // Go with this panel
    m_WorkArea.setViewportView(unclDets);
  }

  private void setReclaimAction() {
    m_ReclaimAction = new AbstractAction("Reclaim") {
      public void actionPerformed(ActionEvent actionEvent) {
        sendReclaimPayment(m_UnclaimedPmt);
      }
    };
  }

  /**
   * Construct and issue a payment reclaim.
   * <p/>
   * @param pmt the Payment XML rep on which we are operating
   */
  private void sendReclaimPayment(XMLPayment pmt) {

    // Safety check
    if (pmt == null || !pmt.isInit()) {
      return;
    }

    // Be sure this payment is eligible to be reclaimed
    if (!m_UnclaimedPmt.isExpired()) {
      showError("cannot process unclaimed payment record",
                "the selected record has not yet expired");
      return;
    }

    // As usual, we can't do action when not logged in
    VsState state = m_Plugin.getVsState();
    if (!state.isLoggedIn()) {
      Log.error("Cannot reclaim payments while not logged in!");
      showError("cannot reclaim payment", "not logged in", "log in first");
      return;
    }

    VsSecrets secrets = m_Plugin.getLoginSecrets();
    XMPPConnection conn = m_Plugin.getOFSConnection();

    // Build the Payment details so we can put a signature on it
    StringBuilder payDets = new StringBuilder(512);
    payDets.append("<payer_VS>" + secrets.getVSnumber() + "</payer_VS>");
    payDets.append("<payee_VS>" + pmt.getPayee() + "</payee_VS>");
    payDets.append(
        "<voucher_serial>" + pmt.getSerialNumber());
    payDets.append("</voucher_serial>");
    payDets.append("<issuer>" + pmt.getIssuer() + "</issuer>");
    payDets.append("<quantity>" + pmt.getQuantity() + "</quantity>");
    payDets.append(
        "<units>" + pmt.getUnits() + "</units>");
    payDets.append("<asset>" + pmt.getAsset() + "</asset>");

    // Sign the elements in payDetails using our privkey
    String signedDets = payDets.toString();
    Signature dSig = null;
    byte[] sig = null;
    boolean ok = false;
    try {
      dSig = Signature.getInstance("SHA1withRSA");
      dSig.initSign(secrets.getPrivKey());
      dSig.update(signedDets.getBytes());
      sig = dSig.sign();
      ok = true;
    }
    catch (NoSuchAlgorithmException nsae) {
      Log.error("No such signature algorithm", nsae);
    } catch (InvalidKeyException ike) {
      Log.error("Invalid privkey for details signature", ike);
    }
    catch (SignatureException se) {
      Log.error("Unable to create details signature", se);
    }
    if (!ok) {
      Log.error("Could not place signature on <payDetails/> block");
      showError("unable to reclaim payment", "error signing request details");
      return; // abort
    }

    // Insert the signature
    payDets.append("<signature>"+StringUtils.encodeBase64(sig, false));
    payDets.append("</signature>");

    // Wrap the details block which we will encrypt
    String payBlock = "<payDetails>" + payDets.toString() + "</payDetails>";

    // Encrypt using the publisher's pubkey
    String encPay =
        EncodingUtils.
            makeBase64PubkeyEncStr(payBlock, secrets.getVPKey());
    if (encPay == null || encPay.isEmpty()) {
      showError("unable to reclaim payment", "error encrypting request");
      return;
    }

    // Build and sign the voucher reclaim request object
    VoucherRequest vrq = new VoucherRequest();
    vrq.setAction("validate");
    vrq.setSigningVS(secrets.getVSnumber());
    vrq.setFolderHash(new String(secrets.getVoucherIndex()));
    vrq.setFolderCap(secrets.getVouchRWCap());
    vrq.setInitialized();

    // Add a signature
    if (!vrq.signDetails(secrets.getPrivKey())) {
      showError("unable to reclaim payment",
                "error signing voucher request");
      return;
    }

    // Encrypt the whole business
    if (!vrq.encryptDetails(secrets.getVPKey(), false)) {
      showError("unable to reclaim payment",
                "error encrypting voucher request");
      return;
    }

    // Show the wait cursor and disable buttons
    m_ParentHome.setCursor(M_WaitCursor);
    setButtonState(false);

    // Set up the reclaim request
    OFSMessage recPmt = new OFSMessage();
    recPmt.setType(IQ.Type.SET);
    recPmt.setFrom(conn.getUser());
    recPmt.setTo(conn.getHost());
    recPmt.setPacketID("reclaim_"+state.getNextOFSid());
    recPmt.setOpcode("REQ_reclaim_payment");
    recPmt.setVoucher_publisher(secrets.getPublisher());
    recPmt.setPayDetails(encPay);
    recPmt.setVouchReq(vrq);

    // Set a PacketIDFilter to listen for replies to this packet
    PacketIDFilter pFilter = new PacketIDFilter(recPmt.getPacketID());
    PacketCollector repColl = conn.createPacketCollector(pFilter);

    // Send the request
    conn.sendPacket(recPmt);
    state.setLastActivity(recPmt);

    // Watch for a reply
    OFSMessage rep =
        (OFSMessage) repColl.nextResult(m_Plugin.getTimeout());
    repColl.cancel();

    // Restore the cursor, enable buttons, process reply
    m_ParentHome.setCursor(null);
    setButtonState(true);
    if (rep == null) {
      rep = new OFSMessage();
      rep.setOpcode("REP_payment_reverted");
      rep.setFrom(recPmt.getTo());
      rep.setTo(recPmt.getFrom());
      rep.setPacketID(recPmt.getPacketID());
      rep.setType(IQ.Type.ERROR);
      rep.setErrcode(504); // timed out
      rep.setErrmsg("timed out");
    }

    // Use the hub to dispatch the reply to us
    m_Plugin.getOFSListener().processPacket(rep);
  }

  /**
   * Process a reply to a payment reclaim request.
   * <p/>
   * @param revert the reply to process
   */
  public void processReclaimReply(OFSMessage revert) {

    // Safety check
    if (revert == null || !revert.getOpcode().equalsIgnoreCase("REP_payment_reverted")) {
      Log.error("null or improper payment reclaim reply");
      return;
    }

    // We might have to wipe the HK container / send a deletion
    TabManager tm = m_Plugin.getTabManager();
    HousekeepingPane hkp = tm.getHousekeepingPane();

    // If our XMLPayment is missing, abort
    if (m_UnclaimedPmt == null) {
      Log.error("proc reply cannot find saved XMLPayment record");
      showError("cannot reclaim payment", "saved payment record not found");
      return;
    }

    // Handle error replies; a 404 still requires deleting this entry
    if (revert.getType() == IQ.Type.ERROR) {
      int code = revert.getErrcode();
      // A 404 means the payee probably beat us to it
      if (code == 404) {
        if (!hkp.automating()) {
          showError("cannot reclaim payment",
                    "voucher not found; payee must have " +
                        "picked it up, or you reclaimed it previously",
                    "look for a receipt from the payee using Refresh, " +
                        "or in your receipt history");
        }
        // This isn't an error; just an item we have to reconcile
        m_ParentHome.setCursor(M_WaitCursor);
        hkp.sendDelPendPmt(m_UnclaimedPmt, false);
        m_UnclaimedPmt = null;
      }
      else {
        if (hkp.automating()) {
          showError("cannot reclaim payment", revert.getErrmsg(),
                    "switching to manual processing of housekeeping items");
          hkp.manualOverride();
        }
        else {
          showError("cannot reclaim payment", revert.getErrmsg());
        }
      }
      return;
    }
    VsSecrets secrets = m_Plugin.getLoginSecrets();

    // Unwrap the <confirmation/> block using our own private key
    String decConf =
        EncodingUtils.getStrFromBase64PubkeyEnc(
            revert.getConfirmation(), secrets.getPrivKey());
    if (decConf == null || decConf.isEmpty()) {
      Log.error("Unable to decode <confirmation/> of "+revert.getOpcode());
      showError("error processing payment reclaim reply", "could not decode");
      return;
    }

    // Parse the <confirmation/>
    Element confElt = EncodingUtils.buildElement(decConf);
    if (confElt == null) {
      Log.error("Unable to parse <confirmation/> of "+revert.getOpcode());
      showError("error processing payment reclaim reply",
                "could not parse confirmation details");
      return;
    }

    // Need a <voucher/> element
    Element vouchElt = confElt.element("voucher");
    if (vouchElt == null) {
      Log.error("Missing <voucher/> element in <confirmation/>");
      showError("error processing payment reclaim reply",
                "missing voucher element");
      return;
    }

    // Also requires a <voucherFile/>
    Element vouchFileElt = confElt.element("voucherFile");
    if (vouchFileElt == null) {
      Log.error("Missing <voucherFile/> element in <confirmation/>");
      showError("error processing payment reclaim reply",
                "missing voucher filename element");
      return;
    }
    String vouchFile = vouchFileElt.getTextTrim();

    // Also needs a <signature/>
    Element sigElt = confElt.element("signature");
    if (sigElt == null) {
      Log.error("Missing <signature/> element in <confirmation/>");
      showError("error processing payment reclaim reply",
                "missing signature");
      return;
    }

    // Rebuild the conf element so we can sigverify it
    StringBuilder cSigData = new StringBuilder(1024);
    cSigData.append("<confirmation>");
    cSigData.append(vouchElt.asXML());

    // An empty voucherFile is written as a self-closing element
    if (vouchFile.isEmpty()) {
      cSigData.append("<voucherFile/>");
    }
    else {
      cSigData.append("<voucherFile>"+vouchFile+"</voucherFile>");
    }

    // Decode the signature and verify
    Signature cSig = null;
    boolean ok = false;
    try {
      cSig = Signature.getInstance("SHA1withRSA");
      cSig.initVerify(secrets.getVPKey());
      cSig.update(cSigData.toString().getBytes());
      ok = cSig.verify(StringUtils.decodeBase64(sigElt.getTextTrim()));
    }
    catch (NoSuchAlgorithmException nsae) {
      Log.error("No such sig algorithm", nsae);
    } catch (InvalidKeyException ike) {
      Log.error("Invalid pubkey for signature validation", ike);
    }
    catch (SignatureException se) {
      Log.error("Unable to validate <confirmation/> signature", se);
    }
    if (!ok) {
      Log.error("publisher's sig on reclaim confirmation did not verify");
      showError("error processing payment reclaim reply",
                "publisher's signature on confirmation did not verify");
      return;
    }

    // Parse the <voucher/>
    XMLVoucher newVouch = null;
    try {
      newVouch = XMLVoucher.getVoucherRep(vouchElt);
    } catch (DocumentException de) {
      Log.error("Unparsable <voucher/> element in <confirmation/>");
      showError("error processing payment reclaim reply",
                    "voucher element did not parse");
      return;
    }

    // Validate the signature on the voucher
    if (!newVouch.validateSig(secrets.getVPKey())) {
      Log.error("Bad sig on <voucher/> element in <confirmation/>");
      showError("error processing payment reclaim reply",
                    "voucher signature did not verify");
      return;
    }

    // If the sync is pending, warn the user
    if (revert.syncPending()) {
      showError("warning: synchronization pending",
          "the payment reclaim succeeded but the publisher has queued " +
              "storing the new voucher in your safe", "wait a few minutes " +
              "and then log in again to see the new voucher");
    }
    else {

      // Stick the voucher into view
      m_ParentHome.addVoucher(newVouch, vouchFile);
    }

    // Delete the pending payment entry
    m_ParentHome.setCursor(M_WaitCursor);
    hkp.sendDelPendPmt(m_UnclaimedPmt, false);

    // Record the successful reclaim
    hkp.recordReclaimSuccess(m_UnclaimedPmt);

    // In all cases, reclaimed payments are to be deleted
    m_UnclaimedPmt = null;
  }
}
