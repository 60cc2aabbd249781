/*
 * Stand-in for the user's XMPP server and the voucher-safe servers (OFS, PKS, SDS, DHT).
 * It runs on this machine only.
 */
package standin.server;

import java.util.ArrayList;
import java.util.List;

import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xml.fragment.Renderer;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLFragment;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.DefaultDiscoAwareModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.core.base.handler.XMPPCoreStanzaHandler;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoRequest;
import org.apache.vysper.xmpp.modules.servicediscovery.management.Item;
import org.apache.vysper.xmpp.modules.servicediscovery.management.ItemRequestListener;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.dom4j.CharacterData;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.jivesoftware.spark.util.log.Log;

/**
 * The server's voucher-safe part: the two components in the server's disco#items, and the
 * IQ handlers that hand requests to the registered roles.
 */
final class VoucherSafeModule extends DefaultDiscoAwareModule implements ItemRequestListener {
	private final String m_Domain;
	private final List<ServiceRole> m_Roles;
	private final SharedState m_State;

	VoucherSafeModule(String domain, List<ServiceRole> roles, SharedState state) {
		m_Domain = domain;
		m_Roles = roles;
		m_State = state;
	}

	@Override
	public String getName() {
		return "voucher-safe stand-in";
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@Override
	protected void addItemRequestListeners(List<ItemRequestListener> itemRequestListeners) {
		itemRequestListeners.add(this);
	}

	/** Items of the server entity itself: the publisher (VP) and data store (SDS) components, of the roles it has. */
	public List<Item> getItemsFor(InfoRequest request) {
		if (request.getNode() != null
				|| (request.getTo() != null && !request.getTo().equals(new EntityImpl(null, m_Domain, null)))) {
			return null;
		}
		List<Item> items = new ArrayList<Item>();
		for (ServiceRole role : m_Roles) {
			if (role.getNamespace().endsWith("#vsc-ofs")) {
				items.add(new Item(new EntityImpl(null, "vp." + m_Domain, null), "Voucher Publisher (VP) Interface Component"));
			} else if (role.getNamespace().endsWith("#vsc-sds")) {
				items.add(new Item(new EntityImpl(null, "sds." + m_Domain, null), "Secure Data Store (SDS) Interface Component"));
			}
		}
		return items;
	}

	@Override
	protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
		for (ServiceRole role : m_Roles) {
			dictionary.add(new NamespaceHandlerDictionary(role.getNamespace(), new RoleHandler(role)));
		}
	}

	/** Hands get and set IQs of one namespace to a role and writes its answer. */
	private final class RoleHandler extends DefaultIQHandler {
		private final ServiceRole m_Role;

		RoleHandler(ServiceRole role) {
			m_Role = role;
		}

		@Override
		protected boolean verifyNamespace(Stanza stanza) {
			return verifyInnerNamespace(stanza, m_Role.getNamespace());
		}

		@Override
		protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
			return answer(stanza, session);
		}

		@Override
		protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext context, SessionContext session) {
			return answer(stanza, session);
		}

		private Stanza answer(IQStanza stanza, SessionContext session) {
			Element reply;
			try {
				String requestXML = new Renderer(stanza.getFirstInnerElement()).getComplete();
				Element request = DocumentHelper.parseText(requestXML).getRootElement();
				String sender = XMPPCoreStanzaHandler.extractSenderJID(stanza, session).getFullQualifiedName();
				synchronized (m_State) {
					reply = m_Role.handle(request, sender);
				}
			} catch (Exception e) {
				Log.error("role " + m_Role.getElementName() + " failed on request " + stanza.getID(), e);
				return null;
			}
			if (reply == null) {
				return null;
			}
			IQStanzaType type = reply.element("errcode") != null ? IQStanzaType.ERROR : IQStanzaType.RESULT;
			return StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), type, stanza.getID())
					.addPreparedElement(toXMLElement(reply, "")).build();
		}
	}

	/**
	 * Copies a dom4j element into Vysper's form. Children without a namespace take their parent's.
	 * Blank text next to child elements is left out, so the reply is compact.
	 */
	static XMLElement toXMLElement(Element element, String parentNamespace) {
		String ns = element.getNamespaceURI();
		if (ns == null || ns.length() == 0) {
			ns = parentNamespace;
		}
		List<Attribute> attributes = new ArrayList<Attribute>();
		for (Object a : element.attributes()) {
			org.dom4j.Attribute attr = (org.dom4j.Attribute) a;
			attributes.add(new Attribute(attr.getName(), attr.getValue()));
		}
		boolean hasChildren = !element.elements().isEmpty();
		List<XMLFragment> inner = new ArrayList<XMLFragment>();
		for (Object o : element.content()) {
			Node node = (Node) o;
			if (node instanceof Element) {
				inner.add(toXMLElement((Element) node, ns));
			} else if (node instanceof CharacterData && !(node instanceof org.dom4j.Comment)) {
				String text = node.getText();
				if (!(hasChildren && text.trim().length() == 0)) {
					inner.add(new XMLText(text));
				}
			}
		}
		return new XMLElement(ns, element.getName(), null, attributes, inner);
	}
}
