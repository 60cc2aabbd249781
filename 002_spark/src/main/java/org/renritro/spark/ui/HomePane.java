/*
 * Builds the plugin's home tab: a scrollable panel that stacks a hidden work bar, a swappable work
 * pane and a status bar, plus a voucher table and a token table, each wired to its own model.
 * Callers place an action panel with setWorkPane. The models are refreshed from the safe:
 * recordVouchers stores encrypted voucher text that rebuildVoucherList later decrypts and merges,
 * and recordTokens merges tokens and reconciles them with the spent-token cache.
 * processValidateReply either rolls back committed vouchers and tokens on an error reply, or
 * removes them and adds the new vouchers decrypted from the reply. After every voucher model
 * change, configTableColumns is run again to restore column widths, header renderers and the
 * selector editor.
 */
package org.renritro.spark.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.EncodingUtils;
import org.renritro.spark.OFSMessage;
import org.renritro.spark.SafeClient;
import org.renritro.spark.SpentTokenCache;
import org.renritro.spark.VsSecrets;
import org.renritro.spark.XMLToken;
import org.renritro.spark.XMLVoucher;

/**
 * Class to paint the main home tab.
 * The main components in order, top to bottom, are:
 *    [] the workbar
 *    [] the selected action operative panel 
 *    [] the status bar
 */
public final class HomePane extends JPanel {


	/**
	 * Report the strings used by voucher model table header tooltips.
	 */
	protected final String[] M_VoucherTooltips = 
		{ "Click here to select this voucher", 
		  "The quantity of backing asset represented by the voucher", 
		  "The equivalent value in your chosen currency",
		  "The expiration date of the voucher" };

	/**
	 * Report the strings used by token model table header tooltips.
	 */
	protected final String[] M_TokenTooltips = 
		{ "The unique serial number of your token", 
    	    "The quantity of backing asset represented by the token", 
    	    "The type of backing asset", "The Issuer where the backing assets are stored",
    	    "Whether the token bears a valid signature from the publisher" };

    


	// instance vars
	
	private SafeClient m_Plugin;      		// ptr back to currently-loaded plugin instance
	/**
	 * Built once in the constructor from the login VS number, and used only as the titled border
	 * text.
	 */
	private String m_TitlebarText;    		// VS number label for the titled border

	/**
	 * Maps each XMLVoucher to the filename it came from; rebuildVoucherList matches on that
	 * filename to reuse vouchers already loaded.
	 */
	private VoucherTableModel m_VoucherModel;	// the VoucherTableModel that feeds this Tab
	private JTable m_VoucherTable;          	// JTable that presents the VoucherTableModel

	private TokenTableModel m_TokenModel;		// the TokenTableModel that feeds this Tab
	private JTable m_TokenTable;           		// JTable that presents the TokenTableModel

	/**
	 * Holds at most one child, at index 0: setWorkPane replaces it and getWorkPane casts it back
	 * to WorkPane.
	 */
	private JPanel m_WorkPane;        	 	// the user's current choice of work to perform with vouchers or tokens
	private JPanel m_WorkBar;              		// this is a SubMenu in the task, custom menu bar 
	private JPanel m_HomePane;			// holds the work bar, work pane and status bar
	private JScrollPane m_ScrollPane;		// use a scrollpane to protect these contents

	/**
	 * Null until recordVouchers is called; rebuildVoucherList clears it when done, so a second
	 * rebuild without a new record returns early.
	 */
	private Hashtable<String,String> m_IncomingVouchers;	// incoming voucher filename / encrypted voucher pairs,
							//  fed to method rebuildVoucherList()

	private JPanel m_StatusBar;       		// will hold progress bars, etc


	/**
	 * Define certain fonts that we will be using 
	 */
	public final Font M_HeaderFont;			// Bold font for table columns
	public final Font M_TableFont;			// Regular font for table content
	public final Font M_LabelFont;			// Bold font for menu, button and panel labels
	public final Font M_DataFont;			// Regular font for panel fields
	public final Font M_DataItalFont;		// Italic font for panel fields
	public final Font M_TitleFont;			// Regular font for panel component titles
	public final Font M_DetailFont;			// Small font for minor details
	
