/*
 * Runs a two-phase Swing payment screen. Phase 1 collects a payee account, an amount in a chosen
 * currency (converted into voucher asset units), a pickup time in days, and either one message or
 * field/value baggage; a decoded website order can prefill and lock these. The Continue action
 * checks the inputs, gets the payee's public key, auto-selects vouchers and switches to phase 2,
 * where Confirm signs and encrypts the payment details and a VoucherRequest, commits tokens and
 * vouchers, and sends an XMPP IQ synchronously. Document listeners keep the amount numeric and
 * text within limits through edits queued by queueTextMod and guarded by m_DoingUndo. prepDisplay
 * rebuilds the whole form from the shared fields m_Phase, m_Advanced and m_SelectedSiteMsg every
 * time it is called.
 */
package org.renritro.spark.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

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
import org.renritro.spark.WebMessage;
import org.renritro.spark.XMLReceipt;
import org.renritro.spark.XMLToken;
import org.renritro.spark.XMLVoucher;

/**
 * The payment tab, built on WorkPane. Its public entry points are prepDisplay,
 * voucherSelectChanged, processPaymentReply, getPaymentBaggage and actionPerformed; everything
 * else is driven by its own buttons and listeners.
 */
public final class PaymentPane extends WorkPane
{
  /**
   * Number of field/value rows offered in manual advanced mode. A decoded website order replaces
   * the two row arrays with one row per order entry, so code that walks the rows uses the array
   * length rather than this constant.
   */
  private final int M_RegBagFields = 5;
  /**
   * Length limit for a baggage field name. A MessageDocumentListener enforces it only on the rows
   * created in the constructor.
   */
  private final int M_MaxFieldLen  = 14;
  /**
   * Length limit for the single message and for each baggage value. The Continue action checks it
   * again, because rows built for a website order have no trimming listener.
   */
  private final int M_MaxBagLen    = 256;
  /**
   * Parses every amount string in this class. It is built from a pattern with the default locale's
   * symbols, so "," and "." mean grouping and decimal as that locale defines them. parse() reads
   * only the leading number and ignores the rest, so "12x" parses as 12.
   */
  private final DecimalFormat M_AmtFormatter =
                          new DecimalFormat("#,###,##0.0###");

  /**
   * Either 1 (entry form) or 2 (confirmation summary). It decides which form prepDisplay builds
   * and which buttons it shows.
   */
  private int                  m_Phase;
  /**
   * True when the baggage is entered as field/value rows instead of a single message. A decoded
   * website order forces it to true.
   */
  private boolean              m_Advanced;
  /**
   * Website orders waiting to be paid, obtained from the web listener. The decode combo box is
   * filled from this list in its iteration order, so a combo index is used directly as a list
   * index.
   */
  private ArrayList<WebMessage> m_SiteMessages;
  /**
   * The website message that decoded successfully and is being paid. While it is set and decoded,
   * prepDisplay fills the form from it and locks the fields.
   */
  private WebMessage m_SelectedSiteMsg;
  /**
   * Tokens reserved for the submission in flight. They are committed before sending, then spent on
   * success or uncommitted on error in processPaymentReply.
   */
  private ArrayList<XMLToken>  m_PaymentTokens = new ArrayList<XMLToken>();
  private AbstractAction       m_MenuAction;
  private AbstractAction       m_AbortAction;
  private AbstractAction       m_ContinueAction;
  private AbstractAction       m_SubmitAction;
  private AbstractAction       m_DecodeWebOrderAction;
  private AbstractAction       m_ExpandAction;
  private AbstractAction       m_BackAction;
  private AbstractAction       m_SelectAction;

  private JLabel               m_PaymentAmount;
  private JTextField           m_PaymentPayee;
  private JComboBox            m_PrevPayeeSelect;
  private JTextField           m_ValueEntry;
  private JComboBox            m_FiatSelection;
  private JTextField[]         m_BaggageFields;
  private JTextField[]         m_BaggageValues;
  private JComboBox            m_TTLdays;
  private JComboBox            m_WebsiteMessages;
  private JTextField           m_WebDecodeKey;
  private JLabel               m_TotalVoucherValue;
  private final JLabel         M_GAUpreface;
  private final JLabel         M_GAUsuffix;

  private JTextArea            m_MessageField;
  private JPanel               m_MessagePane;
  private JCheckBox            m_ExpandButton;
  private JButton              m_BackButton;
  private JButton              m_ContButton;
  private JButton              m_AbortButton;
  private JButton              m_SubmitButton;
  private JButton              m_SelectButton;

  /**
   * Baggage collected by Continue. In advanced mode keys are the cleaned names prefixed with "B";
   * in message mode the only key is "Message". Being a TreeMap, it yields keys in sorted order,
   * which fixes the order of the signed field_names list and of the elements.
   */
  private TreeMap<String,String> m_BagFields = new TreeMap<>();
  /**
   * Pickup time in milliseconds, computed from the selected number of days.
   */
  private long                 m_TTL;
  /**
   * Payment amount in voucher asset units, parsed from the converted label m_PaymentAmount and not
   * from the entered currency value.
   */
  private double               m_Amount;
  /**
   * Lower-case payee account with the publisher suffix from the last '@' of the login publisher
   * appended by Continue.
   */
  private String               m_PayeeVS;
  /**
   * The payee for which m_PayeeKey was last fetched. Continue compares against it so the key
   * lookup is skipped when the payee is unchanged.
   */
  private String               m_VSKeyFetched;
  /**
   * Public key of the payee, used to encrypt the baggage so only the payee can read it.
   */
  private PublicKey            m_PayeeKey;
  /**
   * Clear-text baggage, including its signature, keyed by payee account and kept for the sender's
   * copy. A later payment to the same payee overwrites the entry; only the Abort action clears the
   * table.
   */
  private Hashtable<String,String> m_PaymentBaggage =
                                    new Hashtable<String,String>();

  // for managing the payment amount JTextField
  private PmtDocumentListener  m_PaymentListener;
  /**
   * Recomputes m_HavePayee whenever the hidden payee text field changes.
   */
  private PayeeDocumentListener m_PayeeListener;
  /**
   * True when the payee text is at least 7 characters long and contains a dash. It gates the
   * Continue button together with a non-zero amount.
   */
  private boolean              m_HavePayee;

  // for managing the limited-length text message fields and areas
  private MessageDocumentListener m_MessageListener;
  /**
   * Remaining-character counter. It is shared by every MessageDocumentListener, so it shows the
   * count for whichever limited field was edited last.
   */
  private JLabel               m_CharCount;
  /**
   * Set by queueTextMod when a correction is queued and cleared in TextComponentMod.run after the
   * text is replaced. While set, the amount listener ignores events and further queued corrections
   * are dropped.
   */
  private boolean              m_DoingUndo;    // prevents listener loops
  /**
   * Set after a 500, 503 or 504 payment error. The next Confirm then resynchronises tokens with
   * the server before reserving new ones.
   */
  private boolean              m_NeedTokenSync;

  // displays list of selected vouchers in scrolling window
  private JFrame               m_VoucherPopup;

  // stores current asset type to reference page & instruction text
  private String               m_VoucherAssetType = "";



  /******************************  Descriptor  **********************************\
  *                                                                              *
  *   this class is designed to force the input payment value to either null or  *
  * a positive NUMBER.  This is done by forcing invalid values back to the old   *
  * value.  Checking is done on each insert or remove, and then the invalid char *
  * is removed from the field.  The special cases of other front-end decimal or  *
  * grouping symbols is handled (i.e. prepend with "0").                         *
  *                                                                              *
 \******************************  Descriptor  **********************************/

  final class PmtDocumentListener implements DocumentListener
  {
    /*******************************  Descriptor  *********************************\
    *                                                                              *
    *         put starting zero back in front of decimal or grouping char          *
    *                                                                              *
    \*******************************  Descriptor  *********************************/

    public void insertUpdate (DocumentEvent de)
    {
      if (m_DoingUndo)  return;    // prevent looping on the expected doc change

      Document doc = de.getDocument();
      String curTxt = "";
      int curLen = doc.getLength();
      // A field that holds only a decimal or grouping symbol is turned into "0." or "0,". For
      // example, typing "." into an empty field leaves "0." with the caret at the end.
      if (curLen == 1)
      {
        try
        {
          curTxt = doc.getText(0, 1);
        }
        catch (BadLocationException ble)
        {
          Log.error("Bad insert doc location", ble);
        }
        if (curTxt.equals("."))
        { queueTextMod(m_ValueEntry, "0."); return; }
        if (curTxt.equals(","))
        { queueTextMod(m_ValueEntry, "0,"); return; }
      }

      // Only the character at the insertion offset is examined. For a multi-character paste, the
      // other characters reach parseValue unchecked, and parseValue accepts any text that starts
      // with a number.
      int changeAt = de.getOffset();
      try
      {
        curTxt = doc.getText(0, doc.getLength());
      }
      catch (BadLocationException ble)
      {
        Log.error("Cannot undo bad value edit", ble);
        return;
      }
      // A digit or separator is kept if the whole text still parses as a non-negative number, and
      // the converted amount is then refreshed. Any other character is removed by a queued
      // rewrite.
      char chg = curTxt.charAt(changeAt);
      if (Character.isDigit(chg) || chg == '.' || chg == ',')
      {
        if (parseValue() ) updateGAUdisplay(true);
        else
        {
          // Rebuilds the text without the character at changeAt. For example, "12a3" with the
          // change at offset 2 becomes "123". The rewrite runs later on the event thread, because
          // a document must not be changed from inside its own listener.
          String modTxt = curTxt.substring(0, changeAt) +
                          curTxt.substring(changeAt + 1);
          queueTextMod(m_ValueEntry, modTxt);
        }
      }
      else
      {
        String modTxt = curTxt.substring(0, changeAt) +
                          curTxt.substring(changeAt + 1);
        queueTextMod(m_ValueEntry, modTxt);
      }
    }


    /*******************************  Descriptor  *********************************\
    *                                                                              *
    *         put null or starting zero back in front of decimal char              *
    *                                                                              *
    \*******************************  Descriptor  *********************************/

    public void removeUpdate (DocumentEvent de)
    {
      if (m_DoingUndo)  return;    // prevent looping on the expected doc change

      Document doc = de.getDocument();
      int curLen = doc.getLength();
      // Deleting down to a lone separator restores the leading zero, so deleting the "0" from "0."
      // gives "0." again. An empty field is accepted, and parseValue treats it as a zero amount.
      if (curLen == 1)
      {
        String curTxt = "";
        try
        {
          curTxt = doc.getText(0, 1);
        }
        catch (BadLocationException ble)
        {
          Log.error("Bad remove doc location", ble);
        }
        if (curTxt.equals("."))
        { queueTextMod(m_ValueEntry, "0."); return; }
        if (curTxt.equals(","))
        { queueTextMod(m_ValueEntry, "0,"); return; }
      }

      // Removals are never undone. The parse result only decides whether the converted amount is
      // recomputed.
      if ( parseValue() )  updateGAUdisplay(true); 
    }

    public void changedUpdate (DocumentEvent de)
    {
      Log.debug("Got unexpected changedUpdate event from JTextField");
    }


    /**
     * Checks the text of m_ValueEntry, the only field this listener is attached to, rather than
     * the document of the event.
     */
    private boolean parseValue()
    {
      // no check necessary if field empty
      String enteredVal = m_ValueEntry.getText();
      // Empty text and the literal zero forms are accepted without parsing, so the field can pass
      // through zero while the user edits it.
      if (  enteredVal.isEmpty() ||
            enteredVal.equals("0.00") ||   // leave in either case
            enteredVal.equals("0")    ||
            enteredVal.equals("0,00")   )  // French decimal
          return true;

      // Returns false only when the text does not start with a number or parses as negative.
      // Because parse() stops at the first character it cannot use, "1.2.3" is accepted as 1.2.
      double amt = 0;
      try
      {
        Number val = M_AmtFormatter.parse(enteredVal);
        amt = val.doubleValue();
      }
      catch (ParseException pe)
      { return false; }

      if (amt < 0)  return false;
      else  return true;
    }
  }



