/*
 * Lets the user split one selected voucher into up to two typed amounts plus a computed remainder,
 * then sends the split request to the server. prepDisplay builds fresh amount fields and attaches
 * a SplitDocumentListener to each. Every edit is checked by that listener: bad input is removed by
 * queueTextMod, which schedules a TextFieldMod and guards it with m_DoingUndo, while good input
 * goes to recomputeRemainder, which updates m_SplitValues and enables the split button. The split
 * action signs and encrypts a VoucherRequest, commits the voucher and tokens, and waits for the
 * reply on a separate thread.
 */
package org.renritro.spark.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.OFSMessage;
import org.renritro.spark.SafeClient;
import org.renritro.spark.VoucherRequest;
import org.renritro.spark.VsSecrets;
import org.renritro.spark.VsState;
import org.renritro.spark.XMLToken;
import org.renritro.spark.XMLVoucher;

/**
  * Work pane for splitting a voucher into several vouchers
  *
  */

public final class SplitPane extends WorkPane {

  /**
   * Maximum number of output value entry areas to present
   */
  private static final int M_MaxSplitOutputs = 2;

  /**
   * Action performed on clicking the split button
   */
  private AbstractAction m_SplitAction = null;
  
  /**
   * JTextFields where user enters the split values
   * There are a maximum of two split values (besides the remainder) supported
   * Use array here instead of JList (as in PaymentPane) to make things easier
   */
  private JTextField[] m_SplitInputs = null;
  
  /**
   * The remainder field - read-only, computed by client
   */
  private JTextField m_Remainder = null;
  
  /**
   * Three values, the first two are the entered output values, the third is the computed remainder
   */
  private double[] m_SplitValues = null;

  /**
   * Split button
   */
  private JButton m_SplitButton = null;

  /**
   * Panel with split values
   */
  private JPanel m_SplitEntry = null;
  
  /**
   * Set by queueTextMod before a replacement is scheduled and cleared inside TextFieldMod.run
   * after setText, so the document events caused by that replacement are ignored by the listeners.
   */
  private boolean m_DoingUndo = false;
  
  /**
   * Currently selected voucher asset type
   */
  private String m_VoucherAssetType = null;

  /**
   * Document listener to filter user input in split value textfields
   */
  final class SplitDocumentListener implements DocumentListener {
    /**
     * The field whose document this listener watches; recomputeRemainder finds it in m_SplitInputs
     * by identity, not by content.
     */
    JTextField m_TextComp = null;

    public SplitDocumentListener(JTextField txtComp) {
      this.m_TextComp = txtComp;
    }

    /**
     * Checks each insert and either keeps it and updates the remainder, or removes the inserted
     * character through queueTextMod, because a document cannot be changed from inside its own
     * listener.
     */
    public void insertUpdate(DocumentEvent de) {
      if (m_DoingUndo)
	return;
      Document doc = de.getDocument();
      String curTxt = "";
      int curLen = doc.getLength();

      // A lone "." is rewritten as "0.", so typing "." into an empty field shows "0.".
      if (curLen == 1) {  // first character typed may be "."
	try {
	  curTxt = doc.getText(0,1);
	} catch (BadLocationException ble) {
	  Log.error("Bad insert doc location", ble);
	}
	if (curTxt.equals(".")) {
	  queueTextMod(m_TextComp, "0.");
	  return;
	}
      }

      // Only the character at the insert offset is checked, so for a multi-character paste only
      // its first character is examined.
      int changeAt = de.getOffset();
      try {
	curTxt = doc.getText(0, doc.getLength());
      } catch (BadLocationException ble) {
	Log.error("Cannot undo bad value edit", ble);
	return;
      }
      char chg = curTxt.charAt(changeAt);
      // Anything but a digit, '.' or ',' is cut out of the text, e.g. "12a" with the insert at
      // offset 2 becomes "12".
      if (!Character.isDigit(chg) && chg != '.' && chg != ',') {
	String modTxt = curTxt.substring(0, changeAt) + curTxt.substring(changeAt+1);
	queueTextMod(m_TextComp, modTxt);
	return;
      }
      // Legal text updates m_SplitValues and the remainder; text that fails parseValue loses the
      // inserted character in the same way as a bad character.
      if (parseValue()) {
	recomputeRemainder(m_TextComp);
	return;
      } else {
	String modTxt = curTxt.substring(0, changeAt) + curTxt.substring(changeAt+1);
	queueTextMod(m_TextComp, modTxt);
      }
    }