	/**
	 * Standard color used for work panel title area backgrounds. 
	 */
	public final Color M_TitleBackgroundColor;	// Light blue, UIManager does not include it


	/**
	 * Standard constructor for a HomePane belonging to this plugin instance 
	 * @param plugin currently-running instance of this plugin
	 */
	public HomePane(SafeClient plugin) {
		// remember which plugin instance we belong to, for performing context menu ops
		m_Plugin = plugin;

		// we always use the same layout
		setLayout(new GridLayout());

		// the VS # to support a titlebar
		m_TitlebarText = "Voucher Safe Number: "
			       + m_Plugin.getLoginSecrets().getVSnumber()
			       + " ";
		// The titled border goes on this outer panel, not on m_HomePane, so it stays outside the
		// scroll pane.
		setBorder(BorderFactory.createTitledBorder(m_TitlebarText));

		// the standard dimensions, before the tables that use them
		UIManager.put("vouchTableDim",new Dimension(490, 240));

		// the model/table pairs 
		m_VoucherModel = new VoucherTableModel(new Hashtable<XMLVoucher,String>(), m_Plugin.getLoginSecrets().getVPKey(), m_Plugin);
		// The model must exist before this call, because mkNewVoucherTable sets its header and
		// wires the renderer, listener and selector to it; swapping these lines would pass a null
		// model.
		m_VoucherTable = mkNewVoucherTable();

		// Same ordering rule as the voucher pair: mkNewTokenTable wires m_TokenModel, so the model
		// is created first.
		m_TokenModel = new TokenTableModel(new ArrayList<XMLToken>(), m_Plugin);
		m_TokenTable = mkNewTokenTable();

		// font objects
		M_HeaderFont = new Font("SansSerif", Font.BOLD, 14);
		M_TableFont = new Font("SansSerif", Font.PLAIN, 13);
		M_LabelFont = new Font("SansSerif", Font.BOLD, 13);
		M_DataFont = new Font("SansSerif", Font.PLAIN, 12);
		M_DataItalFont = new Font("SansSerif", Font.ITALIC, 12);
		M_TitleFont = new Font("SansSerif", Font.PLAIN, 16);
		M_DetailFont = new Font("SansSerif", Font.PLAIN, 10);

		// we pick this standard 'ltblue' color as a good one
		M_TitleBackgroundColor = new Color(0x99ccff);
		
		// fiddle "normal" delay timers on Tooltips
		ToolTipManager ttm = ToolTipManager.sharedInstance();
		// ToolTipManager is shared across the whole application, so these timings (0.2 s before
		// showing, 60 s before hiding, 1 s reshow window) affect every tooltip, not just the table
		// headers.
		ttm.setInitialDelay(200); 
		ttm.setDismissDelay(60000); 
		ttm.setReshowDelay(1000);
	
		// here are all "normal" fixed components
		m_WorkBar = new JPanel();
		m_WorkBar.setLayout(new BoxLayout(m_WorkBar, BoxLayout.X_AXIS));
		m_WorkBar.setBorder(null);
		// Starts hidden; callers get it through getMenuBar to fill and show it.
		m_WorkBar.setVisible(false);
		m_WorkBar.setPreferredSize(new Dimension(490, 25));

		m_WorkPane = new JPanel();
		// A GridLayout with the default single cell lets the one WorkPane child fill the whole
		// area.
		m_WorkPane.setLayout(new GridLayout());

		m_StatusBar = new JPanel();
		m_StatusBar.setLayout(new BoxLayout(m_StatusBar, BoxLayout.X_AXIS));
		m_StatusBar.setPreferredSize(new Dimension(490, 20));
		m_StatusBar.setVisible(true);
		m_StatusBar.setBorder(
			BorderFactory.createLineBorder(Color.LIGHT_GRAY.darker(),1)
		);
		// Light grey background with a slightly darker one-pixel line border marks out the status
		// strip.
		m_StatusBar.setBackground(Color.LIGHT_GRAY);

		// build the panel, which depends on the instance parts
		buildHomePane();

		// centre it in the panel that supports a scroll
		m_ScrollPane = new JScrollPane(m_HomePane);
		m_ScrollPane.setBorder(null);
		// The scroll pane is the only child of this GridLayout panel, so it fills the tab.
		add(m_ScrollPane);
	}


