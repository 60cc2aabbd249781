package org.renritro.spark;

import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.packet.Packet;

/**
 * Session state of the plug-in: whether a safe is logged in, when the last
 * activity (a request sent or a reply received) happened, and the sequence
 * numbers that make the packet ids of the requests sent to each service
 * (OFS, SDS, PKS, DHT) unique.  The inactivity timer (SafeClient.run) logs
 * the safe out when isExpired() reports that the session has been idle for
 * longer than the user's preference.
 */
public final class VsState
{
	/** Is a safe logged in? */
	private volatile boolean m_LoggedIn;
	/** Time of the last activity, in ms since the epoch */
	private volatile long m_LastActivity;

	/** Sequence numbers of the request ids, one per service */
	private final AtomicInteger m_OFSid = new AtomicInteger();
	private final AtomicInteger m_SDSid = new AtomicInteger();
	private final AtomicInteger m_PKSid = new AtomicInteger();
	private final AtomicInteger m_DHTid = new AtomicInteger();

	/** A fresh state: not logged in, active as of now */
	public VsState()
	{
		m_LoggedIn = false;
		m_LastActivity = System.currentTimeMillis();
	}

	/** Accessor - login status
	 * @return true when a safe is logged in */
	public boolean
	isLoggedIn()
	{ return m_LoggedIn; }

	/** Mutator - login status
	 * @param loggedIn true on login, false on logout */
	public void
	setLoggedIn(boolean loggedIn)
	{
		m_LoggedIn = loggedIn;
	}

	/** Record an activity now: a request sent, a reply received, or (with a
	 * null packet) a user action that sends nothing.  Only the time is kept.
	 * @param pkt the packet sent or received, or null */
	public void
	setLastActivity(Packet pkt)
	{
		m_LastActivity = System.currentTimeMillis();
	}

	/** Has the session been idle for longer than the given time?
	 * @param seconds allowed idle time in seconds
	 * @return true when more than that has passed since the last activity */
	public boolean
	isExpired(int seconds)
	{
		long idle = System.currentTimeMillis() - m_LastActivity;
		return idle > seconds * 1000L;
	}

	/** Next sequence number for an OFS request id
	 * @return a number not yet handed out for the OFS */
	public int
	getNextOFSid()
	{ return m_OFSid.incrementAndGet(); }

	/** Next sequence number for an SDS request id
	 * @return a number not yet handed out for the SDS */
	public int
	getNextSDSid()
	{ return m_SDSid.incrementAndGet(); }

	/** Next sequence number for a PKS request id
	 * @return a number not yet handed out for the PKS */
	public int
	getNextPKSid()
	{ return m_PKSid.incrementAndGet(); }

	/** Next sequence number for a DHT request id
	 * @return a number not yet handed out for the DHT */
	public int
	getNextDHTid()
	{ return m_DHTid.incrementAndGet(); }
}
