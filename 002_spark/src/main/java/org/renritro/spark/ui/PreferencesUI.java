package org.renritro.spark.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.AssetPriceCache;
import org.renritro.spark.SafeClient;

/** The UI Panel which displays the work area for editing the user's
 *  preferences.
 *
 */
public class PreferencesUI extends JPanel {

  private SafeClient       m_Plugin;
  private JTextField       m_TokenLotSize;
  private JComboBox        m_ValueCurrency;
  private JTextField       m_Timeout;
  private JTextField       m_Inactivity;
  private JRadioButton     m_ShowKeysDisplay;
  private JTextField       m_PrefPublisher;
  private JRadioButton     m_AutoHousekeeping;


  /** Constructor - builds the regular screen display panel
   */
  public PreferencesUI (SafeClient plugin) {

    m_Plugin = plugin;
    m_ShowKeysDisplay = new JRadioButton();
    m_PrefPublisher = new JTextField();

    setLayout(new GridLayout());
    buildUI();

  } // end of PreferencesUI constructor



  /** Build the screen UI
   */
  private void buildUI() {

    // cover the case where we are called subsequent to init.
    removeAll();

    // populate the available preference items.
    if (m_TokenLotSize == null) {
      m_TokenLotSize = new JTextField(5);
      m_TokenLotSize.setMinimumSize(new Dimension(30, 20));
    }

    // get the cache so we can build a list of currencies for the display.
    AssetPriceCache priceCache = m_Plugin.getPricingModule();
    Set<String> fiatCurrCodes = priceCache.getSupportedCurrencies();

    Vector<String> fiats = new Vector<String>(fiatCurrCodes.size() + 1);
    for (String fCode : fiatCurrCodes) {
      String item = fCode + " - " + priceCache.getCurrencyName(fCode);
      fiats.add(item);
    }
    fiats.add("GAU - grams of gold");

    if (m_ValueCurrency == null || m_ValueCurrency.getItemCount() == 1) {
      m_ValueCurrency = new JComboBox<String>(fiats);
      m_ValueCurrency.setSelectedIndex(m_ValueCurrency.getItemCount() - 1);
    }

    if (m_Timeout == null) {
      m_Timeout = new JTextField(5);
      m_Timeout.setMinimumSize(new Dimension(20, 20));
    }

    if (m_Inactivity == null) {
      m_Inactivity = new JTextField(5);
      m_Inactivity.setMinimumSize(new Dimension(20, 20));
    }

    setBorder(BorderFactory.createTitledBorder ("Preferences for Voucher Safe"));

    JPanel contents = new JPanel(new GridBagLayout());
    contents.setBorder(null);

    // setup for the text items
    EmptyBorder eb = new EmptyBorder(4, 8, 4, 8);

    // populate the preferences panel, one item per row
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.gridwidth = GridBagConstraints.REMAINDER;

    contents.add(Box.createVerticalStrut(15), gbc);

    // text message
    JTextArea tokLab
      = new JTextArea("Enter the lot size in which you wish to purchase"
        + " tokens.  (10-200)", 1, 35);
    tokLab.setLineWrap(false);
    tokLab.setEditable(false);
    tokLab.setBorder(eb);
    tokLab.setBackground(m_Plugin.m_LabelBackColor);
    tokLab.setFocusable(false);
    m_TokenLotSize.setToolTipText("the number of tokens you want to buy at"
      + " one time");

    contents.add(tokLab, gbc);
    contents.add(Box.createVerticalStrut(5), gbc);
    contents.add(m_TokenLotSize, gbc);
    contents.add(Box.createVerticalStrut(10), gbc);

    // text message
    String currTxt = "Select the currency in which you prefer to see voucher"
      + " values represented.  All vouchers are actually denominated"
      + " in metal weight, so this setting is merely for display purposes.";
    JTextArea currLab = new JTextArea(currTxt, 4, 35);
    currLab.setLineWrap(true);
    currLab.setWrapStyleWord(true);
    currLab.setEditable(false);
    currLab.setBorder(eb);
    currLab.setBackground(m_Plugin.m_LabelBackColor);
    currLab.setFocusable(false);

    contents.add(currLab, gbc);
    m_ValueCurrency.setToolTipText("pick a currency from the drop-down list");
    contents.add(Box.createVerticalStrut(5), gbc);
    contents.add(m_ValueCurrency, gbc);
    contents.add(Box.createVerticalStrut(10), gbc);

    // text message
    String timeTxt = "Enter the number of seconds which your client will wait"
      + " for a response before timing out.  Your location and the quality"
      + " of your internet connection may affect this.  For most users,"
      + " the one minute default should be acceptable.  (10-120)";
    JTextArea timeLab = new JTextArea(timeTxt, 4, 35);
    timeLab.setLineWrap(true);
    timeLab.setWrapStyleWord(true);
    timeLab.setEditable(false);
    timeLab.setBorder(eb);
    timeLab.setBackground(m_Plugin.m_LabelBackColor);
    timeLab.setFocusable(false);

    contents.add(timeLab, gbc);
    m_Timeout.setToolTipText("seconds before a OFS/SDS/DHT request times"
      + " out");
    contents.add(Box.createVerticalStrut(5), gbc);
    contents.add(m_Timeout, gbc);
    contents.add(Box.createVerticalStrut(10), gbc);

    // text message
    String inacTxt = "Enter the number of minutes which your client will"
      + " wait without message activity before automatically logging out of"
      + " your voucher safe. (5-60)";
    JTextArea inactLab = new JTextArea(inacTxt, 3, 35);
    inactLab.setLineWrap(true);
    inactLab.setWrapStyleWord(true);
    inactLab.setEditable(false);
    inactLab.setBorder(eb);
    inactLab.setBackground(m_Plugin.m_LabelBackColor);
    inactLab.setFocusable(false);

    contents.add(inactLab, gbc);
    m_Inactivity.setToolTipText("<html>minutes before your voucher safe<br/>"
      + "times out without user input</html>");
    contents.add(Box.createVerticalStrut(5), gbc);
    contents.add(m_Inactivity, gbc);
    contents.add(Box.createVerticalStrut(10), gbc);

    // text message
    String autoTxt = "Check the button to auto-process incoming items found"
      + " on the DHT at login or when Refresh is clicked.  Uncheck to process"
      + " Refresh items manually.";
    JTextArea autoLab = new JTextArea(autoTxt, 3, 35);
    autoLab.setLineWrap(true);
    autoLab.setWrapStyleWord(true);
    autoLab.setEditable(false);
    autoLab.setBorder(eb);
    autoLab.setBackground(m_Plugin.m_LabelBackColor);
    autoLab.setFocusable(false);

    m_AutoHousekeeping
      = new JRadioButton("Automatic processing of Refresh items");
    m_AutoHousekeeping.setToolTipText("disable to process incoming items"
      + " manually");

    contents.add(autoLab, gbc);
    contents.add(Box.createVerticalStrut(5), gbc);
    contents.add(m_AutoHousekeeping, gbc);
    contents.add(Box.createVerticalStrut(15), gbc);

    JScrollPane conScroll = new JScrollPane(contents);
    conScroll.setBorder(null);

    add(conScroll);
    revalidate();

  } // end of buildUI()