  /******************************  Descriptor  **********************************\
  *                                                                              *
  *   this class treats the payee as present once it has at least 7 chars and    *
  * contains a dash.                                                             *
  *                                                                              *
 \******************************  Descriptor  **********************************/

  final class PayeeDocumentListener implements DocumentListener
  {
    /*******************************  Descriptor  *********************************\
    *                                                                              *
    *                          make sure payee account OK                          *
    *                                                                              *
    \*******************************  Descriptor  *********************************/

    public void insertUpdate (DocumentEvent de)
    {
      // Both insert and remove re-evaluate the whole payee text. "abc-123" sets m_HavePayee;
      // "abc123" and "a-1" do not. updateGAUdisplay(false) then refreshes only the Continue
      // button, without recomputing the amount.
      Document doc = de.getDocument();
      int curLen = doc.getLength();
      String curTxt = null;
      try
      {
        curTxt = doc.getText(0, curLen);
      }
      catch (BadLocationException ble)
      { return; }

      // Cleared first so that any failed test leaves the payee marked absent.
      m_HavePayee = false;
      if (curLen >= 7)
      {
        if (curTxt.indexOf('-') != -1)  m_HavePayee = true;
      }
      updateGAUdisplay(false);
    }


    public void removeUpdate (DocumentEvent de)
    { 
      Document doc = de.getDocument();
      int curLen = doc.getLength();
      String curTxt = null;
      try
      {
        curTxt = doc.getText(0, curLen);
      }
      catch (BadLocationException ble)
      { return; }

      m_HavePayee = false;
      if (curLen >= 7)
      {
        if (curTxt.indexOf('-') != -1)  m_HavePayee = true;
      }
      updateGAUdisplay(false);
    }


    public void changedUpdate (DocumentEvent de)
    {
      Log.debug("Got unexpected changedUpdate event from JTextField");
    }
  }





  /******************************  Descriptor  **********************************\
  *                                                                              *
  *      this class strips excess text from a field that exceeds the limit.      *
  *                                                                              *
 \******************************  Descriptor  **********************************/

  final class MessageDocumentListener implements DocumentListener
  {
    /**
     * Each instance watches one component with its own limit: the message area, plus the name and
     * value of each constructor-created baggage row.
     */
    JTextComponent m_TextComp;
    int            m_MaxLen;


    public MessageDocumentListener (JTextComponent txtComp, int maxLen)
    {
      m_TextComp = txtComp;
      m_MaxLen = maxLen;
    }


    /*******************************  Descriptor  *********************************\
    *                                                                              *
    *                    strip excess text from description                        *
    *                                                                              *
    \*******************************  Descriptor  *********************************/

    public void insertUpdate (DocumentEvent de)
    {
      Document doc = de.getDocument();
      // Goes negative after an over-long insert, and the counter shows that value until the queued
      // trim lands. For example, pasting 300 characters into the message area shows -44 and then
      // 0.
      int remaining = m_MaxLen - doc.getLength();

      // update the count label
      m_CharCount.setText(Integer.toString(remaining));
      
      // trim the text if necessary
      if (remaining < 0)
      {
        // Keeps the first m_MaxLen characters and drops the rest. This listener does not check
        // m_DoingUndo, so the queued setText fires it again with 0 remaining.
        String maxText = "";
        try
        { maxText = doc.getText(0, m_MaxLen); }
        catch (BadLocationException ble)
        {
          Log.error("Error stripping excess text from message box", ble);
          return;
        }

        queueTextMod(m_TextComp, maxText);
      }
    }


    /**
     * Deletion never breaks the limit, so only the counter is updated.
     */
    public void removeUpdate (DocumentEvent de)
    { 
      Document doc = de.getDocument();
      int remaining = m_MaxLen - doc.getLength();

      // update the count label
      m_CharCount.setText(Integer.toString(remaining));
    }


    public void changedUpdate (DocumentEvent de)
    { Log.debug("Got unexpected changedUpdate event from JTextArea"); }
  }






  /******************************  Descriptor  **********************************\
  *                                                                              *
  *                           queue text modifications                           *
  *                                                                              *
 \******************************  Descriptor  **********************************/

  class TextComponentMod implements Runnable
  {
    /**
     * The component to rewrite and the text to put in it, captured when queueTextMod is called.
     */
    JTextComponent m_ModComponent;
    String         m_NewContents;

    public TextComponentMod (JTextComponent txtComp, String newText)
    {
      m_ModComponent = txtComp;
      m_NewContents = new String(newText);
    }


    /**
     * Runs on the event dispatch thread through invokeLater, after the document notification that
     * queued it has finished.
     */
    public void run()
    {
      // Waits 25 ms on the event thread before applying the text; an interrupt skips the rest of
      // the wait.
      try { Thread.sleep(25); } catch(InterruptedException ie) {}

      // setText fires remove and insert events while m_DoingUndo is still true, so the amount
      // listener ignores its own correction. The flag is cleared only after the text is in place.
      m_ModComponent.setText(m_NewContents);
      m_DoingUndo = false;
      m_ModComponent.setCaretPosition(m_NewContents.length());

      // The amount listener ignored the rewrite, so the converted amount and the Continue button
      // are refreshed here instead.
      if ( m_ModComponent == m_ValueEntry )
      {
        updateGAUdisplay(true);
      }
    }
  }



  /**
   * Handles the user closing the manual voucher popup. It deregisters the popup from the plugin
   * and clears m_VoucherPopup so Select Manually can open a new one; the frame disposes itself
   * through DISPOSE_ON_CLOSE.
   */
  private class PopupCloser extends WindowAdapter
  {
    public void windowClosing(WindowEvent we)
    {
      JFrame popup = (JFrame) we.getWindow();
      m_Plugin.deregisterPopup(popup);
      m_VoucherPopup = null;
    }
  }




  /************************************  Descriptor  ***********************************\
  *                                                                                     *
  *                                      constructor                                    *
  *                                                                                     *
 \************************************  Descriptor  ***********************************/

  public PaymentPane(SafeClient plugin, HomePane home)
  {
    // Each AbstractAction is created before the button that wraps it, since a JButton takes its
    // label and handler from the action when it is built.
    super(plugin, home);
    m_VSKeyFetched = "";
    m_PayeeVS = "";

    m_Phase = 1;
    // Pending website orders are read once here. Decoding and Abort later remove entries from this
    // same list object.
    m_SiteMessages = plugin.getWebListener().getWebsiteMessages();
    // 13 is the most a payment can cost: 1 token for the voucher request plus 12 for a split or
    // merge, as counted in the Confirm action.
    m_TokenCost.setText("Payment uses 13 tokens");

    // configure the abort button
    m_AbortAction = new AbstractAction("Abort Payment")
      {
        public void actionPerformed (ActionEvent actionEvent)
        {
          // Captured before the reset, because resetForNextPayment removes a decoded selected
          // message. With no message selected, Abort instead discards the first pending website
          // order, so aborting from the decode panel drops the top order.
          boolean noSiteMsg = m_SelectedSiteMsg == null;
          resetForNextPayment();
          // The only place the clear-baggage cache is emptied.
          m_PaymentBaggage.clear();
          if ( noSiteMsg && ! m_SiteMessages.isEmpty())
            m_SiteMessages.remove(0);

          // close any voucher selection popup window
          if ( m_VoucherPopup != null )
          {
            m_Plugin.deregisterPopup(m_VoucherPopup);
            m_VoucherPopup.dispose();
            m_VoucherPopup = null;
          }

          // go back to main screen
          TabManager tm = m_Plugin.getTabManager();
          // The transition is queued and then carried out, returning to the main menu.
          tm.queueTransition(new Integer(TabManager.M_GO_MAIN_MENU));
          tm.makeTransition();
        }
      };
    m_AbortButton = new JButton(m_AbortAction);
    m_AbortButton.setToolTipText("Click here to abort making payment");
    m_AbortButton.setFont(m_Plugin.M_ButtonFont);
    m_AbortButton.setFocusable(false);

    // configure the continue button for phase 1
    setContinueAction();
    m_ContButton = new JButton(m_ContinueAction);
    m_ContButton.setFont(m_Plugin.M_ButtonFont);
    // Disabled until a payee and a non-zero amount are present. updateGAUdisplay and prepDisplay
    // re-evaluate this on each change.
    m_ContButton.setEnabled(false);
    m_ContButton.setDefaultCapable(true);

    // configure the submit button for phase 2
    setSubmitAction();
    m_SubmitButton = new JButton(m_SubmitAction);
    m_SubmitButton.setFont(m_Plugin.M_ButtonFont);
    // Enabled by voucherSelectChanged once the selected vouchers cover m_Amount.
    m_SubmitButton.setEnabled(false);
    m_SubmitButton.setDefaultCapable(true);

    // configure the select voucher(s) button for phase 2
    setSelectAction();
    m_SelectButton = new JButton(m_SelectAction);
    m_SelectButton.setFont(m_Plugin.M_ButtonFont);
    m_SelectButton.setEnabled(false);
    m_SelectButton.setToolTipText("<html>Click here to override" +
                                  "<br/>automatic voucher selection</html>");

    m_VoucherPopup = null;

    // configure the web order actions and components
    setWebOrderAction();

    // configure the advanced message set box
    m_ExpandAction = new AbstractAction("Advanced message fields")
      {
        public void actionPerformed (ActionEvent actionEvent)
        {
          // The counter is reset for the mode about to be shown. In advanced mode it counts only
          // the first field-name row: a name "Order" gives 14 - 5 = 9. In message mode it is 256
          // minus the message length.
          m_Advanced = ! m_Advanced;
          int len = 0;

          if ( m_Advanced )
            len = M_MaxFieldLen - m_BaggageFields[0].getText().length();
          else
            len = M_MaxBagLen - m_MessageField.getText().length();

          m_CharCount.setText(Integer.toString(len));

          // The pane's children are removed and re-added, so it must be revalidated before the new
          // layout shows.
          buildMessagePane();
          m_MessagePane.revalidate();
        }
      };
    m_ExpandButton = new JCheckBox(m_ExpandAction);
    m_ExpandButton.setToolTipText("Click here to toggle advanced field mode");
    m_ExpandButton.setHorizontalTextPosition(SwingConstants.LEADING);
    m_ExpandButton.setHorizontalAlignment(SwingConstants.TRAILING);
    m_ExpandButton.setFocusable(false);

    // back button for phase 2
    m_BackAction = new AbstractAction("Back")
      {
        public void actionPerformed (ActionEvent actionEvent)
        {
          // Returns to the entry form with the current payee selected in the combo box. Collected
          // baggage and amounts stay, because only the display is rebuilt.
          m_Phase = 1;
          m_PrevPayeeSelect.setSelectedItem(m_PaymentPayee.getText());
          prepDisplay();
        }
      };
    m_BackButton = new JButton(m_BackAction);
    m_BackButton.setFont(m_Plugin.M_ButtonFont);
    m_BackButton.setToolTipText("Return to the previous screen");
    m_BackButton.setFocusable(false);


    m_TotalVoucherValue = new JLabel();
    m_TotalVoucherValue.setBorder(m_InsetBorder);
    m_TotalVoucherValue.setFont(m_ParentHome.M_LabelFont);
    m_TotalVoucherValue.setOpaque(true);
 
    // text field for specifying payee proto account name
    m_PayeeListener = new PayeeDocumentListener();
    // This field is never placed on the form. The editable combo m_PrevPayeeSelect is shown
    // instead, and actionPerformed copies its selection here, where PayeeDocumentListener checks
    // it.
    m_PaymentPayee = new JTextField(25);
    m_PaymentPayee.getDocument().addDocumentListener(m_PayeeListener);

    // text field for payment amount in the selected currency
    m_PaymentListener = new PmtDocumentListener();
    m_ValueEntry = new JTextField(12);
    m_ValueEntry.setHorizontalAlignment(JTextField.RIGHT);
    // Set before the listener is attached, so the starting "0" skips validation.
    m_ValueEntry.setText("0");
    m_ValueEntry.setToolTipText("Enter a positive decimal number");
    m_ValueEntry.getDocument().addDocumentListener(m_PaymentListener);
    // Enter in the amount field is routed to actionPerformed, which moves the focus on.
    m_ValueEntry.addActionListener(this);

    // GAU amount constituent labels for fiat-denominated payments
    Font gauFont = new Font("SansSerif", Font.BOLD, 12);
    // These two labels and m_PaymentAmount show the converted amount. prepDisplay rewrites the
    // suffix text with the voucher's display units.
    M_GAUpreface = new JLabel(" = ");
    M_GAUpreface.setFont(gauFont);
    M_GAUpreface.setHorizontalAlignment(JLabel.TRAILING);
    M_GAUpreface.setToolTipText("payment equivalent amount in grams of gold");
    M_GAUsuffix = new JLabel(" GAU (grams of gold)");
    M_GAUsuffix.setFont(gauFont);
    M_GAUsuffix.setToolTipText("payment weight in GAU");
    M_GAUsuffix.setHorizontalAlignment(JLabel.TRAILING);

    // label for displaying GAU value (auto assigned)
    m_PaymentAmount = new JLabel();
    // Holds the amount converted into voucher asset units, written by updateGAUdisplay with 4
    // decimals. Continue and voucherSelectChanged parse this label, not the entered value.
    m_PaymentAmount.setPreferredSize(new Dimension(80,25));
    m_PaymentAmount.setToolTipText("payment amount in asset units");
    m_PaymentAmount.setFont(gauFont);
    m_PaymentAmount.setHorizontalAlignment(JLabel.TRAILING);

    // configure the time to live day selection box
    String[] ttlVals = {"7", "6", "5", "4", "3", "2", "1"};
    // Days are listed from 7 down to 1, so the initial selection is 7 days.
    m_TTLdays = new JComboBox<>(ttlVals);
    m_TTLdays.setToolTipText ("Select number of days from list");
    m_TTLdays.setPreferredSize(new Dimension(50, 25));

    // text field for introductory messages to payee
    m_MessageField = new JTextArea(3, 36);
    m_MessageField.setToolTipText("Enter any message to the payee here");
    m_MessageField.setBorder(m_InsetBorder);
    m_MessageField.setLineWrap(true);
    m_MessageField.setWrapStyleWord(true);
    // The single message is limited to M_MaxBagLen characters.
    m_MessageListener = new MessageDocumentListener(m_MessageField,
                                                    M_MaxBagLen);
    m_MessageField.getDocument().addDocumentListener(m_MessageListener);

    // allocate baggage fields
    m_MessagePane = new JPanel(new GridBagLayout());
    m_MessagePane.setBorder(null);

    m_BaggageFields = new JTextField[M_RegBagFields];
    m_BaggageValues = new JTextField[M_RegBagFields];

    // Each constructor-created row gets its own limit listeners, and Enter in either field moves
    // the focus.
    for (int iii = 0; iii < M_RegBagFields; iii++)
    {
      m_BaggageFields[iii] = new JTextField(10);
      m_BaggageFields[iii].setToolTipText(
                            "<html>enter a field name here<br/>(max " +
                            M_MaxFieldLen + " chars)</html>");
      // Field names use the short limit and values the long one, each with a separate listener so
      // each keeps its own component.
      MessageDocumentListener listen = new MessageDocumentListener(
                                                 m_BaggageFields[iii],
                                                 M_MaxFieldLen);
      m_BaggageFields[iii].getDocument().addDocumentListener(listen);
      m_BaggageFields[iii].addActionListener(this);

      m_BaggageValues[iii] = new JTextField(25);
      m_BaggageValues[iii].setToolTipText(
                                "<html>enter the corresponding value here<br/>" +
                                "(max " + M_MaxBagLen + " chars)</html>");
      listen = new MessageDocumentListener(m_BaggageValues[iii],
                                                  M_MaxBagLen);
      m_BaggageValues[iii].getDocument().addDocumentListener(listen);
      m_BaggageValues[iii].addActionListener(this);

    }

    // Starts at the full message limit, matching the empty message area shown in the default
    // non-advanced mode.
    m_CharCount = new JLabel(Integer.toString(M_MaxBagLen));
    m_CharCount.setHorizontalAlignment(JLabel.CENTER);
    m_CharCount.setFont(m_ParentHome.M_DataFont);
    m_CharCount.setToolTipText("The number of field characters remaining");
  }




