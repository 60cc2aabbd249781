/*
 * Runs a Swing wizard that creates a voucher safe login, or a successor safe, by exchanging
 * OFSMessage requests over the plugin's XMPP connection. Step one takes a name prefix and a
 * publisher and sends REQ_select_publisher, or sends REQ_create_safe when no publisher list is
 * held. Step two generates a key pair on a background thread and sends REQ_init_key. Step three
 * verifies the returned certificate, loads the decrypted capabilities into the login secrets and
 * collects a PIN, phrases and recovery answers for REQ_init_safe. Step four shows the outcome.
 * Server replies arrive through the set methods, which the initPhase methods then read.
 */
package org.renritro.spark.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetSocketAddress;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.EncodingUtils;
import org.renritro.spark.OFSMessage;
import org.renritro.spark.SafeClient;
import org.renritro.spark.VsSecrets;
import org.renritro.spark.VsState;

/**
 * Acts as the ActionListener for the input fields and the publisher combo box, so pressing Enter
 * in one of them moves focus onward; the submit buttons run their own Action objects instead.
 */
public final class NewSafePane extends JPanel implements ActionListener
{
  // VS prefix length limits
  public static final int M_Prefix_Min = 3;
  /**
   * Prefix length bounds, inclusive, so 3 to 24 characters; they are checked while typing in
   * SafeDocumentListener and again by the Continue action.
   */
  public static final int M_Prefix_Max = 24;
  // long-phrase/passphrase length limits
  public static final int M_Longphrase_Min = 8;
  /**
   * Long-phrase bounds, inclusive. LongDocumentListener refuses a sixteenth character,
   * setLongPhrase rejects lengths outside 8 to 15, and updateSubmitButtonState enables Create only
   * inside that range.
   */
  public static final int M_Longphrase_Max = 15;
  public static final int M_Passphrase_Min = 8;
  /**
   * Passphrase bounds, inclusive. PhraseDocumentListener refuses a twenty-fifth character, and
   * both setPassphrase and updateSubmitButtonState require 8 to 24.
   */
  public static final int M_Passphrase_Max = 24;

  private final Font M_PromptFont;
  private SafeClient m_Plugin;
  /**
   * Last PIN accepted by setPIN; it starts empty, is hashed in sendInitSafe and is shown on the
   * confirmation page.
   */
  private String m_PIN;
  /**
   * Passphrase bytes from setPassphrase. They are passed to the secret details encryption, written
   * into the recovery details and mixed into the DHT hash, and finalize overwrites them with
   * zeros.
   */
  private byte[] m_Passphrase;
  /**
   * Long-phrase characters stored by setLongPhrase. sendInitSafe places them unencrypted inside
   * the details text, which is then encrypted as a whole to the VP key, and mixes them into the
   * login index; finalize blanks them with spaces.
   */
  private char[] m_LongPhrase;
  /**
   * Publisher names for display, each cut to begin at its first '@'; setPubList builds this list
   * and it feeds the combo box.
   */
  private ArrayList<String> m_PubList;
  /**
   * Full publisher names as received, kept so that the Continue action can map a displayed suffix
   * back to the full name.
   */
  private List<String> m_AllPublishers;
  private JComboBox m_PubSelect;
  private JTextField m_VSprefix;
  /**
   * REP_key_params reply that supplies the algorithm and key size for KeygenTask; initPhase2 does
   * nothing while this is null.
   */
  private OFSMessage m_KeySpecs;
  private JProgressBar m_KeyProgress;
  /**
   * REP_safe_data reply holding the signed certificate, the encrypted capability blob, the key
   * server, the PIN length and five recovery questions, read by initPhase3, setPIN and initPhase4.
   */
  private OFSMessage m_SafeData;
  private String m_CapsBlob;
  private String m_TitlebarText;
  private JTextField m_PINUI, m_PINUIConf;
  /**
   * Digit count the server requires for the PIN. initPhase3 copies it from the safe data and uses
   * it to size the PIN fields, and the PIN listener and button check use it to bound their
   * contents.
   */
  private short m_PINLength;
  private JTextField m_LPhUI, m_LPhUIConf;
  private JTextField m_PPhUI, m_PPhUIConf;
  private JTextField m_Answer1UI, m_Answer2UI, m_Answer3UI, m_Answer4UI, m_Answer5UI;
  private JButton m_SubmitButton;
  /**
   * Continue action for the first page and Create action for the form page; setPhase3Action
   * rebuilds the latter each time initPhase3 gets that far.
   */
  private Action m_Phase1Submit, m_Phase2Submit;
  private JScrollPane m_ScrollPane;
  /**
   * REP_safe_init reply; initPhase4 reads its IQ type to choose between the error page and the
   * confirmation page.
   */
  private OFSMessage m_SafeInitRep;
  /**
   * m_IsSuccessor selects the titles and where Abort and Acknowledged lead. m_FirstPage selects
   * which checks updateSubmitButtonState makes. m_HavePrefix records that an insert left the
   * prefix length in range.
   */
  private boolean m_IsSuccessor, m_FirstPage, m_HavePrefix;
  private SafeDocumentListener m_PrefixListener;
  /**
   * Set by queueTextMod while a corrective setText is pending and cleared by TextComponentMod.
   * While it is true, the prefix, PIN, long-phrase and passphrase listeners ignore events,
   * including the ones the correction itself fires.
   */
  private boolean m_DoingUndo;
  /**
   * A single listener instance shared by all five answer fields, which works because it reads only
   * the length of the event's document.
   */
  private AnswerDocumentListener m_AnswerListener;

  /**
   * Runs off the event thread, started by initPhase2, so key generation does not block the window.
   * On success it stores the pair in the login secrets and sends REQ_init_key; on failure it logs,
   * reports an error and ends without sending anything.
   */
  class KeygenTask implements Runnable
  // background thread object to generate key pair
  {
    @Override
    public void run()
    {
      KeyPairGenerator kpg = null;

      try
      {
        // getInstance throws for an unknown algorithm name, and initialize throws
        // InvalidParameterException for a size the generator does not support; both abort before
        // any key is made.
        kpg = KeyPairGenerator.getInstance(m_KeySpecs.getAlgorithm());
        kpg.initialize(m_KeySpecs.getMin_length());
      }
      catch (NoSuchAlgorithmException nsae)
      {
        Log.error("Bad key algorithm supplied", nsae);
        showError("cannot generate key pair", nsae.getMessage());
        return;  // no sense continue processing
      }
      catch (InvalidParameterException ipe)
      {
        Log.error("Invalid keysize supplied", ipe);
        showError("cannot generate key pair", ipe.getMessage());
        return;  // no sense continue processing
      }

      Log.debug("Generating keypair "+ m_KeySpecs.getAlgorithm()
                +" length "+ m_KeySpecs.getMin_length());
      // This is the slow step that the indeterminate progress bar shown by initPhase2 stands for.
      KeyPair kp = kpg.generateKeyPair();
      if (kp == null)
      {
        Log.error("Unable to generate specified key pair");
        showError("unable to generate specified key pair");
        m_ScrollPane.remove(m_KeyProgress);  // get rid of progress bar
        return;
      }

      // send key off to server to initialize
      m_Plugin.getLoginSecrets().setKeys(kp);
      // sendInitKey reads the public key back from the login secrets, so setKeys must run first.
      sendInitKey();
    }
  } // end of KeygenTask inner class

  /**
   * Checks the prefix field after each edit. When the text breaks a rule, it queues a corrective
   * setText that removes just the inserted span; when the length is in range, it sets m_HavePrefix
   * and refreshes the button.
   */
  final class SafeDocumentListener implements DocumentListener
  // interface implementation for the safe number document
  {
    @Override
    public void insertUpdate(DocumentEvent de)
    // undo inserts of anything but lower case letters and digits,
    // a non-letter first char, or text beyond 24 characters
    {
      // Events fired by a pending corrective setText are skipped, so the correction is not itself
      // checked and undone.
      if (m_DoingUndo)
        return;

      Document doc = de.getDocument();
      int curLen = doc.getLength();
      String curTxt = "";
      try { curTxt = doc.getText(0, curLen); }
      catch (BadLocationException ble) { return; }
      boolean needUndo = false;

      // With one character only the letter test applies. From the second character on, the whole
      // text must consist of lower case ASCII letters and digits: inserting '-' into 'abc' gives
      // 'abc-', which differs from its stripped form, so the insert is undone.
      if (curLen == 1)  // inserting first character
      {
        if (!Character.isLetter(curTxt.charAt(0)))
          needUndo = true;
      }
      else  // normal alphanumeric insert or paste
      {
        String alteredPref = curTxt.replaceAll("[^a-z0-9]","");
        if (!curTxt.equals(alteredPref))
          needUndo = true;
      }
      // Length is checked separately, so an otherwise valid character typed as the twenty-fifth is
      // still refused.
      if (curLen > M_Prefix_Max)  // length limit reached, no further typing allowed
        needUndo = true;

      if (needUndo)
      {
        // Worked case: text 'ab' plus '#' typed at the end gives 'ab#' with offset 2 and event
        // length 1, so the new text is 'ab' + substring(3) = 'ab'. A paste is removed as one span
        // in the same way.
        int changeAt = de.getOffset();  // where insertion occurred
        String modTxt = curTxt.substring(0,changeAt)
          + curTxt.substring(changeAt+de.getLength());
        // The text cannot be changed here, because a Swing document may not be mutated from inside
        // its own listener notification, so the change is queued for the event thread.
        queueTextMod(m_VSprefix, modTxt);
      }
      else if ((curLen >= M_Prefix_Min) && (curLen <= M_Prefix_Max))
      {
        // just right
        m_HavePrefix = true;
        // An insert that leaves fewer than three characters leaves m_HavePrefix unchanged; only
        // removeUpdate clears it.
        updateSubmitButtonState();
      }
    }

    @Override
    public void removeUpdate(DocumentEvent de)
    {
      if (m_DoingUndo)
        return;

      Document doc = de.getDocument();
      int curLen = doc.getLength();
      // Deleting down to fewer than three characters clears the flag and disables Continue; a
      // deletion that stays in range leaves the flag as it was.
      if ((curLen < M_Prefix_Min) || (curLen > M_Prefix_Max))
      {
        m_HavePrefix = false;
        updateSubmitButtonState();
      }
    }

    @Override
    public void changedUpdate(DocumentEvent de)
    // unexpected, as changes are typed text
    { Log.debug("Got unexpected changedUpdate event from JTextField"); }
  } // end of SafeDocumentListener inner class

