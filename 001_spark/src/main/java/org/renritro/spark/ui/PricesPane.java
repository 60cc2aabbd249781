package org.renritro.spark.ui;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;

import org.renritro.spark.AssetPriceCache;
import org.renritro.spark.SafeClient;
import org.renritro.spark.XMLVoucher;

/**
 * prices work page for informational display of gold prices in various
 * other currencies
 */
public final class PricesPane
	extends WorkPane
{
	// private UI elements
	
	private AbstractAction	m_DoneAction;				// done button action
		
	
	/**
	 * constructor
	 * 
	 * @param plugin  SafeClient reference
	 * @param home  HomePane reference
	 */
	public PricesPane
		(SafeClient plugin,
		 HomePane home)
	{
		// call superclass constructor
		
		super(plugin, home);

		// set up our instructions
		
		m_UserInstructs = "This list of gold prices in various other " +
						"currencies is provided solely for reference and " +
						"comparison.<br/><br/>Please note that all " +
						"voucher transactions are carried out in the units " +
						"of the voucher.  Equivalent prices are subject to " +
						"change in real time as world metals and currency " +
						"markets fluctuate.";
		
		// turn off the border on the work area pane
		
		m_WorkArea.setBorder(null);
	}
	
	/**
	 * run through our steps to prepare for display
	 */
	@Override
	public void prepDisplay()
	{
		// remove any items from the work bar
		
		m_WorkBar.removeAll();
		m_WorkBar.add(m_MainButton);
		m_WorkBar.setVisible(true);
		
		// construct our header items
		
		buildValueHeader();
		
		// reset the button pane
		
		m_ButtonPane.removeAll();
		
		// construct the screen label
		
		buildScreenLabel("Gold Market Spot Prices");
		
		// get our pricing module reference
		
		AssetPriceCache apc = m_Plugin.getPricingModule();
		
		// dump the prices to the very large box
		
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
		DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
		df.setMaximumFractionDigits(4);
		df.setMinimumFractionDigits(4);
		df.setGroupingUsed(false);
		price = apc.getCurrPrice("USD");
		for (String cCode: apc.getSupportedCurrencies())
		{
			// append the currency name
			
			priceTab.append("<tr>\n<td align=\"left\">");
			priceTab.append(apc.getCurrencyName(cCode));
			
			// append the currency code
			
			priceTab.append("</td>\n<td align=\"center\">" + cCode);
			priceTab.append("</td>\n<td align=\"right\">");
			
			// append the price for 1 unit of currency
			
			price = apc.getCurrPrice(cCode);
			if (price == null)
			{
				price = new Double("0.0");
			}
			priceTab.append(df.format(price.doubleValue()) + "</td>\n");
			
			// append the price for 1 troy ounce
			
			double ozPrice = price.doubleValue() * XMLVoucher.M_GramsPerOz;
			priceTab.append("<td align=\"right\">" + df.format(ozPrice));
			priceTab.append("</td>\n</tr>\n");
		}
		priceTab.append("</tbody>\n<tfoot>\n");
		priceTab.append("<tr><th colspan=\"4\">Metals prices courtesy of ");
		priceTab.append("<i>dgcsc.org</i> and <i>kitco.com</i>.<br/>");
		priceTab.append("Bitcoin prices courtesy of <i>bitcoincharts.com</i>.");
		priceTab.append("<br/>Litecoin prices courtesy of <i>btc-e.com</i>.");
		priceTab.append("</th></tr>\n</tfoot>\n</table>\n");
		priceTab.append("</body>\n</html>\n");
		JEditorPane jep = new JEditorPane();
		jep.setContentType("text/html");
		jep.setEditable(false);
		jep.setText(priceTab.toString());
		jep.setBorder(null);
		
		// hook up the editor pane in the main area
		
		m_WorkArea.setViewportView(jep);
		
		// make sure our lastActivity is nulled
		
		m_Plugin.getVsState().setLastActivity(null);
	}
}
