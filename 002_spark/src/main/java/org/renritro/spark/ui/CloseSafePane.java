package org.renritro.spark.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.net.InetSocketAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.EncodingUtils;
import org.renritro.spark.OFSMessage;
import org.renritro.spark.SDSMessage;
import org.renritro.spark.SafeClient;
import org.renritro.spark.VoucherRequest;
import org.renritro.spark.VsSecrets;
import org.renritro.spark.VsState;
import org.renritro.spark.XMLVoucher;

public final class CloseSafePane extends JPanel
{
    //============================= CONSTANT ITEMS =========================
    private static final byte M_Phase1 = 1; //validating that the safe can be closed
    private static final byte M_Phase2 = 2; //display terms, get user confirmation
    private static final byte M_Phase3 = 3; //closure sent, awaiting reply

    //======================= MEMBER VARIABLES: TOP-LEVEL OBJECTS ==========

    //reference to system plugin
    private SafeClient m_Plugin;

    //session data for the voucher safe we want to close
    private VsSecrets m_OldVSsecrets;

    //successor voucher safe, if any
    private String m_NewVSnumber;
    private char [] m_NewVSindex;
    private String m_NewVSrwCap;

    //vouchers to transfer, with their identifiers
    private Hashtable<XMLVoucher, String> m_XferVouchers;
    private double m_XferGrams;

    //contract text for the closing
    private StringBuilder m_Statement;

    //text for use in titlebar
    private String m_TitlebarText;

    //submit button
    private JButton m_SubmitButton;
    private AbstractAction m_SubmitAction;

    //scroll pane for the entire window
    private JScrollPane m_ScrollPane;

    //current event handling phase of this object
    private byte m_CurrentPhase;

    //============================= METHODS ================================
    
    /**
     * Constructor for closing a voucher safe.
     * @param plugin  system plugin object
     */
    public CloseSafePane(SafeClient plugin)
    {
        m_Plugin = plugin;
        m_CurrentPhase = M_Phase1;

        m_TitlebarText = "";
        m_NewVSrwCap = "";
        m_NewVSnumber = "";
        m_Statement = new StringBuilder(2048);
        this.removeAll();
        this.setLayout(new GridLayout());
    }

