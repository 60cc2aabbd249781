package org.renritro.spark.ui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.security.PublicKey;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.AssetPriceCache;
import org.renritro.spark.SDSMessage;
import org.renritro.spark.SafeClient;
import org.renritro.spark.SpentTokenCache;
import org.renritro.spark.VsSecrets;
import org.renritro.spark.VsState;
import org.renritro.spark.XMLPayment;
import org.renritro.spark.XMLReceipt;
import org.renritro.spark.XMLToken;
import org.renritro.spark.XMLVoucher;

/**
 * receipt work page for received filing items
 */
public final class NewReceiptPane
	extends WorkPane
{
	//  private storage objects
	
	private ArrayList<XMLToken>	m_PaymentTokens = new ArrayList<XMLToken>();		// tokens used for storage
	
	private XMLReceipt			m_ReceiptRecord;									// receipt record

	
	//  private UI controls
	
	private AbstractAction		m_StoreAction;			// action for store button
	
	private AbstractAction		m_DiscardAction;		// action for discard button
	
	private AbstractAction		m_SkipAction;			// action for skip button

	
	/**
	 * constructor
	 * 
	 * @param plugin  SafeClient reference
	 * @param home  HomePane reference
	 */
	public NewReceiptPane
		(SafeClient plugin,
		 HomePane home)
	{
		super(plugin, home);

		// set up our instructions
		
		m_UserInstructs = "You can store this receipt for your records, " +
							"or discard it.<br/><br/>If you store it, you can " +
							"discard it later if you wish.";
		
		// set a label for the button
		
		m_TokenCost.setText("To store uses 1 token");
		
		// set up button actions
		
		setStoreAction();
		
		final TabManager tm = plugin.getTabManager();
		final HousekeepingPane hkp = tm.getHousekeepingPane();
		m_DiscardAction = new AbstractAction("Discard")
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				// pop the item off housekeeping and mark it read on DHT, then
				// go back to the main screen
				
				hkp.discardReceipt(m_ReceiptRecord);
				removeCorrespondingPendingPayment(m_ReceiptRecord);
				m_ParentHome.setCursor(M_WaitCursor);
				tm.markReadOnDHT(m_ReceiptRecord.getDHTid(), false);
				m_ReceiptRecord = null;
				m_ButtonPane.removeAll();
			}
		};
		m_SkipAction = new AbstractAction("Do this one later")
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				// process the next item in housekeeping
				
				hkp.processNextItem(-1);
			}
		};
		
		// tweak the heading pane layout
		
		m_HeadingPane.setLayout(new GridLayout(1,3));
		
		// remove the border scroll pane borders
		
		m_WorkArea.setBorder(null);
	}
	
	/**
	 * process a store receipt reply
	 * 
	 * @param storeRep     store receipt reply packet
	 */
	public void processRctStoreReply
		(SDSMessage storeRep)
	{
		// insure message is non-null and is a store receipt reply
		
		if (storeRep == null ||
			!storeRep.getOpcode().equalsIgnoreCase("REP_receipt_stored"))
		{
			Log.error("Bad receipt store reply received");
		}
		else
		{
			// get a reference to the token model
			
			TokenTableModel ttm = m_ParentHome.getTokenModel();
			m_ParentHome.setCursor(null);
			setButtonState(true);
			
			// get the HousekeepingPane reference
			
			HousekeepingPane hkp = m_Plugin.getTabManager()
											.getHousekeepingPane();
			
			// get the spent token cache manager
			
			SpentTokenCache stc = m_Plugin.getTokenCache();
			
			// get our VSnumber
			
			String vsNo = m_Plugin.getLoginSecrets().getVSnumber();
			
			// if an error occurred report it; else process the reply
			
			if (storeRep.getType() == IQ.Type.ERROR)
			{
				// if we hit certain errors retry
				
				if (storeRep.getErrcode() == 402)
				{
					// spend the token and set up to retry
					
					ttm.spendTokens(m_PaymentTokens);
					stc.recordToken(m_PaymentTokens.get(0), vsNo);
					m_PaymentTokens.clear();
					Runnable retry = new Runnable()
					{
						@Override
						public void run()
						{
							sendStoreReceipt();
						}
					};
					new Thread(retry).start();
					
					// done
					
					return;
				}
				
				// we hit an error we can't immediately retry around
			
				// so just uncommit the token
				
				ttm.uncommitTokens(m_PaymentTokens);
				m_PaymentTokens.clear();
				
				// if we are in automation report that
				
				if (hkp.automating())
				{
					showError("error storing receipt",
								"code " + storeRep.getErrcode() + ": " +
								storeRep.getErrmsg(),
								"switch to manual processing");
				}
				
				// else show a good error
				
				else
				{
					showError("error storing receipt",
								"code " + storeRep.getErrcode() + ": " +
								storeRep.getErrmsg());
				}
			}
			
			// else process the packet
			
			else
			{
				// note the spend in the token model and cache
				
				ttm.spendTokens(m_PaymentTokens);
				stc.recordToken(m_PaymentTokens.get(0), vsNo);
				m_PaymentTokens.clear();
				
				// note the DHT id of the record, if we have one
				
				Integer dhtId = null;
				if (m_ReceiptRecord != null)
				{
					// add the receipt to the receipt model
					
					dhtId = m_ReceiptRecord.getDHTid();
					hkp.getReceiptModel()
						.addReceipt(m_ReceiptRecord, storeRep.getFilename());
				}
				
				// get rid of the receipt from the housekeeping list; and remove
				// corresponding payment record, if present
				
				hkp.discardReceipt(m_ReceiptRecord);
				removeCorrespondingPendingPayment(m_ReceiptRecord);
				m_ReceiptRecord = null;
				
				// if we have a DHT id mark the record read;
				// else show a warning of the error
				
				if (dhtId != null)
				{
					m_ParentHome.setCursor(M_WaitCursor);
					m_Plugin.getTabManager().markReadOnDHT(dhtId, false);
				}
				else
				{
					Log.error("XMLReceipt record from DHT without DHT id on it");
					showError("could not mark receipt record read on DHT",
														"no DHT id found");
				}
				
				// clear out the button pane
				
				m_ButtonPane.removeAll();
			}
		}
	}
	
	/**
	 * remove a payment record corresponding to a receipt
	 * 
	 * @param receipt     receipt object
	 */
	private void removeCorrespondingPendingPayment
		(XMLReceipt receipt)
	{
		// make sure object is defined
		
		if (receipt == null || !receipt.isInit())
		{
			Log.error("Null or uninitialized receipt object supplied");
		}
		else
		{
			// set up our error message
			
			String err = "unable to remove pending payment corresponding " +
						"to receipt";
			
			// get the housekeeping pane
			
			HousekeepingPane hkp = m_Plugin.getTabManager()
											.getHousekeepingPane();
			
			// get the list of pending payments from the payment model
			
			PaymentTableModel pTbl = hkp.getPaymentModel();
			Hashtable<XMLPayment, String> payments = pTbl.getPaymentList();
			
			// run through the list trying to find a match for the receipt
			
			boolean matched = false;
			Hashtable<XMLPayment, String> loopHash =
											new Hashtable<XMLPayment, String>(payments);
			for (XMLPayment pmt: loopHash.keySet())
			{
				// if the pending payment and receipt match, remove it
				
				if (pmt.getPayee().equals(receipt.getPayee()) &&
					pmt.getSerialNumber().equals(receipt.getVoucherSerial()))
				{
					// we found it -- report that
					
					matched = true;
					
					// remove the payment and report
					
					m_ParentHome.setCursor(M_WaitCursor);
					setButtonState(false);
					SDSMessage delReply = hkp.sendDelPendPmt(pmt, true);
					m_ParentHome.setCursor(null);
					setButtonState(true);
					if (delReply == null)
					{
						// report error
						
						showError(err, "deletion of pending payment failed");
					}
					else if (delReply.getType() == IQ.Type.ERROR)
					{
						// report error
						
						showError(err, delReply.getErrmsg());
					}
					else
					{
						// the deletion was successful, so remove the item
						// from the container
					
						payments.remove(pmt);
					}
					break;
				}
			}
			
			// if we didn't find a match, report an error
			
			if (!matched)
			{
				Log.error("Could not find pending payment to match this " +
							"receipt: " + receipt.toXML());
				showError(err, "could not match receipt to a pending payment",
						"this can occur if you tried to reclaim the " +
						"payment before you processed this receipt");
			}
		}
	}
	
	/** 
	 * prep the instance for display
	 */
	@Override
	public void prepDisplay()
	{
		// get the HousekeepingPane reference
		
		HousekeepingPane hkp = m_Plugin.getTabManager().getHousekeepingPane();
		
		// retrieve the receipt we were given
		
		m_ReceiptRecord = hkp.getReceiptRecord();
		
		// if we did not get a valid record throw an error
		
		if (m_ReceiptRecord == null)
		{
			Log.error("Missing receipt record, cannot process");
			showError("cannot do housekeeping item","new receipt not found");
		}
		else
		{
			// set up the header items
			
			buildValueHeader();
			
			// prep the screen label
			
			buildScreenLabel("Incoming Receipt");
			m_WorkBar.removeAll();
		
			// if we are automating, send the item once the payee's signature verifies
			
			if (hkp.automating())
			{
				Runnable doStore = new Runnable()
				{
					@Override
					public void run()
					{
						PublicKey payeeKey =
							m_Plugin.getPKSListener().obtainVSpubkey(m_ReceiptRecord.getPayee());
						if (payeeKey == null || !m_ReceiptRecord.validateSig(payeeKey))
						{
							showError("cannot process receipt", "signature of payee " +
									"safe issuing receipt could not be verified",
									"switch to manual processing of housekeeping items");
							return;
						}
						sendStoreReceipt();
					}
				};
				(new Thread(doStore)).start();
				return;
			}
		
			// if not rebuild the button bar
			
			m_WorkBar.add(m_MainButton);
			m_WorkBar.setVisible(true);
			m_ButtonPane.removeAll();
			JButton skipButton = new JButton(m_SkipAction);
			skipButton.setToolTipText("Click here to skip to the next " +
									"housekeeping item");
			skipButton.setFont(m_Plugin.M_ButtonFont);
			m_ButtonPane.add(Box.createHorizontalStrut(20));
			m_ButtonPane.add(skipButton);
			m_ButtonPane.add(Box.createHorizontalStrut(125));
			JButton discardButton = new JButton(m_DiscardAction);
			discardButton.setToolTipText("Click here to discard this " +
															"receipt");
			discardButton.setFont(m_Plugin.M_ButtonFont);
			m_ButtonPane.add(discardButton);
			m_ButtonPane.add(Box.createHorizontalStrut(40));
			JButton storeButton = new JButton(m_StoreAction);
			storeButton.setToolTipText("Click here to store this receipt");
			storeButton.setFont(m_Plugin.M_ButtonFont);
			m_ButtonPane.add(storeButton);
			
			// start building the main work item list
		
			JPanel rctDets = new JPanel(new GridBagLayout());
			m_GBC.fill = GridBagConstraints.NONE;
			m_GBC.anchor = GridBagConstraints.FIRST_LINE_START;
			m_GBC.gridwidth = GridBagConstraints.REMAINDER;
			rctDets.add(Box.createVerticalGlue(), m_GBC);
			rctDets.add(Box.createVerticalStrut(10), m_GBC);
			
			// get fg color to use for labels
		
			Color labColor = UIManager.getColor("standardGray");
			
			// get the public key of the payee
			
			PublicKey payeeKey =
				m_Plugin.getPKSListener().obtainVSpubkey(m_ReceiptRecord.getPayee());
			if (payeeKey == null)
			{
				// report error
				
				showError("unable to validate receipt signature",
						"could not obtain payee safe's public key",
						"check validity of payee, or try again later");
				
				// disable the store and discard buttons
				
				storeButton.setEnabled(false);
				discardButton.setEnabled(false);
			}
			
			// we were able to get the public key of the payee so
			
			// continue validation
			
			else
			{
				boolean validSig = m_ReceiptRecord.validateSig(payeeKey);
				if (!validSig)
				{
					// report error
					
					showError("cannot process receipt", "signature of payee " +
							"safe issuing receipt could not be verified");
			
					// disable the store button
				
					storeButton.setEnabled(false);
				}
			}
			
			// add the payee
			
			JLabel sentLab = new JLabel("This receipt is from:  ");
			sentLab.setFont(m_ParentHome.M_LabelFont);
			sentLab.setForeground(labColor);
			m_GBC.gridwidth = GridBagConstraints.RELATIVE;
			rctDets.add(sentLab, m_GBC);
			JLabel sent = new JLabel(m_ReceiptRecord.getPayee(),SwingConstants.LEADING);
			sent.setFont(m_ParentHome.M_DataFont);
			m_GBC.gridwidth = GridBagConstraints.REMAINDER;
			rctDets.add(sent,m_GBC);
			rctDets.add(Box.createVerticalStrut(5),m_GBC);
		
			// add the voucher pickup date
			
			JLabel dateLab = new JLabel("Voucher picked up: ");
			dateLab.setFont(m_ParentHome.M_LabelFont);
			dateLab.setForeground(labColor);
			m_GBC.gridwidth = GridBagConstraints.RELATIVE;
			rctDets.add(dateLab, m_GBC);
			Date pickupDate =
						new Date(m_ReceiptRecord.getTimestamp() * 1000L);
			SimpleDateFormat  sdf =
						new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
			JLabel pickup = new JLabel(sdf.format(pickupDate),SwingConstants.LEADING);
			pickup.setFont(m_ParentHome.M_DataFont);
			m_GBC.gridwidth = GridBagConstraints.REMAINDER;
			rctDets.add(pickup,m_GBC);
			rctDets.add(Box.createVerticalStrut(5),m_GBC);
			
			// add the voucher's face amount
		
			JLabel amtLab = new JLabel("Amount:");
			amtLab.setFont(m_ParentHome.M_LabelFont);
			amtLab.setForeground(labColor);
			m_GBC.gridwidth = GridBagConstraints.RELATIVE;
			rctDets.add(amtLab, m_GBC);
			double quan = m_ReceiptRecord.getQuantity();
			StringBuilder amtTxt = new StringBuilder(32);
			DecimalFormat df =
							(DecimalFormat)NumberFormat.getInstance();
			df.setMaximumFractionDigits(4);
			df.setMinimumFractionDigits(0);
			df.setGroupingSize(3);
			String dispUnits = m_ReceiptRecord.getDisplayUnits();
			amtTxt.append(df.format(quan)+" "+dispUnits);
			JLabel amt = new JLabel(amtTxt.toString());
			amt.setFont(m_ParentHome.M_DataFont);
			m_GBC.gridwidth = GridBagConstraints.REMAINDER;
			rctDets.add(amt ,m_GBC);
		
			// add the equivalent in default fiat currency
		
			String prefCurrency =
							m_Plugin.getUserPreferences().getValueCurrency();
			AssetPriceCache apc = m_Plugin.getPricingModule();
			Double price = apc.getRelativePrice(dispUnits, prefCurrency);
			if (price == null)
			{
				price = new Double(1.0d);
				prefCurrency = dispUnits;
			}
			df.setMaximumFractionDigits(2);
			df.setMinimumFractionDigits(2);
			StringBuilder fiatAmt = new StringBuilder(32);
			fiatAmt.append("( ");
			fiatAmt.append(df.format(quan * price.doubleValue()));
			fiatAmt.append(" " + prefCurrency + " )");
			m_GBC.gridwidth = GridBagConstraints.RELATIVE;
			rctDets.add(Box.createHorizontalStrut(50), m_GBC);
			JLabel fiat = new JLabel(fiatAmt.toString(),
													SwingConstants.LEADING);
			fiat.setFont(m_ParentHome.M_DataItalFont);
			m_GBC.gridwidth = GridBagConstraints.REMAINDER;
			rctDets.add(fiat, m_GBC);
			rctDets.add(Box.createVerticalStrut(10), m_GBC);
			
			// add any baggage items
			
			TreeMap<String, String> rctBaggage =
												m_ReceiptRecord.getBaggageList();
			for (String bagFld: rctBaggage.keySet())
			{
				// get the item and value
				
				String bagVal = rctBaggage.get(bagFld);
				
				// format the label so that a payee message gets flagged
				// properly
				
				String bagNm = bagFld;
				if (bagFld.equals("Message"))
				{
					bagNm = "BPayee message";
				}
				else if (bagFld.equals("BMessage"))
				{
					bagNm = "BYour message";
				}
				
				// add the payment item name
				
				JLabel bagLab = new JLabel(bagNm.substring(1) + ":");
				bagLab.setFont(m_ParentHome.M_LabelFont);
				bagLab.setForeground(labColor);
				m_GBC.gridwidth = GridBagConstraints.RELATIVE;
				rctDets.add(bagLab, m_GBC);
				JTextArea bagTxt = new JTextArea(1,20);
				bagTxt.setText(bagVal);
				bagTxt.setFont(m_ParentHome.M_DataFont);
				bagTxt.setEditable(false);
				bagTxt.setBorder(null);
				bagTxt.setBackground(m_Plugin.m_LabelBackColor);
				bagTxt.setLineWrap(true);
				bagTxt.setWrapStyleWord(true);
				bagTxt.setFocusable(false);
				m_GBC.gridwidth = GridBagConstraints.REMAINDER;
				rctDets.add(bagTxt, m_GBC);
				rctDets.add(Box.createVerticalStrut(5), m_GBC);
			}
			rctDets.add(Box.createVerticalStrut(15), m_GBC);
	
			// add the serial number
		
			JLabel serialLab = new JLabel("Voucher serial number:");
			serialLab.setFont(m_ParentHome.M_DetailFont);
			serialLab.setForeground(labColor);
			m_GBC.gridwidth = GridBagConstraints.RELATIVE;
			rctDets.add(serialLab, m_GBC);
			JLabel serial =
					new JLabel(m_ReceiptRecord.getVoucherSerial(), SwingConstants.LEADING);
			serial.setFont(m_ParentHome.M_DetailFont);
			m_GBC.gridwidth = GridBagConstraints.REMAINDER;
			rctDets.add(serial,m_GBC);
			rctDets.add(Box.createVerticalGlue(),m_GBC);

			// hookup the pane and return
		
			m_WorkArea.setViewportView(rctDets);
		}
	}

	/**
	 * setStoreAction():  set up our button actions
	 */
	private void setStoreAction
		()
	{
		m_StoreAction = new AbstractAction("Store")
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				// wait for the reply off the event thread, as automated processing does
				Runnable doStore = new Runnable()
				{
					@Override
					public void run()
					{
						sendStoreReceipt();
					}
				};
				(new Thread(doStore)).start();
			}
		};
	}
	
	/**
	 * send our store receipt item
	 */
	private void sendStoreReceipt
		()
	{
		// validate that we have a valid receipt
		
		if (m_ReceiptRecord == null || !m_ReceiptRecord.isInit())
		{
			Log.error("Missing or uninitialized receipt record cannot be stored");
		}
		else
		{
			// to avoid redundancy, set up our generic error message
		
			String genErr = "cannot store receipt";
		
			// get the VsState reference
	
			VsState state = m_Plugin.getVsState();
	
			// if we are not logged in, throw an error
	
			if (!state.isLoggedIn())
			{
				// report error
		
				Log.error("Cannot store receipts while not logged in!");
				showError(genErr, "not logged in", "please log in first");
			}
	
			// else make sure we have an SDS connection -- if we don't make one
	
			else
			{
				XMPPConnection sdsConn =
					m_Plugin.getSDSListener().getSDSConnection();
				if (sdsConn == null)
				{
					sdsConn = m_Plugin.openSDS();
				}
		
				// if we don't have an SDS connection throw an error
		
				if (sdsConn == null)
				{
					Log.error("Cannot store receipt without SDS connection!");
					showError(genErr, "SDS unavailable", "try again later");
				}
		
				// we have an SDS connection so continue processing
		
				else
				{
					// retrieve our secrets holder
			
					VsSecrets secrets = m_Plugin.getLoginSecrets();
			
					// encrypt the receipt record
					
					String encRctRec =
									m_ReceiptRecord.getEncryptedBase64(secrets.getPubKey());
					if (encRctRec.isEmpty())
					{
						// error on encrypt
						
						Log.error("error encrypting XMLReceipt record with public key");
						showError(genErr, "encrypt failed");
					}
					
					// else set up packet
			
					else
					{
						// set up the packet
				
						SDSMessage storeRct = new SDSMessage();
						storeRct.setType(IQ.Type.SET);
						storeRct.setFrom(sdsConn.getUser());
						storeRct.setTo(sdsConn.getServiceName());
						storeRct.setPacketID("rstore_" + state.getNextSDSid());
						storeRct.setOpcode("REQ_store_receipt");
						String rIdx = new String(secrets.getReceiptIndex());
						storeRct.setFolder_index(rIdx);
						String rwCap = new String(secrets.getReceiptRWCap());
						storeRct.setReadwritecap(rwCap);
						storeRct.setReceipt_blob(encRctRec);
				
						// get a token to use -- start with the token model
				
						TokenTableModel ttm = m_ParentHome.getTokenModel();
						VoucherTableModel vtm = m_ParentHome.getVoucherModel();
						Hashtable<XMLVoucher, String> allVouchers =
														vtm.getVoucherList();
						String tokenIssuer = vtm.getSelectedIssuer();
						for (XMLVoucher vouch: allVouchers.keySet())
						{
							if (vouch.getAsset().equals(m_ReceiptRecord.getAsset()))
							{
								tokenIssuer = vouch.getIssuer();
								break;
							}
						}
						vtm.selectIssuer(tokenIssuer);
						m_PaymentTokens =
							ttm.getAvailableTokens(1, tokenIssuer);
				
						// if no available tokens, then get one
				
						if (m_PaymentTokens == null || m_PaymentTokens.isEmpty())
						{
							// get the TabManager
					
							TabManager tm = m_Plugin.getTabManager();
					
							// position the pending token source as us
					
							tm.setPendingTokens(this);
					
							// get a token from the SDS
					
							tm.queueTransition(new Integer(TabManager.M_PURCHASE_TOKENS));
							tm.makeTransition();
						}
				
						// else use the token
				
						else
						{
							// set up the payment token
					
							storeRct.addPaymentToken
							(m_PaymentTokens.get(0).toXML());
				
							// disable the buttons while the request is out
					
							m_ParentHome.setCursor(M_WaitCursor);
							setButtonState(false);
					
							// use a packet listener
					
							PacketIDFilter pFilter = new PacketIDFilter(storeRct.getPacketID());
							PacketCollector repColl =
									sdsConn.createPacketCollector(pFilter);
							sdsConn.sendPacket(storeRct);
							state.setLastActivity(storeRct);
							SDSMessage rep =
								(SDSMessage)repColl.nextResult(m_Plugin.getTimeout());
							repColl.cancel();
					
							// if we timed out, create a packet for ourselves
					
							if (rep == null)
							{
								rep = new SDSMessage();
								rep.setOpcode("REP_receipt_stored");
								rep.setFrom(storeRct.getTo());
								rep.setTo(storeRct.getFrom());
								rep.setPacketID(storeRct.getPacketID());
								rep.setType(IQ.Type.ERROR);
								rep.setErrcode(504);
								rep.setErrmsg("timed out");
							}
					
							// now process the packet
					
							m_Plugin.getSDSListener().processPacket(rep);
						}
					}
				}
			}
		}
	}

}