	/**
	 * Called from the ctor, assembles the 'home' panel with all components positions
	 */
	private void buildHomePane() {

		// we assert that this will be a GridBagPanel
		GridBagLayout gbl = new GridBagLayout();
		m_HomePane = new JPanel(gbl);
		GridBagConstraints gbc = new GridBagConstraints();

		// anchor everything in the centre, with vertical shifts on either side
		gbc.weighty = 1.0;
		// REMAINDER ends the row after each component, so the five adds stack vertically in call
		// order: glue, work bar, work pane, status bar, glue.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = 5;
		gbc.anchor = GridBagConstraints.CENTER;
		// With fill NONE each panel keeps its preferred size and is centred in its cell; the glue
		// rows above and below take up spare height.
		gbc.fill = GridBagConstraints.NONE;

		// pad first row with lower glue
		m_HomePane.add(Box.createVerticalGlue(), gbc);

		// add our main panels
		m_HomePane.add(m_WorkBar, gbc);
		m_HomePane.add(m_WorkPane, gbc);
		m_HomePane.add(m_StatusBar, gbc);

		// pad last row with upper glue
		m_HomePane.add(Box.createVerticalGlue(), gbc);

		m_HomePane.setBorder(null);

		return;
	}


	/**
	 * Called from the ctor, builds, paints, wires the table that displays the vouchers in stock
	 * @return JTable the table which was created
	 */
	private JTable mkNewVoucherTable() {

		// get the current chosen valuation currency
		String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();

		// tell the model to set the equiv header
		m_VoucherModel.setEquivHeader(prefCurrency);

		// build the table, using our subclassed headers for tooltips
		JTable newTab = new JTable(m_VoucherModel) {
			// override to build our subclassed JTableHeader
			@Override
			protected JTableHeader createDefaultTableHeader() {
				return new JTableHeader(columnModel) {
					@Override
					public String getToolTipText(MouseEvent e) {
						Point ppp = e.getPoint();

						// getColumnIndexAtX gives the view position under the mouse and
						// getModelIndex maps it back to the model column, so tooltips follow
						// dragged columns; for example, if the expiration column is dragged to
						// position 0, hovering there returns index 3 and the expiration tooltip.
						int index = columnModel.getColumnIndexAtX(ppp.x);
						int realIndex = columnModel.getColumn(index).getModelIndex();

						return M_VoucherTooltips[realIndex];
					}
				};
			}

			// allow core app to set a return mode on this table editor
			//  iff return mode is != 0, check cols traps onClick()
			//  for editing, so as to toggle row selection
			@Override
			public boolean isCellEditable(int row, int col) {

				// Only column 0 is editable, and only while the model's select mode is non-zero,
				// so the VoucherSelector editor set in configTableColumns receives clicks only in
				// that mode.
				if (col == 0 && m_VoucherModel.getSelectMode() != VoucherTableModel.M_SelectNone)
					return true;

				return false;
			}
		};

		// Cell selection is switched off so clicks select whole rows, not single cells.
		newTab.setCellSelectionEnabled(false);	// we want row selection not cell selection
		newTab.setPreferredScrollableViewportSize(UIManager.getDimension("vouchTableDim"));
		newTab.setFillsViewportHeight(true);

		// register the pertinent renderers, all handled by VoucherRenderer (but check 4 selMode)
		VoucherRenderer vr = new VoucherRenderer(m_VoucherModel, m_Plugin);

		// One VoucherRenderer handles all five column classes; JTable chooses a renderer by the
		// class the model reports for each column, so a new column class needs its own
		// registration here.
		newTab.setDefaultRenderer(JCheckBox.class, vr);
		newTab.setDefaultRenderer(JRadioButton.class, vr);
		newTab.setDefaultRenderer(Float.class, vr);
		newTab.setDefaultRenderer(Double.class, vr);
		newTab.setDefaultRenderer(Date.class, vr);

		// configure widths for the table columns
		configTableColumns(newTab);

		// register a sorter so the user can click on table headers
		newTab.setAutoCreateRowSorter(true);
		// Row sorting means view row indices can differ from model indices. With
		// autoCreateColumnsFromModel, a structure change fired by the model rebuilds the
		// TableColumns and drops their widths and header renderers, which is why
		// configTableColumns runs after every model change.
		newTab.setAutoCreateColumnsFromModel(true);

		// set a reasonable row height
		newTab.setRowHeight(20);

		newTab.setIntercellSpacing(new Dimension(2,2));
		newTab.setShowGrid(true);
		// The grid lines take the table header background colour from the current look and feel.
		newTab.setGridColor(UIManager.getColor("TableHeader.background"));

		// register the table with the model for updates to the contents
		m_VoucherModel.addTableModelListener(newTab);

		return newTab;
	}


