package org.renritro.spark;

import java.net.InetSocketAddress;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.spark.SparkManager;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.ui.TabManager;

/**
 * <p>Listens for responses from public key servers and takes action on
 * behalf of other classes when they are received.</p>
 * 
 * <p>It looks up the publisher's public key, so that the receipt details
 * blob of a pending message can be encrypted before that message is sent
 * on to the OFS, and it looks up the certificate of a voucher safe so that
 * its public key can be obtained.</p>
 * 
 * <p>It keeps its own connection to a public key server, logged in
 * anonymously.</p>
 *
 */
public final class PKSListener implements PacketListener {
	/* This is a pointer to the SafeClient instance. */
	private SafeClient m_Plugin;
	
	/* When we get our publisher's public key, we need to know with what message
	 * to proceed.  This attribute stores that message.  It is nulled
	 * otherwise. */
	private OFSMessage m_PendInitSafe;
	
	/* This is our connection to the (a) public key server.  It is null if 
	 * there is no such connection. */
	private XMPPConnection m_PKSConn;
	
	public PKSListener(SafeClient plugin) {
	    m_Plugin = plugin;
	}
	
	/**
	 * Handles data from the dispatcher.
	 * @param packet the incoming packet.
	 */    
	public void processPacket(Packet packet) {
		/* First, test packet. */
		XMPPConnection OFSconn = SparkManager.getConnection();
		TabManager tm = m_Plugin.getTabManager();
		
		if ( packet instanceof PKSMessage ) {
			PKSMessage thisMsg = (PKSMessage)packet;
			String opcode = thisMsg.getOpcode();
			VsState stateObj = m_Plugin.getVsState();
			stateObj.setLastActivity( thisMsg );
			
			if ( thisMsg.getType() == IQ.Type.ERROR )
			{
				Log.error( "Got an error: code " +
					thisMsg.getErrcode() + ", " +
					thisMsg.getErrmsg() );
				
				tm.showError( "PKS error code " + thisMsg.getErrcode() +
				    ", " + thisMsg.getErrmsg() );
				
				m_PKSConn.removePacketListener( this );
				return;
			}  /* if there was some error */
 
			else if ( opcode.equalsIgnoreCase("REP_pubkey") ) {
				/* Get publisher's public key, encrypt the pending message's
				 * details blob with it, and send that message to the OFS. */
				
			    PublicKey vpPubkey = EncodingUtils.getPubkeyFromBase64Str(
			        thisMsg.getPublic_key() );
				
			    if ( vpPubkey == null )
			    {
			        Log.error( "VP pubkey transmitted was not valid" );
			        tm.showError( "Invalid publisher pubkey" );
			        m_PKSConn.removePacketListener( this );
			        return;
			    }  /* if we didn't get a valid key */
			    
				/* encrypt the details blob in OFSMessage with this key */
			    String encDetBlob = EncodingUtils.makeBase64PubkeyEncStr(
			        m_PendInitSafe.getDetails_blob(), vpPubkey );
			    if ( encDetBlob == null )
			    {
			    	Log.error( "Could not encrypt details blob for VP");
			    	tm.showError( "error encrypting details blob with VP pubkey" );
			    	m_PKSConn.removePacketListener( this );
			    	return;
			    }  /* if we couldn't encrypt the blob */
			    
			    m_PendInitSafe.setDetails_blob( encDetBlob );
				
			    /* Put filter in place for the OFS reply, and send 
			     * pending message to OFS. */
    			PacketIDFilter pFilter = new PacketIDFilter(
    				m_PendInitSafe.getPacketID() );
    			OFSconn.addPacketListener( m_Plugin.getOFSListener(), pFilter );
    			OFSconn.sendPacket( m_PendInitSafe );
    			
    			/* and make a note that we sent a packet now */
    			m_Plugin.getVsState().setLastActivity( m_PendInitSafe );
    			
    			/* and clean up leftover object */
    			m_PendInitSafe = null;
			
			}  /* if we got a public key */ 
			
			else
			{
				/* bad opcode */
				Log.error( "Unrecognized PKS opcode " + opcode + ", XML: " +
					packet.toXML() );
				tm.showError( "PKS reply opcode unrecognized, " + opcode );
			}  /* opcode switch */
			
		}  /* if we got a PKSMessage */
 
		else {
			Log.error( "Non-PKSMessage packet received, with XML: "
					+ packet.toXML() );
		}  /* if we didn't understand the packet */
 
		/* Remove this packet listener. */
		m_PKSConn.removePacketListener( this );
	}  /* processPacket() */

