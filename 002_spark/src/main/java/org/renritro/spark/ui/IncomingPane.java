/*
 * Lets the user pick up a pending incoming voucher payment, then builds and stores receipts for
 * it. prepDisplay works out the token cost, shows the payment details and wires the pickup and
 * skip buttons; in automatic housekeeping mode it fires the pickup itself. The pickup action
 * verifies signatures and sends a blocking OFS pickup request, and its reply is checked in
 * processPickupReply. A successful pickup adds the new voucher, signs a receipt copy and stores it
 * on the SDS, and, when the payer is not the issuer, uploads a second receipt to the DHT, whose
 * asynchronous reply comes back through recordReceiptUpload. Shared fields carry the pending
 * payment, receipts, token list and resume flags between these steps, so they must run in this
 * order.
 */
package org.renritro.spark.ui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.AssetPriceCache;
import org.renritro.spark.DHTMessage;
import org.renritro.spark.EncodingUtils;
import org.renritro.spark.OFSMessage;
import org.renritro.spark.SDSMessage;
import org.renritro.spark.SafeClient;
import org.renritro.spark.SpentTokenCache;
import org.renritro.spark.VoucherRequest;
import org.renritro.spark.VsSecrets;
import org.renritro.spark.VsState;
import org.renritro.spark.XMLPendingPayment;
import org.renritro.spark.XMLReceipt;
import org.renritro.spark.XMLToken;
import org.renritro.spark.XMLVoucher;

/**
 *  Pane for user to pick up an incoming payment and
 *  generate the related receipts
 */
public final class IncomingPane extends WorkPane
{
  /** maximum message field characters */
  private final int M_MaxMessage = 256;
  
  /** known payment tokens */
  private ArrayList<XMLToken> m_PaymentTokens;
  
  /** pending payment being processed */
  private XMLPendingPayment m_IncPayment;
  
  /** receipt for payer */
  private XMLReceipt m_PayerReceipt;
  
  /** receipt copy for user */
  private XMLReceipt m_ReceiptCopy;
  
  /** optional payer message */
  private JTextArea m_ReceiptMsg;
  
  /** number of tokens to pickup payment */
  private int m_TokCost;
  
  /** number of tokens spent by VS */
  private int m_TokensSpent;
  
  /** pickup payment button action */
  private AbstractAction m_PickupAction;
  
  /** skip this one button action */
  private AbstractAction m_SkipAction;
  
  /** suppress display on automatic mode */
  private boolean m_SuppressDisplay;
  
  /** token sync flag */
  private boolean m_NeedTokenSync;
  
  /** listener on receipt message field */
  private MessageDocumentListener m_MessageListener;
  
  /** remaining receipt message chars label */
  private JLabel m_CharCount; 
  