  /************************************  Descriptor  ***********************************\
  *                                                                                     *
  *                                define continue payment action                       *
  *                                                                                     *
 \************************************  Descriptor  ***********************************/

  private void setContinueAction()
  {
  m_ContinueAction = new AbstractAction("Continue Payment")
    {
      public void actionPerformed (ActionEvent actionEvent)
      {
        // Every check below shows an error and returns while still in phase 1. Only when all of
        // them pass does the form switch to phase 2.
        String genericErr = "cannot process payment";

        // make sure payee specified
        String payeeVS = m_PaymentPayee.getText().toLowerCase();
        if ( payeeVS.isEmpty() )
        {
          showError(genericErr,
                    "no payee voucher safe specified",
                    "enter your desired payee");
          return;
        }

        // trim off picklist stuff
        VsSecrets sekrits = m_Plugin.getLoginSecrets();
        // The publisher suffix is taken from the last '@' onward. If the publisher is "x@host", a
        // payee typed as "abc-123@host" is cut back to "abc-123", and either way m_PayeeVS becomes
        // "abc-123@host".
        String vp = sekrits.getPublisher();
        int atIdx = vp.lastIndexOf('@');
        vp = vp.substring(atIdx);
        if ( payeeVS.endsWith(vp) )
        {
          int vpIdx = payeeVS.indexOf(vp);
          payeeVS = payeeVS.substring(0, vpIdx);
        }
        m_PayeeVS = payeeVS.concat(vp);


        // make sure we have payee's public key
        if ( m_VSKeyFetched.equals(m_PayeeVS) == false ||
             m_PayeeKey == null                          )
        {
          // A lookup happens only when the payee changed or no key is cached. m_VSKeyFetched is
          // updated only on success, so a failed lookup is retried on the next Continue.
          m_PayeeKey = m_Plugin.getPKSListener().obtainVSpubkey(m_PayeeVS);
          if ( m_PayeeKey == null )
          {
            showError(genericErr,
                      "could not obtain payee safe's public key",
                      "check validity of payee, or try again later");
            return;
          }
          m_VSKeyFetched = new String(m_PayeeVS);
        }

        // make sure amount specified
        String amtStr = m_PaymentAmount.getText();
        // The amount comes from the converted label. Entering 100 in a currency where the asset
        // price is 40 gives a label of "2.5000" and m_Amount = 2.5 asset units.
        if ( amtStr.isEmpty() )
        {
          showError(genericErr,
                    "no payment amount entered",
                    "enter payment amount");
          return;
        }
        Number amount = null;
        try
        {
          amount = M_AmtFormatter.parse(amtStr);
        }
        catch (ParseException pe)
        {
          Log.error("Error formatting payment amount", pe);
          showError(genericErr,
                    "improper amount entered",
                    "enter positive decimal payment amount");
          return;
        }
        m_Amount = amount.doubleValue();

        // retrieve selected time-to-live
        String selStr = (String) m_TTLdays.getSelectedItem();
        // The day count is turned into milliseconds with long arithmetic. For example, 7 days
        // gives 7 × 86,400,000 = 604,800,000.
        Integer days = Integer.parseInt(selStr.trim());
        m_TTL = days.longValue() * 1000*60*60*24L;

        // collect baggage
        m_BagFields.clear();
        // The map was just cleared, so an earlier attempt's entries never carry over.
        if ( m_Advanced )
        {
          for (int iii = 0; iii < m_BaggageFields.length; iii++)
          {
            String field = m_BaggageFields[iii].getText();
            if ( field.isEmpty() == false )
            { 
              // Keeps only letters, digits and underscores, so "Order #" becomes "Order" and is
              // stored as "BOrder". A name made only of punctuation is rejected. Two rows that
              // clean to the same name share one key, and the later row wins.
              String alteredFld = field.replaceAll("[^a-zA-Z0-9_]", "");
              if ( alteredFld.isEmpty() )
              {
                if ( m_SelectedSiteMsg != null )
                  showError(genericErr,
                            "improper baggage field name: " + field,
                            "notify vendor website administrator");
                else
                  showError(genericErr,
                            "improper baggage field name: " + field,
                            "please enter only alphanumeric characters");
                return;
              }
              String fieldName = "B" + alteredFld;

              String fldVal = m_BaggageValues[iii].getText();
              // Needed for website-order rows, which have no trimming listener.
              if ( fldVal.length() > M_MaxBagLen )
              {
                showError(genericErr,
                          field + " value is too long",
                          "enter a value of " + M_MaxBagLen + " chars or less");
                return;
              }
              // A row with a name must have a value. A row with an empty name is skipped whatever
              // its value holds.
              if ( fldVal.isEmpty() )
              {
                showError(genericErr,
                          "no value entered for " + field,
                          "enter a value for this baggage field");
                return;
              }

              // Newlines become spaces so a value stays on one line inside its element.
              String val = fldVal.replace('\n', ' ');
              m_BagFields.put(fieldName, val);
            }
          }
        }
        else    // not in advanced mode
        {
          String msgTxt = m_MessageField.getText();
          if ( msgTxt.isEmpty() == false )
          {
            if ( msgTxt.length() > M_MaxBagLen )
            {
              showError(genericErr,
                        "message text is too long",
                        "enter a message of " + M_MaxBagLen + " chars or less");
              return;
            }
            String val = msgTxt.replace('\n', ' ');
            // The single message is stored under the plain key "Message", with no "B" prefix;
            // phase 2 reads it back under that key.
            m_BagFields.put("Message", val);
          }
        }

        // enter voucher selection mode
        VoucherTableModel vtm = m_ParentHome.getVoucherModel();
        // Multi-select mode is set first, because voucherSelectChanged ignores selections made in
        // any other mode.
        vtm.setSelectMode(VoucherTableModel.M_SelectMulti);

        // attempt automatic voucher selection
        ArrayList<XMLVoucher> selVouchers = vtm.autoSelectVouchers(m_Amount);
        // A null result means the vouchers held cannot cover the amount.
        if ( selVouchers == null )
        {
          showError(genericErr,
                    "your safe contains insufficient voucher value",
                    "please reduce the amount of your payment");
          return;
        }
        vtm.selectVouchers(selVouchers);

        // change to phase 2
        m_Phase = 2;
        // m_Phase is switched and the form rebuilt only after the vouchers are selected, so the
        // summary sees the selection.
        prepDisplay();
      }
    };
  }




  /************************************  Descriptor  ***********************************\
  *                                                                                     *
  *                                 define submit payment action                        *
  *                                                                                     *
 \************************************  Descriptor  ***********************************/

