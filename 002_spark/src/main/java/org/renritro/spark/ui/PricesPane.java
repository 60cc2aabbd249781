package org.renritro.spark.ui;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;

import org.renritro.spark.AssetPriceCache;
import org.renritro.spark.SafeClient;
import org.renritro.spark.XMLVoucher;

/** Handles the UI for the display of the asset prices.
 */
public final class PricesPane extends WorkPane {

  private AbstractAction m_DoneAction;


  /** this is just the default construction sequence.
   *
   * @param plugin  pointer to the overriding SafeClient instance
   * @param home   this class' parent screen manager
   */
  public PricesPane (SafeClient plugin, HomePane home) {

    super(plugin, home);

    // define the user instructions for the work pane
    m_UserInstructs = "This list of gold prices in various other currencies"
      + " is provided solely for reference and comparison.<br/><br/>Please"
      + " note that all voucher transactions are carried out in the units of"
      + " the voucher.  Equivalent prices are subject to change in real time"
      + " as world metals and currency markets fluctuate.";

    m_WorkArea.setBorder(null);

  } // end of PricesPane constructor



  /** Implements the abstract method in WorkPane class
   */
  @Override
  public void prepDisplay() {

    // set the consistent text for the "main menu" work button.
    m_WorkBar.removeAll();
    m_WorkBar.add(m_MainButton);
    m_WorkBar.setVisible(true);

    buildValueHeader();
    m_ButtonPane.removeAll();

    // label the screen.
    buildScreenLabel("Gold Market Spot Prices");

    AssetPriceCache apc = m_Plugin.getPricingModule();

    StringBuilder priceTab = new StringBuilder(4096);
    priceTab.append("<html>\n<body>\n");
    priceTab.append("<table border=\"2\" ");
    priceTab.append("cellspacing=\"10\" cellpadding=\"5\">\n");
    priceTab.append("<caption><b>Gold price quoted in various other ");
    priceTab.append("currencies</b></caption>\n<thead>\n<tr>\n");
    priceTab.append("<th align=\"left\">Currency</th>\n");
    priceTab.append("<th align=\"center\">Code</th>\n");
    priceTab.append("<th align=\"right\">Price per gram (GAU)</th>\n");
    priceTab.append("<th align=\"right\">Price per troy ounce (XAU)</th>\n");
    priceTab.append("</tr>\n</thead>\n<tbody>\n");

    Double price = null;
    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
    df.setMaximumFractionDigits(4);
    df.setMinimumFractionDigits(4);
    df.setGroupingUsed(false);
    price = apc.getCurrPrice("USD");

    for (String cCode : apc.getSupportedCurrencies()) {

      priceTab.append("<tr>\n<td align=\"left\">");
      priceTab.append(apc.getCurrencyName(cCode));
      priceTab.append("</td>\n<td align=\"center\">" + cCode);
      priceTab.append("</td>\n<td align=\"right\">");
      price = apc.getCurrPrice(cCode);
      if (price == null) {
        price = new Double("0.0");
      }
      priceTab.append(df.format(price.doubleValue()) + "</td>\n");

      // grams per troy ounce
      double ozPrice = price * XMLVoucher.M_GramsPerOz;
      priceTab.append(
        "<td align=\"right\">" + df.format(ozPrice));
      priceTab.append("</td>\n</tr>\n");

    } // end of for(*) supported currencies list

    priceTab.append("</tbody>\n<tfoot>\n");
    priceTab.append("<tr><th colspan=\"4\">Metals prices courtesy of ");
    priceTab.append("<i>dgcsc.org</i> and <i>kitco.com</i>.<br/>");
    priceTab.append("Bitcoin prices courtesy of <i>bitcoincharts.com</i>.");
    priceTab.append("</th></tr>\n</tfoot>\n</table>\n");
    priceTab.append("</body>\n</html>\n");

    JEditorPane jep = new JEditorPane();
    jep.setContentType("text/html");
    jep.setEditable(false);
    jep.setText(priceTab.toString());

    jep.setBorder(null);
    m_WorkArea.setViewportView(jep);

    m_Plugin.getVsState().setLastActivity(null);

  } // end of prepDisplay()


} // end of Class PricesPane
