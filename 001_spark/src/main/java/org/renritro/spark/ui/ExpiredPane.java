package org.renritro.spark.ui;

import java.awt.event.ActionEvent;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JTable;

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
import org.renritro.spark.XMLVoucher;

/**
 * ExpiredPane displays a panel allowing the user to renew, redeem, or
 * (once both of those have failed) delete an expired voucher.
 */
public final class ExpiredPane extends WorkPane {

    // holds the expired voucher that is being handled
    private XMLVoucher m_ExpiredVouch;

    private String m_ExpVouchFile = "";

    // AbstractAction and JButton for Delete option
    private AbstractAction m_DeleteAction;

    private JButton m_DelButton;

    // AbstractAction and JButton for first Renew option
    private AbstractAction m_RenewAction;

    private JButton m_RenewButton;

    // AbstractAction and JButton for alternative Redeem option
    private AbstractAction m_RedeemAction;

    private JButton m_RedeemButton;

    // not all 'return' options can be done cleanly by TabManager,
    // so we use a custom 'return-to-main-menu' button to do such
    private JButton m_CustomMainButton;

    private boolean m_DoingRenew;

    private boolean m_RenewFailed;

    private boolean m_RedeemFailed;

    /**
     * The ExpiredPane constructor only needs to set up the user-interactive
     * GUI components, but cannot draw them until the control screen
     * frame/viewport container is made visible.
     */
    public ExpiredPane(SafeClient plugin, HomePane home) {

        super(plugin, home);

        m_UserInstructs = "Once vouchers are past their expiration date, they cannot be spent or" + " re-validated.<br/><br/>"
                + "Depending on the policy of the voucher Issuer, you may be able to renew"
                + " the voucher, or redeem its value to an account you have established" + " at the Issuer which is associated with"
                + " your voucher safe number.  Note that some Issuers" + " may not support either of these options, in which"
                + " case expired voucher value is lost and you will need to delete such" + " vouchers from your voucher safe.<br/><br/>"
                + "Select an expired voucher and click on the appropriate action button."
                + "  You will not be able to select unexpired vouchers, or to delete" + " expired vouchers until the other actions have been tried"
                + " and have failed.<br/><br/>" + "To re-validate an unexpired voucher, use the Advanced/Validate option.";

        setDeleteAction();
        m_DelButton = new JButton(m_DeleteAction);
        m_DelButton.setFont(plugin.M_ButtonFont);
        m_DelButton.setToolTipText("Click here to delete this expired voucher" + " from your safe");
        m_DelButton.setEnabled(false); // only makes sense after renew or redeem fails

        setRenewAction();
        m_RenewButton = new JButton(m_RenewAction);
        m_RenewButton.setFont(plugin.M_ButtonFont);
        m_RenewButton.setToolTipText("Click here to attempt to renew this" + " expired voucher at the Issuer");

        setRedeemAction();
        m_RedeemButton = new JButton(m_RedeemAction);
        m_RedeemButton.setFont(plugin.M_ButtonFont);
        m_RedeemButton.setToolTipText("Click here to attempt to redeem this" + " expired voucher to your account at the Issuer");

        AbstractAction goMain = new AbstractAction("Back to Overview") {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                // make only unexpired vouchers selectable again before
                // leaving this screen
                VoucherTableModel vtm = m_ParentHome.getVoucherModel();
                vtm.flipExpSelectability(false);

                // go back to home/main/overview screen
                TabManager tm = m_Plugin.getTabManager();
                tm.queueTransition(new Integer(TabManager.M_GO_MAIN_MENU));
                tm.makeTransition();
            }
        };
        m_CustomMainButton = new JButton(goMain);
        m_CustomMainButton.setFont(m_Plugin.M_ButtonFont);
        m_CustomMainButton.setToolTipText("Return to the main menu");

