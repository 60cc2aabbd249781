/*
 * Stand-in for the user's XMPP server and the voucher-safe servers (OFS, PKS, SDS, DHT).
 * It runs on this machine only.
 */
package standin.server;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * One voucher-safe service (OFS, PKS, SDS or DHT): answers the IQs whose child element is in
 * its namespace, whatever their 'to'. A role is registered with {@link StandInServer#addRole}.
 * Calls of {@link #handle} of all roles are made one at a time, under the lock of the shared state.
 */
public abstract class ServiceRole {
	private final String m_ElementName;
	private final String m_Namespace;
	private final SharedState m_State;
	private StandInServer m_Server = null;

	/**
	 * @param elementName name of the request and reply child element, e.g. sys_pks
	 * @param namespace its namespace, e.g. jabber:iq:voucher-safe#sys-pks
	 * @param state the state shared by all roles of this server
	 */
	protected ServiceRole(String elementName, String namespace, SharedState state) {
		m_ElementName = elementName;
		m_Namespace = namespace;
		m_State = state;
	}

	/**
	 * Answers one request.
	 *
	 * @param request the IQ's child element (request.asXML() gives it as text)
	 * @param sender full JID of the sender
	 * @return the reply's child element, best made with {@link #newReply} or {@link #newError};
	 *         the reply IQ is of type error exactly when it has an errcode child, else result;
	 *         null sends no reply
	 */
	public abstract Element handle(Element request, String sender);

	public String getElementName() {
		return m_ElementName;
	}

	public String getNamespace() {
		return m_Namespace;
	}

	protected SharedState getState() {
		return m_State;
	}

	void setServer(StandInServer server) {
		m_Server = server;
	}

	/**
	 * @param opcode reply opcode
	 * @return a reply child element in this role's namespace that holds the opcode; add further
	 *         children with addElement(name).setText(value)
	 */
	protected Element newReply(String opcode) {
		Element reply = DocumentHelper.createElement(QName.get(m_ElementName, m_Namespace));
		reply.addElement("opcode").setText(opcode);
		return reply;
	}

	/**
	 * @param opcode reply opcode
	 * @param errcode error code
	 * @param errmsg error text
	 * @return an error reply child element: opcode, errcode and errmsg
	 */
	protected Element newError(String opcode, int errcode, String errmsg) {
		Element reply = newReply(opcode);
		reply.addElement("errcode").setText(Integer.toString(errcode));
		reply.addElement("errmsg").setText(errmsg);
		return reply;
	}

	/**
	 * Sends a message of type normal that carries an extension element to a logged-in user.
	 * A user who is not logged in does not get it.
	 *
	 * @param from sender JID written into the message
	 * @param to bare or full JID of the receiver
	 * @param extension the message's child element
	 */
	protected void pushMessage(String from, String to, Element extension) {
		m_Server.pushMessage(from, to, extension);
	}
}