  /**
   * Guards one PIN field, either the entry or its confirmation; each instance is bound to the
   * field whose text parseValue reads.
   */
  final class PINDocumentListener implements DocumentListener
  // interface implementation for the PIN document
  // only allow integers of PIN length
  {
    JTextField m_TextUI;

    public PINDocumentListener(JTextField textField)
    { m_TextUI = textField; }

    @Override
    public void insertUpdate(DocumentEvent de)
    {
      if (m_DoingUndo)
        return;

      Document doc = de.getDocument();
      String curTxt = "";
      boolean needUndo = false;

      // An insert always leaves at least one character, so the check fails here only on content
      // Integer.parseInt refuses. '12a' throws and is undone, and so does text beyond int range,
      // such as eleven nines.
      if (!parseValue())
        needUndo = true;
      else 
      {
        int curLen = doc.getLength();
        // A PIN one digit longer than m_PINLength is refused: with a length of 4, a fifth digit is
        // removed.
        if (curLen > m_PINLength)  // length limit reached, no further typing allowed
          needUndo = true;
      }

      if (needUndo)
      {
        int changeAt = de.getOffset();  // where insertion occurred
        try
        {
          curTxt = doc.getText(0, doc.getLength());
          String modTxt = curTxt.substring(0,changeAt)
                          + curTxt.substring(changeAt+de.getLength());
          queueTextMod(m_TextUI, modTxt);
        }
        catch (BadLocationException ble)
        { Log.error("Cannot undo bad PIN edit", ble); }
      }
      else
        updateSubmitButtonState();
    }

    @Override
    public void removeUpdate(DocumentEvent de)
    {
      if (m_DoingUndo)
        return;

      // Any deletion can break the length or the match with the other field, so the button is
      // rechecked every time.
      updateSubmitButtonState();
    }

    @Override
    public void changedUpdate(DocumentEvent de)
    // unexpected, as changes are typed text
    { Log.debug("Got unexpected changedUpdate event from JTextField"); }

    /**
     * Returns true only for non-empty text that Integer.parseInt accepts once signs and the letter
     * l have been excluded; for example '0042' passes, while '+42' and '42L' fail.
     */
    private boolean parseValue()
    // ensures unsigned int
    {
      boolean ret = false;
      String pin = m_TextUI.getText();
      if (pin.isEmpty())
        return ret;

      // eliminate obvious non-integers
      if ((pin.indexOf('l') != -1) || (pin.indexOf('L') != -1))
        return ret;
      if (pin.startsWith("-") || pin.startsWith("+"))
        return ret;

      try
      {
        Integer.parseInt(pin);
        ret = true;
      }
      catch (NumberFormatException nfe)
      { ret = false; }  // not integer
      return ret;
    } // end of parseValue()
  } // end of PINDocumentListener inner class

  final class LongDocumentListener implements DocumentListener
  // interface implementation for the long-phrase document
  // only allow digits, lower, and caps
  // length is checked before btn is enabled
  // disallow already-entered string after 15 characters
  {
    JTextField m_TextUI;

    public LongDocumentListener(JTextField txtField)
    { m_TextUI = txtField; }

    @Override
    public void insertUpdate(DocumentEvent de)
    // strip out non-alphanumerics, disallow after 15 characters
    {
      if (m_DoingUndo)
        return;

      Document doc = de.getDocument();
      String curTxt = "";
      int curLen = doc.getLength();
      try { curTxt = doc.getText(0, curLen); }
      catch (BadLocationException ble) { return; }
      boolean needUndo = false;

      // Unlike the prefix, the long-phrase also allows upper case: 'Ab3' passes, while 'Ab 3' is
      // undone because stripping the space changes the text. An in-range length only refreshes the
      // button, and a length below the minimum changes nothing.
      String alteredLong = curTxt.replaceAll("[^a-zA-Z0-9]","");
      if (!curTxt.equals(alteredLong))
        needUndo = true;  // removed non-alphanumerics
      else if ((curLen >= M_Longphrase_Min) && (curLen <= M_Longphrase_Max))
        updateSubmitButtonState();  // update as sufficient chars entered
      else if (curLen > M_Longphrase_Max)
        needUndo = true;

      if (needUndo)
      {
        int changeAt = de.getOffset();  // where insertion occurred
        String modTxt = curTxt.substring(0,changeAt)
          + curTxt.substring(changeAt+de.getLength());
        queueTextMod(m_TextUI, modTxt);
      }
    }

    @Override
    public void removeUpdate(DocumentEvent de)
    {
      if (m_DoingUndo)
        return;

      // update submit button, as the count may have left its range
      updateSubmitButtonState();
    }

    @Override
    public void changedUpdate(DocumentEvent de)
    // unexpected, as changes are typed text
    { Log.debug("Got unexpected changedUpdate event from JTextField"); }
  } // end of LongDocumentListener inner class

  final class PhraseDocumentListener implements DocumentListener
  // interface implementation for the passphrase document
  {
    JTextField m_TextUI;

    public PhraseDocumentListener(JTextField txtField)
    { m_TextUI = txtField; }

    @Override
    public void insertUpdate(DocumentEvent de)
    // disallow already-entered string after 24 characters
    {
      if (m_DoingUndo)
        return;

      Document doc = de.getDocument();
      int curLen = doc.getLength();
      // Any characters are accepted and only length matters. A 25th character is removed, and an
      // insert that leaves fewer than 8 characters leaves the button untouched.
      if ((curLen >= M_Passphrase_Min) && (curLen <= M_Passphrase_Max))
        updateSubmitButtonState();  // update as sufficient chars entered
      else if (curLen > M_Passphrase_Max)
      {
        // remove character that caused this
        int changeAt = de.getOffset();  // where insertion occurred
        try
        {
          String curTxt = doc.getText(0, doc.getLength());
          String modTxt = curTxt.substring(0,changeAt)
                          + curTxt.substring(changeAt+de.getLength());
          queueTextMod(m_TextUI, modTxt);
        }
        catch (BadLocationException ble)
        { Log.error("Cannot undo bad passphrase edit", ble); }
      }
    }

    @Override
    public void removeUpdate(DocumentEvent de)
    {
      if (m_DoingUndo)
        return;

      updateSubmitButtonState();
    }

    @Override
    public void changedUpdate(DocumentEvent de)
    // unexpected, as changes are typed text
    { Log.debug("Got unexpected changedUpdate event from JTextField"); }
  } // end of PhraseDocumentListener inner class

  final class AnswerDocumentListener implements DocumentListener
  // interface implementation for the recovery answer documents
  {
    @Override
    public void insertUpdate(DocumentEvent de) 
    {
      // update button state if >0 characters exist
      Document doc = de.getDocument();
      int curLen = doc.getLength();
      // Every insert leaves at least one character, so every insert refreshes the button. A
      // removal refreshes it only when the field becomes empty, the one change that can turn an
      // answer from present to missing. Answers are never corrected, so there is no m_DoingUndo
      // test.
      if (curLen > 0)
        updateSubmitButtonState();
    }

    @Override
    public void removeUpdate(DocumentEvent de)
    {
      // update button state if no characters exist
      Document doc = de.getDocument();
      int curLen = doc.getLength();
      // An answer that shrinks but stays non-empty cannot change the button's state, so no refresh
      // is needed.
      if (curLen == 0)
        updateSubmitButtonState();
    }

    @Override
    public void changedUpdate(DocumentEvent de)
    { Log.debug("Got unexpected changedUpdate event from JTextField"); }
  } // end of AnswerDocumentListener inner class

  /**
   * Event-thread job queued by queueTextMod. It replaces a field's whole text with the corrected
   * version and ends the undo state.
   */
  class TextComponentMod implements Runnable
  // used to implement undo feature for disallowed typing
  {
    JTextComponent m_ModComponent;
    String m_NewContents;

    public TextComponentMod(JTextComponent txtComp, String newText)
    {
      m_ModComponent = txtComp;
      m_NewContents = new String(newText);
    }

    @Override
    public void run()
    {
      // brief pause before applying the change
      try { Thread.sleep(25); } catch (InterruptedException ie) {}

      // setText fires a remove and an insert event while m_DoingUndo is still true, so the
      // listeners ignore both. Clearing the flag only afterwards is what keeps the correction from
      // being checked again.
      m_ModComponent.setText(m_NewContents);
      m_DoingUndo = false;  // new contents are legit
      // The caret moves to the end of the corrected text. The button is refreshed here because the
      // listeners skipped the events this setText produced.
      m_ModComponent.setCaretPosition(m_NewContents.length());

      updateSubmitButtonState();
    }
  } // end of TextComponentMod inner class

  /**
   * Builds the prefix, phrase and answer fields once, each with its listener and
   * Enter-to-next-field handling, and defines the first page's Continue action. Nothing is shown
   * until initPhase1 lays the fields out; replacement marks the new safe as a successor.
   */
  public NewSafePane(SafeClient plugin, boolean replacement)
  {
    m_Plugin = plugin;
    m_IsSuccessor = replacement;
    m_PIN = "";
    m_TitlebarText = "";
    M_PromptFont = new Font("SansSerif",Font.BOLD,13);

    m_FirstPage = true;
    m_PubList = new ArrayList<String>();
    setLayout(new GridLayout());
    setBorder(null);

    m_Phase1Submit = new AbstractAction("Continue") {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        String badPref = "invalid voucher safe number prefix";
        // The prefix is lowercased before validation, so the checks below see only lower case
        // letters. toLowerCase never yields null, so in the first check only the empty test can
        // fire.
        String vsPref = m_VSprefix.getText().toLowerCase();

        if ((vsPref == null) || vsPref.isEmpty())
        {
          showError("missing voucher safe number prefix",
                    "none entered", "please enter an identifier for your voucher safe");
          return;
        }
        if ((vsPref.length() < M_Prefix_Min) || (vsPref.length() > M_Prefix_Max))
        {
          showError(badPref, "length must be between "+ M_Prefix_Min
                    +" and "+ M_Prefix_Max +" characters", "please try again");
          return;
        }

        // first char must be letter; other chars must be alphanumeric
        if (!Character.isLetter(vsPref.charAt(0)))
        {
          showError(badPref, "VS identifier must begin with a letter", "please try again");
          return;
        }

        // Stripping everything except letters and digits and comparing the result finds any
        // illegal character; for example 'my_safe' becomes 'mysafe', differs from the input, and
        // is refused.
        String alteredPref = vsPref.replaceAll("[^a-zA-Z0-9]","");
        if (!vsPref.equals(alteredPref))
        {
          // stripped out illegal chars
          showError(badPref, "can use only upper and lower case letters, and digits", "please try again");
          return;
        }

        // obtain publisher
        String pub = (String)m_PubSelect.getSelectedItem();
        if ((pub == null) || pub.isEmpty())
        {
          showError("missing voucher publisher",
                    "none selected", "please pick a voucher publisher");
          return;
        }

        // set full publisher name in login secrets
        for (String vPub : m_AllPublishers)
        {
          if (vPub.endsWith(pub))
          {
            m_Plugin.getLoginSecrets().setPublisher(vPub);
            break;
          }
        }

        // Continue is disabled before sending, so a second click cannot send another request while
        // the first is outstanding.
        m_SubmitButton.setEnabled(false);
        sendSelectPublisher();
      } // end of actionPerformed
    };