    /**
     * Deletions are never undone; the remainder is recomputed only when the text that is left
     * parses as legal.
     */
    public void removeUpdate(DocumentEvent de) {
      if (m_DoingUndo)
	return;
      Document doc = de.getDocument();
      int curLen = doc.getLength();

      // Deleting "1" from "1." leaves ".", which is rewritten as "0." just as in insertUpdate.
      if (curLen == 1) {  // remaining character may be "."
	String curTxt = "";
	try {
	  curTxt = doc.getText(0,1);
	} catch (BadLocationException ble) {
	  Log.error("Bad remove doc location", ble);
	}
	if (curTxt.equals(".")) {
	  queueTextMod(m_TextComp, "0.");
	  return;
	}
      }
      if (parseValue())
	recomputeRemainder(m_TextComp);
    }

    /**
     * Plain-text fields fire no attribute changes, so this event is only logged.
     */
    public void changedUpdate(DocumentEvent de) {  
      Log.debug("Got unexpected changedUpdate event from JTextField");
      // do nothing, text attributes don't change
    }
    
    /**
     * @return true if textfield contains a legal value
     */
    private boolean parseValue() {
      // Empty text and "0.00" count as legal without parsing, and both later give a split value of
      // 0.
      String enteredVal = m_TextComp.getText();
      if (enteredVal.isEmpty() || enteredVal.equals("0.00"))
	return true;
      double value = 0.0;
      // A ParseException from this format makes the text illegal, and so does a parsed value below
      // zero.
      DecimalFormat df = new DecimalFormat("0.0");
      try {
	Number val = df.parse(enteredVal);
	value = val.doubleValue();
      } catch (ParseException pe) {
	return false;
      }
      if (value < 0.0)       // Negative values not allowed
	return false;
      return true;
    }
  }  

  
    
  /**
   * Helper class to modify JTextField text from synchronous listener 
   */
  class TextFieldMod implements Runnable {
    /**
     * Runs later on the event thread, after the listener that queued it has returned.
     */
    JTextField m_ModComponent = null;
    String m_NewContents = null;
      
    public TextFieldMod(JTextField txtField, String newText) {
      this.m_ModComponent = txtField;
      this.m_NewContents = new String(newText);
    }
    /**
     * Do the actual mod
     */
    public void run() { 
      try {
	Thread.sleep(25);
      } catch (InterruptedException ie){
	;
      }
      // setText fires remove and insert events while m_DoingUndo is still true, so the listener
      // skips them; the flag is cleared only after the text is in place.
      this.m_ModComponent.setText(this.m_NewContents);
      m_DoingUndo = false;
      // Puts the caret after the last character so that typing continues at the end.
      this.m_ModComponent.setCaretPosition(m_NewContents.length());
      // The listener ignored the events from setText, so the remainder has to be recomputed here.
      recomputeRemainder(this.m_ModComponent); // Will popup error if nec.
    }
  }
  

  /**
   * Main constructor
   *
   * @param plugin  - the central plugin class
   * @param home    - the home pane
   */

