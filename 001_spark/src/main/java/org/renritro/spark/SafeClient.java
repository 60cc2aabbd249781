package org.renritro.spark;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jivesoftware.MainWindow;
import org.jivesoftware.Spark;
import org.jivesoftware.resource.SparkRes;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.spark.SessionManager;
import org.jivesoftware.spark.SparkManager;
import org.jivesoftware.spark.component.tabbedPane.SparkTabbedPane;
import org.jivesoftware.spark.plugin.Plugin;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.ui.HomePane;
import org.renritro.spark.ui.MenuPane;
import org.renritro.spark.ui.TabManager;
import org.renritro.spark.ui.VSPreferences;

/**
 * Implements a simple plugin for the Spark Jabber client. 
 * This particular plugin will be a Voucher Safe client. Voucher 
 * Safes provide a secure repository in which a user may store 
 * electronic vouchers.
 */

public final class SafeClient extends TimerTask implements Plugin {
	/**
	 * Responds to changes of the OFS connection status
	 */
	private class OFSConnListener implements ConnectionListener {
		/**
		 * Default font for all labels
		 */
		public final Font M_LabFont;
		/**
		 * Label showing the connection status in the status bar
		 */
		private JLabel m_ConLab;
		/**
		 * Used to access plugin data
		 */
		private SafeClient m_Plugin;
		
		public OFSConnListener(SafeClient plugin) {
			m_Plugin = plugin;
			M_LabFont = new Font("SansSerif", Font.BOLD, 13);
			m_ConLab = new JLabel();
			m_ConLab.setFont(M_LabFont);
		}
		
		/**
         * {@inheritDoc}
         */
		public void connectionClosed() {
			if ((m_StateData != null) && m_StateData.isLoggedIn()) {
				// Handle the scenario of the Spark client going off line on
				// its own and return its state to "not logged into safe"
				doLogout();
			}
			
			/*
			 * Place a message in the status bar for the OFS
			 * we had a connection to.
			 */
			m_ConLab.setText(" OFS connection lost - Not ready");
			JPanel statBar = getStatusBar();		
			if (statBar != null) {
				statBar.removeAll();
				statBar.add(m_ConLab);
				statBar.add(Box.createHorizontalStrut(300));
				statBar.revalidate();
				statBar.repaint();
			} 
		}
		
		/**
         * {@inheritDoc}
         */
		public void connectionClosedOnError(Exception excep) {
			m_ConLab.setText(" OFS connection lost - Not ready");
			if ((m_StateData != null) && m_StateData.isLoggedIn()) {
				// Handle the scenario of the Spark client going off line on
				// its own and return its state to "not logged into safe"
				doLogout();			
			}
			
			/*
			 * Place a message in the status bar for the OFS
			 * we had a connection to.
			 */
			JPanel statBar = getStatusBar();
			if (statBar != null) {
				statBar.removeAll();
				statBar.add(m_ConLab);
				statBar.add(Box.createHorizontalStrut(300));
				statBar.revalidate();
				statBar.repaint();				
			}
		}
		
		/**
         * {@inheritDoc}
		 * Only reports the countdown once the reconnect is close.
         */
		public void reconnectingIn(int secs) {
			if (secs <= 7) {
				m_ConLab.setText(" Reconnecting to OFS in " + secs + " seconds");
				JPanel statBar = getStatusBar();
				if (statBar != null) {
					statBar.removeAll();
					statBar.add(m_ConLab);
					statBar.add(Box.createHorizontalStrut(250));
					statBar.revalidate();
					statBar.repaint();					
				}
			}
		}
		
		/**
         * {@inheritDoc}
         */
		public void reconnectionSuccessful() {
			setDefaultStatusBar();
			
			if ((m_StateData != null) && !m_StateData.isLoggedIn() && (m_TabManager != null)) {	
				// Force landing pane display when we are logged out
				m_TabManager.queueTransition(new Integer(TabManager.M_LOGIN1));
				// This is probably not in EDT, so has to finish the transition
				// manually.
				SwingUtilities.invokeLater(new Runnable() {
		            public void run() {
		            	m_TabManager.makeTransition();
					}
		        });
			}
		}
		
		/**
         * {@inheritDoc}
         */
		public void reconnectionFailed(Exception excep) {
			m_ConLab.setText(" OFS reconnection failed - Not ready");
			JPanel statBar = getStatusBar();
			if (statBar != null) {
				statBar.removeAll();
				statBar.add(m_ConLab);
				statBar.add(Box.createHorizontalStrut(240));
				statBar.revalidate();
				statBar.repaint();					
			}
			
			if ((m_StateData != null) && m_StateData.isLoggedIn()) {
				doLogout();
			}
		}
	}
	