    // The prefix field and its listener outlive re-entry into phase one, so a prefix typed earlier
    // is still present when the page is rebuilt.
    m_PrefixListener = new SafeDocumentListener();
    m_VSprefix = new JTextField(18);
    m_VSprefix.setHorizontalAlignment(JTextField.LEFT);
    m_VSprefix.setToolTipText("<html>Enter "+ M_Prefix_Min +"-"+ M_Prefix_Max 
                              +" lower case letters and<br/>numbers only, beginning with a letter</html>");
    m_VSprefix.getDocument().addDocumentListener(m_PrefixListener);
    m_VSprefix.addActionListener(this);  // used to change focus

    // The long-phrase entry and confirmation fields each get their own listener instance, so a
    // correction goes to the field that was edited.
    m_LPhUI = new JTextField(12);
    m_LPhUI.setHorizontalAlignment(JTextField.LEFT);
    m_LPhUI.setToolTipText("Please enter only A-Z, a-z, or 0-9 characters");
    m_LPhUI.getDocument().addDocumentListener(new LongDocumentListener(m_LPhUI));
    m_LPhUI.addActionListener(this);  // used to change focus

    m_LPhUIConf = new JTextField(12);
    m_LPhUIConf.setHorizontalAlignment(JTextField.LEFT);
    m_LPhUIConf.setToolTipText("Please re-enter your long-phrase to confirm");
    m_LPhUIConf.getDocument().addDocumentListener(new LongDocumentListener(m_LPhUIConf));
    m_LPhUIConf.addActionListener(this);  // used to change focus

    m_PPhUI = new JTextField(16);
    m_PPhUI.setHorizontalAlignment(JTextField.LEFT);
    m_PPhUI.setToolTipText("Please enter "+ M_Passphrase_Min +" to "+ M_Passphrase_Max +" characters");
    m_PPhUI.getDocument().addDocumentListener(new PhraseDocumentListener(m_PPhUI));
    m_PPhUI.addActionListener(this);  // used to change focus

    m_PPhUIConf = new JTextField(16);
    m_PPhUIConf.setHorizontalAlignment(JTextField.LEFT);
    m_PPhUIConf.setToolTipText("Please re-enter your passphrase to confirm");
    m_PPhUIConf.getDocument().addDocumentListener(new PhraseDocumentListener(m_PPhUIConf));
    m_PPhUIConf.addActionListener(this);  // used to change focus

    String qTTtxt = "Enter your answer to this question";
    m_AnswerListener = new AnswerDocumentListener();
    m_Answer1UI = new JTextField(15);
    m_Answer1UI.setHorizontalAlignment(JTextField.LEFT);
    m_Answer1UI.setToolTipText(qTTtxt);
    m_Answer1UI.getDocument().addDocumentListener(m_AnswerListener);
    m_Answer1UI.addActionListener(this);  // used to change focus

    m_Answer2UI = new JTextField(15);
    m_Answer2UI.setHorizontalAlignment(JTextField.LEFT);
    m_Answer2UI.setToolTipText(qTTtxt);
    m_Answer2UI.getDocument().addDocumentListener(m_AnswerListener);
    m_Answer2UI.addActionListener(this);  // used to change focus

    m_Answer3UI = new JTextField(15);
    m_Answer3UI.setHorizontalAlignment(JTextField.LEFT);
    m_Answer3UI.setToolTipText(qTTtxt);
    m_Answer3UI.getDocument().addDocumentListener(m_AnswerListener);
    m_Answer3UI.addActionListener(this);  // used to change focus

    m_Answer4UI = new JTextField(15);
    m_Answer4UI.setHorizontalAlignment(JTextField.LEFT);
    m_Answer4UI.setToolTipText(qTTtxt);
    m_Answer4UI.getDocument().addDocumentListener(m_AnswerListener);
    m_Answer4UI.addActionListener(this);  // used to change focus

