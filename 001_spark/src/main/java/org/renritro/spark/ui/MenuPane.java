package org.renritro.spark.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.AssetPriceCache;
import org.renritro.spark.SDSMessage;
import org.renritro.spark.SafeClient;
import org.renritro.spark.VsSecrets;
import org.renritro.spark.VsState;
import org.renritro.spark.XMLToken;
import org.renritro.spark.XMLVoucher;

/**
 * The MenuPane class is used to display a menu of
 * possible actions, as well as safe content summary.
 *
 **/
public final class MenuPane extends WorkPane
{

  /**
   * The Activity (refresh) action
   */
  private AbstractAction  m_ActivityAction;

  /**
   * The Payments action
   */
  private AbstractAction  m_PaymentsAction;

  /**
   * The Receipts action
   */
  private AbstractAction  m_ReceiptsAction;

  /**
   * The Show Vouchers button action
   */
  private AbstractAction  m_ShowVouchersAction;

  /**
   * The vouchers pop-up
   */
  private JFrame m_VoucherPopup;

  /**
   * The menu toolbar
   */
  private JToolBar  m_MenuToolbar;

  /**
   * The pop-up window close handler
   */
  private class PopupCloser extends WindowAdapter {
    /**
     * Window closing method
     */
    @Override
    public void windowClosing(WindowEvent we) {
      JFrame popup = (JFrame)we.getWindow();
      m_Plugin.deregisterPopup(popup);
      m_VoucherPopup = null;
    }

  }


  /**
   * The MenuPane constructor
   *
   * @param  plugin  a reference to the parent plugin
   * @param  home    the parent pane
   */

  public MenuPane(SafeClient plugin, HomePane home)
  {
    super(plugin, home);
    setActivityAction();
    setPaymentsAction();
    setReceiptsAction();
    setShowVouchersAction();

    // Menu toolbar and content
    Font buttonFont = new Font("SansSerif", Font.BOLD, 13);
    JButton pyBut = new JButton(m_PaymentsAction);
    pyBut.setToolTipText("Make a payment to another voucher safe");
    pyBut.setFont(buttonFont);
    pyBut.setRolloverEnabled(true);
    JButton rcptBut = new JButton(m_ReceiptsAction);
    rcptBut.setToolTipText("View receipts (payment history)");
    rcptBut.setFont(buttonFont);
    rcptBut.setRolloverEnabled(true);
    JButton actBut = new JButton(m_ActivityAction);
    actBut.setToolTipText("Check for new items");
    actBut.setFont(buttonFont);
    actBut.setRolloverEnabled(true);
    m_MenuToolbar = new JToolBar(JToolBar.HORIZONTAL);
    // A few separators to break up the menu
    Dimension sepSz = new Dimension(20, 30);
    m_MenuToolbar.setFloatable(false);
    m_MenuToolbar.setRollover(true);
    m_MenuToolbar.setBorderPainted(false);
    m_MenuToolbar.setOpaque(true);
    m_MenuToolbar.add(pyBut);
    m_MenuToolbar.addSeparator(sepSz);
    m_MenuToolbar.add(rcptBut);
    m_MenuToolbar.addSeparator(sepSz);
    m_MenuToolbar.add(actBut);
    m_MenuToolbar.add(Box.createHorizontalStrut(200));

    m_UserInstructs =
        "Select an Issuer and click the Show Vouchers button below, " +
        "to see the additional details of the vouchers from that Issuer." +
        "<br/><br/>To begin an action, click the menu.";
    // Change the JScrollPane border. Nested JScrollPanes produce
    // annoying visuals.
    m_WorkArea.setBorder(null);
  }


  /**
   * Constructs the menu action handler for the Activity task.
   */

