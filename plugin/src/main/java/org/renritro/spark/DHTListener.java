package org.renritro.spark;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.ui.TabManager;

/**
 * <p>Listens on the DHT connection for replies from the DHT server
 * (wire format in DHTMessage) and keeps the user's DHT records.</p>
 *
 * <p>It keeps the DHT XMPPConnection, a map of outstanding packet-ID
 * filters (the listener is registered on the connection with a filter
 * matching any of them), the pending mark requests, and the raw records
 * last listed by the DHT, record id to encrypted record.</p>
 *
 * <p>REP_records replaces the record map while the reply is handled, so a
 * synchronous query sees the new records when it returns, then the tab
 * manager is asked for M_WORK_DHT_REGEN. REP_records_marked drops the marked
 * ids from the map and asks for M_WORK_DHT_REGEN too. REP_receipt_stored goes
 * to the incoming payment pane.</p>
 *
 * <p>As a Runnable, it has the tab manager make the queued UI
 * transition.</p>
 */
public final class DHTListener implements PacketListener, Runnable {
	/* This is a pointer to SafeClient. */
	private SafeClient m_PluginPtr;

	/* This is a pointer to the connection on which we're listening and
	 * receiving and parsing packets from the server. */
	private XMPPConnection m_DHTConn;

	/* Set of outstanding packet-ID filters used to receive DHT reponses. */
	private Hashtable<String,PacketIDFilter> m_FilterMap;

	/* Mark requests sent and not yet answered, by packet ID. */
	private Hashtable<String,DHTMessage> m_MarkReqs;

	/* Records last listed by the DHT, record id to encrypted record. */
	private ConcurrentHashMap<Integer,String> m_DHTrecs;

	public DHTListener( SafeClient plugin ) {
		m_PluginPtr = plugin;
		m_FilterMap = new Hashtable<String,PacketIDFilter>();
		m_MarkReqs = new Hashtable<String,DHTMessage>();
		m_DHTrecs = new ConcurrentHashMap<Integer,String>();
	}

	/**
	 * Handles all DHT replies and routes them to the appropriate class.
	 * Also called directly with the reply (or local time-out reply) of a
	 * synchronous records query.
	 * @param packet the incoming packet.
	 */
	public void processPacket(Packet packet) {

		if ( packet instanceof DHTMessage ) {
			DHTMessage thisMsg = (DHTMessage)packet;
			String opcode = thisMsg.getOpcode();
			TabManager tm = m_PluginPtr.getTabManager();

			/* Consider this to be activity on the DHT connection, for
			 * time-outs. */
			VsState stateObj = m_PluginPtr.getVsState();
			stateObj.setLastActivity( thisMsg );

			if ( opcode.equalsIgnoreCase("REP_receipt_stored") )
			{
				/* the incoming pane handles success and errors */
				tm.getIncomingPane().recordReceiptUpload( thisMsg );
			}  /* if we got a reply to a receipt upload */

			else if ( thisMsg.getType() == IQ.Type.ERROR )
			{
				Log.error( "Got an error: code " +
					thisMsg.getErrcode() + ", " +
					thisMsg.getErrmsg() );

				if ( opcode.equalsIgnoreCase("REP_records") )
				{
					tm.showError( "cannot list DHT records",
						"DHT error code " + thisMsg.getErrcode() + ", " +
						thisMsg.getErrmsg(), "click Refresh later to try again" );

					/* the first query after login must still finish the
					 * login, so the main menu is enabled */
					if ( tm.getLoginInitState() )
					{
						tm.queueTransition( new Integer(TabManager.M_WORK_DHT_REGEN) );
						new Thread(this).start();
					}
				}  /* if we could not list records */
				else if ( opcode.equalsIgnoreCase("REP_records_marked") )
				{
					m_MarkReqs.remove( thisMsg.getPacketID() );
					tm.showError( "cannot mark DHT record read",
						"DHT error code " + thisMsg.getErrcode() + ", " +
						thisMsg.getErrmsg() );
				}  /* if we could not mark records */
				else
				{
					tm.showError( "error accessing DHT",
						"error code " + thisMsg.getErrcode() + ", " +
						thisMsg.getErrmsg() );
				}
			}  /* if we got an IQ of the error kind */

			else if ( opcode.equalsIgnoreCase("REP_records") )
			{
				/* Replace the records before returning, since synchronous
				 * callers read them as soon as the query returns. */
				Hashtable<Integer,String> recs = thisMsg.getRecords();
				m_DHTrecs.keySet().retainAll( recs.keySet() );
				m_DHTrecs.putAll( recs );

				tm.queueTransition( new Integer(TabManager.M_WORK_DHT_REGEN) );
				new Thread(this).start();
			}  /* if we got the record list */

			else if ( opcode.equalsIgnoreCase("REP_records_marked") )
			{
				/* drop the records of the matching mark request */
				DHTMessage markReq = m_MarkReqs.remove( thisMsg.getPacketID() );
				ArrayList<Integer> marked = ( markReq != null ) ?
					markReq.getMarkList() : thisMsg.getMarkList();
				for ( Integer recId : marked )
					m_DHTrecs.remove( recId );

				tm.queueTransition( new Integer(TabManager.M_WORK_DHT_REGEN) );
				new Thread(this).start();
			}  /* if we got a mark confirmation */

			else
			{
				/* Could not recognize the reply opcode. */
				Log.error( "Unrecognized DHT reply opcode " + opcode +
					", XML: " + packet.toXML() );

				tm.showError( "Bad DHT reply opcode: " + opcode );
			}  /* general recovery case of bad reply */

		}  /* if we got a DHT reply packet */

		else {
			Log.error( "Non-DHTMessage packet received, with XML: "
					+ packet.toXML() );
		}  /* if we did not get DHT reply packet */

		/* Remove the filter from our list, if it exists in there. */
		removeFilter( packet.getPacketID() );
	}

