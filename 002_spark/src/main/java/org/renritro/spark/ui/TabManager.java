/*
 * Runs the Voucher Safe plugin's single Spark workspace tab as a state machine. Callers push
 * integer state codes onto a bounded queue with queueTransition, and makeTransition later takes
 * one and runs doState, which either replaces the whole tab's content or swaps HomePane's work
 * pane, and then records the new state. Login, safe creation, recovery and closure each rebuild
 * the tab, while post-login actions only switch among work panes built once at M_HOME_INIT. The
 * query methods build OFS, SDS and DHT request packets and send them. Each reply either goes to a
 * filter registered with the matching listener, or is awaited on a packet collector, with a
 * timeout turned into a locally built error reply for that listener. The flags m_LoginInit,
 * m_PostponeHKP and m_GoMainOnMark carry context from these requests to the later M_WORK_DHT_REGEN
 * handling.
 */
package org.renritro.spark.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.jivesoftware.MainWindow;
import org.jivesoftware.resource.SparkRes;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.SparkManager;
import org.jivesoftware.spark.Workspace;
import org.jivesoftware.spark.component.tabbedPane.SparkTab;
import org.jivesoftware.spark.component.tabbedPane.SparkTabbedPane;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.DHTListener;
import org.renritro.spark.DHTMessage;
import org.renritro.spark.OFSMessage;
import org.renritro.spark.SDSMessage;
import org.renritro.spark.SafeClient;
import org.renritro.spark.VsSecrets;
import org.renritro.spark.VsState;
import org.renritro.spark.XMLPayment;

/**
 * Manages plugin tab UI elements and switching
 * between plugin panes. Also manages state machine
 * for high-level user actions.
 * <br><br>
 * Defines state constants for use UI button push
 * or callback handlers.
 * Pushes requests for new state onto queue,
 * which should be accessed by swing worker(s)
 * issuing changes.
 * @see SafeClient
 */
public class TabManager {
	
	/**
	 * Codes passed to queueTransition and dispatched by doState. Zero is rejected by
	 * queueTransition, and 19 to 21 have no constant, so such codes only reach doState's default
	 * branch and are logged.
	 */
	public static final int M_LOGIN1 = 1;
	public static final int M_LOGIN2 = 2;
	public static final int M_NEW_SAFE1 = 3;
	public static final int M_NEW_SAFE2 = 4;
	public static final int M_NEW_SAFE3 = 5;
	public static final int M_NEW_SAFE4 = 6;
	public static final int M_HOME_INIT = 7;
	public static final int M_HOME_VOUCH_REGEN = 8;
	public static final int M_HOME_TOKEN_REGEN = 9;
	public static final int M_WORK_DHT_REGEN = 10;
	public static final int M_WORK_RECEIPT_REGEN = 11;
	public static final int M_WORK_PAYMENT_REGEN = 12;
	public static final int M_RECOV1 = 13;
	public static final int M_RECOV2 = 14;
	public static final int M_RECOV3 = 15;
	public static final int M_CLOSE_SAFE1 = 16;
	public static final int M_CLOSE_SAFE2 = 17;
	public static final int M_LOGOUT_SAFE = 18;
	public static final int M_PAYMENTS1 = 22;
	public static final int M_RECEIPT_LIST = 23;
	public static final int M_VALIDATE = 24;
	public static final int M_SPLIT = 25;
	public static final int M_MERGE = 26;
	public static final int M_PRICES = 27;
	public static final int M_GO_MAIN_MENU = 28;
	public static final int M_INCOMING_PAYMENT = 29;
	public static final int M_INCOMING_RECEIPT = 30;
	public static final int M_UNCLAIMED = 31;
	public static final int M_EXPIRED = 32;
	public static final int M_HOUSEKEEPING_RETURN = 33;
	public static final int M_CONFIRMATION = 34;
	public static final int M_PURCHASE_TOKENS = 35;
	public static final int M_PENDING_TOKENS = 36;
	public static final int M_TUTORIALS = 37;
	
	// location of project icon resource
	private static final String M_ProjIconName = "images/voucher-safe-icon-16.png";
	
	// state for dynamic behaviour
	private SafeClient m_Plugin;        // instance of main class
	/**
	 * The one Spark tab this class owns. Every tab switch closes it and stores the SparkTab
	 * returned by addTab, so it must be reassigned after each close or later revalidate calls hit
	 * a closed tab.
	 */
	private SparkTab m_PluginPane;		// pane for plugin in Spark
	/**
	 * Stays null when the icon resource is missing, in which case the home tab is added with no
	 * icon.
	 */
	private ImageIcon m_ProjIcon;       // small icon for tab
	
	/**
	 * Assigned at the end of doState, including for unsupported codes. The early returns in
	 * M_CLOSE_SAFE1 and M_TUTORIALS leave it unchanged.
	 */
	private int m_State;                // current user-facing state
	private LoginPane m_LoginPane;      // login pane
	/**
	 * Parent of every post-login work pane. It is created at M_HOME_INIT and set to null on logout
	 * and in deallocatePanes.
	 */
	private HomePane m_HomePane;        // home pane
	private NewSafePane m_NewSafePane;  // safe creation pane
	private RecoveryPane m_RecoveryPane; // login recovery pane
	private CloseSafePane m_CloseSafePane; // safe closure pane
	/**
	 * These work panes are all created together at M_HOME_INIT with m_HomePane as parent, so any
	 * state that uses them requires that M_HOME_INIT has already run.
	 */
	private HousekeepingPane m_HousekeepingPane; // DHT items
	private MenuPane m_MenuPane;        // main menu
	private ReceiptsPane m_ReceiptsPane;         // receipts list
	private ConfirmPane m_ConfirmPane;           // confirmation pane
	private ValidatePane m_ValidatePane;   // validate a voucher
	private SplitPane m_SplitPane;         // split a voucher
	private MergePane m_MergePane;         // merge pane
	private PaymentPane m_PaymentPane;     // make a payment
	private TokensPane m_TokensPane;       // buy tokens panel
	private PricesPane m_PricesPane;        // read issuer prices
	private IncomingPane m_IncomingPane;   // list incoming DHT items
	private NewReceiptPane m_NewReceiptPane; // create a new receipt
	private UnclaimedPane m_UnclaimedPane; // list unclaimed receipts
	private ExpiredPane m_ExpiredPane; // show expired payments
	
	/**
	 * The constructor bounds this queue to five pending codes. put then blocks the calling thread
	 * while five are waiting, so makeTransition must keep draining it.
	 */
	private LinkedBlockingQueue<Integer> m_StateQueue;  // queued requests for state transitions
	
	/**
	 * Set by M_HOME_INIT and cleared by the first following M_WORK_DHT_REGEN, which uses it to
	 * choose once between Main Menu and housekeeping. M_WORK_PAYMENT_REGEN also reads it.
	 */
	private boolean m_LoginInit;       // true when doing first DHT query after login

    /**
     * Copied from queryDHTrecords' noHKP argument and cleared at M_HOME_INIT and by the next
     * non-login M_WORK_DHT_REGEN.
     */
    private boolean m_PostponeHKP;     // true to requeue processing of housekeeping items

