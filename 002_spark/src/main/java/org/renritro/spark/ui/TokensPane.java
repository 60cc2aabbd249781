/*
 * Runs the tab where a user buys tokens by spending vouchers, from entering a quantity to handling
 * the provider's reply. prepDisplay chooses between two flows: an automatic one, when another pane
 * is waiting for tokens, which picks vouchers and fires the purchase action at once, and a manual
 * one that shows the voucher table and a quantity field. The quantity field's listener and
 * voucherSelectChanged keep m_LotSize, the price labels and the buy button in step. The purchase
 * action builds a signed and then encrypted VoucherRequest, commits the chosen vouchers and sends
 * it as an IQ SET. processPurchTokenReply then decrypts and verifies the reply, stores any change
 * voucher and spends the committed vouchers.
 */
package org.renritro.spark.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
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
import org.renritro.spark.AssetPriceCache;
import org.renritro.spark.EncodingUtils;
import org.renritro.spark.OFSMessage;
import org.renritro.spark.SafeClient;
import org.renritro.spark.VoucherRequest;
import org.renritro.spark.VsSecrets;
import org.renritro.spark.VsState;
import org.renritro.spark.XMLToken;
import org.renritro.spark.XMLVoucher;

/**
 * The <code>TokensPane</code> tab UI allows a user to purchase tokens with
 * a voucher.
 */
public final class TokensPane extends WorkPane
{
  /**
   * Inclusive bounds on a purchase: 10 and 200 are accepted, while 9 or 201 are refused by the
   * purchase action and turn the quantity field red in buildEquivStrings.
   */
  private static final int  M_MinTokens = 10;
  private static final int  M_MaxTokens = 200;

  /**
   * Shared by the Buy Now button and the automatic flow, which calls actionPerformed on it
   * directly instead of waiting for a click.
   */
  private AbstractAction m_PurchTokensAction;
  private AbstractAction m_AbortAction;

  private JButton      m_PurchaseButton;
  private JButton      m_AbortButton;
  private JPanel       m_TokBuy;
  private JPanel       m_QuanPane;
  private JTextField   m_TokenQuantity;
  private JLabel       m_TokenValue;
  private JLabel       m_TokenEquiv;

  /**
   * Current token quantity. Zero means prepDisplay must reload it from user preferences. It is set
   * by parseValue and the purchase action, and reset to zero after an abort or a finished
   * purchase.
   */
  private int          m_LotSize;
  /**
   * True from the moment queueTextMod schedules a rewrite until TextComponentMod.run has applied
   * it. While it is set, both listener callbacks return early so the rewrite's own events are not
   * parsed again.
   */
  private boolean      m_DoingUndo;
  private TokDocumentListener m_TokQuantListener;

  /**
   * Chosen by prepDisplay. When true, purchase problems go to the log instead of dialogs, a
   * progress bar replaces the status bar and no success message is shown.
   */
  private boolean      m_AutoMode = true; // for indirectly triggered buying
  private JProgressBar m_AutoProgress;

  // inner class
  final class TokDocumentListener implements DocumentListener
  {
    /**
     * Reparses after each insertion. If the new text fails parseValue, it rebuilds the text with
     * the inserted run removed and queues that text for later, because Swing does not allow a
     * document to be changed from inside its own listener notification.
     */
    @Override
    public void insertUpdate(DocumentEvent de)
    {
      // These events come from TextComponentMod.setText replacing the text, not from the user.
      if (m_DoingUndo)
      {
        return;
      }
      Document doc = de.getDocument();
      String curTxt = "";
      if (parseValue())
      {
        buildEquivStrings();
      }
      else
      {
        // undo the rejected insertion by queueing a text change without it
        int changeAt = de.getOffset();
        try
        {
          // Reads the whole text after the insertion, so the inserted characters sit at the event
          // offset for the event length.
          curTxt = doc.getText(0, doc.getLength()); // make a copy
          // For example, typing "x" at offset 1 into "15" gives "1x5". With an offset of 1 and a
          // length of 1, the rebuilt text is "1" + "5", which is "15" again.
          String modTxt = curTxt.substring(0, changeAt)
                          + curTxt.substring(changeAt + de.getLength());
          queueTextMod(m_TokenQuantity, modTxt);
        }
        catch (BadLocationException ble)
        {
          Log.error("Cannot undo bad token quantity edit", ble);
        }
      }
    }

    /**
     * Deletions are never undone. If the remaining text does not parse, m_LotSize keeps its
     * previous value and the labels are not refreshed.
     */
    @Override
    public void removeUpdate(DocumentEvent de)
    {
      if (m_DoingUndo)
      {
        return;
      }

      if (parseValue())
      {
        buildEquivStrings();
      }
    }

    @Override
    public void changedUpdate(DocumentEvent de)
    {
      // Plain text fields fire this only for attribute changes, which this field is not expected
      // to produce.
      Log.debug("Got unexpected changedUpdate event from JTextField");
    }

