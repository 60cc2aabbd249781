package org.renritro.spark.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.AssetPriceCache;
import org.renritro.spark.EncodingUtils;
import org.renritro.spark.SDSMessage;
import org.renritro.spark.SafeClient;
import org.renritro.spark.SpentTokenCache;
import org.renritro.spark.VsSecrets;
import org.renritro.spark.VsState;
import org.renritro.spark.XMLConfirmPayment;
import org.renritro.spark.XMLPayment;
import org.renritro.spark.XMLToken;
import org.renritro.spark.XMLVoucher;

/**
   ConfirmPane provides the GUI and logic for completing a payment
   from the payer side.  The user is notified that the payment
   has been made and a pending payment record is then stored in
   the safe.  Afterwards the confirmation record is marked read
   on the Publisher's DHT.
   <p>Most work is performed in the WorkPane superclass.
*/
public final class ConfirmPane extends WorkPane {
   
   // fields **********************************
   
   private AbstractAction m_SubmitAction;
   private ArrayList<XMLToken> m_PaymentTokens = new ArrayList<XMLToken>();
   private XMLPayment m_PaymentRecord;
   private XMLConfirmPayment m_PaymentConf;
   private boolean m_ShowDisplay;
   
   // methods ******************************************************
   
   /**
      Build the GUI and call the WorkPane superclass to do
      the work.  Set the display parameters and action to be
      taken when the "Complete Payment" button is clicked.
      
      @param plugin Client instance that owns the RightPanel and, thus,
         opened each WorkPane singleton on it.
   */
   public ConfirmPane(SafeClient plugin, HomePane home) {
      super(plugin, home);
      
      m_UserInstructs = "Your payment was made successfully and you will receive a receipt from the payee " +
         "once the payment has been picked up.<br/><br/>To complete the payment a pending payment record " +
         "is stored in your safe.  This is used to reclaim the payment if it's not picked up in time.";
      
      m_TokenCost.setText("Complete costs 1 token");
      
      setSubmitAction();
      
      m_WorkArea.setBorder(null);
   }
   
   /**
      Builds and assigns the AbstractAction that will be
      used when the customer clicks the "Complete Payment"
      button.  Note that the action can be invoked from
      the enclosing class as well.
   */   
   private void setSubmitAction() {
      m_SubmitAction = new AbstractAction("Complete Payment") {
            public void actionPerformed(ActionEvent ae) {

               // if we don't have a record of the received payment, we're hosed...
               
               if(m_PaymentConf == null) {
                  Log.error("Missing conf proc record");
                  showError("cannot process payment confirmation", "internal error, no confirm record exists");
                  return;
               }
       
               // check the signature on the confirm record to make sure the VP and only the VP
               // put it there...
               
               VsSecrets sekrits = m_Plugin.getLoginSecrets();
               if(!m_PaymentConf.validateSig(sekrits.getVPKey())) {
                  Log.error("Bad signature on payment confirmation object");
                  showError("cannot process payment confirmation",
                     "publisher signature did not verify",
                     "please report to customer service");
                  return;
               }
       
               // if the conf record is valid and signed by the VP, we create a payment record
               // based on the info in the Conf record.
               
               m_PaymentRecord = new XMLPayment();
               m_PaymentRecord.setQuantity(m_PaymentConf.getQuantity());
               m_PaymentRecord.setUnits(m_PaymentConf.getUnits());
               m_PaymentRecord.setAsset(m_PaymentConf.getAsset());
               m_PaymentRecord.setSerialNumber(m_PaymentConf.getVoucherSerial());
               m_PaymentRecord.setPayee(m_PaymentConf.getPayee());
               m_PaymentRecord.setIssuer(m_PaymentConf.getIssuer());
               m_PaymentRecord.setTTL(m_PaymentConf.getTTL());
               m_PaymentRecord.setInit();
               
               // if the payment attempt was recorded in the PaymentPane, use it
               // to pick up the message blob
               
               TabManager tm = m_Plugin.getTabManager();
               PaymentPane pp = tm.getPaymentPane();
               Hashtable<String, String> bagHash = pp.getPaymentBaggage();
               String bagXML = bagHash.get(m_PaymentConf.getPayee());
               
               if((bagXML != null) && !bagXML.isEmpty()) {
                  Element bagElt = EncodingUtils.buildElement(bagXML);
                  if(bagElt == null) {
                     Log.error("Stored payment baggage did not parse: " + bagXML);
                     showError("problem processing payment confirmation",
                        "parse error in baggage fields",
                        "item will be shown without full baggage info");
                  } else {
                     Iterator fldIt = bagElt.elementIterator();
                     while(fldIt.hasNext()) {
                        Element fldElt = (Element)(fldIt.next());
                        String eltNm = fldElt.getName();
                        if(eltNm.equalsIgnoreCase("field_names")) // skip field names list
                           continue;
                        if(eltNm.equalsIgnoreCase("signature")) // skip VP signature
                           continue;
                        m_PaymentRecord.addBaggageField(eltNm, fldElt.getTextTrim());
                     }
                  }
                  bagHash.remove(m_PaymentConf.getPayee());
               }

               // before we can store this pending payment, we need to get a token.
               // the HomePane has a model containing all tokens.  We need to
               // find one that's not already committed.
               
               TokenTableModel ttm = m_ParentHome.getTokenModel();
               VoucherTableModel vtm = m_ParentHome.getVoucherModel();
               m_PaymentTokens = ttm.getAvailableTokens(1, vtm.getSelectedIssuer());
               if((m_PaymentTokens == null) || m_PaymentTokens.isEmpty()) {
                  // no tokens available: register this pane as waiting for tokens
                  // and transition away to acquire them
                  tm.setPendingTokens(tm.getConfirmPane());
                  tm.queueTransition(new Integer(TabManager.M_PURCHASE_TOKENS));
                  tm.makeTransition();
                  return;
               }

               // once we have tokens we can store the pending payment
               
               sendStorePayment();
            }
         }; // new AbstractAction
   }   
   
