/*
 * A plugin for the Spark XMPP client that adds voucher-safe features. On `initialize` it registers
 * Smack IQ and message-extension providers for the voucher-safe namespaces and hooks listeners to
 * Spark's main connection. It then checks the server's discovered items for both required
 * components; only if both are present does it build the tab manager, price cache, preferences,
 * spent-token cache, the once-a-minute inactivity timer and the menus. The login flag in
 * `m_StateData` is shared by the menu actions, the connection listener and the timer, and
 * `doLogout` is the one path that tears down a logged-in session. `shutdown` undoes the
 * registrations and needs `initialize` to have run first.
 */
package org.renritro.spark;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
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
 * The main driver for the voucher safe client. Sets up handlers for the
 * various message types used for VS messaging, and sets up the role servers
 * when logging in.
 */
public final class SafeClient extends TimerTask implements Plugin
{
    // miscellaneous resource support
    private final static String M_HelpIconName = "images/help16x16Flat.png";
    /**
     * Both icon names are relative paths, so `getClass().getResource` looks them up under this
     * class's package in the classpath; a missing file gives a null URL, which is logged and
     * leaves an empty label.
     */
    private final static String M_InfoIconName = "images/info16x16Flat.png";
    /**
     * Written to the debug log once, at the start of `initialize`.
     */
    private final static String M_Version = "Spark Plugin Voucher Safe Client rev 1.0.11, built 17 May, 2013";

    /**
     * Labels built once in the constructor and public for other UI code; the icon inside may be
     * null if the resource was not found.
     */
    public final JLabel M_HelpIcon;
    public final JLabel M_InfoIcon;
    public final Font M_ButtonFont;
    /**
     * Public and not final, so other code can change it after construction.
     */
    public Color m_LabelBackColor;

    // data members
    private VsState m_StateData;
    /**
     * `resetSecrets` replaces this object rather than clearing it, so code that kept an earlier
     * result of `getLoginSecrets` still holds the old instance.
     */
    private VsSecrets m_LoginSecrets;
    /**
     * Also serves as the shut-down marker: `shutdown` sets it to null at the end, and its guard
     * returns early on a second call.
     */
    private ProviderManager m_ProviderManager = ProviderManager.getInstance();
    /**
     * The role-server listeners are created in `initialize`, so their getters return null until
     * then; the PKS, DHT and SDS ones are nulled again by `shutdown`.
     */
    private OFSListener m_OFSListener; 
    private PKSListener m_PKSListener;
    private DHTListener m_DHTListener;
    private SDSListener m_SDSListener;
    private WebListener m_WebListener;
    private PacketFilter m_WebMsgFilter;
    /**
     * Stays null when the server lacks the required components; `getStatusBar` checks for this,
     * but the menu actions do not, because menus are only added once it exists.
     */
    private TabManager m_TabManager;
    private SpentTokenCache m_SpentCache;
    private AssetPriceCache m_PricingModule;
    private VSPreferences m_UserPrefs;
    /**
     * Runs this object's `run` method every minute; it is only created after the server check and
     * the spent-token load both succeed.
     */
    private Timer m_InactivityTimer;
    /**
     * Actions kept as fields; the Buy Tokens and Expired Vouchers actions are held only in local
     * variables inside `addMenusToSpark`.
     */
    private AbstractAction m_LogoutAction;
    private AbstractAction m_CloseSafeAction;
    private AbstractAction m_ShowTokensAction;
    private AbstractAction m_ShowPricesAction;
    private AbstractAction m_TutorialHelpAction;
    private AbstractAction m_ValidateAction;
    private AbstractAction m_SplitAction;
    private AbstractAction m_MergeAction;
    /**
     * Frames opened during a login session; `doLogout` disposes of each one and empties the set.
     */
    private HashSet<JFrame> m_PopupList;
    /**
     * Created in the constructor rather than in `initialize` so that `setDefaultStatusBar` can
     * borrow its label font at any time.
     */
    private OFSConnListener m_OFSConnectListener;


    // --------------------------------------------------------------------------------------------------------
    // ---------- private listener class for OFS connection changes ---------------------------------------
    // --------------------------------------------------------------------------------------------------------
    private class OFSConnListener implements ConnectionListener
    {
        /**
         * Shared with `setDefaultStatusBar`, so every status-bar message uses the same bold
         * 13-point font.
         */
        public final Font M_LabFont;
        /**
         * One label is reused for every connection message; each update clears the status bar and
         * adds this label back with new text.
         */
        private JLabel m_ConLab;
        private SafeClient m_Plugin;

        public OFSConnListener( SafeClient plugin )
        {
            m_Plugin = plugin;
            M_LabFont = new Font( "SansSerif", Font.BOLD, 13 );
            m_ConLab = new JLabel();
            m_ConLab.setFont( M_LabFont );
        }

