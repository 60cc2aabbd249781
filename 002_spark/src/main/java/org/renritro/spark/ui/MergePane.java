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
 * GUI pane for merging two or more vouchers together to form a new voucher.
 * Shows a list of the available vouchers to be merged.
 *
 */
public final class MergePane extends WorkPane
{

  private AbstractAction m_MergeAction;  ///< merges the selected vouchers
  private JButton m_MergeButton;         ///< performs action to merge the selected vouchers

  /**
   * Constructor which initializes the UI widgets and prepares the screen
   * components.
   *
   * @param plugin Access to plugin data
   * @param par Parent panel for this panel
   *
   */

  public MergePane(SafeClient plugin, HomePane par)
  {
    super(plugin, par);
    super.m_HeadingPane.setLayout(new GridLayout(1,3));

    // Set the user message
    String mergeTxt = "Check the boxes for at least two vouchers (max 25)."
	    + "  The selected vouchers will be added together to form one new voucher.";
    mergeTxt += "<br/><br/>Note: Merging is not usually necessary.  Vouchers are merged automatically when multiple vouchers are selected to make a payment.";
    m_UserInstructs = mergeTxt;
    
    m_TokenCost.setText("Merge uses 12 tokens");
    
    setMergeAction();
    m_MergeButton = new JButton(m_MergeAction);
    m_MergeButton.setFont(m_Plugin.M_ButtonFont);


  } // constructor



  /**
   * Specifies the behavior of the "merge now" button
   */

  private void setMergeAction()
  {
    m_MergeAction = new AbstractAction("Merge Now")
    {
      @Override
      public void actionPerformed(ActionEvent ev)
      {
        VoucherTableModel vtm = m_ParentHome.getVoucherModel();
        ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
        if (selVouchers.size() <= 1)
        {
          showError("no vouchers for merge", "less than two selected", "please select two or more vouchers to merge");
          return;
        }
        
        // Obtain the tokens required for the operation
        TokenTableModel ttm = m_ParentHome.getTokenModel();
        ArrayList<XMLToken> safeTokens = ttm.getAvailableTokens(12,vtm.getSelectedIssuer());
        if (safeTokens == null)
        {	
        	// Let the user mess around with tokens and then retry
            TabManager tm = m_Plugin.getTabManager();
            tm.setPendingTokens(tm.getMergePane());
            tm.queueTransition(new Integer(TabManager.M_PURCHASE_TOKENS)); // move to token tab manager
            tm.makeTransition(); // go right away
            return;        	
        }

        // Acquire the things needed for the message to vs
        XMPPConnection conn = m_Plugin.getOFSConnection();
        VsState stData = m_Plugin.getVsState();
        VsSecrets secData = m_Plugin.getLoginSecrets();

        // Build the validation request
        OFSMessage merge = new OFSMessage();
        merge.setType(IQ.Type.SET);
        merge.setFrom(conn.getUser());
        merge.setTo(conn.getHost());
        merge.setPacketID("valid_" + stData.getNextOFSid());
        merge.setOpcode("REQ_revalidate");
        merge.setVoucher_publisher(secData.getPublisher());

        // Setup the contents of the voucher request
        VoucherRequest vReq = new VoucherRequest();
        vReq.setAction("merge");
        vReq.setSigningVS(secData.getVSnumber());
        vReq.setFolderHash(new String(secData.getVoucherIndex()));
        vReq.setFolderCap(secData.getVouchRWCap());

        merge.setVouchReq(vReq);

        // Add vouchers newly selected to request
        Hashtable<XMLVoucher, String> vouchers = vtm.getVoucherList();
        HashMap<String,XMLVoucher> inpVouchers = vReq.getVouchers();
        for (XMLVoucher voucher : selVouchers)
        {
          String sdsFile = vouchers.get(voucher);  // maybe not actually in the table!
          inpVouchers.put(sdsFile, voucher);
        }
        
        vReq.setInitialized();
        
        for(int iii=0;iii<12;iii++)
        	vReq.addPaymentToken(safeTokens.get(iii));

        // Protect the vouchers
        if (!vReq.signDetails(secData.getPrivKey()))
        {
          Log.error("Unable to sign VR with VS privkey");
          showError("could not sign voucherRequest!");
          return;
        }

        if (!vReq.encryptDetails(secData.getVPKey(), true))
        {
          Log.error("Unable to encrypt VR with VP pubkey");
          showError("could not encrypt voucherRequest for VP!");
          return;
        }
        vtm.commitVouchers(selVouchers);
        ttm.commitTokens(safeTokens);
        vtm.deselectAll();  // prevent replay of this request

        // Wait for response
        PacketIDFilter pFilter = new PacketIDFilter(merge.getPacketID());
        PacketCollector repColl = conn.createPacketCollector(pFilter);
        
        m_ParentHome.setCursor(M_WaitCursor);
        setButtonState(false);
        
        conn.sendPacket(merge);
        stData.setLastActivity(merge);
        OFSMessage rep = (OFSMessage)repColl.nextResult(m_Plugin.getTimeout());
        repColl.cancel();
        m_ParentHome.setCursor(null);
        setButtonState(true);

        // handle problems with processing
        if (rep == null)
        {
          rep = new OFSMessage();
          rep.setOpcode("REP_validation");
          rep.setFrom(merge.getTo());
          rep.setTo(merge.getFrom());
          rep.setPacketID(merge.getPacketID());
          rep.setType(IQ.Type.ERROR);
          rep.setErrcode(504);
          rep.setErrmsg("timed out");
        }
        
        m_Plugin.getOFSListener().processPacket(rep);
      }
    };
  } // setMergeAction



