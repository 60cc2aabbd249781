package org.renritro.spark;

import java.util.ArrayList;
import java.util.Hashtable;

import org.dom4j.DocumentException;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.ui.ConfirmPane;
import org.renritro.spark.ui.HomePane;
import org.renritro.spark.ui.HousekeepingPane;
import org.renritro.spark.ui.NewReceiptPane;
import org.renritro.spark.ui.ReceiptsPane;
import org.renritro.spark.ui.TabManager;

/**
 * <p>Listens on the SDS connection for replies from the SDS server and
 * routes each reply to the pane which needs it.</p>
 * 
 * <p>It keeps the SDS XMPPConnection and a map of outstanding packet-ID
 * filters; the listener is registered on the connection with a filter
 * matching any of the outstanding packet IDs.</p>
 * 
 * <p>As a Runnable, it has the tab manager make the queued UI
 * transition.</p> 
 *
 */
public final class SDSListener implements PacketListener, Runnable {
	/* This is a pointer to SafeClient. */
	private SafeClient m_PluginPtr;
	
	/* This is a pointer to the connection on which we're listening and
	 * receiving and parsing packets from the server. */
	private XMPPConnection m_SDSConn;

	/* Set of outstanding packet-ID filters used to receive SDS reponses. */
	private Hashtable<String,PacketIDFilter> m_FilterMap;
	
	public SDSListener( SafeClient plugin ) {
		m_PluginPtr = plugin;
		m_FilterMap = new Hashtable<String,PacketIDFilter>();
	}