	/**
	 * Base name for help icon used by plugin.
	 */
	private static final String M_HelpIconName = "images/help16x16Flat.png";
	/**
	 * Base name for info icon used by plugin.
	 */
	private static final String M_InfoIconName = "images/info16x16Flat.png";
	/**
	 * Identifies the current revision of this plugin.
	 */
	private static final String M_Version = "Spark Plugin Voucher Safe Client rev 1.0.13, built 28 March, 2014"; 
	/**
	 * Help icon used in the application
	 */
	public final JLabel M_HelpIcon;
	/**
	 * Info icon used in the application
	 */
	public final JLabel M_InfoIcon;
	/**
	 * Font for all buttons in the application
	 */
	public final Font M_ButtonFont;
	/**
	 * Various panes on the main tabbed pane have to match on their backgrounds.
	 * In here for now.
	 */
	public Color m_LabelBackColor;
	/**
	 * Communicates our current VS-related state to objects requiring it. 
	 */
	private VsState m_StateData;
	/**
	 * An isolation mechanism for the Secrets unique to a voucher safe.
	 * We re-create one of these whenever we login a different (new or changed)
	 * voucher safe, so that we don't put output data in the wrong place.
	 */
	private VsSecrets m_LoginSecrets;
	/**
	 * Spark instance of the provider support structure, which 
	 * associates XML elements with type of accompanying class.
	 */
	private ProviderManager m_ProviderManager = ProviderManager.getInstance();
	/**
	 * Contains methods for handling communication requests from an OFS.
	 */
	private OFSListener m_OFSListener;
	/**
	 * Used to handle responses from a PKS
	 */
	private PKSListener m_PKSListener;
	/**
	 * Used to handle responses from a DHT
	 */
	private DHTListener m_DHTListener;
	/**
	 * Used to handle responses from an SDS
	 */	
	private SDSListener m_SDSListener;
	/**
	 * Used to handle messages originating on a web server, 
	 * as opposed to a P2P (XMPP) client.
	 */
	private WebListener m_WebListener;
	/**
	 * The filter to distinguish web messages from P2P (XMPP) messages.
	 */
	private PacketFilter m_WebMsgFilter;
	/**
	 * Manages the display of our tabs within Spark.
	 */
	private TabManager m_TabManager;
	/**
	 * Cache of spent tokens.
	 */
	private SpentTokenCache m_SpentCache;
	/**
	 * Keep track of asset prices reported
	 */
	private AssetPriceCache m_PricingModule;
	/**
	 * User preferences, also needed to manage the inactivity timer.
	 */
	private VSPreferences m_UserPrefs;
	/**
	 * Does timed logout when triggered.
	 */
	private Timer m_InactivityTimer;
	/**
	 * Anon class instance specific to logging out of our safes
	 */
	private AbstractAction m_LogoutAction;
	/**
	 * Anon class instance specific to closing our safes
	 */
	private AbstractAction m_CloseSafeAction;
	/**
	 * Anon class instance specific to listing safe tokens.
	 */
	private AbstractAction m_ShowTokensAction;
	/**
	 * Anon class instance specific to listing asset prices.
	 */
	private AbstractAction m_ShowPricesAction;
	/**
	 * Anon class instance specific to showing the tutorials
	 */
	private AbstractAction m_TutorialHelpAction;
	/**
	 * Anon class instance specific to validation.
	 */
	private AbstractAction m_ValidateAction;
	/**
	 * Anon class instance specific to splits.
	 */
	private AbstractAction m_SplitAction;
	/**
	 * Anon class instance specific to merges.
	 */
	private AbstractAction m_MergeAction;
	/**
	 * Anon class instance specific to showing user JID.
	 */
	private AbstractAction m_GetJIDAction;
	/**
	 * Remember the popups we have open. We might need to close these
	 * when we ultimately logout.
	 */
	private HashSet<JFrame> m_PopupList;
	/**
	 * Responds to status messages (connect, reconnect, disconnect)
	 */
	private OFSConnListener m_OFSConnectListener;
	
	public SafeClient() {
		M_ButtonFont = new Font("SansSerif", Font.BOLD, 12);
		m_LabelBackColor = new Color(214, 217, 223);
		m_PopupList = new HashSet<JFrame>();
		m_OFSConnectListener = new OFSConnListener(this);
		
		// Initialize our generic help and information icons
		ImageIcon helpIcon = null;
		ImageIcon infoIcon = null;
		
		// getResource() returns null for a missing icon, so check before use.
		URL imgURL = this.getClass().getResource(M_HelpIconName);
		if (imgURL == null) {
		    Log.error("Could not find " + M_HelpIconName);
		} else {
			helpIcon = new ImageIcon(imgURL, "help icon");
		}
		
		// Turn the icon into a JLabel in order to add tooltip text to it
		// in the calling class.
		M_HelpIcon = new JLabel(helpIcon);
		
		imgURL = this.getClass().getResource(M_InfoIconName);
		if (imgURL == null) {
			Log.error("Could not find " + M_InfoIconName);
		} else {
			infoIcon = new ImageIcon(imgURL, "info icon");
		}
		
		// Turn the icon into a JLabel in order to add tooltip text to it
		// in the calling class.
		M_InfoIcon = new JLabel(infoIcon);
		
		// Shared gray used for the look of buttons throughout.
		UIManager.put("standardGray", Color.LIGHT_GRAY.darker());
	}
	