	/**
	 * Called from the ctor, builds, paints, wires the table that shows the tokens collected so far
	 * @return JTable the table which was created
	 */
	private JTable mkNewTokenTable() {

		JTable newTab  = new JTable(m_TokenModel) {
			// override to build our subclassed JTableHeader
			@Override
			protected JTableHeader createDefaultTableHeader() {
				return new JTableHeader(columnModel) {
					@Override
					public String getToolTipText(MouseEvent e) {
						Point ppp = e.getPoint();

						// Past the last column, getColumnIndexAtX returns -1 and getColumn then
						// throws ArrayIndexOutOfBoundsException; the catch turns that into null,
						// which means no tooltip.
						int index = columnModel.getColumnIndexAtX(ppp.x);
						int realIndex = 0;

						try {
							realIndex = columnModel.getColumn(index).getModelIndex();

						} catch (ArrayIndexOutOfBoundsException aioobe) {
							return null;
						}

						return M_TokenTooltips[realIndex];
					}
				};
			}
		};

		// config the token selection table
		newTab.setRowSelectionAllowed(true);
		newTab.setColumnSelectionAllowed(false);
		// Users can select a single block of adjacent rows, never scattered ones.
		newTab.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		newTab.setSelectionBackground(Color.LIGHT_GRAY);
		newTab.setSelectionForeground(Color.RED);

		// add custom renderers
		newTab.setDefaultRenderer(Boolean.class, new TokenRenderer(false));
		// Boolean and Double columns get separate TokenRenderer instances that differ only in the
		// constructor flag.
		newTab.setDefaultRenderer(Double.class, new TokenRenderer(true));

		// fill in most of the height of the screen
		newTab.setFillsViewportHeight(true);

		// all tables are sorters
		newTab.setAutoCreateRowSorter(true);
		newTab.setAutoCreateColumnsFromModel(true);
		// Columns keep their own widths instead of being squeezed to the viewport width.
		newTab.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		newTab.setShowGrid(true);
		newTab.setIntercellSpacing(new Dimension(2,2));

		// paint the model in the table
		m_TokenModel.addTableModelListener(newTab);

		return newTab;
	}


	/**
	 * Config the col widths and renderers of the voucher table, fills tab in place 
	 * @param tab - the main Voucher Table (kept in this Tab)
	 */
	public void configTableColumns(JTable tab) {

		// reusable
		ExpColRenderer ecr = new ExpColRenderer();
		// Columns are fetched by view position, and the code expects four columns in the order
		// selector, value, equivalent, expiration, matching M_VoucherTooltips; a dragged column
		// changes what each position holds.
		TableColumnModel tcm = tab.getColumnModel();
		TableColumn tc = tcm.getColumn(3);

		// exp col
		tc.setMinWidth(135);
		// A single ExpColRenderer is shared by all four header cells.
		tc.setHeaderRenderer(ecr);

		// equiv col
		tc = tcm.getColumn(2);
		tc.setMinWidth(100);
		tc.setHeaderRenderer(ecr);

		// value col
		tc = tcm.getColumn(1);
		tc.setMinWidth(80);
		tc.setHeaderRenderer(ecr);


		// voucher selector col
		tc = tcm.getColumn(0);
		// A maximum of 30 pixels keeps the selector column narrow when the table resizes.
		tc.setMaxWidth(30);
		tc.setHeaderRenderer(ecr);

		// setup the cell editor, necessary for determining the state of clicks on a row,
		//       happens if isCellEditable(ROWS, COL0) true
		VoucherSelector vs = new VoucherSelector(m_Plugin, m_VoucherModel);
		// The editor is attached to column 0 on every call, so it survives a column rebuild;
		// JTable only starts it when isCellEditable allows.
		tc.setCellEditor(vs);

		return;
	}