        /**
         * Called by Smack when the main connection closes normally. An active login is ended
         * first, then the status bar shows the lost-connection text padded by a 300-pixel strut.
         */
        public void connectionClosed()
        {
            // `m_StateData` is null after `shutdown`, so the check keeps a late callback from
            // logging out a plugin that is already torn down.
            if ( (m_StateData != null) && (m_StateData.isLoggedIn()) )
                doLogout();
            m_ConLab.setText( " OFS connection lost - Not ready" );
            JPanel statBar = getStatusBar();
            if ( statBar != null )
            {
                statBar.removeAll();
                statBar.add( m_ConLab );
                statBar.add( Box.createHorizontalStrut( 300 ) );
                statBar.revalidate();
                statBar.repaint();
            }
        }

        /**
         * Same result as `connectionClosed`; the label text is set before the logout here, which
         * changes nothing because the label is only shown afterwards.
         */
        public void connectionClosedOnError( Exception excep )
        {
            m_ConLab.setText( " OFS connection lost - Not ready" );
            if ( (m_StateData != null) && (m_StateData.isLoggedIn()) )
                doLogout();
            JPanel statBar = getStatusBar();
            if ( statBar != null )
            {
                statBar.removeAll();
                statBar.add( m_ConLab );
                statBar.add( Box.createHorizontalStrut( 300 ) );
                statBar.revalidate();
                statBar.repaint();
            }
        }

        /**
         * The countdown is shown only once it reaches seven seconds or fewer. For example, `secs`
         * = 30 leaves the status bar as it is, while `secs` = 5 shows " Reconnecting to OFS in 5
         * seconds" with a 250-pixel strut.
         */
        public void reconnectingIn( int secs )
        {
            if ( secs <= 7 )
            {
                m_ConLab.setText( " Reconnecting to OFS in " + secs + " seconds" );
                JPanel statBar = getStatusBar();
                if ( statBar != null )
                {
                    statBar.removeAll();
                    statBar.add( m_ConLab );
                    statBar.add( Box.createHorizontalStrut( 250 ) );
                    statBar.revalidate();
                    statBar.repaint();
                }
            }
        }

        /**
         * A lost connection has already forced a logout, so after a successful reconnect the user
         * is normally logged out and is sent back to the first login screen. The transition is
         * queued on the callback thread but made on the Swing event thread.
         */
        public void reconnectionSuccessful()
        {
            setDefaultStatusBar();
            // The tab manager is null when the server check failed, in which case only the status
            // bar is restored.
            if ( (m_StateData != null) && (! m_StateData.isLoggedIn()) && (m_TabManager != null) )
            {
                m_TabManager.queueTransition( new Integer(TabManager.M_LOGIN1) );
                SwingUtilities.invokeLater( new Runnable() 
                {
                    public void run()
                    {
                        m_TabManager.makeTransition();
                    }
                } );
            }
        }

        /**
         * Updates the status bar before logging out, the reverse of the order in the two close
         * callbacks.
         */
        public void reconnectionFailed( Exception excep )
        {
            m_ConLab.setText( " OFS reconnection failed - Not ready" );
            JPanel statBar = getStatusBar();
            if ( statBar != null )
            {
                statBar.removeAll();
                statBar.add( m_ConLab );
                statBar.add( Box.createHorizontalStrut( 240 ) );
                statBar.revalidate();
                statBar.repaint();
            }
            if ( (m_StateData != null) && (m_StateData.isLoggedIn()) )
                doLogout();
        }

    } // ---------- end class OFSConnListener ----------



    /**
     * Builds the shared fonts, colour, popup set, connection listener and icon labels; none of the
     * voucher-safe machinery is built until `initialize`.
     */
    public SafeClient()
    {
        // font and color setup
        M_ButtonFont = new Font( "SansSerif", Font.BOLD, 12 );
        m_LabelBackColor = new Color( 214, 217, 223 );
        m_PopupList = new HashSet<JFrame>();
        m_OFSConnectListener = new OFSConnListener( this );

        // help menu icon
        ImageIcon helpIcon = null;
        URL imgURL = getClass().getResource( M_HelpIconName );
        if ( imgURL == null )
            Log.error( "Could not find " + M_HelpIconName );
        else
            helpIcon = new ImageIcon( imgURL, "help icon" );
        M_HelpIcon = new JLabel( helpIcon );

        // info button icon
        ImageIcon infoIcon = null;
        imgURL = getClass().getResource( M_InfoIconName );
        if ( imgURL == null )
            Log.error( "Could not find " + M_InfoIconName );
        else
            infoIcon = new ImageIcon( imgURL, "info icon" );
        M_InfoIcon = new JLabel( infoIcon );

        // Puts a key into the global Swing defaults table, so any component in the application
        // that reads "standardGray" gets a darker light gray.
        UIManager.put( "standardGray", Color.LIGHT_GRAY.darker() );
    }
    