  private void setSubmitAction()
  {
  m_SubmitAction = new AbstractAction("Confirm Payment")
    {
      public void actionPerformed (ActionEvent actionEvent)
      {
        String genErr = "cannot perform payment";
        // The selected total is read back from the label that voucherSelectChanged writes, taking
        // the text before " [". For example, "3.0000 [g] (includes change)" parses to 3.0.
        String vVal = m_TotalVoucherValue.getText();
        int unitsIdx = vVal.indexOf('[');
        Double vouchTotal = null;
        try
        {
          Number amt = M_AmtFormatter.parse(vVal.substring(0, unitsIdx));
          vouchTotal = new Double(amt.doubleValue());
        }
        catch (ParseException pe)
        {
          Log.error("Error parsing value amount", pe);
          return;
        }

        // Checked again here, since the manual popup can change the selection after the button was
        // enabled.
        if ( vouchTotal < m_Amount )
        {
          showError(genErr,
                    "insufficient voucher value selected",
                    "please select more voucher value");
          return;
        }

        VoucherTableModel vtm = m_ParentHome.getVoucherModel();
        ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
        // Cost is 1 token for the request plus 4 for an exact single voucher ("validate"), or 12
        // for "merge" (several vouchers) or "split" (one larger voucher). Paying 2.0 with one 2.0
        // voucher costs 5; paying 2.0 with one 3.0 voucher costs 13.
        int tokCost = 1; // start with vouch request cost
        String spendTyp = null;

        if ( m_Amount == vouchTotal.doubleValue() )
        {
          if ( selVouchers.size() == 1 )
          {
            spendTyp = "validate";
            tokCost += 4;
          }
          else
          {
            spendTyp = "merge";
            tokCost += 12;
          }
        }
        else    // split case
        {
          if ( selVouchers.size() == 1 )
          {
            spendTyp = "split";
            tokCost += 12;
          }
          else
          {
            spendTyp = "merge";
            tokCost += 12;
          }
        }

        // attempt to grab enough payment tokens (resync if necessary)
        TabManager tm = m_Plugin.getTabManager();
        // Resynchronises only after an earlier server error set the flag, then clears it.
        if ( m_NeedTokenSync )
        {
          tm.queryTokens(null, true);
          m_NeedTokenSync = false;
        }
        TokenTableModel ttm = m_ParentHome.getTokenModel();
        // Tokens are reserved from the selected issuer. null means too few are available: this
        // pane is recorded as waiting and the user is sent to buy tokens, and no state from this
        // attempt is committed.
        m_PaymentTokens = ttm.getAvailableTokens(tokCost,
                                                  vtm.getSelectedIssuer());
        if ( m_PaymentTokens == null )
        {
          tm.setPendingTokens(tm.getPaymentPane());
          tm.queueTransition(new Integer(TabManager.M_PURCHASE_TOKENS));
          tm.makeTransition();
          return;
        }


        // prep payment document
        VsSecrets secrets = m_Plugin.getLoginSecrets();

        // set up for payment details signing
        Signature dSig = null;
        byte[] sig = null;
        boolean ok = false;

        try
        {
          // One Signature object signs twice, first the baggage and then the payment details.
          // sign() resets it to the state left by initSign, so the second update starts fresh.
          dSig = Signature.getInstance("SHA1withRSA"); 
          dSig.initSign(secrets.getPrivKey());
          ok = true;
        }
        catch (NoSuchAlgorithmException nsae)
        {
          Log.error("No such signature algorithm", nsae);
        }
        catch (InvalidKeyException ike)
        {
          Log.error("Invalid privkey for details signature", ike);
        }
        if ( ok == false )
        {
          showError(genErr, "internal error signing with private key");
          return;
        }

        // create signed and encrypted document
        StringBuilder payDets = new StringBuilder(2048);
        // The signed details are payer, payee, pickup time in milliseconds, then the baggage
        // element, as concatenated text.
        payDets.append("<payer_VS>"+
                      secrets.getVSnumber());
        payDets.append("</payer_VS>");
        payDets.append("<payee_VS>"+m_PayeeVS+
                      "</payee_VS>");
        payDets.append("<ttl>"+m_TTL+
                      "</ttl>");

        // check for baggage fields
        if ( m_BagFields.isEmpty() )
          payDets.append("<baggage_fields></baggage_fields>");
        else
        {
          // field_names lists the keys joined by ':' in sorted order, e.g. "BOrder:BSize",
          // followed by one element per key.
          StringBuilder baggage = new StringBuilder(1024);
          baggage.append("<field_names>");
          boolean firstFld = true;
          for (String field : m_BagFields.keySet())
          {
            if ( firstFld == false )  baggage.append(":");
            baggage.append(field);
            firstFld = false;
          }
          baggage.append("</field_names>");

          for (String field : m_BagFields.keySet())
          {
            String fldVal = m_BagFields.get(field);
            fldVal = fldVal.replace('\n', ' ');
            // Ampersands become "&amp;". "<" and ">" are replaced by the sequences ";lt;" and
            // ";gt;", so a value cannot open or close an element.
            fldVal = fldVal.replaceAll("&", "&amp;");
            fldVal = fldVal.replaceAll("<", ";lt;");
            fldVal = fldVal.replaceAll(">", ";gt;");  // to prevent confusing the parser

            baggage.append("<" + field + ">");
            baggage.append(fldVal);
            baggage.append("</" + field + ">");
          }

          // sign baggage fields and package with signature
          String signedBaggage = baggage.toString();
          try
          {
            // The signature covers field_names and every field element, converted with the
            // platform default charset, and is appended after them as Base64.
            dSig.update(signedBaggage.getBytes());
            sig = dSig.sign();
          }
          catch (SignatureException se)
          {
            Log.error("Unable to create baggage fields signature", se);
            showError(genErr, "error signing baggage field details");
            return;
          }

          // The signature is appended after signing, so it does not cover itself.
          baggage.append("<signature>");
          baggage.append(StringUtils.encodeBase64(sig, false));
          baggage.append("</signature>");
         
          // encrypt baggage to payee
          String encBaggage = EncodingUtils.makeBase64PubkeyEncStr(
                                                baggage.toString(),
                                                m_PayeeKey);

          // The baggage is encrypted to the payee's key. A null or empty result stops the payment
          // before any tokens or vouchers are committed.
          if ( encBaggage == null || encBaggage.isEmpty() )
          {
            Log.error("could not encrypt baggage fields for payee " +
                                             m_PayeeVS);
            showError(genErr, "unable to encrypt baggage fields to payee");
            return;
          }
          payDets.append("<baggage_fields>" + encBaggage);
          payDets.append("</baggage_fields>");

          // keep unencrypted baggage for sender's copy
          String clearBaggage = "<baggage_fields>" +
                                baggage.toString() + "</baggage_fields>";
          // The clear-text copy, signature included, is what getPaymentBaggage returns for this
          // payee.
          m_PaymentBaggage.put(m_PayeeVS, clearBaggage);
        }

        // sign payment details
        String signedDets = payDets.toString();
        // The second signature covers the encrypted baggage element as text, not the clear
        // baggage.
        ok = false;

        try
        {
          // An exception here leaves ok false, so the payment stops with an error before anything
          // is committed.
          dSig.update(signedDets.getBytes());
          sig = dSig.sign();
          ok = true;
        }
        catch (SignatureException se)
        { Log.error("Unable to create payment details signature", se); }
        if ( ok == false )
        {
          showError(genErr, "error signing payment details");
          return;
        }

        // The payment details are then wrapped in a payDetails element and encrypted to the key
        // returned by getVPKey.
        payDets.append("<signature>");
        payDets.append(StringUtils.encodeBase64(sig, false));
        payDets.append("</signature>");
        // The wrapped text, including the signature, is what gets encrypted below.
        String payDetails = "<payDetails>" + payDets.toString() +"</payDetails>";

        // encrypt payment document for VP
        String encPay = EncodingUtils.makeBase64PubkeyEncStr(
                                           payDetails,
                                           secrets.getVPKey());
        // A null or empty result stops the payment here, still before anything is committed.
        if ( encPay == null || encPay.isEmpty() )
        {
          showError(genErr, "error encrypting payment details for VP");
          return;
        }

        // repackage vouchers for pack IQ that goes to VSP
        VoucherRequest vReq = new VoucherRequest();
        // The spend type chosen above travels in the request, along with the signer and the folder
        // hash and capability from the login secrets.
        vReq.setAction(spendTyp);
        vReq.setSigningVS(secrets.getVSnumber());
        vReq.setFolderHash(new String(secrets.getVoucherIndex()));
        vReq.setFolderCap(secrets.getVouchRWCap());

        // Each selected voucher is keyed by its storage file name from the voucher list. The units
        // come from the first voucher, and a single output of m_Amount in those units is added.
        Hashtable<XMLVoucher,String> vouchers = vtm.getVoucherList();
        HashMap<String,XMLVoucher> inpVouchers = vReq.getVouchers();
        String units = "";
        for (XMLVoucher voucher : selVouchers)
        {
          String storeFile = vouchers.get(voucher);
          inpVouchers.put(storeFile, voucher);
          if ( units.isEmpty() )  units = voucher.getUnits();
        }
        vReq.addOutputValue(m_Amount, units);
        // Marked initialised before signing and encryption; sendMakePayment refuses a request that
        // is not initialised.
        vReq.setInitialized();
        if ( vReq.signDetails(secrets.getPrivKey()) == false )
        {
          showError(genErr, "error signing voucher request");
          return;
        }
        if ( vReq.encryptDetails(secrets.getVPKey(), false) == false )
        {
          showError(genErr, "error encrypting voucher request");
          return;
        }

        // attach payment tokens, perform payment, and close popup if present
        int diff = m_PaymentTokens.size()-(tokCost-1);
        for (int ttt = 0; ttt < diff; ttt++)  m_PaymentTokens.remove(ttt);
        // The reserved tokens are attached, and both tokens and vouchers are committed so they are
        // held until processPaymentReply spends or returns them.
        for (XMLToken tok : m_PaymentTokens)  vReq.addPaymentToken(tok);
        ttm.commitTokens(m_PaymentTokens);
        vtm.commitVouchers(selVouchers);
        // An open manual selection popup is closed before sendMakePayment blocks while it waits
        // for the reply.
        if ( m_VoucherPopup != null )
        {
          m_Plugin.deregisterPopup(m_VoucherPopup);
          m_VoucherPopup.dispose();
          m_VoucherPopup = null;
        }

        // send OFS payment transaction message
        sendMakePayment(encPay, vReq);
      }
     };
  }



  /************************************  Descriptor  ***********************************\
  *                                                                                     *
  *                             define decoding of web order info                       *
  *                                                                                     *
 \************************************  Descriptor  ***********************************/

  private void setWebOrderAction()
  {
  m_DecodeWebOrderAction = new AbstractAction("Decode Web Order Info")
    {
      public void actionPerformed (ActionEvent actionEvent)
      {
        // The decode button exists only when messages are pending, so an empty list only logs.
        if ( m_SiteMessages.isEmpty() )
        {
          Log.error("Decode action without messages to decode!");
          return;
        }

        // verify website message selected
        int sel = m_WebsiteMessages.getSelectedIndex();
        if ( sel == -1 )
        {
          showError("cannot decode web message",
                    "none selected",
                    "please select a website message to decode");
          return;
        }

        // ensure we can decrypt currently selected web message
        WebMessage selMsg = m_SiteMessages.get(sel);
        // The key is the code the vendor website displays for the order; an empty key is refused
        // before any decoding.
        String decKey = m_WebDecodeKey.getText();
        if ( decKey == null || decKey.isEmpty() )
        {
          showError("cannot decode web message",
                    "missing decrypt key",
                    "please enter the decryption code from the website");
          return;
        }

        // false covers both a wrong key and a malformed message; the message stays undecoded and
        // can be retried.
        if ( selMsg.decodeInfo(decKey) == false )
        {
          showError("cannot decode web message",
                    "incorrect key or bad message format",
                    "please try again");
          return;
        }

        // check for correct Issuer (if specified, otherwise use existing)
        String issuer = selMsg.getIssuer();
        // An empty issuer keeps the current selection. Otherwise an exact match is selected in
        // m_IssuerSel, and if none matches the order is refused because the user holds no vouchers
        // from that issuer.
        if ( issuer.isEmpty() == false )
        {
          int issCnt = m_IssuerSel.getItemCount();
          boolean found = false;
          for (int iii = 0; iii < issCnt; iii++)
          {
            Object selObj = m_IssuerSel.getItemAt(iii);
            String iss = (String) selObj;
            if ( iss.equals(issuer) )
            {
              m_IssuerSel.setSelectedItem(selObj);
              found = true;
              break;
            }
          }
          if ( found == false )
          {
            showError("cannot make payment for this website order",
                      "you do not have any vouchers from Issuer " + issuer,
                      "obtain appropriate vouchers or make other payment " +
                       "arrangements with the vendor");
            return;
          }
        }

        // enable proceeding to next phase for payment
        m_Phase = 1;
        // Stays in phase 1. With a decoded message selected, prepDisplay now fills and locks the
        // form from the order and forces advanced mode.
        m_SelectedSiteMsg = selMsg; 
        m_Advanced = true;
        prepDisplay();
      }
    };
  }




  /************************************  Descriptor  ***********************************\
  *                                                                                     *
  *                              define manual voucher selection action                 *
  *                                                                                     *
 \************************************  Descriptor  ***********************************/