	/**
	 * For implementing a timeout on inactive tabs.
	 * This is the method invoked by the thread that
	 * does the timeout notification.
	 */
	@Override
	public void run() {
		if (m_StateData == null) {
			Log.error("Inactivity timer has no state data available");
			return;
		}
		if (! m_StateData.isLoggedIn()) {
			return;
		}
		
		int inactMin = m_UserPrefs.getInactivity();
		if (m_StateData.isExpired(inactMin * 60)) {
			// This runs on the timer thread: log out on the EDT, as the Logout menu does
			SwingUtilities.invokeLater(new Runnable() {
	            public void run() {
	            	doLogout();
	            	
	            	// Deal with the scenario where we are looking at a safe screen when the timeout occurs
	            	m_TabManager.queueTransition(new Integer(TabManager.M_LOGOUT_SAFE));
	            	m_TabManager.makeTransition();
				}
	        });
		}
	}

	/**
	 * Initialize utilities used by the plugin, such as
	 * gaining access to the OFS provider handlers and registering for callbacks 
	 * to process replies from voucher safes.
	 */
	public void initialize() {
		Log.debug("Welcome to " + M_Version + ".");
		// The state data that will get included as part of a message to an OFS
		m_StateData = new VsState();
		
		// Ensure that the object that stores the secrets needed for voucher 
		// safes has something in it. Disconnecting from a safe will basically 
		// re-initialize these.
		m_LoginSecrets = new VsSecrets();
		
		// Add in custom IQ callback handler for OFS communications to ProviderManager
		OFSMessageProvider ofsProvider = new OFSMessageProvider();
		m_ProviderManager.addIQProvider("vsc_ofs", 
				                        "jabber:iq:voucher-safe#vsc-ofs",
				                        ofsProvider);
		
		// Add in custom IQ callback handler for PKS communications 
		// to ProviderManager
		PKSMessageProvider pksProvider = new PKSMessageProvider();
		m_ProviderManager.addIQProvider("sys_pks", 
				                        "jabber:iq:voucher-safe#sys-pks",
				                        pksProvider);
		
		// Add in custom IQ callback handler for DHT communications 
		// to ProviderManager
		DHTMessageProvider dhtProvider = new DHTMessageProvider();
		m_ProviderManager.addIQProvider("vsc_dht", 
				                        "jabber:iq:voucher-safe#vsc-dht",
				                        dhtProvider);
		
		// Add in custom IQ callback handler for SDS communications 
		// to ProviderManager
		SDSMessageProvider sdsProvider = new SDSMessageProvider();
		m_ProviderManager.addIQProvider("vsc_sds", 
				                        "jabber:iq:voucher-safe#vsc-sds",
				                        sdsProvider);
		
		// Add in custom extension handler for web messages 
		// to ProviderManager
		WebMessageProvider webProvider = new WebMessageProvider();
		m_ProviderManager.addExtensionProvider("web_vsc", 
                                              "jabber:message:voucher-safe#web-vsc",
                                              webProvider);
		
		// Instantiate our listener for XMPP XML data from OFSes
		m_OFSListener = new OFSListener(this);
		// Instantiate our listener for XMPP XML data from PKSes
		m_PKSListener = new PKSListener(this);
		// Instantiate our listener for XMPP XML data from DHTs
		m_DHTListener = new DHTListener(this);
		// Instantiate our listener for XMPP XML data from SDSes
		m_SDSListener = new SDSListener(this);
		// Instantiate our listener for messages from the web.
		m_WebListener = new WebListener();
		// Instantiate a filter for weeding our web messages from other broker messages
		m_WebMsgFilter = new PacketFilter() {
			public boolean accept(Packet packet) {
				boolean isWeb = false;

				// If have a message and is of the
				// web vouchers type
				if (packet instanceof Message) {
					Message msg = (Message)packet;
					
					if ((msg.getType() == Message.Type.normal) && (msg.getExtension("web_vsc", 
							                                                         "jabber:message:voucher-safe#web-vsc") != null)) {
						isWeb = true;
					}
				}
				
				return isWeb;
			}
		};
		
		// Register for responses
		XMPPConnection conn = getOFSConnection();
        conn.addPacketListener(m_WebListener, m_WebMsgFilter);
        conn.addConnectionListener(m_OFSConnectListener);
        
		// Ensure the upstream broker (OFS) supports voucher
		// safe related operations.
		Iterator<DiscoverItems.Item> dIt;
        SessionManager sm = SparkManager.getSessionManager();
        DiscoverItems discoItems = sm.getDiscoveredItems();
        boolean foundVP = false;
        boolean foundSDS = false;
        
        for (dIt=discoItems.getItems(); dIt.hasNext(); ) {
            DiscoverItems.Item di = dIt.next();
            if ("Voucher Publisher (VP) Interface Component".equals(di.getName())) {
            	foundVP = true;
            } else if ("Secure Data Store (SDS) Interface Component".equals(di.getName())) {
            	foundSDS = true;
            }
        }
        
		if (foundVP && foundSDS) {
			m_TabManager = new TabManager(this);
			m_PricingModule = new AssetPriceCache(this);
			m_UserPrefs = new VSPreferences(this);          	
            m_UserPrefs.load();
           	SparkManager.getPreferenceManager().addPreference(m_UserPrefs);
		
            m_SpentCache = new SpentTokenCache(this);
            if (! m_SpentCache.initSpentTokens()) {
            	Log.error("Unable to initialize saved spent tokens from file");
            	shutdown();
            	return;
            }
            
            // Set up to check for prolonged inactivity
            m_InactivityTimer = new Timer("inactivity");
            m_InactivityTimer.schedule(this, 60000L, 60000L);        
            
			// Get the "Connect to Voucher-Safe" pane on the screen	
		    m_TabManager.queueTransition(new Integer(TabManager.M_LOGIN1));
			SwingUtilities.invokeLater(new Runnable() {
	            public void run() {
	            	
	            	// Update the pricing cache and start periodic fetching.
	            	m_PricingModule.run();
	            	m_PricingModule.initPriceFetching();
	            	
					// Install menu items
	            	addMenusToSpark();
	            	
            		m_TabManager.makeTransition();
				}
	        });
				
        } else {
			Log.error("XMPP server does not support voucher safe operations");
		}
	}