	/**
	 * Expose worker panel to the outside world, does NOT set in place
	 * @return the current <code>WorkPane</code>, or <code>null</code> if none is present
	 */
	public WorkPane getWorkPane() {

		// The constructor always sets m_WorkPane, so this null branch only matters if that
		// changes.
		if (m_WorkPane == null)
			return null;

		// given enclosing JPanel in place, warn if contained comp is missing
		Component comp = null;
		try {
			// An empty pane is logged and comp stays null, so the method returns null.
			comp = m_WorkPane.getComponent(0);

		} catch (ArrayIndexOutOfBoundsException aioobe) {
			Log.error("Missing WorkPane subclass in enclosing JPanel!");
		}

		// If the child is not a WorkPane, the cast throws ClassCastException.
		return (WorkPane)comp;
	}


	/**
	 * Accessor for TokenTableModel attached to this tab
	 * @return TokenTableModel reference, not a copy of
	 */
	public TokenTableModel getTokenModel() { return m_TokenModel; }


	/**
	 * Accessor for VoucherTableModel attached to this tab
	 * @return VoucherTableModel reference, not a copy of
	 */
	public VoucherTableModel getVoucherModel() { return m_VoucherModel; }


	/**
	 * Accessor for main voucher JTable, graphical rep of VoucherTableModel
	 * @return VoucherJTable
	 */
	public JTable getVoucherTable() { return m_VoucherTable; }


	/**
	 * Accessor for main token JTable, graphical rep of TokenTableModel
	 * @return TokenJTable
	 */
	public JTable getTokenTable() { return m_TokenTable; }


	/**
	 * Accessor for the tabpane WorkBar
	 * @return the JPanel that is included in the tab
	 */
	public JPanel getMenuBar() { return m_WorkBar; }


	/**
	 * Accessor for the tabpane statusbar
	 * @return the JPanel that is included in the tab
	 */
	public JPanel getStatusBar() { return m_StatusBar; }


	/**
	 * Places <code>workPane</code> at centre of work area, doesn't set unless given pane != null
	 * @param workPane WorkPane instance to place in the home display
	 */
	public void setWorkPane(WorkPane workPane) {

		if (workPane != null) {

			// prepDisplay runs before the pane is attached, so it is ready when first shown.
			workPane.prepDisplay();
	
			// removeAll keeps exactly one child at index 0, which is what getWorkPane reads.
			m_WorkPane.removeAll();
			m_WorkPane.add(workPane);
		}

		// Relayout and viewport reset run even for a null argument, refreshing whatever is already
		// shown.
		m_HomePane.revalidate();
		m_ScrollPane.setViewportView(m_HomePane);
	}


	/**
	 * Accept a parsed voucher, add it to the table
	 * @param voucher XMLVoucher instance to add
	 * @param file fname where this voucher was loaded from
	 */
	public void addVoucher(XMLVoucher voucher, String file) {

		// Null vouchers, uninitialised vouchers and missing filenames are dropped without any
		// message.
		if (voucher == null || !voucher.isInit() || file == null || file.isEmpty())
			return;

		// add the voucher to the model
		m_VoucherModel.addVoucher(voucher, file);

		// config the col widths, renderers, selector in place
		configTableColumns(m_VoucherTable);

		return;
	}


	/**
	 * Take a list of XMLVoucher instances and remove them from the voucher table
	 * @param vouchList XMLVoucher instances to remove
	 */
	public void spendVouchers(ArrayList<XMLVoucher> vouchList) {

		// Null or empty lists return before the model or columns are touched.
		if (vouchList == null || vouchList.isEmpty())
			return;

		// Removal is delegated to the model; the column setup is then restored as after any model
		// change.
		m_VoucherModel.removeVouchers(vouchList);

		configTableColumns(m_VoucherTable);
		return;
	}