	public void setPendingMsg( OFSMessage msg )
	{
		m_PendInitSafe = msg;
	}  /* setPendingMsg() */
	
	public void setPKSConnection( XMPPConnection conn )
	{
		if ( conn.isConnected() )
		{
			if ( m_PKSConn != null )
				m_PKSConn.disconnect();
			
			m_PKSConn = conn;
		}  /* if we got a valid connection */
	}  /* setPKSConnection() */

	
	private String getRandomPKSDomain()
	{
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		
		/* get a destination domain at which to look for key */
		HashMap<String,ArrayList<InetSocketAddress>> keyServers
		    = secrets.getKeyServers();
		if ( keyServers.isEmpty() )
		{
		    Log.error( "No key servers defined" );
		    return null;
		}  /* if there are no key servers defined */

		ArrayList<String> pksDomains = new ArrayList<String>( 
		    keyServers.keySet() );
		int numDom = pksDomains.size();
		int   domIdx   = 0;
		if ( numDom > 1 )
		{
		    Random rng = new Random();
		    domIdx = rng.nextInt( numDom );
		}  /* if we got more than one domain key */
		
		return pksDomains.get( domIdx );
		
	}  /* getRandomPKSDomain() */
	
	/**
	 * Tries to obtain publisher's public key from appropriate public key
	 *     server(s).  If successful, inserts it into VsSecrets object and 
	 *     returns true.
	 * 
	 * @return true if key successfully obtained, false if not.
	 */
	public boolean obtainVPpubkey()
	{
		VsState vsState = m_Plugin.getVsState();
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		TabManager tm = m_Plugin.getTabManager();

		/* get destination domain */
		String pksDomain = getRandomPKSDomain();
		if ( pksDomain == null )
		{
		    Log.error( "Cannot look up VP key, no key servers defined" );
		    tm.showError( "cannot look up VP public key",
		        "no key servers defined" );
		    return false;
		}  /* if there were no key servers defined */
		
		/* Create the message to look up the publisher's key. */
	    PKSMessage getVPkey = new PKSMessage();
        getVPkey.setType( IQ.Type.GET );
        getVPkey.setTo( pksDomain );
        getVPkey.setOpcode( "REQ_get_pubkey" );
        getVPkey.setUser_id( secrets.getPublisher() );   // publisher's own name
        getVPkey.setPacketID( "get_" + vsState.getNextPKSid() );
		
		XMPPConnection pksConn = null;
		boolean needNewConn = true;
		if ( m_PKSConn != null && m_PKSConn.isConnected() )
		{
		    if ( m_PKSConn.getServiceName().equals(pksDomain) )
            {
                needNewConn = false;
            }  /* if we are already connected to the right domain */
		}  /* if a PKS connection already exists */
		
		if ( needNewConn )
		{
		    if ( m_PKSConn != null && m_PKSConn.isConnected() )
		        closePKSConnection();
		    ArrayList<InetSocketAddress> paths =
		        secrets.getKeyServers().get( pksDomain );
		    for ( InetSocketAddress keyServ : paths )
		    {
		        ConnectionConfiguration cc =
		            new ConnectionConfiguration( keyServ.getHostName(),
		                keyServ.getPort(), pksDomain );
		        pksConn = new XMPPConnection( cc );
		        
		        try
		        {
		            pksConn.connect();
		        }
		        catch ( XMPPException xe )
		        {
		            Log.error( "Could not connect to PKS", xe );
		            continue;
		        }  /* if we couldn't connect */
	
		        /* log into server anonymously */
		        try
		        {
		            pksConn.loginAnonymously();
		            setPKSConnection( pksConn );   // successful anon login
		        }  /* try to log in as anon */
		        catch ( XMPPException xe )
		        {
		            Log.error( "Could not login anon to PKS", xe );
		            pksConn.disconnect();
		            continue;   // try next key server
		        }  /* if we could not log in as anon */
			
		        break;  // drop out of keyserver retry loop
		    }  /*  for ( all key servers ) */
		    
		    /* ensure we left with a valid connection */
		    if ( m_PKSConn == null || ! m_PKSConn.isConnected() )
		    {
		        tm.showError( "unable to fetch publisher pubkey from "
	                + "key server", "PKS connect failed",
	                "log out and try again later" );
		        return false;
		    }  /* if we couldn't connect */
		}  /* if we need to get and set a new PKS connection */

		/* make a collector object, assign its XMPPConnection in message,
		 * send message on this connection */
		PacketIDFilter pksFilt = new PacketIDFilter( getVPkey.getPacketID() );
		PacketCollector repColl = m_PKSConn.createPacketCollector( pksFilt );
		getVPkey.setFrom( m_PKSConn.getUser() );
        m_PKSConn.sendPacket( getVPkey );
        vsState.setLastActivity( getVPkey );
		
		/* Get key server's response. */
		Packet pksRep = repColl.nextResult(m_Plugin.getTimeout());
		repColl.cancel();
		if ( pksRep == null )
		{
			Log.error( "PKS not responding" );
			tm.showError( "unable to fetch publisher pubkey from key server",
				"timeout, PKS not responding", "try again later" );
			m_PKSConn.disconnect();
			return false;
		}  /* if no response */
		
		/* Check reply, and complete transaction if received. */
		if ( pksRep instanceof PKSMessage )
		{
			PKSMessage ksRep = (PKSMessage) pksRep;
			String pksOp = ksRep.getOpcode();
			vsState.setLastActivity( ksRep );
			
			if ( ksRep.getType() == IQ.Type.ERROR )
			{
				Log.error( "Got an error: code " +
					ksRep.getErrcode() + ", " +
					ksRep.getErrmsg() );
				tm.showError( "unable to fetch publisher pubkey from key server",
					"received error code " + ksRep.getErrcode() + " , " +
					ksRep.getErrmsg() );
				return false;
			}
			
			/* Pull the VP public key, insert it in the VsSecrets object,
			 * and return true. */
			if ( pksOp.equalsIgnoreCase("REP_pubkey") )
			{
				PublicKey vpPubkey = EncodingUtils.getPubkeyFromBase64Str(
					ksRep.getPublic_key() );
				if ( vpPubkey != null )
				{
					secrets.setVPKey( vpPubkey );
                    return true;
				}  /* if we got a valid pubkey */
				else
				{
					Log.error( "Null VP key after parsing" );
					tm.showError( "unable to fetch publisher pubkey from key server",
						"unparseable publisher key received" );
					return false;
				}
			}  /* if we got a pubkey reply */
			
			else
			{
				Log.error( "Aberrant opcode " + pksOp + " on PKS reply" );
				return false;
			}
			
		}  /* if we got PKS response */
		else
		{
			Log.error( "Weird non-PKSMessage IQ received from PKS: " +
				pksRep.toXML() );
			return false;
		}  /* if we got some unknown response packet */
	}  /* looks up VP key */
	