    // inactivity timer implementation
    public void run()
    {
        // The first check comes one minute after `initialize` and then every minute; a null state
        // here means the plugin has been shut down.
        if ( m_StateData == null )
        {
            Log.error( "Inactivity timer has no state data available" );
            return;
        }
        if ( m_StateData.isLoggedIn() == false )
            return;
        // The preference is in minutes and `isExpired` takes seconds, so a setting of 15 is passed
        // as 900. `m_UserPrefs` is always set before the timer is scheduled.
        int inactMin = m_UserPrefs.getInactivity();
        if ( m_StateData.isExpired( inactMin * 60 ) )
        {
            // timer thread: log out on the EDT, as the Logout menu does
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    // Unlike the Logout menu, which returns to the first login screen, an
                    // inactivity logout moves to the logged-out transition. Once logged out, later
                    // ticks return early at the login check.
                    doLogout();       
                    m_TabManager.queueTransition( new Integer(TabManager.M_LOGOUT_SAFE) );
                    m_TabManager.makeTransition();
                }
            } );
        }
    }

    public void initialize()
    {
        Log.debug( "Welcome to " + M_Version + "." );
        // setups for vs functionality
        m_StateData = new VsState();
        m_LoginSecrets = new VsSecrets();
        OFSMessageProvider ofsProvider = new OFSMessageProvider();
        // Each provider is registered under an element name and namespace pair. `shutdown` removes
        // the same five pairs, so any rename must be made in both places.
        m_ProviderManager.addIQProvider( "vsc_ofs",
                "jabber:iq:voucher-safe#vsc-ofs", ofsProvider );
        PKSMessageProvider pksProvider = new PKSMessageProvider();
        m_ProviderManager.addIQProvider( "sys_pks",
                "jabber:iq:voucher-safe#sys-pks", pksProvider );
        DHTMessageProvider dhtProvider = new DHTMessageProvider();
        m_ProviderManager.addIQProvider( "vsc_dht",
                "jabber:iq:voucher-safe#vsc-dht", dhtProvider );
        SDSMessageProvider sdsProvider = new SDSMessageProvider();
        m_ProviderManager.addIQProvider( "vsc_sds",
                "jabber:iq:voucher-safe#vsc-sds", sdsProvider );
        WebMessageProvider webProvider = new WebMessageProvider();
        // Web messages arrive as a message extension rather than an IQ, so they use an extension
        // provider with the same name and namespace that the filter below tests for.
        m_ProviderManager.addExtensionProvider( "web_vsc",
                "jabber:message:voucher-safe#web-vsc", webProvider );
        m_OFSListener = new OFSListener( this );
        m_PKSListener = new PKSListener( this );
        m_DHTListener = new DHTListener( this );
        m_SDSListener = new SDSListener( this );
        // Unlike the three role-server listeners and the OFS listener, the web listener is built
        // without a reference to the plugin.
        m_WebListener = new WebListener();
        // Accepts a packet only if it is a Message of type normal that carries the web_vsc
        // extension; chat or groupchat messages are rejected even when they carry it.
        m_WebMsgFilter = new PacketFilter() 
        { 
            public boolean accept( Packet packet ) 
            {
                if ( packet instanceof Message )
                {
                    Message msg = (Message) packet;
                    if ( msg.getType() == Message.Type.normal )
                        if ( msg.getExtension( "web_vsc", "jabber:message:voucher-safe#web-vsc" ) != null )
                            return true;
                }
                return false;
            }
        };
        // Hook the web listener to the connection
        XMPPConnection conn = SparkManager.getConnection();
        // These hooks are added before the server check, so they stay active even when the check
        // below fails and the rest of the setup is skipped.
        conn.addPacketListener( m_WebListener, m_WebMsgFilter );
        conn.addConnectionListener( m_OFSConnectListener );

        // Make sure the server supports the needed functionality
        SessionManager sm = SparkManager.getSessionManager();
        // Uses the items Spark's session manager has already discovered, and matches component
        // names exactly, including case and punctuation.
        DiscoverItems discoItems = sm.getDiscoveredItems();
        Iterator<DiscoverItems.Item> dIt = discoItems.getItems();
        boolean foundVP = false;
        boolean foundSDS = false;
        while( dIt.hasNext() ) 
        {
            DiscoverItems.Item di = dIt.next();
            if ( "Voucher Publisher (VP) Interface Component".equals( di.getName() ) )
                foundVP = true;
            else if ( "Secure Data Store (SDS) Interface Component".equals( di.getName() ) )
                foundSDS = true;
        }
        // Both components are required. If either is missing, no tabs, menus, timer or caches are
        // created, and only the providers and listeners above remain registered.
        if ( foundVP && foundSDS )
        {
            // functionality is valid, create management infrastructure
            m_TabManager = new TabManager( this );
            m_PricingModule = new AssetPriceCache( this );
            m_UserPrefs = new VSPreferences( this );
            // Preferences are loaded before they are handed to Spark's preference manager, so the
            // preference panel starts with the saved values.
            m_UserPrefs.load();
            SparkManager.getPreferenceManager().addPreference( m_UserPrefs );
            m_SpentCache = new SpentTokenCache( this );
            // On failure, `shutdown` is called at once to undo the registrations; Spark's own
            // later `shutdown` call then hits the early-return guard.
            if ( ! m_SpentCache.initSpentTokens() )
            {
                Log.error( "Unable to initialize saved spent tokens from file" );
                shutdown();
                return;
            }
            m_InactivityTimer = new Timer( "inactivity" );
            // Schedules this object as the task, with a 60-second initial delay and a 60-second
            // period. A `TimerTask` can be scheduled only once, so calling `initialize` a second
            // time on the same instance would throw at this line.
            m_InactivityTimer.schedule( this, 60000L, 60000L );
            // add VS buttons and menu to GUI main pane
            m_TabManager.queueTransition( new Integer(TabManager.M_LOGIN1) );
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    // Runs on the Swing event thread: the price module's `run` is called directly
                    // once, then price fetching is set up, the menus are added, and the queued
                    // transition is made.
                    m_PricingModule.run();
                    m_PricingModule.initPriceFetching();
                    addMenusToSpark();
                    m_TabManager.makeTransition();
                }
            } );
        }
        else
        {
            Log.error( "XMPP server does not support voucher safe operations" );
        }

        Log.debug( "Voucher Safe Client Plugin Initialized" );
    }

    public void shutdown()
    {
        // already shut down (start-up does so when the spent tokens cannot be read)
        if ( m_ProviderManager == null )
            return;

        // Cancelling stops any further runs; a check already in progress may still finish, and it
        // finds `m_StateData` nulled just below.
        if ( m_InactivityTimer != null )
        {
            m_InactivityTimer.cancel();
            m_InactivityTimer = null;
        }

        // With the state gone, connection callbacks and timer runs skip their logout paths.
        m_StateData = null;

        m_ProviderManager.removeIQProvider( "vsc_ofs",
                "jabber:iq:voucher-safe#vsc-ofs" );
        m_ProviderManager.removeIQProvider( "sys_pks",
                "jabber:iq:voucher-safe#sys-pks" );
        m_ProviderManager.removeIQProvider( "vsc_dht",
                "jabber:iq:voucher-safe#vsc-dht" );
        m_ProviderManager.removeIQProvider( "vsc_sds",
                "jabber:iq:voucher-safe#vsc-sds" );
        m_ProviderManager.removeExtensionProvider( "web_vsc",
                "jabber:message:voucher-safe#web-vsc" );

        XMPPConnection conn = SparkManager.getConnection();
        // Spark may already have dropped its connection during exit, so removing the listeners is
        // skipped then.
        if ( conn != null )
        {
            conn.removePacketListener( m_WebListener );
            conn.removeConnectionListener( m_OFSConnectListener );
        }
        // These three listeners are dereferenced without checks, which needs `initialize` to have
        // created them; it does so before any of its early returns.
        m_PKSListener.closePKSConnection();
        m_PKSListener = null;
        m_DHTListener.closeDHTConnection();
        m_DHTListener = null;
        m_SDSListener.closeSDSConnection();
        m_SDSListener = null;
        m_WebListener = null;
        m_WebMsgFilter = null;

        m_ProviderManager = null;

        // The price module, tab manager and spent cache stay null when the server check failed, so
        // each is guarded.
        if ( m_PricingModule != null )
        {
            m_PricingModule.cancelPriceFetching();
            m_PricingModule = null;
        }
        
        if ( m_TabManager != null )
        {
            m_TabManager.deallocatePanes();
            m_TabManager = null;
        }

        // The spent-token cache is synced even when it was the cause of the start-up shutdown, as
        // long as it was created.
        if ( m_SpentCache != null )
            m_SpentCache.syncSpentTokens();
        resetSecrets();

        Log.debug( "Voucher Safe Client Plugin De-initialized" );
    }

    /**
     * Always lets Spark shut the plugin down; no in-progress work is checked.
     */
    public boolean canShutDown()
    {
        return true;
    }

    public void uninstall()
    {
    }

    /**
     * Swaps in an empty secrets object instead of clearing the existing one; see the note on
     * `m_LoginSecrets`.
     */
    public void resetSecrets()
    {
        m_LoginSecrets = new VsSecrets();
    }

    /**
     * Called only from the event-thread task in `initialize`. It adds a "Voucher-Safe " menu with
     * nine items to the main menu bar and a tutorials item to Spark's Help menu.
     */
    private void addMenusToSpark()
    {
        GraphicsEnvironment g = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // A JVM-wide hint about how logical fonts are mapped, not limited to this plugin's
        // components.
        g.preferProportionalFonts();

        MainWindow mainWindow = SparkManager.getMainWindow();
        
        // menu for main window
        JMenu advMenu = new JMenu("Voucher-Safe ");
        // Alt+V opens this menu from the bar; inside it, V is also the mnemonic of the Validate
        // item, which is a separate scope.
        advMenu.setMnemonic( KeyEvent.VK_V );

        // Most items follow one pattern: if logged in, queue a tab transition and make it at once
        // on the event thread; otherwise show an error or info message.
        m_ShowPricesAction = new AbstractAction( "Show Prices" )
        {
            public void actionPerformed( ActionEvent actionEvent )
            {
                if ( (m_StateData != null) && (m_StateData.isLoggedIn()) )
                {
                    m_TabManager.queueTransition( new Integer(TabManager.M_PRICES) );
                    m_TabManager.makeTransition();
                }
                else
                    m_TabManager.showError( "cannot display prices", "not logged in", 
                        "please log into your voucher safe first" );
            }
        };
        JMenuItem pricesItem = new JMenuItem( m_ShowPricesAction );
        pricesItem.setMnemonic( KeyEvent.VK_P );
        pricesItem.setToolTipText( "Display current gold prices" );
        pricesItem.setIcon( SparkRes.getImageIcon( "DOWN_ARROW_IMAGE" ) );
        advMenu.add( pricesItem );

        m_ShowTokensAction = new AbstractAction( "Show Tokens" )
        {
            public void actionPerformed( ActionEvent actionEvent )
            {
                if ( (m_StateData != null) && (m_StateData.isLoggedIn()) )
                {
                    // A new frame is built on each click, titled with the safe number from the
                    // current login secrets and showing the home pane's token table inside a
                    // scroll pane.
                    JFrame tPop = new JFrame( "Snapshot of Tokens in " + 
                        m_LoginSecrets.getVSnumber() );
                    tPop.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
                    JTable tokTab = m_TabManager.getHomePane().getTokenTable();
                    JScrollPane js = new JScrollPane( tokTab );
                    tPop.setMinimumSize( new Dimension(455, 250) );
                    tPop.setPreferredSize( new Dimension(610, 400) );
                    tPop.add( js );
                    tPop.setLocationRelativeTo( mainWindow );
                    tPop.setVisible( true );
                    // Registering the frame lets `doLogout` dispose of it. Closing it by hand
                    // disposes it, but this action never deregisters it, so it stays in the set
                    // until logout.
                    registerPopup( tPop );
                }
                else
                    m_TabManager.showInfo( "You are not logged in to a voucher safe" );
            }
        };
        JMenuItem tokensItem = new JMenuItem( m_ShowTokensAction );
        tokensItem.setMnemonic( KeyEvent.VK_T );
        tokensItem.setToolTipText( "Display the actual tokens in your safe" );
        tokensItem.setIcon( SparkRes.getImageIcon( "SMALL_DOCUMENT_VIEW" ) );
        advMenu.add( tokensItem );

        m_ValidateAction = new AbstractAction( "Validate" )
        {
            public void actionPerformed( ActionEvent actionEvent )
            {
				// The voucher popup is closed before the login check, so it closes even when the
				// action then reports an error.
				MenuPane mp = m_TabManager.getMenuPane();
				if ( mp != null )
					mp.closeVoucherPopup();

                if ( (m_StateData != null) && (m_StateData.isLoggedIn()) )
                {
                    m_TabManager.queueTransition( new Integer(TabManager.M_VALIDATE) );
                    m_TabManager.makeTransition();
                }
                else
                    m_TabManager.showError( "cannot validate", "not logged in", 
                        "you must log into your voucher safe first" );
            }
        };
        JMenuItem validateItem = new JMenuItem( m_ValidateAction );
        validateItem.setMnemonic( KeyEvent.VK_V );
        validateItem.setToolTipText( "Re-validate a voucher" );
        validateItem.setIcon( SparkRes.getImageIcon( "CIRCLE_CHECK_IMAGE" ) );
        advMenu.add( validateItem );

        m_SplitAction = new AbstractAction( "Split" )
        {
            public void actionPerformed( ActionEvent actionEvent )
            {
				MenuPane mp = m_TabManager.getMenuPane();
				if ( mp != null )
					mp.closeVoucherPopup();
                if ( (m_StateData != null) && (m_StateData.isLoggedIn()) )
                {
                    m_TabManager.queueTransition( new Integer(TabManager.M_SPLIT) );
                    m_TabManager.makeTransition();
                }
                else
                    m_TabManager.showError( "cannot split", "not logged in",
                        "you must log into your voucher safe first" );
            }
        };
        JMenuItem splitItem = new JMenuItem( m_SplitAction );
        splitItem.setMnemonic( KeyEvent.VK_S );
        splitItem.setToolTipText( "Split a voucher into smaller vouchers" );
        splitItem.setIcon( SparkRes.getImageIcon( "SMALL_DOCUMENT_ADD" ) );
        advMenu.add( splitItem );

        m_MergeAction = new AbstractAction( "Merge" )
        {
            public void actionPerformed( ActionEvent actionEvent )
            {
				MenuPane mp = m_TabManager.getMenuPane();
				if ( mp != null )
					mp.closeVoucherPopup();
                if ( (m_StateData != null) && (m_StateData.isLoggedIn()) )
                {
                    m_TabManager.queueTransition( new Integer(TabManager.M_MERGE) );
                    m_TabManager.makeTransition();
                }
                else
                    m_TabManager.showError( "cannot merge", "not logged in",
                        "you must log into your voucher safe first" );
            }
        };
        JMenuItem mergeItem = new JMenuItem( m_MergeAction );
        mergeItem.setMnemonic( KeyEvent.VK_M );
        mergeItem.setToolTipText( "Consolidate vouchers into one" );
        mergeItem.setIcon( SparkRes.getImageIcon( "FUNNEL_DOWN_16x16" ) );
        advMenu.add( mergeItem );

		// Held only in this local variable, unlike most other actions, which are kept as fields.
		AbstractAction purchTok = new AbstractAction( "Buy Tokens" )
		{
			public void actionPerformed( ActionEvent actionEvent )
			{
				MenuPane mp = m_TabManager.getMenuPane();
				if ( mp != null )
					mp.closeVoucherPopup();
				if ( (m_StateData != null) && (m_StateData.isLoggedIn()) )
				{
					m_TabManager.queueTransition( new Integer(TabManager.M_PURCHASE_TOKENS) );
					m_TabManager.makeTransition();
				}
				else
					m_TabManager.showError( "cannot buy tokens", "not logged in",
						"you must log into your voucher safe first" );
			}
		};
		JMenuItem purchItem = new JMenuItem( purchTok );
		purchItem.setMnemonic( KeyEvent.VK_B );
		purchItem.setToolTipText( "Purchase tokens manually" );
		purchItem.setIcon( SparkRes.getImageIcon( "SMALL_AGENT_IMAGE" ) );
		advMenu.add( purchItem );
		
        // Unlike Validate, Split, Merge and Buy Tokens, this action leaves the voucher popup open.
        AbstractAction expAction = new AbstractAction( "Expired Vouchers" )
        {
            public void actionPerformed( ActionEvent actionEvent )
            {
                if ( (m_StateData != null) && (m_StateData.isLoggedIn()) )
                {
                    m_TabManager.queueTransition( new Integer(TabManager.M_EXPIRED) );
                    m_TabManager.makeTransition();
                }
                else
                    m_TabManager.showError( "cannot process expired vouchers", "not logged in",
                        "please log into your voucher safe first" );
            }
        };
        JMenuItem expiredItem = new JMenuItem( expAction );
        expiredItem.setMnemonic( KeyEvent.VK_X );
        expiredItem.setToolTipText( "Deal with any expired vouchers" );
        expiredItem.setIcon( SparkRes.getImageIcon( "RED_FLAG_16x16" ) );
        advMenu.add( expiredItem );

        m_CloseSafeAction = new AbstractAction( "Close Safe" )
        {
            public void actionPerformed( ActionEvent actionEvent )
            {
                if ( (m_StateData != null) && (m_StateData.isLoggedIn()) )
                {
                    m_TabManager.queueTransition( new Integer(TabManager.M_CLOSE_SAFE1) );
                    m_TabManager.makeTransition();
                }
                else
                    m_TabManager.showError( "cannot close safe", "not logged in",
                        "you must log into your voucher safe first" );
            }
        };
        JMenuItem closeItem = new JMenuItem( m_CloseSafeAction );
        closeItem.setMnemonic( KeyEvent.VK_C );
        closeItem.setToolTipText( "Close out your voucher safe" );
        closeItem.setIcon( SparkRes.getImageIcon( "BRICKWALL_IMAGE" ) );
        advMenu.add( closeItem );

        // Runs on the event thread, so the logout and the return to the first login screen happen
        // in sequence, with no deferral.
        m_LogoutAction = new AbstractAction( "Logout" )
        {
            public void actionPerformed( ActionEvent actionEvent )
			{
                if ( (m_StateData != null) && (m_StateData.isLoggedIn()) )
                {
                    doLogout();
                    m_TabManager.queueTransition( new Integer(TabManager.M_LOGIN1) );
                    m_TabManager.makeTransition();
                }
                else
                    m_TabManager.showInfo( "You are not logged into a voucher safe" );
            }
        };
        JMenuItem logoutItem = new JMenuItem( m_LogoutAction );
        logoutItem.setToolTipText( "Log out of your voucher safe" );
        logoutItem.setOpaque( false );
        logoutItem.setIcon( SparkRes.getImageIcon( "LINK_DELETE_16x16" ) );
        logoutItem.setMnemonic( KeyEvent.VK_L );
        advMenu.add( logoutItem );

        // The menu is appended after Spark's existing menus on the main window bar.
        JMenuBar jmb = mainWindow.getJMenuBar();
        jmb.add( advMenu );

        // menu for the help menu
        m_TutorialHelpAction = new AbstractAction( "Voucher-Safe Tutorials" )
        {
            public void actionPerformed( ActionEvent actionEvent )
            {
                m_TabManager.queueTransition( new Integer(TabManager.M_TUTORIALS) );
                m_TabManager.makeTransition();
            }
        };
        JMenuItem tutorialsItem = new JMenuItem( m_TutorialHelpAction );
        tutorialsItem.setMnemonic( KeyEvent.VK_T );
        tutorialsItem.setToolTipText( "Go to Voucher-Safe tutorials" );
        // The icon is loaded again from the resource, because `M_HelpIcon` is a label and cannot
        // be set as a menu item's icon.
        ImageIcon helpIcon = null;
        URL imgURL = getClass().getResource( M_HelpIconName );
        if ( imgURL == null )
            Log.error( "Could not find " + M_HelpIconName );
        else
            helpIcon = new ImageIcon( imgURL, "help icon" );
        tutorialsItem.setIcon( helpIcon );
  
        // If Spark's menu is not named exactly "Help", the tutorials item is never attached and
        // only an error is logged.
        JMenu helpMenu = mainWindow.getMenuByName( "Help" );
        if ( helpMenu != null )
        {
            helpMenu.addSeparator();
            helpMenu.add( tutorialsItem );
        }
        else
            Log.error( "Could not find Spark Help menu to add Tutorials" );
    }
    
    // getter methods
    public VsState getVsState()
    {
        // Null before `initialize` and after `shutdown`; callers in this class check for that
        // before reading the login flag.
        return m_StateData;
    }

    public VsSecrets getLoginSecrets()
    {
        return m_LoginSecrets;
    }

    public ProviderManager getProviderManager()
    {
        // Returns null once `shutdown` has finished.
        return m_ProviderManager;
    }

    public OFSListener getOFSListener()
    {
        return m_OFSListener;
    }

    public PKSListener getPKSListener()
    {
        return m_PKSListener;
    }

    public WebListener getWebListener()
    {
        return m_WebListener;
    }

    public TabManager getTabManager()
    {
        // Null when the server lacks the required components and after `shutdown`.
        return m_TabManager;
    }

    public SDSListener getSDSListener()
    {
        return m_SDSListener;
    }

    public DHTListener getDHTListener()
    {
        return m_DHTListener;
    }

    public SpentTokenCache getTokenCache()
    {
        return m_SpentCache;
    }

    public AssetPriceCache getPricingModule()
    {
        return m_PricingModule;
    }

    public VSPreferences getUserPreferences()
    {
        return m_UserPrefs;
    }

    /**
     * The preference is in seconds and the result is in milliseconds: a preference of 30 gives
     * 30000. With no preferences loaded, the result is 60000. Multiplying by `1000L` does the
     * arithmetic in long.
     */
    public long getTimeout()
    {
        // value in milliseconds
        long tout = 60000L;
        if ( m_UserPrefs != null )
            tout = m_UserPrefs.getTimeout() * 1000L;
        return tout;
    }

    /**
     * The OFS gateway connection is Spark's own main session connection, not a separate one.
     */
    public XMPPConnection getOFSConnection()
    {
        return SparkManager.getConnection();
    }
    
    public File getLogDir()
    {
        return Spark.getLogDirectory();
    }

    /**
     * Opens an anonymous connection to a DHT node taken from the login secrets and passes it to
     * the DHT listener. On any failure the error is logged and shown, and null is returned.
     */
    public XMPPConnection openDHT()
    {
        HashSet<InetSocketAddress> dhtList = m_LoginSecrets.getDHTNodes();
        // The node set is dereferenced directly, so the secrets must return an empty set rather
        // than null when no nodes are known.
        if ( dhtList.isEmpty() )
        {
            Log.error( "No DHTs recorded!" );
            m_TabManager.showError( "No DHT set!" );
            return null;
        }
        Iterator<InetSocketAddress> dhti = dhtList.iterator();
        
        // TODO pick one more inteligently?
        InetSocketAddress dhtAddr = dhti.next();
        // `getHostName` may perform a reverse DNS lookup when the address was created from a raw
        // IP.
        ConnectionConfiguration cc = new ConnectionConfiguration( 
            dhtAddr.getHostName(), dhtAddr.getPort() );
        XMPPConnection dhtConn = new XMPPConnection( cc );
        try
        {
            dhtConn.connect();
        }
        catch ( XMPPException xe )
        {
            Log.error( "Could not connect to DHT", xe );
            m_TabManager.showError( "DHT connect fail", xe.getMessage() );
            return null;
        }
        try
        {
            dhtConn.loginAnonymously();
        }
        catch ( XMPPException xe )
        {
            Log.error( "Could not login anon to DHT", xe );
            m_TabManager.showError( "DHT anon login fail", xe.getMessage() );
            // The socket is already open at this point, so it is disconnected before returning
            // null; a failed connect needs no cleanup.
            dhtConn.disconnect();
            return null;
        }
	
        // Storing the connection in the listener lets `closeDHTConnection` close it at logout or
        // shutdown.
        m_DHTListener.setDHTConnection( dhtConn );

        return dhtConn;
    }

    /**
     * Same steps as `openDHT`, but uses the SDS gateway list and hands the connection to the SDS
     * listener.
     */
    public XMPPConnection openSDS()
    {
        HashSet<InetSocketAddress> sdsList = m_LoginSecrets.getSDSGateways();
        if ( sdsList.isEmpty() )
        {
            Log.error( "No SDSs recorded!" );
            m_TabManager.showError( "No SDS set!" );
            return null;
        }
        Iterator<InetSocketAddress> sdsi = sdsList.iterator();
        
        // TODO pick one more inteligently?
        InetSocketAddress sdsAddr = sdsi.next();
        ConnectionConfiguration cc = new ConnectionConfiguration( 
            sdsAddr.getHostName(), sdsAddr.getPort() );
        XMPPConnection sdsConn = new XMPPConnection( cc );
        try
        {
            sdsConn.connect();
        }
        catch ( XMPPException xe )
        {
            Log.error( "Could not connect to SDS", xe );
            m_TabManager.showError( "SDS connect fail", xe.getMessage() );
            return null;
        }
        try
        {
            sdsConn.loginAnonymously();
        }
        catch ( XMPPException xe )
        {
            Log.error( "Could not login anon to SDS", xe );
            m_TabManager.showError( "SDS anon login fail", xe.getMessage() );
            sdsConn.disconnect();
            return null;
        }

        m_SDSListener.setSDSConnection( sdsConn );

        return sdsConn;
    }

    // local methods
    private void doLogout()
    {
        // Shows a wait cursor on the workspace pane while the teardown runs; it is reset to null,
        // the inherited cursor, before the popups are disposed.
        SparkTabbedPane tPane = SparkManager.getWorkspace().getWorkspacePane();
        tPane.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
        // The flag is cleared first, so the timer and the menu actions see a logged-out state from
        // here on. All callers check that the state exists and is logged in before calling this.
        m_StateData.setLoggedIn( false );

        // spent tokens are a special case that does not get wiped.
        // clear them from state data
        m_SpentCache.purgeSpentTokens();

        // close the role server connections
        m_DHTListener.closeDHTConnection();
        // Besides closing the DHT connection, the records held by the DHT listener are emptied so
        // nothing from this session carries over.
        m_DHTListener.getDHTrecs().clear();
        m_SDSListener.closeSDSConnection();
        m_PKSListener.closePKSConnection();

        // all other login-sensitive info is wiped
        resetSecrets();
        tPane.setCursor( null );
        // remove all login-specific popup windows
        for ( JFrame popup : m_PopupList )
            popup.dispose();
        // The set is emptied only after every frame has been disposed, so the next session starts
        // with no tracked popups.
        m_PopupList.clear();
        
        // lots of memory probably can be freed now...
        System.gc();
    }

    /**
     * Null frames are ignored, and adding the same frame twice has no effect because the set holds
     * each frame once.
     */
    public void registerPopup( JFrame win )
    {
        if ( win != null )
            m_PopupList.add( win );
    }

    public void deregisterPopup( JFrame win )
    {
        if ( win != null )
            m_PopupList.remove( win );
    }

    /**
     * Returns null when there is no tab manager or home pane yet; every status-bar update here
     * then skips drawing.
     */
    public JPanel getStatusBar() 
    {
        if ( m_TabManager != null )
        {
            HomePane hp = m_TabManager.getHomePane();
            if ( hp != null )
                return hp.getStatusBar();
        }
        return null;
    }
    
    /**
     * Shows a ready or not-connected message based on the main connection's state. It builds a new
     * label each time rather than reusing the connection listener's label, though it uses that
     * listener's font.
     */
    public void setDefaultStatusBar()
    {
        String connectTxt = null;
        int strut = 0;
        XMPPConnection conn = SparkManager.getConnection();
        if ( (conn != null) && (conn.isConnected()) )
        {
            connectTxt =  " Connected to OFS gateway - Ready";
            // The strut lengths differ (250 for the longer ready text, 390 for the shorter
            // not-connected text), presumably so the label and strut together cover a similar
            // width.
            strut = 250;
        }
        else
        {
            connectTxt = " Not connected";
            strut = 390;
        }
        JLabel conLab = new JLabel( connectTxt );
        conLab.setFont( m_OFSConnectListener.M_LabFont );
        Component strutBox = Box.createHorizontalStrut( strut );
        JPanel statBar = getStatusBar();
		if ( statBar != null )
        {
            statBar.removeAll();
            statBar.add( conLab );
            statBar.add( strutBox );
            // `invalidate` marks the panel's layout as stale, and `revalidate` then schedules the
            // new layout before the repaint.
            statBar.invalidate();
            statBar.revalidate();
            statBar.repaint();
        }
    }

    
} // ---------- end class safeClient ----------