  private void setSelectAction()
  {
  m_SelectAction = new AbstractAction("Select Manually")
    {
      public void actionPerformed (ActionEvent actionEvent)
      {
        // don't pop up if a popup is already open
        if ( m_VoucherPopup != null )  return;

        // enter voucher selection mode
        VoucherTableModel vtm = m_ParentHome.getVoucherModel();
        // Multi-select mode lets clicks in the popup table add to the selection made by
        // auto-selection.
        vtm.setSelectMode(VoucherTableModel.M_SelectMulti);

        // Only one popup at a time: the action returns while m_VoucherPopup is set, and it is
        // cleared on close, abort and submit.
        m_VoucherPopup = new JFrame("Payment Vouchers");
        m_VoucherPopup .setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        m_VoucherPopup.setSize(new Dimension(490, 300));
        m_VoucherPopup.addWindowListener(new PopupCloser());

        // The popup wraps the home pane's voucher table itself, so selections there change the
        // same model the Confirm action reads.
        JScrollPane sp = new JScrollPane(m_ParentHome.getVoucherTable());
        sp.setBorder(null);
        m_VoucherPopup.setContentPane(sp);
        m_VoucherPopup.setLocationRelativeTo(m_ParentHome);
        m_VoucherPopup.setVisible(true);
        // Registered with the plugin; PopupCloser, Abort and Confirm deregister it.
        m_Plugin.registerPopup(m_VoucherPopup);
      }
    };
  }




  /***********************************  Descriptor  ************************************\
  *                                                                                    *
  *                               set up display elements                              *
  *                                                                                    *
 \***********************************  Descriptor  ************************************/