  public SplitPane (SafeClient plugin, HomePane home) {
    super(plugin, home);

    m_HeadingPane.setLayout(new GridLayout(1,3));

    // These fields are replaced with fresh ones in every prepDisplay, and only those fresh fields
    // get document listeners.
    this.m_SplitInputs = new JTextField[M_MaxSplitOutputs];
    for (int i=0; i<this.m_SplitInputs.length; i++) {
      this.m_SplitInputs[i] = new JTextField(8);
      this.m_SplitInputs[i].setHorizontalAlignment(SwingConstants.TRAILING);
      this.m_SplitInputs[i].setFont(home.M_DataFont);
      this.m_SplitInputs[i].addActionListener(this);
      // Document listener added in prepDisplay
    }

    // Indexes 0 and 1 hold the entered amounts, and index 2 holds the remainder that
    // recomputeRemainder and voucherSelectChanged compute.
    this.m_SplitValues = new double[M_MaxSplitOutputs+1];

    this.m_SplitEntry = new JPanel();
    this.m_SplitEntry.setOpaque(true);
    this.m_SplitEntry.setBorder(null);
    this.m_SplitEntry.setPreferredSize(new Dimension(420, 90));

    this.m_UserInstructs =
      "Select a voucher then enter split amount(s).  The remainder is calculated " +
      "automatically to make the final voucher in the split.<br/><br/>Note: splitting is " +
      "not usually necessary.  Vouchers are split automatically during payments " +
      "where the voucher has a greater value than the payment.";
    this.m_VoucherAssetType = "";
    this.m_TokenCost.setText("Split uses 12 tokens");
    this.setSplitAction();
    
    this.m_SplitButton = new JButton(this.m_SplitAction);
    this.m_SplitButton.setToolTipText("<html>Click here to split the selected<br/>voucher as indicated</html>");
    this.m_SplitButton.setFont(this.m_Plugin.M_ButtonFont);

    // The remainder is display-only: it cannot be edited or focused, and it is filled in by
    // buildSplitEntry and voucherSelectChanged.
    this.m_Remainder = new JTextField(8);
    this.m_Remainder.setEditable(false);
    this.m_Remainder.setOpaque(false);
    this.m_Remainder.setHorizontalAlignment(SwingConstants.RIGHT);
    this.m_Remainder.setFont(home.M_LabelFont);
    this.m_Remainder.setBorder(this.m_InsetBorder);
    this.m_Remainder.setBackground(this.m_Plugin.m_LabelBackColor);
    this.m_Remainder.setFocusable(false);
    
    this.m_WorkArea.setBorder(null);
    return;
  }
  