  private void setActivityAction()
  {
    m_ActivityAction =
      new AbstractAction("Refresh")
      {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
          closeVoucherPopup();
          // Refresh the DHT, which will do housekeeping.
          m_ParentHome.setCursor(M_WaitCursor);
          HousekeepingPane hkp =
            m_Plugin.getTabManager().getHousekeepingPane();
          hkp.refreshDHT(false);
          hkp.initProcessing();
        }
      };
  }


  /**
   * Constructs the menu action handler for the Payments task
   */

  private void setPaymentsAction()
  {
    m_PaymentsAction =
      new AbstractAction("Payment")
      {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
          closeVoucherPopup();
          TabManager tm = m_Plugin.getTabManager();
          tm.queueTransition(new Integer(TabManager.M_PAYMENTS1));
          tm.makeTransition();
        }
      };
  }


  /**
   * Constructs the menu action handler for the Receipts task
   */

  private void setReceiptsAction()
  {
    m_ReceiptsAction =
      new AbstractAction("Receipts")
      {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
          closeVoucherPopup();
          m_ParentHome.setCursor(M_WaitCursor);
          queryReceipts();
          TabManager tm = m_Plugin.getTabManager();
          tm.queueTransition(new Integer(TabManager.M_RECEIPT_LIST));
          tm.makeTransition();
        }
      };
  }


  /**
   * Constructs the menu action handler for the Show Vouchers task
   */

  private void setShowVouchersAction()
  {
    m_ShowVouchersAction =
      new AbstractAction("Show Vouchers")
      {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
          // Only one window at a time
          if (m_VoucherPopup != null) return;
          // Get the shared model.
          VoucherTableModel vtm = m_ParentHome.getVoucherModel();
          // Create the pop-up window and show it.
          m_VoucherPopup =
            new JFrame(vtm.getSelectedIssuer() + " Vouchers");
          m_VoucherPopup.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
          m_VoucherPopup.setSize(new Dimension(490, 300));
          m_VoucherPopup.addWindowListener(new PopupCloser());
          JScrollPane sp =
            new JScrollPane(m_ParentHome.getVoucherTable());
          sp.setBorder(null);
          m_VoucherPopup.setContentPane(sp);
          m_VoucherPopup.setLocationRelativeTo(m_ParentHome);
          m_VoucherPopup.setVisible(true);
          m_Plugin.registerPopup(m_VoucherPopup);
        }
      };
  }


  /**
   * The queryReceipts() method constructs and sends a REQ_list_receipts
   * request to SDS.
   */

  private void queryReceipts()
  {
    VsState state = m_Plugin.getVsState();

    if (!state.isLoggedIn()) {
      Log.error("Cannot list receipts while not logged in!");
      showError("cannot list receipts", "not logged in",
          "log in first");
      return;
    }

    // The SDS connection must be up
    XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();

    if (sdsConn == null) {
      sdsConn = m_Plugin.openSDS();
    }

    if (sdsConn == null) {
      Log.error("Cannot list receipts without SDS connection!");
      showError("cannot list receipts", "SDS unavailable",
          "try again later");
      return;
    }

    VsSecrets secrets = m_Plugin.getLoginSecrets();
    // Create the SDS message, and point the filter to take
    // any response.
    SDSMessage getReceipts = new SDSMessage();

    getReceipts.setType(IQ.Type.GET);
    getReceipts.setFrom(sdsConn.getUser());
    getReceipts.setTo(sdsConn.getServiceName());
    getReceipts.setPacketID("rlist_" + state.getNextSDSid());
    getReceipts.setOpcode("REQ_list_receipts");
    String rIdx = new String(secrets.getReceiptIndex());
    getReceipts.setFolder_index(rIdx);
    String rCap = new String(secrets.getReceiptRWCap());
    getReceipts.setReadcap(rCap);

    PacketIDFilter pFilter = new PacketIDFilter(getReceipts.getPacketID());

    m_Plugin.getSDSListener().addFilter(getReceipts.getPacketID(), pFilter);

    // Send it.
    sdsConn.sendPacket(getReceipts);

    // Store the packet and we're done.
    state.setLastActivity(getReceipts);
  }


  /**
   * The prepDisplay() method configures the work pane with
   * information about the logged in safe.
   */

  @Override
  public void prepDisplay()
  {
    // Set up the menu & header
    m_WorkBar.removeAll();
    m_WorkBar.add(Box.createHorizontalGlue());
    m_WorkBar.add(m_MenuToolbar);
    m_WorkBar.add(Box.createHorizontalGlue());
    m_WorkBar.setVisible(true);

    // Build the header and the description
    buildValueHeader();
    buildScreenLabel("Voucher Safe Overview");

    // Initialize the button pane with the Show
    // Vouchers button.

    m_ButtonPane.removeAll();

    JButton showButton = new JButton(m_ShowVouchersAction);
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();

    showButton.setToolTipText(
        "<html>Click here to show all<br/>vouchers from " +
        vtm.getSelectedIssuer() + "</html>");
    showButton.setFont(m_Plugin.M_ButtonFont);
    m_ButtonPane.add(Box.createHorizontalStrut(330));
    m_ButtonPane.add(showButton);
    vtm.setSelectMode(VoucherTableModel.M_SelectNone);
    vtm.deselectAll();

    // Construct and populate the invariant summary, in
    // the JScrollPane. First get the list of issuing entities,
    // from both the vouchers in the vouchers table and any
    // tokens which have been downloaded.
    TreeSet<String> issuers = new TreeSet<String>();
    Hashtable<XMLVoucher, String> vouchList = vtm.getVoucherList();

    for (XMLVoucher vouch : vouchList.keySet()) {
      issuers.add(vouch.getIssuer());
    }

    TokenTableModel ttm = m_ParentHome.getTokenModel();
    List<XMLToken> allToks = ttm.getAllTokens();

    for (XMLToken tok : allToks) {
      issuers.add(tok.getIssuer());
    }

    JPanel sumPane = new JPanel(new GridBagLayout());

    sumPane.setBorder(null);
    // Account for the columnHeader label row
    m_GBC.fill = GridBagConstraints.NONE;
    m_GBC.anchor = GridBagConstraints.NORTH;
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    m_GBC.gridheight = 5 + (issuers.size() * 2);
    sumPane.add(Box.createVerticalGlue(), m_GBC);
    sumPane.add(Box.createVerticalStrut(20), m_GBC);

    // Build the column headers.
    Color labColor = UIManager.getColor("standardGray");
    JPanel titlePane = new JPanel(new GridLayout(1, 6));

    titlePane.setBorder(null);

    Dimension rowSize = new Dimension(470, 15);

    titlePane.setPreferredSize(rowSize);

    JLabel issLab = new JLabel("Issuer", SwingConstants.CENTER);

    issLab.setFont(m_ParentHome.M_LabelFont);
    issLab.setForeground(labColor);
    issLab.setToolTipText("The voucher Issuer");
    titlePane.add(issLab);

    JLabel vCntLab = new JLabel("Vouchers", SwingConstants.CENTER);

    vCntLab.setFont(m_ParentHome.M_LabelFont);
    vCntLab.setForeground(labColor);
    vCntLab.setToolTipText("The number of vouchers from this Issuer");
    titlePane.add(vCntLab);

    JLabel valLab = new JLabel("Value", SwingConstants.CENTER);

    valLab.setFont(m_ParentHome.M_LabelFont);
    valLab.setForeground(labColor);
    valLab.setToolTipText("The total value of the vouchers, in asset units");
    titlePane.add(valLab);

    JLabel equivLab = new JLabel("Equivalent", SwingConstants.CENTER);

    equivLab.setFont(m_ParentHome.M_LabelFont);
    equivLab.setForeground(labColor);
    equivLab.setToolTipText(
        "The equivalent in your preferred currency");
    titlePane.add(equivLab);

    JLabel expLab = new JLabel("Exp", SwingConstants.CENTER);

    expLab.setFont(m_ParentHome.M_LabelFont);
    expLab.setForeground(labColor);
    expLab.setToolTipText(
        "The closest voucher expiration, in days");
    titlePane.add(expLab);

    JLabel tokLab = new JLabel("Tokens", SwingConstants.CENTER);

    tokLab.setFont(m_ParentHome.M_LabelFont);
    tokLab.setForeground(labColor);
    tokLab.setToolTipText(
        "The number of tokens from this Issuer");
    titlePane.add(tokLab);

    sumPane.add(titlePane, m_GBC);
    sumPane.add(Box.createVerticalStrut(10), m_GBC);

    // If the issuer list is empty then there must not be any material
    // in the safe. If Login is still running then the safe is being
    // downloaded. Otherwise it's empty.
    if (issuers.isEmpty()) {
      String emptyTxt = null;
      TabManager tm = m_Plugin.getTabManager();

      if (tm.getLoginInitState()) {
        emptyTxt = "Downloading safe contents, please wait";
      } else {
        emptyTxt = "Your safe is presently empty";
      }

      JLabel emptyLab = new JLabel(emptyTxt);

      emptyLab.setFont(m_ParentHome.M_HeaderFont);
      sumPane.add(Box.createVerticalStrut(10), m_GBC);
      sumPane.add(emptyLab, m_GBC);
      sumPane.add(Box.createVerticalStrut(150), m_GBC);
      m_WorkArea.setViewportView(sumPane);
      showButton.setEnabled(false);
      showButton.setToolTipText("There are no vouchers to display");

      return;
    }

    // Retrieve the asset, currency, and display units.
    // Remember the current issuer, so we can put back
    // the table settings.
    String selectedIss = vtm.getSelectedIssuer();
    DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();

    df.setGroupingSize(0);

    String prefCurrency = null;

    // For each issuer, build a row
    for (String iss : issuers) {
      prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();

      JPanel rowPane = new JPanel(new GridLayout(1, 6));

      rowPane.setBorder(null);
      rowPane.setPreferredSize(rowSize);

      JLabel iLab = new JLabel(iss, SwingConstants.CENTER);

      iLab.setFont(m_ParentHome.M_DataFont);
      iLab.setToolTipText("Issuer of vouchers and tokens");

      rowPane.add(iLab);

      // From the table model, get the vouchers from
      // this row issuer.
      vtm.selectIssuer(iss);

      Hashtable<XMLVoucher, String> issVouchers =
          vtm.getIssuerVouchers();
      Integer vCnt = new Integer(issVouchers.size());

      String asset = "";
      String units = "";

      if (!issVouchers.isEmpty()) {
        XMLVoucher first = vtm.getFirstVoucher();

        asset = first.getAsset();
        units = first.getUnits();
      }

      // Add the voucher count
      JLabel vLab = new JLabel(vCnt.toString(), SwingConstants.CENTER);

      vLab.setFont(m_ParentHome.M_DataFont);
      vLab.setToolTipText("Number of vouchers from " + iss);
      rowPane.add(vLab);

      // Add the value
      double val = vtm.getVoucherSum();

      df.setMaximumFractionDigits(4);
      df.setMinimumFractionDigits(4);

      JLabel gauLab = new JLabel(df.format(val), SwingConstants.CENTER);

      gauLab.setFont(m_ParentHome.M_DataFont);

      String dispUnits = "asset units";

      if (!asset.isEmpty()) {
        dispUnits = XMLVoucher.getDisplayUnits(asset);
      }

      gauLab.setToolTipText("Voucher total in " + dispUnits);
      rowPane.add(gauLab);

      // Add the approximate equivalent. Without a price, the
      // value is shown in the asset's own units.
      AssetPriceCache apc = m_Plugin.getPricingModule();
      Double assetPrice = null;

      if (vCnt.intValue() > 0) {
        assetPrice = apc.getRelativePrice(dispUnits, prefCurrency);
      }

      if (assetPrice == null) {
        // No price information.
        assetPrice = new Double(1);
        prefCurrency = dispUnits;
      }

      df.setMaximumFractionDigits(2);
      df.setMinimumFractionDigits(2);

      JLabel eqLab = new JLabel(
          df.format(val * assetPrice.doubleValue()),
          SwingConstants.CENTER);
      eqLab.setFont(m_ParentHome.M_DataItalFont);
      eqLab.setToolTipText(
          "Voucher total in " + prefCurrency);
      rowPane.add(eqLab);

      // Find the nearest approaching expiration. Must
      // add in the current timezone offsets.
      Calendar cal = Calendar.getInstance();
      int offGMTmillis = cal.get(Calendar.ZONE_OFFSET);
      int offDSTmillis = cal.get(Calendar.DST_OFFSET);
      Date now = new Date();
      Date earliest = null;

      for (XMLVoucher vouch : issVouchers.keySet()) {
        Date voucherExp = vouch.getExpiration();
        // Correct for the timezone offsets.
        Date vExp = new Date(voucherExp.getTime() + offGMTmillis + offDSTmillis);
        if (earliest == null || earliest.after(vExp)) {
          // either this is the first voucher
          // or the time is earlier.
          earliest = vExp;
        }
      }

      JLabel exLab = new JLabel();

      exLab.setHorizontalAlignment(SwingConstants.CENTER);
      exLab.setFont(m_ParentHome.M_DataFont);

      if (earliest == null) {
        exLab.setText("N/A");
      } else {
        long secs = (earliest.getTime() - now.getTime()) / 1000;
        Long days = new Long(secs / 86400);
        // Also get 30 and 10 days from now.
        Date thirtyDaysHence = new Date(now.getTime() + 2592000000L);
        Date tenDaysHence = new Date(now.getTime() + 864000000L);

        exLab.setText(days.toString());

        if (earliest.before(now)) {
          // A voucher has already expired. Use RED.
          exLab.setBackground(Color.RED);
          exLab.setForeground(Color.DARK_GRAY);
          exLab.setOpaque(true);
          exLab.setToolTipText("You have an expired voucher!");
        } else if (earliest.before(tenDaysHence)) {
          // Imminent expiration.
          exLab.setBackground(new Color(0x00FEA98D));
          exLab.setOpaque(true);
          exLab.setToolTipText(
              "<html>You have a voucher expiring in less" +
              "<br/>than ten days, please revalidate now</html>");
        } else if (earliest.before(thirtyDaysHence)) {
          // Approaching expiration.
          exLab.setBackground(new Color(0x00FEE26F));
          exLab.setOpaque(true);
          exLab.setToolTipText(
              "<html>You have a voucher expiring in less" +
              "<br/>than thirty days, please revalidate now</html>");
        } else {
          // Tell the truth.
          exLab.setToolTipText(
              "Days to your earliest voucher expiration");
        }
      }

      rowPane.add(exLab);

      // Now the tokens
      Integer tokCnt =
          new Integer(ttm.getAvailableCount(iss));
      JLabel tLab = new JLabel(tokCnt.toString(), SwingConstants.CENTER);

      tLab.setFont(m_ParentHome.M_DataFont);
      tLab.setToolTipText("Number of tokens from " + iss);
      rowPane.add(tLab);

      // Add the row, with some spacing.
      sumPane.add(rowPane, m_GBC);
      sumPane.add(Box.createVerticalStrut(10), m_GBC);
    }
    // Be sure to put back the right table selection.
    vtm.selectIssuer(selectedIss);
    // Put out some vertical strut so the issuer list will appear at the
    // top of the pane.
    int rowSpace = 15 * (8 - issuers.size());

    sumPane.add(Box.createVerticalStrut(rowSpace), m_GBC);
    sumPane.add(Box.createVerticalGlue(), m_GBC);
    // Some glue so everything floats to the top.
    m_WorkArea.setViewportView(sumPane);

  }


  /**
   * The closeVoucherPopup() method closes the vouchers pop-up, if open.
   */

  public void closeVoucherPopup() {
    if (m_VoucherPopup != null) {
      m_Plugin.deregisterPopup(m_VoucherPopup);
      m_VoucherPopup.dispose();
      m_VoucherPopup = null;
    }
  }


  /**
   * The disableMenu() method disables all of the menu items.
   */

  public void disableMenu() {
    int cnt = m_MenuToolbar.getComponentCount();
    // Since there are separator items it seems easier to WEAKLY
    // check for JToolBar.Separator instances.
    Component comp;

    for (int index = 0; index<cnt; index++) {
      comp = m_MenuToolbar.getComponentAtIndex(index);
      if (comp instanceof JToolBar.Separator) {
        continue;
      }
      comp.setEnabled(false);
    }
  }

  /**
   * The enableMenu() method enables all of the menu items.
   */

  public void enableMenu() {
    int cnt = m_MenuToolbar.getComponentCount();
    // See disableMenu()
    Component comp;

    for (int index = 0; index<cnt; index++) {
      comp = m_MenuToolbar.getComponentAtIndex(index);
      if (comp instanceof JToolBar.Separator) {
        continue;
      }
      comp.setEnabled(true);
    }
  }

}
