/*
 * Provides the work screen for revalidating a single voucher, spending four tokens from that
 * voucher's issuer. prepDisplay() puts the shared voucher table in select mode M_SelectSingle with the button
 * disabled, and voucherSelectChanged() enables the button once a voucher is picked. The button's
 * action builds a signed and encrypted REQ_revalidate message, commits the voucher and tokens, and
 * sends the message over the plugin's OFS connection. It then blocks until a reply arrives or the
 * configured timeout passes. The reply, or a synthesized 504 error reply, goes to the plugin's OFS
 * listener, which does all result handling.
 */
package org.renritro.spark.ui;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JTable;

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
 * The work pane for validating a voucher.
 */

public final class ValidatePane extends WorkPane
{
  /**
   * Built once by setValidateAction() and shared with the button, so it must exist before the
   * button is constructed.
   */
  private AbstractAction m_ValidateAction;

  private JButton m_ValidateButton;




  /**
   * Sets up only the instruction text and the button; the screen itself is laid out each time by
   * prepDisplay().
   */
  public ValidatePane(SafeClient plugin, HomePane home)
  {
    super(plugin, home);

    // validate heading area

    m_HeadingPane.setLayout(new GridLayout(1, 3));

    m_UserInstructs =
      "Select a voucher to validate.  " +
      "(Expired vouchers can't be validated.)" +
      "<br/><br/>" +
      "Note: validating is not usually necessary.  Vouchers are validated " +
      "automatically when used during payments.  When a voucher is nearing " +
      "its expiry date, validating will renew it.";

    // The cost shown matches the four tokens requested and added to the request in the action
    // below.
    m_TokenCost.setText("Validation uses 4 tokens");

    // VALIDATE button

    setValidateAction();

    // setValidateAction() must run first, because the button takes its label and handler from
    // m_ValidateAction.
    m_ValidateButton = new JButton(m_ValidateAction);
    m_ValidateButton.setFont(m_Plugin.M_ButtonFont);
  }


  /**
   * Set up the Action that occurs when the Validate button gets clicked.
   */