  private void setSplitAction () {
    // The button action checks the selection, the tokens and the amounts, builds a signed and
    // encrypted REQ_revalidate message, and hands the reply to the OFS listener.
    this.m_SplitAction = new AbstractAction("Split now") {
      public void actionPerformed(ActionEvent actionEvent) {

	VoucherTableModel vtm = m_ParentHome.getVoucherModel();
	ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
	// A split needs exactly one selected voucher; zero or several selected vouchers end the action
	// with an error.
	if (selVouchers.size() < 1) {
	  showError("cannot perform split",
		    "no vouchers selected",
		    "please select a voucher to split");
	  return;
	}
	if (selVouchers.size() > 1) {
	  showError("too many vouchers to split",
		    "more than one selected",
		    "please select exactly one voucher to split");
	  return;
	}

	// make sure we have enough tokens to pay for this
	// This may cause a switch to token purchase screen
	int tokCost = 12;
	TokenTableModel ttm = m_ParentHome.getTokenModel();
	// A null result means there are not enough tokens for this issuer: the split pane is
	// registered as pending, the purchase-tokens screen is shown, and the split stops here.
	ArrayList<XMLToken> safeTokens = ttm.getAvailableTokens(tokCost, vtm.getSelectedIssuer());
	TabManager tm = m_Plugin.getTabManager();
	if (safeTokens == null) {  // will go to token buying screen
	  tm.setPendingTokens(tm.getSplitPane());
	  tm.queueTransition(Integer.valueOf(TabManager.M_PURCHASE_TOKENS));
	  tm.makeTransition();
	  return;
	}
	
	// Need to formulate outgoing message (REQ_revalidate)
	XMLVoucher vouch = selVouchers.get(0); // only one selected
	// Total output is both entries plus the remainder if positive, e.g. NPV 10 with entries 3 and
	// 2 gives remainder 5 and total 10, which does not exceed 10 and passes.
	double outTotGr = 0.0;
	for (int i=0; i<M_MaxSplitOutputs; i++)
	  outTotGr += m_SplitValues[i];
	double rem = m_SplitValues[2];
	if (rem > 0.0)
	  outTotGr += rem;
	
	if (outTotGr > vouch.getNPV()) {
	  showError("could not execute split",
		    "output value exceeds input",
		    "adjust output values or select a larger voucher");
	  return;
	}
	
	// A total equal to the remainder means both entries are 0, e.g. NPV 10 with empty fields gives
	// total 10 equal to remainder 10, which is rejected.
	if (outTotGr <= 0.0 || outTotGr == rem) {
	  showError("could not execute split",
		    "no split values specified",
		    "please enter at least one split value");
	  return;
	}
	
	XMPPConnection conn = m_Plugin.getOFSConnection();
	VsState stData = m_Plugin.getVsState();
	VsSecrets secData = m_Plugin.getLoginSecrets();
	OFSMessage split = new OFSMessage();
	split.setType(IQ.Type.SET);
	split.setFrom(conn.getUser());
	split.setTo(conn.getHost());
	// The packet ID is built from the next OFS id and is matched by the PacketIDFilter below to
	// pick out the reply.
	split.setPacketID("valid_" + stData.getNextOFSid());
	split.setOpcode("REQ_revalidate");
	split.setVoucher_publisher(secData.getPublisher());
	
	VoucherRequest vReq = new VoucherRequest();
	vReq.setAction("split");
	vReq.setSigningVS(secData.getVSnumber());
	vReq.setFolderHash(new String(secData.getVoucherIndex()));
	vReq.setFolderCap(secData.getVouchRWCap());

	// Add all output values requested
	for (int i=0; i<M_MaxSplitOutputs; i++)
	  if (m_SplitValues[i] > 0.0)
	    vReq.addOutputValue(m_SplitValues[i], vouch.getUnits());
	split.setVouchReq(vReq);
	// The voucher list maps each voucher to a string, and that string is the key under which the
	// voucher is placed in the request's input map.
	Hashtable<XMLVoucher, String> vouchers = vtm.getVoucherList();

	HashMap<String, XMLVoucher>inpVouchers = vReq.getVouchers();
	String sdsFile = vouchers.get(vouch);
	inpVouchers.put(sdsFile, vouch);
	vReq.setInitialized();
	// Exactly tokCost tokens are taken, so the list returned for tokCost must hold at least that
	// many or get throws.
	for (int i=0; i<tokCost; i++)
	  vReq.addPaymentToken(safeTokens.get(i));

	// The request is signed first and then encrypted; if either step fails, the action returns
	// before any voucher or token is committed.
	if (!vReq.signDetails(secData.getPrivKey())) {
	  Log.error("Unable to sign split VR with VS privkey");
	  showError("could not sign voucherRequest!");
	  return;
	}
	
	if (!vReq.encryptDetails(secData.getVPKey(), true)) {
	  Log.error("Unable to encrypt split VR with VP pubkey");
	  showError("could not encrypt voucherRequest for VP!");
	  return;
	}

	// Mark voucher and tokens committed and send
	// show wait cursor until reply arrives
	vtm.commitVouchers(selVouchers);
	ttm.commitTokens(safeTokens);
	PacketIDFilter pFilter = new PacketIDFilter(split.getPacketID());
	// The collector is created before the packet is sent on the background thread, so a fast reply
	// is still collected.
	PacketCollector repColl = conn.createPacketCollector(pFilter);

	m_ParentHome.setCursor(M_WaitCursor);
	setButtonState(false);  // No further action allowed until reply
	Runnable doSplit = new Runnable() {
	  public void run() {
	    conn.sendPacket(split);
	    stData.setLastActivity(split);
	    
	    // nextResult waits up to the plugin timeout and returns null if nothing arrives; the
	    // collector is cancelled in either case.
	    OFSMessage rep = (OFSMessage) 
	      repColl.nextResult(m_Plugin.getTimeout());
	    repColl.cancel();
	    
	    m_ParentHome.setCursor(null);
	    setButtonState(true);
	    // When no reply arrives, an ERROR REP_validation with code 504 and the request's packet ID
	    // is built, so timeouts are handled by the same processPacket path as real replies.
	    if (rep == null) {
	      rep = new OFSMessage();
	      rep.setOpcode("REP_validation");
	      rep.setFrom(split.getTo());
	      rep.setTo(split.getFrom());
	      rep.setPacketID(split.getPacketID());
	      rep.setType(IQ.Type.ERROR);
	      rep.setErrcode(504);
	      rep.setErrmsg("timed out");
	    }
	    m_Plugin.getOFSListener().processPacket(rep);
	  }
	};
	new Thread(doSplit).start();  // wait for the reply off the event thread
      }
    };
  }

