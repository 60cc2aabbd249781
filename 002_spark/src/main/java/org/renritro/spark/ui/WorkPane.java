package org.renritro.spark.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.AssetPriceCache;
import org.renritro.spark.SafeClient;
import org.renritro.spark.XMLVoucher;

/**
 * The main container for the current work being done by the user.
 * The HomePane container may have several associated WorkPane objects,
 * although only one can be visible at any time.  Concrete subclasses of
 * WorkPane provide the specific role-based user screens comprising
 * the RenriTro plugin user interface.
 */
public abstract class WorkPane extends JPanel implements ActionListener
{
  protected final Cursor M_WaitCursor =
                                 Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

  protected final int M_WpWidth = 490;

  protected SafeClient m_Plugin;
  protected HomePane m_ParentHome;
  protected JPanel m_WorkBar;

  private JPanel m_WorkPane;
  protected GridBagConstraints m_GBC;
  private GridBagLayout m_GBLayout;

  protected JPanel m_HeadingPane;
  protected JScrollPane m_WorkArea;
  private JLabel m_ScreenTitle;
  private JPanel m_ScreenLabel;
  protected String m_UserInstructs;
  protected JLabel m_TokenCost;
  protected JLabel m_TokenCount;

  protected JPanel m_ButtonPane;
  protected JComboBox m_IssuerSel;
  protected JButton m_MainButton;

  protected EmptyBorder m_InsetBorder;



  /**
   * Constructor.  Builds content common to all WorkPane screens.
   */
  public WorkPane(SafeClient plugin, HomePane parent)
  {
    m_Plugin = plugin;
    m_ParentHome = parent;
    m_WorkBar = m_ParentHome.getMenuBar();

    setLayout(new GridLayout());
    setOpaque(true);


      // Construct the button used to return to the main plugin pane.
    AbstractAction goMain = new AbstractAction("Back to Overview")
    { public void actionPerformed(ActionEvent actionEvent)
      { TabManager tm = m_Plugin.getTabManager();
        tm.queueTransition(new Integer(TabManager.M_GO_MAIN_MENU));
        tm.makeTransition();
      }
    };

    m_MainButton = new JButton(goMain);
    m_MainButton.setToolTipText("Return to the main menu");
    m_MainButton.setFont(m_Plugin.M_ButtonFont);

    m_WorkPane = new JPanel();
    m_InsetBorder = new EmptyBorder(4, 8, 4, 8);

    m_WorkPane.setPreferredSize(new Dimension(M_WpWidth, 325));

    m_GBLayout = new GridBagLayout();
    m_WorkPane.setLayout(m_GBLayout);
    m_GBC = new GridBagConstraints();
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    m_GBC.anchor = GridBagConstraints.CENTER;
    m_GBC.fill = GridBagConstraints.NONE;

    m_ScreenTitle = new JLabel("Default WorkPane");
    m_ScreenTitle.setFont(m_ParentHome.M_HeaderFont);
    m_TokenCost = new JLabel("No tokens required");
    m_TokenCost.setHorizontalAlignment(SwingConstants.LEADING);
    m_TokenCost.setFont(m_ParentHome.M_HeaderFont);

    TokenTableModel ttm = m_ParentHome.getTokenModel();
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    String tokCnt = " (" + ttm.getAvailableCount(vtm.getSelectedIssuer()) + ")";
    m_TokenCount = new JLabel(tokCnt);
    m_TokenCount.setFont(m_ParentHome.M_HeaderFont);
    m_TokenCount.setHorizontalAlignment(SwingConstants.TRAILING);

      // Put token count and screen title in the same horizontal panel.
    m_ScreenLabel = new JPanel();
    m_ScreenLabel.setLayout(new BoxLayout(m_ScreenLabel, BoxLayout.X_AXIS));
    m_ScreenLabel.setPreferredSize(new Dimension(M_WpWidth, 23));
    m_ScreenLabel.setBackground(m_ParentHome.M_TitleBackgroundColor);
    EmptyBorder margin = new EmptyBorder(0, 4, 0, 4);
    m_ScreenLabel.setBorder(margin);
    m_ScreenLabel.setVisible(true);

    m_HeadingPane = new JPanel();
    m_HeadingPane.setPreferredSize(new Dimension(M_WpWidth, 20));
    m_HeadingPane.setBackground(m_ParentHome.M_TitleBackgroundColor);
    m_HeadingPane.setBorder(margin);

    m_WorkArea = new JScrollPane();
    m_WorkArea.setPreferredSize(new Dimension(M_WpWidth, 240));
    m_WorkArea.setOpaque(true);

    m_ButtonPane = new JPanel();
    m_ButtonPane.setLayout(new BoxLayout(m_ButtonPane, BoxLayout.X_AXIS));
    m_ButtonPane.setPreferredSize(new Dimension(M_WpWidth, 25));

    m_GBC.gridheight = 7;  // Row span for laying out the Workpane panels.
    m_WorkPane.add(m_ScreenLabel, m_GBC);
    m_WorkPane.add(Box.createVerticalStrut(3), m_GBC);
    m_WorkPane.add(m_HeadingPane, m_GBC);
    m_WorkPane.add(Box.createVerticalStrut(5), m_GBC);
    m_WorkPane.add(m_WorkArea, m_GBC);
    m_WorkPane.add(Box.createVerticalStrut(5), m_GBC);
    m_WorkPane.add(m_ButtonPane, m_GBC);

    add(m_WorkPane);
  } // end WorkPane constructor