   /**
      Called after we have a payment record and
      have a token associated with it.  Saves the
      encrypted record in the SDS so that we can retrieve it
      later.  There are three possible cases:
      The SDS could be down, we could get an SDS error, or
      we could get an SDS OK.  In the last case, the blob
      and the token will be stored at the SDS.
   */
   private void sendStorePayment() {

      if((m_PaymentRecord == null) || !m_PaymentRecord.isInit()) {
         Log.error("Missing or uninitialized payment record cannot be stored");
         return;
      }
      
      // first make sure we're logged in
      
      String genErr = "cannot store pending payment";
      VsState state = m_Plugin.getVsState();
      if(!state.isLoggedIn()) {
         Log.error("Cannot store pending payments while not logged in!");
         showError(genErr, "not logged in", "please log in first");
         return;
      }
      
      // get a connection to the SDS.  If the SDS connection is
      // already opened, leverage it.  Otherwise, open it.
      
      XMPPConnection sdsConn =  m_Plugin.getSDSListener().getSDSConnection();
      
      if(sdsConn == null)
         sdsConn = m_Plugin.openSDS();
      
      // we probably didn't connect because the SDS is down
      
      if(sdsConn == null) {
         Log.error("Cannot store pending payment without SDS connection!");
         showError(genErr, "SDS unavailable", "try again later");
         return;
      }
      
      // encrypt the whole payment record with our public key for storage at the SDS.

      VsSecrets secrets = m_Plugin.getLoginSecrets();
      String encPmtRec = m_PaymentRecord.getEncryptedBase64(secrets.getPubKey());
      if(encPmtRec.isEmpty()) {
         Log.error("error encrypting XMLPayment record with public key");
         showError("cannot store pending payment", "encrypt failed");
         return;
      }
     
      // create the packet, set it good to go, including storing the mesg ID
      
      SDSMessage storePmt = new SDSMessage();
      storePmt.setType(IQ.Type.SET);
      storePmt.setFrom(sdsConn.getUser());
      storePmt.setTo(sdsConn.getHost());
      storePmt.setPacketID("pstore_" + state.getNextSDSid());
      storePmt.setOpcode("REQ_store_pending_pmt");
      
      String rIdx = new String(secrets.getReceiptIndex());
      storePmt.setFolder_index(rIdx);
      
      String rwCap = new String(secrets.getReceiptRWCap());
      storePmt.setReadwritecap(rwCap);
      
      storePmt.setPayment_blob(encPmtRec);
      
      // get the preplaced token and stuff it in too
      
      XMLToken pmtTok = m_PaymentTokens.get(0);
      storePmt.addPaymentToken(pmtTok.toXML());

      // prep the GUI for waiting, add the collector for the response,
      // send the payment store request, and handle the response
      
      m_ParentHome.setCursor(M_WaitCursor);
      setButtonState(false);
      PacketIDFilter pFilter = new PacketIDFilter(storePmt.getPacketID());
      PacketCollector repColl = sdsConn.createPacketCollector(pFilter);     
      sdsConn.sendPacket(storePmt);
      state.setLastActivity(storePmt);
      
      SDSMessage rep = (SDSMessage)repColl.nextResult(m_Plugin.getTimeout());
      repColl.cancel();
      m_ParentHome.setCursor(null);
      setButtonState(true);
      
      if(rep == null) { // timeout waiting for response
         rep = new SDSMessage();
         rep.setOpcode("REP_payment_stored");
         rep.setFrom(storePmt.getTo());
         rep.setTo(storePmt.getFrom());
         rep.setPacketID(storePmt.getPacketID());
         rep.setType(IQ.Type.ERROR);
         rep.setErrcode(504);
         rep.setErrmsg("timed out");
      }
      
      // the listener handles error, timeout, and response from the SDS
      m_Plugin.getSDSListener().processPacket(rep);
   }