	/**
	 * Tries to obtain Voucher Safe's public key from appropriate public key
	 *     server(s).  If successful, returns it; if not, returns null.
	 * 
	 * @param vsNum The number of the voucher safe whose key is wanted.
	 * 
	 * @return A Java public key, if successful; null if not.
	 */
	public PublicKey obtainVSpubkey( String vsNum )
	{
		VsState vsState = m_Plugin.getVsState();
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		TabManager tm = m_Plugin.getTabManager();

		/* get destination domain */
		String pksDomain = getRandomPKSDomain();
		if ( pksDomain == null )
		{
		    Log.error( "Cannot look up VS key, no key servers defined" );
		    tm.showError( "cannot look up public key for VS# " + vsNum,
		        "no key servers defined" );
		    return null;
		}  /* if there were no key servers defined */
		
		/* Create the message to look up the VS certificate. */
		PKSMessage getCert = new PKSMessage();
		getCert.setType( IQ.Type.GET );
		getCert.setTo( pksDomain );
		getCert.setPacketID( "get_" + vsState.getNextPKSid() );
		getCert.setOpcode( "REQ_get_cert" );
		getCert.setUser_id( vsNum );		// voucher safe whose cert we want
		
		XMPPConnection pksConn = null;
		boolean needNewConn = true;
		if ( m_PKSConn != null && m_PKSConn.isConnected() )
		{
		    if ( m_PKSConn.getServiceName().equals(pksDomain) )
            {
                needNewConn = false;
            }  /* if we are already connected to the right domain */
		}  /* if a PKS connection already exists */
		
		if ( needNewConn )
		{
		    if ( m_PKSConn != null && m_PKSConn.isConnected() )
		        closePKSConnection();
		    ArrayList<InetSocketAddress> paths =
		        secrets.getKeyServers().get( pksDomain );
		    for ( InetSocketAddress keyServ : paths )
		    {
		        ConnectionConfiguration cc =
		            new ConnectionConfiguration( keyServ.getHostName(),
		                keyServ.getPort(), pksDomain );
		        pksConn = new XMPPConnection( cc );
		        
		        try
		        {
		            pksConn.connect();
		        }
		        catch ( XMPPException xe )
		        {
		            Log.error( "Could not connect to PKS", xe );
		            continue;
		        }  /* if we couldn't connect */
	
		        /* log into server anonymously */
		        try
		        {
		            pksConn.loginAnonymously();
		            setPKSConnection( pksConn );   // successful anon login
		        }  /* try to log in as anon */
		        catch ( XMPPException xe )
		        {
		            Log.error( "Could not login anon to PKS", xe );
		            pksConn.disconnect();
		            continue;   // try next key server
		        }  /* if we could not log in as anon */
			
		        break;  // drop out of keyserver retry loop
		    }  /*  for ( all key servers ) */
		    
		    /* ensure we left with a valid connection */
		    if ( m_PKSConn == null || ! m_PKSConn.isConnected() )
		    {
		        tm.showError( "unable to fetch VS# " + vsNum + " pubkey from "
	                + "key server", "could not connect to PKS",
	                "log out and try again later" );
		        return null;
		    }  /* if we couldn't connect */
		}  /* if we need to get and set a new PKS connection */

		/* make a collector object, assign its XMPPConnection in message,
		 * send message on this connection */
		PacketIDFilter pksFilt = new PacketIDFilter( getCert.getPacketID() );
		PacketCollector repColl = m_PKSConn.createPacketCollector( pksFilt );
		getCert.setFrom( m_PKSConn.getUser() );
		m_PKSConn.sendPacket( getCert );
		vsState.setLastActivity( getCert );
		
		/* Get key server's response. */
		Packet pksRep = repColl.nextResult(m_Plugin.getTimeout());
		repColl.cancel();
		if ( pksRep == null )
		{
			Log.error( "PKS not responding" );
			tm.showError( "unable to fetch VS# " + vsNum + " pubkey from key server",
				"timeout, PKS not responding", "try again later" );
			m_PKSConn.disconnect();
			return null;
		}  /* if no response */
		
		/* Check reply, and complete transaction if received. */
		if ( pksRep instanceof PKSMessage )
		{
			PKSMessage ksRep = (PKSMessage) pksRep;
			String pksOp = ksRep.getOpcode();
			vsState.setLastActivity( ksRep );
			
			if ( ksRep.getType() == IQ.Type.ERROR )
			{
				tm.showError( "unable to fetch VS# " + vsNum +
					" pubkey from key server", "received error code "
					+ ksRep.getErrcode() + ", " + ksRep.getErrmsg() );
				return null;
			}
			
			/* Parse the certificate and return its public key. */
			if ( pksOp.equalsIgnoreCase("REP_cert") )
			{
				X509Certificate vsCert = EncodingUtils.getCertFromBase64Str(
					ksRep.getCertificate() );
				if ( vsCert != null )
				{
					/* accept only a current certificate signed by the publisher */
					try
					{
						vsCert.checkValidity();
						vsCert.verify( secrets.getVPKey() );
					}
					catch ( Exception e )
					{
						Log.error( "VS cert did not verify", e );
						tm.showError( "unable to fetch VS# " + vsNum +
						    " pubkey from key server",
							"certificate did not verify" );
						return null;
					}
					return vsCert.getPublicKey();
				}  /* if we got a valid X509 certificate */
				else
				{
					Log.error( "Null VS cert after parsing" );
					tm.showError( "unable to fetch VS# " + vsNum +
					    " pubkey from key server",
						"unparseable cert received" );
					return null;
				}
			}  /* if we got a certificate reply */
			
			else
			{
				Log.error( "Aberrant opcode " + pksOp + " on PKS reply" );
				tm.showError( "unable to fetch VS# " + vsNum +
					" pubkey from key server", "bad reply opcode" );
				return null;
			}
			
		}  /* if we got PKS response */
		else
		{
			Log.error( "Weird non-PKSMessage IQ received from PKS: " +
				pksRep.toXML() );
			return null;
		}  /* if we got some unknown response packet */
	}  /* looks up VS key */
	
	public void closePKSConnection()
	{
		if ( m_PKSConn != null )
		{
			m_PKSConn.disconnect();
			m_PKSConn = null;
		}  /* if we are connected to PKS */
	}  /* closePKSConnection() */
}  /* class PKSListener */
