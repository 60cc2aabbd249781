package org.renritro.spark;

import java.util.Hashtable;
import java.util.Iterator;

import org.dom4j.Element;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/**
 * <p>A web shop's order, carried as the web_vsc extension (namespace
 * jabber:message:voucher-safe#web-vsc) of a normal message sent to the
 * user's JID:</p>
 * <pre>
 * &lt;message to="user@domain" type="normal"&gt;
 *  &lt;web_vsc xmlns="jabber:message:voucher-safe#web-vsc"&gt;
 *   &lt;subject&gt;Order 1234 at Example Shop&lt;/subject&gt;
 *   &lt;order_info&gt;B64&lt;/order_info&gt;
 *  &lt;/web_vsc&gt;
 * &lt;/message&gt;
 * </pre>
 * <p>The subject labels the order in the payment pane; when absent, the
 * message's own subject is used. order_info is
 * EncodingUtils.makeBase64DESkeyEncStr(orderXML, code.getBytes()), i.e. 3DES
 * (DESede/ECB/PKCS5Padding, the code's bytes truncated or zero padded to 24)
 * then Base64, where the code is the decryption code the shop shows the user
 * and orderXML is:</p>
 * <pre>
 * &lt;order&gt;&lt;payee_vs&gt;5678@vp.example&lt;/payee_vs&gt;&lt;amount&gt;12.50&lt;/amount&gt;
 * &lt;currency&gt;USD&lt;/currency&gt;&lt;issuer&gt;ISSUER&lt;/issuer&gt;
 * &lt;order_data&gt;&lt;field name="OrderNo"&gt;1234&lt;/field&gt;...&lt;/order_data&gt;&lt;/order&gt;
 * </pre>
 * <p>payee_vs, amount (decimal, in currency) and currency (GAU or a fiat
 * code) are required; issuer and order_data are optional.</p>
 */
public final class WebMessage implements PacketExtension {

	public static final String M_ElementName = "web_vsc";
	public static final String M_Namespace = "jabber:message:voucher-safe#web-vsc";

	private String                   m_Subject;
	private String                   m_OrderInfo;
	private boolean                  m_Decoded;
	private String                   m_VSnumber;
	private double                   m_Amount;
	private String                   m_Currency;
	private String                   m_Issuer;
	private Hashtable<String,String> m_OrderData;

	public WebMessage() {
		m_Subject = "";
		m_OrderInfo = "";
		m_VSnumber = "";
		m_Currency = "";
		m_Issuer = "";
		m_OrderData = new Hashtable<String,String>();
	}

	public String getElementName() {
		return M_ElementName;
	}

	public String getNamespace() {
		return M_Namespace;
	}

	public String getSubject() {
		return m_Subject;
	}

	public boolean isDecoded() {
		return m_Decoded;
	}

	public String getVSnumber() {
		return m_VSnumber;
	}

	public double getAmount() {
		return m_Amount;
	}

	public String getCurrency() {
		return m_Currency;
	}

	/** @return the Issuer named by the order, or "" if none */
	public String getIssuer() {
		return m_Issuer;
	}

	public Hashtable<String,String> getOrderData() {
		return m_OrderData;
	}

	public void setSubject(String subject) {
		if (subject != null)
			m_Subject = subject.trim();
	}

	public void setOrderInfo(String info) {
		if (info != null)
			m_OrderInfo = info.trim();
	}

	/**
	 * Decrypt and parse the order info with the code from the web shop.
	 * @param key decryption code displayed on the vendor's website
	 * @return true if decoded, false for a wrong key or bad order format
	 */
	public boolean decodeInfo(String key) {
		if (key == null || key.isEmpty())
			return false;

		String orderXML = EncodingUtils.getStrFromBase64DESEnc(m_OrderInfo, key.getBytes());
		if (orderXML == null)
			return false;

		Element ordElt = EncodingUtils.buildElement(orderXML);
		if (ordElt == null || !ordElt.getName().equals("order")) {
			Log.error("Web order info did not parse");
			return false;
		}

		String payee = ordElt.elementTextTrim("payee_vs");
		String amount = ordElt.elementTextTrim("amount");
		String currency = ordElt.elementTextTrim("currency");
		if (payee == null || payee.isEmpty() || amount == null
		  || currency == null || currency.isEmpty()) {
			Log.error("Web order lacks payee, amount or currency: " + orderXML);
			return false;
		}

		double amt;
		try {
			amt = Double.parseDouble(amount);
		}
		catch (NumberFormatException nfe) {
			Log.error("Bad web order amount " + amount, nfe);
			return false;
		}

		Hashtable<String,String> orderData = new Hashtable<String,String>();
		Element dataElt = ordElt.element("order_data");
		if (dataElt != null) {
			for (Iterator it = dataElt.elementIterator("field"); it.hasNext(); ) {
				Element field = (Element) it.next();
				String fname = field.attributeValue("name");
				if (fname != null && !fname.isEmpty())
					orderData.put(fname, field.getTextTrim());
			}
		}

		String issuer = ordElt.elementTextTrim("issuer");
		m_Issuer = (issuer == null) ? "" : issuer;
		m_VSnumber = payee;
		m_Amount = amt;
		m_Currency = currency;
		m_OrderData = orderData;
		m_Decoded = true;
		return true;
	}

	public String toXML() {
		StringBuilder xml = new StringBuilder(1024);

		xml.append("<" + M_ElementName + " xmlns=\"" + M_Namespace + "\">");
		xml.append("<subject>" + StringUtils.escapeForXML(m_Subject) + "</subject>");
		xml.append("<order_info>" + m_OrderInfo + "</order_info>");
		xml.append("</" + M_ElementName + ">");

		return xml.toString();
	}
}