  /**
   * Assembles the components needed to display the monetary values
   * supported by the plugin.  Such values are required by all aspects
   * of creation, transfer and submission of vouchers, so this function
   * is common to all WorkPane objects.
   */
  protected void buildValueHeader()
  {
    TreeSet<String> issuers = new TreeSet<String>();
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();

    Hashtable<XMLVoucher, String> vouchList = vtm.getVoucherList();
    Iterator<XMLVoucher> vli = vouchList.keySet().iterator();
    while (vli.hasNext())
    {
      XMLVoucher vouch = vli.next();
      issuers.add(vouch.getIssuer());
    }
    if (issuers.isEmpty())
      issuers.add("-none-");

    m_IssuerSel = new JComboBox(issuers.toArray());
    int idx = 0;
    int sel = 0;
    Iterator<String> issli = issuers.iterator();
    while (issli.hasNext())
    {
      String iss = issli.next();
      if (iss.equals(vtm.getSelectedIssuer()))
      { sel = idx;
        break;
      }
      idx++;
    }
    m_IssuerSel.setSelectedIndex(sel);
    String iss = (String)m_IssuerSel.getSelectedItem();

    if (!iss.equals("-none-"))
    {
      vtm.selectIssuer(iss);
      vtm.setEquivHeader(m_Plugin.getUserPreferences().getValueCurrency());
      JTable vouchTab = m_ParentHome.getVoucherTable();
      m_ParentHome.configTableColumns(vouchTab);
    }

    m_IssuerSel.addActionListener(this);
    m_IssuerSel.setToolTipText("Select voucher/token Issuer");
    m_IssuerSel.setFont(m_ParentHome.M_HeaderFont);

    m_HeadingPane.removeAll();
    m_HeadingPane.setLayout(new BoxLayout(m_HeadingPane, BoxLayout.X_AXIS));
    m_HeadingPane.add(m_IssuerSel);

    double vTot = vtm.getVoucherSum();
    XMLVoucher vouch = vtm.getFirstVoucher();

    String dispUnits = "GAU";
    String asset = "GOLD";
    if (vouch != null)
    {
      asset = vouch.getAsset();
      dispUnits = XMLVoucher.getDisplayUnits(asset);
    }

    DecimalFormat df =
                   (DecimalFormat)NumberFormat.getInstance();
    df.setMaximumFractionDigits(4);
    df.setMinimumFractionDigits(4);
    df.setGroupingSize(0);
    String val = "Balance: " + df.format(vTot) + " " + dispUnits;
    JLabel valFld = new JLabel(val);
    valFld.setFont(m_ParentHome.M_HeaderFont);
    valFld.setBorder(m_InsetBorder);
    m_HeadingPane.add(valFld);


      // Get pricing info from the pricing module if possible
    String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();
    AssetPriceCache apc = m_Plugin.getPricingModule();
    Double assetPrice = apc.getRelativePrice(dispUnits, prefCurrency);
    if (assetPrice == null)
    {
      assetPrice = new Double(1.0);
      prefCurrency = dispUnits;
    }
    df.setMaximumFractionDigits(2);
    df.setMinimumFractionDigits(2);
    val = "( " + df.format(vTot * assetPrice.doubleValue())
                             + " " + prefCurrency + " )";
    JLabel equivFld = new JLabel(val);
    equivFld.setHorizontalAlignment(SwingConstants.TRAILING);
    equivFld.setFont(new Font("SansSerif", Font.ITALIC, 14));
    equivFld.setBorder(m_InsetBorder);
    m_HeadingPane.add(equivFld);

    m_HeadingPane.add(Box.createHorizontalStrut(150));

    TokenTableModel ttm = m_ParentHome.getTokenModel();
    m_TokenCount.setText(" (" + ttm.getAvailableCount(vtm.getSelectedIssuer())
                                                                  + ")");
    m_HeadingPane.revalidate();
    m_HeadingPane.repaint();
  } // buildValueHeader