   /**
      Called by the SDSListener when a payment reply comes from the SDS.
      The payment can be stored as a file, the reply may be parsed and
      the confirm record marked read at the DHT, or an error can occur.
      
      @param storeRep The response received from the SDS
   */
   public void processPmtStoreReply(SDSMessage storeRep) {
      
      m_ParentHome.setCursor(null);
      
      if ((storeRep == null) || !storeRep.getOpcode().equalsIgnoreCase("REP_payment_stored")) {
         Log.error("Bad payment store reply received");
         return;
      }
      
      TokenTableModel ttm = m_ParentHome.getTokenModel();
      TabManager tm = m_Plugin.getTabManager();
      HousekeepingPane hkp = tm.getHousekeepingPane();
      
      SpentTokenCache stc = m_Plugin.getTokenCache();
      String vsNo = m_Plugin.getLoginSecrets().getVSnumber();
      
      if(storeRep.getType() == IQ.Type.ERROR) {
         // check error codes
         
         if(storeRep.getErrcode() == 402) { // 402 - bad payment token
            // the token is no good; record it as spent and retry with another one
            
            // first mark token as spent
            ttm.spendTokens(m_PaymentTokens);
            stc.recordToken(m_PaymentTokens.get(0), vsNo);
            
            // next grab a *new* token or give the whole thing up
            m_PaymentTokens.clear();
            VoucherTableModel vtm = m_ParentHome.getVoucherModel();
            m_PaymentTokens = ttm.getAvailableTokens(1, vtm.getSelectedIssuer());
            Runnable retry = new Runnable() {
                  public void run() {
                     if((m_PaymentTokens == null) || m_PaymentTokens.isEmpty()) {
                        // try getting a new set
                        tm.setPendingTokens(tm.getConfirmPane());
                        tm.queueTransition(new Integer(TabManager.M_PURCHASE_TOKENS));
                        tm.makeTransition();
                        return;
                     }

                     // if we have a new token, try again!
                     sendStorePayment();
                  }
               };
         
            new Thread(retry).start();
         } else { // otherwise return token to uncommitted state
            ttm.uncommitTokens(m_PaymentTokens);
            m_PaymentTokens.clear();
            if(hkp.automating()) {
               showError("error storing pending payment", "code " +
                  storeRep.getErrcode() + ": " + storeRep.getErrmsg(), "switch to manual processing");
            } else
               showError("error storing pending payment", "code " + storeRep.getErrcode() + ": " + storeRep.getErrmsg());
         }
         return;
      }
      
      // everything is A-OK!!!  We have successfully put a pending payment record 
      // in the filesystem.
      
      // mark the token spent in the cache and in the table model
      
      ttm.spendTokens(m_PaymentTokens);
      stc.recordToken(m_PaymentTokens.get(0), vsNo);
      m_PaymentTokens.clear();
      
      // remember the storage file name in the payment list:
      if(m_PaymentRecord != null) {
         Hashtable<XMLPayment, String> pmtTabData = hkp.getPaymentModel().getPaymentList();
         if(pmtTabData == null) {
            Log.error("payment table model data is null");
         } else {
            pmtTabData.put(m_PaymentRecord, storeRep.getFilename());
            m_PaymentRecord = null;
         }
         
         // drop the housekeeping copy of the confirmation record
         hkp.discardConfirmation(m_PaymentConf);

         // when auto-completing, throw up a notice telling the customer what we did
         if(!m_ShowDisplay) {
            final StringBuilder popTxt = new StringBuilder(128);
            popTxt.append("Your payment of " + m_PaymentConf.getQuantity());
            popTxt.append(" " + m_PaymentConf.getUnits() + " of ");
            popTxt.append(m_PaymentConf.getAsset() + " at ");
            popTxt.append(m_PaymentConf.getIssuer() + "\nwas sent to ");
            popTxt.append(m_PaymentConf.getPayee() + " successfully.");
            if(m_PaymentConf.getVoucher() != null)
               popTxt.append("\nYou have received a voucher back as change.");
            Runnable notice = new Runnable() {
                  public void run() {tm.showInfo(popTxt.toString());}
               };
            new Thread(notice).start();
         }
         
         // clear the buttons before the mark: its reply puts the Overview's menu in the work bar
         m_ButtonPane.removeAll();
         m_WorkBar.removeAll();

         // next we indicate to the VP that we got the confirmation record
         // by marking that record read on the DHT.
         
         Integer dhtId = m_PaymentConf.getDHTid();
         if(dhtId != null) {
            m_ParentHome.setCursor(M_WaitCursor);
            m_Plugin.getTabManager().markReadOnDHT(dhtId, true);
         } else {
            Log.error("No DHT id found on confirmation record: " + m_PaymentConf.toXML());
            showError("could not mark payment confirmation record read on DHT", "no DHT id found");
         }
         m_PaymentConf = null;
      } else {
         Log.error("Null confirm payment object, cannot mark read on DHT");
         return;
      }
   }
   