  /** message truncation in progress flag */
  private boolean m_DoingUndo;
  
  
  /**
   *  Construct the pane
   */
  public IncomingPane(SafeClient plugin, HomePane home)
  {
    // Sets up the receipt message box, 2 rows by 36 columns, with a listener that keeps a
    // remaining-characters label in step with it; the label starts at the 256-character limit.
    super(plugin, home);
    m_PaymentTokens = new ArrayList<XMLToken>();
    m_ReceiptMsg = new JTextArea(2, 36);
    m_ReceiptMsg.setToolTipText("Enter any message for payer here");
    m_ReceiptMsg.setLineWrap(true);
    m_ReceiptMsg.setWrapStyleWord(true);
    m_ReceiptMsg.setBorder(m_InsetBorder);
    m_MessageListener = new MessageDocumentListener();
    m_ReceiptMsg.getDocument().addDocumentListener(m_MessageListener);
    Integer mlen = new Integer(M_MaxMessage);
    m_CharCount = new JLabel(mlen.toString());
    m_CharCount.setHorizontalAlignment(SwingConstants.CENTER);
    m_CharCount.setFont(m_ParentHome.M_DataFont);
    m_CharCount.setToolTipText(
        "The number of message characters remaining");
    
    // The pickup action must exist before prepDisplay runs, since prepDisplay wraps m_PickupAction
    // in a fresh button on every display.
    setPickupAction();
    
    TabManager tm = plugin.getTabManager();
    final HousekeepingPane hkp = tm.getHousekeepingPane();
    // The skip action captures the housekeeping pane once here and only asks it to move to the
    // next item, passing -1; the pending payment is left untouched.
    m_SkipAction = new AbstractAction("Do this one later")
     {
       public void actionPerformed(ActionEvent actionEvent) 
       { 
         hkp.processNextItem(-1);
       }
     };  
    m_WorkArea.setBorder(null);
  }
  
  
  /**
   *  Build the pick up payment button action
   */
  private void setPickupAction()
  {
    m_PickupAction = new AbstractAction("Pick up payment")
     {
       public void actionPerformed(ActionEvent actionEvent) 
       { 
         // m_IncPayment is set by prepDisplay and set to null by markPendPayReadOnDHT, so a click
         // after the payment was discarded ends here.
         if (m_IncPayment == null)
         {
           Log.error("Missing pending payment record");
           showError("cannot process pending payment", 
               "internal error, no pending payment record found");   
           return;
         }
         
         // The pending payment record and its embedded voucher must both verify against the
         // publisher key before any tokens are taken or anything is sent.
         PublicKey vpKey = m_Plugin.getLoginSecrets().getVPKey();
         if (!m_IncPayment.validateSig(vpKey))
         {
           Log.error("Bad signature on pending payment object");
           showError("cannot process pending payment", 
                "publisher signature did not verify");
           return;
         }
         XMLVoucher incVouch = m_IncPayment.getVoucher();
         if (!incVouch.validateSig(vpKey))
         {
           Log.error("Bad signature on pending payment voucher");
           showError("cannot process pending payment", 
                "publisher signature on voucher did not verify");
           return;
         }
         
         // Tokens are fetched again at click time because the list taken in prepDisplay may have
         // been cleared or used by an earlier reply; m_TokCost is 0 when the user holds none of
         // this issuer's vouchers, and then no tokens are attached.
         if (m_TokCost > 0)
         {
           // deal with token delay
           TokenTableModel ttm = m_ParentHome.getTokenModel();
           VoucherTableModel vtm = m_ParentHome.getVoucherModel();
           m_PaymentTokens = ttm.getAvailableTokens(m_TokCost,
                vtm.getSelectedIssuer());
           // A null list means too few tokens are available; the incoming pane is registered as
           // waiting for tokens, the tab switches to token purchase, and no pickup is sent.
           if (m_PaymentTokens == null)
           {
             TabManager tm = m_Plugin.getTabManager();
             tm.setPendingTokens(tm.getIncomingPane());
             tm.queueTransition(new Integer(TabManager.M_PURCHASE_TOKENS));
             tm.makeTransition();
             return;
           }
           int diff = m_PaymentTokens.size() - 4;
           for (int ttt = 0; ttt < diff; ttt++)
             m_PaymentTokens.remove(ttt);
         }
         
         // Checks the trimmed text against the same 256-character limit the document listener
         // enforces as the user types.
         String receiptMsg = m_ReceiptMsg.getText().trim();
         if (receiptMsg.length() > M_MaxMessage)
         {
           showError("cannot process pending payment", 
               "receipt message is too long", 
               "please enter a payer message of " + M_MaxMessage + 
               " chars or less");
           return;
         }
         
         // Runs the whole OFS round trip on the calling thread, which blocks until a reply arrives
         // or the timeout passes.
         sendPickupPayment(incVouch);
       }
     };
  }
  
  
  /**
   *  Build display from the pending payment record
   */
  public void prepDisplay()
  {
    // m_SuppressDisplay is true only after sendReceiptToSDS ran out of tokens, so entering here
    // means tokens were bought and the receipt steps left unfinished by processPickupReply are
    // resumed instead of rebuilding the screen.
    if (m_SuppressDisplay)
    { 
      // resume receipt delivery after tokens were obtained
      sendReceiptToSDS();
      // A payer receipt exists only for payments from someone other than the issuer; for issuer
      // payments the pending record is simply marked read.
      if (m_PayerReceipt != null)
        sendReceiptToDHT();
      else
        markPendPayReadOnDHT();
      // Cleared after the resumed steps so that the next call builds a normal display.
      m_SuppressDisplay = false;
      return;
    }
    
    TabManager tm = m_Plugin.getTabManager();
    HousekeepingPane hkp = tm.getHousekeepingPane();
    // The pending payment comes from the housekeeping pane on each call; with none, the display is
    // left as it was.
    m_IncPayment = tm.getHousekeepingPane().getPendPayRecord();
    if (m_IncPayment == null)
    {
      Log.error("Missing pending payment record, cannot process");
      showError("cannot do refresh item", 
          "incoming payment not found");   
      return;
    }
    // Automatic mode hides the main button here and, further down, fires the pickup without user
    // input.
    boolean automating = hkp.automating();
    
    buildValueHeader();
    m_WorkBar.removeAll();
    if (!automating)
    {
      m_WorkBar.add(m_MainButton);
      m_WorkBar.setVisible(true);
    }
    
    // a payment made by the issuer is a new mintage
    XMLVoucher voucher = m_IncPayment.getVoucher(); 
    String issuer = voucher.getIssuer();
    String payer = m_IncPayment.getPayer();
    boolean newMintage = false;
    // Counts the payment as new mintage when the payer string contains the issuer name,
    // lower-cased with hyphens removed; for example an issuer "AB-12" is searched for as "ab12".
    if (payer.indexOf(issuer.toLowerCase().replace("-", "")) != -1)
      newMintage = true;
    
    // determine if any vouchers of this issuer are held
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    // Token cost trace: useTokens is true only when the voucher table has rows and holds vouchers
    // of this issuer, which gives a starting cost of 6; otherwise the cost starts at 0.
    m_TokensSpent = 0;
    m_TokCost = 0;
    boolean useTokens = true;
    if (vtm.getRowCount() > 0)
    {
      vtm.selectIssuer(issuer);
      Hashtable<XMLVoucher, String> issVouchers = 
          vtm.getIssuerVouchers();
      useTokens = !issVouchers.isEmpty();  
    }
    else
      useTokens = false;
    if (useTokens)
      m_TokCost = 6;
    
    String usrTxt = null;
    if (!newMintage)
    {
      // Holding this issuer's vouchers gives cost 6 and tokens spent 6; the longer text also
      // mentions the stored receipt copy.
      if (useTokens)
      {
        m_TokensSpent = m_TokCost;
        usrTxt = "The payment described has been made to you by another " +
          "voucher safe. " +
          "You must pick up the payment before it expires, " +
          "or it will revert back to the payer.  " +
          "Picking up the payment will validate the voucher and " +
          "store it in your safe.  " +
          "It will also generate a receipt and send it back to the payer.  " +
          "A copy of the receipt will be stored in your safe for your records.  " +
          "You may delete this receipt later if you wish.";
      }
      else
      {
        // Without this issuer's vouchers the cost goes 0 to 1 here and is reset to 0 below, while
        // m_TokensSpent is still recorded as 2.
        m_TokCost++;
        m_TokensSpent = 2;
        usrTxt = "The payment described has been made to you by another " +
          "voucher safe. " +
          "You must pick up the payment before it expires, " +
          "or it will revert back to the payer.  " +
          "Picking up the payment will validate the voucher and " +
          "store it in your safe.  " +
          "It will also generate a receipt and send it back to the payer.";
      }
    }
    else
    {
      // For new mintage the cost drops 6 to 5 with vouchers held, spending 5; without them it
      // drops 0 to -1, is reset to 0 below, and spending is recorded as 1.
      m_TokCost--;
      m_TokensSpent = useTokens ? m_TokCost : 1;
      usrTxt = "The payment described has been made to you by the voucher Issuer. " +
          "You must pick up the payment before it expires, " +
          "or it will revert back to the Issuer.  "+
          "A receipt will be stored in your safe for your records.  " +
          "You may delete this receipt later if you wish.";
    }
    m_UserInstructs = usrTxt;
    // After this the shown cost is always 6, 5 or 0, and it is only used for fetching tokens when
    // above 0.
    if (!useTokens)
      m_TokCost = 0;
    m_TokenCost.setText("Pick up costs " + m_TokCost + " tokens");
    
    buildScreenLabel("Incoming Payment");
    
    // deal with token delay
    if (m_TokCost > 0)
    {
      // m_NeedTokenSync is set after a 504 pickup timeout, so the token list is queried once here
      // before availability is checked.
      if (m_NeedTokenSync)
      {
        tm.queryTokens(null, true);  
        m_NeedTokenSync = false;
      }  
      TokenTableModel ttm = m_ParentHome.getTokenModel();
      m_PaymentTokens = ttm.getAvailableTokens(m_TokCost,
           vtm.getSelectedIssuer());
      // When too few tokens are available the pane registers itself as waiting and the transition
      // to token purchase runs on a new thread; the payment details are not built in this case.
      if (m_PaymentTokens == null)
      {
        tm.setPendingTokens(this);
        tm.queueTransition(new Integer(TabManager.M_PURCHASE_TOKENS));
        Runnable getToks = new Runnable()
         {
           public void run() 
           { 
             TabManager tm = m_Plugin.getTabManager();
             tm.makeTransition();
           }
         };
        (new Thread(getToks)).start();
        return;
      }
    }
    
    // start display building
    m_ButtonPane.removeAll();
    final JButton pickButton = new JButton(m_PickupAction);
    // In automatic mode the pickup runs on its own thread through a synthetic ActionEvent named
    // "AUTOPICKUP", and the method returns before any detail panel is built.
    if (automating)
    {
      Runnable doPickup = new Runnable()
       {
         public void run() 
         { 
           m_WorkArea.setViewportView(null);    
           ActionEvent trigger = new ActionEvent(pickButton, 
                0, "AUTOPICKUP");
           m_PickupAction.actionPerformed(trigger);
         }
       };
       Thread pickThread = new Thread(doPickup);
       pickThread.start();
       return;
    }
    // Manual mode: the skip button on the left, a 250-pixel gap, then the pickup button.
    JButton skipButton = new JButton(m_SkipAction);
    skipButton.setToolTipText(
        "Click here to skip to the next refresh item");
    skipButton.setFont(m_Plugin.M_ButtonFont);
    m_ButtonPane.add(skipButton);
    m_ButtonPane.add(Box.createHorizontalStrut(250));   
    pickButton.setToolTipText("Click here to pick up this payment");
    pickButton.setFont(m_Plugin.M_ButtonFont);
    m_ButtonPane.add(pickButton);
    
    JPanel payDets = new JPanel(new GridBagLayout());
    payDets.setBorder(null);   
    // m_GBC is one shared constraints object changed before each add: RELATIVE places a label, and
    // REMAINDER ends the row, so each label and value pair forms one row.
    m_GBC.fill = GridBagConstraints.NONE;
    m_GBC.anchor = GridBagConstraints.NORTHWEST;   
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    payDets.add(Box.createVerticalGlue(), m_GBC);
    payDets.add(Box.createVerticalStrut(10), m_GBC); 
    
    Color labColor = UIManager.getColor("standardGray");
    
    VsSecrets sekrits = m_Plugin.getLoginSecrets();
    // A bad publisher signature only disables the pickup button; the details are still shown, and
    // the action checks the signature again if run.
    boolean validSig = m_IncPayment.validateSig(sekrits.getVPKey());
    if (!validSig)
    {
      showError("cannot pick up payment", 
          "payment signature by VP is not valid!");
      pickButton.setEnabled(false);
    }
    
    String payerTxt = null;
    // Issuer payments are marked with an "(Issuer)" suffix so the user can tell them apart.
    if (!newMintage)
      payerTxt = m_IncPayment.getPayer(); 
    else
      payerTxt = m_IncPayment.getPayer() + " (Issuer)";
    JLabel payerLab = new JLabel("This voucher is from:");
    payerLab.setFont(m_ParentHome.M_LabelFont);
    payerLab.setForeground(labColor);
    m_GBC.gridwidth = GridBagConstraints.RELATIVE;
    payDets.add(payerLab, m_GBC);
    JLabel payerFld = new JLabel(payerTxt,
        SwingConstants.TRAILING);
    payerFld.setFont(m_ParentHome.M_DataFont);
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    payDets.add(payerFld, m_GBC);
    
    payDets.add(Box.createVerticalStrut(5), m_GBC);
    
    StringBuilder amtStr = new StringBuilder(32);
    // The amount shows 0 to 4 decimals with thousands grouping; in a US-style locale 1234.56789
    // becomes "1,234.5679".
    DecimalFormat df = (DecimalFormat) 
         NumberFormat.getInstance();
    df.setMaximumFractionDigits(4);
    df.setMinimumFractionDigits(0);
    df.setGroupingSize(3);
    double vAmt = voucher.getNPV();
    amtStr.append(df.format(vAmt) + " ");
    amtStr.append(voucher.getUnits() + " of " + 
        voucher.getAsset());
    JLabel amtLab = new JLabel("Amount:");
    amtLab.setFont(m_ParentHome.M_LabelFont);
    amtLab.setForeground(labColor);
    m_GBC.gridwidth = GridBagConstraints.RELATIVE;
    payDets.add(amtLab, m_GBC);
    JLabel amount = new JLabel(amtStr.toString(),
         SwingConstants.TRAILING);
    amount.setFont(m_ParentHome.M_DataFont);
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    payDets.add(amount, m_GBC);
    
    // add fiat display
    String prefCurrency = 
          m_Plugin.getUserPreferences().getValueCurrency();
    AssetPriceCache apc = m_Plugin.getPricingModule();
    String dUnits = XMLVoucher.getDisplayUnits(
          voucher.getAsset());
    // With no price for the preferred currency the price is taken as 1.0 and the asset's display
    // units are shown instead, so the bracketed figure repeats the amount in those units.
    Double price = apc.getRelativePrice(dUnits, 
          prefCurrency);
    if (price == null)
    {
      price = new Double(1.0d);
      prefCurrency = dUnits;
    }
    // The bracketed value uses exactly 2 decimals; for example an NPV of 12.5 at price 2.0 with
    // currency USD shows "( 25.00 USD )".
    df.setMaximumFractionDigits(2);
    df.setMinimumFractionDigits(2);
    StringBuilder fiatAmt = new StringBuilder(32);
    fiatAmt.append("( ");
    fiatAmt.append(df.format(vAmt * price.doubleValue()));
    fiatAmt.append(" " + prefCurrency + " )");
    m_GBC.gridwidth = GridBagConstraints.RELATIVE;
    payDets.add(Box.createHorizontalStrut(50), m_GBC);
    JLabel fiat = new JLabel(fiatAmt.toString(), 
          SwingConstants.TRAILING);
    fiat.setFont(m_ParentHome.M_DataItalFont);
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    payDets.add(fiat, m_GBC);
    payDets.add(Box.createVerticalStrut(5), m_GBC);
    
    // Each baggage entry becomes one row, in key order since the list is a TreeMap.
    TreeMap<String, String> bagFields = 
          m_IncPayment.getBaggageList();
    if (!bagFields.isEmpty())
    {
      for (String bagField : bagFields.keySet())
      {
        // The "field_names" entry is never shown.
        if (bagField.equals("field_names"))
          continue;
        String bagVal = bagFields.get(bagField);
        JLabel bagLabel = null;
        // "Message" keeps its name; any other key loses its first character, so a key "xMemo" is
        // labelled "Memo: ".
        if (bagField.equals("Message"))
          bagLabel = new JLabel(bagField + ": ");
        else
          bagLabel = new JLabel(bagField.substring(1) + ": ");
        bagLabel.setFont(m_ParentHome.M_LabelFont);
        bagLabel.setForeground(labColor);
        m_GBC.gridwidth = GridBagConstraints.RELATIVE;
        payDets.add(bagLabel, m_GBC);
        // Turns the ";lt;" and ";gt;" sequences stored in baggage values back into angle brackets
        // before display.
        bagVal = bagVal.replaceAll(";lt;", "<");
        bagVal = bagVal.replaceAll(";gt;", ">");
        // A read-only, unfocusable, wrapping text area styled like a label lets long baggage
        // values wrap over lines.
        JTextArea bagValue = new JTextArea(1, 20);
        bagValue.setEditable(false);
        bagValue.setLineWrap(true);
        bagValue.setWrapStyleWord(true);
        bagValue.setBackground(m_Plugin.m_LabelBackColor);
        bagValue.setFont(m_ParentHome.M_DataFont);
        bagValue.setBorder(null);
        bagValue.setFocusable(false);
        bagValue.setText(bagVal);
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        payDets.add(bagValue, m_GBC);
      }
      payDets.add(Box.createVerticalStrut(10), m_GBC);
    }
    
    payDets.add(Box.createVerticalStrut(10), m_GBC);
    JLabel serialLab = new JLabel("Voucher serial number:");
    serialLab.setFont(m_ParentHome.M_DetailFont);
    serialLab.setForeground(labColor);
    m_GBC.gridwidth = GridBagConstraints.RELATIVE;
    payDets.add(serialLab, m_GBC);
    JLabel serialNum = new JLabel(voucher.getSerialNumber(),
         SwingConstants.TRAILING);
    serialNum.setFont(m_ParentHome.M_DetailFont);
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    payDets.add(serialNum, m_GBC);
    
    payDets.add(Box.createVerticalStrut(5), m_GBC);
    JLabel expLab = new JLabel("You must pick up this payment before:  ");
    expLab.setFont(m_ParentHome.M_DetailFont);
    expLab.setForeground(labColor);
    m_GBC.gridwidth = GridBagConstraints.RELATIVE;
    payDets.add(expLab, m_GBC);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
    // The TTL is used as milliseconds since the epoch and shown as, for example, "2030-Jan-05
    // 14:03:09" in the default locale.
    String expStr = sdf.format(new Date(m_IncPayment.getTTL()));
    JLabel expDate = new JLabel(expStr,
          SwingConstants.TRAILING);
    expDate.setFont(m_ParentHome.M_DetailFont);
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    payDets.add(expDate, m_GBC);
    
    payDets.add(Box.createVerticalStrut(5), m_GBC);
    // Clears the truncation flag so a truncation still marked pending from an earlier display
    // cannot block the new message box.
    m_DoingUndo = false;
    // The receipt message box is offered only when the payer is not the issuer, the case where a
    // receipt is sent back to the payer.
    if (!newMintage)
    {
      JLabel recMsgLab = new 
          JLabel("Optional - enter message to include with payer's receipt:");
      recMsgLab.setLabelFor(m_ReceiptMsg);
      recMsgLab.setForeground(labColor);
      JPanel labelPane = new JPanel();
      labelPane.setLayout(new BoxLayout(labelPane, 
          BoxLayout.X_AXIS));
      labelPane.add(recMsgLab);
      labelPane.add(Box.createHorizontalStrut(20));
      // Clearing the text fires a remove event that updates the count, and the label is also set
      // to 256 directly.
      m_ReceiptMsg.setText("");
      Integer mlen = new Integer(M_MaxMessage);
      m_CharCount.setText(mlen.toString());
      labelPane.add(m_CharCount);
      JPanel msgPane = new JPanel(new GridBagLayout());
      msgPane.add(labelPane, m_GBC);
      JScrollPane msgScroll = new JScrollPane(m_ReceiptMsg);
      msgPane.add(msgScroll, m_GBC);
      payDets.add(msgPane, m_GBC);
    }
    
    payDets.add(Box.createVerticalGlue(), m_GBC);
    m_WorkArea.setViewportView(payDets);
    return;
  }
  
  
  /**
   *  Send <b>pickup_payment</b> request to OFS server.
   */
  private void sendPickupPayment(XMLVoucher vouch)
  {
    // A null or uninitialised voucher is only logged; the user sees nothing and no tokens are
    // committed.
    if ((vouch == null) || (!vouch.isInit()))
    {
      Log.error("null input pickup voucher");
      return;
    }
    
    String genericErr = "could not pick up payment";
   
    VsState state = m_Plugin.getVsState();
    // Pickup requires a logged-in state; otherwise the user is told to log in and nothing is sent.
    if (!state.isLoggedIn())
    {
      Log.error("Cannot pickup payments while not logged in!");
      showError(genericErr, "not logged in", "log in first");
      return;
    }
    
    VsSecrets secData = m_Plugin.getLoginSecrets();
    
    // sign/encrypt the payment details 
    VoucherRequest vReq = new VoucherRequest();
    // Builds a "validate" request carrying this safe's voucher folder index and read-write
    // capability, with the voucher stored under the key "pending" and the payer set.
    vReq.setAction("validate");
    vReq.setSigningVS(secData.getVSnumber());
    vReq.setFolderHash(new String(secData.getVoucherIndex()));
    vReq.setFolderCap(secData.getVouchRWCap());
    HashMap<String, XMLVoucher> inpVouchers = vReq.getVouchers();
    inpVouchers.put("pending", vouch);
    vReq.setPayerVS(m_IncPayment.getPayer());
    vReq.setInitialized();
    // The details are signed with this safe's private key first and then encrypted for the
    // publisher; either failure stops before any token is committed.
    if (!vReq.signDetails(secData.getPrivKey()))
    {
      Log.error("Unable to sign VR with VS privkey");
      showError(genericErr, "error signing pickup request"); 
      return;
    }
    if (!vReq.encryptDetails(secData.getVPKey(), false))
    {
      Log.error("Unable to encrypt VR with VP pubkey");
      showError(genericErr, "error encrypting pickup request for VP");
      return;
    }
    
    // put token into message
    if ((m_PaymentTokens != null) && (!m_PaymentTokens.isEmpty()))
    {
      for (XMLToken tok : m_PaymentTokens)
        vReq.addPaymentToken(tok);
      
      // can't allow tokens to be spent again while OFS request is pending
      m_ParentHome.getTokenModel().commitTokens(m_PaymentTokens);
    }
    
    // build the packet and send it
    XMPPConnection conn = m_Plugin.getOFSConnection();
    // An OFS IQ SET addressed to the server host; the packet ID is "pickup_" plus the next OFS
    // counter, for example "pickup_17".
    OFSMessage pickup = new OFSMessage();
    pickup.setType(IQ.Type.SET);
    pickup.setFrom(conn.getUser());
    pickup.setTo(conn.getHost());
    pickup.setPacketID("pickup_" + state.getNextOFSid());
    pickup.setOpcode("REQ_pickup_payment");
    pickup.setVoucher_publisher(secData.getPublisher());
    pickup.setVouchReq(vReq);

    // set up an "answer" catcher  
    PacketIDFilter pFilter = new PacketIDFilter(pickup.getPacketID());
    PacketCollector repColl = conn.createPacketCollector(pFilter);
    
    // and let 'er rip
    m_ParentHome.setCursor(M_WaitCursor);
    // The wait cursor and disabled buttons stay in place for the whole blocking wait below.
    setButtonState(false);
    conn.sendPacket(pickup);
    state.setLastActivity(pickup);
   
    // wait for an answer/timeout
    OFSMessage rep = (OFSMessage) repColl.nextResult(m_Plugin.getTimeout());
    repColl.cancel();
    
    // process the response
    m_ParentHome.setCursor(null);
    setButtonState(true);
    // A null result means the wait timed out, so a 504 "timed out" error reply is built, and the
    // same reply path handles timeouts and server errors.
    if (rep == null)
    {
      rep = new OFSMessage();
      rep.setOpcode("REP_payment_confirmed");
      rep.setFrom(pickup.getTo());
      rep.setTo(pickup.getFrom());
      rep.setType(IQ.Type.ERROR);
      rep.setPacketID(pickup.getPacketID());
      rep.setErrcode(504);
      rep.setErrmsg("timed out");
    }
    // The reply, real or built here, goes to the OFS listener's processPacket rather than being
    // handled here.
    m_Plugin.getOFSListener().processPacket(rep);
  }
  
  
  /**
   *  Deal with <b>REP_payment_confirmed</b> reply from 
   *  <b>REQ_pickup_payment</b>.
   */
  public void processPickupReply(OFSMessage pickupRep)
  {
    // Anything other than a REP_payment_confirmed reply is only logged, leaving the committed
    // tokens as they are.
    if ((pickupRep == null) || 
        (!pickupRep.getOpcode().equalsIgnoreCase("REP_payment_confirmed")))
    {
      Log.error("Bad payment pickup reply received");
      return;
    }
    
    String err = "could not process payment pickup";
    TabManager tm = m_Plugin.getTabManager();
    HousekeepingPane hkp = tm.getHousekeepingPane();
    // On an error reply the committed tokens are released and the list emptied, and automatic
    // housekeeping is switched to manual.
    if (pickupRep.getType() == IQ.Type.ERROR)
    {
      // failed payment pickup means token was not spent
      m_ParentHome.getTokenModel().uncommitTokens(m_PaymentTokens);
      m_PaymentTokens.clear();
      if (hkp.automating())
        hkp.manualOverride();
      int code = pickupRep.getErrcode();
      // A timeout may still have completed on the server, so m_NeedTokenSync makes the next
      // prepDisplay refresh the token list before choosing tokens.
      if (code == 504)
      {
        showError(err, "timeout " + code + ": " + pickupRep.getErrmsg(), 
            "Wait a few minutes and try again.  If it fails, " +
            "your original payment pickup may have completed.");   
        m_NeedTokenSync = true;
      }
      else if (code == 404)
        showError(err, "code " + code + ": " + pickupRep.getErrmsg(), 
            "this usually indicates that you picked up this payment previously");
      else
        showError(err, "code " + code + ": " + pickupRep.getErrmsg());   
      // A 404 is taken to mean the payment was already picked up, so the pending record is
      // discarded and marked read on the DHT.
      if (code == 404) 
        markPendPayReadOnDHT();
      return;
    }
    
    VsSecrets secrets = m_Plugin.getLoginSecrets();
    String remedy = "log in again to rebuild your voucher list";
      
    // get signed confirmation statement
    String decConf = EncodingUtils.getStrFromBase64PubkeyEnc(pickupRep.
           getConfirmation(), secrets.getPrivKey());
    if ((decConf == null) || (decConf.isEmpty()))
    {
      Log.error("Unable to decode <confirmation/> of " + pickupRep.getOpcode());
      showError(err, 
          "could not decode/decrypt confirmation details", remedy);
      m_PaymentTokens.clear();
      return;
    }
    
    // parse confirmation and verify VP signature
    Element confElt = EncodingUtils.buildElement(decConf);
    if (confElt == null)
    {
      Log.error("Unable to parse <confirmation/> of " + pickupRep.getOpcode());
      showError(err, "could not parse confirmation details", remedy);
      m_PaymentTokens.clear();
      return;
    }
    XMLVoucher newVouch = null;
    String vouchFile = null;
    try
    {
      // pull relevant stuff from confirmation element
      Element vouchElt = confElt.element("voucher");
      // Each missing element throws DocumentException so that every parse and verification failure
      // reaches the single catch below.
      if (vouchElt == null)
        throw new DocumentException("Missing new voucher");
      newVouch = XMLVoucher.getVoucherRep(vouchElt);
      Element fileElt = confElt.element("voucherFile");
      if (fileElt == null)
        throw new DocumentException("Missing new voucher filename");
      vouchFile = fileElt.getTextTrim();   
      Element sigElt = confElt.element("signature");
      if (sigElt == null)
        throw new DocumentException("Missing VP signature");
      String b64Sig = sigElt.getTextTrim();
      
      // set up verification
      int sigIdx = decConf.lastIndexOf("<signature");
      String sigData = decConf.substring(0, sigIdx);
      Signature vpSig = null;
      try
      {
        vpSig = Signature.getInstance("SHA1withRSA");
        vpSig.initVerify(secrets.getVPKey());
        vpSig.update(sigData.getBytes());
        if (!vpSig.verify(StringUtils.decodeBase64(b64Sig)))
          throw new DocumentException(
              "Invalid VP signature on reply");
      }
      catch (NoSuchAlgorithmException nsae)
      {
        throw new DocumentException("No such sig algorithm", nsae);
      }
      catch (InvalidKeyException ike)
      {
        throw new DocumentException("Invalid VP pubkey", ike);
      }
      catch (SignatureException se)
      {
        throw new DocumentException(
          "Unable to validate payment pickup reply signature", se); 
      }
    }
    catch (DocumentException de)
    {
      Log.error("Payment pickup confirmation parse error", de);
      showError(err, de.getMessage(), remedy);
      m_PaymentTokens.clear();
      return;
    }
    
    // store voucher and account for token
    if (newVouch != null)
      m_ParentHome.addVoucher(newVouch, vouchFile);
    if (!m_PaymentTokens.isEmpty())
    {
      m_ParentHome.getTokenModel().spendTokens(m_PaymentTokens);
      m_PaymentTokens.clear();
    }
    
    // if SDS synchronization was queued notify user
    if (pickupRep.syncPending())
      showError("warning: folder updates were queued", 
          "SDS timeout", 
          "wait a few minutes and log in again to see folder updates");
    
    // save a copy of the generated receipt
    m_ReceiptCopy = new XMLReceipt();
    m_ReceiptCopy.setQuantity(newVouch.getQuantity());
    m_ReceiptCopy.setUnits(newVouch.getUnits());
    m_ReceiptCopy.setAsset(newVouch.getAsset());
    m_ReceiptCopy.setPayee(secrets.getVSnumber());
    m_ReceiptCopy.setPayer(m_IncPayment.getPayer());
    m_ReceiptCopy.setVoucherSerial(m_IncPayment.
         getVoucher().getSerialNumber());
    Date now = new Date();
    // The timestamp is in whole seconds: 1,700,000,000,123 ms becomes 1,700,000,000.
    m_ReceiptCopy.setTimestamp(now.getTime()/1000L); 
    TreeMap<String, String> pmtBaggage = 
        m_IncPayment.getBaggageList();
    if (!pmtBaggage.isEmpty())
    {
      // The payer's "Message" baggage is renamed "BMessage" so that the payee's own message can
      // use "Message"; "field_names" is dropped.
      for(String key: pmtBaggage.keySet())
      {
        String bagValue = pmtBaggage.get(key);
        if (key.equals("Message"))
          m_ReceiptCopy.addBaggageField("BMessage", bagValue); 
        else if (!key.equals("field_names"))
          m_ReceiptCopy.addBaggageField(key, bagValue);
      }
    }
    String receiptMsg = m_ReceiptMsg.getText().trim();
    if (!receiptMsg.isEmpty())
      m_ReceiptCopy.addBaggageField("Message", receiptMsg);
    m_ReceiptCopy.setInit();
    // An unsigned copy stops processing here, so no receipt is stored and the pending payment is
    // left in place.
    if (!m_ReceiptCopy.signDetails(
          secrets.getPrivKey()))
    {
      Log.error("error signing receipt with private key");
      showError("could not generate receipt copy", 
                      "could not affix signature");
      return;
    }
    
    // payer receipt, unless the payment came from the issuer
    String issuerLC = newVouch.getIssuer().toLowerCase();
    if (m_IncPayment.getPayer().indexOf(issuerLC) == -1)
    {
      // The payer receipt is built the same way as the copy, with the same timestamp and baggage
      // mapping.
      m_PayerReceipt = new XMLReceipt();
      m_PayerReceipt.setQuantity(newVouch.getQuantity());
      m_PayerReceipt.setUnits(newVouch.getUnits());
      m_PayerReceipt.setAsset(newVouch.getAsset());
      m_PayerReceipt.setPayee(secrets.getVSnumber());
      m_PayerReceipt.setPayer(m_IncPayment.getPayer());
      m_PayerReceipt.setVoucherSerial(m_IncPayment.
           getVoucher().getSerialNumber());
      m_PayerReceipt.setTimestamp(now.getTime()/1000L); 
      if (!pmtBaggage.isEmpty())
      {
        for(String key: pmtBaggage.keySet())
        {
          String val = pmtBaggage.get(key);
          if (key.equals("Message"))
            m_PayerReceipt.addBaggageField("BMessage", val); 
          else if (!key.equals("field_names"))
            m_PayerReceipt.addBaggageField(key, val);
        }
      }
      if (!receiptMsg.isEmpty())
        m_PayerReceipt.addBaggageField("Message", receiptMsg);
      m_PayerReceipt.setInit();
  
      if (!m_PayerReceipt.signDetails(
            secrets.getPrivKey()))
      {
        Log.error("error signing receipt with private key");
        showError("could not generate payer receipt", 
                        "could not affix signature");
        return;
      }
      
      // The SDS store runs first; if it runs out of tokens it sets m_SuppressDisplay, which skips
      // the DHT step here until prepDisplay resumes it.
      sendReceiptToSDS();
      if (!m_SuppressDisplay)
        sendReceiptToDHT();
    }
    else
    {
      // from issuer
      sendReceiptToSDS();
      if (!m_SuppressDisplay)
        markPendPayReadOnDHT();
    }
  }
  
  
  /**
   * Send <b>REQ_store_receipt</b> to SDS.
   */
  private void sendReceiptToSDS()
  {
    // Only an initialised receipt copy can be stored; it is set by processPickupReply and cleared
    // after a successful store.
    if ((m_ReceiptCopy == null) || (!m_ReceiptCopy.isInit()))
    {
      Log.error("Missing or uninitialized receipt record cannot be stored");
      return;
    }
    
    String genErr = "cannot store receipt";
    
    VsState state = m_Plugin.getVsState();
    if (!state.isLoggedIn())
    {
      Log.error("Cannot store receipts while not logged in!");
      showError(genErr, "not logged in", "please log in first");
      return;
    }
    
    // The open SDS connection is reused, and a new one is opened only when none exists.
    XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
    if (sdsConn == null)
      sdsConn = m_Plugin.openSDS();
    if (sdsConn == null)
    {
      Log.error("Cannot store receipt without SDS connection!");
      showError(genErr, "SDS unavailable", "try again later");
      return;
    }
    
    // encrypt receipt copy with own public key
    VsSecrets secrets = m_Plugin.getLoginSecrets();
    // The copy is encrypted with this safe's own public key, so only this safe can read it back;
    // an empty result counts as failure.
    String encRctRec = m_ReceiptCopy.getEncryptedBase64(secrets.getPubKey());
    if (encRctRec.isEmpty())
    {
      Log.error("error encrypting XMLReceipt record with public key");
      showError(genErr, "encrypt failed");
      return;
    }
    
    // build packet and send it
    SDSMessage storeRct = new SDSMessage();
    storeRct.setType(IQ.Type.SET);
    storeRct.setFrom(sdsConn.getUser());
    storeRct.setTo(sdsConn.getHost());
    // Packet ID is "rstore_" plus the next SDS counter, and the receipt folder index and write
    // capability tell the SDS where to file it.
    storeRct.setPacketID("rstore_" + state.getNextSDSid());
    storeRct.setOpcode("REQ_store_receipt");
    String rIdx = new String(secrets.getReceiptIndex());
    storeRct.setFolder_index(rIdx);
    String rwCap = new String(secrets.getReceiptRWCap());
    storeRct.setReadwritecap(rwCap);
    storeRct.setReceipt_blob(encRctRec);

    // only a single token required
    TokenTableModel ttm = m_ParentHome.getTokenModel();
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    // Needs one token of the selected issuer; with none, m_SuppressDisplay is set and the token
    // purchase tab opens, and prepDisplay later calls this method again.
    m_PaymentTokens = ttm.getAvailableTokens(1,
         vtm.getSelectedIssuer());
    if ((m_PaymentTokens == null) || m_PaymentTokens.isEmpty())
    {
      TabManager tm = m_Plugin.getTabManager();
      m_SuppressDisplay = true;
      tm.setPendingTokens(this);
      tm.queueTransition(new Integer(TabManager.M_PURCHASE_TOKENS));
      tm.makeTransition();
      return;
    }
    storeRct.addPaymentToken(m_PaymentTokens.get(0).toXML());
  
    // set up an "answer" catcher  
    m_ParentHome.setCursor(M_WaitCursor);
    setButtonState(false);
    PacketIDFilter pFilter = new PacketIDFilter(storeRct.getPacketID());
    // The collector is registered before sending, as in the pickup request, so the reply cannot be
    // missed.
    PacketCollector repColl = sdsConn.createPacketCollector(pFilter);
    
    // and let 'er rip
    sdsConn.sendPacket(storeRct);
    state.setLastActivity(storeRct);
   
    // wait for an answer/timeout
    SDSMessage rep = (SDSMessage) repColl.nextResult(m_Plugin.getTimeout());
    repColl.cancel();
    
    // process the response
    m_ParentHome.setCursor(null);
    setButtonState(true);
    if (rep == null)
    {
      rep = new SDSMessage();
      rep.setOpcode("REP_receipt_stored");
      rep.setFrom(storeRct.getTo());
      rep.setTo(storeRct.getFrom());
      rep.setPacketID(storeRct.getPacketID());
      rep.setType(IQ.Type.ERROR);
      rep.setErrcode(504);
      rep.setErrmsg("timed out");
    }
    
    // The reply is handled at once on this thread, so the store and any retries finish before this
    // method returns.
    processRctStoreReply(rep);
  }
  
  
  /**
   * Deal with <b>REP_receipt_stored</b> reply
   */
  private void processRctStoreReply(SDSMessage storeRep)
  {
    // Replies with any other opcode are ignored apart from a log entry.
    if ((storeRep == null) || 
        (!storeRep.getOpcode().equalsIgnoreCase("REP_receipt_stored")))
    {
      Log.error("Bad receipt store reply received");
      return;
    }
    
    TokenTableModel ttm = m_ParentHome.getTokenModel();
    SpentTokenCache stc = m_Plugin.getTokenCache();
    String vsNo = m_Plugin.getLoginSecrets().getVSnumber();
    HousekeepingPane hkp = m_Plugin.getTabManager().getHousekeepingPane();
    
    if (storeRep.getType() == IQ.Type.ERROR)
    {
      // Code 402 means the token was already spent: it is marked spent, recorded in the
      // spent-token cache under this safe's number, and the store is retried with a new token
      // until it succeeds, fails otherwise or no token is left.
      if (storeRep.getErrcode() == 402)
      {
        // spent token
        ttm.spendTokens(m_PaymentTokens);
        stc.recordToken(m_PaymentTokens.get(0), vsNo);
        m_PaymentTokens.clear();
        sendReceiptToSDS();
        return;
      }
      // Any other error releases the token, and the receipt copy is kept.
      ttm.uncommitTokens(m_PaymentTokens);
      m_PaymentTokens.clear();
      
      // In automatic mode the error text also tells the user to switch to manual processing.
      if (hkp.automating())
      {
        showError("error storing receipt", 
            "code " + storeRep.getErrcode() + ": " + 
            storeRep.getErrmsg(),
            "switch to manual processing of housekeeping items");   
      }
      else
        showError("error storing receipt", 
                 "code " + storeRep.getErrcode() + ": " + 
                 storeRep.getErrmsg());
    }
    else
    {
      // got a success, keep the token 
      ttm.spendTokens(m_PaymentTokens);
      stc.recordToken(m_PaymentTokens.get(0), vsNo);
      m_PaymentTokens.clear();
      
      // and add receipt copy to table model
      if (m_ReceiptCopy != null)
      {
        hkp.getReceiptModel().addReceipt(m_ReceiptCopy,
         storeRep.getFilename());
      }
      // Clearing the copy stops a later resume from storing it a second time.
      m_ReceiptCopy = null;
    }
  }
  
  
  /**
   * Send a receipt copy to DHT for the payer.
   */
  private void sendReceiptToDHT()
  {
    // Only the initialised payer receipt built by processPickupReply can be uploaded.
    if ((m_PayerReceipt == null) || 
        (!m_PayerReceipt.isInit()))
    {
      Log.error("cannot send null or uninitialized receipt to DHT");
      return;
    }
    
    String err = "cannot upload payer receipt";
    
    VsState state = m_Plugin.getVsState();
    if (!state.isLoggedIn())
    {
      Log.error("Cannot upload receipts while not logged in!");
      showError(err, "not logged in", "please log in first");
      return;
    }
    
    // The payer's public key is looked up by payer ID so that only the payer can decrypt the
    // uploaded receipt.
    PublicKey payerKey = m_Plugin.getPKSListener().
         obtainVSpubkey(m_IncPayment.getPayer());
    if (payerKey == null)
    {
      showError(err, "could not obtain payer pubkey from PKS");
      return;
    }
    
    XMPPConnection dhtConn = m_Plugin.getDHTListener().getDHTConnection();
    // The open DHT connection is reused, or a new one is opened; with neither, the upload is
    // dropped with an error.
    if (dhtConn == null)
      dhtConn = m_Plugin.openDHT();
    if (dhtConn == null)
    {
      Log.error("Cannot upload receipts without DHT connection!");
      showError(err, "DHT unavailable", "try again later");
      return;
    }
    
    String encReceipt = m_PayerReceipt.getEncryptedBase64(payerKey);
    if ((encReceipt == null) || (encReceipt.isEmpty()))
    {
      Log.error("Unable to encrypt payer receipt");
      showError(err, "could not encrypt receipt for payer");
      return;
    }
    
    // The recipient hash is the SHA-1 of the payer string in Base64 without line breaks, which
    // turns 20 bytes into 28 characters.
    MessageDigest md = null;
    try
    {
      md = MessageDigest.getInstance("SHA-1");
    }
    catch (NoSuchAlgorithmException nsae)
    {
      Log.error("Can't build SHA-1 hash", nsae);
    }    
    md.update(m_IncPayment.getPayer().getBytes());
    String hashKey = StringUtils.encodeBase64(md.
            digest(), false);
    
    // build packet and send it (VS private key not required!)
    m_Plugin.getLoginSecrets();
    DHTMessage uplRec = new DHTMessage();
    uplRec.setType(IQ.Type.SET);
    uplRec.setFrom(dhtConn.getUser());
    uplRec.setTo(dhtConn.getHost());
    // Packet ID is "store_" plus the next DHT counter; this ID later matches the reply to the
    // filter.
    uplRec.setPacketID("store_" + state.getNextDHTid());
    uplRec.setOpcode("REQ_store_receipt");
    uplRec.setReceipt_blob(encReceipt);
    uplRec.setRecipient_hash(hashKey);

    // only a single token required
    TokenTableModel ttm = m_ParentHome.getTokenModel();
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    // One token of the selected issuer is required; here a shortage only shows an error and does
    // not open the purchase tab.
    m_PaymentTokens = ttm.getAvailableTokens(1,
         vtm.getSelectedIssuer());
    if ((m_PaymentTokens == null) || m_PaymentTokens.isEmpty())
    {
      Log.error("No token available to store payer receipt record");
      showError(err, "no token available", "purchase tokens first"); 
      return;
    }
    uplRec.setToken(m_PaymentTokens.get(0));
    
    // set up an "answer" catcher  
    m_ParentHome.setCursor(M_WaitCursor);
    setButtonState(false);
    PacketIDFilter pFilter = new PacketIDFilter(uplRec.getPacketID());
    // The filter is handed to the DHT listener keyed by packet ID, and this method returns without
    // waiting.
    m_Plugin.getDHTListener().addFilter(uplRec.getPacketID(), pFilter);
    
    // and let 'er rip
    dhtConn.sendPacket(uplRec);
    state.setLastActivity(uplRec);
    
    // reply is handled asynchronously
  }
  
  
  /**
   *  Deal with <b>REP_receipt_stored</b> reply from DHT
   */
  public void recordReceiptUpload(DHTMessage dhtRep)
  {
    // Replies with a null or wrong opcode are logged and left alone, and the buttons stay
    // disabled.
    if ((dhtRep == null) || 
       (!dhtRep.getOpcode().equalsIgnoreCase("REP_receipt_stored")))
    {
      Log.error("null or improper opcode on DHT receipt upload reply");
      return;
    }
    
    // Turns the buttons back on that sendReceiptToDHT disabled before sending.
    setButtonState(true);
    TokenTableModel ttm = m_ParentHome.getTokenModel();
    SpentTokenCache stc = m_Plugin.getTokenCache();
    String vsNo = m_Plugin.getLoginSecrets().getVSnumber();
    if (dhtRep.getType() == IQ.Type.ERROR)
    {
      // Code 402 marks the token spent and caches it, then retries the upload on a new thread with
      // a fresh token.
      if (dhtRep.getErrcode() == 402)
      {
        // spent token
        ttm.spendTokens(m_PaymentTokens);
        stc.recordToken(m_PaymentTokens.get(0), vsNo);
        m_PaymentTokens.clear();
        Runnable retry = new Runnable()
         {
           public void run() 
           { 
             sendReceiptToDHT();
           }
         };
        (new Thread(retry)).start();
        return;
      }
      
      // Other errors only show a message; the payer receipt and pending payment are kept.
      HousekeepingPane hkp = m_Plugin.getTabManager().getHousekeepingPane();
      if (hkp.automating())
      {
        showError("unable to upload payer receipt to DHT", 
            "code " + dhtRep.getErrcode() + ": " + dhtRep.getErrmsg(),
            "switch to manual processing of housekeeping items");   
      }
      else
        showError("unable to upload payer receipt to DHT", 
                  "code " + dhtRep.getErrcode() + ": " + dhtRep.getErrmsg());
    }
    else
    {
      // got a success, keep the token
      ttm.spendTokens(m_PaymentTokens);
      // On success the token is spent and cached, the pending payment is marked read, and the
      // payer receipt is dropped.
      stc.recordToken(m_PaymentTokens.get(0), vsNo);
      m_PaymentTokens.clear();
      
      markPendPayReadOnDHT();
      m_PayerReceipt = null;
    }
  }
  
  
  /**
   *  Discard the pending payment and mark its record
   *  read on DHT
   */
  private void markPendPayReadOnDHT()
  {
    // clear the pending payment - update displays for model
    HousekeepingPane hkp = m_Plugin.getTabManager().
          getHousekeepingPane();
    // The housekeeping pane discards the payment and is passed the token count that prepDisplay
    // recorded in m_TokensSpent.
    hkp.discardPayment(m_IncPayment, m_TokensSpent);
    
    m_ButtonPane.removeAll();
    // The DHT ID identifies the stored pending-payment record; without it the record cannot be
    // marked read and an error is shown.
    Integer dhtId = m_IncPayment.getDHTid();
    if (dhtId != null)
    {
      m_ParentHome.setCursor(M_WaitCursor);
      TabManager tm = m_Plugin.getTabManager(); 
      tm.markReadOnDHT(dhtId, false);
    }
    else
    {
      Log.error("No DHT id on pending payment record: " +
           m_IncPayment.toXML());
      showError("could not mark pending payment record read on DHT",
              "no DHT id found");
    }
    // Clearing the payment makes any later pickup click fail the null check in the action.
    m_IncPayment = null;
  }
  
  
  /**
   * Message document listener.  Manages message size
   */
  final class MessageDocumentListener implements DocumentListener 
  {
    /**
     * Insert events, update count display and strip any
     *  text beyond the maximum
     */
    public void insertUpdate(DocumentEvent de) 
    {
      Document doc = de.getDocument();
      // Remaining characters go negative once the text passes 256; for example pasting 300
      // characters shows -44 until the text is cut.
      int remaining = M_MaxMessage - doc.getLength();
      Integer rem = new Integer(remaining);
      m_CharCount.setText(rem.toString());
      if (remaining < 0)
      {
        String maxText = "";
        try
        {
          // Keeps the first 256 characters; the cut is done on another thread because a Swing
          // document cannot be changed from inside its own listener notification.
          maxText = doc.getText(0, M_MaxMessage);
        }
        catch (BadLocationException ble)
        {
          Log.error("Error stripping excess text from message box", ble);
          return;
        }
        queueTextMod(maxText);
      }
    }
    
    
    /**
     * Remove events, update CNT display
     */
    public void removeUpdate(DocumentEvent de) 
    {    
      Document doc = de.getDocument();
      // Deletions only update the count and never trigger truncation.
      int remaining = M_MaxMessage - doc.getLength();
      Integer rem = new Integer(remaining);
      m_CharCount.setText(rem.toString());
    }
    
    
    /**
     * Unexpected as this is plain text, only logged
     */
    public void changedUpdate(DocumentEvent de) 
    {
      // A plain-text area is not expected to send attribute changes, so the event is only logged.
      Log.debug("Got unexpected changedUpdate event from JTextArea");
    } 
  }
  
  
  /**
   * Worker thread for resetting displayed text
   */
  class TextAreaMod implements Runnable 
  {
    /** text content string */
    String m_NewContents;
    