  public void prepDisplay ()
  {
    // Every call rebuilds the instructions, button bars and form from scratch, driven by m_Phase,
    // m_Advanced, m_SelectedSiteMsg and m_HavePayee.
    buildValueHeader();
    m_ExpandButton.setSelected(m_Advanced);

    // get the selected Issuer so we can print proper transaction instructions
    TabManager tm = m_Plugin.getTabManager();
    VoucherTableModel vtm =
                  tm.getHomePane().getVoucherModel();
    // The issuer appears in the phase-1 instructions. The asset type of the first voucher is
    // remembered for unit labels and for the minimum amount in updateGAUdisplay.
    String issuer = vtm.getSelectedIssuer();
    XMLVoucher vvv = vtm.getFirstVoucher();
    if ( vvv != null )  m_VoucherAssetType = vvv.getAsset();

    // configure the payments page
    StringBuilder uTxt = new StringBuilder(256);

    if ( m_Phase == 1 )
    {
      uTxt.append("Select the voucher type (" + issuer + ") and enter the ");
      uTxt.append("safe number you wish to send it to.<br/><br/>");
      uTxt.append("Enter the payment amount.  ");
      uTxt.append("If the payee doesn't pick up payment within the ");
      uTxt.append("set time, you can reclaim it.");
    }
    else
    {
      uTxt.append("Select one or more vouchers to cover the payment value.");
      uTxt.append("  (Hint: use your oldest vouchers first.)<br/><br/>");
      uTxt.append("If you select a voucher(s) with greater value than the ");
      uTxt.append("payment, you will receive a new voucher as \"change\".");
    }
    // The text contains <br/> tags; how it is rendered is left to the parent WorkPane.
    m_UserInstructs = uTxt.toString();

    // display proper label
    if ( m_Phase == 1 )
           buildScreenLabel("Make a Payment");
    else   buildScreenLabel("Confirm Your Payment");


    // configure the button bar for the states of phases 1 and 2
    m_WorkBar.removeAll();
    // Both bars are emptied and refilled for the current phase, and the phase's main button
    // becomes the root pane's default, so Enter triggers it.
    m_ButtonPane.removeAll();
    JRootPane jrp = m_ParentHome.getRootPane();

    if ( m_Phase == 1 )
    {
      m_WorkBar.add(m_MainButton);
      String curTxtAmt = m_PaymentAmount.getText();

      // Same rule as updateGAUdisplay: Continue needs a payee and an amount that is neither empty
      // nor a literal zero.
      if ( m_HavePayee )
      {
        if ( curTxtAmt.isEmpty() ||
             curTxtAmt.equals("0.00") ||   // leave in either case
             curTxtAmt.equals("0,00") ||   // French decimal
             curTxtAmt.equals("0")      )
        {
          m_ContButton.setToolTipText("Enter a payment amount");
          m_ContButton.setEnabled(false);
        }
        else
        {
          m_ContButton.setToolTipText("Click here to continue payment");
          m_ContButton.setEnabled(true);
        }
      }
      else
      {
          m_ContButton.setEnabled(false);
        if ( curTxtAmt.isEmpty() ||
             curTxtAmt.equals("0.00") ||   // leave in either case
             curTxtAmt.equals("0,00") ||   // French decimal
             curTxtAmt.equals("0")      )
          m_ContButton.setToolTipText("Enter a payee and a payment amount");
        else
          m_ContButton.setToolTipText("Enter a payee");
      }

      // The strut pushes Continue toward the right of the bar.
      m_ButtonPane.add(Box.createHorizontalStrut(330));
      m_ButtonPane.add(m_ContButton);
      if ( jrp != null )  jrp.setDefaultButton(m_ContButton);
    }
    else    // in phase 2
    {
      // Phase 2 offers Abort in the work bar and Back and Confirm in the button bar.
      m_WorkBar.add(m_AbortButton);
      m_ButtonPane.add(m_BackButton);
      m_ButtonPane.add(Box.createHorizontalStrut(295));
      m_SubmitButton.setToolTipText("Select voucher(s) to cover payment");
      m_SubmitButton.setEnabled(false);
      m_ButtonPane.add(m_SubmitButton);
      if ( jrp != null )  jrp.setDefaultButton(m_SubmitButton);
    }

    // Hiding and showing each bar makes Swing lay out and repaint the replaced children.
    m_WorkBar.setVisible(false);
    m_WorkBar.setVisible(true);
    m_ButtonPane.setVisible(false);
    m_ButtonPane.setVisible(true);


    // configure the work area
    JPanel pmtForm = new JPanel(new GridBagLayout());
    pmtForm.setBorder(null);

    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    m_GBC.anchor = GridBagConstraints.NORTHWEST;
    m_GBC.fill = GridBagConstraints.NONE;
    // Set when the decode panel is shown; the rest of the phase-1 form is then skipped until an
    // order is decoded.
    boolean webDecodeOnly = false;

    // do we need to get the website message for this payment?
    if ( m_Phase == 1 )
    {
      // The decode panel appears in phase 1 whenever orders are pending and none has been decoded.
      // Abort is added to the work bar so the top order can be discarded.
      if (   m_SiteMessages.isEmpty() == false &&
           ( m_SelectedSiteMsg == null ||
             m_SelectedSiteMsg.isDecoded() == false) )
      {
        JPanel webOrderPane = new JPanel();
        webOrderPane.setLayout(new BoxLayout(webOrderPane, BoxLayout.Y_AXIS));
        webOrderPane.setBorder(BorderFactory.createCompoundBorder(
                                             BorderFactory.createTitledBorder(
                                                "Select Website Order Details"),
                                              BorderFactory.createEmptyBorder(5,5,5,5)));

        String insTxt = "Select message, enter secret from website, and " +
                        "click on Decode.\n\nOnce decoded, the order " +
                        "details will populate the form below, and grey out " +
                        "the unmodifiable fields.";
        JTextArea ordPrompt = new JTextArea(insTxt, 5, 35);
        ordPrompt.setLineWrap(true);
        ordPrompt.setWrapStyleWord(true);
        ordPrompt.setEditable(false);
        ordPrompt.setBackground(m_Plugin.m_LabelBackColor);
        ordPrompt.setFocusable(false);

        // The subject combo is rebuilt from the current list when none exists or no message is
        // selected; resetForNextPayment nulls it after each payment.
        if ( m_WebsiteMessages == null  || m_SelectedSiteMsg == null )
        {
          String[] siteSubjects = new String[m_SiteMessages.size()];
          int idx = 0;
          for (WebMessage wmsg : m_SiteMessages)
            siteSubjects[idx++] = wmsg.getSubject();
          m_WebsiteMessages = new JComboBox<>(siteSubjects);
        }

        // The key field is created once and emptied on every rebuild.
        if ( m_WebDecodeKey == null )
        {
          m_WebDecodeKey =  new JTextField(16);
          m_WebDecodeKey.setToolTipText("<html>Enter the decryption code<br/>"+
                                        "displayed on the vendor's website</html>");
        }
        else  m_WebDecodeKey.setText("");

        webOrderPane.add(ordPrompt);
        webOrderPane.add(Box.createVerticalStrut(5));
        webOrderPane.add(m_WebsiteMessages);
        webOrderPane.add(Box.createVerticalStrut(5));
        webOrderPane.add(m_WebDecodeKey);
        webOrderPane.add(Box.createVerticalStrut(5));
        JButton decode = new JButton(m_DecodeWebOrderAction);
        decode.setToolTipText("<html>Click here to decrypt the website" +
                              "<br/>message using the decryption code</html>");
        decode.setFont(m_Plugin.M_ButtonFont);
        webOrderPane.add(decode);

        pmtForm.add(webOrderPane, m_GBC);
        pmtForm.add(Box.createVerticalStrut(10), m_GBC);
        webDecodeOnly = true;
        m_WorkBar.add(m_AbortButton);
      }
    }

    boolean useWeb = false;
    // A decoded order forces advanced mode and locks the checkbox, since the order supplies the
    // field/value rows.
    if ( m_SelectedSiteMsg != null  && m_SelectedSiteMsg.isDecoded() )
    {
      useWeb = true;
      m_Advanced = true;
      m_ExpandButton.setSelected(true);
      m_ExpandButton.setEnabled(false);
    }

    // A fresh default-locale formatter. Its fraction settings are changed several times below for
    // different displays.
    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
    VsSecrets sekrits = m_Plugin.getLoginSecrets();
    AssetPriceCache apc = m_Plugin.getPricingModule();
    Set<String> fiatCurrCodes = apc.getSupportedCurrencies();

    if ( m_Phase == 1  && webDecodeOnly == false)
    {
      // A new combo is built on every rebuild. The current payee text is inserted at the top and
      // selected before the action listener is added, so that selection fires no copy.
      Object[] prevPayees = getPreviousPayees();
      if ( prevPayees == null )
      {
        m_PrevPayeeSelect = new JComboBox<>();
        m_PrevPayeeSelect.setToolTipText("<html>Download your receipts first" +
                                         "<br/>to populate this list</html>");
      }
      else
      {
        m_PrevPayeeSelect = new JComboBox<>(prevPayees);
        m_PrevPayeeSelect.setToolTipText("Select a previous payee, or" +
                                                     " enter a new one");
      }
      String curPayee = m_PaymentPayee.getText();
      // Putting the current payee first keeps the typed value when returning from phase 2.
      m_PrevPayeeSelect.insertItemAt(curPayee, 0);
      m_PrevPayeeSelect.setSelectedIndex(0);
      m_PrevPayeeSelect.setPreferredSize(new Dimension(287, 25));
      m_PrevPayeeSelect.addActionListener(this);
      m_PrevPayeeSelect.setEditable(true);

      JLabel payeeLab = new JLabel("Enter the voucher safe number " +
                                   "you wish to pay: ");
      payeeLab.setLabelFor(m_PrevPayeeSelect);
      pmtForm.add(payeeLab, m_GBC);

      // The order's payee is cut at '@' and written with the payee listener detached, so
      // m_HavePayee is set directly. The combo is locked to that single value.
      if ( useWeb )
      {
        // set up constant website style payee
        String webPayee = m_SelectedSiteMsg.getVSnumber();
        int atIdx  = webPayee.indexOf('@');
        if ( atIdx != -1 )
          webPayee = webPayee.substring(0, atIdx);

        m_PaymentPayee.getDocument().removeDocumentListener(m_PayeeListener);
        m_PaymentPayee.setText(webPayee);
        m_PaymentPayee.getDocument().addDocumentListener(m_PayeeListener);
        m_HavePayee = true;

        m_PrevPayeeSelect.removeAllItems();
        m_PrevPayeeSelect.insertItemAt(webPayee, 0);
        m_PrevPayeeSelect.setSelectedIndex(0);
        m_PrevPayeeSelect.setEditable(false);
        m_PrevPayeeSelect.setToolTipText("This payee is from your website order");
      }

      // attach proto account suffix
      JPanel promptPane = new JPanel();
      promptPane.setLayout(new BoxLayout(promptPane, BoxLayout.X_AXIS));
      promptPane.add(m_PrevPayeeSelect);

      // The publisher part from '@' onward is shown as a fixed grey suffix, since Continue appends
      // it to the payee.
      String vp = sekrits.getPublisher();
      int atIdx = vp.indexOf('@');
      JLabel pubLab = new JLabel(vp.substring(atIdx));
      pubLab.setForeground(UIManager.getColor("standardGray"));
      promptPane.add(pubLab);

      // m_GBC is shared by every add below. fill is set to HORIZONTAL here for the website case
      // and put back to NONE before the TTL row.
      if ( useWeb )
        m_GBC.fill = GridBagConstraints.HORIZONTAL;

      pmtForm.add(promptPane, m_GBC);
      pmtForm.add(Box.createVerticalStrut(5), m_GBC);

      JLabel valLab = new JLabel(
              "Enter payment amount and pick currency code from list:");
      valLab.setLabelFor(m_ValueEntry);
      pmtForm.add(valLab, m_GBC);

      JPanel valuePane = new JPanel();
      valuePane.setLayout(new BoxLayout(valuePane, BoxLayout.X_AXIS));

      // The order amount is written with the amount listener detached, using 2 to 4 decimals
      // without grouping; 12.5 shows as "12.50" in a locale whose decimal symbol is '.'. The field
      // is then read-only.
      if ( useWeb )
      {
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(2);
        df.setGroupingUsed(false);

        m_ValueEntry.getDocument().removeDocumentListener(m_PaymentListener);
        m_ValueEntry.setText(df.format(m_SelectedSiteMsg.getAmount()));
        m_ValueEntry.getDocument().addDocumentListener(m_PaymentListener);

        m_ValueEntry.setEditable(false);
        m_ValueEntry.setToolTipText("This amount comes from your website order");
      }
      else    m_ValueEntry.setEditable(true);
      // Clears any correction flag left set, so the next edit is validated.
      m_DoingUndo = false;
      valuePane.add(m_ValueEntry);

      // Supported currency codes plus "GAU" at the end, which is why the array is one longer than
      // the set.
      String fiats[] = new String[fiatCurrCodes.size()+1];
      int idx = 0;
      for (String fCode : fiatCurrCodes)
      {
        fiats[idx++] = new String(fCode);
      }
      fiats[idx] = "GAU";

      // The currency combo is built once with the user's default currency; later rebuilds reuse it
      // and its selection.
      if ( m_FiatSelection == null )
      {
        m_FiatSelection = new JComboBox<>(fiats);
        m_FiatSelection.setToolTipText("Select desired currency code");
        m_FiatSelection.setPreferredSize(new Dimension(60, 25));
        String currDflt = m_Plugin.getUserPreferences().getValueCurrency();
        m_FiatSelection.setSelectedItem(currDflt);
      }

      // An order currency that is neither GAU nor supported is refused: the form is reset and the
      // method returns before the work area is replaced.
      if ( useWeb )
      {
        String orderCur = m_SelectedSiteMsg.getCurrency();

        // check if web supplied currency code is supported
        if ( orderCur.equalsIgnoreCase("GAU") == false &&
             fiatCurrCodes.contains(orderCur) == false   )
        {
          Log.error("Website order specified unrecognized currency code, " + orderCur);
          showError("Cannot pre-process website order",
                    "unknown currency code in order details: " + orderCur,
                    "report to vendor website administrator");

          resetForNextPayment();
          return;
        }

        // currency from web order OK
        m_FiatSelection.setSelectedItem(orderCur);
        m_FiatSelection.setEnabled(false);
        m_FiatSelection.setToolTipText("This currency comes from your website order");
      }
      else    m_FiatSelection.addActionListener(this);
      valuePane.add(m_FiatSelection);

      if ( useWeb )
      {
        String selectedCurr = (String) m_FiatSelection.getSelectedItem();
        double ratio = 1.0;
        // With no price for the currency, the selection falls back to GAU with a ratio of 1. For
        // example, 100 at price 40 gives 2.5.
        Double price = apc.getCurrPrice(selectedCurr);
        if ( price != null )  ratio = price.doubleValue();
        else
        {
          selectedCurr = "GAU";
          m_FiatSelection.setSelectedItem(selectedCurr);
        }

        Double weight = new Double(m_SelectedSiteMsg.getAmount() / ratio);
        m_PaymentAmount.setText(df.format(weight.doubleValue()));
        // updateGAUdisplay(true) recomputes the label from the entry field with getRelativePrice,
        // replacing the value just written.
        updateGAUdisplay(true);
      }

      // The unit labels follow the asset type of the first voucher found above.
      String dispUnits = XMLVoucher.getDisplayUnits(m_VoucherAssetType);
      M_GAUpreface.setToolTipText("payment amount in " + dispUnits);
      M_GAUsuffix.setText(" " + dispUnits);
      M_GAUsuffix.setToolTipText("payment amount in " + dispUnits);
      valuePane.add(M_GAUpreface);
      valuePane.add(m_PaymentAmount);
      valuePane.add(M_GAUsuffix);

      pmtForm.add(valuePane, m_GBC);

      // Labels and selections for payment time-to-live in days
      pmtForm.add(Box.createVerticalStrut(10), m_GBC);
      JPanel ttlPane = new JPanel();
      ttlPane.setLayout(new BoxLayout(ttlPane, BoxLayout.X_AXIS));

      JLabel ttlLab = new JLabel("Select time for payee to pick up this payment: ");
      ttlLab.setLabelFor(m_TTLdays);
      ttlPane.add(ttlLab);
      ttlPane.add(m_TTLdays);
      JLabel dayLab = new JLabel(" days.");
      ttlPane.add(dayLab);

      if ( useWeb )
        m_GBC.fill = GridBagConstraints.NONE;

      pmtForm.add(ttlPane, m_GBC);
      pmtForm.add(Box.createVerticalStrut(10), m_GBC);

      // For an order, both row arrays are replaced by one row per order entry. Entries with empty
      // values are skipped, so trailing rows stay blank, and names are XML-escaped.
      // resetForNextPayment clears only their text, so later payments keep these arrays.
      int numBagFields = M_RegBagFields;
      Hashtable<String,String> orderBaggage = null;
      if ( useWeb )
      {
        orderBaggage = m_SelectedSiteMsg.getOrderData();
        numBagFields = orderBaggage.size();

        m_BaggageFields = new JTextField[numBagFields];
        m_BaggageValues = new JTextField[numBagFields];

        for (int iii = 0; iii < numBagFields; iii++)
        {
          m_BaggageFields[iii] = new JTextField(10);
          m_BaggageFields[iii].setToolTipText("enter a field name here");
          m_BaggageValues[iii] = new JTextField(25);
          m_BaggageValues[iii].setToolTipText("<html>enter the corresponding value here<br/>" +
                                              "(max " + M_MaxBagLen + " chars)</html>");
        }

        idx = 0;
        for (String bagFld : orderBaggage.keySet())
        {
          String webValue = orderBaggage.get(bagFld);
          if ( webValue.isEmpty() )  continue;

          m_BaggageFields[idx].setText(StringUtils.escapeForXML(bagFld));
          m_BaggageFields[idx].setEditable(false);
          m_BaggageFields[idx].setToolTipText("this field comes from your website order");

          m_BaggageValues[idx].setText(webValue);
          m_BaggageValues[idx].setEditable(false);
          m_BaggageValues[idx].setToolTipText("this value comes from your website order");
          ++idx;
        }
      }

      // buildMessagePane lays out the rows or the message area according to m_Advanced.
      pmtForm.add(m_ExpandButton, m_GBC);
      buildMessagePane();
      pmtForm.add(m_MessagePane, m_GBC);

    }  // end of phase 1 forming
    else if ( m_Phase == 2 )
    {
      // set voucher count and correct color
      voucherSelectChanged();

      // Before this panel is built, voucherSelectChanged runs after Confirm was disabled in the
      // button bar, so it re-enables Confirm when the current selection covers the amount.
      JPanel sumPane = new JPanel(new GridBagLayout());
      sumPane.setBorder(m_InsetBorder);
      sumPane.setPreferredSize(new Dimension(490, 235));

      m_GBC.anchor = GridBagConstraints.NORTHWEST;
      m_GBC.fill = GridBagConstraints.NONE;
      m_GBC.gridwidth = GridBagConstraints.REMAINDER;

      // top filler
      sumPane.add(Box.createVerticalGlue(), m_GBC);
      sumPane.add(Box.createVerticalStrut(20), m_GBC);

      // add payee
      String payee = m_PaymentPayee.getText();
      JLabel pLab = new JLabel("Payment to");
      pLab.setFont(m_ParentHome.M_LabelFont);
      // RELATIVE followed by REMAINDER puts a label and its value side by side on one grid row.
      m_GBC.gridwidth = GridBagConstraints.RELATIVE;
      sumPane.add(pLab, m_GBC);

      // add pick up time
      String pickupDays = "  (Pickup " + m_TTLdays.getSelectedItem() +
                          " days)";
      JLabel payeeLab = new JLabel("  :  " + payee + pickupDays, JLabel.TRAILING);
      payeeLab.setFont(m_ParentHome.M_DataFont);
      m_GBC.gridwidth = GridBagConstraints.REMAINDER;
      sumPane.add(payeeLab, m_GBC);
      sumPane.add(Box.createVerticalStrut(5), m_GBC);

      // add payment amount
      JLabel amtLab = new JLabel("Payment amount");
      amtLab.setFont(m_ParentHome.M_LabelFont);
      m_GBC.gridwidth = GridBagConstraints.RELATIVE;
      m_GBC.weightx = 0.0;
      sumPane.add(amtLab, m_GBC);

      double amt = 0.0;
      Number enteredAmt = null;
      try
      {
        // Parses the asset amount from the label and the entered amount from the field. A parse
        // failure shows the entered amount as 0.
        Number pmtAmt = M_AmtFormatter.parse(m_PaymentAmount.getText());
        amt = pmtAmt.doubleValue();
        enteredAmt = M_AmtFormatter.parse(m_ValueEntry.getText());
      }
      catch (ParseException pe)
      {
        enteredAmt = new Double(0.0);
        Log.error("Amount parse error", pe);
      }

      df.setMaximumFractionDigits(4);
      df.setMinimumFractionDigits(0);
      df.setGroupingUsed(false);

      // Units come from the first selected voucher.
      ArrayList<XMLVoucher> pmtVouchers = vtm.getSelectedVouchers();
      XMLVoucher first = pmtVouchers.get(0);
      String dispUnits = XMLVoucher.getDisplayUnits(first.getAsset());
      // Shows the asset amount with up to 4 decimals and then the entered currency with exactly 2,
      // e.g. " = 2.5 g" and "( 100.00 USD )".
      JLabel gauLab = new JLabel(" = " + df.format(amt) + " " + dispUnits + "  ");
      gauLab.setFont(m_ParentHome.M_DataFont);

      df.setMaximumFractionDigits(2);
      df.setMinimumFractionDigits(2);

      JLabel fiatLab = new JLabel("( " + df.format(enteredAmt.doubleValue()) + " " +
                                         m_FiatSelection.getSelectedItem()+
                                  " )");
    fiatLab.setFont(m_ParentHome.M_DataItalFont);

      JPanel amtPane = new JPanel(new GridLayout(1, 2));
      amtPane.setBorder(null);
      amtPane.add(gauLab);
      amtPane.add(fiatLab);

      m_GBC.gridwidth = GridBagConstraints.REMAINDER;
      m_GBC.weightx = 1.0;
      sumPane.add(amtPane, m_GBC);

      // add explanation of automatic voucher selection
      sumPane.add(Box.createVerticalStrut(15), m_GBC);
      JLabel mselLab = new JLabel("Vouchers have been selected automatically. ");
      mselLab.setFont(m_ParentHome.M_LabelFont);
      JPanel selPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
      selPane.setBorder(null);
      selPane.add(mselLab);

      // Manual selection is offered only in phase 2.
      m_SelectButton.setEnabled(true);
      selPane.add(m_SelectButton);
      sumPane.add(selPane, m_GBC);

      // add baggage field list
      m_GBC.weightx = 0.0;
      sumPane.add(Box.createVerticalStrut(5), m_GBC);
      JLabel msgLab = new JLabel("Message:");
      msgLab.setFont(m_ParentHome.M_LabelFont);
      sumPane.add(msgLab, m_GBC);

      sumPane.add(Box.createVerticalStrut(5), m_GBC);

      // Advanced mode lists each collected field with its value; message mode shows the single
      // message in a read-only wrapped area.
      if ( m_Advanced )
      {
        if ( m_BagFields.isEmpty() == false )
        {
          for (String fld : m_BagFields.keySet())
          {
            // Drops the "B" that Continue prefixed to every advanced field name.
            String fldNm = fld.substring(1);  // strip 'B'
            JLabel fldLab = new JLabel(fldNm);
            fldLab.setFont(m_ParentHome.M_DataFont);
            m_GBC.gridwidth = GridBagConstraints.RELATIVE;
            m_GBC.fill = GridBagConstraints.NONE;
            sumPane.add(fldLab, m_GBC);
            String bagVal = m_BagFields.get(fld);
            JLabel valLab = new JLabel(bagVal);
            valLab.setFont(m_ParentHome.M_DataFont);

            // see if need to add tooltip
            if ( bagVal.length() > 35 )
            {
              // Values over 35 characters also get an HTML tooltip in a 200-pixel table, so the
              // full text can be read.
              StringBuilder tipTxt = new StringBuilder(256);
              tipTxt.append("<html><table border=\"0\" width=\"200\">");
              tipTxt.append("<tr><td>" + bagVal + "</td></tr>");
              tipTxt.append("</table></html>");
              valLab.setToolTipText(tipTxt.toString());
            }

            // commit field/value labels
            m_GBC.gridwidth = GridBagConstraints.REMAINDER;
            m_GBC.fill = GridBagConstraints.HORIZONTAL;
            sumPane.add(valLab, m_GBC);
            sumPane.add(Box.createVerticalStrut(5), m_GBC);

          }  // end of populating baggage section
        }

      }
      else    // show the single message from the reg mode
      {
        JTextArea msg = new JTextArea(1, 70);
        msg.setEditable(false);
        msg.setLineWrap(true);
        msg.setWrapStyleWord(true);
        msg.setFont(m_ParentHome.M_DataFont);
        msg.setBorder(null);
        msg.setBackground(m_Plugin.m_LabelBackColor);
        msg.setFocusable(false);

        // Shows the value stored under "Message" by Continue in non-advanced mode.
        msg.setText( m_BagFields.get("Message") );
        m_GBC.fill = GridBagConstraints.HORIZONTAL;
        sumPane.add(msg, m_GBC);
      }

      // add selected voucher similar to concentrated wallet summary
      m_GBC.fill = GridBagConstraints.NONE;
      sumPane.add(Box.createVerticalStrut(10), m_GBC);
      JLabel selLab = new JLabel("Vouchers selected   =");
      selLab.setFont(m_ParentHome.M_LabelFont);
      selLab.setBorder(new EmptyBorder(4,0,4,8));
      m_GBC.gridwidth = GridBagConstraints.RELATIVE;
      sumPane.add(selLab, m_GBC);
      m_GBC.gridwidth = GridBagConstraints.REMAINDER;
      // This label is the one the Confirm action parses for the selected total.
      sumPane.add(m_TotalVoucherValue, m_GBC);
      sumPane.add(Box.createVerticalStrut(20), m_GBC);

      pmtForm.add(sumPane, m_GBC);
    }

    // bottom filler
    pmtForm.add(Box.createVerticalGlue(), m_GBC);


    // present the configured work area
    m_WorkArea.setBorder(null);
    m_WorkArea.setViewportView(pmtForm);
    m_Plugin.setDefaultStatusBar();

  }