	/**
	 * Handles all data at the highest level and routes it to the appropriate class.
	 * @param packet the incoming packet.
	 */    
	public void processPacket(Packet packet) {

		/* First, test packet. */
		if ( packet instanceof SDSMessage ) {
			SDSMessage thisMsg = (SDSMessage)packet;
			String opcode = thisMsg.getOpcode();
		
			/* Each of the main action panes will want to know what to
			 * do with the server's reply. */
			TabManager tm = m_PluginPtr.getTabManager();
			
			/* Consider this to be activity on the SDS connection, for
			 * time-outs. */
			VsState stateObj = m_PluginPtr.getVsState();
			stateObj.setLastActivity( thisMsg );
			
			/* First make sure we didn't get an error. */
			if ( thisMsg.getType() == IQ.Type.ERROR )
			{
				Log.error( "Got an error: code " +
					thisMsg.getErrcode() + ", " +
					thisMsg.getErrmsg() );
				
				if ( opcode.equalsIgnoreCase("REP_payment_stored") )
				{
					ConfirmPane cp = tm.getConfirmPane();
					cp.processPmtStoreReply( thisMsg );
				}  /* if we received an error on payment store */
				else if ( opcode.equalsIgnoreCase("REP_receipt_stored") )
				{
					NewReceiptPane nrp = tm.getNewReceiptPane();
					nrp.processRctStoreReply( thisMsg );
				}  /* if we received an error on receipt message */
				else if ( opcode.equalsIgnoreCase("REP_payment_deleted") )
				{
					HousekeepingPane hkp = tm.getHousekeepingPane();
					hkp.confirmPaymentDeletion( false ); // not success
					tm.queueTransition( new Integer(TabManager.M_WORK_PAYMENT_REGEN) );
					new Thread(this).start();  // update the UI
				}  /* if we received an error on a payment deletion */
				else if ( opcode.equalsIgnoreCase( "REP_receipts_deleted" ) )
				{
					ReceiptsPane rp = tm.getReceiptsPane();
					rp.confirmReceiptDeletions( thisMsg.getReceipt_del_list() );
				}  /* if we got a receipt deletion error message */
				else if ( opcode.equalsIgnoreCase("REP_voucher_list") )
				{
					/* give up and log out */
					tm.showError( "cannot list vouchers in voucher safe",
						"SDS error code " + thisMsg.getErrcode() + ", " +
						thisMsg.getErrmsg(), "we will now log out, please "
						+ "try again later" );
					tm.queueTransition( new Integer(TabManager.M_LOGIN1) );
					new Thread(this).start();
				}  /* if we could not list vouchers */
				else if ( opcode.equalsIgnoreCase("REP_token_list") )
				{
					/* give up and log out */
					tm.showError( "cannot list tokens in voucher safe",
						"SDS error code " + thisMsg.getErrcode() + ", " +
						thisMsg.getErrmsg(), "we will now log out, please "
						+ "try again later" );
					tm.queueTransition( new Integer(TabManager.M_LOGIN1) );
					new Thread(this).start();
				}  /* if we could not list tokens */
				else
				{
					/* Just say there was an error. */
					tm.showError( "error accessing SDS",
						"error code " + thisMsg.getErrcode() + ", " +
						thisMsg.getErrmsg() );
				}   /* general case of some error in main screen */
				
				removeFilter( packet.getPacketID() );
				return;
			}  /* if we got an IQ of the error kind */

			/* Route the reply by opcode.  Where the UI must change, queue
			 * the transition and have a separate thread make it, so that
			 * this thread returns quickly. */
			HomePane hp = tm.getHomePane();
			if ( opcode.equalsIgnoreCase("REP_voucher_list") )
			{
				Hashtable<String,String> vouchers = thisMsg.getVoucher_list();

				/* pass the vouchers off to the Home Pane */
				hp.recordVouchers( vouchers );
				tm.queueTransition( new Integer(TabManager.M_HOME_VOUCH_REGEN) );
				new Thread(this).start();
			}  /* if we got a voucher list */

			/* If we got a list of tokens, parse and record it. */
			else if ( opcode.equalsIgnoreCase("REP_token_list") )
			{
				ArrayList<String> tokens = thisMsg.getToken_list();
				
				/* Parse the XML tokens upon receipt; tokens which do not
				 * parse are logged and skipped. */
				int tCnt = 0;
				ArrayList<XMLToken> parsedTokens
					= new ArrayList<XMLToken>(tokens.size());
				for ( String tokStr : tokens )
				{
					XMLToken tok = null;
					try {
						tok = XMLToken.getTokenRep( tokStr, false );
						tCnt++;
						parsedTokens.add( tok );
					} catch (DocumentException de)
					{
						Log.error( "Token index " + tCnt + " would not parse!" );
					}
				}  /* for all token strings in the list from the SDS */
				
				hp.recordTokens( parsedTokens, tCnt );
				tm.queueTransition( new Integer(TabManager.M_HOME_TOKEN_REGEN) );
				new Thread(this).start();
			}  /* if we got the token list */
			
			/* Get the payment list and get that pane ready to display. */
			else if ( opcode.equalsIgnoreCase("REP_payment_list") )
			{
				HousekeepingPane hkp = tm.getHousekeepingPane();
				
				/* give the pane the list of payments, set the cursor
				 * back to the default, queue the transition, and fire off
				 * the transitioner thread. */
				hkp.recordPayments( thisMsg.getPayment_list() );
				hp.setCursor( null );
				tm.queueTransition( new Integer(TabManager.M_WORK_PAYMENT_REGEN) );
				new Thread(this).start();
			}  /* if we got a list of payment deatils */
			
			/* Get the receipts list from the SDS and display the receipts
			 * pane. */
			else if ( opcode.equalsIgnoreCase("REP_receipt_list") )
			{
				ReceiptsPane rp = tm.getReceiptsPane();
				rp.recordReceipts( thisMsg.getReceipt_list() );
				hp.setCursor( null );
				tm.queueTransition( new Integer(TabManager.M_WORK_RECEIPT_REGEN) );
				new Thread(this).start();
			}  /* if we got a response to a get_receipt_list */
			
			else if ( opcode.equalsIgnoreCase("REP_payment_stored") )
			{
				/* Pass the reply to the confirmation pane. */
				ConfirmPane cp = tm.getConfirmPane();
				cp.processPmtStoreReply( thisMsg );
			}  /* if we got a REP_payment_stored */
			
			else if ( opcode.equalsIgnoreCase("REP_payment_deleted") )
			{
				HousekeepingPane hkp = tm.getHousekeepingPane();
				hkp.confirmPaymentDeletion( true );
				tm.queueTransition( new Integer(TabManager.M_WORK_PAYMENT_REGEN) );
				new Thread(this).start();  // update the UI
			}  /* if we got a payment deletion reply */
			
			else if ( opcode.equalsIgnoreCase("REP_receipt_stored") )
			{
				/* forward to new receipt pane */
				NewReceiptPane nrp = tm.getNewReceiptPane();
				nrp.processRctStoreReply( thisMsg );
			}  /* if we got a REP_receipt_stored */
			
			else if ( opcode.equalsIgnoreCase( "REP_receipts_deleted" ) )
			{
				ReceiptsPane rp = tm.getReceiptsPane();
				rp.confirmReceiptDeletions( thisMsg.getReceipt_del_list() );
				
				tm.queueTransition( new Integer(TabManager.M_RECEIPT_LIST) );
				new Thread(this).start();
			}  /* if we got a receipt deletion confirmation message */
			
			else
			{
				/* Could not recognize the reply opcode. */
				Log.error( "Unrecognized SDS reply opcode " + opcode +
					", XML: " + packet.toXML() );
				
				tm.showError( "Bad SDS reply opcode: " + opcode );
			}  /* general recovery case of bad reply */
			
		}  /* if we got an SDS reply packet */

		else {
			Log.error( "Non-SDSMessage packet received, with XML: "
					+ packet.toXML() );
		}  /* if we did not get SDS reply packet */
		
		/* Remove the filter from our list, if it exists in there. */
		removeFilter( packet.getPacketID() );
	}