	/**
	 * Set by markReadOnDHT. The next non-login M_WORK_DHT_REGEN clears it and shows the main menu.
	 */
	private boolean m_GoMainOnMark;    // true if doing DHT mark to go main menu

	// pane to return to after purchasing tokens
	private JPanel m_PendingTokensPane;
	
	/**
	 * Creates login tab
	 * @param plugin reference to main plugin class
	 */
	public TabManager(SafeClient plugin) {
		
		// The plugin reference is stored first because every pane built here and in doState takes
		// it as its constructor argument.
		m_Plugin = plugin;
		
		// Capacity five: see m_StateQueue for the blocking behaviour this causes.
		m_StateQueue = new LinkedBlockingQueue<Integer>(5);
        Workspace workspace = SparkManager.getWorkspace();
		SparkTabbedPane tabbedPane = workspace.getWorkspacePane();

		// The first login tab is added without fetching the publisher list or calling initPhase1;
		// both happen only when M_LOGIN1 is processed.
		m_LoginPane = new LoginPane(m_Plugin);
		m_PluginPane = tabbedPane.addTab("Voucher-Safe Login",
			SparkRes.getImageIcon("LOGIN_KEY_IMAGE"), m_LoginPane,
			"Log into a Voucher Safe");

		// get image icon from resources for main tab(s)
		m_ProjIcon = null;
        // A relative resource name resolves against the package of the plugin's class, so the
        // image must sit under that package's images folder.
        URL imgURL =
			m_Plugin.getClass().getResource(M_ProjIconName);
		if (imgURL == null) {
			Log.error("Could not find "+M_ProjIconName);
		}
		else {
			m_ProjIcon = new ImageIcon(imgURL, "project icon");
		         
		}
	}