	/**
	 * Does deallocation operations for plugin, so that no
	 * listener keeps processing messages after the plugin is gone.
	 */
	public void shutdown() {
		// Already shut down (start-up does so when the spent tokens cannot be read)
		if (m_ProviderManager == null) {
			return;
		}
		
		if (m_InactivityTimer != null) {
			m_InactivityTimer.cancel();
			m_InactivityTimer = null;
		}
		
        m_StateData = null;
        
        // Remove custom IQ callback handlers for OFS communications from ProviderManager
        m_ProviderManager.removeIQProvider("vsc_ofs", 
    	                                   "jabber:iq:voucher-safe#vsc-ofs");
        
		// Remove  custom IQ callback handlers for PKS communications from ProviderManager
        m_ProviderManager.removeIQProvider("sys_pks", 
                                           "jabber:iq:voucher-safe#sys-pks");     
        
		// Remove  custom IQ callback handlers for DHT communications from ProviderManager
        m_ProviderManager.removeIQProvider("vsc_dht", 
                                           "jabber:iq:voucher-safe#vsc-dht"); 
        
		// Remove  custom IQ callback handlers for SDS communications from ProviderManager
        m_ProviderManager.removeIQProvider("vsc_sds", 
                                           "jabber:iq:voucher-safe#vsc-sds");
        
		// Remove custom callback handlers for Web messages from ProviderManager
        m_ProviderManager.removeExtensionProvider("web_vsc", 
                                                "jabber:message:voucher-safe#web-vsc");
		
        XMPPConnection conn = SparkManager.getConnection();
        if (conn != null) {        	
        	conn.removePacketListener(m_WebListener);
        	conn.removeConnectionListener(m_OFSConnectListener);
        }
        
		// Make sure we leave no connection open to the PKS
		m_PKSListener.closePKSConnection();
		m_PKSListener = null;
		
		// Make sure we leave no connection open to the DHT
		m_DHTListener.closeDHTConnection();
		m_DHTListener = null;
		
		// Make sure we leave no connection open to the SDS
		m_SDSListener.closeSDSConnection();
		m_SDSListener = null;
		
        m_WebListener = null;
        m_WebMsgFilter = null;
		
        m_ProviderManager = null;
        
        if (m_PricingModule != null) {
        	m_PricingModule.cancelPriceFetching();
        	m_PricingModule = null;
        }
  
        if (m_TabManager != null) {
        	m_TabManager.deallocatePanes();       	
        	m_TabManager = null;
        }
        
        if (m_SpentCache != null) {
        	m_SpentCache.syncSpentTokens();
        }
        
        resetSecrets();
	}

	public boolean canShutDown() {
		return true;
	}

	public void uninstall() {
	}
	
	/**
	 * Does the work of removing secrets
	 * when logging out or closing
	 * a safe.
	 */
	public void resetSecrets() {
		m_LoginSecrets = new VsSecrets();
	}
	
