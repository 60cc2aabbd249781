/*
 * Shows the receipts held in the user's safe and lets the user view, print, copy, download and
 * delete them. The table and its model are shared with the housekeeping pane; each button action
 * reads the model's current selection or rows when it is clicked. Deletion happens in two steps:
 * sendDeleteReceipts sends a SET request whose packet ID is registered with the listener and
 * disables the buttons, then confirmReceiptDeletions, called with the confirmed file names,
 * re-enables them and removes the rows. Loading also needs two calls in order: recordReceipts
 * stores encrypted records, then rebuildReceiptList decrypts, parses and merges them and empties
 * the store.
 */
package org.renritro.spark.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.dom4j.DocumentException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.EncodingUtils;
import org.renritro.spark.SDSMessage;
import org.renritro.spark.SafeClient;
import org.renritro.spark.VsSecrets;
import org.renritro.spark.VsState;
import org.renritro.spark.XMLReceipt;

/**
 * Display and interaction methods for dealing with receipts.
 */

public final class ReceiptsPane extends WorkPane
{
	/**
	 * Obtained from the housekeeping pane rather than created here, so both panes show and change
	 * the same receipt list.
	 */
	private ReceiptTableModel m_ReceiptTableModel;
	/**
	 * Built over the shared model with an automatic row sorter, so the row order on screen can
	 * differ from the model's row order.
	 */
	private JTable m_ReceiptTable;
	
	/**
	 * Encrypted receipt records keyed by safe file name; filled by recordReceipts and emptied at
	 * the end of rebuildReceiptList.
	 */
	private Hashtable <String, String> m_IncomingReceipts;
	
	private AbstractAction m_PurgeAction;			// delete a receipt
	private AbstractAction m_XMLAction;				// extract actual XML receipt
	private AbstractAction m_PrintAction;			// print XML
	private AbstractAction m_ClipboardAction;		// copy to clipboard
	private AbstractAction m_InitDownloadAction;	// user clicked on Download
	private AbstractAction m_DoDownloadAction;		// user clicked on OK for download data
	private AbstractAction m_InitPurgeAction;		// user clicked on Purge
	private AbstractAction m_MassPurgeAction;		// user clicked on Delete Receipts
	/**
	 * Opens the save dialog and copies the chosen path into m_DownloadSaveFile for display.
	 */
	private AbstractAction m_SelectFileAction;
	
	/**
	 * XML is selected by default; the download action checks m_ModeXML per record and m_ModeCSV
	 * for the header line.
	 */
	private JRadioButton m_ModeXML;				// download format
	private JRadioButton m_ModeCSV;				// download format
	private ButtonGroup m_ModeGroup;
	private JLabel m_ModeLabel;
	
	/**
	 * Overwritten from the model's selection each time delete, Show XML or Print runs, and reset
	 * to null by prepDisplay.
	 */
	private XMLReceipt m_SelectedReceipt;
	/**
	 * Text area of the most recently opened XML popup; Print and Copy read this field, so both
	 * show an error until Show XML has run at least once.
	 */
	private JTextArea m_XML;
	
	/**
	 * The same three buttons and their group sit in both the download and purge popups, so a type
	 * chosen in one popup is still selected in the other. Outgoing is the default.
	 */
	private JRadioButton m_TypeIncoming;	// download receipt type
	private JRadioButton m_TypeOutgoing;	// download receipt type
	private JRadioButton m_TypeBoth;		// download receipt type
	private JLabel m_TypeLabel;
	private ButtonGroup m_TypeGroup;
	
	/**
	 * Display only: the download reads its target from m_SaveFilePicker, not from this label's
	 * text.
	 */
	private JLabel m_DownloadSaveFile;
	private JFileChooser m_SaveFilePicker;
	private JLabel m_SaveFileLabel;
	/**
	 * Each Download or Purge click builds a new frame and stores it here; Browse, Cancel and the
	 * download and purge actions all act on the frame this field holds at that moment.
	 */
	private JFrame m_PopDownload;
	private JFrame m_PopPurge;
	
	//--------------------------------------------------------------
	// Column headings for heading row
	//--------------------------------------------------------------
	protected final String [] M_ReceiptToolTips={
		"Click here to select this receipt",
		"Type of receipt",
		"Counterparty voucher safe",
		"The value in voucher units",
		"Date/time receipt was issued"
		};	
	