	/**
	 * Record incoming vouchers for a later rebuildVoucherList()
	 * @param vouchers Hashtable of voucher filename / encrypted voucher pairs
	 */
	public void recordVouchers(Hashtable<String,String> vouchers) {
		
		// Stores the caller's table itself, not a copy, so the clear at the end of
		// rebuildVoucherList also empties the caller's table.
		m_IncomingVouchers = vouchers;
		// A null cursor makes this panel inherit its parent's cursor, ending any wait cursor set
		// here.
		setCursor(null);
	}


	/**
	 * Merge <code>tokens</code> into <code>m_TokenModel</code> 
	 * @param tokens ArrayList of xmlTokens currently on the safe
	 * @param trueCnt the # of tokens prior to parsing, if tokens.size() != trueCnt we complain about unparseable tokens
	 */
	public void recordTokens(ArrayList<XMLToken> tokens, int trueCnt) {

		// merge the newTokens into TokenModel
		m_TokenModel.mergeTokens(tokens);

		// now take all tokens that exist in our spentTokenCache and commit those in m_TokenModel (dont unselect)
		SpentTokenCache stc = m_Plugin.getTokenCache();
		String vsNo = m_Plugin.getLoginSecrets().getVSnumber();
		// Spent tokens are looked up per safe number, so other safes' entries in the cache are
		// left alone.
		ArrayList<XMLToken> tbPurged = stc.getSpentTokens(vsNo);

		// tbPurged is reused below. If tokens is non-empty, removeAll leaves only the cached spent
		// tokens that are no longer on the safe, and these are removed from the cache; for
		// example, cache {A,B,C} and safe {B,C,D} leaves {A}. An empty token list returns first
		// and leaves the cache untouched.
		m_TokenModel.commitTokens(tbPurged);

		// as a convenience, hint to the user that some tokens did not parse
		if (trueCnt > tokens.size()) {
			// For example, trueCnt 10 with 8 parsed tokens logs and shows "2 tokens"; equal counts
			// show nothing.
			Log.error((trueCnt-tokens.size()) + " tokens in safe did not parse");
			m_Plugin.getTabManager().showError(
				"warning: "
			      + (trueCnt-tokens.size())  
			      + " tokens in " 
			      + "safe would not parse"
			);
		}

		// no longer waiting
		setCursor(null);

		// with an empty list, leave the spent token cache alone
		if (tokens.isEmpty())
			return;

		// we are left with any tokens that USED to be in our Spent List but are not in 'tokens'
		tbPurged.removeAll(tokens);

		// if any tokens that user had spent are not in this list, remove them from stc
		if (stc.removeTokens(tbPurged)) 
			Log.debug("Removed " + tbPurged.size() + " tokens from SpentTokenCache which are no longer in folder");

		return;
	}