	/**
	 * Adds our customized menu items to the
	 * Spark menu bar and help menu.
	 */
	private void addMenusToSpark() {
		GraphicsEnvironment g = GraphicsEnvironment.getLocalGraphicsEnvironment();
		g.preferProportionalFonts();

		// Add to the advanced menu
		MainWindow mainWindow = SparkManager.getMainWindow();
		JMenu advMenu = new JMenu("Voucher-Safe ");
		advMenu.setMnemonic('V');

		m_ShowPricesAction = new AbstractAction("Show Prices") {
			public void actionPerformed(ActionEvent actionEvent) {
				if ((m_StateData != null) && m_StateData.isLoggedIn()) {
					
					// Open our prices pane.
					m_TabManager.queueTransition(new Integer(TabManager.M_PRICES));
		    		m_TabManager.makeTransition();
					
				} else {
					m_TabManager.showError("cannot display prices", 
							                "not logged in", 
							                "please log into your voucher safe first");
				}
			}
		};
		JMenuItem pricesItem = new JMenuItem(m_ShowPricesAction);
		pricesItem.setMnemonic('P');
		pricesItem.setToolTipText("Display current gold prices");
		pricesItem.setIcon(SparkRes.getImageIcon("DOWN_ARROW_IMAGE"));
		advMenu.add(pricesItem);
		
		// Shows the tokens in a popup window.
		m_ShowTokensAction = new AbstractAction("Show Tokens") {
			public void actionPerformed(ActionEvent actionEvent) {
				if ((m_StateData != null) && m_StateData.isLoggedIn()) {
					JFrame tPop = new JFrame("Snapshot of Tokens in " + m_LoginSecrets.getVSnumber());
	    			tPop.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	    			
	    			JTable tokTab = m_TabManager.getHomePane().getTokenTable();
	    			JScrollPane js = new JScrollPane(tokTab);
	    			
	    			tPop.setMinimumSize(new Dimension(455, 250));
	    			tPop.setPreferredSize(new Dimension(610, 400));
	    			tPop.add(js);
	    			
	    			tPop.setLocationRelativeTo(mainWindow);
	    			tPop.setVisible(true);
	    			// Remember the popup so that it can be closed if we logout.
	    			registerPopup(tPop);
	    		} else {
	    			m_TabManager.showInfo("You are not logged in to a voucher safe");
	    		}
			}
		};
		JMenuItem tokensItem = new JMenuItem(m_ShowTokensAction);
		tokensItem.setMnemonic('T');
		tokensItem.setToolTipText("Display the actual tokens in your safe");
		tokensItem.setIcon(SparkRes.getImageIcon("SMALL_DOCUMENT_VIEW"));
		advMenu.add(tokensItem);		
		
		final XMPPConnection conn = getOFSConnection();
		m_GetJIDAction = new AbstractAction("Get JID") {
			public void actionPerformed(ActionEvent actionEvent) {
				String userJID = conn.getUser();
				// Strip off the Jabber resource
				int slash = userJID.lastIndexOf('/');
				StringSelection ss = new StringSelection(userJID.substring(0, slash));
				Toolkit tk = Toolkit.getDefaultToolkit();
				Clipboard sysClip = tk.getSystemClipboard();
				sysClip.setContents(ss, ss);
				
				// Inform the user of what we did
				m_TabManager.showInfo("Your JID has been copied to the clipboard.\nYou may use this to make a payment on a website which accepts vouchers.");
			}
		};
		JMenuItem jidItem = new JMenuItem(m_GetJIDAction);
		jidItem.setMnemonic('G');
		jidItem.setIcon(SparkRes.getImageIcon("NOTEBOOK_IMAGE"));
		jidItem.setToolTipText("Copy your Jabber connect ID to the clipboard");
		advMenu.add(jidItem);
		
		m_ValidateAction = new AbstractAction("Validate") {
			public void actionPerformed(ActionEvent actionEvent) {
				// Close the preferences screen popup for vouchers if still up here
				MenuPane mp = m_TabManager.getMenuPane();
				if (mp != null) {
					mp.closeVoucherPopup();
				}
				
				if ((m_StateData != null) && m_StateData.isLoggedIn()) {
					
					// Display the validation screen on bring-up
					m_TabManager.queueTransition(new Integer(TabManager.M_VALIDATE));
	    			m_TabManager.makeTransition();
	    			
				} else {
					m_TabManager.showError("cannot validate", 
							                "not logged in", 
							                "you must log into your voucher safe first");
				}
			}
		};
		JMenuItem validateItem = new JMenuItem(m_ValidateAction);
		validateItem.setMnemonic('V');
		validateItem.setToolTipText("Re-validate a voucher");
		validateItem.setIcon(SparkRes.getImageIcon("CIRCLE_CHECK_IMAGE"));
		advMenu.add(validateItem);
		
		m_SplitAction = new AbstractAction("Split") {
			public void actionPerformed(ActionEvent actionEvent) {
				// Close the preferences screen popup for vouchers if still up here
				MenuPane mp = m_TabManager.getMenuPane();
				if (mp != null) {
					mp.closeVoucherPopup();
				}
				
				if ((m_StateData != null) && m_StateData.isLoggedIn()) {
					
					// Display the split screen on bring-up
					m_TabManager.queueTransition(new Integer(TabManager.M_SPLIT));
	    			m_TabManager.makeTransition();

				} else {
					m_TabManager.showError("cannot split", 
							                "not logged in", 
							                "you must log into your voucher safe first");
				}
			}
		};
		JMenuItem splitItem = new JMenuItem(m_SplitAction);
		splitItem.setMnemonic('S');
		splitItem.setToolTipText("Split a voucher into smaller vouchers");
		splitItem.setIcon(SparkRes.getImageIcon("SMALL_DOCUMENT_ADD"));
		advMenu.add(splitItem);
		
		m_MergeAction = new AbstractAction("Merge") {
			public void actionPerformed(ActionEvent actionEvent) {
				// Close the preferences screen popup for vouchers if still up here
				MenuPane mp = m_TabManager.getMenuPane();
				if (mp != null) {
					mp.closeVoucherPopup();
				}
				
				if ((m_StateData != null) && m_StateData.isLoggedIn()) {
					
					// Display the merge screen on bring-up
					m_TabManager.queueTransition(new Integer(TabManager.M_MERGE));
	    			m_TabManager.makeTransition();
	    			
				} else {
					m_TabManager.showError("cannot merge", 
							                "not logged in", 
							                "you must log into your voucher safe first");
				}
			}
		};
		JMenuItem mergeItem = new JMenuItem(m_MergeAction);
		mergeItem.setMnemonic('M');
		mergeItem.setToolTipText("Consolidate vouchers into one");
		mergeItem.setIcon(SparkRes.getImageIcon("FUNNEL_DOWN_16x16"));
		advMenu.add(mergeItem);

		AbstractAction purchTok = new AbstractAction("Buy Tokens") {
			public void actionPerformed(ActionEvent actionEvent) {
				// Close the preferences screen popup for vouchers if still up here
				MenuPane mp = m_TabManager.getMenuPane();
				if (mp != null) {
					mp.closeVoucherPopup();
				}
				
				if ((m_StateData != null) && m_StateData.isLoggedIn()) {
					
					// Display the purchase tokens screen on bring-up
					m_TabManager.queueTransition(new Integer(TabManager.M_PURCHASE_TOKENS));
	    			m_TabManager.makeTransition();

				} else {
					m_TabManager.showError("cannot buy tokens", 
							                "not logged in", 
							                "you must log into your voucher safe first");
				}
			}
		};
		JMenuItem purchItem = new JMenuItem(purchTok);
		purchItem.setMnemonic('B');
		purchItem.setToolTipText("Purchase tokens manually");
		purchItem.setIcon(SparkRes.getImageIcon("SMALL_AGENT_IMAGE"));
		advMenu.add(purchItem);
		
		AbstractAction expAction = new AbstractAction("Expired Vouchers") {
			public void actionPerformed(ActionEvent actionEvent) {
				// Ensure it is sane to view expired vouchers
				if ((m_StateData != null) && m_StateData.isLoggedIn()) {
					
					// Display the expired tokens screen on bring-up
					m_TabManager.queueTransition(new Integer(TabManager.M_EXPIRED));
	    			m_TabManager.makeTransition();
					
				} else {
					m_TabManager.showError("cannot process expired vouchers", 
							                "not logged in", 
							                "please log into your voucher safe first");
				}
			}
		};
		JMenuItem expiredItem = new JMenuItem(expAction);
		expiredItem.setMnemonic('X');
		expiredItem.setToolTipText("Deal with any expired vouchers");
		expiredItem.setIcon(SparkRes.getImageIcon("RED_FLAG_16x16"));
		advMenu.add(expiredItem);
		
		m_CloseSafeAction = new AbstractAction("Close Safe") {
			public void actionPerformed(ActionEvent actionEvent) {				
				// Ensure it is sane to destroy our voucher safe
				if ((m_StateData != null) && m_StateData.isLoggedIn()) {
					
					// Display the close your safe screen on bring-up
					m_TabManager.queueTransition(new Integer(TabManager.M_CLOSE_SAFE1));
	    			m_TabManager.makeTransition();
					
				} else {
					m_TabManager.showError("cannot close safe", 
							                "not logged in", 
							                "you must log into your voucher safe first");
				}
			}
		};
		JMenuItem closeItem = new JMenuItem(m_CloseSafeAction);
		closeItem.setMnemonic('C');
		closeItem.setToolTipText("Close out your voucher safe");
		closeItem.setIcon(SparkRes.getImageIcon("BRICKWALL_IMAGE"));
		advMenu.add(closeItem);
		
		m_LogoutAction = new AbstractAction("Logout") {
			public void actionPerformed(ActionEvent actionEvent) {
				if ((m_StateData != null) && m_StateData.isLoggedIn()) {	
					// Go to startup pane once this button is selected	
		 			doLogout();
	    			m_TabManager.queueTransition(new Integer(TabManager.M_LOGIN1));
	    			// Should be in EDT here
	    			m_TabManager.makeTransition();

				} else {
					m_TabManager.showInfo("You are not logged into a voucher safe");
				}
			}
		};
		JMenuItem logoutItem = new JMenuItem(m_LogoutAction);		
		logoutItem.setToolTipText("Log out of your voucher safe");
		logoutItem.setOpaque(false);
		logoutItem.setIcon(SparkRes.getImageIcon("LINK_DELETE_16x16"));		
		logoutItem.setMnemonic('L');	
		
		advMenu.add(logoutItem);
		JMenuBar jmb = mainWindow.getJMenuBar();		
		jmb.add(advMenu);
		
		// Augment the Spark help menu
		
		// Show the Voucher-Safe tutorials
		m_TutorialHelpAction = new AbstractAction("Voucher-Safe Tutorials") {
			public void actionPerformed(ActionEvent actionEvent) {
				m_TabManager.queueTransition(new Integer(TabManager.M_TUTORIALS));
    			m_TabManager.makeTransition();
			}
		};
		JMenuItem tutorialsItem = new JMenuItem(m_TutorialHelpAction);
		tutorialsItem.setMnemonic('T');
		tutorialsItem.setToolTipText("Go to Voucher-Safe tutorials");	
		ImageIcon helpIcon = null;
		URL imgURL = this.getClass().getResource(M_HelpIconName);
		if (imgURL == null) {
		    Log.error("Could not find " + M_HelpIconName);
		} else {
			helpIcon = new ImageIcon(imgURL, "help icon");
		}
		tutorialsItem.setIcon(helpIcon);
		
		JMenu helpMenu = mainWindow.getMenuByName("Help");
		if (helpMenu != null) {
			helpMenu.addSeparator();
			helpMenu.add(tutorialsItem);
		} else {
			Log.error("Could not find Spark Help menu to add Tutorials");
		}
	}
	