  /**
   * Update the split value entered in a JTextField and recompute the remainder
   * 
   */
  private void recomputeRemainder (JTextField textField) {
    if (textField == null)
      return;

    // The field is looked up by reference in m_SplitInputs; a field that is not in the array is
    // logged and the method returns.
    int idx = -1;
    for (int i=0; i<M_MaxSplitOutputs; i++)
      if (this.m_SplitInputs[i] == textField) {
	idx = i;
	break;
      }
    if (idx < 0) {
      Log.error("Did not find JTextField in m_SplitInputs");
      return;
    }

    // Update value in split value array
    double value = 0.0;
    String dispUnits = XMLVoucher.getDisplayUnits(this.m_VoucherAssetType);
    String vStr = textField.getText();
    // Grouped input such as "1,234.5" parses to 1234.5; an empty field stores 0.
    DecimalFormat df = new DecimalFormat("#,###,##0.0###");
    if (!vStr.isEmpty()) {
      try {
	Number val = df.parse(vStr);
	value = val.doubleValue();
	// The smallest nonzero amount is 0.0001 for GOLD and SILVER and 0.01 otherwise, e.g. 0.005 for
	// any other asset shows an error and stores 0.
	if (this.m_VoucherAssetType.equals("GOLD") || 
	    this.m_VoucherAssetType.equals("SILVER")) {
	  if (value > 0.0 && value < 0.0001) {
	    showError("illegal split output value",
		      "value in field " + (idx+1) + " is too small",
		      "please enter a value at least 0.0001 " + dispUnits);
	    value = 0.0;
	  }
	} else {
	  if (value > 0.0 && value < 0.01) {
	    showError("illegal split output value",
		      "value in field " + (idx+1) + " is too small",
		      "please enter a value at least 0.01 " + dispUnits);
	    value = 0.0;
	  }
	}
	this.m_SplitValues[idx] = value;
      } catch (ParseException pe) {
	showError("illegal split output value",
		  "non-numeric value \"" + vStr + "\" in field " + (idx+1),
		  "please enter a valid positive decimal number");
	this.m_SplitValues[idx] = 0.0;
      }
    } else
      this.m_SplitValues[idx] = 0.0;
    
    // Update remainder in array and JTextField
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
    // With no voucher selected there is no NPV to subtract from, so the remainder and button state
    // stay as they were.
    if (selVouchers.isEmpty()) {
	showError("cannot compute split portions",
		  "no voucher selected",
		  "please select an input voucher to split");
	return;
    }

    XMLVoucher vouch = selVouchers.get(0); // only one selected
    double vAmt = vouch.getNPV();
    // The remainder is the voucher NPV minus both entries, e.g. NPV 10 with 4 and 7 gives -1.
    double rem = vAmt;
    for (int i=0; i<M_MaxSplitOutputs; i++)
      rem -= this.m_SplitValues[i];
    // A negative remainder, or one equal to the NPV because nothing was entered, is shown in red
    // and disables the split button.
    if (rem < 0.0 || rem == vAmt) {
      this.m_Remainder.setForeground(Color.RED);
      this.m_SplitButton.setEnabled(false);
      this.m_SplitButton.setToolTipText("Enter split amounts first");
    } else {
      this.m_Remainder.setForeground(Color.BLACK);
      this.m_SplitButton.setEnabled(true);
      this.m_SplitButton.setToolTipText("<html>Click here to split the selected<br/>voucher as indicated</html>");
    }
    this.m_SplitValues[2] = rem;
    // Rebuilding the panel shows the new remainder, and focus is returned to the field that was
    // being edited.
    buildSplitEntry();  // rebuild GUI component
    textField.requestFocusInWindow();
    return;
  }

    
  /**
   * Reset component to presentation state
   */
  public void prepDisplay () {
    // Resets the screen on each display: button disabled, values zeroed, new disabled fields with
    // listeners, single-select voucher table.
    buildValueHeader();  // make sure we are using the latest table model setup

    this.m_WorkBar.removeAll();
    this.m_WorkBar.add(this.m_MainButton);
    this.m_WorkBar.setVisible(true);

    buildScreenLabel("Split a Voucher");

    // Construct button for this screen
    this.m_ButtonPane.removeAll();
    // The button stays disabled until a selection or edit computes a valid remainder.
    this.m_SplitButton.setEnabled(false);
    this.m_SplitButton.setToolTipText("Please select a voucher to split");
    this.m_ButtonPane.add(Box.createHorizontalStrut(400));
    this.m_ButtonPane.add(this.m_SplitButton);

    // Reset values to initial state
    this.m_DoingUndo = false;

    for (int i=0; i<this.m_SplitValues.length; i++)
      this.m_SplitValues[i] = 0.0;

    // initialize output fields, add document listeners
    for (int j=0; j<this.m_SplitInputs.length; j++) {
      // New fields start disabled and are enabled by voucherSelectChanged once a voucher is
      // selected.
      JTextField txtField = new JTextField(8);
      txtField.setText("");
      txtField.setHorizontalAlignment(SwingConstants.TRAILING);
      txtField.setFont(m_ParentHome.M_DataFont);
      txtField.addActionListener(this);
      SplitDocumentListener docLis = new SplitDocumentListener(txtField);
      txtField.getDocument().addDocumentListener(docLis);
      txtField.setEnabled(false);
      txtField.setToolTipText("Please select a voucher to split");
      this.m_SplitInputs[j] = txtField;
    }
    this.m_Remainder.setForeground(Color.BLACK);
    buildSplitEntry();

    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    vtm.deselectAll();
    // voucherSelectChanged acts only in single-select mode, so that mode is set here.
    vtm.setSelectMode(VoucherTableModel.M_SelectSingle);

    JTable vt = m_ParentHome.getVoucherTable();
    JScrollPane vouchSelect = new JScrollPane(vt);
    vouchSelect.setOpaque(true);
    vouchSelect.setPreferredSize(new Dimension(490, 135));
  
    // Set asset based on first voucher
    XMLVoucher firstVouch = vtm.getFirstVoucher();
    // The first voucher's asset decides the units label and the smallest allowed amount until a
    // selection changes it.
    if (firstVouch != null)
      this.m_VoucherAssetType = firstVouch.getAsset();

    // "fold" the other sections in - voucher table and split amounts
    JPanel splitPane = new JPanel(new GridBagLayout());
    splitPane.setOpaque(true);
    splitPane.setBorder(null);

    // m_GBC is shared; all three components below are added with these same settings.
    this.m_GBC.fill = GridBagConstraints.NONE;
    this.m_GBC.gridheight = 3;
    this.m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    this.m_GBC.anchor = GridBagConstraints.NORTH;
    splitPane.add(vouchSelect, this.m_GBC);
    splitPane.add(Box.createVerticalStrut(10), this.m_GBC);
    splitPane.add(this.m_SplitEntry, this.m_GBC);
    
    m_WorkArea.setViewportView(splitPane);
    return;
  }

  
  /**
   * Draw prompts for entering split amounts
   */
  private void buildSplitEntry () {
    // A 3x3 grid: two rows of label, field and spacer, then the remainder label, value and units.
    this.m_SplitEntry.setLayout(new GridLayout(3, 3, 10, 5));
    this.m_SplitEntry.removeAll();
    String dispUnits = XMLVoucher.getDisplayUnits(this.m_VoucherAssetType);

    for (int i=0; i<M_MaxSplitOutputs; i++) {
      JLabel lab = new JLabel("Amount (" + dispUnits + "): ");
      lab.setFont(m_ParentHome.M_LabelFont);
      lab.setHorizontalAlignment(SwingConstants.TRAILING);
      lab.setLabelFor(this.m_SplitInputs[i]);
      this.m_SplitEntry.add(lab);
      this.m_SplitEntry.add(this.m_SplitInputs[i]);
      this.m_SplitEntry.add(Box.createHorizontalStrut(20));
    }

    JLabel rLab = new JLabel("Remainder: ");
    rLab.setFont(m_ParentHome.M_LabelFont);
    rLab.setBorder(this.m_InsetBorder);
    rLab.setHorizontalAlignment(SwingConstants.TRAILING);
    // The remainder uses the default locale format with exactly four decimals, e.g. 1234.5 shows
    // as "1,234.5000" in an English locale.
    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
    df.setMaximumFractionDigits(4);
    df.setMinimumFractionDigits(4);
    df.setGroupingSize(3);
    this.m_Remainder.setText(df.format(this.m_SplitValues[2]));
    rLab.setLabelFor(this.m_Remainder);
    this.m_SplitEntry.add(rLab);
    this.m_SplitEntry.add(this.m_Remainder);
    JLabel rLab2 = new JLabel(" " + dispUnits);
    rLab2.setFont(m_ParentHome.M_LabelFont);
    rLab2.setBorder(this.m_InsetBorder);
    this.m_SplitEntry.add(rLab2);

    // The children were removed and added again, so layout and painting must be refreshed.
    this.m_SplitEntry.revalidate();
    this.m_SplitEntry.repaint();
    return;
  }
  