    /**
     * Copy secrets data for the closing safe and check that it can be closed.
     * @param secrets  VsSecrets data for closing safe.
     * @return  true if all is well, false if the secrets could not be copied,
     *          if the safe has outstanding payments, housekeeping items,
     *          vouchers from more than one Issuer or expired vouchers, or if
     *          more tokens are needed first.
     */
    public boolean initPhase1(VsSecrets secrets)
    {
        m_CurrentPhase = M_Phase1;
        m_OldVSsecrets = new VsSecrets();
        m_OldVSsecrets.setPublisher(secrets.getPublisher());
        m_OldVSsecrets.setVPKey(secrets.getVPKey());
        
        if(!m_OldVSsecrets.initialize(
                secrets.getVSnumber(), secrets.getCertificate(),
                secrets.getPrivKey(), secrets.getVoucherIndex(),
                secrets.getVoucherReadCap(), secrets.getReceiptIndex(),
                secrets.getReceiptRWCap(), secrets.getDHTMarkHash(),
                secrets.getVouchRWCap()))
        {
            Log.error("Could not make copy of closing VS secrets!");
            return false;
        }
        //make copies of the network config lists
        ArrayList<InetSocketAddress> sdsList =
            new ArrayList<InetSocketAddress>(secrets.getSDSGateways());
        ArrayList<InetSocketAddress> dhtList =
            new ArrayList<InetSocketAddress>(secrets.getDHTNodes());
        HashMap<String, ArrayList<InetSocketAddress>> pksList =
            new HashMap<String, ArrayList<InetSocketAddress>>(secrets.getKeyServers());

        if(!m_OldVSsecrets.initNetwork(secrets.getSDSDomain(), sdsList,
                secrets.getDHTDomain(), dhtList, pksList))
        {
            Log.error("Could not make copy of closing VS network config!");
            return false;
        }
        TabManager tm = m_Plugin.getTabManager();
        HousekeepingPane hkp = tm.getHousekeepingPane();
        //query for updated vouchers, tokens, and records
        setCursor(
            Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        //purge any spent tokens
        if(!m_Plugin.getTokenCache().purgeSpentTokens())
            Log.error("Could not purge spent tokens in VS about to close!");

        tm.querySafeContents(true);  //need grams of old vouchers
        hkp.refreshDHT(true);
        //pull the payment records from the safe and record them
        SDSMessage pmtRep = hkp.queryPayments(true);
        if(pmtRep != null)
        {
            hkp.recordPayments(pmtRep.getPayment_list());
            hkp.updatePaymentRecords();
        }
        setCursor(null);

        boolean mustAbort = false; //allow all checks to report errors

        //check payment records for pending payments
        PaymentTableModel ptm = hkp.getPaymentModel();
        if(ptm.getRowCount() > 0)
        {
            mustAbort = true;
            showError(
                "cannot close safe",
                "outstanding payments to other voucher safes exist",
                "wait for all payments to be picked up or to be reclaimed");
        }
        //check for outstanding DHT storage records
        ConcurrentHashMap<Integer, String> dhtRawRecs =
            m_Plugin.getDHTListener().getDHTrecs();
        if(!dhtRawRecs.isEmpty())
        {
            mustAbort = true;
            showError(
                "cannot close safe", "housekeeping items exist",
                "please go to Housekeeping and take care of all items");
        }
        
        HomePane hp = tm.getHomePane();
        //count distinct voucher Issuers, if any; bail if > 1
        VoucherTableModel vtm = hp.getVoucherModel();
        ArrayList<XMLVoucher> allVouchers =
            new ArrayList<XMLVoucher>(vtm.getVoucherList().keySet());
        ArrayList<String> allIssuers = new ArrayList<String>();
        boolean foundExp = false;
        for(XMLVoucher vvv : allVouchers)
        {
            if(vvv.isExpired())
                foundExp = true;
            String iss = vvv.getIssuer();
            if(!allIssuers.contains(iss))
                allIssuers.add(iss);
        }
        if(allIssuers.size() > 1)
        {
            showError(
                "cannot close safe",
                "this safe contains vouchers from more than one Issuer",
                "please spend the vouchers from all but one Issuer to other"
                    + " voucher safes manually, then close this safe");
            mustAbort = true;
        }

        //check for expired vouchers
        if(foundExp)
        {
            showError(
                "cannot close safe",
                "this safe contains one or more expired vouchers",
                "please use Advanced/Expired Vouchers to deal with all expired vouchers first");
            mustAbort = true;
        }
        if(mustAbort)
        {
            tm.queueTransition(new Integer(TabManager.M_GO_MAIN_MENU));
            tm.makeTransition();   //unlock all controls
            return false;
        }
        
        //make sure there are sufficient tokens to close safe, otherwise
        //ask for more tokens first
        TokenTableModel ttm = hp.getTokenModel();
        if((ttm.getAvailableCount(vtm.getSelectedIssuer()) < 25) &&
            (vtm.getRowCount() > 0))
        {
            tm.setPendingTokens(this);
            tm.queueTransition(new Integer(TabManager.M_PURCHASE_TOKENS));
            tm.makeTransition();
            return false;
        }
        return true;
    }

    /**
     *  Initialize phase 2 UI.
     *  Display value transfer and contract details, get user confirmation.
     */
    public void initPhase2()
    {
        m_TitlebarText = "Voucher Safe Closure";
        m_CurrentPhase = M_Phase2;
        this.removeAll();
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        //all things are default width except buttons.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        
        this.setBorder(BorderFactory.createTitledBorder(m_TitlebarText));
        JPanel closePane = new JPanel(gbl);
        closePane.setBorder(null);
        HomePane hp = m_Plugin.getTabManager().getHomePane();
        VoucherTableModel vtm = hp.getVoucherModel();
        //take the voucher list if none has been set yet
        if(m_XferVouchers == null)
            m_XferVouchers = vtm.getVoucherList();

        TokenTableModel ttm = hp.getTokenModel();

        Font taFont = new Font("SansSerif", Font.PLAIN, 12);
        EmptyBorder taBord = new EmptyBorder(4, 8, 4, 8);
        
        if(!m_NewVSnumber.isEmpty())
        {
            //add up the NPV of all good vouchers, weed expired ones
            m_XferGrams = 0;
            String asset = "";
            String units = "";
            //iterate over a copy so expired vouchers can be removed
            @SuppressWarnings("unchecked")
            Hashtable<XMLVoucher, String> loopHash =
                (Hashtable<XMLVoucher, String>)m_XferVouchers.clone();
            for(XMLVoucher vvv : loopHash.keySet())
            {
                if(vvv.isExpired())
                {
                    m_XferVouchers.remove(vvv);
                    continue;
                }
                if(asset.isEmpty())
                    asset = vvv.getAsset();
                if(units.isEmpty())
                    units = vvv.getUnits();
                m_XferGrams += vvv.getNPV();
            }
            //compute number of tokens we might move. 
            int extraToks = 
                ttm.getAvailableCount(vtm.getSelectedIssuer()) - 25;
            StringBuilder summaryTxt = new StringBuilder(512);
            DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
            df.setMaximumFractionDigits(4);
            df.setMinimumFractionDigits(4);
            summaryTxt.append("Value Transfer Terms:\n\n");
            summaryTxt.append("Closing a safe costs ");
            summaryTxt.append("25 tokens.\n\n");
            summaryTxt.append("This closing voucher safe, number \"");
            summaryTxt.append(m_OldVSsecrets.getVSnumber());
            summaryTxt.append("\", contains vouchers totaling ");
            summaryTxt.append(df.format(m_XferGrams) + " " + units + " of ");
            summaryTxt.append(asset + ".\n\n");
            summaryTxt.append("This value, together with " + extraToks);
            summaryTxt.append(" surplus tokens, ");
            summaryTxt.append("will be transferred to your new ");
            summaryTxt.append("voucher safe, number \"" + m_NewVSnumber);
            summaryTxt.append("\".\n");
            summaryTxt.append("\nThis transfer will be irrevocable.\n");
            m_Statement.append(summaryTxt.toString());
            JTextArea summary = new JTextArea(summaryTxt.toString());
            summary.setEditable(false);
            summary.setLineWrap(true);
            summary.setWrapStyleWord(true);
            summary.setFont(taFont);
            summary.setBorder(taBord);
            closePane.add(summary, gbc);
        }
        else
        {
            //no successor safe, nothing to transfer
            String txt = "Value Transfer Terms:\n\n"
            + "Closing a safe costs 25 tokens, or"
            + " the number in your safe (whichever is less).\n\n"
            + "This closing voucher safe, number \"" 
            + m_OldVSsecrets.getVSnumber()
            + "\", does not contain any unexpired vouchers or excess tokens.  "
            + "Therefore no transfer of value to a successor safe will occur.\n";
            m_Statement.append(txt);
            JTextArea summary = new JTextArea(txt);
            summary.setEditable(false);
            summary.setLineWrap(true);
            summary.setWrapStyleWord(true);
            summary.setFont(taFont);
            summary.setBorder(taBord);
            closePane.add(summary, gbc);
        }
        closePane.add(Box.createVerticalStrut(10), gbc);
        StringBuilder agreeTxt = new StringBuilder(1024);
        agreeTxt.append("After closing this safe, you will still be able to ");
        agreeTxt.append("log in, but it will no longer be able to receive ");
        agreeTxt.append("voucher payments.  Payment history records (receipts) ");
        agreeTxt.append("will be retained indefinitely, unless you purge them ");
        agreeTxt.append("manually.\n\n");
        agreeTxt.append("By clicking on the Agree button below, you warrant "); 
        agreeTxt.append("and acknowledge that:\n\n");
        agreeTxt.append("\t1. You are the owner of this voucher safe, and as ");
        agreeTxt.append("such entitled to perform this operation.\n");
        agreeTxt.append("\t2. You agree to the value transfer terms above.\n");
        agreeTxt.append("\t3. You understand that any transfer of value "); 
        agreeTxt.append("to a new successor safe is irrevocable.\n");
        agreeTxt.append("\t4. Your closed safe will no longer be able to ");
        agreeTxt.append("receive voucher payments.\n");
        agreeTxt.append("\t5. Your closed safe's public key certificate on ");
        agreeTxt.append("the publisher's public key server will be marked ");
        agreeTxt.append("as revoked.\n\n");
        agreeTxt.append("Your private key will be used to attest to this ");
        agreeTxt.append("agreement with your digital signature.");

        m_Statement.append(agreeTxt.toString());
        JTextArea agreement = new JTextArea(agreeTxt.toString());
        agreement.setEditable(false);
        agreement.setLineWrap(true);
        agreement.setWrapStyleWord(true);
        agreement.setFont(taFont);
        agreement.setBorder(taBord);
        closePane.add(agreement, gbc);
        //buttons for agree or disagree to terms of this operation
        closePane.add(Box.createVerticalStrut(15), gbc);
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.setPreferredSize(new Dimension(490, 30));
        buttonPane.setBorder(null);
        buttonPane.add(Box.createHorizontalGlue());
        AbstractAction reject = new AbstractAction("Rejected")
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                //reset GUI to login screen
                CloseSafePane.this.removeAll();
                m_Plugin.getVsState().setLoggedIn(false);
                m_OldVSsecrets.deinitialize();
                m_XferVouchers.clear();
                m_Plugin.resetSecrets();
                TabManager tm = m_Plugin.getTabManager();
                tm.queueTransition(
                    new Integer(TabManager.M_LOGIN1));
                tm.makeTransition();   //unlock controls
            }
        };
        JButton rejButton = new JButton(reject);
        rejButton.setToolTipText("<html>Click here to reject closing this safe "
            + "<br/>and return to login screen</html>");
        rejButton.setFont(m_Plugin.M_ButtonFont);
        buttonPane.add(rejButton);
        buttonPane.add(Box.createVerticalStrut(40));

