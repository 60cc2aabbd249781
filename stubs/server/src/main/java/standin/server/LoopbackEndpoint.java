/*
 * Stand-in for the user's XMPP server and the voucher-safe servers (OFS, PKS, SDS, DHT).
 * It runs on this machine only: this endpoint listens on a loopback address.
 */
package standin.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.executor.OrderedThreadPoolExecutor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.MinaBackedSessionContext;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.stanza.Stanza;

/**
 * The client port of the stand-in server: plain text (no TLS), the stanzas of one
 * session handled in order, one writer at a time per session.
 */
public final class LoopbackEndpoint implements Endpoint {
	private final String m_Host;
	private final int m_Port;
	private ServerRuntimeContext m_Context = null;
	private NioSocketAcceptor m_Acceptor = null;

	/**
	 * @param host loopback name or address to listen on
	 * @param port TCP port to listen on
	 */
	public LoopbackEndpoint(String host, int port) {
		m_Host = host;
		m_Port = port;
	}

	public void setServerRuntimeContext(ServerRuntimeContext context) {
		m_Context = context;
	}

	public void start() throws IOException {
		InetAddress addr = InetAddress.getByName(m_Host);
		if (!addr.isLoopbackAddress()) {
			throw new IOException("host " + m_Host + " is not a loopback address");
		}
		NioSocketAcceptor acceptor = new NioSocketAcceptor();
		acceptor.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
		acceptor.getFilterChain().addLast("executor", new ExecutorFilter(new OrderedThreadPoolExecutor(16)));
		acceptor.setHandler(new Handler(m_Context));
		acceptor.setReuseAddress(true);
		acceptor.bind(new InetSocketAddress(addr, m_Port));
		m_Acceptor = acceptor;
	}

	public void stop() {
		if (m_Acceptor != null) {
			m_Acceptor.unbind();
			m_Acceptor.dispose();
			m_Acceptor = null;
		}
	}

	/** Vysper's handler with the session set up as already encrypted and stanzas processed in order. */
	private static final class Handler extends XmppIoHandlerAdapter {
		private final ServerRuntimeContext m_Context;
		private final ProtocolWorker m_Worker = new ProtocolWorker();

		Handler(ServerRuntimeContext context) {
			m_Context = context;
			setServerRuntimeContext(context);
		}

		@Override
		public void sessionCreated(IoSession ioSession) throws Exception {
			SessionStateHolder stateHolder = new SessionStateHolder();
			SessionContext sessionContext = new SessionContext(m_Context, stateHolder, ioSession);
			// no TLS: SASL is offered at once and the client goes on in plain text
			stateHolder.setState(SessionState.ENCRYPTED);
			ioSession.setAttribute(ATTRIBUTE_VYSPER_SESSION, sessionContext);
			ioSession.setAttribute(ATTRIBUTE_VYSPER_SESSIONSTATEHOLDER, stateHolder);
			ioSession.getConfig().setIdleTime(IdleStatus.WRITER_IDLE, 1);
		}

		@Override
		public void messageReceived(IoSession ioSession, Object message) throws Exception {
			if (!(message instanceof Stanza)) {
				super.messageReceived(ioSession, message);
				return;
			}
			SessionContext sessionContext = (SessionContext) ioSession.getAttribute(ATTRIBUTE_VYSPER_SESSION);
			SessionStateHolder stateHolder = (SessionStateHolder) ioSession
					.getAttribute(ATTRIBUTE_VYSPER_SESSIONSTATEHOLDER);
			m_Worker.processStanza(m_Context, sessionContext, (Stanza) message, stateHolder);
		}

		/** One space to an idle logged-in client: it lets a waiting client reader finish its disconnect. */
		@Override
		public void sessionIdle(IoSession ioSession, IdleStatus status) throws Exception {
			SessionContext sessionContext = (SessionContext) ioSession.getAttribute(ATTRIBUTE_VYSPER_SESSION);
			if (sessionContext != null && sessionContext.getState() == SessionState.AUTHENTICATED) {
				sessionContext.writeSpace();
			}
		}
	}

	/** A session context whose writes do not interleave. */
	private static final class SessionContext extends MinaBackedSessionContext {
		private final IoSession m_IoSession;

		SessionContext(ServerRuntimeContext context, SessionStateHolder stateHolder, IoSession ioSession) {
			super(context, stateHolder, ioSession);
			m_IoSession = ioSession;
		}

		@Override
		public synchronized void write(Stanza stanza) {
			super.write(stanza);
		}

		@Override
		public synchronized void setIsReopeningXMLStream() {
			super.setIsReopeningXMLStream();
		}

		synchronized void writeSpace() {
			m_IoSession.write(IoBuffer.wrap(new byte[] {' '}));
		}
	}
}