	/**
	 * REPLACEs voucher list with the recorded incoming list, update TabPane UI.
	 * Vouchers already present in the model under the same filename are kept as they are,
	 * the others are decrypted and parsed.
	 */
	public void rebuildVoucherList() {

		// Returns at once if nothing was recorded or the last recorded set has already been used.
		if (m_IncomingVouchers == null || m_IncomingVouchers.isEmpty())
			return;

		// Wait cursor and disabled menu stay on until the loop ends and are turned off before the
		// model merge.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// disable MenuPane to prevent concurrent edits of m_VoucherModel vs user executing an op
		MenuPane mp = m_Plugin.getTabManager().getMenuPane();
		mp.disableMenu();

		VsSecrets secrets = m_Plugin.getLoginSecrets();
		// Values are filenames, used below to find vouchers that are already loaded.
		Hashtable<XMLVoucher,String> existingVouchers = m_VoucherModel.getVoucherList();
		Hashtable<XMLVoucher,String> newVouchers = new Hashtable<XMLVoucher,String>();

		// a progress bar for feedback to user
		JProgressBar jpb = new JProgressBar();
		jpb.setMinimum(0);
		// Maximum equals the number of incoming entries, so the bar fills as each entry is
		// visited.
		jpb.setMaximum(m_IncomingVouchers.size());
		jpb.setString("Decoding " + m_IncomingVouchers.size() + " vouchers in safe, please wait");
		jpb.setStringPainted(true);
		jpb.setBackground(Color.LIGHT_GRAY);
		jpb.setFont(M_DataFont);
		jpb.setOpaque(true);

		// manage the status bar
		JPanel statBar = m_Plugin.getStatusBar();
		// Works on the plugin's status bar, which is cleared to show only the progress bar and
		// restored by setDefaultStatusBar afterwards.
		statBar.removeAll();
		statBar.add(jpb);
		statBar.revalidate();
		statBar.repaint();

		// scan incoming vs existing, if existing re-add it, else decrypt and parse
		String vouchFile, decVoucher;
		// vCnt counts only vouchers reused or parsed successfully; failures leave it unchanged, so
		// the index in the error logs is the success count so far, not the loop position.
		int vCnt = 0;
		Iterator<String> keys = m_IncomingVouchers.keySet().iterator();

		while (keys.hasNext()) {
			vouchFile = keys.next();
			jpb.setValue(vCnt+1);	// keep the progress bar updated

			// A filename match keeps the existing XMLVoucher without decrypting again; the inner
			// loop finds the key whose value is that filename.
			if (existingVouchers.containsValue(vouchFile)) {
				vCnt++;
				// iterate over key set re-add the identical XMLVoucher instance
				for (XMLVoucher keyVouch : existingVouchers.keySet()) {
					if (existingVouchers.get(keyVouch).equals(vouchFile)) {
						newVouchers.put(keyVouch, vouchFile);
						break;
					}
				}
				continue;
			}

			// decrypt with the safe's private key
			String encVoucher = m_IncomingVouchers.get(vouchFile);
			// Each new entry is decrypted with the safe's private key from the login secrets.
			decVoucher = EncodingUtils.getStrFromBase64PubkeyEnc(encVoucher, secrets.getPrivKey());

			// Null or empty output counts as a decryption failure and is not added to newVouchers.
			if (decVoucher == null || decVoucher.isEmpty()) {
				Log.error("Voucher index " + vCnt +" would not decode with the safe's private key!");
				continue;
			}

			// can we parse it?
			XMLVoucher vouch = null;

			try {
				// A DocumentException from parsing counts as a failure; only parsed vouchers go
				// into newVouchers.
				vouch = XMLVoucher.getVoucherRep(decVoucher);
				// apparently, so 
				vCnt++;
				newVouchers.put(vouch,vouchFile);

			} catch (DocumentException de) {
				Log.error("Voucher index " + vCnt +" would not parse! XML was: " + decVoucher);
				continue;
			}
		} // end while vouchers to process


		// hide the status/progress bar
		statBar.remove(jpb);
		// Restores the normal status bar contents once decoding has finished.
		m_Plugin.setDefaultStatusBar();

		// enable the menu
		mp.enableMenu();

		// no longer waiting
		setCursor(null);

		// update the model
		m_VoucherModel.mergeVouchers(newVouchers);

		// config the col widths, renderers, selector in place
		configTableColumns(m_VoucherTable);

		// as a convenience, hint to the user that some vouchers would not decrypt, or did not parse
		int diff = m_IncomingVouchers.size() - vCnt;

		// diff is the number of failures; for example, 12 incoming and 10 reused or parsed gives a
		// warning about 2 vouchers. The incoming table is cleared after this either way.
		if (diff > 0) {
			Log.error(diff+ " vouchers in safe did not decrypt, or parse");
			m_Plugin.getTabManager().showError(
				"warning: "
			      + diff 
			      + " vouchers in safe " 
			      + "would not decrypt or would not parse"
			);
		}

		// finished with this
		m_IncomingVouchers.clear();

		return;
	}