	/**
	 * Get the stored connection pointer.
	 * Checks for "closed" connection and returns null if so.
	 * @return The XMPPConnection member variable, or null.
	 */
	public XMPPConnection getSDSConnection() {
		if ( m_SDSConn != null && ! m_SDSConn.isConnected() )
		{
			m_SDSConn.disconnect();
			m_SDSConn = null;
		}  /* if we were saving a connection, but it was disconnected */

		return m_SDSConn;
	}  /* getSDSConnection() */
	
	public void setSDSConnection( XMPPConnection conn )
	{
		if ( conn.isConnected() )
		{
			if ( m_SDSConn != null )
				m_SDSConn.disconnect();
			
			m_SDSConn = conn;
		}  /* if we got a valid connection */
	}  /* setSDSConnection() */
	
	public void closeSDSConnection()
	{
		if ( m_SDSConn != null )
		{
			m_SDSConn.disconnect();
			m_SDSConn = null;
		}  /* if we are connected to SDS */
	}  /* closeSDSConnection() */
	
	/**
	 * Has the tab manager make the queued UI transition.
	 */
	@Override
	public void run()
	{
		m_PluginPtr.getTabManager().makeTransition();
	}  /* run() */

	
	public synchronized void addFilter( String ID, PacketIDFilter filter )
	{
		if ( ID == null || ID.isEmpty() || filter == null )
			return;
		
		/* don't re-add a filter which was previously added */
		if ( m_FilterMap.containsKey( ID ) )
			return;
		
		m_FilterMap.put( ID, filter );
		resetConnFilter();
	}  /* addFilter() */
	
	public synchronized void removeFilter( String ID )
	{
		if ( ID == null || ID.isEmpty() )
			return;
		
		/* If we don't have the filter now, there is nothing to remove. */
		if ( ! m_FilterMap.containsKey( ID ) )
			return;
		
		/* Remove filter and reset connection filter. */
		m_FilterMap.remove( ID );
		resetConnFilter();
	}  /* removeFilter() */
	
	private synchronized void resetConnFilter()
	{
		OrFilter of = new OrFilter();
		
		/* first, build a collective filter from all outstanding filters */
		for ( String packetId : m_FilterMap.keySet() )
		{
			PacketIDFilter filt = m_FilterMap.get( packetId );
			of.addFilter( filt );
		}  /* for ( all filters in the filter map ) */
		
		/* remove packet listener, re-add it. */
		m_SDSConn.removePacketListener( this );
		if ( ! m_FilterMap.isEmpty() )
			m_SDSConn.addPacketListener( this, of );
	}  /* resetConnFilter() */
}  /* class SDSListener */
