package org.renritro.spark;

import java.awt.Color;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.ui.HomePane;
import org.renritro.spark.ui.PreferencesUI;
import org.renritro.spark.ui.TabManager;
import org.renritro.spark.ui.VSPreferences;

/**
 * This class runs as a periodic timer task and keeps the map of market asset
 * prices current.  Code that needs pricing information calls synchronous
 * access functions to get whatever data is available. <br> 
 * <br> 
 * This class also houses the utility methods for determining price 
 * equivalents between asset currencies.
 */
public class AssetPriceCache extends TimerTask
{
	/** data valid timeout */
	private final long M_DataStale = (3 * 60 * 1000);
	/** plugin reference */
	private SafeClient m_Plugin;
	/** XML of fetched market prices data */
	private String m_FetchedXML;
	/** date of last fetch */
	private Date m_LastFetch;
	/** result of last fetch */
	private boolean m_FetchStat;
	/** timer for fetching data from OFS */
	private Timer m_PriceDownloadTimer;
	/** currency code to price data */
	private HashMap<String,Double> m_PriceMap;
	/** currency code to human readable name */
	private HashMap<String,String> m_NameMap;

	/**
	 * Constructor
	 * @param plugin - plugin reference, provides the XMPP connection
	 */
	public AssetPriceCache(SafeClient plugin)
	{
		m_Plugin = plugin;
		m_PriceMap = new HashMap<String,Double>();
		m_NameMap = new HashMap<String, String>();
		m_FetchedXML = "";
		m_PriceDownloadTimer = new Timer("pricefetch");
	}

	/**
	 * Get the current price of the target asset in terms of grams of 
	 * gold, if the underlying quote data is available, else returns null
	 * @param assetType  - ISO 4217 code
	 * @return price in gold, or null if unknown
	 */
	public Double getCurrPrice(String assetType)
	{
		if ((assetType == null) || (assetType.isEmpty()))
			return null;
		if (assetType.equalsIgnoreCase("GAU"))
			return new Double(1.0);
		if (assetType.equalsIgnoreCase("DSO"))
			assetType = "XAG";
		return m_PriceMap.get(assetType);
	}

	/**
	 * Given the types of two different assets, returns the "price" of one in 
	 * the other. OFS always returns gold-based prices, but the user might want
	 * to know the value of an asset in terms of one other than gold so we have
	 * to compute.  <br>
	 * <br>
	 * Alternate codes for the supported renritro currencies are accepted.
	 * In the internal dictionaries we use the ISO code, so we do a
	 * "translation" of the other codes first.
	 * @param curr1 - target with base price of 1
	 * @param curr2 - target being priced in base price units
	 * @return relative price, 0.0 if price data is missing, null on bad input
	 */
	public Double getRelativePrice(String curr1, String curr2)
	{
		if ((curr1 == null) || (curr1.isEmpty()))
			return null;
		if ((curr2 == null) || (curr2.isEmpty()))
			return null;
		String lookup1 = curr1;
		if (curr1.equalsIgnoreCase("USV") || curr1.equalsIgnoreCase("USDOLLARS"))
			lookup1 = "USD";
		else if (curr1.equalsIgnoreCase("EUV") || curr1.equalsIgnoreCase("EUROS"))
			lookup1 = "EUR";
		else if (curr1.equalsIgnoreCase("DSO"))
			lookup1 = "XAG";
		String lookup2 = curr2;
		if (curr2.equalsIgnoreCase("USV") || curr2.equalsIgnoreCase("USDOLLARS"))
			lookup2 = "USD";
		else if (curr2.equalsIgnoreCase("EUV") || curr2.equalsIgnoreCase("EUROS"))
			lookup2 = "EUR";
		else if (curr2.equalsIgnoreCase("DSO"))
			lookup2 = "XAG";
		if (lookup1.equals(lookup2))
			return new Double(1.0);
		if (lookup1.equalsIgnoreCase("GAU"))
			return getCurrPrice(lookup2);
		if (lookup2.equalsIgnoreCase("GAU"))
		{
			Double baseVal = getCurrPrice(lookup1);
			if (baseVal == null)
			{
				Log.error("Could not obtain "+curr1+" price data");
				return new Double(0.0);
			}
			return new Double(1.0 / baseVal.doubleValue());
		}
		Double baseVal1 = getCurrPrice(lookup1);
		if (baseVal1 == null)
		{
			Log.error("Could not obtain "+curr1+" price data");
			return new Double(0.0);
		}
		Double baseVal2 = getCurrPrice(lookup2);
		if (baseVal2 == null)
		{
			Log.error("Could not obtain "+curr2+" price data");
			return new Double(0.0);
		}
		return new Double(baseVal2.doubleValue() / baseVal1.doubleValue());
	}