   // WorkPane abstract method implementation ***************************************
   
   /**
      Called when this WorkPane is requested for display.
      Since this display screen can appear automatically from the 
      HousekeepingPane, both the automatic and manual ways of
      selecting the item must be handled.
      
      When the display override is not set, the screen does not need
      to display, it just needs to setup and call the "Complete Payment"
      action.
      
      Otherwise ConfirmPane acts like any other WorkPane.
   */   
   public void prepDisplay() {
      TabManager tm = m_Plugin.getTabManager();
      HousekeepingPane hkp = tm.getHousekeepingPane();
      m_PaymentConf = hkp.getConfRecord();
      
      if(m_PaymentConf == null) {
         showError(
            "cannot process payment confirmation",
            "no confirmation record found on DHT",
            "try again later using the Refresh function");
         return;
      }
      
      JButton submit = new JButton(m_SubmitAction);
      submit.setToolTipText("Click here to store your pending payment record");
      submit.setFont(m_Plugin.M_ButtonFont);
      
      VsSecrets sekrits = m_Plugin.getLoginSecrets();
      boolean validSig = m_PaymentConf.validateSig(sekrits.getVPKey());
      if(!validSig) {
         showError(
            "cannot process payment confirmation",
            "payment confirmation signature by VP is not valid!",
            "please report problem to customer service");
         submit.setEnabled(false);
      }
      
      // if there was a change voucher, remember it here
      XMLVoucher chnge = m_PaymentConf.getVoucher();
      if(chnge != null) {
         // drop the change voucher in the VoucherList model on the HomePane
         // as a pending voucher and force a refresh of the vouchers
         m_ParentHome.addVoucher(chnge, "pending");
         XMPPConnection sdsConn =  m_Plugin.getSDSListener().getSDSConnection();
         tm.queryVouchers(sdsConn, false);
      }
      
      // start building the display
      buildValueHeader();
      
      // check to see if the GUI should be skipped entirely!!!
      if(!m_ShowDisplay) {
         ActionEvent trigger = new ActionEvent(submit, 0, "AUTOCOMPLETE");
         m_SubmitAction.actionPerformed(trigger);
         return;
      }
      
      // nope, no auto-complete, show the ConfirmPane
      buildScreenLabel("Complete Your Payment");
      
      // put the submit button in the button bar along with some filler to get it to the right
      m_ButtonPane.removeAll();
      m_WorkBar.removeAll();
      m_ButtonPane.add(Box.createHorizontalStrut(350));
      m_ButtonPane.add(submit);
      
      // put a button in the work bar as well
      JButton dupSubmit = new JButton(m_SubmitAction);
      dupSubmit.setToolTipText("Click here to store your pending payment record");
      dupSubmit.setFont(m_Plugin.M_ButtonFont);
      m_WorkBar.add(dupSubmit);
      
      // OK, here we go.  We are first going to display the parameters of
      // the payment so the user knows what is being paid, how much,
      // how long the payee has to pick it up, and its value in the preferred currency.
      // We'll also show any baggage attached to the payment.
      // it's all behind JLabels in a GridBagLayout, fun!
      // this whole panel is put in the JScrollPane in the WorkPane superclass
      
      JPanel confForm = new JPanel(new GridBagLayout());
      m_GBC.fill = GridBagConstraints.NONE;
      m_GBC.anchor = GridBagConstraints.NORTHWEST;
      m_GBC.gridwidth = GridBagConstraints.REMAINDER;
      
      confForm.add(Box.createVerticalGlue(), m_GBC);
      confForm.add(Box.createVerticalStrut(10), m_GBC);
      
      JLabel payeeLab = new JLabel("Payment to");
      payeeLab.setFont(m_ParentHome.M_LabelFont);
      m_GBC.gridwidth = GridBagConstraints.RELATIVE;
      confForm.add(payeeLab, m_GBC);
      
      Date now = new Date();
      long pickupMsecs = m_PaymentConf.getTTL() - now.getTime();
      long days = (pickupMsecs/86400000) + 1; // msecs/day
      
      String payeeVS = m_PaymentConf.getPayee();
      int atIdx = payeeVS.indexOf('@'); // strip the domain part
      if(atIdx != -1)
         payeeVS = payeeVS.substring(0 , atIdx);
      String payeeDays = " :  " + payeeVS + "  (Pickup " + days + " days)";
      
      JLabel payee = new JLabel(payeeDays, SwingConstants.TRAILING);
      payee.setFont(m_ParentHome.M_DataFont);
      m_GBC.gridwidth = GridBagConstraints.REMAINDER;
      confForm.add(payee, m_GBC);
      confForm.add(Box.createVerticalStrut(5), m_GBC);
      
      // create the value line showing both quantity + units picked
      // next to the value in the preferred currency
      
      JLabel amtLab = new JLabel("Payment amount ");
      amtLab.setFont(m_ParentHome.M_LabelFont);
      m_GBC.gridwidth = GridBagConstraints.RELATIVE;
      confForm.add(amtLab, m_GBC);
      
      StringBuilder amtStr = new StringBuilder(32);
      DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
      df.setMaximumFractionDigits(4);
      df.setMinimumFractionDigits(0);
      df.setGroupingSize(3);
      
      double amt = m_PaymentConf.getQuantity();
      amtStr.append(" = " + df.format((amt)) + " ");
      amtStr.append(m_PaymentConf.getDisplayUnits() + " ");
      
      JLabel amount = new JLabel(amtStr.toString());
      amount.setFont(m_ParentHome.M_DataFont);
      
      String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();
      String dispUnits = XMLVoucher.getDisplayUnits(m_PaymentConf.getAsset());

      AssetPriceCache apc = m_Plugin.getPricingModule();
      Double price = apc.getRelativePrice(dispUnits, prefCurrency);
      
      // no price known: show the amount in the asset's own units
      if(price == null) {
         price = new Double(1.0);
         prefCurrency = dispUnits;
      }
      
      df.setMaximumFractionDigits(2);
      df.setMinimumFractionDigits(2);
      StringBuilder fiatAmt = new StringBuilder(32);
      fiatAmt.append("( ");
      fiatAmt.append(df.format((amt * price.doubleValue())));
      fiatAmt.append(" " + prefCurrency + " )");
      
      JLabel fiat = new JLabel(fiatAmt.toString());
      fiat.setFont(m_ParentHome.M_DataItalFont);
      
      // now create a 2 wide panel for the two amounts quoted
      JPanel amtPane = new JPanel(new GridLayout(1,2));
      amtPane.setBorder(null);
      amtPane.add(amount);
      amtPane.add(fiat);
      
      m_GBC.gridwidth = GridBagConstraints.REMAINDER;
      confForm.add(amtPane, m_GBC);   
      confForm.add(Box.createVerticalStrut(15), m_GBC);
      
      // if we've got the baggage, show it.
      
      JLabel msgLab = new JLabel("Message:");
      msgLab.setFont(m_ParentHome.M_LabelFont);
      confForm.add(msgLab, m_GBC);
      confForm.add(Box.createVerticalStrut(5), m_GBC);
      
      // get the payment pane singleton and try to pick up baggage
      PaymentPane pp = m_Plugin.getTabManager().getPaymentPane();
      Hashtable<String, String> bagHash = pp.getPaymentBaggage();
      String bagXML = bagHash.get(m_PaymentConf.getPayee());
      
      if((bagXML != null) && !bagXML.isEmpty()) {
         Element bagElt = EncodingUtils.buildElement(bagXML);
         if(bagElt == null) {
            Log.error("Stored payment baggage did not parse: " + bagXML);
         } else { // if this is just a Message field, get rid of the caption
            List bagElements = bagElt.elements();
            Iterator fldIt = bagElt.elementIterator();
            while(fldIt.hasNext()) {
               Element fldElt = (Element)(fldIt.next());
               String eltNm = fldElt.getName();
               if(eltNm.equalsIgnoreCase("field_names")) // skip field names list
                  continue;
               else if(eltNm.equalsIgnoreCase("signature")) // skip VP signature
                  continue;
               
               // drop the leading character that was prepended to the field name if it's not the Message field
               if(!eltNm.equals("Message"))
                  eltNm = eltNm.substring(1);
               
               // get the field value and turn the escaped angle brackets back into '<' and '>'
               String eltVal = fldElt.getTextTrim();
               eltVal = eltVal.replaceAll(";lt;", "<");
               eltVal = eltVal.replaceAll(";gt;", ">");
               
               // if the only field is the Message
               // don't display the label 'Message' with the message blob - looks weird
               if((bagElements.size() == 3) && eltNm.equals("Message")) {
                  JTextArea msg = new JTextArea(1,40);
                  msg.setEditable(false);
                  msg.setLineWrap(true);
                  msg.setWrapStyleWord(true);
                  msg.setFont(m_ParentHome.M_DataFont);
                  msg.setBorder(null);
                  msg.setBackground(m_Plugin.m_LabelBackColor);
                  msg.setFocusable(false);
                  msg.setText(eltVal);
                  m_GBC.fill = GridBagConstraints.HORIZONTAL;
                  m_GBC.gridwidth = GridBagConstraints.REMAINDER;
                  confForm.add(msg, m_GBC);
               }
               
               // else put it away in a pretty value list
               else {
                  JLabel bagLab = new JLabel(eltNm);
                  bagLab.setFont(m_ParentHome.M_LabelFont);
                  m_GBC.gridwidth = GridBagConstraints.RELATIVE;
                  m_GBC.fill = GridBagConstraints.NONE;
                  confForm.add(bagLab, m_GBC);
                  
                  JTextArea bagValue = new JTextArea(1,20);
                  bagValue.setEditable(false);
                  bagValue.setLineWrap(true);
                  bagValue.setWrapStyleWord(true);
                  bagValue.setBackground(m_Plugin.m_LabelBackColor);
                  bagValue.setFont(m_ParentHome.M_DataFont);
                  bagValue.setBorder(null);
                  bagValue.setFocusable(false);
                  bagValue.setText(":  " + eltVal);
                  m_GBC.gridwidth = GridBagConstraints.REMAINDER;
                  confForm.add(bagValue, m_GBC);
               }
            
               // done with the field, go around again
            }
         }
      }
      
      // now put up the interesting system stuff

      m_GBC.gridwidth = GridBagConstraints.REMAINDER;
      m_GBC.fill = GridBagConstraints.NONE;
      confForm.add(Box.createVerticalStrut(50), m_GBC);
      
      JPanel sysPane = new JPanel(new GridBagLayout());
      sysPane.setBorder(null);
      
      // place the serial number of the voucher here
      
      JLabel serialLab = new JLabel("Serial number of payee voucher:");
      serialLab.setFont(m_ParentHome.M_DetailFont);
      m_GBC.gridwidth = GridBagConstraints.RELATIVE;
      sysPane.add(serialLab, m_GBC);
      
      JLabel serialNum = new JLabel(m_PaymentConf.getVoucherSerial());
      serialNum.setFont(m_ParentHome.M_DetailFont);
      m_GBC.gridwidth = GridBagConstraints.REMAINDER;
      sysPane.add(serialNum, m_GBC);
      sysPane.add(Box.createVerticalStrut(5), m_GBC);
      
      // next put up the TTL of the payment claim
      
      JLabel expLab = new JLabel("Payment available for pickup until:  ");
      expLab.setFont(m_ParentHome.M_DetailFont);
      m_GBC.gridwidth = GridBagConstraints.RELATIVE;
      sysPane.add(expLab);
      
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
      String expStr = sdf.format(new Date(m_PaymentConf.getTTL()));
      JLabel expDate = new JLabel(expStr);
      expDate.setFont(m_ParentHome.M_DetailFont);
      m_GBC.gridwidth = GridBagConstraints.REMAINDER;
      sysPane.add(expDate, m_GBC);
      sysPane.add(Box.createVerticalStrut(5), m_GBC);
      
      // if there is a change voucher display whatever is important about that
      
      if(chnge != null) {
         serialLab = new JLabel("Change voucher serial number:");
         serialLab.setFont(m_ParentHome.M_DetailFont);
         m_GBC.gridwidth = GridBagConstraints.RELATIVE;
         sysPane.add(serialLab, m_GBC);
         
         serialNum = new JLabel(chnge.getSerialNumber());
         serialNum.setFont(m_ParentHome.M_DetailFont);
         m_GBC.gridwidth = GridBagConstraints.REMAINDER;
         sysPane.add(serialNum, m_GBC);
         sysPane.add(Box.createVerticalStrut(5), m_GBC);
         
         amtLab = new JLabel("Amount of your change:");
         amtLab.setFont(m_ParentHome.M_DetailFont);
         m_GBC.gridwidth = GridBagConstraints.RELATIVE;
         sysPane.add(amtLab, m_GBC);
         
         amtStr = new StringBuilder(64);
         df.setMaximumFractionDigits(4);
         df.setMinimumFractionDigits(0);
         amtStr.append(df.format(chnge.getQuantity()) + " ");
         amtStr.append(chnge.getUnits() + " of " + chnge.getAsset());
         
         amount = new JLabel(amtStr.toString());
         amount.setFont(m_ParentHome.M_DetailFont);
         m_GBC.gridwidth = GridBagConstraints.REMAINDER;
         sysPane.add(amount, m_GBC);
      }  // if there was a change voucher object
      
      m_GBC.anchor = GridBagConstraints.NORTH;
      m_GBC.weightx = 0.0; 
      confForm.add(sysPane, m_GBC);
      confForm.add(Box.createVerticalGlue(), m_GBC);
      
      m_WorkArea.setViewportView(confForm);
   }
   
   public void setDisplayOverride(boolean override) {
      m_ShowDisplay = override;
   }
}