	/**
	 * Getter for voucher safe state information.
	 * @return maintains the state of interest to
	 * objects specially implementing safe operations.
	 */
	public VsState getVsState() {
		return m_StateData;
	}
	
	/**
	 * Getter for secrets associated with the currently connected voucher safe.
	 * @return the secrets associated with a currently-connected voucher safe.
	 */
	public VsSecrets getLoginSecrets() {
		return m_LoginSecrets;
	}
	
	/**
	 * Getter for Spark provider manager, which allows association
	 * of objects and string-based XML elements (tags).
	 * @return the provider manager
	 */
	public ProviderManager getProviderManager() {
		return m_ProviderManager;
	}
	
	/**
	 * 
	 * @return the OFS listener
	 */
	public OFSListener getOFSListener() {
		return m_OFSListener;
	}
	
	/**
	 * 
	 * @return the PKS listener
	 */
	public PKSListener getPKSListener() {
		return m_PKSListener;
	}
	
	/**
	 * 
	 * @return the web listener
	 */
	public WebListener getWebListener() {
		return m_WebListener;
	}
	
	/**
	 * 
	 * @return the tab manager
	 */
	public TabManager getTabManager() {
		return m_TabManager;
	}
	
	/**
	 * 
	 * @return the SDS listener
	 */
	public SDSListener getSDSListener() {
		return m_SDSListener;
	}
	