	/**
	 * Utility function to set/clear a progress bar in the status area.
	 * @param starting - setting up bar vs. taking it down again
	 */
	private void setStatBar(boolean starting)
	{
		/* get status bar, the progress bar will live there */
		TabManager tm = m_Plugin.getTabManager();
		HomePane hp = tm.getHomePane();
		JPanel statBar = m_Plugin.getStatusBar();
		if (starting == true)
		{
			if (hp != null)
			{
				/* tell the user that we are doing something */
				JProgressBar pb = new JProgressBar();
				pb.setIndeterminate(true);
				pb.setString("Downloading gold prices, please wait");
				pb.setStringPainted(true);
				pb.setOpaque(true);
				pb.setBackground(Color.LIGHT_GRAY);
				pb.setFont(hp.M_DataFont);
				statBar.removeAll();
				statBar.add(pb);
				statBar.revalidate();
				statBar.repaint();
			}
		}
		else
		{
			/* get rid of indeterminate progress bar */
			if (hp != null)
			{
				statBar.removeAll();
				statBar.revalidate();
				statBar.repaint();
			}
		}
	}

	/**
	 * Fetch the latest asset price data from OFS.<br> <br>
	 * Sends the request and waits for the reply up to the plugin timeout.
	 * @return true if successful, else false
	 */
	private boolean fetchPrices()
	{
		/* put up something to indicate we are doing work */
		setStatBar(true);
		VsState state = m_Plugin.getVsState();
		/* check for presence of OFS connection */
		XMPPConnection conn = m_Plugin.getOFSConnection();
		OFSMessage fetch;
		OFSMessage rep;
		if ((conn == null) || (conn.isConnected() == false))
		{
			Log.error("Cannot download asset prices without OFS connection");
			return false;
		}
		/* issue the request, wait for reply */
		fetch = new OFSMessage();
		fetch.setType(IQ.Type.GET);
		fetch.setFrom(conn.getUser());
		fetch.setTo(conn.getServiceName());
		fetch.setPacketID("prices_" + state.getNextOFSid());
		fetch.setOpcode("REQ_lookup_prices");
		PacketIDFilter pFilter = new PacketIDFilter(fetch.getPacketID());
		PacketCollector repColl = conn.createPacketCollector(pFilter);
		conn.sendPacket(fetch);
		rep = (OFSMessage)repColl.nextResult(m_Plugin.getTimeout());
		if (rep == null)
		{
			/* manufacture an error */
			rep = new OFSMessage();
			rep.setOpcode("REP_price_data");
			rep.setFrom(fetch.getTo());
			rep.setTo(fetch.getFrom());
			rep.setPacketID(fetch.getPacketID());
			rep.setType(IQ.Type.ERROR);
			rep.setErrcode(504);
			rep.setErrmsg("market price data timeout from OFS");
		}
		/* success or failure, its time to unhide the UI */
		setStatBar(false);
		m_Plugin.setDefaultStatusBar();
		if (rep.getType() == IQ.Type.ERROR)
		{
			Log.error("Unable to obtain market asset price data, code " + 
					rep.getErrcode() + ", error: " + rep.getErrmsg());
			return false;
		}
		else
		{
			/* it worked, so decode the message payload */
			String priceData = rep.getPriceData();
			m_FetchedXML = new String(StringUtils.decodeBase64(priceData));
			Element pricesElt = EncodingUtils.buildElement(m_FetchedXML);
			if ((pricesElt == null) || 
					(!pricesElt.getName().equalsIgnoreCase("GoldPrice")))
			{
				Log.error("fetched prices would not parse as XML");
				return false;
			}
			else
				return parsePrices(pricesElt);
		}
	}

