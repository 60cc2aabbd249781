/*
 * Stand-in for the user's XMPP server and the voucher-safe servers (OFS, PKS, SDS, DHT).
 * It runs on this machine only: it listens on a loopback address and keeps everything in memory.
 */
package standin.server;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.Anonymous;
import org.apache.vysper.xmpp.authorization.SASLMechanism;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.dom4j.Element;
import org.jivesoftware.spark.util.log.Log;

/**
 * The XMPP server (Apache Vysper, embedded) the Spark stand-in logs into, with the voucher-safe
 * roles on its one domain. Settings come from a properties file (first argument, default
 * stubs/server/server.properties): domain, host (loopback only), port, accounts
 * (user:password,user:password) and roles (class names of the roles, each with a public
 * constructor taking the SharedState).
 */
public final class StandInServer {
	private final Properties m_Settings;
	private final SharedState m_State;
	private final List<ServiceRole> m_Roles = new ArrayList<ServiceRole>();
	private XMPPServer m_Server = null;

	/**
	 * @param settings domain, host, port, accounts; roles are read by {@link #withRoles} only
	 */
	public StandInServer(Properties settings) {
		m_Settings = settings;
		m_State = new SharedState(settings);
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/server/server.properties");
		try {
			settings.load(in);
		} finally {
			in.close();
		}
		final StandInServer server = withRoles(settings);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.stop();
			}
		});
		System.out.println("stand-in server for " + server.getState().getDomain() + " on "
				+ server.getState().getHost() + ":" + server.getState().getPort());
		Thread console = new Thread(new IssuerConsole(server, System.in, System.out), "issuer console");
		console.setDaemon(true);
		console.start();
	}

	/**
	 * @param settings as for the constructor, with roles: the class names of the roles to add
	 * @return a server, not yet started, with those roles added
	 */
	public static StandInServer withRoles(Properties settings) {
		StandInServer server = new StandInServer(settings);
		for (String name : list(settings.getProperty("roles"))) {
			try {
				server.addRole((ServiceRole) Class.forName(name).getConstructor(SharedState.class)
						.newInstance(server.getState()));
			} catch (ReflectiveOperationException roe) {
				Log.error("cannot make role " + name, roe);
			}
		}
		return server;
	}

	/** @return the state all roles of this server share */
	public SharedState getState() {
		return m_State;
	}

	/**
	 * Registers a role; its IQs are answered once the server is started.
	 *
	 * @param role a role made with this server's shared state
	 */
	public void addRole(ServiceRole role) {
		role.setServer(this);
		m_Roles.add(role);
	}

	/** Starts listening, with the accounts of the settings and the registered roles. */
	public void start() throws Exception {
		String domain = m_State.getDomain();
		MemoryStorageProviderRegistry registry = new MemoryStorageProviderRegistry();
		AccountManagement accounts = (AccountManagement) registry.retrieve(AccountManagement.class);
		for (String account : list(m_Settings.getProperty("accounts"))) {
			int colon = account.indexOf(':');
			accounts.addUser(EntityImpl.parse(account.substring(0, colon) + "@" + domain), account.substring(colon + 1));
		}

		XMPPServer server = new XMPPServer(domain);
		server.setStorageProviderRegistry(registry);
		server.addEndpoint(new LoopbackEndpoint(m_State.getHost(), m_State.getPort()));
		// Vysper needs TLS settings to start; TLS is never offered
		server.setTLSCertificateInfo((InputStream) null, "unused");
		server.setSASLMechanisms(Arrays.asList((SASLMechanism) new Anonymous()));
		server.start();
		server.addModule(new VoucherSafeModule(domain, m_Roles, m_State));
		m_Server = server;
	}

	/** Stops listening. */
	public void stop() {
		if (m_Server != null) {
			m_Server.stop();
			m_Server = null;
		}
	}

	/**
	 * Sends a message of type normal that carries an extension element to a logged-in user.
	 * A user who is not logged in does not get it.
	 *
	 * @param from sender JID written into the message
	 * @param to bare or full JID of the receiver
	 * @param extension the message's child element
	 */
	public void pushMessage(String from, String to, Element extension) {
		try {
			Entity receiver = EntityImpl.parse(to);
			Stanza msg = StanzaBuilder.createMessageStanza(EntityImpl.parse(from), receiver, MessageStanzaType.NORMAL,
					null, null).addPreparedElement(VoucherSafeModule.toXMLElement(extension, "")).build();
			m_Server.getServerRuntimeContext().getStanzaRelay().relay(receiver, msg, new IgnoreFailureStrategy());
		} catch (Exception e) {
			Log.error("cannot push a message to " + to, e);
		}
	}

	/** @return the comma-separated entries of a setting, trimmed, without empty ones */
	private static List<String> list(String setting) {
		List<String> entries = new ArrayList<String>();
		for (String s : (setting == null ? "" : setting).split(",")) {
			if (s.trim().length() > 0) {
				entries.add(s.trim());
			}
		}
		return entries;
	}
}