  /** This method builds or rebuilds the list of currencies available for
   *  valuing the vouchers.
   */
  public void updateCurrencyList() {

    AssetPriceCache priceCache = m_Plugin.getPricingModule();
    Set<String> fiatCurrCodes = priceCache.getSupportedCurrencies();

    Vector<String> fiats = new Vector<String>(fiatCurrCodes.size() + 1);
    for (String fCode : fiatCurrCodes) {
      String item = fCode + " - " + priceCache.getCurrencyName(fCode);
      fiats.add(item);
    }
    fiats.add("GAU - grams of gold");

    // keep track of what the user had selected previous.
    VSPreferences prefs = m_Plugin.getUserPreferences();
    String curSelected = prefs.getValueCurrency();

    m_ValueCurrency.removeAllItems();
    for (String currency : fiats) {
      m_ValueCurrency.addItem(currency);
      if (currency.equals(curSelected)) {
        m_ValueCurrency.setSelectedItem(currency);
      }
    }

    revalidate();
  } // end of updateCurrencyList()



  /** @return  string giving the default token lot size
   */
  public String getTokenLotSize() {
    return m_TokenLotSize.getText();
  } // end of getTokenLotSize()



  /** @return  string holding the selected value currency code for display
   */
  public String getValueCurrency() {
    return (String) m_ValueCurrency.getSelectedItem();
  } // end of getValueCurrency()



  /** @return  string giving the client timeout
   */
  public String getTimeout() {
    return m_Timeout.getText();
  } // end of getTimeout()



  /** @return  string giving the inactivity logout time
   */
  public String getInactivity() {
    return m_Inactivity.getText();
  } // end of getInactivity()