    m_Answer5UI = new JTextField(15);
    m_Answer5UI.setHorizontalAlignment(JTextField.LEFT);
    m_Answer5UI.setToolTipText(qTTtxt);
    m_Answer5UI.getDocument().addDocumentListener(m_AnswerListener);
    m_Answer5UI.addActionListener(this);  // used to change focus
  } // end of constructor

  /**
   * Lays out the first page, or sends REQ_create_safe and shows nothing when no publisher list is
   * held. It may run more than once, so it clears the panel and the old scroll pane before
   * rebuilding.
   */
  public void initPhase1()
  {
    removeAll();
    setCursor(null);  // just in case it's a wait cursor

    // An empty list means setPubList has stored no publishers, so the server is asked to start
    // creation instead, and this call returns with the panel left empty.
    if ((m_PubList == null) || m_PubList.isEmpty())
    {
      sendCreateSafe();
      return;
    }

    m_FirstPage = true;
    boolean needPubSelect = true;  // JComboBox display controller

    m_PubSelect = new JComboBox(m_PubList.toArray());
    // With a single publisher there is nothing to choose, so the combo box and its label are left
    // off the page; Continue still reads the combo's selected item.
    if (m_PubList.size() == 1)
    {
      m_PubSelect.setSelectedItem(0);
      needPubSelect = false;  // no choice to make
    }

    if (m_IsSuccessor)
      m_TitlebarText = "Creating a Successor Voucher Safe (Step 1)";
    else
      m_TitlebarText = "Voucher Safe Login Creation (Step 1)";
    setBorder(BorderFactory.createTitledBorder(m_TitlebarText));

    if (m_ScrollPane != null)
      m_ScrollPane.removeAll();  // in case of de-and-re-init

    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    // REMAINDER makes each added component end its row, so the page stacks vertically, one
    // component per row.
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.NORTH;

    JPanel selectPane = new JPanel(gbl);
    selectPane.add(Box.createVerticalGlue(),gbc);

    // prefix
    m_HavePrefix = false;  // submit button enabler
    String prefTxt = "Enter an identifying name for your new voucher safe login";
    JLabel prefPrompt = new JLabel(prefTxt, SwingConstants.CENTER);
    prefPrompt.setFont(M_PromptFont);
    selectPane.add(prefPrompt,gbc);
    selectPane.add(Box.createVerticalStrut(10),gbc);
    selectPane.add(m_VSprefix, gbc);

    // publisher selection
    if (needPubSelect)  // else list is of size 1
    {
      selectPane.add(Box.createVerticalStrut(45),gbc);  // more gap from prefix field
      JLabel pubPrompt = new JLabel("Select the voucher publisher for your voucher safe login",
                                    SwingConstants.CENTER);
      pubPrompt.setFont(M_PromptFont);

      m_PubSelect.setToolTipText("Pick desired publisher from list");
      m_PubSelect.addActionListener(this);  // used to change focus
      pubPrompt.setLabelFor(m_PubSelect);
      selectPane.add(pubPrompt, gbc);
      selectPane.add(Box.createVerticalStrut(5),gbc);
      selectPane.add(m_PubSelect, gbc);
    }

    selectPane.add(Box.createVerticalStrut(55),gbc);

    // Abort and Continue buttons
    AbstractAction abort = new AbstractAction("Abort") {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        TabManager tm = m_Plugin.getTabManager();
        removeAll();  // get rid of our UI elements

        // Abort discards the layout. A new safe returns to the first login screen, and a successor
        // returns to the main menu. In both cases the target is queued and then makeTransition is
        // called.
        if (!m_IsSuccessor)
        {
          tm.queueTransition(new Integer(TabManager.M_LOGIN1));
          tm.makeTransition();
        }
        else
        {
          tm.queueTransition(new Integer(TabManager.M_GO_MAIN_MENU));
          tm.makeTransition();
        }
      }
    };
    JButton abortButton = new JButton(abort);
    abortButton.setToolTipText("Click here to abort voucher safe creation");
    abortButton.setFont(m_Plugin.M_ButtonFont);
    abortButton.setFocusable(false);

    m_SubmitButton = new JButton(m_Phase1Submit);
    String buttonTtext = null;
    if (!needPubSelect)
      buttonTtext = "Enter your safe identifying name";
    else
      buttonTtext = "<html>Select your publisher, and enter<br/>your safe identifying name</html>";
    m_SubmitButton.setToolTipText(buttonTtext);
    m_SubmitButton.setFont(m_Plugin.M_ButtonFont);
    m_SubmitButton.setDefaultCapable(true);
    // Continue starts disabled. Since m_HavePrefix was reset above, only an insert that leaves the
    // prefix at 3 to 24 characters enables it, even if the field already holds text from an
    // earlier visit.
    m_SubmitButton.setEnabled(false);

    JPanel buttonPane = new JPanel();
    buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
    buttonPane.setBorder(null);

    buttonPane.add(Box.createHorizontalGlue());
    buttonPane.add(abortButton);
    buttonPane.add(Box.createHorizontalStrut(165));
    buttonPane.add(m_SubmitButton);
    buttonPane.add(Box.createHorizontalGlue());

    selectPane.add(buttonPane,gbc);
    selectPane.add(Box.createVerticalGlue(),gbc);

    m_ScrollPane = new JScrollPane(selectPane);
    m_ScrollPane.setBorder(null);
    add(m_ScrollPane);

    // default button
    JRootPane jrp = this.getRootPane();
    if (jrp != null)
      jrp.setDefaultButton(m_SubmitButton);

    m_VSprefix.requestFocusInWindow();  // cursor into text prompt
  } // end of initPhase1()

  /**
   * Shows an indeterminate progress bar and starts KeygenTask, whose REQ_init_key send ends this
   * step. It does nothing until setKeySpecs has stored a REP_key_params reply.
   */
  public void initPhase2()
  {
    if (m_KeySpecs == null)
    {
      Log.error("Null key specs reply, cannot init phase 2 safe creation");
      return;
    }

    if (m_ScrollPane != null)
      m_ScrollPane.removeAll();
    removeAll();

    m_KeyProgress = new JProgressBar(SwingConstants.HORIZONTAL);
    m_KeyProgress.setIndeterminate(true);
    m_KeyProgress.setString("Generating "+ m_KeySpecs.getAlgorithm()
                              +" key pair size "+ m_KeySpecs.getMin_length()
                              +", please wait");
    m_KeyProgress.setStringPainted(true);
    m_KeyProgress.setBackground(Color.LIGHT_GRAY);
    m_KeyProgress.setOpaque(true);
    m_KeyProgress.setFont(new Font("SansSerif",Font.BOLD,16));
    m_KeyProgress.setPreferredSize(new Dimension(490,50));

    KeygenTask kgt = new KeygenTask();
    // A plain new Thread runs KeygenTask, and this method returns at once, leaving the wait cursor
    // and the bar in place; initPhase3 resets the cursor.
    Thread keyThread = new Thread(kgt);
    keyThread.start();

    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));  // temporarily change

    JPanel prog = new JPanel();
    prog.setLayout(new BoxLayout(prog,BoxLayout.Y_AXIS));
    prog.setBorder(null);
    prog.add(Box.createVerticalStrut(160));
    prog.add(m_KeyProgress);  // into vert box to get minimum size

    this.add(prog);
  } // end of initPhase2()

  /**
   * Checks the REP_safe_data reply step by step and, if every check passes, loads the login
   * secrets and builds the PIN, phrase and recovery form. Any failure logs, sometimes reports an
   * error, and returns with the panel left empty.
   */
  public void initPhase3()
  // secrets created, now organize secret layout
  {
    removeAll();
    revalidate();
    setCursor(null);  // just in case it's a wait cursor

    if (m_SafeData == null)
    {
      Log.error("Null safe data reply, cannot init phase 3 safe creation");
      return;
    }

    m_FirstPage = false;
    // The certificate arrives as base64 text; a null result from parsing stops this phase.
    String certStr = m_SafeData.getCertificate();

    X509Certificate vsCert = EncodingUtils.getCertFromBase64Str(certStr);
    if (vsCert == null)
    {
      Log.error("Unable to parse signed certificate");
      return;
    }

    VsSecrets secrets = m_Plugin.getLoginSecrets();

    // add VP key server to list and obtain public key if necessary
    java.util.HashMap<String, ArrayList<InetSocketAddress>> keyServers = secrets.getKeyServers();
    // The VP key server list is put into the map returned by getKeyServers under its domain,
    // replacing any entry for that domain, before obtainVPpubkey runs. A false result from
    // obtainVPpubkey ends this phase without an error display.
    ArrayList<InetSocketAddress> vpKS = m_SafeData.getKey_server_addr();
    if (vpKS == null || vpKS.isEmpty() || m_SafeData.getKey_server_domain().isEmpty())
    {
      Log.error("Missing or invalid VP key server");
      return;
    }
    keyServers.put(m_SafeData.getKey_server_domain(), vpKS);
    if (!m_Plugin.getPKSListener().obtainVPpubkey())
      return;  // because we couldn't get one

    // verify signed response from VP
    String verfErr = "unable to verify certificate from VP";
    // The certificate must verify against the VP public key. Each checked exception type is logged
    // and reported in the same way, and none of them lets the method continue.
    try { vsCert.verify(secrets.getVPKey()); }
    catch (CertificateException ce)
    { Log.error(verfErr, ce); showError(verfErr, ce.getMessage()); return; }
    catch (InvalidKeyException ike)
    { Log.error(verfErr, ike); showError(verfErr, ike.getMessage()); return; }
    catch (SignatureException se)
    { Log.error(verfErr, se); showError(verfErr, se.getMessage()); return; }
    catch (NoSuchAlgorithmException nsae)
    { Log.error(verfErr, nsae); showError(verfErr, nsae.getMessage()); return; }
    catch (NoSuchProviderException nspe)
    { Log.error(verfErr, nspe); showError(verfErr, nspe.getMessage()); return; }

    // decrypt and parse <vs_caps/>
    PrivateKey privKey = secrets.getPrivKey();

    // The capability blob is decrypted with the private key from the login secrets, whose public
    // half went out in REQ_init_key; a null result means decryption failed.
    String vsCap = 
      EncodingUtils.getStrFromBase64PubkeyEnc(m_SafeData.getCap_blob(),privKey);

    if (vsCap == null)
    {
      Log.error("Unable to decrypt vs_caps block with private key");
      return;
    }

    // A null element is treated as a parse failure and reported to the user.
    Element vsCapsElt = EncodingUtils.buildElement(vsCap);
    if (vsCapsElt == null)
    {
      Log.error("<vs_caps> block did not parse");
      showError("could not set voucher safe caps block","parse error");
      return;
    }

    String VSnumber = null;
    String vouchIndex = null;
    String vouchRdCap = null;
    String receiptIndex = null;
    String receiptRdCap = null;
    String receiptRwCap = null;
    String vouchRwCap = null;

    // set all elements; error if missing, can't recover
    try {
      // A missing element is turned into a DocumentException so that one handler reports every
      // case. The two index elements must also be non-empty, while a cap element only has to exist
      // and may hold empty text.
      Element vsNumElt = vsCapsElt.element("VS_number");
      if (vsNumElt == null)
        throw new DocumentException("VS number missing");
      VSnumber = vsNumElt.getTextTrim();

      Element vsIdxElt = vsCapsElt.element("voucher_index");
      if (vsIdxElt == null)
        throw new DocumentException("voucher index is missing");
      vouchIndex = vsIdxElt.getTextTrim();
      if (vouchIndex.isEmpty())
        throw new DocumentException("voucher index is empty");

      Element vouchRdElt = vsCapsElt.element("voucher_rd_cap");
      if (vouchRdElt == null)
        throw new DocumentException("voucher read cap is missing");
      vouchRdCap = vouchRdElt.getTextTrim();

      Element vouchRwElt = vsCapsElt.element("voucher_rw_cap");
      if (vouchRwElt == null)
        throw new DocumentException("voucher readwrite cap missing");
      vouchRwCap = vouchRwElt.getTextTrim();

      Element recIdxElt = vsCapsElt.element("receipts_index");
      if (recIdxElt == null)
        throw new DocumentException("receipt index is missing");
      receiptIndex = recIdxElt.getTextTrim();
      if (receiptIndex.isEmpty())
        throw new DocumentException("receipt index is empty");

      Element rectRdElt = vsCapsElt.element("receipts_rd_cap");
      if (rectRdElt == null)
        throw new DocumentException("receipt read cap is missing");
      receiptRdCap = rectRdElt.getTextTrim();

      Element rectRwElt = vsCapsElt.element("receipts_rw_cap");
      if (rectRwElt == null)
        throw new DocumentException("receipt readwrite cap missing");
      receiptRwCap = rectRwElt.getTextTrim();
    }
    catch (DocumentException de)
    {
      Log.error("Error parsing <vs_caps/> blob", de);
      showError("could not parse safe capabilities", de.getMessage());
      return;
    }

    // call initialize with everything
    if (!secrets.initialize(VSnumber,
                            vsCert,
                            privKey,
                            vouchIndex.toCharArray(),
                            vouchRdCap.toCharArray(),
                            receiptIndex.toCharArray(),
                            receiptRwCap.toCharArray(),
                            "**temp**".toCharArray(),
                            vouchRwCap))
    {
      Log.error("Unable to initialize login secrets");
      return;
    }

    // Every check from here on runs after secrets.initialize has succeeded.
    m_PINLength = m_SafeData.getPin_length();
    String initErr = "cannot initialize safe";

    // Zero or negative lengths are rejected. A positive length also sizes the PIN fields below,
    // for example 6 columns for a 6-digit PIN.
    if (m_PINLength <= 0)
    {
      Log.error("Illegal PIN length specified, "+ m_PINLength);
      showError(initErr, "illegal zero PIN length specified by VP");
      return;
    }

    // All five recovery questions must be non-empty, because each one labels one of the five
    // answer fields, and the Create action requires an answer in every field.
    if (m_SafeData.getRecovery_ques_1().isEmpty())
    {
      Log.error("First recovery question is missing!");
      showError(initErr, "first recovery question is missing");
      return;
    }

    if (m_SafeData.getRecovery_ques_2().isEmpty())
    {
      Log.error("Second recovery question is missing!");
      showError(initErr, "second recovery question is missing");
      return;
    }

    if (m_SafeData.getRecovery_ques_3().isEmpty())
    {
      Log.error("Third recovery question is missing!");
      showError(initErr, "third recovery question is missing");
      return;
    }

    if (m_SafeData.getRecovery_ques_4().isEmpty())
    {
      Log.error("Fourth recovery question is missing!");
      showError(initErr, "fourth recovery question is missing");
      return;
    }

    if (m_SafeData.getRecovery_ques_5().isEmpty())
    {
      Log.error("Fifth recovery question is missing!");
      showError(initErr, "fifth recovery question is missing");
      return;
    }

    if (m_IsSuccessor)
      m_TitlebarText = "Creating a Successor Voucher Safe (Step 2)";
    else
      m_TitlebarText = "Voucher Safe Login Creation (Step 2)";

    if (m_ScrollPane != null)
      m_ScrollPane.removeAll();
    removeAll();
    setBorder(BorderFactory.createTitledBorder(m_TitlebarText));

    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    // This one constraints object is reused and edited between adds. Each label/field pair sets
    // gridwidth to RELATIVE for the label and back to REMAINDER for the field, which puts both on
    // one row.
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = GridBagConstraints.REMAINDER;

    JPanel createPane = new JPanel(gbl);
    createPane.add(Box.createVerticalGlue(),gbc);

    // VS number
    JPanel vsGrp = new JPanel(gbl);
    vsGrp.setBorder(BorderFactory.createTitledBorder("Your new safe number"));
    // The safe number goes in a read-only text field rather than a label, which lets the text be
    // selected and copied.
    JTextField vsNum = new JTextField(VSnumber);
    vsNum.setFont(new Font("SansSerif",Font.BOLD,18));
    vsNum.setBorder(null);
    vsNum.setEditable(false);
    vsNum.setBackground(m_Plugin.m_LabelBackColor);
    vsGrp.add(vsNum,gbc);
    JLabel showVS = new JLabel("Please record this in a safe place.");
    showVS.setFont(M_PromptFont);
    vsGrp.add(Box.createVerticalStrut(5),gbc);
    vsGrp.add(showVS,gbc);
    createPane.add(vsGrp,gbc);
    createPane.add(Box.createVerticalStrut(10),gbc);

    // PIN
    gbc.anchor = GridBagConstraints.NORTHWEST;

    // The PIN fields are created fresh on each call, with m_PINLength columns, unlike the phrase
    // and answer fields, which the constructor built once.
    m_PINUI = new JTextField(m_PINLength);
    m_PINUI.setHorizontalAlignment(JTextField.LEFT);

    m_PINUI.setToolTipText("A valid PIN is all digits");
    m_PINUI.getDocument().addDocumentListener(new PINDocumentListener(m_PINUI));
    m_PINUI.addActionListener(this);  // used to change focus

    m_PINUIConf = new JTextField(m_PINLength);
    m_PINUIConf.setHorizontalAlignment(JTextField.LEFT);

    m_PINUIConf.setToolTipText("Please re-enter your PIN to confirm");
    m_PINUIConf.getDocument().addDocumentListener(new PINDocumentListener(m_PINUIConf));
    m_PINUIConf.addActionListener(this);  // used to change focus

    JLabel pinLab = new JLabel("Please enter a PIN of "+ m_PINLength +" digits:", SwingConstants.RIGHT);
    pinLab.setLabelFor(m_PINUI);
    pinLab.setFont(M_PromptFont);
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    createPane.add(pinLab,gbc);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    createPane.add(m_PINUI,gbc);

    JLabel confLab = new JLabel("Confirm PIN:", SwingConstants.RIGHT);
    confLab.setFont(M_PromptFont);
    confLab.setLabelFor(m_PINUIConf);
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    createPane.add(confLab,gbc);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    createPane.add(m_PINUIConf,gbc);
    createPane.add(Box.createVerticalStrut(10),gbc);

    // long-phrase
    JTextArea lpDesc = new JTextArea("Please enter a long-phrase of between "+ M_Longphrase_Min +" and " 
                           + M_Longphrase_Max +" characters, which must be upper or lower case letters, or digits.");
    lpDesc.setEditable(false);
    lpDesc.setLineWrap(true);
    lpDesc.setWrapStyleWord(true);
    lpDesc.setFocusable(false);
    lpDesc.setBackground(m_Plugin.m_LabelBackColor);
    lpDesc.setFont(M_PromptFont);
    lpDesc.setBorder(null);
    // Description areas use HORIZONTAL fill so that word wrap follows the form's width; fill is
    // set back to NONE before the next label is added.
    gbc.fill = GridBagConstraints.HORIZONTAL;
    createPane.add(lpDesc,gbc);
    createPane.add(Box.createVerticalStrut(5),gbc);

    JLabel lpLab = new JLabel("Enter your long-phrase:", SwingConstants.RIGHT);
    lpLab.setLabelFor(m_LPhUI);
    lpLab.setFont(M_PromptFont);
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    gbc.fill = GridBagConstraints.NONE;
    createPane.add(lpLab,gbc);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    createPane.add(m_LPhUI,gbc);
    JLabel lpConfLab = new JLabel("Confirm long-phrase:", SwingConstants.RIGHT);
    lpConfLab.setFont(M_PromptFont);
    lpConfLab.setLabelFor(m_LPhUIConf);
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    createPane.add(lpConfLab,gbc);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    createPane.add(m_LPhUIConf,gbc);
    createPane.add(Box.createVerticalStrut(10),gbc);

    JTextArea ppDesc = new JTextArea("Please enter a passphrase of "+ M_Passphrase_Min +"-"+ M_Passphrase_Max +" characters.  This phrase accesses your private key.");
    ppDesc.setEditable(false);
    ppDesc.setLineWrap(true);
    ppDesc.setWrapStyleWord(true);
    ppDesc.setFocusable(false);
    ppDesc.setBackground(m_Plugin.m_LabelBackColor);
    ppDesc.setFont(M_PromptFont);
    ppDesc.setBorder(null);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    createPane.add(ppDesc,gbc);
    createPane.add(Box.createVerticalStrut(5),gbc);

    JLabel ppLab = new JLabel("Enter your passphrase:", SwingConstants.RIGHT);
    ppLab.setFont(M_PromptFont);
    ppLab.setLabelFor(m_PPhUI);
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    createPane.add(ppLab,gbc);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    createPane.add(m_PPhUI,gbc);
    JLabel ppConfLab = new JLabel("Confirm passphrase:", SwingConstants.RIGHT);
    ppConfLab.setFont(M_PromptFont);
    ppConfLab.setLabelFor(m_PPhUIConf);
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    createPane.add(ppConfLab,gbc);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    createPane.add(m_PPhUIConf,gbc);
    createPane.add(Box.createVerticalStrut(10),gbc);

    // recovery answers
    String recovDesc = "Please enter your answers to the following five standard questions.  Should you ever lose your PIN, long-phrase, or passphrase, you can recover them by entering the same answers to these questions.  Your answers must match exactly (down to punctuation and spaces), so please record your answers in a safe place for future reference.";
    JTextArea recovExpl = new JTextArea(recovDesc);
    recovExpl.setEditable(false);
    recovExpl.setLineWrap(true);
    recovExpl.setWrapStyleWord(true);
    recovExpl.setFocusable(false);
    recovExpl.setBackground(m_Plugin.m_LabelBackColor);
    recovExpl.setBorder(null);
    recovExpl.setFont(M_PromptFont);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    createPane.add(recovExpl,gbc);
    createPane.add(Box.createVerticalStrut(10),gbc);

    // The question text from the server, followed by ': ', becomes the label for its answer field.
    JLabel q1Lab = new JLabel(m_SafeData.getRecovery_ques_1() +": ", SwingConstants.RIGHT);
    q1Lab.setFont(M_PromptFont);
    q1Lab.setLabelFor(m_Answer1UI);
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    gbc.fill = GridBagConstraints.NONE;
    createPane.add(q1Lab,gbc);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    createPane.add(m_Answer1UI,gbc);

    JLabel q2Lab = new JLabel(m_SafeData.getRecovery_ques_2() +": ", SwingConstants.RIGHT);
    q2Lab.setFont(M_PromptFont);
    q2Lab.setLabelFor(m_Answer2UI);
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    createPane.add(q2Lab,gbc);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    createPane.add(m_Answer2UI,gbc);

    JLabel q3Lab = new JLabel(m_SafeData.getRecovery_ques_3() +": ", SwingConstants.RIGHT);
    q3Lab.setFont(M_PromptFont);
    q3Lab.setLabelFor(m_Answer3UI);
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    createPane.add(q3Lab,gbc);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    createPane.add(m_Answer3UI,gbc);

    JLabel q4Lab = new JLabel(m_SafeData.getRecovery_ques_4() +": ", SwingConstants.RIGHT);
    q4Lab.setFont(M_PromptFont);
    q4Lab.setLabelFor(m_Answer4UI);
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    createPane.add(q4Lab,gbc);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    createPane.add(m_Answer4UI,gbc);

    JLabel q5Lab = new JLabel(m_SafeData.getRecovery_ques_5() +": ", SwingConstants.RIGHT);
    q5Lab.setFont(M_PromptFont);
    q5Lab.setLabelFor(m_Answer5UI);
    gbc.gridwidth = GridBagConstraints.RELATIVE;
    createPane.add(q5Lab,gbc);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    createPane.add(m_Answer5UI,gbc);
    createPane.add(Box.createVerticalStrut(10),gbc);

    // submit button
    setPhase3Action();
    // setPhase3Action has just built m_Phase2Submit, so the Create button gets the current action.
    // Since m_FirstPage is now false, updateSubmitButtonState keeps the button disabled until
    // every form field qualifies.
    m_SubmitButton = new JButton(m_Phase2Submit);
    m_SubmitButton.setFont(m_Plugin.M_ButtonFont);
    m_SubmitButton.setDefaultCapable(true);
    updateSubmitButtonState();
    gbc.anchor = GridBagConstraints.NORTH;
    createPane.add(m_SubmitButton, gbc);
    createPane.add(Box.createVerticalGlue(),gbc);

    m_ScrollPane = new JScrollPane(createPane);
    m_ScrollPane.setBorder(null);
    add(m_ScrollPane);

    JRootPane jrp = this.getRootPane();
    if (jrp != null)
      jrp.setDefaultButton(m_SubmitButton);

    m_PINUI.requestFocusInWindow();  // cursor into text prompt
  } // end of initPhase3()

  /**
   * Shows the server's REP_safe_init result. An IQ error type gives the error code and message
   * with a button back to login. Otherwise the page shows the new login data and the recovery
   * answers, then cap and key data if the preference enables it, and ends with an Acknowledged
   * button.
   */
  public void initPhase4()
  {
    m_TitlebarText = "Voucher Safe Login Creation (Confirmation)";

    if (m_ScrollPane != null)
      m_ScrollPane.removeAll();
    setBorder(BorderFactory.createTitledBorder(m_TitlebarText));
    removeAll();
    setCursor(null);  // just in case it's a wait cursor

    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTH;
    // lastItemConstraints sets REMAINDER with HORIZONTAL fill, so each item spans its row; fill
    // goes back to NONE just before the Acknowledged button is added.
    lastItemConstraints(gbc);

    JPanel confPane = new JPanel(gbl);
    confPane.setBorder(null);
    confPane.add(Box.createVerticalGlue(),gbc);

    // check for error reply from server
    if (m_SafeInitRep.getType() == IQ.Type.ERROR)
    {
      String errMsg = "\nUnable to initialize your new safe.\nError code "+
                      m_SafeInitRep.getErrcode() +": "+ m_SafeInitRep.getErrmsg()
                      +".\n\nPlease try again later.\n";
      JTextArea errTxt = new JTextArea(errMsg,8,40);
      errTxt.setEditable(false);
      errTxt.setLineWrap(true);
      errTxt.setWrapStyleWord(true);
      confPane.add(errTxt,gbc);
      confPane.add(Box.createVerticalStrut(20),gbc);

      AbstractAction confirmed = new AbstractAction("Return to Login")
      {
        @Override
        public void actionPerformed(ActionEvent actionEvent)
        {
          TabManager tm = m_Plugin.getTabManager();
          // The error path always leads to the first login screen, for a successor safe as well.
          tm.queueTransition(new Integer(TabManager.M_LOGIN1));
          tm.makeTransition();
        }
      };

      m_SubmitButton = new JButton(confirmed);
      m_SubmitButton.setToolTipText("Click here to return to login screen");
      m_SubmitButton.setFont(m_Plugin.M_ButtonFont);

      confPane.add(m_SubmitButton,gbc);

      m_ScrollPane = new JScrollPane(confPane);
      m_ScrollPane.setBorder(null);
      add(m_ScrollPane);
      return;
    }

    JLabel header = new JLabel("Your new safe's login data", SwingConstants.CENTER);
    header.setFont(M_PromptFont);
    confPane.add(header, gbc);
    confPane.add(Box.createVerticalStrut(10),gbc);

    // print out all pertinent safe data as TextArea blob

    StringBuilder loginTxt = new StringBuilder(1024);
    JTextArea loginData = new JTextArea(5,40);
    loginData.setEditable(false);
    loginData.setLineWrap(true);
    loginData.setWrapStyleWord(true);
    loginData.setBackground(m_Plugin.m_LabelBackColor);

    VsSecrets secrets = m_Plugin.getLoginSecrets();
    // m_PIN comes from setPIN, and the phrases are read directly from their fields, which the
    // Create action made read-only.
    loginTxt.append("Your voucher safe number is:  "+ secrets.getVSnumber());
    loginTxt.append("\n\nYour PIN is:\t\t   "+ m_PIN +"\n");
    loginTxt.append("Your long-phrase is:\t   "+ m_LPhUI.getText() +"\n");
    loginTxt.append("Your passphrase is:\t   "+ m_PPhUI.getText());

    loginData.setText(loginTxt.toString());
    confPane.add(loginData,gbc);
    confPane.add(Box.createVerticalStrut(30),gbc);

    JLabel rheader = new JLabel("Your safe's recovery data", SwingConstants.CENTER);
    rheader.setFont(M_PromptFont);
    confPane.add(rheader, gbc);
    confPane.add(Box.createVerticalStrut(10),gbc);

    StringBuilder recovTxt = new StringBuilder(1024);
    JTextArea recovData = new JTextArea(5,40);
    recovData.setEditable(false);
    recovData.setLineWrap(true);
    recovData.setWrapStyleWord(true);
    recovData.setBackground(m_Plugin.m_LabelBackColor);

    // pad each question out towards a fixed width with tabs
    int desLen = 32;  // length to print
    // Padding example: a 10-character question leaves diff 22, and 22 / 8 = 2 tabs. A 30-character
    // question leaves 2 and gets no tab, and a question of 32 or more characters gets no padding
    // either. Each line then adds ':' and a tab before the answer.
    int tabLen = 8;   // room taken up by tab char
    String ques = m_SafeData.getRecovery_ques_1();
    recovTxt.append(ques);
    int diff = desLen - ques.length();
    if (diff > 0)
      for (int i=0; i < (diff / tabLen); i++)
        recovTxt.append("\t");  // put in padding
    recovTxt.append(":\t");
    // Answers are shown lowercased and untrimmed, the same form sendInitSafe fed into the recovery
    // hash.
    recovTxt.append(m_Answer1UI.getText().toLowerCase() +"\n");

    ques = m_SafeData.getRecovery_ques_2();
    diff = desLen - ques.length();
    recovTxt.append(ques);
    if (diff > 0)
      for (int i=0; i < (diff / tabLen); i++)
        recovTxt.append("\t");  // put in padding
    recovTxt.append(":\t");
    recovTxt.append(m_Answer2UI.getText().toLowerCase() +"\n");

    ques = m_SafeData.getRecovery_ques_3();
    diff = desLen - ques.length();
    recovTxt.append(ques);
    if (diff > 0)
      for (int i=0; i < (diff / tabLen); i++)
        recovTxt.append("\t");  // put in padding
    recovTxt.append(":\t");
    recovTxt.append(m_Answer3UI.getText().toLowerCase() +"\n");

    ques = m_SafeData.getRecovery_ques_4();
    diff = desLen - ques.length();
    recovTxt.append(ques);
    if (diff > 0)
      for (int i=0; i < (diff / tabLen); i++)
        recovTxt.append("\t");  // put in padding
    recovTxt.append(":\t");
    recovTxt.append(m_Answer4UI.getText().toLowerCase() +"\n");

    ques = m_SafeData.getRecovery_ques_5();
    diff = desLen - ques.length();
    recovTxt.append(ques);
    if (diff > 0)
      for (int i=0; i < (diff / tabLen); i++)
        recovTxt.append("\t");  // put in padding
    recovTxt.append(":\t");
    recovTxt.append(m_Answer5UI.getText().toLowerCase() );

    recovData.setText(recovTxt.toString());
    confPane.add(recovData,gbc);
    confPane.add(Box.createVerticalStrut(10),gbc);

    JLabel instructs = new JLabel("Please record this data securely, and keep it strictly private.");
    instructs.setFont(M_PromptFont);
    confPane.add(instructs, gbc);
    confPane.add(Box.createVerticalStrut(20),gbc);

    // show safe login cap/keys if enabled in preferences
    VSPreferences prefs = m_Plugin.getUserPreferences();
    // Capability and key material is shown only when the preference that enables it is on. The
    // private key appears as base64 of its encoded form, and the voucher index is turned from a
    // char array into a String for display.
    if (prefs.getSafeKeysDisp())
    {
      JPanel capGrp = new JPanel(gbl);
      capGrp.setBorder(BorderFactory.createTitledBorder("Your safe's cap/key data"));

      JLabel hashLab = new JLabel("SDS Voucher/Token folder hash: ", SwingConstants.RIGHT);
      String hashVal = new String(secrets.getVoucherIndex());  // unpack for TextArea
      JTextArea hash = new JTextArea(hashVal,2,30);
      hash.setEditable(false);
      hash.setLineWrap(true);
      firstItemConstraints(gbc);
      capGrp.add(hashLab,gbc);
      lastItemConstraints(gbc);
      capGrp.add(hash,gbc);
      capGrp.add(Box.createVerticalStrut(20),gbc);

      JLabel capLab = new JLabel("SDS Voucher/Token folder enc cap: ", SwingConstants.RIGHT);
      JTextArea cap = new JTextArea(secrets.getVouchRWCap(),6,40);
      cap.setEditable(false);
      cap.setLineWrap(true);
      firstItemConstraints(gbc);
      capGrp.add(capLab,gbc);
      lastItemConstraints(gbc);
      capGrp.add(cap,gbc);
      capGrp.add(Box.createVerticalStrut(20),gbc);

      JLabel keyLab = new JLabel("VS private key: ", SwingConstants.RIGHT);
      String keyVal = StringUtils.encodeBase64(secrets.getPrivKey().getEncoded(), false);
      JTextArea key = new JTextArea(keyVal,23,40);
      key.setEditable(false);
      key.setLineWrap(true);
      firstItemConstraints(gbc);
      capGrp.add(keyLab,gbc);
      lastItemConstraints(gbc);
      capGrp.add(key,gbc);

      confPane.add(capGrp,gbc);
      confPane.add(Box.createVerticalStrut(10),gbc);
    }

    // Confirm creation button
    AbstractAction confirmed = new AbstractAction("Acknowledged")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        m_ScrollPane.removeAll();
        removeAll();
        TabManager tm = m_Plugin.getTabManager();

        // A successor hands its new safe number, voucher index and voucher read/write cap to the
        // close-safe pane and then moves to the second close-safe step; a new safe goes to the
        // first login screen.
        if (m_IsSuccessor)
        {
          // make secrets available to close safe pending screen, then off it goes
          tm.getCloseSafePane().setSuccessorSafeData(
            secrets.getVSnumber(),secrets.getVoucherIndex(),
            secrets.getVouchRWCap());
          tm.queueTransition(new Integer(TabManager.M_CLOSE_SAFE2));
        }
        else
          // enter program on main login screen
          tm.queueTransition(new Integer(TabManager.M_LOGIN1));

        tm.makeTransition();
      }
    };
    m_SubmitButton = new JButton(confirmed);
    if (m_IsSuccessor)
      m_SubmitButton.setToolTipText("Click here to continue closing your original safe");
    else
      m_SubmitButton.setToolTipText("Click here to proceed to login screen");
    m_SubmitButton.setFont(m_Plugin.M_ButtonFont);
    m_SubmitButton.setDefaultCapable(true);

    gbc.fill = GridBagConstraints.NONE;  // default value
    confPane.add(m_SubmitButton,gbc);
    confPane.add(Box.createVerticalGlue(),gbc);

    m_ScrollPane = new JScrollPane(confPane);
    m_ScrollPane.setBorder(null);
    add(m_ScrollPane);

    JRootPane jrp = this.getRootPane();
    if (jrp != null)
      jrp.setDefaultButton(m_SubmitButton);
  } // end of initPhase4()

  /**
   * Sets the shared constraints for a label that sits before the last cell of its row, with no
   * fill; null is ignored.
   */
  private void firstItemConstraints(GridBagConstraints gbc)
  { if (gbc != null) { gbc.gridwidth = GridBagConstraints.RELATIVE; gbc.fill = GridBagConstraints.NONE; } }

  /**
   * Sets the shared constraints so the next component ends its row and stretches horizontally;
   * null is ignored.
   */
  private void lastItemConstraints(GridBagConstraints gbc)
  { if (gbc != null) { gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.fill = GridBagConstraints.HORIZONTAL;} }

  /**
   * Builds the Create action, and initPhase3 calls it before creating the button. Checks run in
   * order: PIN, long-phrase, passphrase, then answers one to five. The first failure shows an
   * error and stops the action.
   */
  private void setPhase3Action()
  {
    m_Phase2Submit = new AbstractAction("Create") {
      @Override
      public void actionPerformed (ActionEvent actionEvent) {

        // check PIN and its confirmation
        String pinStr = new String(m_PINUI.getText().trim());
        // setPIN checks and stores the trimmed entry, and the confirmation is compared only
        // afterwards, so an invalid PIN is reported before a mismatch is.
        if (!setPIN(pinStr))
          return;

        String pinConfStr = new String(m_PINUIConf.getText().trim());
        if (!pinStr.equals(pinConfStr))
        {
          showError("cannot set PIN", "PIN and PIN confirmation do not match",
                            "please re-enter PIN");
          return;
        }
        // Each field pair becomes read-only as soon as it passes, so after a later check fails,
        // the fields already accepted stay read-only.
        m_PINUI.setEditable(false);
        m_PINUIConf.setEditable(false);  // no more changing it

        // long-phrase and pass phrase
        String lpStr = m_LPhUI.getText().trim();
        if (!setLongPhrase(lpStr))
          return;
        String lpConfStr = m_LPhUIConf.getText().trim();
        if (!lpConfStr.equals(lpStr))
        {
          showError("cannot set long-phrase",
                            "long-phrase and its confirmation do not match",
                            "please re-enter long-phrase");
          return;
        }
        m_LPhUI.setEditable(false);
        m_LPhUIConf.setEditable(false);

        String ppStr = new String(m_PPhUI.getText().trim());
        if (!setPassphrase(ppStr))
          return;
        String ppConfStr = new String(m_PPhUIConf.getText().trim());
        if (!ppConfStr.equals(ppStr))
        {
          showError("cannot set passphrase",
                    "passphrase and its confirmation do not match",
                    "please re-enter passphrase");
          return;
        }
        m_PPhUI.setEditable(false);
        m_PPhUIConf.setEditable(false);  // no more changing it

        // make sure each answer has at least some characters
        String notEmp = "answer cannot be empty";
        String ans1 = m_Answer1UI.getText().trim();
        // After trimming, an answer made only of spaces counts as empty.
        if ((ans1 == null) || ans1.isEmpty())
        {
          showError("unsuitable answer to first recovery question",
                            notEmp, "please re-enter your answer");
          return;
        }
        m_Answer1UI.setEditable(false);
        String ans2 = m_Answer2UI.getText().trim();
        if ((ans2 == null) || ans2.isEmpty())
        {
          showError("unsuitable answer to second recovery question",
                            notEmp, "please re-enter your answer");
          return;
        }
        m_Answer2UI.setEditable(false);
        String ans3 = m_Answer3UI.getText().trim();
        if ((ans3 == null) || ans3.isEmpty())
        {
          showError("unsuitable answer to third recovery question",
                            notEmp, "please re-enter your answer");
          return;
        }
        m_Answer3UI.setEditable(false);
        String ans4 = m_Answer4UI.getText().trim();
        if ((ans4 == null) || ans4.isEmpty())
        {
          showError("unsuitable answer to fourth recovery question",
                            notEmp, "please re-enter your answer");
          return;
        }
        m_Answer4UI.setEditable(false);
        String ans5 = m_Answer5UI.getText().trim();
        if ((ans5 == null) || ans5.isEmpty())
        {
          showError("unsuitable answer to fifth recovery question",
                            notEmp, "please re-enter your answer");
          return;
        }
        m_Answer5UI.setEditable(false);

        // assemble all needed stuff and send REQ_init_safe to server
        m_SubmitButton.setEnabled(false);
        // initPhase4 later resets this wait cursor with setCursor(null).
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        sendInitSafe();
      } // end of actionPerformed()
    };
  } // end of setPhase3Action()

  /**
   * Stores the PIN and returns true only when it is non-empty, has exactly the server's digit
   * count and is accepted by Integer.parseInt. For a length of 4, '12a4' fails as illegal
   * characters and '123' fails as incorrect length.
   */
  public boolean setPIN(String pinStr)
  {
    if ((pinStr == null) || pinStr.isEmpty())
    {
      showError("cannot set PIN", "not entered", "please select a PIN");
      return false;
    }

    // check length is right
    if (pinStr.length() != m_SafeData.getPin_length())
    {
      showError("cannot set PIN", "incorrect length", "please enter indicated number of digits");
      return false;
    }

    // check for valid number
    try { Integer.parseInt(pinStr); }
    catch (NumberFormatException nfe)
    {
      showError("cannot set PIN", "illegal characters", "please enter numeric digits only");
      return false;
    }

    m_PIN = pinStr;
    return true;
  } // end of setPIN()

  /**
   * Accepts 8 to 24 characters of any kind and stores the String's bytes in the platform default
   * charset; sendInitSafe passes those same bytes to the details encryption and the DHT hash.
   */
  public boolean setPassphrase(String pph)
  {
    if ((pph == null) || pph.isEmpty())
    {
      showError("cannot set passphrase", "none entered", "please enter your passphase");
      return false;
    }
    if (pph.length() < M_Passphrase_Min)
    {
      showError("cannot set passphrase", "phrase entered is too short" ,
                         "please enter at least "+ M_Passphrase_Min +" characters");
      return false;
    }
    if (pph.length() > M_Passphrase_Max)
    {
      showError("cannot set passphrase", "phrase entered is too long" ,
                         "please enter no more than "+ M_Passphrase_Max +" characters");
      return false;
    }
    m_Passphrase = pph.getBytes();
    return true;
  } // end of setPassphrase()

  /**
   * Checks length first, then every character. Character.isDigit, isLowerCase and isUpperCase also
   * accept non-ASCII letters and digits, while the field's listener limits typing to A-Z, a-z and
   * 0-9. On success the text is stored as a char array.
   */
  public boolean setLongPhrase(String lph)
  // take letters and digits only
  {
    if ((lph == null) || lph.isEmpty())
    {
      showError("cannot set long-phrase", "none entered", "please enter your long-phrase");
      return false;
    }
    
    int len = lph.length();
    if ((len < M_Longphrase_Min) || (len > M_Longphrase_Max))
    {
      showError("cannot set long-phrase", "must be between "+ M_Longphrase_Min
                +" and "+ M_Longphrase_Max +" characters long", "please enter a long-phrase of suitable length");
      return false;
    }

    boolean goodChars = true;
    for (int i=0; i<len; i++)
    {
      char ch = lph.charAt(i);
      if (!Character.isDigit(ch) && !Character.isLowerCase(ch) && !Character.isUpperCase(ch))
      {
        goodChars = false;
        break;
      }
    }
    if (goodChars)
      m_LongPhrase = lph.toCharArray();
    else
    {
      showError("cannot set long-phrase", "illegal character entered",
                         "please use only upper and lower case letters and digits");
      return false;
    }

    return true;
  } // end of setLongPhrase()

  public boolean setPubList(List<String> publishers)
  {
    if ((publishers == null) || publishers.isEmpty())
      return false;  // no list sent from server

    // cache full form for later use by client
    m_AllPublishers = publishers;

    // keep only the part from the first @ on for display
    m_PubList.clear();
    for (String vPub : m_AllPublishers)
    {
      int atIdx = vPub.indexOf('@');
      if (atIdx != -1)  // server should include @, but to be safe
        vPub = vPub.substring(atIdx);
      m_PubList.add(vPub);
    }

    return true;
  }

  /**
   * Stores the reply only when its opcode matches, ignoring case; a null message or any other
   * opcode leaves the previous value in place. setSafeData and setInitRep follow the same rule.
   */
  public void setKeySpecs(OFSMessage keySpec)
  { if ((keySpec != null) && keySpec.getOpcode().equalsIgnoreCase("REP_key_params"))
      m_KeySpecs = keySpec; }

  public void setSafeData(OFSMessage safeData)
  { if ((safeData != null) && safeData.getOpcode().equalsIgnoreCase("REP_safe_data"))
      m_SafeData = safeData; }

  public void setInitRep(OFSMessage initSafe)
  { if ((initSafe != null) && initSafe.getOpcode().equalsIgnoreCase("REP_safe_init"))
      m_SafeInitRep = initSafe; }

  /**
   * Sends a GET REQ_create_safe with no payload. Each send method names its packet 'create_' plus
   * the next id from VsState and registers a PacketIDFilter under that id with the OFS listener
   * before sending, so the reply can be matched; the sent message is then recorded as the last
   * activity.
   */
  private void sendCreateSafe()
  {
    XMPPConnection conn = m_Plugin.getOFSConnection();
    VsState stData = m_Plugin.getVsState();
    OFSMessage creS = new OFSMessage();
    creS.setType(IQ.Type.GET);
    creS.setFrom(conn.getUser());
    creS.setTo(conn.getHost());
    creS.setPacketID("create_"+ stData.getNextOFSid());
    creS.setOpcode("REQ_create_safe");

    // create filter and add it to message listener instance
    PacketIDFilter pFilter = new PacketIDFilter(creS.getPacketID());
    m_Plugin.getOFSListener().addFilter(creS.getPacketID(), pFilter);

    conn.sendPacket(creS);
    stData.setLastActivity(creS);
  } // end of sendCreateSafe()

  /**
   * Sends the full publisher name that the Continue action stored in the login secrets, so that
   * lookup must run first.
   */
  private void sendSelectPublisher()
  {
    XMPPConnection conn = m_Plugin.getOFSConnection();
    VsState stData = m_Plugin.getVsState();
    OFSMessage specPub = new OFSMessage();
    specPub.setType(IQ.Type.SET);
    specPub.setFrom(conn.getUser());
    specPub.setTo(conn.getHost());
    specPub.setPacketID("create_"+ stData.getNextOFSid());
    specPub.setOpcode("REQ_select_publisher");
    specPub.setVoucher_publisher(m_Plugin.getLoginSecrets().getPublisher());

    // create filter and add it to message listener instance
    PacketIDFilter pFilter = new PacketIDFilter(specPub.getPacketID());
    m_Plugin.getOFSListener().addFilter(specPub.getPacketID(), pFilter);

    conn.sendPacket(specPub);
    stData.setLastActivity(specPub);
  } // end of sendSelectPublisher()

  /**
   * Called on KeygenTask's thread after setKeys. It sends the base64 public key, the publisher and
   * the prefix field's text.
   */
  private void sendInitKey()
  {
    XMPPConnection conn = m_Plugin.getOFSConnection();
    VsState stData = m_Plugin.getVsState();
    VsSecrets secrets = m_Plugin.getLoginSecrets();
    OFSMessage keyInit = new OFSMessage();
    keyInit.setType(IQ.Type.SET);
    keyInit.setFrom(conn.getUser());
    keyInit.setTo(conn.getHost());
    keyInit.setPacketID("create_"+ stData.getNextOFSid());
    keyInit.setOpcode("REQ_init_key");
    keyInit.setVoucher_publisher(secrets.getPublisher());
    String pubkeyTxt = StringUtils.encodeBase64(secrets.getPubKey().getEncoded(), false);
    keyInit.setPublic_key(pubkeyTxt);
    keyInit.setVSprefix(m_VSprefix.getText());

    // create filter and add it to message listener instance
    PacketIDFilter pFilter = new PacketIDFilter(keyInit.getPacketID());
    m_Plugin.getOFSListener().addFilter(keyInit.getPacketID(), pFilter);

    conn.sendPacket(keyInit);
    stData.setLastActivity(keyInit);
  } // end of sendInitKey()

  /**
   * Builds a vs_details text and sends it in REQ_init_safe, encrypted as a whole to the VP public
   * key. Inside it, the secret details are encrypted with the passphrase and the recovery details
   * with a hash of the answers, while hashkey, long-phrase, recovery index and login index go in
   * directly. It also stores a DHT hash in the secrets. Each failure logs, shows an error and
   * returns before sending.
   */
  private void sendInitSafe()
  {
    XMPPConnection conn = m_Plugin.getOFSConnection();
    VsState stData = m_Plugin.getVsState();
    VsSecrets secrets = m_Plugin.getLoginSecrets();
    OFSMessage safeInit = new OFSMessage();
    safeInit.setType(IQ.Type.SET);
    safeInit.setFrom(conn.getUser());
    safeInit.setTo(conn.getHost());
    safeInit.setPacketID("create_"+ stData.getNextOFSid());
    safeInit.setOpcode("REQ_init_safe");
    safeInit.setVoucher_publisher(secrets.getPublisher());

    // encrypt secret details data blob
    StringBuilder detBuff = new StringBuilder(4096);  // secret dets to encrypt
    detBuff.append("<vs_details>\n");
    detBuff.append("\t<VS_number>"+ secrets.getVSnumber());
    detBuff.append("</VS_number>\n");
    detBuff.append("\t<secret_details>\n");
    StringBuilder secDets = new StringBuilder(4096);  // details sections
    PublicKey pubKey = secrets.getPubKey();
    byte[] certEnc = null;
    // The certificate's DER bytes are base64 encoded into the secret details.
    try { certEnc = secrets.getCertificate().getEncoded(); }
    catch (CertificateEncodingException cee)
    {
      Log.error("Could not get encoded bytes of VS cert", cee);
      showError("bad certificate encoding",cee.getMessage());
      return;
    }
    secDets.append("<voucher_publisher>");
    secDets.append(secrets.getPublisher());
    secDets.append("</voucher_publisher>\n");
    secDets.append("<certificate>");
    secDets.append(StringUtils.encodeBase64(certEnc));
    secDets.append("</certificate>\n");

    PrivateKey privKey = secrets.getPrivKey();
    secDets.append("<private_key>");
    secDets.append(StringUtils.encodeBase64(privKey.getEncoded(), false));
    secDets.append("</private_key>\n");

    secDets.append("<voucher_index>");
    secDets.append(new String(secrets.getVoucherIndex()));
    secDets.append("</voucher_index>\n");
    secDets.append("<voucher_rd_cap>");
    secDets.append(new String(secrets.getVoucherReadCap()));
    secDets.append("</voucher_rd_cap>\n");
    secDets.append("<receipts_index>");
    secDets.append(new String(secrets.getReceiptIndex()));
    secDets.append("</receipts_index>\n");
    secDets.append("<receipts_rw_cap>");
    secDets.append(new String(secrets.getReceiptRWCap()));
    secDets.append("</receipts_rw_cap>\n");
    secDets.append("<voucher_rw_cap>");
    secDets.append(secrets.getVouchRWCap());
    secDets.append("</voucher_rw_cap>\n");
    // secDets encrypted with key from passphrase, as base64
    String encDetails =
      EncodingUtils.makeBase64DESkeyEncStr(secDets.toString(), m_Passphrase);

    // makeBase64DESkeyEncStr signals failure with null, which stops the request before anything is
    // sent.
    if (encDetails == null)
    {
      Log.error("Unable to encrypt secret details blob");
      showError("unable to encrypt secret details blob");
      return;
    }

    detBuff.append(encDetails +"\n");
    detBuff.append("\t</secret_details>\n");

    // hashkey - SHA-512 hash of VS number and PIN
    MessageDigest md = null;
    // Each SHA-512 digest below starts from a reset state. hashkey is SHA-512 over the VS number
    // bytes followed by the PIN bytes, so VS number 'ab12' with PIN '1234' hashes the bytes of
    // 'ab121234'.
    try { md = MessageDigest.getInstance("SHA-512"); }
    catch (NoSuchAlgorithmException nsae)
    { Log.error("Cannot find SHA-512 hash algorithm", nsae); 
      showError("can't construct SHA512 hash", nsae.getMessage()); return; }
    md.update(secrets.getVSnumber().getBytes());
    md.update(m_PIN.getBytes());
    byte[] hashkeyBytes = md.digest();
    detBuff.append("\t<hashkey>");
    detBuff.append(StringUtils.encodeBase64(hashkeyBytes,false));  // in clear to VP
    detBuff.append("</hashkey>\n");

    String LPstr = new String(m_LongPhrase);
    detBuff.append("\t<long-phrase>"+ LPstr +"</long-phrase>\n");

    // recovery_details data
    detBuff.append("\t<recovery_details>");
    // The recovery details repeat the VS number, publisher, PIN, long-phrase and passphrase, so
    // all of them are held under the answer-derived key.
    StringBuilder recovDet = new StringBuilder(2048);
    recovDet.append("<VS_number>"+ secrets.getVSnumber());
    recovDet.append("</VS_number>\n");
    recovDet.append("<voucher_publisher>");
    recovDet.append(secrets.getPublisher());
    recovDet.append("</voucher_publisher>\n");
    recovDet.append("<pin>"+ m_PIN +"</pin>\n");
    recovDet.append("<long-phrase>"+ LPstr +"</long-phrase>\n");
    recovDet.append("<passphrase>"+ new String(m_Passphrase));
    recovDet.append("</passphrase>\n");

    // recovery_index
    md.reset();
    // The recovery key input joins the VS number and the five lowercased, untrimmed answers with
    // ':', for example 'ab12:red:paris:...'. A change in letter case leaves the hash the same, but
    // a change in spaces or punctuation alters it.
    StringBuilder rh = new StringBuilder(1024);  // concatenate with : separators
    rh.append(secrets.getVSnumber()+":");
    rh.append(m_Answer1UI.getText().toLowerCase()+":");
    rh.append(m_Answer2UI.getText().toLowerCase()+":");
    rh.append(m_Answer3UI.getText().toLowerCase()+":");
    rh.append(m_Answer4UI.getText().toLowerCase()+":");
    rh.append(m_Answer5UI.getText().toLowerCase());
    byte[] recovHash = md.digest(rh.toString().getBytes());

    // encrypt recovery details and append
    String encRecov = EncodingUtils.makeBase64DESkeyEncStr(recovDet.toString(), recovHash);

    if (encRecov == null)
    {
      Log.error("Could not encrypt recovery details to answer hash");
      showError("unable to encrypt recovery details to answer hash");
      return;
    }
    detBuff.append(encRecov);
    detBuff.append("</recovery_details>\n");

    // append recovery index
    md.reset();
    // The recovery index is SHA-512 of the 64-byte recovery hash, so the same VS number and
    // answers always give the same index.
    byte[] recovIdx = md.digest(recovHash);  // hash the hash
    detBuff.append("\t<recovery_index>");
    detBuff.append(StringUtils.encodeBase64(recovIdx,false));  // leave in clear
    detBuff.append("</recovery_index>\n");

    // login_index
    md.reset();
    // login_index is SHA-512 of the 64-byte hashkey followed by the long-phrase bytes, so it
    // depends on the VS number, the PIN and the long-phrase together.
    md.update(hashkeyBytes);
    md.update(LPstr.getBytes());  // long-phrase typically ASCII
    byte[] loginIdx = md.digest();
    detBuff.append("\t<login_index>");
    detBuff.append(StringUtils.encodeBase64(loginIdx,false));  // leave in clear
    detBuff.append("</login_index>\n");

    detBuff.append("</vs_details>");

    // cache values so other panels can quickly pull out data and stash in
    // LoginSecrets for later use
    md.reset();
    // The DHT hash covers the VS number, PIN and passphrase bytes, in that order, and is stored
    // base64 encoded through setDHThash.
    md.update(secrets.getVSnumber().getBytes());
    md.update(m_PIN.getBytes());
    md.update(m_Passphrase);
    byte[] dhtHash = md.digest();
    String hashStr = StringUtils.encodeBase64(dhtHash,false);
    secrets.setDHThash(hashStr);

    // encrypt details blob to VP public key and add to message
    PublicKey vpPubkey = secrets.getVPKey();
    // Without a VP key the blob cannot be encrypted, so nothing is sent.
    if (vpPubkey == null)
    {
      Log.error("VP pubkey not available");
      showError("missing VP pubkey");
      return;
    }
    else
    {
      String encDetBlob = EncodingUtils.makeBase64PubkeyEncStr(detBuff.toString(), vpPubkey);
      if (encDetBlob == null)
      {
        Log.error("Could not encrypt details blob for VP");
        showError("error encrypting details blob with VP pubkey");
        return;
      }
      safeInit.setDetails_blob(encDetBlob);
    }
 
    // create filter and add it to message listener instance
    PacketIDFilter pFilter = new PacketIDFilter(safeInit.getPacketID());
    m_Plugin.getOFSListener().addFilter(safeInit.getPacketID(), pFilter);

    conn.sendPacket(safeInit);
    stData.setLastActivity(safeInit);
  } // end of sendInitSafe()

  /**
   * Schedules a TextComponentMod on the event thread and keeps m_DoingUndo set until it runs. The
   * flag is shared by all guarded fields, so only one correction can be pending, and any further
   * request is dropped until it finishes; null arguments are ignored.
   */
  private void queueTextMod(JTextComponent txtComp, String newText)
  {
    if ((txtComp == null) || (newText == null))
      return;

    // if doing undo already, this edit must be invalid
    if (m_DoingUndo)
      return;

    TextComponentMod modifier = new TextComponentMod(txtComp, newText);
    m_DoingUndo = true;  // trying to remove disallowed edit
    SwingUtilities.invokeLater(modifier);  // clears m_DoingUndo when done
  } // end of queueTextMod() 

  /**
   * Enables the current page's submit button only when its inputs qualify, and rewrites its
   * tooltip. On the first page that means m_HavePrefix. On the form page the PIN must have exactly
   * m_PINLength characters and equal its confirmation, both phrases must be in range and
   * confirmed, and all five answers must be non-empty.
   */
  private void updateSubmitButtonState()
  {
    // upon activation, activate submission button
    if (m_FirstPage)
    {
      if (m_HavePrefix)
      {
        m_SubmitButton.setEnabled(true);  // all set
        m_SubmitButton.setToolTipText("Click here to create your safe");
      }
      else
      {
        m_SubmitButton.setEnabled(false);
        if (m_PubList.size() == 1)
          m_SubmitButton.setToolTipText("Enter your safe identifying name");
        else
          m_SubmitButton.setToolTipText("<html>Select your publisher, and enter<br/>your safe identifying name</html>");
      }
    }
    else
    {
      // check PIN, long-phrase, and passphrase fields, if they are the
      // right length and confirmed, and all answers are non-empty, then activate
      String pin = m_PINUI.getText();
      String pinConf = m_PINUIConf.getText();
      boolean havePin = false;
      // PIN digits are not rechecked here; PINDocumentListener keeps non-digits out of both PIN
      // fields.
      if ((pin.length() == m_PINLength) && pin.equals(pinConf))
        havePin = true;

      String longPh = m_LPhUI.getText();
      String longPhConf = m_LPhUIConf.getText();
      boolean haveLongphrase = false;
      if ((longPh.length() >= M_Longphrase_Min) 
          && (longPh.length() <= M_Longphrase_Max) 
          && longPh.equals(longPhConf))
        haveLongphrase = true;

      boolean havePassphrase = false;
      String passPh = m_PPhUI.getText();
      String passPhConf = m_PPhUIConf.getText();
      if ((passPh.length() >= M_Passphrase_Min) 
          && (passPh.length() <= M_Passphrase_Max) 
          && passPh.equals(passPhConf))
        havePassphrase = true;

      boolean haveAnswers = false;
      String ans1 = m_Answer1UI.getText();
      String ans2 = m_Answer2UI.getText();
      String ans3 = m_Answer3UI.getText();
      String ans4 = m_Answer4UI.getText();
      String ans5 = m_Answer5UI.getText();
      if ((!ans1.isEmpty() && !ans2.isEmpty() && !ans3.isEmpty() 
          && !ans4.isEmpty() && !ans5.isEmpty() ))
        haveAnswers = true;
      
      // The tooltip lists what is still missing: with the PIN and the answers missing, it reads
      // 'Enter and confirm your PIN, recovery answers'.
      StringBuilder tip = new StringBuilder(256);
      tip.append("Enter and confirm your ");
      if (!havePin)
        tip.append("PIN, ");
      if (!haveLongphrase)
        tip.append("long-phrase, ");
      if (!havePassphrase)
        tip.append("passphrase, ");
      if (!haveAnswers)
        tip.append("recovery answers");

      if (havePin && haveLongphrase && havePassphrase && haveAnswers)
      {
        m_SubmitButton.setEnabled(true);
        m_SubmitButton.setToolTipText("Click here to create your safe");
      }
      else
      {
        m_SubmitButton.setEnabled(false);
        m_SubmitButton.setToolTipText(tip.toString());
      }
    }
  } // end of updateSubmitButtonState()

  /**
   * Implementation of ActionListener interface.
   * Causes the input field to switch focus.
   *
   * @param ae  action event generated when focus needs to leave a text field
   */
  @Override
  public void actionPerformed(ActionEvent ae)
  {
    // transferFocus moves to the next component in focus traversal order, so Enter walks through
    // the form one field at a time.
    Object src = ae.getSource();
    if (src instanceof JTextField)
    {
      JTextField input = (JTextField)src;
      input.transferFocus();
    }
    else if (src instanceof JComboBox)
    {
      JComboBox box = (JComboBox)src;
      box.transferFocus();
    }
  } // end of actionPerformed()

  /**
   * All three overloads pass through to the tab manager's matching showError, with an optional
   * cause and an optional suggested action.
   */
  private void showError(String errMsg)
  { m_Plugin.getTabManager().showError(errMsg); }

  private void showError(String errMsg, String cause)
  { m_Plugin.getTabManager().showError(errMsg, cause); }

  private void showError(String errMsg, String cause, String action)
  { m_Plugin.getTabManager().showError(errMsg, cause, action); }

  /**
   * Clears any raw passwords in this object on GC.
   *
   * @throws Throwable if the superclass finalizer fails
   */
  @Override
  protected void finalize() throws Throwable
  {
    try
    {
      // Passphrase bytes are overwritten with zeros and long-phrase characters with spaces; the
      // superclass finalizer runs even if the clearing throws.
      if (m_Passphrase != null)
        Arrays.fill(m_Passphrase, (byte)'\0');
      if (m_LongPhrase != null)
        Arrays.fill(m_LongPhrase, ' ');
    }
    finally
    { super.finalize(); }
  } // end of finalize()
} // end of NewSafePane class