        m_SubmitAction = new AbstractAction("Agreed")
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                m_CurrentPhase = M_Phase3;
                sendCloseSafe();
            }
        };
        m_SubmitButton = new JButton(m_SubmitAction);
        m_SubmitButton.setToolTipText("<html>Click here to confirm that you want "
            + "<br/>to close this voucher safe as specified</html>");
        m_SubmitButton.setFont(m_Plugin.M_ButtonFont);
        buttonPane.add(m_SubmitButton);
        buttonPane.add(Box.createHorizontalGlue());
        gbc.fill = GridBagConstraints.NONE;
        closePane.add(buttonPane, gbc);
        closePane.add(Box.createVerticalStrut(20), gbc);
        m_ScrollPane = new JScrollPane(closePane);
        m_ScrollPane.setBorder(null);
        m_ScrollPane.setPreferredSize(new Dimension(490, 450));
        this.add(m_ScrollPane);
    }
    
    /**
     * Check whether the closing safe must have a successor (ie, whether there
     * are any surplus tokens or unexpired vouchers left).
     * @return  true if successor required, false otherwise
     */
    public boolean needSuccessor()
    {
        HomePane hp = m_Plugin.getTabManager().getHomePane();
        TokenTableModel ttm = hp.getTokenModel();
        VoucherTableModel vtm = hp.getVoucherModel();
        //tokens beyond the closing cost must be transferred
        if(ttm.getAvailableCount(vtm.getSelectedIssuer()) > 25)
            return true;
        //see if any value-bearing vouchers exist (skip expired ones)
        m_XferVouchers = vtm.getVoucherList();
        for(XMLVoucher vvv : m_XferVouchers.keySet())
            if(!vvv.isExpired())
                return true;
        return false;
    }

    /**
     * Saves information about the target voucher safe to receive remaining
     * value of the current (closing) safe.
     * @param newVS  value-receiving successor VS number
     * @param newVSindex  index of successor VS if chord-based DHT
     * @param newVScap  cleartext read-write capability of successor folder, if any
     */
    public void setSuccessorSafeData(String newVS, char [] newVSindex,
        String newVScap)
    {
        m_NewVSnumber = new String(newVS);
        m_NewVSindex = newVSindex;  //stored by reference, not copied
        m_NewVSrwCap = new String(newVScap);
    }

    /**
     * Called from event handler when user agrees to the safe closure.
     * Creates message block for closure, signs it and sends it.
     */
    private void sendCloseSafe()
    {
        XMPPConnection conn = m_Plugin.getOFSConnection();
        VsState stData = m_Plugin.getVsState();
        String err = "could not close safe";

        OFSMessage vsClos = new OFSMessage();
        vsClos.setType(IQ.Type.GET);
        vsClos.setFrom(conn.getUser());
        vsClos.setTo(conn.getHost());
        vsClos.setPacketID("close_" + stData.getNextOFSid());
        vsClos.setOpcode("REQ_close_safe");
        vsClos.setVoucher_publisher(m_OldVSsecrets.getPublisher());
        //add the removal list to this message
        //note this section depends on the object to be encrypted.  Any changes
        //must be reflected in all parts of the system (client and back-end).
        VoucherRequest vr = new VoucherRequest();
        vr.setAction("merge");
        vr.setSigningVS(m_OldVSsecrets.getVSnumber());
        vr.setFolderHash(new String(m_OldVSsecrets.getVoucherIndex()));
        vr.setFolderCap(m_OldVSsecrets.getVouchRWCap());
        HashMap<String, XMLVoucher> inpList = vr.getVouchers();
        String units = "";
        for(XMLVoucher vvv : m_XferVouchers.keySet())
        {
            inpList.put(m_XferVouchers.get(vvv), vvv);
            if(units.isEmpty())
                units = vvv.getUnits();
        }
        if(m_XferGrams > 0.0)
            vr.addOutputValue(m_XferGrams, units);
        vr.setInitialized();
        
        if(!vr.signDetails(m_OldVSsecrets.getPrivKey()))
        {
            Log.error("Could not sign closing voucher request");
            showError(err, "error signing voucher request");
            return;
        }
        if(!vr.encryptDetails(m_OldVSsecrets.getVPKey(), false))
        {
            Log.error("Could not encrypt closing voucher request");
            showError(err, "error encrypting voucher request");
            return;
        }
        vsClos.setVouchReq(vr);
        //add new safe details to the closing block
        StringBuilder closBlk = new StringBuilder(10240);
        closBlk.append(vr.toXML());
        closBlk.append(
            "<new_VS>" + m_NewVSnumber + "</new_VS>");
        if(m_NewVSindex != null)
        {
            closBlk.append(
                "<new_VS_index>" + new String(m_NewVSindex));
            closBlk.append("</new_VS_index>");
        } else
            closBlk.append("<new_VS_index/>");
        closBlk.append("<newVS_rwcap>" + m_NewVSrwCap + "</newVS_rwcap>");
        closBlk.append("<statement>" + m_Statement.toString() + "</statement>");
        //encrypt this block for VPKEY holder
        String encClos = EncodingUtils.makeBase64PubkeyEncStr(closBlk.toString(),
            m_OldVSsecrets.getVPKey());
        if((encClos == null) || (encClos.isEmpty()))
        {
            Log.error("Could not encrypt closing block");
            showError(err, "error encrypting closure block");
            return;
        }
        vsClos.setClosure_block(encClos);
        String encTxt = "<closure_block>" + closBlk.toString()
            + "</closure_block>";

        //now sign the <closure_block> ... </closure_block> (inclusive)
        Signature cSign = null;
        byte [] sig = null;
        try
        {
            //sign the closure block
            cSign = Signature.getInstance("SHA1withRSA");
            cSign.initSign(m_OldVSsecrets.getPrivKey());
            cSign.update(encTxt.getBytes());
            sig = cSign.sign();
        }
        catch(NoSuchAlgorithmException nsae)
        {
            Log.error("No such sig algorithm", nsae);
            return;
        }
        catch(InvalidKeyException ike)
        {
            Log.error("Invalid privkey for signature creation", ike);
            showError(err, "invalid sig private key: " + ike.getMessage());
            return;
        }
        catch(SignatureException se)
        {
            Log.error("Unable to sign closure block", se);
            showError(err, "error signing closure block: " + se.getMessage());
            return;
        }
        vsClos.setSignature(StringUtils.encodeBase64(sig, false));
        PacketIDFilter pFilter = new PacketIDFilter(vsClos.getPacketID());
        m_Plugin.getOFSListener().addFilter(vsClos.getPacketID(), pFilter);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        conn.sendPacket(vsClos);
        stData.setLastActivity(vsClos);
        //wait for REP_safe_closed and we will be done
    }

    
    /**
     * Process closure reply from backend and display whatever must be displayed.
     * On an error reply, shows the error code and message.  On success, shows
     * a confirmation with a button leading back to the login screen.
     * Sets cursor to null on display replacement.
     * @param reply  closure reply message
     */
    public void processCloseReply(OFSMessage reply)
    {
        if((reply != null)
            && reply.getOpcode().equalsIgnoreCase("REP_safe_closed"))
        {
            if(m_CurrentPhase != M_Phase3)
            {
                Log.error("Bad state handling closure reply");
                //continue processing anyway
            }
            if(reply.getType() == IQ.Type.ERROR)
            {
                this.setCursor(null);
                this.showError(
                    "error closing safe",
                    "code " + reply.getErrcode() + ": " + reply.getErrmsg());
                return;
            } 

            m_TitlebarText = "Voucher Safe Closure Succeeded";
            m_ScrollPane.removeAll();
            this.removeAll();
            this.setCursor(null);
            JPanel successPane = new JPanel();
            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
        
            this.setBorder(BorderFactory.createTitledBorder(m_TitlebarText));
            successPane.setLayout(gbl);
            StringBuilder successTxt = new StringBuilder(256);
            successTxt.append("\nYour safe closure succeeded.\n");
            if(reply.syncPending())
                successTxt.append("\nDue to network latency, any value transferred "
                    + "may not appear in your new safe immediately.\n");
            successTxt.append("\nClick on the button below to log in to your new "
                + "voucher safe.\n");
            JTextArea conf = new JTextArea(successTxt.toString(), 5, 30);
            conf.setEditable(false);
            conf.setLineWrap(true);
            conf.setWrapStyleWord(true);
            successPane.add(conf, gbc);
            successPane.add(Box.createVerticalStrut(10), gbc);
            //on acknowledgement, log out and return to the login screen
            m_SubmitAction = new AbstractAction("Acknowledged")
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    m_Plugin.getVsState().setLoggedIn(false);
                    m_OldVSsecrets.deinitialize();
                    m_XferVouchers.clear();
                    m_Plugin.resetSecrets();
                    m_Plugin.getDHTListener().closeDHTConnection();
                    m_Plugin.getDHTListener().getDHTrecs().clear();
                    m_Plugin.getSDSListener().closeSDSConnection();
                    CloseSafePane.this.removeAll();
                    TabManager tm = m_Plugin.getTabManager();
                    tm.queueTransition(
                        new Integer(TabManager.M_LOGIN1));
                    tm.makeTransition();
                    m_SubmitAction = null;
                    System.gc();
                }
            };
            m_SubmitButton = new JButton(m_SubmitAction);
            m_SubmitButton.setToolTipText(
                "Click here to go to the login screen");
            m_SubmitButton.setFont(m_Plugin.M_ButtonFont);
            gbc.fill = GridBagConstraints.NONE;
            successPane.add(m_SubmitButton, gbc);
            m_ScrollPane = new JScrollPane(successPane);
            this.add(m_ScrollPane);
            this.revalidate();
            this.repaint();
            return;
        } //end if reply successful
        Log.error("Bad closure reply received");
        this.setCursor(null);
    }

    /**
     * Show one, two or three text strings as an error message via TabManager.
     */
    private void showError(String errMsg)
    {
        m_Plugin.getTabManager().showError(errMsg);
    }
    private void showError(String errMsg, String cause)
    {
        m_Plugin.getTabManager().showError(errMsg, cause);
    }
    private void showError(String errMsg, String cause, String action)
    {
        m_Plugin.getTabManager().showError(errMsg, cause, action);
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            if(m_OldVSsecrets != null)
                m_OldVSsecrets.deinitialize();
            if((m_XferVouchers != null) && (!m_XferVouchers.isEmpty()))
                m_XferVouchers.clear();
            if((m_NewVSindex != null) && (m_NewVSindex.length != 0))
                Arrays.fill(m_NewVSindex, ' ');
        }
        finally
        {
            super.finalize();
        }
    }
}