	/**
	 * Methods provided by TabManager class which generate or manage
	 * UI elements should only be called from Swing AWT Event thread.
	 * This method should be invoked only in state handlers.
	 *
	 * @param state desired next state
	 */
	private void doState(int state) {

		Workspace workspace = SparkManager.getWorkspace();
		SparkTabbedPane tabbedPane = workspace.getWorkspacePane();
		int lpidx, nsidx, csidx, rpidx, hidx;
		Component curComp = null;
		// Captured once before the switch, so branches read the work pane that was showing on
		// entry, not one they set themselves.
		WorkPane wp = getWorkPane();
		TokenTableModel ttm;
		VoucherTableModel vtm;

		switch (state) {
			case M_LOGIN1:
				// handle the case of remote logout and local login again
				curComp =
					tabbedPane.getComponentInTab(m_PluginPane);
				// If logout or another state left a different pane in the tab, the tab is rebuilt
				// around a fresh LoginPane. Otherwise the existing pane is kept and only its
				// publisher list is fetched again; both paths then show phase 1.
				if (curComp != m_LoginPane) {
					m_PluginPane.removeAll();
					tabbedPane.close(m_PluginPane);
					m_LoginPane = new LoginPane(m_Plugin);
					m_LoginPane.getPublisherList();
					m_PluginPane = tabbedPane.addTab("Voucher-Safe Login",
						SparkRes.getImageIcon("LOGIN_KEY_IMAGE"), m_LoginPane,
						"Log into a Voucher Safe");
					// Selecting the new tab's index brings it to the front, because addTab alone
					// does not select it.
					lpidx = tabbedPane.getTabPosition(m_PluginPane);
					tabbedPane.setSelectedIndex(lpidx);
				}
				else {
					// already at login menu, requery publisher list
					m_LoginPane.getPublisherList();
				}
				m_LoginPane.initPhase1();
				m_PluginPane.revalidate();
				break;
			case M_LOGIN2:
				// Later-phase states expect their pane from the matching phase-1 state. If it is
				// missing they only log, yet m_State still becomes the requested code because
				// break falls through to the assignment below.
				if (m_LoginPane == null) {
					Log.error("Should already have LoginPane at phase 2");
					break;
				}
				m_LoginPane.initPhase2();
				m_PluginPane.revalidate();
				break;
			case M_NEW_SAFE1:
				// The creation pane is built once and reused if this state is entered again; the
				// login pane is emptied and dropped only on that first entry.
				if (m_NewSafePane == null) {
					// remove the login tab, replace with safe creation tab
					if (m_LoginPane != null) {
						m_LoginPane.removeAll();
						m_LoginPane = null;
					}
					m_NewSafePane = new NewSafePane(m_Plugin, false);
				}
				tabbedPane.close(m_PluginPane);
				m_PluginPane.removeAll();
				m_PluginPane = tabbedPane.addTab("Voucher Safe Creation",
					SparkRes.getImageIcon("QUESTIONS_ANSWERS"), m_NewSafePane,
					"Create a new Voucher Safe");
				nsidx = tabbedPane.getTabPosition(m_PluginPane);
				tabbedPane.setSelectedIndex(nsidx);
				m_NewSafePane.initPhase1();
				m_PluginPane.revalidate();
				break;
			case M_NEW_SAFE2:
				if (m_NewSafePane == null) {
					Log.error("Should already have NewSafePane at phase 2");
					break;
				}
				m_NewSafePane.initPhase2();
				m_PluginPane.revalidate();
				break;
			case M_NEW_SAFE3:
				if (m_NewSafePane == null) {
					Log.error("Should already have NewSafePane at phase 3");
					break;
				}
				m_NewSafePane.initPhase3();
				m_PluginPane.revalidate();
				break;
			case M_NEW_SAFE4:
				if (m_NewSafePane == null) {
					Log.error("Should already have NewSafePane at phase 4");
					break;
				}
				m_NewSafePane.initPhase4();
				m_PluginPane.revalidate();
				break;
			case M_HOME_INIT:
				// remove the login tab, replace with home tab
				m_LoginPane.removeAll();
				tabbedPane.close(m_PluginPane);
				m_LoginPane = null;
				// Clears any postponement left from an earlier session so the first DHT result
				// after this login is routed by the m_LoginInit branch.
				m_PostponeHKP = false;
				m_HomePane = new HomePane(m_Plugin);
				// remove the safe creation/recovery tabs.	
				m_PluginPane.removeAll();
				// Every work pane is rebuilt with the new HomePane as parent, replacing panes left
				// from any previous login.
				m_HousekeepingPane = new HousekeepingPane(m_Plugin, m_HomePane);
				m_UnclaimedPane = new UnclaimedPane(m_Plugin, m_HomePane);
				m_NewReceiptPane = new NewReceiptPane(m_Plugin, m_HomePane);
				m_MenuPane = new MenuPane(m_Plugin, m_HomePane);
				m_ReceiptsPane = new ReceiptsPane(m_Plugin, m_HomePane);
				m_ConfirmPane = new ConfirmPane(m_Plugin, m_HomePane);
				m_ValidatePane = new ValidatePane(m_Plugin, m_HomePane);
				m_SplitPane = new SplitPane(m_Plugin, m_HomePane);
				m_MergePane = new MergePane(m_Plugin, m_HomePane);
				m_PaymentPane = new PaymentPane(m_Plugin, m_HomePane);
				m_TokensPane = new TokensPane(m_Plugin, m_HomePane);
				m_PricesPane = new PricesPane(m_Plugin, m_HomePane);
				m_ExpiredPane = new ExpiredPane(m_Plugin, m_HomePane);
				m_IncomingPane = new IncomingPane(m_Plugin, m_HomePane);
				m_PluginPane = tabbedPane.addTab("Voucher Safe Client",
					m_ProjIcon, m_HomePane, "Logged in");
				hidx = tabbedPane.getTabPosition(m_PluginPane);
				tabbedPane.setSelectedIndex(hidx);
				// M_WORK_DHT_REGEN tests this to run its one-time post-login routing.
				m_LoginInit = true; // trigger processing of housekeeping items
				m_HomePane.setCursor(Cursor.getPredefinedCursor(
					Cursor.WAIT_CURSOR));
				// The status bar is emptied and holds only this indeterminate bar until
				// setDefaultStatusBar restores it. The first M_WORK_DHT_REGEN does that when there
				// is nothing to housekeep.
				JProgressBar pb = new JProgressBar();
				pb.setIndeterminate(true);
				pb.setString("Querying network config, voucher safe contents, and housekeeping items");
				pb.setStringPainted(true);
				pb.setFont(m_HomePane.M_DataFont);
				pb.setOpaque(true);
				pb.setBackground(Color.LIGHT_GRAY);
				// go to menu panel and disable main menu
				m_HomePane.setWorkPane(m_MenuPane);
				m_MenuPane.disableMenu();
				JPanel statBar = m_Plugin.getStatusBar();
				statBar.removeAll();
				statBar.add(pb);
				statBar.revalidate();
				statBar.repaint();
				// Only sends the discover_net request; its reply arrives later through the OFS
				// listener, and this branch does not wait for it.
				retrieveNetworkConfig();
				m_PluginPane.revalidate();
				break;
			case M_HOME_VOUCH_REGEN:
				// The voucher list is rebuilt even when no work pane is showing, but the value
				// header is refreshed only when one is.
				m_HomePane.rebuildVoucherList();
				if (wp != null) {
					// update available count for denomination
					wp.buildValueHeader();
					// repaint home pane
					m_HomePane.revalidate();
				}
				break;
			case M_HOME_TOKEN_REGEN:
				if (wp != null) {
					// update token count in valuepanel
					wp.buildValueHeader();
					// repaint to show warnings if appropriate
					//  for current issuer
					m_HomePane.revalidate();
				}
				break;
			case M_WORK_DHT_REGEN:
				if (m_LoginInit) {

					// check whether there are any expired payments
					PaymentTableModel ptm = m_HousekeepingPane.getPaymentModel();
					// The scan stops at the first expired payment. Key order in the Hashtable
					// doesn't matter, since only whether one exists is needed.
					Hashtable<XMLPayment,String> pmts = ptm.getPaymentList();
					boolean expPay = false;
					Iterator<XMLPayment> xpi = pmts.keySet().iterator();
					XMLPayment curPay;
					while (xpi.hasNext()) {
						curPay = xpi.next();
						if (curPay.isExpired()) {
							expPay = true;
							break;
						}
					}

					// DHT records held by the listener
					ConcurrentHashMap<Integer,String> dhtRawRecs =
						m_Plugin.getDHTListener().getDHTrecs();
	
					// if there are no DHT records and no expired payments,
					//  go to Main Menu; otherwise go to Housekeeping Items
					if (dhtRawRecs.isEmpty() && (!expPay)) {
						// clear DHT processing lines from status bar
						m_Plugin.setDefaultStatusBar();
        				m_LoginInit = false;
						m_HomePane.setWorkPane(m_MenuPane);
						
					}
					else {
						m_HousekeepingPane.updateDHTrecords();
						m_HousekeepingPane.initProcessing();
						// automatically start processing first item
						m_HousekeepingPane.doHousekeeping();
						m_LoginInit = false;
					}
					// enable main menu
					m_MenuPane.enableMenu();
				}
				else {
					// usually up to user to move from post-transaction
					//  pane out of state indicating its repaint;
					//  exception is if we're processing a DHT mark, in which
					//  case we can take them to Main Menu immediately
                    if (m_PostponeHKP || m_GoMainOnMark) {
                        m_HousekeepingPane.updateDHTrecords();
					}
                    else {
                        m_HousekeepingPane.updateDHTrecords();
                        m_HousekeepingPane.doHousekeeping();
                    }
                    if (m_PostponeHKP) {
                        m_PostponeHKP = false;
                        m_HousekeepingPane.doHousekeeping();
                    }
					if (m_GoMainOnMark) {
						m_GoMainOnMark = false;
						m_HomePane.setWorkPane(m_MenuPane);
					}
				}
				break;
			case M_WORK_RECEIPT_REGEN:
			    // Clears the wait cursor set by querySafeContents before the rebuilt receipt list
			    // is shown.
			    m_HomePane.setCursor(null);
			    m_ReceiptsPane.rebuildReceiptList();
				m_HomePane.setWorkPane(m_ReceiptsPane);
				break;
			case M_WORK_PAYMENT_REGEN:
			    m_HomePane.setCursor(null);
			    if (wp != null) {
		             // update DHT items after new payment
                    m_HousekeepingPane.updatePaymentRecords();
	                // During login initialisation the DHT is queried again with noHKP false.
	                // queryDHTrecords waits for its reply or timeout before returning, so this
	                // thread is held until then.
	                if (m_LoginInit) {
	                    // requery the DHT so the UI and service agree
	                    m_HomePane.setCursor(Cursor.getPredefinedCursor(
	    					Cursor.WAIT_CURSOR));
	                    queryDHTrecords(false);
	                }
	                else {
	                    // other new hkp items have been added since user was
	                    //  at other-than-Main menu
	                    m_HousekeepingPane.doHousekeeping();
	                }
	                // repaint to clear out used tokens, show updated token list
                    //  (needed for payment token list too)
                    m_HomePane.revalidate();
			    }
				break;
			case M_RECOV1:
				// Built once and reused like the creation pane. The login tab is emptied only on
				// first entry, then the recovery tab replaces whatever tab is showing.
				if (m_RecoveryPane == null) {
					// remove the login tab, replace with recovery tab
					if (m_LoginPane != null) {
						m_LoginPane.removeAll();
						m_LoginPane = null;
					}
					m_RecoveryPane = new RecoveryPane(m_Plugin);
				}
				tabbedPane.close(m_PluginPane);
				m_PluginPane.removeAll();
				m_PluginPane = tabbedPane.addTab("Voucher Safe Recovery",
					SparkRes.getImageIcon("QUESTIONS_ANSWERS"), m_RecoveryPane,
					"Recover Voucher Safe login details");
				rpidx = tabbedPane.getTabPosition(m_PluginPane);
				tabbedPane.setSelectedIndex(rpidx);
				m_RecoveryPane.initPhase1();
				m_PluginPane.revalidate();
				break;
			case M_RECOV2:
				if (m_RecoveryPane == null) {
					Log.error("Should already have RecoveryPane at phase 2");
					break;
				}
				m_RecoveryPane.initPhase2();
				m_PluginPane.revalidate();
				break;
			case M_RECOV3:
				if (m_RecoveryPane == null) {
					Log.error("Should already have RecoveryPane at phase 3");
					break;
				}
				m_RecoveryPane.initPhase3();
				m_PluginPane.revalidate();
				break;
			case M_CLOSE_SAFE1:
				// A new CloseSafePane is created on each entry. If initPhase1 rejects the login
				// secrets, the method returns before m_State changes.
				m_CloseSafePane = new CloseSafePane(m_Plugin);
				if (!m_CloseSafePane.initPhase1(m_Plugin.getLoginSecrets())) {
				    // closure cannot proceed
				    return;
				}
				// When a successor is needed, a creation pane in successor mode replaces the tab.
				// It is given a one-element publisher list holding only the logged-in safe's
				// publisher.
				if (m_CloseSafePane.needSuccessor()) {
				    // advance to phase 1 of successor new safe panel
					m_NewSafePane = new NewSafePane(m_Plugin, true);
					m_PluginPane.removeAll();
					tabbedPane.close(m_PluginPane);
					m_PluginPane = tabbedPane.addTab("Create Successor Safe",
					    SparkRes.getImageIcon("QUESTIONS_ANSWERS"), m_NewSafePane,
						"Create a successor Voucher Safe");
					nsidx = tabbedPane.getTabPosition(m_PluginPane);
					tabbedPane.setSelectedIndex(nsidx);
					ArrayList<String> pubList = new ArrayList<String>(1);
					pubList.add(m_Plugin.getLoginSecrets().getPublisher());
					m_NewSafePane.setPubList(pubList);
					m_NewSafePane.initPhase1();
					m_PluginPane.revalidate();
					break;
				}
				// Without a successor, phase 2 runs at once. The nested call sets m_State to
				// M_CLOSE_SAFE2, and the return keeps the outer call from overwriting it with
				// M_CLOSE_SAFE1.
				doState(M_CLOSE_SAFE2);
				return;
			case M_CLOSE_SAFE2:
				// Requires m_CloseSafePane from M_CLOSE_SAFE1. Otherwise only an error is logged,
				// and m_State still becomes M_CLOSE_SAFE2.
				if (m_CloseSafePane != null) {
					m_PluginPane.removeAll();
					tabbedPane.close(m_PluginPane);
					m_PluginPane = tabbedPane.addTab("Close Voucher Safe",
						SparkRes.getImageIcon("BRICKWALL_IMAGE"),
						m_CloseSafePane,  "Close a Voucher Safe");
					csidx = tabbedPane.getTabPosition(m_PluginPane);
					tabbedPane.setSelectedIndex(csidx);
					m_CloseSafePane.initPhase2();
					m_PluginPane.revalidate();
				}
				else {
					Log.error("Impossible state "+state+
						" without CloseSafePane object");
				}
				break;
			case M_LOGOUT_SAFE:
				// if client logs out, we add a new tab for login
				m_PluginPane.removeAll();
				tabbedPane.close(m_PluginPane);
				// allow major components to be garbage collected
				m_HomePane = null;
				m_NewSafePane = null;
				m_CloseSafePane = null;
				// allow user to log in again
				m_LoginPane = new LoginPane(m_Plugin);
				m_PluginPane = tabbedPane.addTab("Voucher-Safe Login",
					SparkRes.getImageIcon("LOGIN_KEY_IMAGE"), m_LoginPane,
					"Voucher-Safe auto-logout");
				lpidx = tabbedPane.getTabPosition(m_PluginPane);
				tabbedPane.setSelectedIndex(lpidx);
				// proceed immediately to publisher list get
				m_LoginPane.getPublisherList();
				m_LoginPane.initPhase0();
				m_PluginPane.revalidate();
				break;
			case M_PAYMENTS1:
				ttm = m_HomePane.getTokenModel();
				vtm = m_HomePane.getVoucherModel();
				// Each guarded action compares the selected issuer's available token count with a
				// fixed minimum: 13 here, 4 for validate, 12 for split and merge, and 1 for an
				// incoming receipt. With 12 available, a payment shows the tokens pane and
				// remembers m_PaymentPane so that M_PENDING_TOKENS can return to it.
				if(ttm.getAvailableCount(vtm.getSelectedIssuer()) < 13) {
					setPendingTokens(m_PaymentPane);
					m_HomePane.setWorkPane(m_TokensPane);
				}
				else {
					m_HomePane.setWorkPane(m_PaymentPane);
				}
				break;
			case M_RECEIPT_LIST:
				m_HomePane.setWorkPane(m_ReceiptsPane);
				break;
			case M_VALIDATE:
				ttm = m_HomePane.getTokenModel();
				vtm = m_HomePane.getVoucherModel();
				if(ttm.getAvailableCount(vtm.getSelectedIssuer()) < 4) {
					setPendingTokens(m_ValidatePane);
					m_HomePane.setWorkPane(m_TokensPane);
				}
				else {
					m_HomePane.setWorkPane(m_ValidatePane);
				}
				break;
			case M_SPLIT:
				ttm = m_HomePane.getTokenModel();
				vtm = m_HomePane.getVoucherModel();
				if(ttm.getAvailableCount(vtm.getSelectedIssuer()) < 12) {
					setPendingTokens(m_SplitPane);
					m_HomePane.setWorkPane(m_TokensPane);
				}
				else {
					m_HomePane.setWorkPane(m_SplitPane);
				}
				break;
			case M_MERGE:
				ttm = m_HomePane.getTokenModel();
				vtm = m_HomePane.getVoucherModel();
				if(ttm.getAvailableCount(vtm.getSelectedIssuer()) < 12) {
					setPendingTokens(m_MergePane);
					m_HomePane.setWorkPane(m_TokensPane);
				}
				else {
					m_HomePane.setWorkPane(m_MergePane);
				}
				break;
			case M_PRICES:
				m_HomePane.setWorkPane(m_PricesPane);
				break;
			case M_GO_MAIN_MENU:
				// restore the home tab if another tab is showing
				curComp =
					tabbedPane.getComponentInTab(m_PluginPane);
				// The home tab is rebuilt only when another pane occupies the tab, such as after
				// closure or successor creation; the status bar is reset only on that path.
				if (curComp != m_HomePane) {
					tabbedPane.close(m_PluginPane);
					m_PluginPane = tabbedPane.addTab("Voucher Safe Client",
						m_ProjIcon, m_HomePane, "Logged in");
					hidx = tabbedPane.getTabPosition(m_PluginPane);
					tabbedPane.setSelectedIndex(hidx);
					// make sure we've cleared customized status bar, if any
					m_Plugin.setDefaultStatusBar();
				}
				m_HomePane.setWorkPane(m_MenuPane);
				m_PluginPane.revalidate();
				break;
			case M_INCOMING_PAYMENT:
				m_HomePane.setWorkPane(m_IncomingPane);
				break;
			case M_INCOMING_RECEIPT:
				ttm = m_HomePane.getTokenModel();
				vtm = m_HomePane.getVoucherModel();
				if(ttm.getAvailableCount(vtm.getSelectedIssuer()) < 1) {
					setPendingTokens(m_NewReceiptPane);
					m_HomePane.setWorkPane(m_TokensPane);
				}
				else {
					m_HomePane.setWorkPane(m_NewReceiptPane);
				}
				break;
			case M_UNCLAIMED:
				m_HomePane.setWorkPane(m_UnclaimedPane);
				break;
			case M_EXPIRED:
				m_HomePane.setWorkPane(m_ExpiredPane);
				break;
			case M_HOUSEKEEPING_RETURN:
				// Resumes housekeeping from wherever it stopped; any work pane change happens
				// inside HousekeepingPane.
				m_HousekeepingPane.doHousekeeping();
				break;
			case M_CONFIRMATION:
				m_HomePane.setWorkPane(m_ConfirmPane);
				break;
			case M_PURCHASE_TOKENS:
				m_HomePane.setWorkPane(m_TokensPane);
				break;
			case M_PENDING_TOKENS:
				// return to pending state, which will render menu if null
				if (m_PendingTokensPane != null) {
					// A CloseSafePane can be stored as the pending pane but is not a WorkPane. The
					// pending pane is cleared first so a later M_PENDING_TOKENS goes to the menu,
					// then closure restarts at M_CLOSE_SAFE1; afterwards the outer call still
					// records M_PENDING_TOKENS as m_State.
					if (m_PendingTokensPane instanceof CloseSafePane) {
						// not really a tokens tab
						m_PendingTokensPane = null;
                        doState(M_CLOSE_SAFE1);
					}
					else {
						// Every other pending pane is cast to WorkPane, so storing a JPanel of
						// another type would throw ClassCastException here.
						m_HomePane.setWorkPane((WorkPane)m_PendingTokensPane);
						m_PendingTokensPane = null;
					}
				}
				else {
					m_HomePane.setWorkPane(m_MenuPane);
				}
				break;
			case M_TUTORIALS:
				// This is handled asynchronously rather than via a
				//  WorkPane or new Tab approach, so the tracked
				//  state is left unchanged.
				URI tutURI = null;
				boolean needManual = false;
				try {
					tutURI = new URI("http://www.tutorials-site.example");
				}
				catch (java.net.URISyntaxException use) {
					Log.error("Bad URI for tutorials");
					needManual = true;
				}
				// Desktop.getDesktop throws UnsupportedOperationException where desktop
				// integration is missing. The finally block checks BROWSE support only when no
				// earlier failure was recorded, so browser is non-null whenever needManual stays
				// false.
				Desktop browser = null;
				try {
					browser = Desktop.getDesktop();
				}
				catch (UnsupportedOperationException uoe) {
					needManual = true;
				}
				finally {
					if (!needManual) {
						if (!browser.isSupported(Desktop.Action.BROWSE)) {
							needManual = true;
						}
					}
				}
				if (needManual) {
					// fall back to old-fashioned method of displaying in pane
					JFrame tutPop = new JFrame("VSC Tutorials");
					tutPop.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					JEditorPane tutViewer = new JEditorPane("text/html",
						null);
					tutViewer.setBackground(Color.LIGHT_GRAY);
					StringBuilder content = new StringBuilder(512);
					content.append("<html><body bgcolor=\"silver\">");
					content.append("<center><br/><br/><p>");
					content.append("For tutorials help, paste the following URL ");
					content.append("into your browser:</p><br/><br/>");
					content.append("http://www.tutorials-site.example<br/>");
					content.append("</center></body></html>");
					tutViewer.setText(content.toString());
					tutPop.add(tutViewer);
					tutPop.setSize(new Dimension(400,200));
					tutPop.setLocationRelativeTo(
						tabbedPane.getComponentInTab(m_PluginPane));
					tutPop.setVisible(true);
					// The popup is handed to the plugin through registerPopup after it is made
					// visible.
					m_Plugin.registerPopup(tutPop);
				}
				else {
					try {
						// browse only hands the URI to the system browser; an IOException from it
						// leads to an error dialog carrying the same address.
						browser.browse(tutURI);
					}
					catch (java.io.IOException ioe) {
						Log.error("Could not invoke browser on tutorials page", ioe);
						showError("Could not display tutorials",
							"Error opening default browser",
							"Point your browser to: http://www.tutorials-site.example");
					}
				}
				// leave tracked state unchanged
				return;
			default:
				Log.error("Unsupported UI state "+state);
				break;
		}
		// M_TUTORIALS has already returned above, so every code reaching here, including
		// unsupported ones, is recorded.
		if (state != M_TUTORIALS) {
			// only a single state handled asynchronously that otherwise
			//  would cause spurious change of tracked state
			m_State = state;
		}
	}