    // take the user field and parse it out.  Sets m_LotSize
    private boolean parseValue()
    {
      // Returns true and updates m_LotSize only when the whole field is acceptable. Empty text and
      // "0" both mean zero, so the user can clear the field; zero then fails the range check in
      // buildEquivStrings and keeps the button disabled.
      String enteredVal = m_TokenQuantity.getText();
      if (enteredVal.isEmpty() || enteredVal.equals("0"))
      {
        m_LotSize = 0;
        return true;
      }
      // don't allow units in the token qty
      if (enteredVal.indexOf('l') != -1
          || enteredVal.indexOf('L') != -1)
      {
        return false;
      }
      // only allow positive qtys
      if (enteredVal.startsWith("-") || enteredVal.startsWith("+"))
      {
        // Integer.parseInt accepts a leading sign, so "-5" or "+5" would pass without this check.
        return false;
      }

      int lotSize = 0;
      try
      {
        // Text beyond the int range throws NumberFormatException and is rejected. Numbers such as
        // 999 are accepted here and only flagged by the range check in buildEquivStrings.
        Integer val = Integer.parseInt(enteredVal);
        lotSize = val;
      }
      catch (NumberFormatException nfe)
      {
        return false;
      }

      // Reached only after a successful parse, so a rejected edit leaves the last good value in
      // place.
      m_LotSize = lotSize;
      return true;
    }
  }

  // this runs later on the event thread to modify the contents of a text
  // component outside of the document listener callback that requested it.
  class TextComponentMod implements Runnable
  {
    /**
     * The component to rewrite and the full replacement text, captured when the rewrite is queued.
     */
    JTextComponent m_ModComponent;
    String         m_NewContents;

    public TextComponentMod(JTextComponent txtComp, String newText)
    {
      m_ModComponent = txtComp;
      m_NewContents = new String(newText);
    }

    @Override
    public void run()
    {
      // brief pause before applying the change
      try
      {
        // Waits 25 ms before writing the replacement text.
        Thread.sleep(25);
      }
      catch (InterruptedException ie)
      {
      }

      // setText fires its own remove and insert events while m_DoingUndo is still true, so the
      // listener skips them. The flag is cleared only after the text has been replaced.
      m_ModComponent.setText(m_NewContents);
      m_DoingUndo = false;

      // Puts the caret at the end of the restored text, for example after the "5" of "15".
      m_ModComponent.setCaretPosition(m_NewContents.length());
      // The listener ignored this rewrite, so the labels and buy button are refreshed here from
      // the unchanged m_LotSize.
      buildEquivStrings();
    }
  }