	/**
	 * Handle a validation reply, REPLACEs the spent vouchers with the new vouchers listed in it, 
	 * update TabPane UI.
	 * @param valRep OFSMessage instance representing a status or an error code return from a validation
	 */
	public void processValidateReply(OFSMessage valRep) {
	
		// The opcode comparison ignores case; any other message is logged and ignored.
		if (valRep == null || !valRep.getOpcode().equalsIgnoreCase("REP_validation")) {
			Log.error("processValidateReply, bad input message");
			return;
		}

		// on error, unhilight any committed vouchers
		ArrayList<XMLVoucher> vList = m_VoucherModel.getCommittedVouchers();

		// On an error reply nothing is removed: committed vouchers and tokens are uncommitted and
		// the token selection is cleared.
		if (valRep.getType() == IQ.Type.ERROR) {
			m_VoucherModel.uncommitVouchers(vList);

			// unhilight any committed tokens too
			ArrayList<XMLToken> tList = m_TokenModel.getCommittedTokens();
			m_TokenModel.uncommitTokens(tList);
			m_TokenTable.clearSelection();
			return;
		}

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// the committed vouchers are gone now
		m_VoucherModel.removeVouchers(vList);

		// Column setup is restored after the removal, as after any model change.
		configTableColumns(m_VoucherTable);

		// spend the committed tokens as well
		m_TokenModel.spendTokens(null);
		// Clears the token selection after the committed tokens are spent.
		m_TokenTable.clearSelection();

		// extract the voucher list from the reply
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		TabManager tm = m_Plugin.getTabManager();

		String err = "error processing validate/split/merge reply";
		String remedy = "log in again to update voucher/token lists";

		// The validation block is decrypted with the safe's private key; each failure below shows
		// one error with the same title and a hint to log in again.
		String decVal = EncodingUtils.getStrFromBase64PubkeyEnc(valRep.getValidation(), secrets.getPrivKey());
		
		if (decVal == null || decVal.isEmpty()) {
			Log.error("Unable to decrypt voucher validate/split/merge reply");
			setCursor(null);
			tm.showError(err, "could not decrypt validation block", remedy);
			return;
		}

		// buildElement returning null is treated as an unparseable block.
		Element valElt = EncodingUtils.buildElement(decVal);

		if (valElt == null) {
			Log.error("Unparseable <validation/>");
			setCursor(null);
			tm.showError(err, "validation block did not parse", remedy);
			return;
		}

		// shouldn't happen... but you know
		Element vListElt = valElt.element("voucherList");
		// A reply without a voucherList child stops here; the committed vouchers and tokens are
		// already removed by this point.
		if (vListElt == null) {
			Log.error("Missing <validation/> voucherList");
			setCursor(null);
			tm.showError(err, "new voucher list missing", remedy);
			return;
		}

		Iterator vIt = vListElt.elementIterator();
		Element vElt;
		String eltName, fname;
		boolean ok = true;
		XMLVoucher vouch;

		while (vIt.hasNext()) {
			vElt = (Element)vIt.next();

			// The element name is lowercased first, so any capitalisation of "voucher" is
			// accepted.
			eltName = vElt.getName().toLowerCase();

			// Any other child element sets ok to false and is skipped; the remaining children are
			// still processed.
			if (!eltName.equals("voucher")) {
				ok = false;
				Log.error("Illegal element in <voucherList/> section, " + eltName);
				continue;
			}

			// The filename attribute becomes the model value for the voucher, so a missing or
			// empty one skips it.
			fname = vElt.attributeValue("filename");

			if (fname == null || fname.isEmpty()) {
				Log.error("Empty filename attribute in <voucherList>");
				ok = false;
				continue;
			}

			// Each parsed voucher goes through addVoucher, which reruns configTableColumns for
			// each voucher and drops uninitialised vouchers without clearing ok.
			vouch = null;

			try {
				vouch = XMLVoucher.getVoucherRep(vElt);

			} catch (DocumentException de) {
				Log.error("Voucher parse error", de);
				ok = false;
				continue;
			}

			// should be safe to add
			addVoucher(vouch,fname);
			
		} // end while vouchers in response

		// All per-voucher problems are reported once, in a single error dialog, after the loop.
		setCursor(null);

		// report any parse errors
		if (!ok)
			tm.showError(err, "parse error on one or more vouchers", remedy);

		// if the publisher has a sync pending we want to explain that calmly
		if (valRep.syncPending())
			tm.showError(
				"warning: synchronization pending", 
				"the voucher validate/split/merge succeeded, but the publisher\n" 
				+ "has queued one or more operations due to a connectivity loss at the SDS.", 
				"wait a few minutes before performing further operations"
			);

		// done
		return;
	}


} // end HomePane class