  /************************************  Descriptor  ***********************************\
  *                                                                                     *
  *                         Build up the advanced field / value edit pane               *
  *                                                                                     *
 \************************************  Descriptor  ***********************************/

  private void buildMessagePane()
  {
    // Uses its own constraints object, so it leaves the shared m_GBC that prepDisplay relies on
    // unchanged.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.NONE;

    m_MessagePane.removeAll();
    Color labColor = UIManager.getColor("standardGray");

    // Message mode shows a label row with the character counter above the scrollable message area.
    if ( m_Advanced == false )
    {
      JPanel labelPane = new JPanel();
      labelPane.setLayout(new BoxLayout(labelPane, BoxLayout.X_AXIS));

      JLabel msgLab = new JLabel("Message");
      msgLab.setForeground(labColor);
      labelPane.add(msgLab);
      labelPane.add(Box.createHorizontalStrut(30));

      labelPane.add(m_CharCount);

      labelPane.add(Box.createHorizontalStrut(175));

      gbc.gridheight = 3;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      m_MessagePane.add(labelPane, gbc);

      JScrollPane msgScroll = new JScrollPane(m_MessageField);
      m_MessagePane.add(msgScroll, gbc);
    }
    else    // if advanced field editing then place label above
    {
      // Advanced mode shows a "Field"/"Value" header and then one row per entry of the current
      // arrays. That is five rows, or one per order entry after a website order.
      int numBags = m_BaggageFields.length;
      gbc.gridheight = numBags + 2;

      JLabel fldLab = new JLabel("Field");
      fldLab.setForeground(labColor);
      gbc.gridwidth = GridBagConstraints.RELATIVE;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0.0;
      m_MessagePane.add(fldLab, gbc);

      JLabel valLab = new JLabel("Value");
      valLab.setForeground(labColor);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 1.0;
      m_MessagePane.add(valLab, gbc);

      for (int iii = 0; iii < numBags; iii++)
      {
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbc.weightx = 0.0;
        m_MessagePane.add(m_BaggageFields[iii], gbc);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        m_MessagePane.add(m_BaggageValues[iii], gbc);
      }
    }

    // A trailing strut gives the pane a minimum width.
    m_MessagePane.add(Box.createHorizontalStrut(100), gbc);
  }



  /* *************************************  Descriptor  ***********************************\
  *                                                                                      *
  *         Called when the Voucher selection changes to update the value count          *
  *                                    and text color                                    *
  *                                                                                      *
 \* *************************************  Descriptor  ***********************************/

  public void voucherSelectChanged()
  {
    // Refreshes the total label and the Confirm button for the current selection.
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();

    // Runs only for a non-empty selection in multi-select mode; otherwise the label and the button
    // keep their previous state.
    if ( selVouchers.isEmpty() == false &&
         vtm.getSelectMode() == VoucherTableModel.M_SelectMulti    )
    {
      double tot = 0.0;
      String units = "";

      for (XMLVoucher vouch : selVouchers)
      {
        // The total is the sum of each voucher's NPV, in the display units of the first voucher.
        tot += vouch.getNPV();
        if (units.isEmpty())  units = XMLVoucher.getDisplayUnits(vouch.getAsset());
      }

      // An unparsable amount label leaves amt at 0, so any selection then counts as enough.
      Number pmtAmt = null;
      double amt = 0.0;
      try
      {
        pmtAmt = M_AmtFormatter.parse(m_PaymentAmount.getText());
        amt = pmtAmt.doubleValue();
      }
      catch (ParseException pe)
      {
        // just keep going with zeroes
      }

      // A covering total shows black and enables Confirm; a short one shows red and disables it.
      if ( tot >= amt )
      {
        m_TotalVoucherValue.setForeground(Color.BLACK);
        m_SubmitButton.setEnabled(true);
        m_SubmitButton.setToolTipText("Click here to submit your payment");
      }
      else
      {
        m_TotalVoucherValue.setForeground(Color.RED);
        m_SubmitButton.setEnabled(false);
        m_SubmitButton.setToolTipText("Select voucher(s) to cover payment");
      }

      // Always formatted with exactly 4 decimals and grouping by 3, e.g. 3 becomes "3.0000".
      // Confirm parses the part before " [".
      DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
      df.setMaximumFractionDigits(4);
      df.setMinimumFractionDigits(4);
      df.setGroupingSize(3);
      String valText = "";

      // A total above the payment is marked as including change. For example, 3.0 selected for a
      // 2.5 payment reads "3.0000 [g] (includes change)".
      if ( tot > amt )
           valText = df.format(tot) + " [" + units + "] (includes change)";
      else valText = df.format(tot) + " [" + units + "]";

      m_TotalVoucherValue.setText(valText);
    }
  }


  /************************************  Descriptor  ***********************************\
  *                                                                                     *
  *        Client asks server to make payment by packaging up payment document and      *
  *        payment vouchers.  Payment document is already signed and encrypted to VP,   *
  *        vouchers travel in the voucher request.  The reply (or a timeout error)      *
  *        is handed to the OFS listener.                                               *
  *                                                                                     *
 \************************************  Descriptor  ***********************************/

  private void sendMakePayment(String payDetails, VoucherRequest vReq)
  {
    // Returns silently on empty details or a request that is not initialised.
    if ( payDetails == null || payDetails.isEmpty() ||
         vReq == null || vReq.isInit() == false       )
    {
      return;
    }

    VsState state = m_Plugin.getVsState();
    if ( state.isLoggedIn() == false )
    {
      Log.error("Cannot send payments while not logged in!");
      showError("cannot send payment", "not logged in", "log in first");
      return;
    }

    // send make payment message
    m_ParentHome.setCursor(M_WaitCursor);
    // The wait cursor is shown and the buttons disabled while this thread blocks for the reply
    // below.
    setButtonState(false);

    XMPPConnection conn = m_Plugin.getOFSConnection();
    OFSMessage pmt = new OFSMessage();
    pmt.setType(IQ.Type.SET);
    pmt.setFrom(conn.getUser());
    pmt.setTo(conn.getHost());
    // The packet ID is unique per state counter, and the reply collector filters on it.
    pmt.setPacketID("pmt_" + state.getNextOFSid());
    pmt.setOpcode("REQ_send_payment");
    pmt.setVoucher_publisher(m_Plugin.getLoginSecrets().getPublisher());
    pmt.setPayDetails(payDetails);
    pmt.setVouchReq(vReq);

    // The collector is created before sending, so a reply that arrives quickly is not missed.
    PacketIDFilter pFilter = new PacketIDFilter(pmt.getPacketID());
    PacketCollector repColl = conn.createPacketCollector(pFilter);
    conn.sendPacket(pmt);
    state.setLastActivity(pmt);

    // collect the reply and process it
    OFSMessage rep = (OFSMessage) (repColl.nextResult(m_Plugin.getTimeout()));
    // The collector is cancelled as soon as a reply or a timeout ends the wait.
    repColl.cancel();
    m_ParentHome.setCursor(null);

    setButtonState(true);
    // On timeout, a local error reply with code 504 and the opcode processPaymentReply checks is
    // built, so a timeout takes the same path as a server timeout.
    if ( rep == null )
    {
      rep = new OFSMessage();
      rep.setOpcode("REP_payment_sent");
      rep.setFrom(pmt.getTo());
      rep.setTo(pmt.getFrom());
      rep.setPacketID(pmt.getPacketID());
      rep.setType(IQ.Type.ERROR);
      rep.setErrcode(504);
      rep.setErrmsg("timed out");
    }

    // Real or synthesised, the reply is passed to the OFS listener for handling.
    m_Plugin.getOFSListener().processPacket(rep);
  }





/*****************************************  Descriptor  **************************************\
*                                                                                             *
*                      Client has an XMPP response to the make payment                        *
*                      message.  Put up success/error messages, reset tab for next            *
*                      payment, and cause the voucher and token display to update by          *
*                      requesting new folder index.                                           *
*                                                                                             *
\*****************************************  Descriptor  **************************************/