  /** makes the tab pane */
  public TokensPane(SafeClient plugin, HomePane home)
  {
    super(plugin, home);

    // The minimum of 10 in this text is written out by hand and matches M_MinTokens.
    String buyTxt =
    "You don't have enough tokens to perform the last operation you "
    + "requested." +
    "<br/><br/>" +
    "Please select a voucher and enter the number of tokens you wish to buy "
    +
    "(minimum 10).  You will receive a voucher back for any change.";
    m_UserInstructs = buyTxt;

    // The action has to exist before the button is built from it.
    setPurchTokensAction();
    m_PurchaseButton = new JButton(m_PurchTokensAction);
    m_PurchaseButton.setFont(m_Plugin.M_ButtonFont);
    // Stays disabled until buildEquivStrings or voucherSelectChanged finds a valid quantity and a
    // large enough voucher.
    m_PurchaseButton.setEnabled(false);

    // Abort clears the pending-token request and queues a move to the main menu. Resetting
    // m_LotSize makes the next visit reload the preferred lot size.
    m_AbortAction = new AbstractAction("Abort Purchase")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        m_LotSize = 0; // force a refresh next time looking to buy tokens

        m_ButtonPane.removeAll();

        TabManager tm = m_Plugin.getTabManager();
        // The pending-token pane is cleared here and on every failure path in
        // processPurchTokenReply. On success the code moves on to the pending-tokens screen
        // instead.
        tm.setPendingTokens(null);
        // queueTransition only records the target screen; makeTransition performs the move.
        tm.queueTransition(new Integer(TabManager.M_GO_MAIN_MENU));
        tm.makeTransition();
      }
    };

    m_AbortButton = new JButton(m_AbortAction);
    m_AbortButton.setToolTipText(
      "<html>Click here to abort token purchase<br/>" +
      "and return to the main menu</html>");
    m_AbortButton.setFont(m_Plugin.M_ButtonFont);

    m_HeadingPane.setLayout(new GridLayout(1, 3));

    // setup quantity input
    m_TokQuantListener = new TokDocumentListener();
    m_TokenQuantity = new JTextField(6);
    m_TokenQuantity.setToolTipText("Enter the number of tokens you want");
    m_TokenQuantity.setHorizontalAlignment(SwingConstants.RIGHT);
    m_TokenQuantity.setPreferredSize(new Dimension(40, 30));
    m_TokenQuantity.setMaximumSize(new Dimension(40, 30));
    // Pressing Enter in the field goes to actionPerformed below, which only moves the focus on.
    m_TokenQuantity.addActionListener(this);

    m_TokenValue = new JLabel();
    m_TokenValue.setHorizontalAlignment(SwingConstants.CENTER);
    m_TokenValue.setFont(m_ParentHome.M_TableFont);

    m_TokenEquiv = new JLabel();
    m_TokenEquiv.setHorizontalAlignment(SwingConstants.CENTER);
    m_TokenEquiv.setFont(new Font("SansSerif", Font.ITALIC, 13));
    m_TokenEquiv.setBorder(m_InsetBorder);

    m_TokBuy = new JPanel(new GridBagLayout());
    m_TokBuy.setBorder(null);
    // Takes its size from the UIManager entry "vouchTableDim".
    m_TokBuy.setPreferredSize(UIManager.getDimension("vouchTableDim"));

    m_QuanPane = new JPanel();
    m_QuanPane.setLayout(new BoxLayout(m_QuanPane, BoxLayout.X_AXIS));
    m_QuanPane.setBorder(m_InsetBorder);
    m_QuanPane.setOpaque(false);

    // progress bar shown in the status bar during automatic purchases
    m_AutoProgress = new JProgressBar();
    m_AutoProgress.setStringPainted(true);
    m_AutoProgress.setFont(m_ParentHome.M_DataFont);
    m_AutoProgress.setBackground(Color.LIGHT_GRAY);
    m_AutoProgress.setOpaque(true);
    m_AutoProgress.setIndeterminate(true);

    m_WorkArea.setBorder(null);
  }

  private void setPurchTokensAction()
  {
    // no tooltips set here - as voucher and quantity change, these are
    // recomputed
    final String stdErr = "could not buy tokens";
    // Checks the typed quantity and the selected vouchers, builds and secures a VoucherRequest for
    // quantity times one token's value, commits the vouchers and sends the request. Any failed
    // check stops the action before anything is committed.
    m_PurchTokensAction = new AbstractAction("Buy Now")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        Integer lotSz = null;
        try
        {
          // Reads the field text rather than m_LotSize. In automatic mode prepDisplay has already
          // written m_LotSize into the field.
          lotSz = Integer.parseInt(m_TokenQuantity.getText());
        }
        catch (NumberFormatException nfe)
        {
          showError("cannot purchase tokens", "invalid token lot size entered, "
                      + m_TokenQuantity.getText(),
                    "please enter a positive integral number");
          return;
        }

        int sz = lotSz;

        // For example, 5 is refused with the minimum message, 250 with the maximum message, and 10
        // up to 200 go on.
        if (sz < M_MinTokens)
        {
          showError("cannot purchase tokens", "invalid token lot size entered, " + sz,
                    "please enter a positive integral number at least "
                      + M_MinTokens);
          return;
        }
        if (sz > M_MaxTokens)
        {
          showError("cannot purchase tokens", "too many tokens requested, " + sz,
                    "please enter a number <= " + M_MaxTokens);
          return;
        }

        if (sz != m_LotSize)
        {
          m_LotSize = sz;
        }

        VoucherTableModel vtm = m_ParentHome.getVoucherModel();

        // In manual mode the table is in single-select mode, so this list holds at most one
        // voucher. The automatic flow may select several.
        ArrayList<XMLVoucher> pmtVouchers = vtm.getSelectedVouchers();
        if (pmtVouchers.isEmpty())
        {
          if (!m_AutoMode)
          {
            showError("could not buy tokens", "no vouchers selected",
                      "please select exactly one voucher to use for payment");
          }
          else
          {
            Log.error("No vouchers for auto-token purchase");
          }

          return;
        }

        // Adds up the value of every selected voucher, for example 0.3 + 0.5 = 0.8. The asset and
        // units are taken from the first voucher only.
        double vVal = 0;
        String asset = null;
        String unit = null;
        for (XMLVoucher voucher : pmtVouchers)
        {
          vVal += voucher.getNPV();
          if (asset == null)
          {
            asset = voucher.getAsset();
            unit = voucher.getUnits();
          }
        }

        Integer tQuant = new Integer(m_LotSize);

        Double oneToken = XMLToken.getValueOfOneToken(asset, unit);
        // Cost in voucher units. For example, 20 tokens at 0.015 each cost 0.3.
        double grVal = tQuant.doubleValue() * oneToken.doubleValue();

        if (vVal < grVal)
        {
          if (!m_AutoMode)
          {
            showError("could not buy tokens",
                      "your voucher is of insufficient size",
                      "please select a voucher worth at least " + grVal
                        + " grams");
          }
          else
          {
            Log.error("Insufficient vouchers for auto-token purchase");
          }
          return;
        }

        // Collect up suitable vouchers
        Hashtable<XMLVoucher, String> vouchers = vtm.getVoucherList();

        VsSecrets secData = m_Plugin.getLoginSecrets();

        VoucherRequest vReq = new VoucherRequest();
        // One input voucher is split and several are merged. In both cases the single output value
        // is the token cost, and any change comes back in the reply.
        if (pmtVouchers.size() == 1)
        {
          vReq.setAction("split");
        }
        else
        {
          vReq.setAction("merge");
        }
        vReq.setSigningVS(secData.getVSnumber());
        vReq.setFolderHash(new String(secData.getVoucherIndex()));
        vReq.setFolderCap(secData.getVouchRWCap());
        HashMap<String, XMLVoucher> inpVouchers = vReq.getVouchers();
        for (XMLVoucher voucher : pmtVouchers)
        {
          String sdsFile = vouchers.get(voucher);
          inpVouchers.put(sdsFile, voucher);
        }
        vReq.addOutputValue(grVal, unit);
        // The request is marked initialized before it is signed. It is then signed with our
        // private key and encrypted for the provider, and sendPurchaseTokens refuses any request
        // that is not encrypted.
        vReq.setInitialized();

        if (!vReq.signDetails(secData.getPrivKey()))
        {
          Log.error("Unable to sign VR with VS privkey");
          showError(stdErr, "error signing token purchase request");
          return;
        }

        if (!vReq.encryptDetails(secData.getVPKey(), false))
        {
          Log.error("Unable to encrypt VR with VP pubkey");
          showError(stdErr, "error encrypting purchase request for VP");
          return;
        }

        // Committed only after signing and encryption succeed. processPurchTokenReply reads
        // getCommittedVouchers to decide which vouchers to spend.
        vtm.commitVouchers(pmtVouchers);

        sendPurchaseTokens(vReq);
      }
    };
  }

  private void sendPurchaseTokens(VoucherRequest vReq)
  {
    // Sends the request as an IQ SET over the OFS connection and registers a packet-ID filter so
    // the reply can be matched to it.
    if (vReq == null || !vReq.isEncrypted())
    {
      Log.error("Null or unencrypted <voucherRequest/> for token purchase");
      return;
    }

    VsState state = m_Plugin.getVsState();

    // we really shouldn't be here if we're not logged in...
    if (!state.isLoggedIn())
    {
      Log.error("Cannot buy tokens while not logged in!");
      showError("cannot buy tokens", "not logged in", "log in first");
      return;
    }

    // The wait cursor and disabled buttons stay until processPurchTokenReply restores them.
    m_ParentHome.setCursor(M_WaitCursor);
    setButtonState(false);

    if (m_AutoMode)
    {
      // Replaces everything in the status bar with the progress bar. processPurchTokenReply later
      // restores the default status bar.
      m_AutoProgress.setString(
        "Purchasing " + m_LotSize + " tokens, please wait");
      JPanel statBar = m_Plugin.getStatusBar();
      statBar.removeAll();
      statBar.add(m_AutoProgress);
      statBar.invalidate();
      statBar.revalidate();
      statBar.repaint();
    }

    XMPPConnection conn = m_Plugin.getOFSConnection();
    OFSMessage buyTok = new OFSMessage();
    buyTok.setType(IQ.Type.SET);
    buyTok.setFrom(conn.getUser());
    buyTok.setTo(conn.getHost());
    // Each packet ID is "purch_" plus the session's next OFS id, and the same ID keys the filter
    // below.
    buyTok.setPacketID("purch_" + state.getNextOFSid());
    buyTok.setOpcode("REQ_purchase_tokens");

    buyTok.setVoucher_publisher(m_Plugin.getLoginSecrets().getPublisher());
    buyTok.setVouchReq(vReq);

    PacketIDFilter pFilter = new PacketIDFilter(buyTok.getPacketID());
    m_Plugin.getOFSListener().addFilter(buyTok.getPacketID(), pFilter);

    // The packet is sent first and then recorded as the last activity.
    conn.sendPacket(buyTok);
    state.setLastActivity(buyTok);
  }

  /**
   * Process the reply from a purchTokens action.  The <purchased/> details
   * are encrypted to us and signed by the VP.  Decrypt them, verify the
   * signature, store any change voucher and refresh the token list.
   */
  public void processPurchTokenReply(OFSMessage purchRep)
  {
    // Ignores null replies and replies with any other opcode.
    if (purchRep == null || !purchRep.getOpcode().equalsIgnoreCase(
          "REP_tokens_purchased"))
    {
      Log.error("Bad token purchase reply received");
      return;
    }

    // The UI is restored before the error check, so an error reply also leaves the buttons usable.
    m_ParentHome.setCursor(null);
    setButtonState(true);

    if (m_AutoMode)
    {
      JPanel statBar = m_Plugin.getStatusBar();
      statBar.remove(m_AutoProgress);
      m_Plugin.setDefaultStatusBar();
    }

    TabManager tm = m_Plugin.getTabManager();
    final String stdErr = "could not process token purchase";

    if (purchRep.getType() == IQ.Type.ERROR)
    {
      Log.error("Error purchasing tokens, code " + purchRep.getErrcode()
                  + ": " + purchRep.getErrmsg());
      showError(stdErr,
                "code " + purchRep.getErrcode() + ": " + purchRep.getErrmsg());
      tm.setPendingTokens(null);
      return;
    }

    // Shown again while the reply is decrypted, parsed and checked.
    m_ParentHome.setCursor(M_WaitCursor);

    // <purchased/>
    VsSecrets secrets = m_Plugin.getLoginSecrets();
    // The <purchased/> payload is encrypted to our public key, so only our private key can decrypt
    // it. A null or empty result counts as failure.
    String decPurch = EncodingUtils.getStrFromBase64PubkeyEnc(
      purchRep.getPurchased(), secrets.getPrivKey());
    if (decPurch == null || decPurch.isEmpty())
    {
      Log.error("Unable to decode <purchased/> of "
                  + purchRep.getOpcode());
      m_ParentHome.setCursor(null);
      showError(stdErr, "could not decrypt reply confirmation",
                "log in again to recheck your voucher and token lists");
      tm.setPendingTokens(null);
      return;
    }
    Element purchElt = EncodingUtils.buildElement(decPurch);
    if (purchElt == null)
    {
      Log.error("Unable to parse <purchased/> of "
                  + purchRep.getOpcode());
      m_ParentHome.setCursor(null);
      showError(stdErr, "could not parse confirmation details");
      tm.setPendingTokens(null);
      return;
    }

    // All we really need is the tokenCount (int) and the <voucher/>
    int tokenCount = 0;
    XMLVoucher changeVoucher = null;
    String chngVouchFile = null;

    try
    {
      Element newToksElt = purchElt.element("tokenCount");
      if (newToksElt == null)
      {
        throw new DocumentException("Missing tokenCount list");
      }
      tokenCount = Integer.parseInt(newToksElt.getText());

      Element vouchElt = purchElt.element("voucher");
      if (vouchElt == null)
      {
        throw new DocumentException("Missing change voucher");
      }
      // A bare <voucher/> means the purchase left no change, so the voucher and its file name are
      // read only when the element has content.
      if (!vouchElt.asXML().equals("<voucher/>"))
      {
        changeVoucher = XMLVoucher.getVoucherRep(vouchElt);

        Element fileElt = purchElt.element("voucherFile");
        if (fileElt == null)
        {
          throw new DocumentException("Missing change voucher filename");
        }
        chngVouchFile = fileElt.getTextTrim();
      }

      // must also verify VP sig on the message
      Element sigElt = purchElt.element("signature");
      if (sigElt == null)
      {
        throw new DocumentException("Missing VP signature");
      }
      String b64Sig = sigElt.getTextTrim();
      // The signed data is the decrypted text up to the last "<signature". In
      // "<purchased>…<signature>S</signature></purchased>" only "<purchased>…" is checked, so the
      // bytes must match the signer's exactly.
      int sigIdx = decPurch.lastIndexOf("<signature");
      String sigData = decPurch.substring(0, sigIdx);

      Signature vpSig = null;
      try
      {
        vpSig = Signature.getInstance("SHA1withRSA");
        vpSig.initVerify(secrets.getVPKey());
        // The text is turned into bytes with the platform's default charset.
        vpSig.update(sigData.getBytes());
        if (!vpSig.verify(StringUtils.decodeBase64(b64Sig)))
        {
          throw new DocumentException("Invalid VP signature on reply");
        }
      }
      catch (NoSuchAlgorithmException nsae)
      {
        // All three crypto exceptions are wrapped as DocumentException so that one handler below
        // covers every failure.
        throw new DocumentException("No such sig algorithm", nsae);
      }
      catch (InvalidKeyException ike)
      {
        throw new DocumentException("Invalid VP pubkey", ike);
      }
      catch (SignatureException se)
      {
        throw new DocumentException(
          "Unable to validate token purchase reply signature", se);
      }
    }
    catch (DocumentException de)
    {
      Log.error("Parse error on token purchase reply", de);
      m_ParentHome.setCursor(null);
      showError(stdErr, "parse error: " + de.getMessage());
      tm.setPendingTokens(null);
      return;
    }

    // Any change voucher is added to the safe before the committed inputs are spent.
    if (changeVoucher != null)
    {
      // add our new change voucher to the safe
      m_ParentHome.addVoucher(changeVoucher, chngVouchFile);
    }

    m_ParentHome.setCursor(null);
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    ArrayList<XMLVoucher> commitList = vtm.getCommittedVouchers();
    // The committed inputs are spent only after the reply has been decrypted and its signature
    // verified.
    m_ParentHome.spendVouchers(commitList);
    if (!m_AutoMode)
    {
      tm.showInfo("Your purchase of " + tokenCount
                    + " tokens was successful.");
    }

    // When folder updates are still queued, the user is warned instead of the token list being
    // refreshed.
    if (purchRep.syncPending())
    {
      // folder updates are still pending - warn user tokens may be late
      showError("warning: folder updates were queued",
        "SDS timeout", "wait a few minutes for tokens to appear");
    }
    else
    {
      // refresh the token list from the SDS
      XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();

      // Refreshing the tokens needs a second round trip, so the buttons are disabled again during
      // it.
      m_ParentHome.setCursor(M_WaitCursor); // signifies a 2nd round trip
      setButtonState(false);

      // Asks the SDS for the current tokens.
      tm.queryTokens(sdsConn, true);

      m_ParentHome.setCursor(null);
    }

    // Now, where to next?
    m_LotSize = 0; // force the lot size to be recomputed next time
    m_ButtonPane.removeAll();

    // Moves on to the pending-tokens screen.
    tm.queueTransition(new Integer(TabManager.M_PENDING_TOKENS));
    tm.makeTransition();
  }

  // Start/next screen from Home screen
  @Override
  public void prepDisplay()
  {
    // Sets the heading, shows the token cost of the pending operation and then runs either the
    // automatic or the manual flow.
    buildValueHeader();
    buildScreenLabel("Buy Tokens");

    // Adjust the displayed text to the cause of the alert
    TabManager tm = m_Plugin.getTabManager();

    JPanel pendPane = tm.getPendingTokensPane();
    int tokReq = 0;
    String what = "";
    // Maps the waiting pane to a token cost, for example a MergePane gives "12 tokens to merge
    // vouchers". With no pane, or any other kind, the label reads "0 tokens ".
    if (pendPane instanceof ValidatePane)
    {
      tokReq = 4;
      what = "to validate a voucher";
    }
    else if (pendPane instanceof MergePane)
    {
      tokReq = 12;
      what = "to merge vouchers";
    }
    else if (pendPane instanceof SplitPane)
    {
      tokReq = 12;
      what = "to split a voucher";
    }
    else if (pendPane instanceof PaymentPane)
    {
      tokReq = 13;
      what = "to make a payment";
    }
    else if (pendPane instanceof NewReceiptPane)
    {
      tokReq = 1;
      what = "to store a receipt";
    }
    else if (pendPane instanceof IncomingPane)
    {
      tokReq = 6;
      what = "to receive a payment";
    }
    else if (pendPane instanceof ConfirmPane)
    {
      tokReq = 1;
      what = "to confirm a payment";
    }
    else if (pendPane instanceof CloseSafePane)
    {
      tokReq = 25;
      what = "to close a voucher safe";
    }

    m_TokenCost.setText(tokReq + " tokens " + what);

    // determine token lot size to offer to user: if m_LotSize is 0, use
    // the user's preferred lot size, otherwise keep the current value
    Integer tokLotSize = null;
    // For example, if preferences give 50 and m_LotSize is 0, the field shows 50. A value left
    // over from an earlier edit is kept instead.
    if (m_LotSize == 0)
    {
      tokLotSize = new Integer(m_Plugin.getUserPreferences().
                                 getTokenLotSize());
      m_LotSize = tokLotSize.intValue();
    }
    else
    {
      tokLotSize = new Integer(m_LotSize);
    }

    // In manual mode the listener added further down may already be attached, so this setText can
    // run it.
    m_TokenQuantity.setText(tokLotSize.toString());

    // did we get here from some other detail screen?
    JPanel fromPane = tm.getPendingTokensPane();
    // A pane waiting for tokens means the purchase runs automatically, with no voucher table or
    // quantity field.
    if (fromPane != null)
    {
      m_AutoMode = true;

      JLabel whatLab = new JLabel("Purchasing tokens " + what);
      whatLab.setFont(m_ParentHome.M_HeaderFont);

      m_TokBuy.removeAll();
      // Full-width rows stacked in the GridBag: a spacer, the label and another spacer.
      m_GBC.gridheight = 3;
      m_GBC.fill = GridBagConstraints.HORIZONTAL;
      m_GBC.gridwidth = GridBagConstraints.REMAINDER;
      m_GBC.anchor = GridBagConstraints.NORTH;
      m_TokBuy.add(Box.createVerticalStrut(150), m_GBC);
      m_TokBuy.add(whatLab, m_GBC);
      m_TokBuy.add(Box.createVerticalStrut(150), m_GBC);
      m_WorkArea.setViewportView(m_TokBuy);
      revalidate();
      repaint();

      // Auto-select vouchers to spend on tokens; bail if we have no
      // vouchers...
      Integer tQuant = new Integer(m_LotSize);

      VoucherTableModel vtm = m_ParentHome.getVoucherModel();

      Hashtable<XMLVoucher, String> issuerVouchers = vtm.getIssuerVouchers();
      // Without vouchers the automatic purchase stops here, before anything is selected.
      if (issuerVouchers.isEmpty())
      {
        showError("unable to purchase tokens for requested operation",
                  "your safe contains no vouchers");
        return;
      }

      // Value of the requested tokens in the first voucher's units
      XMLVoucher firstVouch = vtm.getFirstVoucher();
      Double oneToken = XMLToken.getValueOfOneToken(
        firstVouch.getAsset(), firstVouch.getUnits());
      double grVal = tQuant.doubleValue() * oneToken.doubleValue();

      vtm.deselectAll();
      // Multi-select lets several vouchers be combined, so the purchase action sends a merge when
      // more than one is chosen.
      vtm.setSelectMode(VoucherTableModel.M_SelectMulti);

      // A null result means the vouchers do not cover the cost, and the user is told to lower the
      // preferred lot size.
      ArrayList<XMLVoucher> selVouchers = vtm.autoSelectVouchers(grVal);
      if (selVouchers == null)
      {
        showError("unable to purchase tokens for requested operation",
                  "your safe contains insufficient voucher value",
                  "reduce the token lot size in your user preferences");
      }
      else
      {
        vtm.selectVouchers(selVouchers);

        // and kick off purchase straightaway
        ActionEvent trigger = new ActionEvent(
          m_PurchaseButton, m_LotSize, "AUTOBUY");
        m_PurchTokensAction.actionPerformed(trigger);
      }

      return;
    }

    // What follows will handle the case where user either manually
    // selects a voucher for payment or aborts the purchase entirely

    m_AutoMode = false;

    // abort button in the work bar, purchase button on the right
    m_WorkBar.removeAll();
    m_WorkBar.add(m_AbortButton);

    m_ButtonPane.removeAll();
    m_ButtonPane.add(Box.createHorizontalStrut(400)); // space out the buttons
    m_PurchaseButton.setEnabled(false); // comes online after user selects a voucher
    m_PurchaseButton.setToolTipText(
      "Select a voucher to pay for your token purchase");
    m_ButtonPane.add(m_PurchaseButton);

    // show the voucher table for manual selection
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    vtm.deselectAll();
    // Single-select means a manual purchase always spends exactly one voucher, which makes it a
    // split.
    vtm.setSelectMode(VoucherTableModel.M_SelectSingle);
    JTable vt = m_ParentHome.getVoucherTable();
    JScrollPane vouchSelect = new JScrollPane(vt);
    vouchSelect.setOpaque(true);
    vouchSelect.setBorder(null);
    vouchSelect.setPreferredSize(new Dimension(490, 150));

    m_TokBuy.removeAll();

    m_GBC.gridheight = 4;
    m_GBC.fill = GridBagConstraints.HORIZONTAL;
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    m_GBC.anchor = GridBagConstraints.WEST;
    m_TokBuy.add(vouchSelect, m_GBC);

    m_TokBuy.add(Box.createVerticalStrut(20), m_GBC);

    // create a horizontal flow layout under which the quantity widget will
    // sit & place a label followed by the text input
    m_QuanPane.removeAll();
    JLabel tokCntLab = new JLabel("Buy: ");
    tokCntLab.setLabelFor(m_TokenQuantity);
    tokCntLab.setFont(m_ParentHome.M_LabelFont);

    m_QuanPane.add(tokCntLab);
    // Cleared before the listener is attached so that leftover undo state cannot mute it.
    m_DoingUndo = false;
    m_TokenQuantity.getDocument().
      addDocumentListener(m_TokQuantListener);

    m_QuanPane.add(m_TokenQuantity);
    // Fills the labels and sets the buy button before they are laid out.
    buildEquivStrings();
    m_QuanPane.add(m_TokenValue);
    m_TokBuy.add(m_QuanPane, m_GBC);

    m_TokBuy.add(m_TokenEquiv, m_GBC);

    m_WorkArea.setViewportView(m_TokBuy);
  }

  // Sets the strings showing the value of each token and of all tokens
  // requested, and enables the buy button if the selected voucher covers it.
  private void buildEquivStrings()
  {
    // Formats with 2 to 4 decimals, no grouping and the default locale's separator. For example,
    // 0.2 becomes "0.20" and 0.015 becomes "0.015".
    DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
    df.setMaximumFractionDigits(4); // 2 min
    df.setMinimumFractionDigits(2);
    df.setMinimumIntegerDigits(1);
    df.setGroupingUsed(false); // no thousands separator

    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    Hashtable<XMLVoucher, String> issuerVouchers = vtm.getIssuerVouchers();
    // Called on each accepted edit, so an empty safe brings up this error again.
    if (issuerVouchers.isEmpty())
    {
      showError("unable to purchase tokens for requested operation",
                "your safe contains no vouchers");
      return;
    }

    // The unit price and display units come from the first voucher, whether or not it is selected.
    XMLVoucher firstv = vtm.getFirstVoucher();

    String asset = firstv.getAsset();
    Double oneToken = XMLToken.getValueOfOneToken(asset, firstv.getUnits());
    String dispUnits = XMLVoucher.getDisplayUnits(asset);

    StringBuilder eqv = new StringBuilder(32);
    eqv.append(" Tokens @ " + df.format(oneToken.doubleValue()) + " ");
    eqv.append(dispUnits + " = ");

    // For example, 20 tokens at 0.015 show " Tokens @ 0.015 X = 0.30 X", where X is the display
    // unit.
    double tokTot = m_LotSize * oneToken.doubleValue();
    eqv.append(df.format(tokTot) + " " + dispUnits);
    m_TokenValue.setText(eqv.toString());

    // An out-of-range quantity turns the field red and disables buying, whatever voucher is
    // selected.
    if (m_LotSize < M_MinTokens || m_LotSize > M_MaxTokens)
    {
      m_TokenQuantity.setForeground(Color.RED);
      m_TokenQuantity.setToolTipText("Enter at least " + M_MinTokens
                                       + " and at most " + M_MaxTokens
                                       + " tokens");
      m_PurchaseButton.setEnabled(false);
      m_PurchaseButton.setToolTipText("Enter a number of tokens between " +
                                        M_MinTokens + " and " + M_MaxTokens);
    }
    else
    {
      m_TokenQuantity.setForeground(Color.BLACK);
      m_TokenQuantity.setToolTipText("Enter the number of tokens you want");

      // Only the first selected voucher is compared with the total.
      ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
      if (!selVouchers.isEmpty())
      {
        XMLVoucher voucher = selVouchers.get(0);
        // Only enable the buy button if the user has selected a voucher
        // that's of sufficient value to cover the tokens they want
        if (voucher.getNPV() >= tokTot)
        {
          m_PurchaseButton.setToolTipText(
            "Click here to perform your token purchase");
          m_PurchaseButton.setEnabled(true);
        }
        else
        {
          m_PurchaseButton.setToolTipText("Select a voucher at least " +
                                            tokTot + " " + dispUnits
                                            + " in value");
          m_PurchaseButton.setEnabled(false);
        }
      }
      else
      {
        m_PurchaseButton.setToolTipText(
          "Select a voucher to pay for your token purchase");
        m_PurchaseButton.setEnabled(false);
      }
    }

    // token value converted to the user's preferred currency
    String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();
    AssetPriceCache apc = m_Plugin.getPricingModule();
    // When no price is found, a rate of 1 is used and the voucher units are shown as the currency.
    Double price = apc.getRelativePrice(dispUnits, prefCurrency);
    if (price == null)
    {
      // price lookup failed - use the voucher units
      price = new Double(1.0);
      prefCurrency = dispUnits;
    }

    // The minimum is still 2, so the converted figure always has exactly two decimals.
    df.setMaximumFractionDigits(2);
    String fiat = "( Equivalent to " + df.format(tokTot * price.doubleValue()) +
                    " " + prefCurrency + " )";
    m_TokenEquiv.setText(fiat);
  }

  // Tell the token purchase tab that something has changed in the list of
  // vouchers displayed and change the state of the purchase button
  public void voucherSelectChanged()
  {
    // Acts only in single-select mode, so selections made by the automatic flow are ignored. The
    // button is enabled only when the quantity is within range and the voucher is worth at least
    // quantity times one token's value.
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
    if (selVouchers.isEmpty() || vtm.getSelectMode() != VoucherTableModel.M_SelectSingle)
    {
      return;
    }

    Integer tQuant = new Integer(m_LotSize);
    XMLVoucher voucher = selVouchers.get(0);
    String dispUnits = XMLVoucher.getDisplayUnits(voucher.getAsset());
    Double oneToken = XMLToken.getValueOfOneToken(voucher.getAsset(),
                                                  voucher.getUnits());
    double grVal = tQuant.doubleValue() * oneToken.doubleValue();

    double vVal = voucher.getNPV();
    if (vVal < grVal)
    {
      // If the quantity is also out of range, the tooltip asks for a valid quantity rather than a
      // bigger voucher.
      if (m_LotSize >= M_MinTokens && m_LotSize <= M_MaxTokens)
      {
        m_PurchaseButton.setToolTipText("Select a voucher at least " + grVal
                                          + " " + dispUnits + " in value");
      }
      else
      {
        m_PurchaseButton.setToolTipText("Enter a number of tokens between "
                                          + M_MinTokens + " and " +
                                          M_MaxTokens);
      }

      m_PurchaseButton.setEnabled(false);
    }
    else
    {
      if (m_LotSize < M_MinTokens || m_LotSize > M_MaxTokens)
      {
        m_PurchaseButton.setToolTipText("Enter a number of tokens between "
                                          + M_MinTokens + " and " +
                                          M_MaxTokens);
        m_PurchaseButton.setEnabled(false);
      }
      else
      {
        m_PurchaseButton.setToolTipText(
          "Click here to perform your token purchase");
        m_PurchaseButton.setEnabled(true);
      }
    }
  }

  // -----------------------------------------------------------------
  // helper methods and inner classes

  // callback for setting up an undo of a keyboard character insertion.
  private void queueTextMod(JTextComponent txtComp, String newText)
  {
    // Schedules a rewrite of txtComp's text on the event thread and sets m_DoingUndo until the
    // rewrite has run.
    if (txtComp == null || newText == null)
    {
      return;
    }

    // Only one rewrite can be waiting at a time, so a second rejected edit before it runs is not
    // queued.
    if (m_DoingUndo)
    {
      return;
    }

    TextComponentMod modifier = new TextComponentMod(txtComp, newText);
    // Set before invokeLater, so every event fired until run() clears it is ignored.
    m_DoingUndo = true;
    SwingUtilities.invokeLater(modifier);
  }

  // -----------------------------------------------------------------
  // user input

  @Override
  public void actionPerformed(ActionEvent ae)
  {
    Object src = ae.getSource();

    // Events from the issuer selector go to WorkPane. Every other source is treated as the
    // quantity field.
    if (src == m_IssuerSel)
    {
      super.actionPerformed(ae); // to WorkPane handler
    }
    else // tokens quantity field
    {
      JTextField input = (JTextField)src;
      // Moves the focus on without touching the value, since the listener has already parsed it.
      input.transferFocus();
    }
  }
}