        m_WorkArea.setBorder(null);
    }

    private void setDeleteAction() {

        m_DeleteAction = new AbstractAction("Delete") {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                // fetch the selected (and hopefully expired) vouchers;
                // only the first one is used
                VoucherTableModel vtm = m_ParentHome.getVoucherModel();
                ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
                if (selVouchers.size() < 1) {
                    showError("no vouchers to delete", "none selected",
                            "please select exactly one expired voucher to" + " delete");
                    return;
                }
                m_ExpiredVouch = selVouchers.get(0);

                // make sure we really got an expired voucher
                if (!m_ExpiredVouch.isExpired()) {
                    showError("cannot delete voucher", "voucher is not yet expired", "please select an expired voucher");
                    return;
                }

                // also grab the filename so publisher can find the voucher
                // and the voucher itself in the publisher's database
                Hashtable<XMLVoucher, String> allVouchers = vtm.getVoucherList();
                m_ExpVouchFile = allVouchers.get(m_ExpiredVouch);
                if (m_ExpVouchFile.isEmpty()) {
                    showError("cannot delete voucher", "filename not found");
                    return;
                }

                // the user can only delete expired vouchers that
                // he has already tried to renew or to redeem;
                // this forces a little bit of diligence, so the
                // user is asked the tough questions first
                if (!m_RenewFailed) {
                    showError("cannot delete voucher", "renewal at Issuer has not yet been attempted", "please try a Renew operation first");
                    return;
                }
                if (!m_RedeemFailed) {
                    showError("cannot delete voucher", "redemption at Issuer has not yet been" + " attempted", "please try a Redeem operation first");
                    return;
                }

                // deets look good, so send the delete to the OFS
                sendDeleteVoucher();
            }
        };
    }

    private void setRenewAction() {

        m_RenewAction = new AbstractAction("Renew") {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                // fetch the selected voucher; only one is used
                VoucherTableModel vtm = m_ParentHome.getVoucherModel();
                ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
                if (selVouchers.size() < 1) {
                    showError("no vouchers to renew", "none selected", "please select exactly one expired voucher to" + " renew");
                    return;
                }
                m_ExpiredVouch = selVouchers.get(0);

                // make sure we really got an expired voucher to renew
                if (!m_ExpiredVouch.isExpired()) {
                    showError("cannot renew voucher", "voucher is not yet expired",
                            "please select an expired voucher");
                    return;
                }

                // also grab the filename so publisher can find the voucher
                Hashtable<XMLVoucher, String> allVouchers = vtm.getVoucherList();
                m_ExpVouchFile = allVouchers.get(m_ExpiredVouch);
                if (m_ExpVouchFile.isEmpty()) {
                    showError("cannot renew voucher", "filename not found");
                    return;
                }

                // deets look good, so send the renew to the OFS
                sendRedeemVoucher(true);
            }
        };
    }

    private void setRedeemAction() {

        m_RedeemAction = new AbstractAction("Redeem") {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                // fetch the selected voucher; only one is used
                VoucherTableModel vtm = m_ParentHome.getVoucherModel();
                ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
                if (selVouchers.size() < 1) {
                    showError("no vouchers to redeem", "none selected",
                            "please select exactly one expired voucher to" + " redeem");
                    return;
                }
                m_ExpiredVouch = selVouchers.get(0);

                // make sure we really got an expired voucher to redeem
                if (!m_ExpiredVouch.isExpired()) {
                    showError("cannot redeem voucher", "voucher is not yet expired",
                            "please select an expired voucher");
                    return;
                }

                // also grab the filename so publisher can find the voucher
                Hashtable<XMLVoucher, String> allVouchers = vtm.getVoucherList();
                m_ExpVouchFile = allVouchers.get(m_ExpiredVouch);
                if (m_ExpVouchFile.isEmpty()) {
                    showError("cannot redeem voucher", "filename not found");
                    return;
                }

                // deets look good, so do the redeem
                sendRedeemVoucher(false);
            }
        };
    }

    /**
     * Prepare the expired voucher screen.
     */
    @Override
    public void prepDisplay() {

        // no need to call super.prepDisplay(), since much of it does not apply

        // only offer the immediate return to main menu/view
        m_WorkBar.removeAll();
        m_WorkBar.add(m_CustomMainButton);
        m_WorkBar.setVisible(true);

        buildValueHeader(); // graphical digest of voucher values
        buildScreenLabel("Handle Expired Vouchers");

        // set voucher table for Renew, Redeem, or Delete action
        VoucherTableModel vtm = m_ParentHome.getVoucherModel();
        vtm.flipExpSelectability(true); // only expired vouches selectable

        m_ButtonPane.removeAll();
        m_ButtonPane.add(Box.createHorizontalStrut(20));
        m_ButtonPane.add(m_RenewButton);
        m_ButtonPane.add(Box.createHorizontalStrut(110));
        m_ButtonPane.add(m_RedeemButton);
        m_ButtonPane.add(Box.createHorizontalStrut(90));
        m_ButtonPane.add(m_DelButton);

        // user can delete only after both renew and redeem have failed
        if (m_RenewFailed && m_RedeemFailed) {
            m_DelButton.setEnabled(true);
        } else {
            m_DelButton.setEnabled(false);
        }

        // don't select any voucher initially, so the renew/redeem/delete
        // actions will fail immediately until user select one
        vtm.deselectAll();
        vtm.setSelectMode(VoucherTableModel.M_SelectSingle);

        JTable vt = m_ParentHome.getVoucherTable();
        m_WorkArea.setViewportView(vt);
    }

    private void sendDeleteVoucher() {

        VsState state = m_Plugin.getVsState();
        if (!state.isLoggedIn()) {
            Log.error("Cannot delete vouchers while not logged in!");
            showError("cannot delete vouchers", "not logged in", "log in first");
            return;
        }

        m_ParentHome.setCursor(M_WaitCursor);
        setButtonState(false);

        // we have valid data, so create an OFS message with iq_type=set
        XMPPConnection conn = m_Plugin.getOFSConnection();
        VsSecrets secrets = m_Plugin.getLoginSecrets();

        OFSMessage delVoucher = new OFSMessage();
        delVoucher.setType(IQ.Type.SET);
        delVoucher.setFrom(conn.getUser());
        delVoucher.setTo(conn.getServiceName());
        delVoucher.setPacketID("vdel_" + state.getNextOFSid());
        delVoucher.setOpcode("REQ_delete_voucher");
        delVoucher.setVoucher_publisher(secrets.getPublisher());

        // begin populating deleteDetails, which is part of OFS
        // message details that must be encrypted to prevent
        // malicious MITM corruption or eavesdropping.
        StringBuilder dDets = new StringBuilder(1024);

        dDets.append("<vs_number>" + secrets.getVSnumber() + "</vs_number>");

        // standard SDSCredentials; must be <sdshash/> then <cap/>
        String vIdx = new String(secrets.getVoucherIndex());
        dDets.append("<sdshash>" + vIdx + "</sdshash>");
        dDets.append("<cap>" + secrets.getVouchRWCap() + "</cap>");

        // user delete needs to send VP a copy of the voucher along
        // with its filename so the VP can find it in its database
        String vouchXML = m_ExpiredVouch.toXML();
        dDets.append("<voucher filename=\"" + m_ExpVouchFile + "\"");
        dDets.append(vouchXML.substring(8)); // strip '<voucher'

        // SHA1withRSA using VS private key
        // goes around everything that preceded it in deleteDetails
        Signature dSig = null;
        byte[] sig = null;
        boolean ok = false;
        try {
            dSig = Signature.getInstance("SHA1withRSA");
            dSig.initSign(secrets.getPrivKey());
            ok = true;
        } catch (NoSuchAlgorithmException nsae) {
            Log.error("No such signature algorithm", nsae);
        } catch (InvalidKeyException ike) {
            Log.error("Invalid privkey for details signature", ike);
        }
        if (!ok) {
            showError("cannot delete voucher", "internal error signing with private" + " key");
            return; // leave buttons disabled
        }

        try {
            dSig.update(dDets.toString().getBytes());
            sig = dSig.sign();
        } catch (SignatureException se) {
            Log.error("Unable to sign deleteDetails", se);
            showError("cannot delete voucher", "error signing delete details");
            setButtonState(true);
            return;
        }

        // append signature to end of details
        dDets.append("<signature>" + StringUtils.encodeBase64(sig, false));
        dDets.append("</signature>");

        // wrap up the signed deleteDetails
        String delDetails = "<deleteDetails>" + dDets.toString() + "</deleteDetails>";

        // encrypt deleteDetails with the VP's pubkey
        String encDel = EncodingUtils.makeBase64PubkeyEncStr(delDetails, secrets.getVPKey());
        if (encDel == null || encDel.isEmpty()) {
            showError("cannot delete voucher", "error encrypting delete details for" + " VP");
            m_ParentHome.setCursor(null);
            setButtonState(true);
            return;
        }

        // insert complete encrypted deleteDetails element into OFS message
        delVoucher.setDeleteDetails(encDel);

        // register reply handler and send voucher-delete request to OFS
        PacketIDFilter pFilter = new PacketIDFilter(delVoucher.getPacketID());
        m_Plugin.getOFSListener().addFilter(delVoucher.getPacketID(), pFilter);

        conn.sendPacket(delVoucher);
        state.setLastActivity(delVoucher);
    }

    public void processDeleteReply(OFSMessage ofsRep) {

        m_ParentHome.setCursor(null);
        setButtonState(true);

        // if VP passed along error, need to put it up on display
        if (ofsRep.getType() == IQ.Type.ERROR) {

            showError("unable to delete voucher", ofsRep.getErrmsg());

            prepDisplay();
            return;
        }

        // the voucher has been deleted at the VP, so we need to
        // remove it on the client as well
        VoucherTableModel vtm = m_ParentHome.getVoucherModel();
        ArrayList<XMLVoucher> removed = new ArrayList<XMLVoucher>(1);
        removed.add(m_ExpiredVouch);
        vtm.removeVouchers(removed);

        // reset all state
        m_ExpiredVouch = null;
        m_ExpVouchFile = "";
        m_RedeemFailed = false;
        m_RenewFailed = false;

        // redisplay with updated voucher selection
        prepDisplay();
    }

    private void sendRedeemVoucher(boolean renew) {

        VsState state = m_Plugin.getVsState();
        if (!state.isLoggedIn()) {
            Log.error("Cannot redeem vouchers while not logged in!");
            showError("cannot redeem vouchers", "not logged in", "log in first");
            return;
        }

        m_ParentHome.setCursor(M_WaitCursor);
        setButtonState(false);

        // we have valid data, so create an OFS message with iq_type=set
        XMPPConnection conn = m_Plugin.getOFSConnection();
        VsSecrets secrets = m_Plugin.getLoginSecrets();

        OFSMessage redVoucher = new OFSMessage();
        redVoucher.setType(IQ.Type.SET);
        redVoucher.setFrom(conn.getUser());
        redVoucher.setTo(conn.getServiceName());
        redVoucher.setPacketID("vredeem_" + state.getNextOFSid());
        redVoucher.setOpcode("REQ_redeem_voucher");
        redVoucher.setVoucher_publisher(secrets.getPublisher());

        // begin populating redeemDetails, which like deleteDetails,
        // is part of OFS message details that must be encrypted
        // to prevent malicious MITM corruption or eavesdropping.
        StringBuilder rDets = new StringBuilder(1024);

        rDets.append("<vs_number>" + secrets.getVSnumber() + "</vs_number>");

        // standard SDSCredentials; must be <sdshash/> then <cap/>
        String vIdx = new String(secrets.getVoucherIndex());
        rDets.append("<sdshash>" + vIdx + "</sdshash>");
        rDets.append("<cap>" + secrets.getVouchRWCap() + "</cap>");

        // user redeem needs to send VP a copy of the voucher along
        // with its filename so the VP can find it in its database
        String vouchXML = m_ExpiredVouch.toXML();
        rDets.append("<voucher filename=\"" + m_ExpVouchFile + "\"");
        rDets.append(vouchXML.substring(8)); // strip '<voucher'

        // send a 'renew' or 'redeem', depending on caller mode
        rDets.append("<disposition>");
        if (renew) {
            rDets.append("renew");
            m_DoingRenew = true;
        } else {
            rDets.append("redeem");
            m_DoingRenew = false;
        }
        rDets.append("</disposition>");

        // SHA1withRSA using VS private key
        // goes around everything that preceded it in redeemDetails
        Signature dSig = null;
        byte[] sig = null;
        boolean ok = false;
        try {
            dSig = Signature.getInstance("SHA1withRSA");
            dSig.initSign(secrets.getPrivKey());
            ok = true;
        } catch (NoSuchAlgorithmException nsae) {
            Log.error("No such signature algorithm", nsae);
        } catch (InvalidKeyException ike) {
            Log.error("Invalid privkey for details signature", ike);
        }
        if (!ok) {
            showError("cannot redeem voucher", "internal error signing with private key");
            return; // leave buttons disabled
        }

        try {
            dSig.update(rDets.toString().getBytes());
            sig = dSig.sign();
        } catch (SignatureException se) {
            Log.error("Unable to sign redeemDetails", se);
            showError("cannot redeem voucher", "error signing redeem details");
            setButtonState(true);
            return;
        }

        // append signature to end of details
        rDets.append("<signature>" + StringUtils.encodeBase64(sig, false));
        rDets.append("</signature>");

        // wrap up the signed redeemDetails
        String redDetails = "<redeemDetails>" + rDets.toString() + "</redeemDetails>";

        // encrypt redeemDetails with the VP's pubkey
        String encRed = EncodingUtils.makeBase64PubkeyEncStr(redDetails, secrets.getVPKey());
        if (encRed == null || encRed.isEmpty()) {
            showError("cannot redeem voucher", "error encrypting redeem details for" + " VP");
            m_ParentHome.setCursor(null);
            setButtonState(true);
            return;
        }

        // insert complete encrypted redeemDetails element into OFS message
        redVoucher.setRedeemDetails(encRed);

        // register reply handler and send voucher-redeem request to OFS
        PacketIDFilter pFilter = new PacketIDFilter(redVoucher.getPacketID());
        m_Plugin.getOFSListener().addFilter(redVoucher.getPacketID(), pFilter);

        conn.sendPacket(redVoucher);
        state.setLastActivity(redVoucher);
    }

    public void processRedeemReply(OFSMessage ofsRep) {

        m_ParentHome.setCursor(null);
        setButtonState(true);

        // if VP passed along error, need to put it up on display
        if (ofsRep.getType() == IQ.Type.ERROR) {

            // a 404 may mean there is no account corresponding to
            // the safe number, so the user may need to open one
            if (ofsRep.getErrmsg().contains("404")) {
                showError("unable to redeem voucher", ofsRep.getErrmsg(), "you may need to open an account at the Issuer");
            } else {
                showError("unable to " + (m_DoingRenew ? "renew" : "redeem") + " voucher", ofsRep.getErrmsg());
            }

            // user should try the other disposition, so record ones failure
            // (the delete is allowed once both have been tried and have failed;
            // the variables are flipped back to 'false' after a success)
            if (ofsRep.getErrcode() == 405) {
                if (m_DoingRenew) {
                    m_RenewFailed = true;
                } else {
                    m_RedeemFailed = true;
                }
            }

            prepDisplay();
            return;
        }

        // the expired voucher has been handled at the Issuer,
        // so we need to remove it on the client
        VoucherTableModel vtm = m_ParentHome.getVoucherModel();
        ArrayList<XMLVoucher> removed = new ArrayList<XMLVoucher>(1);
        removed.add(m_ExpiredVouch);
        vtm.removeVouchers(removed);

        // reset all state
        m_ExpiredVouch = null;
        m_ExpVouchFile = "";
        m_RedeemFailed = false;
        m_RenewFailed = false;

        // the <confirmation/> may include the renewed voucher,
        // which we need to pull out and add to the voucher safe; an
        // empty <voucher/> means there is nothing to add

        // this confirmation came from OFS, so is encrypted to VS pubkey
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        String decConf = EncodingUtils.getStrFromBase64PubkeyEnc(ofsRep.getConfirmation(), secrets.getPrivKey());
        // if failed, reason already logged
        String err = "error processing voucher redemption reply";
        if (decConf == null || decConf.isEmpty()) {
            Log.error("Unable to decode <confirmation/> of " + ofsRep.getOpcode());
            showError(err, "could not decode");
            return;
        }

        // turn the decoded text into an element
        Element confElt = EncodingUtils.buildElement(decConf);
        if (confElt == null) {
            Log.error("Unable to parse <confirmation/> of " + ofsRep.getOpcode());
            showError(err, "could not parse confirmation details");
            return;
        }

        // pull out the voucher inside the confirmation element
        Element vouchElt = confElt.element("voucher");
        if (vouchElt == null) {
            Log.error("Missing <voucher/> element in <confirmation/>");
            showError(err, "missing voucher element");
            return;
        }

        // extract filename of the new voucher
        Element vouchFileElt = confElt.element("voucherFile");
        if (vouchFileElt == null) {
            Log.error("Missing <voucherFile/> element in <confirmation/>");
            showError(err, "missing voucher filename element");
            return;
        }
        String vouchFile = vouchFileElt.getTextTrim();

        // also extract publisher's signature on confirmation
        Element sigElt = confElt.element("signature");
        if (sigElt == null) {
            Log.error("Missing <signature/> element in <confirmation/>");
            showError(err, "missing signature");
            return;
        }

        // attempt to verify the confirmation signed by VP (before
        // we bother verifying the voucher signature)
        StringBuilder cSigData = new StringBuilder(1024);

        cSigData.append("<confirmation>");

        String vouchText = vouchElt.asXML();
        cSigData.append(vouchText);

        if (vouchFile.isEmpty()) {
            cSigData.append("<voucherFile/>");
        } else {
            cSigData.append("<voucherFile>" + vouchFile + "</voucherFile>");
        }

        Signature cSig = null;
        boolean ok = false;
        try {
            cSig = Signature.getInstance("SHA1withRSA");
            cSig.initVerify(secrets.getVPKey());
            cSig.update(cSigData.toString().getBytes());
            ok = cSig.verify(StringUtils.decodeBase64(sigElt.getTextTrim()));
        } catch (NoSuchAlgorithmException nsae) {
            Log.error("No such sig algorithm", nsae);
        } catch (InvalidKeyException ike) {
            Log.error("Invalid pubkey for signature validation", ike);
        } catch (SignatureException se) {
            Log.error("Unable to validate <confirmation/> signature", se);
        }

        if (!ok) {
            Log.error("publisher's sig on redeem confirmation did not verify");
            showError(err, "publisher's signature on confirmation did not" + " verify");
            return;
        }

        // an empty voucher means there is no reminted voucher to add
        if (!vouchText.equals("<voucher/>")) {

            XMLVoucher newVouch = null;
            try {
                newVouch = XMLVoucher.getVoucherRep(vouchElt);
            } catch (DocumentException de) {
                Log.error("Unparsable <voucher/> element in <confirmation/>");
                showError(err, "voucher element did not parse");
                return;
            }

            // verify our new/renewed voucher against the publisher pubkey
            if (!newVouch.validateSig(secrets.getVPKey())) {
                Log.error("Bad sig on <voucher/> element in <confirmation/>");
                showError(err, "voucher signature did not verify");
                return;
            }

            // new voucher looks good, so add it to our vouchers
            // and to the voucher safe table for immediate usage
            if (ofsRep.syncPending()) {
                showError("warning: synchronization pending", "the voucher redemption succeeded, but the publisher" + " has queued storing the new voucher in your safe",
                        "wait a few minutes and then log in again to see" + " the new voucher");
            } else {
                m_ParentHome.addVoucher(newVouch, vouchFile);
            }
        }

        // confirmation processed, so redisplay with
        // updated voucher selection
        prepDisplay();
    }
}