  private void setValidateAction()
  {
    m_ValidateAction = new AbstractAction("Validate Now")
      {
        public void actionPerformed(ActionEvent e)
        {
          VoucherTableModel vtm = m_ParentHome.getVoucherModel();
          ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
          // The button is enabled for any non-empty selection, so the count is checked again here
          // and anything other than exactly one voucher is refused.
          if (selVouchers.size() < 1) {
            showError("no vouchers to validate", "none selected",
                      "please select exactly one voucher to validate");
            return;
          } else if (selVouchers.size() > 1) {
            showError("too many vouchers to validate", "more than one selected",
                      "please select exactly one voucher to validate");
            return;
          }

          TokenTableModel ttm = m_ParentHome.getTokenModel();
          // Requests four tokens matching the selected voucher's issuer; a null result is treated
          // as not enough tokens being available.
          ArrayList<XMLToken> safeTokens =
            ttm.getAvailableTokens(4, vtm.getSelectedIssuer());

          // Without tokens, this pane is registered as the one waiting for tokens and the tab
          // manager moves to M_PURCHASE_TOKENS; the validation is not retried here.
          if (safeTokens == null) {
            TabManager tm = m_Plugin.getTabManager();
            tm.setPendingTokens(tm.getValidatePane());

            tm.queueTransition(new Integer(TabManager.M_PURCHASE_TOKENS));
            tm.makeTransition();
            return;
          }

          // build a request message with one voucher and the 4 tokens
          // we collected;  first collect the voucher's basic data

          XMLVoucher voucher = selVouchers.get(0);
          // The voucher list maps each voucher to its storage file name, which becomes the
          // voucher's key inside the request.
          Hashtable<XMLVoucher,String> vouchers = vtm.getVoucherList();
          String sdsFile = vouchers.get(voucher);

          XMPPConnection conn = m_Plugin.getOFSConnection();
          VsState stData  = m_Plugin.getVsState();
          VsSecrets secData = m_Plugin.getLoginSecrets();

          OFSMessage val = new OFSMessage();
          val.setType(IQ.Type.SET);
          val.setFrom(conn.getUser());
          val.setTo(conn.getHost());
          // The packet ID carries a fresh sequence number from the state, so the collector below
          // matches only the reply to this request.
          val.setPacketID("valid_" + stData.getNextOFSid());
          val.setOpcode("REQ_revalidate");
          val.setVoucher_publisher(secData.getPublisher());

          VoucherRequest vReq = new VoucherRequest();
          vReq.setAction("validate");
          vReq.setSigningVS(secData.getVSnumber());
          vReq.setFolderHash(new String(secData.getVoucherIndex()));
          vReq.setFolderCap(secData.getVouchRWCap());

          HashMap<String,XMLVoucher> inpVouchers = vReq.getVouchers();
          inpVouchers.put(sdsFile, voucher);

          vReq.setInitialized();
          val.setVouchReq(vReq);

          // vReq signature is over all data in vReq including all
          // tokens.  Add them first, signed, then encrypted

          for (int i = 0; i < 4; i++)
            vReq.addPaymentToken(safeTokens.get(i));

          // A failure to sign or encrypt returns before the voucher and tokens are committed, so
          // nothing has been sent or spent.
          if (!vReq.signDetails(secData.getPrivKey())) {
            Log.error("Unable to sign VR with VS privkey");
            showError("could not sign voucherRequest!");
            return;
          }

          // Encryption runs after signing, so the signature covers the details before they are
          // encrypted.
          if (!vReq.encryptDetails(secData.getVPKey(), true)) {
            Log.error("Unable to encrypt VR with VP pubkey");
            showError("could not encrypt voucherRequest for VP!");
            return;
          }

          // everything looks cool on our end;  commit the voucher and
          // tokens, set up a collector to capture the reply, and put
          // up a wait cursor

          vtm.commitVouchers(selVouchers);
          // The voucher and tokens are committed before the packet is sent, and nothing here rolls
          // them back if the reply is an error or a timeout.
          ttm.commitTokens(safeTokens);

          // de-select the voucher to validate, so the user isn't
          // tempted to try validating it again
          vtm.deselectAll();

          PacketIDFilter pFilter = new PacketIDFilter(val.getPacketID());
          // The collector is created before sendPacket, so even a fast reply finds something
          // already listening for its ID.
          PacketCollector repColl = conn.createPacketCollector(pFilter);

          // The wait cursor and disabled buttons cover the blocking nextResult call below, which
          // runs on the thread that fired the action.
          m_ParentHome.setCursor(M_WaitCursor);
          setButtonState(false);
          conn.sendPacket(val);
          stData.setLastActivity(val);

          // wait no more than the configured timeout for VP response

          OFSMessage rep =
            (OFSMessage)repColl.nextResult(m_Plugin.getTimeout());
          repColl.cancel();

          // The cursor and buttons are restored whether or not a reply came, before the reply is
          // processed.
          m_ParentHome.setCursor(null);
          setButtonState(true);

          // if we got a reply, process it via the OFS listener;
          // otherwise make an error reply

          if (rep == null) {
            // A timeout becomes an ERROR reply with code 504 and the same packet ID, addressed as
            // if it came from the server, so the listener handles it like any other failed
            // validation.
            rep = new OFSMessage();
            rep.setOpcode("REP_validation");
            rep.setFrom(val.getTo());
            rep.setTo(val.getFrom());
            rep.setPacketID(val.getPacketID());
            rep.setType(IQ.Type.ERROR);
            rep.setErrcode(504);
            rep.setErrmsg("timed out");
          }

          // Real and synthesized replies both go to the OFS listener, keeping all result handling
          // in one place.
          m_Plugin.getOFSListener().processPacket(rep);
        }
      };
  }


  /**
   * set up to display validate screen.
   */

  public void prepDisplay()
  {
    // The work bar is rebuilt on each display so only the main button shows on this screen.
    m_WorkBar.removeAll();
    m_WorkBar.add(m_MainButton);
    m_WorkBar.setVisible(true);

    buildValueHeader();

    buildScreenLabel("Validate a Voucher");

    m_ButtonPane.removeAll();
    m_ValidateButton.
      setToolTipText("Select a voucher to validate");
    // Starts disabled, with a tooltip that says what to do; voucherSelectChanged() enables it once
    // a voucher is selected.
    m_ValidateButton.setEnabled(false);
    m_ButtonPane.add(Box.createHorizontalStrut(375));
    m_ButtonPane.add(m_ValidateButton);

    // set the voucher model for selection and display the table

    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    // Clearing old selections and switching to mode M_SelectSingle makes the table show per-row radio buttons,
    // which the renderer draws only in that mode.
    vtm.deselectAll();
    vtm.setSelectMode(VoucherTableModel.M_SelectSingle);
    JTable vt = m_ParentHome.getVoucherTable();
    // The home pane's shared voucher table is placed in this screen's scroll area.
    m_WorkArea.setViewportView(vt);
  }


  /**
   * called when the voucher table's selected rows change.
   */

  public void voucherSelectChanged()
  {
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();

    ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();

    // The same table model is shared with other screens, so selection changes made while another
    // mode is active are ignored.
    if (vtm.getSelectMode() != VoucherTableModel.M_SelectSingle)
      return;

    // enable the VALIDATE button iff at least one voucher is selected

    if (!selVouchers.isEmpty()) {
      m_ValidateButton.
        setToolTipText("Click here to validate the selected voucher");
      m_ValidateButton.setEnabled(true);
    } else {
      m_ValidateButton.
        setToolTipText("Select a voucher to validate");
      m_ValidateButton.setEnabled(false);
    }
  }
}