    /**
     * Stash new contents
     */
    public TextAreaMod(String newText)
    {
      // Keeps its own copy of the truncated text to be applied later.
      m_NewContents = new String(newText);
    }
    
    /**
     * run method
     */
    public void run() 
    {
      try
      {
        // The short pause lets the insert notification that queued this change finish before the
        // text is replaced.
        Thread.sleep(25l);
      }
      catch (InterruptedException ie) {}
      
      // setText fires a remove and then an insert event; the insert sees exactly 256 characters
      // and shows 0, and the flag is cleared afterwards so those events cannot queue another cut.
      m_ReceiptMsg.setText(m_NewContents);
      m_DoingUndo = false;
      m_ReceiptMsg.setCaretPosition(m_NewContents.length());
    }
  }
  
  
  /**
   * Worker thread starter
   */
  private void queueTextMod(String newText)
  {
    // A null text queues nothing.
    if (newText == null)
      return;
    // Only one truncation can be pending at a time; further overflowing inserts are ignored until
    // it has run.
    if (m_DoingUndo)
      return;
    TextAreaMod modifier = new TextAreaMod(newText);
    // The flag is set before the thread starts so that an insert event arriving in the meantime
    // sees the truncation as already pending.
    m_DoingUndo = true;
    (new Thread(modifier)).start();
  }
}