	// placeholder while purchasing tokens, but only if we're
	//  trying to go somewhere else; this should be set based
	//  on getting immediate token value in caller
	public void setPendingTokens(JPanel pane) {
		// M_PENDING_TOKENS consumes and clears this value. A null value there sends the user to
		// the Main Menu, and a CloseSafePane restarts closure.
		m_PendingTokensPane = pane;
	}
	
	public LoginPane getLoginPane() {
		return m_LoginPane;
	}
	
	public HomePane getHomePane() {
		return m_HomePane;
	}
	
	public WorkPane getWorkPane() {
		
		// Null before the first login and after logout, because m_HomePane is null then.
		if (m_HomePane == null) {
			return null;
		}
		
		return m_HomePane.getWorkPane();
	}

	public HousekeepingPane getHousekeepingPane() {
       return m_HousekeepingPane;
	}

	public UnclaimedPane getUnclaimedPane() {
	    return m_UnclaimedPane;
	}

	public NewReceiptPane getNewReceiptPane() {
	    return m_NewReceiptPane;
	}

	public MenuPane getMenuPane() {
		return m_MenuPane;
	}
	
	public ReceiptsPane getReceiptsPane() {
		return m_ReceiptsPane;
	}
	
	public ConfirmPane getConfirmPane() {
		return m_ConfirmPane;
	}