	/**
	 * Get the records last listed by the DHT (live map).
	 * @return record id to encrypted record
	 */
	public ConcurrentHashMap<Integer,String> getDHTrecs() {
		return m_DHTrecs;
	}

	/**
	 * Remember a mark request, so its records can be dropped when the DHT
	 * confirms it.
	 * @param markReq the REQ_mark_records packet about to be sent
	 */
	public void recordMarkReq( DHTMessage markReq ) {
		if ( markReq == null )
			return;

		m_MarkReqs.put( markReq.getPacketID(), markReq );
	}  /* recordMarkReq() */

	/**
	 * Get the stored connection pointer.
	 * Checks for "closed" connection and returns null if so.
	 * @return The XMPPConnection member variable, or null.
	 */
	public XMPPConnection getDHTConnection() {
		if ( m_DHTConn != null && ! m_DHTConn.isConnected() )
		{
			m_DHTConn.disconnect();
			m_DHTConn = null;
		}  /* if we were saving a connection, but it was disconnected */

		return m_DHTConn;
	}  /* getDHTConnection() */

	public void setDHTConnection( XMPPConnection conn )
	{
		if ( conn.isConnected() )
		{
			if ( m_DHTConn != null )
				m_DHTConn.disconnect();

			m_DHTConn = conn;
		}  /* if we got a valid connection */
	}  /* setDHTConnection() */

	public void closeDHTConnection()
	{
		if ( m_DHTConn != null )
		{
			m_DHTConn.disconnect();
			m_DHTConn = null;
		}  /* if we are connected to DHT */
	}  /* closeDHTConnection() */

	/**
	 * Has the tab manager make the queued UI transition.
	 */
	@Override
	public void run()
	{
		m_PluginPtr.getTabManager().makeTransition();
	}  /* run() */


	public void addFilter( String ID, PacketIDFilter filter )
	{
		if ( ID == null || ID.isEmpty() || filter == null )
			return;

		/* don't re-add a filter which was previously added */
		if ( m_FilterMap.containsKey( ID ) )
			return;

		m_FilterMap.put( ID, filter );
		resetConnFilter();
	}  /* addFilter() */

	public void removeFilter( String ID )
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
		if ( m_DHTConn == null )
			return;

		m_DHTConn.removePacketListener( this );
		if ( ! m_FilterMap.isEmpty() )
			m_DHTConn.addPacketListener( this, of );
	}  /* resetConnFilter() */
}  /* class DHTListener */