  /**
   * Set correct screen state when new voucher(s) selected
   * - enable split value entry
   * - update remainder and split button enabled/disabled
   */
  public void voucherSelectChanged () {

    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
    // Nothing happens unless a voucher is selected and the table is in single-select mode.
    if (!selVouchers.isEmpty() && vtm.getSelectMode() == VoucherTableModel.M_SelectSingle) {
      
      XMLVoucher vouch = selVouchers.get(0);  // only one selected
      this.m_VoucherAssetType = vouch.getAsset();

      for (int i=0; i<this.m_SplitInputs.length; i++) {
	JTextField txtField = this.m_SplitInputs[i];
	txtField.setEnabled(true);
	txtField.setToolTipText("Enter a positive decimal number");
      }
      
      // Applies the same remainder rule as recomputeRemainder to the stored values without
      // reparsing the fields, and sets the remainder text directly instead of rebuilding the
      // panel.
      double vAmt = vouch.getNPV();
      double rem = vAmt;
      for (int j=0; j<M_MaxSplitOutputs; j++)
	rem -= this.m_SplitValues[j];
      this.m_SplitValues[2] = rem;
      DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
      df.setMaximumFractionDigits(4);
      df.setMinimumFractionDigits(4);
      df.setGroupingSize(3);
      this.m_Remainder.setText(df.format(this.m_SplitValues[2]));
      if (rem < 0.0 || rem == vAmt) {
	this.m_Remainder.setForeground(Color.RED);
	this.m_SplitButton.setEnabled(false);
	this.m_SplitButton.setToolTipText("Enter split amounts first");
      } else {
	this.m_Remainder.setForeground(Color.BLACK);
	this.m_SplitButton.setEnabled(true);
	this.m_SplitButton.setToolTipText("<html>Click here to split the<br/>selected voucher as indicated</html>");
      }
    }    
    return;
  }
  
  /**
   * Modify text in selected JTextField from a synchronous listener
   * @param txtField the JTextField to modify
   * @param newText the modified text to display
   */
  private void queueTextMod(JTextField txtField, String newText) {
    if (txtField == null || newText == null)
      return;
    // While a change is pending, further requests are dropped, so only the first one queued is
    // applied.
    if (this.m_DoingUndo)
      return;
    TextFieldMod modifier = new TextFieldMod(txtField, newText);
    // prevents further actions by this listener until the modification is done
    this.m_DoingUndo = true;
    SwingUtilities.invokeLater(modifier); // run after this listener returns
    return;
  }
  
  /**
   * Run action for enter key in text field
   * Transfers input focus on enter
   */
  public void actionPerformed(ActionEvent ae) {

    // Events from the issuer selector go to the superclass; Enter in an amount field moves focus
    // to the next component.
    Object src = ae.getSource();
    if (src == this.m_IssuerSel) {
      super.actionPerformed(ae);
      return;
    }
    if (src instanceof JTextField) {
      JTextField input = (JTextField) src;
      input.transferFocus();
    }
    return;
  } 

}