  /**
   * Creates the main label making up the top-most panel in the
   * WorkPane container.  Contains the screen title, the info icon
   * and the token cost and count.
   */
  protected void buildScreenLabel(String screenLabel)
  {
    if (screenLabel == null)
    { Log.error("Null screen label");
      return;
    }
    m_ScreenTitle.setText(screenLabel);

      // Make any update (new user) required to the token count.
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    TokenTableModel ttm = m_ParentHome.getTokenModel();
    m_TokenCount.setText(" (" + ttm.getAvailableCount(vtm.getSelectedIssuer())
                                                                  + ")");

      // Build the user instructions for tooltip.
    StringBuilder instTip = new StringBuilder(512);
    instTip.append("<html><table border=\"0\" width=\"300\"><tr><td>");
    instTip.append(m_UserInstructs);
    instTip.append("</td></tr></table></html>");
    m_Plugin.M_InfoIcon.setToolTipText(instTip.toString());

      // Create a panel for the user label, info link, etc.
    JPanel part1 = new JPanel(new FlowLayout(FlowLayout.LEADING));
    part1.setOpaque(false);
    EmptyBorder eb = new EmptyBorder(0, 0, 4, 0);
    part1.setBorder(eb);
    m_ScreenLabel.removeAll();
    part1.add(m_ScreenTitle);
    part1.add(Box.createHorizontalStrut(5));
    part1.add(m_Plugin.M_InfoIcon);

    m_ScreenLabel.add(part1);

      // Create another panel for the token count, etc.
    JPanel part2 = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    part2.setOpaque(false);
    part2.setBorder(eb);
    part2.add(m_TokenCost);
    part2.add(Box.createHorizontalStrut(5));
    part2.add(m_TokenCount);
    m_ScreenLabel.add(part2);
  } // buildScreenLabel



  /**
   * Convenience method for enabling or disabling the set of
   * buttons typically displayed in the bottom section of the
   * WorkPane screen.
   * @param enabled sets the state of all buttons in the button panel.
   */
  protected void setButtonState(boolean enabled)
  { Component[] buttons = m_ButtonPane.getComponents();
    for (int iii = 0; iii < buttons.length; iii++)
      buttons[iii].setEnabled(enabled);
  } // setButtonState



  /**
   * Responds to user selection of a new asset Issuer.  Revises the
   * voucher display so only vouchers from this issuer are shown.
   */
  public void actionPerformed(ActionEvent ae)
  {
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    String iss = (String)m_IssuerSel.getSelectedItem();
    if (!iss.equals("-none-"))
      vtm.selectIssuer(iss);
    buildValueHeader();
  } // actionPerformed



  /**
   * Supports standard error messages to replace default Spark
   * styled alerts.
   */
  protected void showError(String errMsg)
  { m_ParentHome.setCursor(null);
    m_Plugin.getTabManager().showError(errMsg);
  }
  protected void showError(String errMsg, String cause)
  { m_ParentHome.setCursor(null);
    m_Plugin.getTabManager().showError(errMsg, cause);
  }
  protected void showError(String errMsg, String cause, String action)
  { m_ParentHome.setCursor(null);
    m_Plugin.getTabManager().showError(errMsg, cause, action);
  }



  abstract void prepDisplay();

} // class WorkPane