	/**
	 * Constructor - sets up the receipt table and the download/purge widgets
	 * @param home Reference to home panel for coordinating menu activity
	 */
	public ReceiptsPane (SafeClient plugin, HomePane home)
	{
		// Must run first: m_ParentHome, m_Plugin and the other panels used below are inherited and
		// set up by the superclass.
		super (plugin, home);
		// Has to be set before the next line, because mkNewReceiptTable and configTableColumns
		// build the table and its renderer and editor on this model.
		m_ReceiptTableModel = plugin.getTabManager().getHousekeepingPane().getReceiptModel();
		m_ReceiptTable = mkNewReceiptTable();
		
		m_IncomingReceipts = new Hashtable<String, String>();
		
		String usrTxt = "An incoming receipt is from someone you paid.  An outgoing receipt was issued " +
			"to someone who paid you.<br/><br/>Click \"Show XML\" to see the raw signed receipt message. " +
			" This XML message can be used to prove to a third party that a payment has been made." +
			" The signature can be verified at https://vouchers.example/validate.cfm";
		// Inherited field holding the help text for this screen; the <br/> tags mean it is shown
		// as HTML markup.
		m_UserInstructs = usrTxt;
		
		
		// Widgets for the "download receipts" popup
		//------------------------------------------
		m_DownloadSaveFile = new JLabel();
		m_DownloadSaveFile.setFont(m_ParentHome.M_DataFont);
		m_DownloadSaveFile.setForeground(UIManager.getColor("standardGray"));
		m_DownloadSaveFile.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		m_DownloadSaveFile.setToolTipText("path to selected save file");
		m_SaveFilePicker = new JFileChooser ();
		m_SaveFilePicker.setMultiSelectionEnabled(false);
		m_SaveFileLabel = new JLabel("Save download to:");
		m_SaveFileLabel.setFont(m_ParentHome.M_DataFont);
		m_SaveFileLabel.setForeground(UIManager.getColor("standardGray"));
		m_SaveFileLabel.setHorizontalAlignment( SwingConstants.LEFT );
		
		m_SelectFileAction = new AbstractAction ("Browse")
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// Parented to the home pane so the dialog opens over it.
				int rC = m_SaveFilePicker.showSaveDialog(m_ParentHome);
				if (rC==JFileChooser.APPROVE_OPTION)
				{
					File saveFile = m_SaveFilePicker.getSelectedFile();
					try
					{
						// On IOException the label keeps its old text, but the picker still holds
						// the selected file, which is what the download uses.
						m_DownloadSaveFile.setText(saveFile.getCanonicalPath());
					}
					catch (IOException ioe)
					{
						// do nothing
					}
				}
				else
					m_DownloadSaveFile.setText("");
				
				// Runs on both branches, so the download popup returns to the front after the
				// dialog closes whether or not a file was chosen.
				m_PopDownload.toFront();	// or it will hide behind JFileChooser dialog
			}
			};
			
			
			// Formatting options for downloaded receipt data
			//    - determines if receipt data is saved in XML or CSV
			//------------------------------------------------------
			m_ModeXML = new JRadioButton ("XML Format",true);
			m_ModeXML.setToolTipText("actual XML representation, digitally signed");
			m_ModeCSV = new JRadioButton ("CSV Format",false);
			m_ModeCSV.setToolTipText("comma separated values");
			m_ModeGroup = new ButtonGroup();
			m_ModeGroup.add(m_ModeXML);
			m_ModeGroup.add(m_ModeCSV);
			m_ModeLabel = new JLabel("Data Save Mode:");
			m_ModeLabel.setFont(m_ParentHome.M_DataFont);
			m_ModeLabel.setForeground(UIManager.getColor("standardGray"));
			m_ModeLabel.setHorizontalAlignment( SwingConstants.LEFT );
			
			// Only save incoming, outgoing or both values for receipts 
			//---------------------------------------------------------
			m_TypeIncoming = new JRadioButton ("From others",false);
			m_TypeIncoming.setToolTipText("Incoming receipts");
			m_TypeOutgoing = new JRadioButton ("Issued to others",true);
			m_TypeOutgoing.setToolTipText("Outgoing receipts");
			m_TypeBoth = new JRadioButton ("Both",false);
			m_TypeBoth.setToolTipText("All receipts");
			m_TypeGroup = new ButtonGroup();
			m_TypeGroup.add(m_TypeIncoming);
			m_TypeGroup.add(m_TypeOutgoing);
			m_TypeGroup.add(m_TypeBoth);
			m_TypeLabel = new JLabel("Specify Receipt Type:");
			m_TypeLabel.setFont(m_ParentHome.M_DataFont);
			m_TypeLabel.setForeground(UIManager.getColor("standardGray"));
			m_TypeLabel.setHorizontalAlignment( SwingConstants.LEFT );
			
			// The actions are only read when prepDisplay runs or a button is pressed, so all eight
			// must exist before prepDisplay. Their order among themselves does not matter because
			// the popups look up m_PrintAction, m_ClipboardAction, m_DoDownloadAction and
			// m_MassPurgeAction only when clicked.
			setPurgeAction();
			setXMLAction();
			setPrintAction();
			setClipboardAction();
			setDoDownloadAction();
			setInitDownloadAction();
			setMassPurgeAction();
			setInitPurgeAction();
			
			// Inherited heading panel laid out as one row of three equal cells.
			m_HeadingPane.setLayout(new GridLayout(1,3));
	}
	
	/**
	 * Build JTable with data
	 * @return the receipt table
	 */
	private JTable mkNewReceiptTable()
	{
		// Anonymous JTable subclass that adds per-column header tooltips and restricts editing to
		// the selector column.
		JTable newTab = new JTable (m_ReceiptTableModel)
		{
			protected JTableHeader createDefaultTableHeader()
			{
				return new JTableHeader(columnModel)
				{
					public String getToolTipText(MouseEvent me) 
					{
						String tip = null;
						Point ppp = me.getPoint();
						// The mouse x gives a view column index; getModelIndex maps it back to the
						// model, so tooltips stay with their column after the user drags columns
						// around. Example: if the timestamp column is dragged to the far left,
						// hovering there gives view 0, model 4, and the tip "Date/time receipt was
						// issued".
						int index = columnModel.getColumnIndexAtX(ppp.x);
						int realIndex = columnModel.getColumn(index).getModelIndex();
						return M_ReceiptToolTips[realIndex];
					}
				};
			}
			
			// This is to make sure the "Select" column is always editable
			public boolean isCellEditable(int row,int col)
			{
				// Only column 0 can be edited, which is what lets the ReceiptSelector editor
				// installed in configTableColumns receive clicks; all other cells are read-only.
				if (col==0) return true;
				else return false;
			}
		}; 
		newTab.setCellSelectionEnabled(false);
		newTab.setPreferredScrollableViewportSize (UIManager.getDimension("vouchTableDim"));
		newTab.setFillsViewportHeight(true);
		ReceiptRenderer rr = new ReceiptRenderer(m_ReceiptTableModel, m_Plugin);
		// A single renderer serves the four column classes; it is only used where the model's
		// getColumnClass reports one of these types.
		newTab.setDefaultRenderer(JRadioButton.class, rr);
		newTab.setDefaultRenderer(String.class, rr);
		newTab.setDefaultRenderer(Double.class, rr);
		newTab.setDefaultRenderer(Date.class, rr);
		// configTableColumns fetches columns 0 to 4 by index, so the model must report at least
		// five columns by now. At this point view order still equals model order.
		configTableColumns(newTab);
		// Clicking a header re-sorts the view only; this is why the download loop converts view
		// rows back to model rows.
		newTab.setAutoCreateRowSorter (true);
		newTab.setAutoCreateColumnsFromModel(true);
		newTab.setRowHeight(20);
		
		// Cosmetic stuff
		//---------------
		newTab.setIntercellSpacing (new Dimension(2,2));
		newTab.setShowGrid(true);
		newTab.setGridColor(UIManager.getColor("TableHeader.background"));
		
		m_ReceiptTableModel.addTableModelListener (newTab);
		
		return newTab;
	}

	/**
	 * Button routine: deletes selected receipt
	 *  Table must contain exactly one row selected/highlighted
	 */
	private void setPurgeAction ()
	{
		m_PurgeAction = new AbstractAction ("Delete selected")
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// Selection comes from the model's selector column rather than from JTable row
				// selection, which is switched off for cells.
				m_SelectedReceipt = m_ReceiptTableModel.getSelectedReceipt();
				if (m_SelectedReceipt==null)
				{
					showError("cannot delete receipt","none selected",
							"select a receipt to be deleted");
					return;
				}

				TabManager tm = m_Plugin.getTabManager();
				String confTxt = "Are you sure you want to delete this receipt?\n" +
					"If you delete a receipt it can't be undone, it's gone forever.";
				int conf = 
						JOptionPane.showConfirmDialog(tm.getReceiptsPane(), 
								confTxt, "Confirm Deletion", 
								JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (conf==JOptionPane.OK_OPTION)
				{
					ArrayList<String> delFiles = new ArrayList<String>(1);
					// The model maps each receipt to the safe file that stores it; that file name,
					// not the receipt, is what is sent for deletion.
					Hashtable<XMLReceipt,String> allReceipts = m_ReceiptTableModel.getReceiptList();
					String file = allReceipts.get(m_SelectedReceipt);
					// With no file name there is nothing to send, so the error is logged with the
					// receipt XML and nothing else happens.
					if (file==null || file.isEmpty())
					{
						Log.error("filename not found for receipt: " + m_SelectedReceipt.toXML());
						showError("cannot delete receipt","filename not found");
						return;
					}
					delFiles.add(file);
					// Nothing is removed locally here: the row only disappears once
					// confirmReceiptDeletions is called with the confirmed file names.
					sendDeleteReceipts(delFiles);
				}
			}
		};
	}
	
	/**
	 * Button routine: shows actual XML receipt
	 *  Table must contain exactly one row selected/highlighted
	 */
	private void setXMLAction ()
	{
		m_XMLAction = new AbstractAction ("Show XML")
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				m_SelectedReceipt = m_ReceiptTableModel.getSelectedReceipt();
				if (m_SelectedReceipt==null)
				{
					showError("cannot show receipt XML","none selected",
							"select a single receipt to display");
					return;
				}

				// A new frame is built on every click and destroyed on close; the title shows the
				// receipt's payee.
				JFrame popup = new JFrame ("XML Receipt from " + m_SelectedReceipt.getPayee());
				popup.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				
				// A 10-row, 40-column text area holding the receipt's XML; storing it in m_XML is
				// what gives the Print and Copy buttons their text.
				m_XML = new JTextArea (m_SelectedReceipt.toXML(), 10, 40);
				m_XML.setEditable(false);
				m_XML.setLineWrap(true);
				m_XML.setWrapStyleWord(false);
				m_XML.setFont(m_ParentHome.M_DataFont);
				
				popup.add(m_XML, BorderLayout.CENTER);
				popup.setSize(new Dimension(400,300));
				popup.setLocationRelativeTo(m_ParentHome);
				m_Plugin.registerPopup(popup);
				
				JPanel buttonPane = new JPanel ();
				buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
				buttonPane.setOpaque(true);
				buttonPane.add(javax.swing.Box.createHorizontalStrut(30));
				
				// Print and Copy use the pane's single shared action objects, which read m_XML and
				// the model's selection when pressed.
				JButton printButton = new JButton (m_PrintAction);
				printButton.setToolTipText("Click here to print this receipt XML");
				printButton.setFont(m_Plugin.M_ButtonFont);
				buttonPane.add(printButton);
				buttonPane.add(javax.swing.Box.createHorizontalStrut(140));
				
				JButton copyButton = new JButton (m_ClipboardAction);
				copyButton.setToolTipText("Click here to copy XML text to the clipboard");
				copyButton.setFont(m_Plugin.M_ButtonFont);
				buttonPane.add(copyButton);
				
				popup.add(buttonPane, BorderLayout.SOUTH);
				popup.setVisible(true);
			}
		};
	}

	/**
	 * Button routine: prints actual XML receipt
	 * Requires a selected receipt and its XML text
	 */
	private void setPrintAction ()
	{
		m_PrintAction = new AbstractAction ("Print")
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// Reads the model's selection again: the page header takes its payee from it,
				// while the printed body is m_XML's text.
				m_SelectedReceipt = m_ReceiptTableModel.getSelectedReceipt();
				if (m_XML==null || m_SelectedReceipt==null)
				{
					showError("cannot print receipt","none selected",
							"please select a receipt");
					return;
				}
				
				MessageFormat head = new MessageFormat ("Receipt from " + 
						m_SelectedReceipt.getPayee());
				// Starts true, so the error is only shown after a false return from print or an
				// exception; the default message covers the false return that comes from
				// cancelling the print dialog.
				boolean printed = true;
				String err = "printing canceled";
				try
				{
					// Arguments: page header from the payee, footer with the page number in {0},
					// show the print dialog, default print service, no attributes, and no
					// interactive progress dialog, so printing runs on the calling thread.
					printed = m_XML.print(head, new MessageFormat("Page - {0}"), 
							true, null, null, false);	// non-interactive printing
				}
				catch (PrinterException pe)
				{
					Log.error("error printing receipt XML",pe);
					printed = false;
					err = pe.getMessage();
				}
				catch (SecurityException se)
				{
					Log.error("error printing receipt XML",se);
					printed = false;
					err = se.getMessage();
				}
				if (!printed)
					showError("unable to print receipt",err);
			}
		};
	}
	
	/**
	 * Button routine: copies actual XML receipt to clipboard
	 */
	private void setClipboardAction ()
	{
		m_ClipboardAction = new AbstractAction ("Copy to clipboard")
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				if (m_XML==null)
				{
					showError("cannot copy receipt to clipboard","none selected",
							"please select a receipt");
					return;
				}
				
				// Copies the whole text area; StringSelection also implements ClipboardOwner, so
				// it is passed as both the contents and the owner.
				StringSelection ss = new StringSelection (m_XML.getText());
				Toolkit tk = Toolkit.getDefaultToolkit();
				Clipboard sysClip = null;
				sysClip = tk.getSystemClipboard();
				sysClip.setContents(ss, ss);
			}
		};
	}
	
	/**
	 * Sets up popup for receipt data download parameters
	 */
	private void setInitDownloadAction ()
	{
		m_InitDownloadAction = new AbstractAction ("Download")
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// A fresh frame per click; the shared type, mode and save-file widgets are placed
				// into it below.
				m_PopDownload = new JFrame ("Download Receipt Data");
				m_PopDownload.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				m_PopDownload.setSize(new Dimension(350,300));
				m_PopDownload.setLocationRelativeTo(m_ParentHome);
				m_Plugin.registerPopup(m_PopDownload);
				JPanel popPane = new JPanel ();
				popPane.setLayout(new BoxLayout(popPane, BoxLayout.Y_AXIS));
				popPane.add(javax.swing.Box.createVerticalStrut(20));
				JPanel labPane = new JPanel ();
				labPane.setLayout(new BoxLayout(labPane, BoxLayout.X_AXIS));
				// A Swing component has only one parent, so adding these shared labels and radio
				// buttons here moves them out of the purge popup if that popup is open.
				labPane.add(m_TypeLabel);
				labPane.add(javax.swing.Box.createHorizontalStrut(175));
				popPane.add(labPane);
				popPane.add(javax.swing.Box.createVerticalStrut(5));
				
				JPanel typePane = new JPanel ();
				typePane.setLayout(new BoxLayout(typePane, BoxLayout.X_AXIS));
				typePane.setOpaque(true);
				typePane.add(m_TypeIncoming);
				typePane.add(javax.swing.Box.createHorizontalStrut(20));
				typePane.add(m_TypeOutgoing);
				typePane.add(javax.swing.Box.createHorizontalStrut(20));
				typePane.add(m_TypeBoth);
				popPane.add(typePane);
				popPane.add(javax.swing.Box.createVerticalStrut(20));
				JPanel labPane1 = new JPanel ();
				labPane1.setLayout(new BoxLayout(labPane1, BoxLayout.X_AXIS));
				labPane1.add(m_ModeLabel);
				labPane1.add(javax.swing.Box.createHorizontalStrut(100));
				popPane.add(labPane1);
				popPane.add(javax.swing.Box.createVerticalStrut(5));
				
				JPanel modePane = new JPanel ();
				modePane.setLayout(new BoxLayout(modePane, BoxLayout.X_AXIS));
				modePane.setOpaque(true);
				modePane.add(m_ModeXML);
				modePane.add(javax.swing.Box.createHorizontalStrut(20));
				modePane.add(m_ModeCSV);
				popPane.add(modePane);
				popPane.add(javax.swing.Box.createVerticalStrut(20));
				
				JPanel labPane2 = new JPanel ();
				labPane2.setLayout(new BoxLayout(labPane2, BoxLayout.X_AXIS));
				labPane2.add(m_SaveFileLabel);
				labPane2.add(javax.swing.Box.createHorizontalStrut(170));
				popPane.add(labPane2);
				popPane.add(javax.swing.Box.createVerticalStrut(5));
				JPanel savePane = new JPanel ();
				savePane.setLayout(new BoxLayout(savePane, BoxLayout.X_AXIS));
				savePane.setOpaque(true);
				// Shows the path the Browse action last wrote, or an empty string after a
				// cancelled Browse.
				savePane.add(m_DownloadSaveFile);
				savePane.add(javax.swing.Box.createHorizontalStrut(20));
				JButton browse = new JButton (m_SelectFileAction);
				browse.setFont(m_Plugin.M_ButtonFont);
				browse.setToolTipText("Click here to select a save file");
				savePane.add(browse);
				popPane.add(savePane);
				popPane.add(javax.swing.Box.createVerticalStrut(20));
				
				JPanel buttonPane = new JPanel ();
				buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
				AbstractAction cancelAction = new AbstractAction ("Cancel")
				{
					public void actionPerformed(ActionEvent ae)
					{
						// Deregisters from the plugin before disposing the frame, the same order
						// the download and purge actions use.
						m_Plugin.deregisterPopup(m_PopDownload);
						m_PopDownload.dispose();
					}
				};
				JButton cancel = new JButton (cancelAction);
				cancel.setFont(m_Plugin.M_ButtonFont);
				buttonPane.add(cancel); buttonPane.add(javax.swing.Box.createHorizontalStrut(55));
				
				// m_DoDownloadAction is read at click time, so it only has to exist before the
				// first click on Download.
				JButton download = new JButton (m_DoDownloadAction);
				download.setToolTipText("Click here to download and save receipt data");
				download.setFont(m_Plugin.M_ButtonFont);
				buttonPane.add(download);
				popPane.add(buttonPane);
				popPane.add(javax.swing.Box.createVerticalStrut(20));
				m_PopDownload.add(popPane);
				
				m_PopDownload.setVisible(true);
			}
		};
	}
	
	/**
	 * Sets up popup for receipt purges parameters
	 */
	private void setInitPurgeAction ()
	{
		m_InitPurgeAction = new AbstractAction ("Purge")
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// Rebuilt on every Purge click and stored for the mass purge action, which closes
				// it.
				m_PopPurge = new JFrame ("Purge Receipt Data");
				m_PopPurge.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				m_PopPurge.setSize(new Dimension(350,150));
				m_PopPurge.setLocationRelativeTo(m_ParentHome);
				m_Plugin.registerPopup(m_PopPurge);
				JPanel popPane = new JPanel ();
				popPane.setLayout(new BoxLayout(popPane, BoxLayout.Y_AXIS));
				
				popPane.add(javax.swing.Box.createVerticalStrut(20));
				JPanel labPane = new JPanel ();
				labPane.setLayout(new BoxLayout(labPane, BoxLayout.X_AXIS));
				// The same shared label and type buttons as the download popup, so the type last
				// chosen there is preselected here.
				labPane.add(m_TypeLabel);
				labPane.add(javax.swing.Box.createHorizontalStrut(175));
				popPane.add(labPane);
				popPane.add(javax.swing.Box.createVerticalStrut(5));
				
				JPanel typePane = new JPanel ();
				typePane.setLayout(new BoxLayout(typePane, BoxLayout.X_AXIS));
				typePane.setOpaque(true);
				typePane.add(m_TypeIncoming);
				typePane.add(javax.swing.Box.createHorizontalStrut(20));
				typePane.add(m_TypeOutgoing);
				typePane.add(javax.swing.Box.createHorizontalStrut(20));
				typePane.add(m_TypeBoth);
				popPane.add(typePane);
				popPane.add(javax.swing.Box.createVerticalStrut(20));
				
				// Purge button wired to m_MassPurgeAction, which reads the type buttons when
				// clicked.
				JButton purge = new JButton (m_MassPurgeAction);
				purge.setToolTipText("Click here to purge receipt data");
				purge.setFont(m_Plugin.M_ButtonFont);
				
				JPanel buttonPane = new JPanel ();
				buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
				AbstractAction cancelAction = new AbstractAction ("Cancel")
				{
					public void actionPerformed(ActionEvent ae)
					{
						m_Plugin.deregisterPopup(m_PopPurge);
						m_PopPurge.dispose();
					}
				};
				JButton cancel = new JButton (cancelAction);
				cancel.setFont(m_Plugin.M_ButtonFont);
				buttonPane.add(cancel); buttonPane.add(javax.swing.Box.createHorizontalStrut(55));
				buttonPane.add(purge);
				popPane.add(buttonPane);
				
				popPane.add(javax.swing.Box.createVerticalStrut(20));
				m_PopPurge.add(popPane);
				m_PopPurge.setVisible(true);
			}
		};
	}
	
	/**
	 * Actually downloads receipt data to indicated file:  if save mode is XML, produces
	 * one long dump of all raw XML messages;  if CSV mode, outputs comma-separated flat files
	 * meant to be viewed, say, in a spreadsheet.
	 */
	private void setDoDownloadAction ()
	{
		m_DoDownloadAction = new AbstractAction ("Download")
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// Show no data, show no mercy!
				//-----------------------------
				int numReceipts = m_ReceiptTableModel.getRowCount();
				// With no rows there is nothing to write: the popup is deregistered and no file is
				// created.
				if (numReceipts==0)
				{
					showError("cannot download receipt data","no receipts exist");
					m_Plugin.deregisterPopup(m_PopDownload);
					return;
				}	
				
				// Taken from the picker, not the label; it is null until the user has picked or
				// typed a file in the Browse dialog.
				File saveFile = m_SaveFilePicker.getSelectedFile();
				if (saveFile==null)
				{
					showError("cannot download receipt data","no file selected","please select a save file");
					// Keeps the popup usable after the error message so the user can press Browse.
					m_PopDownload.toFront();	// or it will hide behind JFileChooser dialog
					return;
				}
				
				// Create new file for saving data
				//--------------------------------
				if (saveFile.exists())
					saveFile.delete();
				// Any existing file was deleted just above, so a download replaces the file rather
				// than appending to it. fw starts null so the finally block can tell whether the
				// writer was ever opened.
				FileWriter fw = null;
				try
				{
					saveFile.createNewFile();
					fw = new FileWriter (saveFile);
					
					// Output header line for CSV file
					//--------------------------------
					String hd = "amount,units,asset,payerVS,payeeVS,voucher serial," +
						"timestamp,\"baggagefield:value\"\n";
					// The eight-column header goes out only in CSV mode; XML mode writes the
					// receipts with no header line.
					if (m_ModeCSV.isSelected())
						fw.write(hd,0,hd.length());
					
					// Build each receipt record
					//--------------------------
					VsSecrets sekrits = m_Plugin.getLoginSecrets();
					// iii walks the rows in view order, so the file follows whatever sort the user
					// applied to the table.
					for (int iii=0; iii < numReceipts; iii++)
					{
						// Maps a view row to the model row. Example: with the table sorted by
						// newest date first, view row 0 may be model row 7, so model row 7's
						// receipt is written first.
						int row = m_ReceiptTable.convertRowIndexToModel(iii);
						XMLReceipt rct = m_ReceiptTableModel.getReceiptAtRow(row);
						// Rows with no receipt are skipped and add nothing to the file.
						if (rct==null)
							continue;
						
						// A receipt whose payee is the user's own voucher safe number is outgoing
						// (someone paid the user); any other payee makes it incoming. Example: own
						// number A and payee B gives incoming.
						boolean incoming = !(rct.getPayee().equals(sekrits.getVSnumber()));
						
						// If this isn't of the selected type, skip it
						//--------------------------------------------
						if (!m_TypeBoth.isSelected())
						{
							// With Both selected every receipt is written; otherwise Incoming
							// drops outgoing receipts and Outgoing drops incoming ones.
							if (m_TypeIncoming.isSelected() && !incoming)
								continue;
							if (m_TypeOutgoing.isSelected() && incoming)
								continue;
						}
						
						// Write this receipt as XML or CSV
						//---------------------------------
						String line = null;
						// Each receipt takes exactly one line: its raw XML in XML mode, otherwise
						// its CSV form.
						if (m_ModeXML.isSelected())
							line = rct.toXML() + "\n";
						else
							line = rct.emitAsCSV() + "\n";
						fw.write(line,0,line.length());
					}
					fw.flush();
					fw.close();
				}
				catch (FileNotFoundException fnfe)
				{
					// FileNotFoundException is a subclass of IOException and is caught first so it
					// gets its own message. The return still runs the finally block, which closes
					// the popup.
					showError("cannot download receipt data",
							"could not open indicated save file, " + saveFile.getName(),
							"check directory permissions");
					return;
				}
				catch (IOException ioe)
				{
					// Any other write error is logged with the exception and the file name; what
					// was written before the failure stays in the file.
					Log.error("Could not write downloaded receipt data to " + saveFile.getName(),ioe);
					showError("cannot download receipt data","error writing to save file",
							"check file and directory permissions");
					return;
				}
				finally
				{
					// released also when a write failed
					try { if (fw != null) fw.close(); } catch (IOException ioe) { }
					// Every path past the file checks runs this, so once writing has started the
					// popup is deregistered and disposed whether it succeeded or failed.
					m_Plugin.deregisterPopup(m_PopDownload);
					m_PopDownload.dispose();
				}
			}
		};
	}
	
	/**
	 * Deletes all receipts of the selected type (incoming, outgoing or both)
	 * from this safe, after the user confirms.
	 */
	private void setMassPurgeAction ()
	{
		m_MassPurgeAction = new AbstractAction ("Delete Receipts")
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// Show no data, show no mercy!
				//-----------------------------
				int numReceipts = m_ReceiptTableModel.getRowCount();
				// Same empty-model guard as the download action; the purge popup is deregistered.
				if (numReceipts==0)
				{
					showError("cannot purge receipt data","no receipts exist");
					m_Plugin.deregisterPopup(m_PopPurge);
					return;
				}	
				
				// traipse amongst the receipts and identify what types we want to delete
				//-----------------------------------------------------------------------
				VsSecrets sekrits = m_Plugin.getLoginSecrets();
				// Sized for the worst case, in which every row matches the chosen type.
				ArrayList <XMLReceipt> delReceipts = new ArrayList<XMLReceipt> (numReceipts);
				for (int iii=0; iii < numReceipts; iii++)
				{
					// Unlike the download loop, this reads model rows directly: every row is
					// checked, so the view's order does not matter here.
					XMLReceipt rct = m_ReceiptTableModel.getReceiptAtRow(iii);
					if (rct==null)
						continue;
					
					// Same direction rule as the download: payee equal to the user's own number
					// means outgoing.
					boolean incoming = !(rct.getPayee().equals(sekrits.getVSnumber()));
					
					if (!m_TypeBoth.isSelected())
					{
						if (m_TypeIncoming.isSelected() && !incoming)
							continue;
						if (m_TypeOutgoing.isSelected() && incoming)
							continue;
					}
					delReceipts.add(rct);
				}
				// The popup is left open and brought to the front so the user can change the type
				// and try again.
				if (delReceipts.isEmpty())
				{
					showError("cannot purge receipt data","no receipts match selection criteria",
							"check incoming/outgoing setting");
					m_PopPurge.toFront();	// so that user can continue to play
					return;
				}
				
				// Verify that the user really, really wants to do this
				//-----------------------------------------------------
				TabManager tm = m_Plugin.getTabManager();
				// Shows the count, for example "delete these 3 receipts".
				String confTxt = "Are you sure you want to delete these " + delReceipts.size() + " receipts?\n" +
					"If you delete receipts it can't be undone, they're gone forever.";
				int conf = 
						JOptionPane.showConfirmDialog(tm.getReceiptsPane(), 
								confTxt, "Confirm Deletion", 
								JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (conf==JOptionPane.OK_OPTION)
				{
					// Get names of local files to be deleted so that they no longer appear
					//	-- no need to remove from tab model, will be done when deletion confirmed
					//---------------------------------------------------------------------
					ArrayList<String> delFiles = new ArrayList<String>(delReceipts.size());
					Hashtable<XMLReceipt,String> allReceipts = m_ReceiptTableModel.getReceiptList();
					for (XMLReceipt delRct : delReceipts)
					{
						// Receipts with no file name are logged and left out while the rest are
						// still sent; if none have a name, sendDeleteReceipts gets an empty list
						// and only logs.
						String file = allReceipts.get(delRct);
						if (file!=null && !file.isEmpty())
							delFiles.add(file);
						else
							Log.error("filename not found for receipt: " + delRct.toXML());
					}
					sendDeleteReceipts(delFiles);
				}
				// Runs whether the user confirmed or cancelled, so the purge popup always closes
				// after the confirmation question.
				m_Plugin.deregisterPopup(m_PopPurge);
				m_PopPurge.dispose();
			}
		};
	}
	
	/**
	 * Sets column widths and the header renderer by column index, from timestamp (4) down to the
	 * selector (0), and installs the ReceiptSelector editor on column 0, which the table's
	 * isCellEditable override keeps editable.
	 */
	private void configTableColumns (JTable tab)
	{
		ReceiptHeaderRenderer rhr = new ReceiptHeaderRenderer();
		
		TableColumnModel tcm = tab.getColumnModel();
		TableColumn tc = tcm.getColumn(4);
		tc.setMinWidth(135);	// timestamp
		tc.setHeaderRenderer(rhr);
		tc = tcm.getColumn(3);
		tc.setMinWidth(80);	// units
		tc.setHeaderRenderer(rhr);
		tc = tcm.getColumn(2);	// counterparty
		tc.setMinWidth(85);
		tc.setHeaderRenderer(rhr);
		tc = tcm.getColumn(1);	// receipt type
		tc.setMaxWidth(45);
		tc.setHeaderRenderer(rhr);
		
		tc = tcm.getColumn(0);	// retrieve receipt 
		tc.setMaxWidth(30);
		tc.setHeaderRenderer(rhr);
		ReceiptSelector rs = new ReceiptSelector(m_Plugin,m_ReceiptTableModel);
		tc.setCellEditor(rs);
	}
	
	/**
	 * Stores encrypted receipt records for later decoding by
	 * rebuildReceiptList.
	 * @param receipts Hashtable of encoded receipts, keyed to safefile names
	 */
	public void recordReceipts (Hashtable<String,String> receipts)
	{
		// A null or empty map is ignored, leaving any earlier records and the cursor as they were.
		if (receipts==null || receipts.isEmpty())
			return;
		// Clears first so the store holds only this batch; the mappings are copied, so later
		// changes to the caller's map do not reach this field.
		m_IncomingReceipts.clear();
		m_IncomingReceipts.putAll(receipts);
		// Puts back the default cursor; rebuildReceiptList sets the wait cursor again if there is
		// work to do.
		m_ParentHome.setCursor(null);
	}
	
	/**
	 * For each recorded receipt not already in the model list, decrypt it,
	 * make an XMLReceipt object and merge the new receipts into the model.
	 */
	public void rebuildReceiptList ()
	{
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		// Receipts already in the model are matched by file name (the map's values), so records
		// already loaded are not decrypted a second time.
		Hashtable <XMLReceipt,String> existingReceipts = m_ReceiptTableModel.getReceiptList();
		
		// Sort these receipt strings into a new Hashtable
		//------------------------------------------------
		Hashtable <XMLReceipt, String> newReceipts = new Hashtable <XMLReceipt, String> ();
		// Progress runs from 0 to the number of stored records and is shown in place of the normal
		// status bar.
		JProgressBar decodeProg = new JProgressBar ();
		decodeProg.setString("Decoding " + m_IncomingReceipts.size() + 
				" receipt records in safe, please wait");
		decodeProg.setStringPainted(true);
		decodeProg.setMinimum(0);
		decodeProg.setMaximum(m_IncomingReceipts.size());
		decodeProg.setOpaque(true);
		decodeProg.setBackground(Color.LIGHT_GRAY);
		decodeProg.setFont(m_ParentHome.M_DataFont);
		MenuPane mp = m_Plugin.getTabManager().getMenuPane();
		// The status bar swap, wait cursor and menu lock only happen when there are records; the
		// restore further down uses the same test, so the two always pair up.
		if (!m_IncomingReceipts.isEmpty())
		{
			m_ParentHome.setCursor(M_WaitCursor);
			JPanel statBar = m_Plugin.getStatusBar();
			statBar.removeAll();
			statBar.add(decodeProg);
			statBar.invalidate();
			statBar.revalidate();
			statBar.repaint();
			mp.disableMenu();
		}
		int rCnt=0;
		
		// Iterate through list of records, creating XMLReceipt for each
		//--------------------------------------------------------------
		for (String fname : m_IncomingReceipts.keySet())
		{
			// The value is rCnt+1, and rCnt counts only skipped or parsed records, so the bar
			// falls behind by one for each record that fails.
			decodeProg.setValue(rCnt+1);
			
			// Already-loaded records count toward rCnt so that they are not reported as failures
			// below.
			if (existingReceipts.containsValue(fname))
			{
				rCnt++;
				continue;
			}
			String encRec = m_IncomingReceipts.get(fname);
			XMLReceipt receipt = null;
			// Decrypts with the private key from the login secrets; a null or empty result skips
			// the record without incrementing rCnt, so it is counted as a failure.
			String decRec = EncodingUtils.getStrFromBase64PubkeyEnc(encRec, secrets.getPrivKey());
			if (decRec==null || decRec.isEmpty())
			{
				Log.error("Could not decrypt a receipt, filename " + fname);
				continue;	// skip non-decodeable records
			}
			try
			{
				// rCnt increases only after a successful parse; the new entry maps the receipt to
				// its file name, the same shape as the model's list.
				receipt = XMLReceipt.getReceiptRep(decRec);
				rCnt++;
				newReceipts.put(receipt, fname);
			}
			catch (DocumentException de)
			{
				// Unparsable records are logged and skipped without incrementing rCnt.
				Log.error("Unable to parse receipt",de);
				continue;	// skip non-parsable records
			}
		}
		
		// Replace status bar with default StatusBar as if nothing happened
		//-----------------------------------------------------------------
		if (!m_IncomingReceipts.isEmpty())
		{
			m_Plugin.setDefaultStatusBar();
			mp.enableMenu();
			m_ParentHome.setCursor(null);
			// Merging happens only inside this branch; when no records were stored there is
			// nothing to merge.
			m_ReceiptTableModel.mergeReceipts(newReceipts);
		}
		
		// Maybe some of these didn't parse?
		//----------------------------------
		int diff = m_IncomingReceipts.size()-rCnt;
		// Example: 10 stored records, 2 already loaded, 7 parsed and 1 failed to decrypt gives
		// rCnt 9 and a diff of 1, so the user is warned about 1 receipt.
		if (diff > 0)
		{
			Log.error("Error parsing " + diff + " receipts");
			showError ("warning: " + diff + " receipts " + 
					"would not decrypt or did not parse");
		}
		
		// Emptied so a later rebuild only works on records handed over by a new recordReceipts
		// call.
		m_IncomingReceipts.clear();
	}
	
	/**
	 * Built look and feel for display screen -- column divisions and
	 * so forth are handled by JTable mappings. Main contribution to
	 * display builds is setting up buttons and putting the JTable
	 * into the work area.
	 * @see org.renritro.spark.ui.WorkPane#prepDisplay()
	 */
	public void prepDisplay()
	{
		// Inherited helpers rebuild the heading, work bar and screen label; the removeAll calls
		// keep repeated calls from stacking up duplicate buttons.
		buildValueHeader();
		m_WorkBar.removeAll();
		m_WorkBar.add(m_MainButton);
		m_WorkBar.setVisible(true);
		buildScreenLabel("My Receipts");

		m_ButtonPane.removeAll();

		JButton delButton = new JButton (m_PurgeAction);
		delButton.setToolTipText("Click here to delete the selected receipt");
		delButton.setFont(m_Plugin.M_ButtonFont);
		m_ButtonPane.add(delButton);
		m_ButtonPane.add(javax.swing.Box.createHorizontalStrut(20));
		
		JButton xmlButton = new JButton (m_XMLAction);
		xmlButton.setToolTipText("<html>Click here to display the raw<br/>XML for the selected receipt</html>");
		xmlButton.setFont(m_Plugin.M_ButtonFont);
		m_ButtonPane.add(xmlButton);
		m_ButtonPane.add(javax.swing.Box.createHorizontalStrut(20));
		
		JButton dnldButton = new JButton(m_InitDownloadAction);
		dnldButton.setToolTipText("Click here to download receipt data");
		dnldButton.setFont(m_Plugin.M_ButtonFont);
		m_ButtonPane.add(dnldButton);
		m_ButtonPane.add(javax.swing.Box.createHorizontalStrut(20));
		
		JButton purgeButton = new JButton(m_InitPurgeAction);
		purgeButton.setToolTipText("Click here to purge receipts");
		purgeButton.setFont(m_Plugin.M_ButtonFont);
		m_ButtonPane.add(purgeButton);
		
		// If there are no receipts, say so
		//---------------------------------
		JPanel rctDets = new JPanel (new GridBagLayout());
		// m_GBC is an inherited constraints object that is changed in place here for the "no
		// receipts" label.
		m_GBC.fill = GridBagConstraints.HORIZONTAL;
		m_GBC.gridwidth=GridBagConstraints.REMAINDER;
		m_GBC.anchor = GridBagConstraints.CENTER;
		Hashtable<XMLReceipt,String> receipts = m_ReceiptTableModel.getReceiptList();
		// Clears this pane's copy of the selection only; the actions re-read the selection from
		// the model whenever they run.
		m_SelectedReceipt = null;
		// Chooses between a message and the table based on the model's receipt map, not its row
		// count.
		if (receipts.isEmpty())
		{
			JLabel noneLab = new JLabel ("There are no receipts stored in your safe.");
			noneLab.setFont(m_ParentHome.M_DataFont);
			noneLab.setForeground(UIManager.getColor("standardGray"));
			noneLab.setHorizontalAlignment(SwingConstants.CENTER);
			rctDets.add(noneLab,m_GBC);
			m_WorkArea.setViewportView(rctDets);
		}
		
		// Otherwise, show the list
		//-------------------------
		else
		{
			m_WorkArea.setViewportView (m_ReceiptTable);
		}
	}
	
	/**
	 * Sends delete receipt message to SDS, remembers that we need to 
	 * remove this file from receipt records when response came back
	 * @param delFiles ArrayList of filenames to delete 
	 */
	private void sendDeleteReceipts (ArrayList<String> delFiles)
	{
		// An empty list is only logged, because both callers already showed their own errors.
		if (delFiles==null || delFiles.isEmpty())
		{
			Log.error("Cannot delete no receipts!");
			return;
		}
		VsState state = m_Plugin.getVsState();
		// Deleting needs a logged-in state, which also supplies the packet ID counter and the
		// activity record used below.
		if (!state.isLoggedIn())
		{
			Log.error("Cannot delete receipts while not logged in!");
			showError("cannot delete receipts","not logged in", "log in first");
			return;
		}
		// Reuses the listener's open connection and opens a new one only when that is null; if
		// both fail the user is told to retry.
		XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
		if (sdsConn==null)
			sdsConn = m_Plugin.openSDS();
		if (sdsConn==null)
		{
			Log.error("Cannot delete receipts without SDS connection!");
			showError("cannot delete receipts","SDS unavailable","try again later");
			return;
		}
		
		// After all this error checking, actually get down to delete receipts
		//--------------------------------------------------------------------
		m_ParentHome.setCursor(M_WaitCursor);
		// The wait cursor and disabled buttons stay until confirmReceiptDeletions restores both.
		setButtonState(false);
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		SDSMessage delReceipts = new SDSMessage();
		// A SET request from the connection's user to its host.
		delReceipts.setType(IQ.Type.SET);
		delReceipts.setFrom(sdsConn.getUser());
		delReceipts.setTo(sdsConn.getHost());
		// The ID is "rdel_" plus the next counter value from the state, for example "rdel_42"; the
		// filter below is keyed on it.
		delReceipts.setPacketID("rdel_" + state.getNextSDSid());
		delReceipts.setOpcode("REQ_delete_receipts");
		// The receipt folder index and read-write capability from the login secrets identify which
		// folder the files are deleted from.
		String rIdx = new String (secrets.getReceiptIndex());
		delReceipts.setFolder_index(rIdx);
		String rwCap = new String (secrets.getReceiptRWCap());
		delReceipts.setReadwritecap(rwCap);
		
		for (String dfile : delFiles)
			delReceipts.addReceiptToDelList(dfile);
		
		// The filter is registered before the packet is sent, so the listener already knows the ID
		// when the reply arrives.
		PacketIDFilter pFilter = new PacketIDFilter(delReceipts.getPacketID());
		m_Plugin.getSDSListener().addFilter(delReceipts.getPacketID(), pFilter);
		
		sdsConn.sendPacket(delReceipts);
		// Records this request as the state's last activity.
		state.setLastActivity(delReceipts);
	}
	
	/**
	 * Confirms the removal of the indicated list of receipts from the
	 * Hashtable data object backing m_ReceiptTable.
	 * @param delFiles List of files that were confirmed deleted.
	 */
	public void confirmReceiptDeletions (ArrayList<String> delFiles)
	{
		// The cursor and buttons are restored first, so the pane is usable again even when the
		// list turns out to be empty.
		m_ParentHome.setCursor(null);
		setButtonState(true);	// in case it was set to false by sendDeleteReceipts
		// An empty confirmation removes nothing, and the user is told to reopen Receipts so the
		// list is refreshed.
		if (delFiles==null || delFiles.isEmpty())
		{
			Log.error("No receipts were confirmed deleted");
			showError("error purging receipts","no receipts confirmed deleted",
					"try clicking on Receipts again to update the list");
			return;
		}
		
		// Remove every receipt whose file was confirmed deleted
		//------------------------------------------------------
		Hashtable<XMLReceipt,String> allReceipts = m_ReceiptTableModel.getReceiptList();
		// Removes each receipt whose file name is in the list. Example: with the list f1, f3 and
		// the model holding r1 in f1, r2 in f2 and r3 in f3, r1 and r3 are removed and r2 stays.
		for (XMLReceipt rect : allReceipts.keySet())
		{
			String file = allReceipts.get(rect);
			if (delFiles.contains(file))
				m_ReceiptTableModel.removeReceipt(rect);
		}
	}
	
	/**
	 * Returns the table instance built in the constructor, which is the one this pane shows in its
	 * work area.
	 */
	public JTable getReceiptTable ()
	{
		return m_ReceiptTable;
	}
}