	/**
	 * 
	 * @return the DHT listener
	 */
	public DHTListener getDHTListener() {
		return m_DHTListener;
	}
	
	/**
	 * 
	 * @return the spent token cache
	 */
	public SpentTokenCache getTokenCache() {
		return m_SpentCache;
	}
	
	/**
	 * 
	 * @return the pricing module
	 */
	public AssetPriceCache getPricingModule() {
		return m_PricingModule;
	}
	
	/**
	 * Getter for access to user preferences
	 * @return this is the VSPreferences object
	 */
	public VSPreferences getUserPreferences() {
		return m_UserPrefs;
	}
	
	/**
	 * Getter for the connection timeout from the user preferences.
	 * @return the current connection timeout in milliseconds
	 */
	public long getTimeout() {
		long tout = 60000L;
		if (m_UserPrefs != null) {
			tout = m_UserPrefs.getTimeout() * 1000L;
		}
		
		return tout;
	}
	
	/**
	 * Getter for the Spark connection. Make this a method
	 * to keep all Spark API calls centralized.
	 * @return a Smack connection to an Openfire broker.
	 */
	public XMPPConnection getOFSConnection() {
		return SparkManager.getConnection();
	}
	
	/**
	 * Single method for access to the spark log directory.
	 * @return place where we will log
	 */
	public File getLogDir() {
		return Spark.getLogDirectory();
	}

	/**
	 * Convenience method re-used by many classes needing
	 * an Openfire-based XMPP interface to the DHT.
	 * @return XMPP connection to Openfire implementing the DHT
	 */
	public XMPPConnection openDHT() {
		XMPPConnection retConn = m_DHTListener.getDHTConnection();

		if (retConn != null) {
			return retConn;
		}
				
		ArrayList<InetSocketAddress> dhtList = m_LoginSecrets.getDHTNodes();
		if (dhtList.isEmpty()) {
			Log.error("No DHTs recorded!");
			m_TabManager.showError("No DHT set!");
			return retConn;
		}

		String dhtDomain = m_LoginSecrets.getDHTDomain();
		for (Iterator<InetSocketAddress> dhti = dhtList.iterator(); dhti.hasNext();) {
			InetSocketAddress dhtAddr = dhti.next();
			ConnectionConfiguration cc = new ConnectionConfiguration(dhtAddr.getHostName(), 
					                                                 dhtAddr.getPort(), 
					                                                 dhtDomain);

			XMPPConnection dhtConn = new XMPPConnection(cc);			
			try {
				dhtConn.connect();
			} catch (XMPPException xe) {
				Log.error("Could not connect to DHT " + dhtDomain + 
						   " at " + dhtAddr.getHostName() + ":" + dhtAddr.getPort());
				continue;
			}

			boolean failLogin = false;
			try {
				dhtConn.loginAnonymously();
				retConn = dhtConn;
			} catch (XMPPException xe) {
				Log.error("Could not login anon to DHT " + dhtDomain + 
						   " at path " + dhtAddr.getHostName() + ":" + dhtAddr.getPort(), xe);
				dhtConn.disconnect();
				failLogin = true;
			}

			if (! failLogin) {
				break;
			}
		}
		
		if (retConn == null) {
			m_TabManager.showError("DHT connect failure");
			return retConn;
		}
		m_DHTListener.setDHTConnection(retConn);

		return retConn;
	}
	