  /**
   * Sets up the pane data based on the current vouchers status
   *
   */

  @Override
  public void prepDisplay()
  {
    
    buildValueHeader();    
    
    // Set up the work bar with the "Main" button
    m_WorkBar.removeAll();
    m_WorkBar.add(m_MainButton);
    m_WorkBar.setVisible(true);

    // Define the screen label
    buildScreenLabel("Merge Vouchers");

    // Merge button starts disabled until enough vouchers are selected
    m_ButtonPane.removeAll();
    m_MergeButton.setToolTipText("Select two or more vouchers to merge");
    m_MergeButton.setEnabled(false);
    m_ButtonPane.add(Box.createHorizontalStrut(385));
    m_ButtonPane.add(m_MergeButton);
    
    // Grab the voucher table
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    vtm.deselectAll();
    vtm.setSelectMode(VoucherTableModel.M_SelectMulti); // make sure checkbox editable!
    JTable vt = m_ParentHome.getVoucherTable();
    
    // refresh the display and we are ready to go
    m_WorkArea.setViewportView(vt);
    
  } // prep display
  
  /**
   * Called when state of a voucher selection checkbox changes. Used to
   * enable or disable the merge button. Only enabled if at least two vouchers
   * are selected.
   *   
   */
  
  public void voucherSelectChanged()
  {
    // Enable or disable the merge button based upon count selected
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
    
    // Make sure in proper selection mode
    if (vtm.getSelectMode() != VoucherTableModel.M_SelectMulti)
      return;
    
    int selCount = selVouchers.size();
    if (selCount > 25)
    {
      showError("too many vouchers selected for merge","limit is 25","perform multiple merge operations");
      XMLVoucher unchecked = selVouchers.remove(selCount-1);  // trim back to eliminate the extra
      vtm.deselectVoucher(unchecked);
    }
    else if (selCount > 1)
    {
      m_MergeButton.setToolTipText("Click here to merge the selected vouchers");
      m_MergeButton.setEnabled(true);
    }
    else
    {
      m_MergeButton.setToolTipText("Select two or more vouchers to merge");
      m_MergeButton.setEnabled(false);
    }

  } // voucherSelectChanged



} // MergePane