  public void processPaymentReply (OFSMessage pmtRep)
  {
    // Ignores null replies and any opcode other than REP_payment_sent, compared without regard to
    // case.
    if (  pmtRep == null ||
          pmtRep.getOpcode().equalsIgnoreCase("REP_payment_sent") == false   )
    {
      Log.error("Bad payment reply received");
      return;
    }

    // The committed vouchers are the ones Confirm committed for this payment.
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    ArrayList<XMLVoucher> usedVouchers = vtm.getCommittedVouchers();
    TokenTableModel ttm = m_ParentHome.getTokenModel();
    int code;

    // On error, tokens and vouchers are returned and the form is left as it was, so the user can
    // retry. 500, 503 and 504 also set m_NeedTokenSync, since the server may have used tokens
    // anyway.
    if ( pmtRep.getType() == IQ.Type.ERROR )
    {
      // return tokens and vouchers
      code = pmtRep.getErrcode();
      // Uncommitted before clearing, so the tokens can be reserved again.
      ttm.uncommitTokens(m_PaymentTokens);
      m_PaymentTokens.clear();
      vtm.uncommitVouchers(usedVouchers);

      switch(code)
      {
        case 500:
           showError("internal error processing payment",
                     "code " + code +  ": " + pmtRep.getErrmsg(),
                     "Wait a few minutes, then look in Housekeeping " +
                     "(Refresh) for a confirmation.\n" +
                     "If none found, try again. If having token problems, " +
                     "relog into your safe first." );
           m_NeedTokenSync = true;
        break;

        case 503:
        case 504:
           showError("timeout processing payment",
                     "code " + code +  ": " + pmtRep.getErrmsg(),
                     "wait a few minutes, then look in Housekeeping " +
                     "(Refresh) for a confirmation");
           m_NeedTokenSync = true;
        break;

        default:
           showError("error processing payment",
                     "code " + code +  ": " + pmtRep.getErrmsg(),
                     "wait a few minutes and try again");
      }

      return;
    }

    // packet type is not an XMPP error
    ttm.spendTokens(m_PaymentTokens);
    // On success, tokens and vouchers are spent and the form is reset. The button bar is emptied
    // until prepDisplay runs again.
    m_PaymentTokens.clear();
    m_ParentHome.spendVouchers(usedVouchers);
    resetForNextPayment();
    m_ButtonPane.removeAll();

    // syncPending means the payment went through but the folder updates were queued, so only a
    // warning is shown. Otherwise a DHT refresh resynchronises vouchers and tokens.
    if ( pmtRep.syncPending() )
    {
      // warn that the folder updates were queued
      showError("warning: payment succeeded but folder updates were queued",
                "internal server timeout",
                "wait a few minutes and click Refresh to complete your payment");
    }
    else
    {
      // got a clean response
      m_ParentHome.setCursor(M_WaitCursor);

      TabManager tabM = m_Plugin.getTabManager();
      HousekeepingPane hkp = tabM.getHousekeepingPane();
      hkp.refreshDHT(true); // forces resynch of vouchers and tokens
    }
  }  // end of processPaymentReply()




  /************************************  Descriptor  ***********************************\
  *                                                                                     *
  *                             give the baggage cache to requestor                     *
  *                                                                                     *
 \************************************  Descriptor  ***********************************/

  public Hashtable<String,String> getPaymentBaggage()
  { return m_PaymentBaggage; }




  /************************************  Descriptor  ***********************************\
  *                                                                                     *
  *                     capture the value currency type change and the payee selection  *
  *                                                                                     *
 \************************************  Descriptor  ***********************************/

  public void actionPerformed(ActionEvent ae)
  {
    // Dispatches on the event source. Issuer changes go to WorkPane; a currency change recomputes
    // the amount; a payee choice is copied into the hidden payee field, whose listener updates
    // m_HavePayee; Enter in a text field moves the focus.
    Object src = ae.getSource();

    if ( src == m_IssuerSel )
    {
      super.actionPerformed(ae);     // send off to the parent class
      return;
    }
    else if ( src == m_FiatSelection )
    {
      updateGAUdisplay(true);
    }
    else if ( src == m_PrevPayeeSelect )
    {
      String payee = (String) m_PrevPayeeSelect.getSelectedItem();
      // setText fires the payee listener, which refreshes the Continue button.
      m_PaymentPayee.setText(payee);
    }
    else if ( src instanceof JTextField )
    {
      JTextField input = (JTextField)src;
      input.transferFocus();
    }
    else
    {
      Log.error("Unexpected source for combo box action");
    }
  }



  /************************************  Descriptor  ***********************************\
  *                                                                                     *
  *                            update GAU field due to pmt amount                       *
  * or fiat currency code change                                                        *
  *                                                                                     *
 \************************************  Descriptor  ***********************************/

  private void updateGAUdisplay(boolean amtChanged)
  {
    // With amtChanged true, the entered value is converted into asset units. A payee change passes
    // false and only reaches the button checks below.
    if ( amtChanged )
    {
      // extract current asset price
      String selectedCurr = (String) m_FiatSelection.getSelectedItem();
      AssetPriceCache apc = m_Plugin.getPricingModule();

      double ratio = 1.0;
      String dispUnits = XMLVoucher.getDisplayUnits(m_VoucherAssetType);
      // The ratio is the price for the display units in the selected currency. With no price, the
      // ratio stays 1 and the entered value counts as asset units.
      Double price = apc.getRelativePrice(dispUnits, selectedCurr);
      if ( price != null ) ratio = price.doubleValue();

      String enteredVal = m_ValueEntry.getText();
      double amt = 0.0;
      // An empty entry counts as 0. An unparsable one is logged and the method returns with the
      // label and button unchanged.
      if ( enteredVal.isEmpty() == false )
      {
        try
        {
          Number val = M_AmtFormatter.parse(enteredVal);
          amt = val.doubleValue();
        }
        catch (ParseException pe)
        {
          Log.error("Could not parse pmt amount value", pe);
          return;
        }
      }

      // For example, 100 entered at a price of 40 gives baseAmt 2.5.
      double baseAmt = amt / ratio;
      // The minimum is 0.01 for EUV and USV asset types and 0.0001 for all others.
      double minimum = 0.0001;
      if ( m_VoucherAssetType.equals("EUV") || m_VoucherAssetType.equals("USV") )
        minimum = 0.01;

      if ( baseAmt < minimum && amtChanged )
      {
        m_ContButton.setEnabled(false);
        m_ContButton.setToolTipText("Enter a payment amount more than " + 
                                    minimum + " " + dispUnits);
      }

      DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
      df.setMaximumFractionDigits(4);
      df.setMinimumFractionDigits(4);
      df.setGroupingUsed(false);
      // Always written with exactly 4 decimals and no grouping, so 2.5 shows as "2.5000".
      m_PaymentAmount.setText(df.format(baseAmt));
    }

    // double check that all fields are set for continue
    String curAmtTxt = m_PaymentAmount.getText();
    // Continue is enabled only with a payee and a label other than empty or the literal zero
    // forms; the tooltip names what is still missing.
    if ( curAmtTxt.isEmpty() ||
         curAmtTxt.equals("0.00") ||   // leave in either case
         curAmtTxt.equals("0,00") ||   // French decimal
         curAmtTxt.equals("0")      )
    {
      if ( m_HavePayee )
      {
        m_ContButton.setToolTipText("Enter an amount for your payment");
        m_ContButton.setEnabled(false);
      }
      else
      {
        m_ContButton.setToolTipText("Enter a payee and a payment amount");
        m_ContButton.setEnabled(false);
      }
    }
    else
    {
      if ( m_HavePayee )
      {
        m_ContButton.setToolTipText("Click here to continue payment");
        m_ContButton.setEnabled(true);
      }
      else
      {
        m_ContButton.setToolTipText("Enter a payee for your payment");
        m_ContButton.setEnabled(false);
      }
    }
  }




  /************************************  Descriptor  ***********************************\
  *                                                                                     *
  *                            get list of previous payees                              *
  *                                                                                     *
 \************************************  Descriptor  ***********************************/

  private Object[] getPreviousPayees()
  {
    // Builds the payee picklist from downloaded receipts, or returns null when there are none.
    TabManager tm = m_Plugin.getTabManager();
    HousekeepingPane hkp = tm.getHousekeepingPane();
    ReceiptTableModel rtm = hkp.getReceiptModel();

    if ( rtm.getRowCount() == 0 )  return null;

    VsSecrets sekrits = m_Plugin.getLoginSecrets();
    String vp = sekrits.getPublisher();
    // The suffix runs from the last '@' of the publisher, and the same cut is made in each payee.
    // Receipts whose payee is the user's own account are skipped.
    int atIdx = vp.lastIndexOf('@');
    vp = vp.substring(atIdx);

    Hashtable<XMLReceipt,String> receipts = rtm.getReceiptList();
    // A TreeSet removes duplicates and sorts the list: two receipts to "abc-1@host" give one
    // "abc-1".
    TreeSet<String> payees = new TreeSet<>();

    for (XMLReceipt receipt : receipts.keySet())
    {
      String payeeVS = receipt.getPayee();

      // keep all payee accounts except original payer
      if ( payeeVS.equals(sekrits.getVSnumber()) == false )
      {
        // chop off the publisher suffix
        int vpIdx = payeeVS.indexOf(vp);
        payeeVS = payeeVS.substring(0, vpIdx);
        payees.add(payeeVS);
      }
    }

    // null when every receipt was paid to the user's own account; prepDisplay then shows an empty
    // combo.
    if ( payees.isEmpty() )  return null;
    else                     return payees.toArray();
  }


  /************************************  Descriptor  ***********************************\
  *                                                                                     *
  *                                  reset fields after payment attempt(s)              *
  *                                                                                     *
 \************************************  Descriptor  ***********************************/

  private void resetForNextPayment()
  {
    // Puts the form back to phase 1 with non-advanced mode and empty fields, ready for the next
    // payment.
    m_Phase = 1;
    m_Advanced = false;

    // reset the payment amount and show proper units for amount
    m_ValueEntry.getDocument().removeDocumentListener(m_PaymentListener);
    // The amount and payee texts are reset with their listeners detached, so no validation or
    // queued correction runs.
    m_ValueEntry.setText("0");
    m_ValueEntry.getDocument().addDocumentListener(m_PaymentListener);
    m_ValueEntry.setToolTipText("Enter a positive decimal number");

    // Unlocks the currency combo, if built, after a website order locked it.
    if ( m_FiatSelection != null )
    {
      m_FiatSelection.setToolTipText("Select desired currency code");
      m_FiatSelection.setEnabled(true);
    }

    // clear the message and baggage fields
    m_MessageField.setText("");
    // Clears the text of whichever row arrays are current, whether the default five rows or an
    // order's rows.
    for (int iii = 0; iii < m_BaggageFields.length; iii++)
       m_BaggageFields[iii].setText("");
    for (int jjj = 0; jjj < m_BaggageValues.length; jjj++)
       m_BaggageValues[jjj].setText("");

    m_PaymentAmount.setText("");
    m_BagFields.clear();
    if ( m_WebDecodeKey != null )  m_WebDecodeKey.setText("");
    m_TotalVoucherValue.setText("");

    m_PaymentPayee.getDocument().removeDocumentListener(m_PayeeListener);
    m_PaymentPayee.setText("");
    m_PaymentPayee.getDocument().addDocumentListener(m_PayeeListener);

    // A decoded order is removed from the pending list once paid or aborted, and the combo is
    // dropped so prepDisplay rebuilds it from the orders that remain.
    if ( m_SelectedSiteMsg != null  &&  m_SelectedSiteMsg.isDecoded() )
    {
      // remove decoded message from list
      m_SiteMessages.remove(m_SelectedSiteMsg);
      m_SelectedSiteMsg = null;
    }

    if ( m_WebsiteMessages != null )
    {
      m_WebsiteMessages.removeAllItems();
      m_WebsiteMessages = null;
    }
  }


  /************************************  Descriptor  ***********************************\
  *                                                                                     *
  *                      queue text changes to avoid triggering infinite loop           *
  *                                                                                     *
 \************************************  Descriptor  ***********************************/

  private void queueTextMod(JTextComponent txtComp, String newText)
  {
    // Null arguments are ignored.
    if ( txtComp == null )  return;
    if ( newText == null )  return;
    // Only one correction can be pending; a request made while one waits is dropped.
    if ( m_DoingUndo )      return; // already working on one

    TextComponentMod modifier = new TextComponentMod(txtComp, newText);
    m_DoingUndo = true;
    // invokeLater defers the rewrite until the current document notification has returned, since
    // Swing throws an exception when a document is changed from inside its own listener.
    SwingUtilities.invokeLater( modifier );  // don't call modifier.run() directly!
  }

}