	public ValidatePane getValidatePane() {
		return m_ValidatePane;
	}
	
	public SplitPane getSplitPane() {
		return m_SplitPane;
	}
	
	public MergePane getMergePane() {
		return m_MergePane;
	}
	
	public PaymentPane getPaymentPane() {
		return m_PaymentPane;
	}
	
	public TokensPane getTokensPane() {
		return m_TokensPane;
	}

	public PricesPane getPricesPane() {
		return m_PricesPane;
	}
	
	public IncomingPane getIncomingPane() {
		return m_IncomingPane;
	}
	
	public ExpiredPane getExpiredPane() {
		return m_ExpiredPane;
	}
	
	public NewSafePane getNewSafePane() {
		return m_NewSafePane;
	}

	public RecoveryPane getRecoveryPane() {
		return m_RecoveryPane;
	}

	public CloseSafePane getCloseSafePane() {
		return m_CloseSafePane;
	}

	public JPanel getPendingTokensPane() {
		return m_PendingTokensPane;
	}
	
	public boolean getLoginInitState() {
	    // True from M_HOME_INIT until the first M_WORK_DHT_REGEN has run.
	    return m_LoginInit;
	}
	
	public ImageIcon getProjIcon() {
		return m_ProjIcon;
	}
	
	/**
	 * Show user a pop-up dialog with specified error message.
	 * Should be called only from Swing AWT Event thread.
	 *
	 * @param errMsg overall error message to show user
	 * @param cause reason for the error
	 * @param action suggested remedial action
	 * @see showError(String,String)
	 * @see showError(String)
	 */
	public void showError(String errMsg, String cause, String action) {
		
		// Empty cause or action sections are left out; a null cause or action would throw at
		// isEmpty. For example, showError("x", "", "y") shows "Error: x" followed by "Suggested
		// action: y".
		MainWindow mainWindow = SparkManager.getMainWindow();
		
		StringBuilder msg = new StringBuilder(256);
		msg.append("Error: "+errMsg+"\n");
			
		if (!cause.isEmpty()) {
			msg.append("Cause: "+cause+"\n");
		}
		
		if (!action.isEmpty()) {
			msg.append("Suggested action: "+action+"\n");
		}
		
		JOptionPane.showMessageDialog(mainWindow, msg.toString(),
			"Error encountered", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Show user a pop-up dialog with specified error message.
	 * Suggests no remedial action.
	 * Defers to showError(String,String,String).
	 *
	 * @param errMsg overall error message to show user
	 * @param cause reason for the error
	 * @see showError(String,String,String)
	 * @see showError(String)
	 */
	public void showError(String errMsg, String cause) {
		
		// Passing an empty action string makes the three-argument form omit the suggestion line.
		this.showError(errMsg, cause, "");
	}
	
	/**
	 * Show user a pop-up dialog with specified error message.
	 * Shows no cause and suggests no remedial action.
	 * Defers to showError(String,String,String).
	 *
	 * @param errMsg overall error message to show user
	 * @see showError(String,String,String)
	 * @see showError(String,String)
	 */
	public void showError(String errMsg) {
		
		this.showError(errMsg, "", "");
	}

	/**
	 * Show pop-up dialog with specified information message.
	 * Can cover failures that are not errors.
	 * Nothing is shown for a null or empty message.
	 * @param msg message to display
	 * @see showError
	 */
	public void showInfo(String msg) {

	    // Returns before any dialog is built, so callers may pass a possibly empty result string
	    // without checking it.
	    if ((msg == null) || (msg.isEmpty())) {return;}

	
		MainWindow mainWindow = SparkManager.getMainWindow();
		
	    JOptionPane.showMessageDialog(mainWindow, msg,
    		"Result Information", JOptionPane.INFORMATION_MESSAGE);

	    return;
	}
	
	/**
	 * Show pop-up dialog with notification that
	 * tokCnt tokens need to be purchased.
	 * @param tokCnt number of tokens required; nothing shown if <= 0
	 */
	public void tokenInfo(int tokCnt) {

	    // A zero or negative count is ignored, so callers can pass a shortfall without checking
	    // its sign first.
	    if (tokCnt <= 0) {return;}

	    StringBuilder msg = new StringBuilder(128);
	    msg.append("Your safe does not have enough tokens for this operation.\n");
	    // For tokCnt 3 this line reads "3 tokens are required.".
	    msg.append(tokCnt+" tokens are required.\n");
	    msg.append("Please purchase tokens to continue.\n");

		MainWindow mainWindow = SparkManager.getMainWindow();
		
	    JOptionPane.showMessageDialog(mainWindow, msg,
    		"Insufficient Tokens", JOptionPane.INFORMATION_MESSAGE);

	    return;
	}

	/**
	 * Issue a discover_net OFS request.  The reply is processed
	 * asynchronously.
	 */
    private void retrieveNetworkConfig() {

		// Reads the publisher from the login secrets, so this must run only after login, as at
		// M_HOME_INIT.
		XMPPConnection conn = m_Plugin.getOFSConnection();
		VsState stateData = m_Plugin.getVsState();
		OFSMessage netDisco  = new OFSMessage();
		netDisco.setType(IQ.Type.GET);
		netDisco.setFrom(conn.getUser());
		netDisco.setTo(conn.getHost());
		// The id joins a fixed prefix with the next OFS counter from VsState, giving each request
		// a distinct id for the filter to match.
		netDisco.setPacketID("disco_"+stateData.getNextOFSid());
		netDisco.setOpcode("REQ_discover_net");
		netDisco.setVoucher_publisher(m_Plugin.getLoginSecrets().getPublisher());

		// register a filter so the OFS listener picks up the response
		//   to the discover_net request
		PacketIDFilter pFilter =
			new PacketIDFilter(netDisco.getPacketID());
		// The filter is registered before sending, so a fast reply cannot arrive before the
		// listener is ready to match it.
		m_Plugin.getOFSListener().addFilter(
			netDisco.getPacketID(), pFilter);
		
		conn.sendPacket(netDisco);
		stateData.setLastActivity(netDisco);

		// we'll process the reply asynchronously
	}


	/**
	 * Issue requests for content lists and displays them
	 * @param forceSync cause response to be a syncronous request
	 */
	public void querySafeContents(boolean forceSync) {
		
		// Both preconditions, being logged in and having an SDS connection, are reported with a
		// log entry and an error dialog before anything is sent.
		VsState state = m_Plugin.getVsState();
		if (!state.isLoggedIn()) {
			Log.error("Cannot list safe contents while not logged in!");
			showError("cannot list safe contents while not logged in");
			return;
		}

		XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
		// Reuses the listener's connection or opens a new one; the token and voucher queries then
		// share whichever connection results.
		if (sdsConn == null) {
			sdsConn = m_Plugin.openSDS();
		}
		if (sdsConn == null) {
			Log.error("Cannot list safe contents due to no SDS connection");
			showError("cannot list safe contents due to no SDS connection");
			return;
		}

		// show hour-glass cursor until safe contents updated
		m_HomePane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Tokens are requested before vouchers. In synchronous mode each reply is fully processed
		// before the next request goes out.
		queryTokens(sdsConn, forceSync);
	    // set the wait cursor again for the voucher query
		if (forceSync) {
			m_HomePane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		queryVouchers(sdsConn, forceSync);
	}
	
	/**
	 * Issue request for voucher contents of safe.
	 * @param forceSync if true make a synchronous request, i.e., block
	 */
	public void queryVouchers(XMPPConnection sdsConn, boolean forceSync) {
		
		// A null argument triggers the same listener-then-open fallback as querySafeContents, but
		// if that fails this method returns silently, with no log entry or dialog.
		if (sdsConn == null) {
			sdsConn = m_Plugin.getSDSListener().getSDSConnection();
			if (sdsConn == null) {
				sdsConn = m_Plugin.openSDS();
				if (sdsConn == null) {
					return;
				}
			}
		}
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		VsState state = m_Plugin.getVsState();
		
		SDSMessage getVouchers = new SDSMessage();
		getVouchers.setType(IQ.Type.GET);
		getVouchers.setFrom(sdsConn.getUser());
		getVouchers.setTo(sdsConn.getHost());
		getVouchers.setPacketID("vlist_"+state.getNextSDSid());
		getVouchers.setOpcode("REQ_list_vouchers");
		String vIdx = new String(secrets.getVoucherIndex());
		getVouchers.setFolder_index(vIdx);
		String rCap = new String(secrets.getVoucherReadCap());
		getVouchers.setReadcap(rCap);
		
		PacketIDFilter pFilter = new PacketIDFilter(
			getVouchers.getPacketID());
		
		// In synchronous mode a collector on the connection takes the reply and no listener filter
		// is registered. In asynchronous mode only the SDS listener filter is registered, so
		// exactly one path handles each reply.
		PacketCollector repColl = null;
		if (forceSync) {
			repColl = sdsConn.createPacketCollector(pFilter);
		}
		else {
			// asynchronous listener to process response
			m_Plugin.getSDSListener().addFilter(
				getVouchers.getPacketID(), pFilter);
		}
		
		sdsConn.sendPacket(getVouchers);
		// remember what the last outbound request was
		state.setLastActivity(getVouchers);
		
		// wait for a response if synchronous (else return)
		if (forceSync) {
			
			// nextResult waits up to the plugin timeout and returns null when no matching packet
			// arrives.
			SDSMessage rep = (SDSMessage)
				repColl.nextResult(m_Plugin.getTimeout());
			repColl.cancel();
				
			// A timeout becomes a locally built error reply of type ERROR with code 504 and "timed
			// out". It keeps the request's packet id and swaps the addresses, so the listener
			// handles it the same way as a server error.
			if (rep == null) {
				
				rep = new SDSMessage();
				rep.setOpcode("REP_voucher_list");
				rep.setFrom(getVouchers.getTo());
				rep.setTo(getVouchers.getFrom());
				rep.setPacketID(getVouchers.getPacketID());
				rep.setType(IQ.Type.ERROR);
				rep.setErrcode(504);
				rep.setErrmsg("timed out");
			}
			
			// process as normal
			m_Plugin.getSDSListener().processPacket(rep);	
		}
	}
	
	/**
	 * Issue request for token contents of safe.
	 * @param forceSync if true make a synchronous request, i.e., block
	 */
	public void queryTokens(XMPPConnection sdsConn, boolean forceSync) {
		
		// Mirrors queryVouchers except for the id prefix, request opcode and timeout reply opcode;
		// it uses the same voucher folder index and read capability.
		if (sdsConn == null) {
			sdsConn = m_Plugin.getSDSListener().getSDSConnection();
			if (sdsConn == null) {
				sdsConn = m_Plugin.openSDS();
				if (sdsConn == null) {
					return;
				}
			}
		}
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		VsState state = m_Plugin.getVsState();
		
		SDSMessage getTokens = new SDSMessage();
		getTokens.setType(IQ.Type.GET);
		getTokens.setFrom(sdsConn.getUser());
		getTokens.setTo(sdsConn.getHost());
		getTokens.setPacketID("tlist_"+state.getNextSDSid());
		getTokens.setOpcode("REQ_list_tokens");
		// need to use voucher index/readcap, not token ones
		String vIdx = new String(secrets.getVoucherIndex());
		getTokens.setFolder_index(vIdx);
		String rCap = new String(secrets.getVoucherReadCap());
		getTokens.setReadcap(rCap);
			
		PacketIDFilter pFilter = new PacketIDFilter(
			getTokens.getPacketID());
		
		PacketCollector repColl = null;
		if (forceSync) {
			repColl = sdsConn.createPacketCollector(pFilter);
		}
		else {
			m_Plugin.getSDSListener().addFilter(
				getTokens.getPacketID(), pFilter);
		}
		
		sdsConn.sendPacket(getTokens);
		// remember what the last outbound request was
		state.setLastActivity(getTokens);

		// wait for a response if synchronous
		if (forceSync) {
			
			SDSMessage rep = (SDSMessage)
				repColl.nextResult(m_Plugin.getTimeout());
			repColl.cancel();
				
			if (rep == null) {
				
				rep = new SDSMessage();
				rep.setOpcode("REP_token_list");
				rep.setFrom(getTokens.getTo());
				rep.setTo(getTokens.getFrom());
				rep.setPacketID(getTokens.getPacketID());
				rep.setType(IQ.Type.ERROR);
				rep.setErrcode(504);
				rep.setErrmsg("timed out");
			}
			
			// process as normal
			m_Plugin.getSDSListener().processPacket(rep);
		}
	}
	
	/**
	 * Query the DHT for stored items for current user.
	 * If the noHKP argument is true, just store data and
	 *  don't do any housekeeping items.
	 * @param noHKP true if just want to store results
	 */
	public void queryDHTrecords(boolean noHKP) {

		// Always synchronous: the calling thread waits for the reply or timeout and then passes
		// the result to the DHT listener.
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		VsState state = m_Plugin.getVsState();
		if (!state.isLoggedIn()) {
			Log.error("Cannot list DHT records while not logged in!");
			showError("cannot list DHT records", "not logged in",
				"log in first");
			return;
		}
	
		// use existing DHT connection if it exists
		XMPPConnection dhtConn = m_Plugin.getDHTListener().getDHTConnection();
		if (dhtConn == null) {
			dhtConn = m_Plugin.openDHT();
		}
		if (dhtConn == null) {
			Log.error("Cannot list DHT records due to no DHT connection");
			showError("cannot list DHT records", "no DHT connection");
			return;
		}

		// cancel gobbling up housekeeping items if this is just the
		//  result retrieval that we need
		m_PostponeHKP = noHKP;
	
		DHTMessage getRecs = new DHTMessage();
		getRecs.setType(IQ.Type.GET);
		getRecs.setFrom(dhtConn.getUser());
		getRecs.setTo(dhtConn.getHost());
		getRecs.setPacketID("get_"+state.getNextDHTid());
		getRecs.setOpcode("REQ_get_records");
	
		// set the hash of the VS number
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException nsae) {
			Log.error("Can't build SHA-1 hash",nsae);
		}
	
		// The recipient hash is the SHA-1 digest of the VS number's bytes in the platform default
		// charset, Base64-encoded without line breaks.
		md.update(secrets.getVSnumber().getBytes());
		String hashKey = StringUtils.encodeBase64(md.digest(), false);
	
		getRecs.setRecipient_hash(hashKey);
		getRecs.setSecret_hash(new String(secrets.getDHTMarkHash()));
	
		PacketIDFilter pFilter = new PacketIDFilter(
			getRecs.getPacketID());
		// The collector is created before the packet is sent so the reply cannot slip past it.
		PacketCollector repColl =
			dhtConn.createPacketCollector(pFilter);
		
		dhtConn.sendPacket(getRecs);
		// remember what the last outbound request was
		state.setLastActivity(getRecs);
			
		// wait for a response
		DHTMessage rep = (DHTMessage)
			repColl.nextResult(m_Plugin.getTimeout());
		repColl.cancel();
				
		if (rep == null) {
			
			rep = new DHTMessage();
			rep.setOpcode("REP_records");
			rep.setFrom(getRecs.getTo());
			rep.setTo(getRecs.getFrom());
			rep.setPacketID(getRecs.getPacketID());
			rep.setType(IQ.Type.ERROR);
			rep.setErrcode(504);
			rep.setErrmsg("timed out");
		}
			
		// process as normal
		m_Plugin.getDHTListener().processPacket(rep);
	}

	/**
	 * Generate DHT request to mark read a message stored
	 * on the user DHT node
	 * @param recId identifier for the record to mark read
	 * @param goMain flag to indicate we want to go to Main Menu after marking
	 */
	public void markReadOnDHT(Integer recId, boolean goMain) {

		// A null id returns before any state changes, so m_GoMainOnMark keeps its earlier value.
		if (recId == null) {
			Log.error("Null DHT record specified for marking");
			return;
		}

		VsSecrets secrets = m_Plugin.getLoginSecrets();
		VsState state = m_Plugin.getVsState();
		if (!state.isLoggedIn()) {
			Log.error("Cannot mark DHT records while not logged in!");
			showError("cannot mark DHT records", "not logged in",
				"log in first");
			return;
		}
		
		// cause GUI update after mark to return to Main Menu 
		m_GoMainOnMark = goMain;
	
		DHTListener dhtl = m_Plugin.getDHTListener();
		// use existing DHT connection if it exists
		XMPPConnection dhtConn = dhtl.getDHTConnection();
		if (dhtConn == null) {
			dhtConn = m_Plugin.openDHT();
		}
		if (dhtConn == null) {
			Log.error("Cannot mark DHT records due to no DHT connection");
			showError("cannot mark DHT records", "no DHT connection");
			return;
		}
	
		DHTMessage markRec = new DHTMessage();
		markRec.setType(IQ.Type.SET);
		markRec.setFrom(dhtConn.getUser());
		markRec.setTo(dhtConn.getHost());
		markRec.setPacketID("mark_"+state.getNextDHTid());
		markRec.setOpcode("REQ_mark_records");
	
		// Only the single given record id is marked; the recipient and secret hashes are computed
		// the same way as in queryDHTrecords.
		markRec.markRecord(recId);
	
		// set the hash of the VS number
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException nsae) {
			Log.error("Can't build SHA-1 hash",nsae);
		}
	
		md.update(secrets.getVSnumber().getBytes());
		String hashKey = StringUtils.encodeBase64(md.digest(), false);
	
		markRec.setRecipient_hash(hashKey);
		markRec.setSecret_hash(new String(secrets.getDHTMarkHash()));
	
		// register a packet filter for the reply
		PacketIDFilter pFilter =
			new PacketIDFilter(markRec.getPacketID());
		// Unlike queryDHTrecords, the reply here is handled asynchronously by the DHT listener
		// through this filter, so this method returns right after sending.
		m_Plugin.getDHTListener().addFilter(
			markRec.getPacketID(), pFilter);

		// let the listener know about the pending mark request
		dhtl.recordMarkReq(markRec);
		
		dhtConn.sendPacket(markRec);
		// remember what the last outbound request was
		state.setLastActivity(markRec);
	
		// processing is done via asynchronous listener
		// note that we do NOT set postpone state processing here             
	}

	/**
	 * Called from Swing AWT Event or other thread to request an XMPP
	 * packet response (e.g., from a stanza handler) cause a state
	 * transition.  The reason for the intermediate queue is so that
	 * sometimes-REALLY-slow synchronous UI events like console
	 * writing or dialog popup do not interfere with packet processing.
	 * @param state requested new state
	 */
	public void queueTransition(Integer state) {
	
		// Null and zero are rejected, and the comparison with 0 unboxes the Integer. Any other
		// code, including unsupported ones, is queued and later reaches doState's default branch.
		if ((state == null) || (state == 0)) {
			Log.error("Invalid state queue request");
			return;
		}
	
		try {
			// put waits while five requests are pending. If the thread is interrupted, the request
			// is dropped after logging.
			m_StateQueue.put(state);
		}
		catch (InterruptedException ie) {
			Log.error("Got interrupt queueing state transition to "+state, ie);
		}
	}

	/**
	 * Called from Swing AWT Event or other thread to simply
	 * cause a state transition not necessarily requested by
	 * an XMPP connection.  E.g., user clicked on button.
	 * Retrieves data from state queue to implement the transition.
	 */
	public synchronized void makeTransition() {

		// poll never blocks and takes one code per call, so each makeTransition should follow a
		// queueTransition; an empty queue is only logged. The synchronized modifier keeps two
		// callers from running doState on this object at once.
		Integer qHead = m_StateQueue.poll();
		if (qHead == null) {
			Log.error("Empty TabManager state transition queue");
			return;
		}
		
		doState(qHead);
	}

	/**
	 * Clear all panels to allow GC recovery of resources.
	 * Should be re-entrant for multiple cleanups.
	 */
	public void deallocatePanes() {

		// Each pane is emptied and set to null only when present, so repeated calls do nothing
		// more. The Spark tab and m_PendingTokensPane are left untouched.
		if (m_LoginPane != null) {
			m_LoginPane.removeAll();
			m_LoginPane = null;
		}

		if (m_NewSafePane != null) {
			m_NewSafePane.removeAll();
			m_NewSafePane = null;
		}

		if (m_RecoveryPane != null) {
			m_RecoveryPane.removeAll();
			m_RecoveryPane = null;
		}

		if (m_CloseSafePane != null) {
			m_CloseSafePane.removeAll();
			m_CloseSafePane = null;
		}

		if (m_HomePane != null) {
			m_HomePane.removeAll();
			m_HomePane = null;
		}

		if (m_HousekeepingPane != null) {
			m_HousekeepingPane.removeAll();
			m_HousekeepingPane = null;
		}

		if (m_UnclaimedPane != null) {
			m_UnclaimedPane.removeAll();
			m_UnclaimedPane = null;
		}

		if (m_NewReceiptPane != null) {
			m_NewReceiptPane.removeAll();
			m_NewReceiptPane = null;
		}

		if (m_MenuPane != null) {
			m_MenuPane.removeAll();
			m_MenuPane = null;
		}

		if (m_ReceiptsPane != null) {
			m_ReceiptsPane.removeAll();
			m_ReceiptsPane = null;
		}

		if (m_ConfirmPane != null) {
			m_ConfirmPane.removeAll();
			m_ConfirmPane = null;
		}

		if (m_ValidatePane != null) {
			m_ValidatePane.removeAll();
			m_ValidatePane = null;
		}

		if (m_SplitPane != null) {
			m_SplitPane.removeAll();
			m_SplitPane = null;
		}

		if (m_MergePane != null) {
			m_MergePane.removeAll();
			m_MergePane = null;
		}

		if (m_PaymentPane != null) {
			m_PaymentPane.removeAll();
			m_PaymentPane = null;
		}

		if (m_TokensPane != null) {
			m_TokensPane.removeAll();
			m_TokensPane = null;
		}

		if (m_PricesPane != null) {
			m_PricesPane.removeAll();
			m_PricesPane = null;
		}

		if (m_ExpiredPane != null) {
			m_ExpiredPane.removeAll();
			m_ExpiredPane = null;
		}

		if (m_IncomingPane != null) {
			m_IncomingPane.removeAll();
			m_IncomingPane = null;
		}
	}
	
}