	/**
	 * Convenience method re-used by many classes needing
	 * an Openfire-based XMPP interface to the SDS.
	 * @return XMPP connection to Openfire implementing an SDS
	 */
	public XMPPConnection openSDS() {
		XMPPConnection retConn = m_SDSListener.getSDSConnection();

		if (retConn != null) {
			return retConn;
		}
				
		ArrayList<InetSocketAddress> sdsList = m_LoginSecrets.getSDSGateways();
		if (sdsList.isEmpty()) {
			Log.error("No SDSs recorded!");
			m_TabManager.showError("No SDS set!");
			return retConn;
		}

		String sdsDomain = m_LoginSecrets.getSDSDomain();
		for (Iterator<InetSocketAddress> sdsi = sdsList.iterator(); sdsi.hasNext();) {
			InetSocketAddress sdsAddr = sdsi.next();
			ConnectionConfiguration cc = new ConnectionConfiguration(sdsAddr.getHostName(), 
					                                                 sdsAddr.getPort(), 
					                                                 sdsDomain);

			XMPPConnection sdsConn = new XMPPConnection(cc);			
			try {
				sdsConn.connect();
			} catch (XMPPException xe) {
				Log.error("Could not connect to SDS " + sdsDomain + 
						   " at " + sdsAddr.getHostName() + ":" + sdsAddr.getPort());
				continue;
			}

			boolean failLogin = false;
			try {
				sdsConn.loginAnonymously();
				retConn = sdsConn;
			} catch (XMPPException xe) {
				Log.error("Could not login anon to SDS " + sdsDomain + 
						   " at path " + sdsAddr.getHostName() + ":" + sdsAddr.getPort(), xe);
				sdsConn.disconnect();
				failLogin = true;
			}

			if (! failLogin) {
				break;
			}
		}
		
		if (retConn == null) {
			m_TabManager.showError("SDS connect fail");
			return retConn;
		}
		m_SDSListener.setSDSConnection(retConn);

		return retConn;
	}
	
	/**
	 * Modularizes the processes related to logout.
	 * Used when the user presses the logout button
	 * and also when their system gets too inactive.
	 */
	private void doLogout() {
		// Show a wait cursor while logging out.
		SparkTabbedPane tPane = SparkManager.getWorkspace().getWorkspacePane();
		tPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	       
		m_StateData.setLoggedIn(false);

		// Close out any spent tokens that the user might hold once they
		// shut down.
		m_SpentCache.purgeSpentTokens();
		
		// Close out any open DHT connections and clear the DHT record
		// store, so that the next safe brought up refreshes it.
		m_DHTListener.closeDHTConnection();
		m_DHTListener.getDHTrecs().clear();
		
		// Close out any open SDS connections
		m_SDSListener.closeSDSConnection();

		// Make sure we leave no connection open to the PKS
		m_PKSListener.closePKSConnection();
		
		// Drop the secrets of the current voucher safe
		resetSecrets();
		tPane.setCursor(null);
		
		// Close the popups that existed at logout
		for (JFrame popup : m_PopupList) {
			popup.dispose();
		}
		
		// No point in keeping the now-closed popups around
		m_PopupList.clear();
		
		// Request a GC sweep
		System.gc();
	}
	
	/**
	 * Remember a popup so that we can
	 * close it on logout.
	 * @param win popup to remember
	 */
	public void registerPopup(JFrame win) {
		if (win != null) {
			m_PopupList.add(win);
		}
	}
	
	/**
	 * Stop remembering the popup
	 * @param win popup to forget about
	 */
	public void deregisterPopup(JFrame win) {
		if (win != null) {
			m_PopupList.remove(win);
		}
	}
	
	/** 
	 * Getter for the status bar panel of the home pane.
	 * @return the panel or null
	 */
	public JPanel getStatusBar() {
		JPanel retStBar = null;
		
		if (m_TabManager != null) {
			HomePane hp = m_TabManager.getHomePane();
			if (hp != null) {
				retStBar = hp.getStatusBar();
			} 
		}
		
		return retStBar;
	}
	
	/**
	 * Shows the default connection status text in the status bar.
	 */
	public void setDefaultStatusBar() {
		String connectTxt = null;
		int strut = 0;
		
		XMPPConnection conn = SparkManager.getConnection();
		if ((conn != null) && conn.isConnected()) {
			connectTxt = " Connected to OFS gateway - Ready";
			strut = 250;
		} else {
			connectTxt = " Not connected";
			strut = 390;
		}
		
		JLabel conLab = new JLabel(connectTxt);
		conLab.setFont(m_OFSConnectListener.M_LabFont);
		Component strutBox = Box.createHorizontalStrut(strut);
		JPanel statBar = getStatusBar();
		if (statBar != null) {
			statBar.removeAll();
			statBar.add(conLab);
			statBar.add(strutBox);
			statBar.invalidate();
			statBar.revalidate();
			statBar.repaint();
		}
	}
}