	/**
	 * Simple internal method to walk the returned DOM and build map
	 * @param pricesElt - XML containing prices
	 * @return true if everything parsed, else false
	 */
	private boolean parsePrices(Element pricesElt)
	{
		if (!m_PriceMap.isEmpty())
			m_PriceMap.clear();
		if (!m_NameMap.isEmpty())
			m_NameMap.clear();
		Double price = null;
		String peg, curr=null, name=null;
		for (Iterator<Element> priceIt = pricesElt.elementIterator();
				priceIt.hasNext();)
		{
			Element prElt = priceIt.next();
			try
			{
				if (!prElt.getName().equalsIgnoreCase("Price"))
					throw new DocumentException("non-price element seen");
				curr = prElt.attributeValue("currencycode");
				if ((curr == null) || curr.isEmpty())
					throw new DocumentException("missing currencycode attribute");
				name = prElt.attributeValue("currencyname");
				if ((name == null) || name.equals("currencyname"))
					throw new DocumentException("missing currencyname attribute");
				peg = prElt.getText();
				price = Double.parseDouble(peg);
				m_PriceMap.put(curr, price);
				m_NameMap.put(curr, name);
			}
			catch (DocumentException de)
			{
				Log.error("error parsing fetched price", de);
				return false;
			}
			catch (NumberFormatException nfe)
			{
				Log.error("error parsing price value", nfe);
				return false;
			}
		}
		return true;
	}

	/**
	 * Get the "friendly name" associated with that currency
	 * @param currCode - ISO 4217 currency code
	 * @return name if known, else null
	 */
	public String getCurrencyName(String currCode)
	{
		if ((currCode == null) || (currCode.isEmpty()))
			return null;
		return m_NameMap.get(currCode);
	}

	/**
	 * Get the currencies we know about
	 * @return set of ISO 4217 codes, may be empty if none known
	 */
	public Set<String> getSupportedCurrencies()
	{
		return m_PriceMap.keySet();
	}


	/**
	 * Timer entry point: calls fetchPrices() to obtain current asset prices
	 * from the OFS server.  On success, records the fetch date and refreshes
	 * the currency list in the preferences UI if it is showing.
	 */
	@Override
	public void run()
	{
		/* do the fetch, noting whether succeeded */
		m_FetchStat = fetchPrices();
		/* record date of fetch only on success */
		if (m_FetchStat == true)
		{
			m_LastFetch = new Date();
			VSPreferences vsp = m_Plugin.getUserPreferences();
			Object prefUI = vsp.getGUI();
			if ((prefUI != null) && (prefUI instanceof PreferencesUI))
			{
				PreferencesUI ui = (PreferencesUI)prefUI;
				ui.updateCurrencyList();
				vsp.load();
			}
		}
	}

	/**
	 * Method to start the periodic update of asset prices. Note that we set the
	 * timer to initiate the update after an initial delay of M_DataStale after this
	 * method is called to ensure that all initialization has gone by.
	 */
	public void initPriceFetching()
	{
		if (m_PriceDownloadTimer != null)
			m_PriceDownloadTimer.schedule(this, M_DataStale, M_DataStale); 
	}

	/**close, stop and purge the timer leaving it null */
	public void cancelPriceFetching()
	{
		if (m_PriceDownloadTimer != null)
		{
			m_PriceDownloadTimer.cancel();
			m_PriceDownloadTimer.purge();
			m_PriceDownloadTimer = null;
		}
	}

}