  /** notice that this 'get' gets the value from the display, not from
   *  the underlying preference record.
   *
   * @return  true if the user selected the radio button to show keys, false
   *          otherwise.
   */
  public boolean getSafeKeysDisp() {
    return m_ShowKeysDisplay.isSelected();
  } // end of getSafeKeysDisp()



  /** notice that this 'get' gets the value from the display, not from
   *  the underlying preference record.
   *
   * @return  string with the publisher setting to be used for preferences
   */
  public String getPrefPublisher() {
    return m_PrefPublisher.getText();
  } // end of getPrefPublisher()



  /** notice that this 'get' gets the value from the display, not from
   *  the underlying preference record.
   *
   * @return  true if the user selected the radio button to automate
   *          incoming item processing, false if manual processing is
   *          selected.
   */
  public boolean getAutoHousekeeping() {
    return m_AutoHousekeeping.isSelected();
  } // end of getAutoHousekeeping()



  /** @param lotSize  string giving token purchase requests lot size
   */
  public void setTokenLotSize(String lotSize) {

    Integer lot = null;
    try {
      lot = Integer.parseInt(lotSize);
    } catch (NumberFormatException nfe) {
      Log.error("Invalid token lot size, " + lotSize);
      lotSize = "50";
    }

    int tokens = (lot == null) ? 50 : lot;
    if (tokens < 10 || tokens > 200) {
      Log.error("Invalid token lot size, " + tokens + ", must be between"
        + " 10 and 200");
      lotSize = "50";
    }

    m_TokenLotSize.setText(lotSize);

  } // end of setTokenLotSize



  /**
   * @param cCode  three character currency code
   */
  public void setValueCurrency(String cCode) {

    int cnt = m_ValueCurrency.getItemCount();
    boolean set = false;
    for (int iii = 0; iii < cnt; iii++) {
      String item = (String) m_ValueCurrency.getItemAt(iii);
      if (item.startsWith(cCode)) {
        m_ValueCurrency.setSelectedIndex(iii);
        set = true;
        break;
      }
    }

    // cover the case where the passed code isn't on the list.  pick metal.
    if (! set) {
      m_ValueCurrency.setSelectedIndex(cnt - 1);
    }

  } // end of setValueCurrency()



  /** @param timeout  string giving the client timeout in second
   */
  public void setTimeout(String timeout) {

    Integer tout = null;
    try {
      tout = Integer.parseInt(timeout);
    } catch (NumberFormatException nfe) {
      Log.error("Invalid timeout value, " + timeout);
      timeout = "60";
    }

    int seconds = (tout == null) ? 60 : tout;
    if (seconds < 10 || seconds > 120) {
      Log.error("Invalid timeout value, " + seconds + ", must be between"
        + " 10 and 120 seconds");
      timeout = "60";
    }

    m_Timeout.setText(timeout);

  } // end of setTimeout



  /** @param inactive  string giving minutes before automatic logout
   */
  public void setInactivity(String inactive) {

    Integer inact = null;
    try {
      inact = Integer.parseInt(inactive);
    } catch (NumberFormatException nfe) {
      Log.error("Invalid inactivity value, " + inactive);
      inactive = "20";
    }

    int minutes = (inact == null) ? 20 : inact;
    if (minutes < 5 || minutes > 60) {
      Log.error("Invalid inactivity value, " + minutes + ", must be between"
        + " 5 and 60 minutes");
      inactive = "20";
    }

    m_Inactivity.setText(inactive);

  } // end of setInactivity



  /** notice that the radio button radio control is set from the display
   *  argument.  in other words, this is the before-save screen display.
   *
   * @param display  boolean string true if the display button is checked
   */
  public void setSafeKeysDisp(String display) {
    m_ShowKeysDisplay.setSelected(Boolean.parseBoolean(display));
  } // end of set SafeKeysDisp()



  /** notice that the text input from the display is set from the passed
   *  arguments.  in other words, this is the before-save screen display.
   *
   * @param pub  presence name string for publishing prefs
   */
  public void setPrefPublisher(String pub) {
    m_PrefPublisher.setText(pub);
  } // end of set setPrefPublisher()



  /** notice that the radio button radio control is set from the display
   *  argument.  in other words, this is the before-save screen display.
   *
   * @param automate  boolean string true if Refresh automation is checked
   */
  public void setAutoHousekeeping(String automate) {

    // there's no validation expected for this string.

    m_AutoHousekeeping.setSelected(Boolean.parseBoolean(automate));

  } // end of set setAutoHousekeeping()

} // end of Class PreferencesUI
