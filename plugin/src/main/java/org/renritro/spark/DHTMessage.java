package org.renritro.spark;

import java.util.ArrayList;
import java.util.Hashtable;

import org.jivesoftware.smack.packet.IQ;

/**
 * <p>Request or reply of the DHT records protocol: element vsc_dht,
 * namespace jabber:iq:voucher-safe#vsc-dht. Values are written as they
 * are, without XML escaping, as in SDSMessage.</p>
 *
 * <p>Requests sent by the client (child element of the iq):</p>
 * <pre>
 * iq get, id get_N:
 *   &lt;vsc_dht xmlns="jabber:iq:voucher-safe#vsc-dht"&gt;&lt;opcode&gt;REQ_get_records&lt;/opcode&gt;
 *   &lt;recipient_hash&gt;H&lt;/recipient_hash&gt;&lt;secret_hash&gt;S&lt;/secret_hash&gt;&lt;/vsc_dht&gt;
 * iq set, id mark_N:
 *   &lt;vsc_dht xmlns=...&gt;&lt;opcode&gt;REQ_mark_records&lt;/opcode&gt;
 *   &lt;recipient_hash&gt;H&lt;/recipient_hash&gt;&lt;secret_hash&gt;S&lt;/secret_hash&gt;
 *   &lt;mark_list&gt;&lt;record_id&gt;17&lt;/record_id&gt;...&lt;/mark_list&gt;&lt;/vsc_dht&gt;
 * iq set, id store_N:
 *   &lt;vsc_dht xmlns=...&gt;&lt;opcode&gt;REQ_store_receipt&lt;/opcode&gt;
 *   &lt;recipient_hash&gt;H&lt;/recipient_hash&gt;&lt;receipt_blob&gt;B64&lt;/receipt_blob&gt;
 *   &lt;payment&gt;&lt;token&gt;...&lt;/token&gt;&lt;/payment&gt;&lt;/vsc_dht&gt;
 * </pre>
 * <p>H is Base64 (no line breaks) of SHA-1 of the VS number bytes (own
 * number for get/mark, the payer's for store); S is the safe's DHT mark hash;
 * the token is XMLToken.toXML() of the one token paying for the store.</p>
 *
 * <p>Replies (iq result, same id; errors as iq type="error"):</p>
 * <pre>
 * &lt;opcode&gt;REP_records&lt;/opcode&gt;&lt;record_list&gt;&lt;record id="17"&gt;B64&lt;/record&gt;...&lt;/record_list&gt;
 * &lt;opcode&gt;REP_records_marked&lt;/opcode&gt;&lt;mark_list&gt;&lt;record_id&gt;17&lt;/record_id&gt;...&lt;/mark_list&gt;
 * &lt;opcode&gt;REP_receipt_stored&lt;/opcode&gt;
 * error: &lt;opcode&gt;REP_...&lt;/opcode&gt;&lt;errcode&gt;N&lt;/errcode&gt;&lt;errmsg&gt;text&lt;/errmsg&gt;
 * </pre>
 * <p>A record id is a decimal integer; a record body is the Base64 record
 * encrypted to the recipient's public key. REP_records lists all the
 * recipient's unmarked records; the mark list of REP_records_marked may be
 * empty.</p>
 */
public final class DHTMessage extends IQ {
	private String                    m_opcode;
	private int                       m_errcode;
	private String                    m_errmsg;
	private String                    m_recipient_hash;
	private String                    m_secret_hash;
	private String                    m_receipt_blob;
	private XMLToken                  m_token;
	private Hashtable<Integer,String> m_record_list;
	private ArrayList<Integer>        m_mark_list;

	public DHTMessage() {
		m_opcode = "";
		m_errmsg = "";
		m_recipient_hash = "";
		m_secret_hash = "";
		m_receipt_blob = "";
		m_record_list = new Hashtable<Integer,String>();
		m_mark_list = new ArrayList<Integer>();
	}


	// Get methods

	public String getOpcode() {
		return(m_opcode);
	}

	public int getErrcode() {
		return(m_errcode);
	}

	public String getErrmsg() {
		return(m_errmsg);
	}

	/** @return records of a REP_records reply, id to encrypted record */
	public Hashtable<Integer,String> getRecords() {
		return(m_record_list);
	}

	/** @return ids of a mark request or of a REP_records_marked reply */
	public ArrayList<Integer> getMarkList() {
		return(m_mark_list);
	}


	// Set methods

	public void setOpcode(String opcode) {
		if ((opcode != null) && (!opcode.isEmpty()))
			m_opcode = new String(opcode);
	}

	public void setErrcode(int ecode) {
		m_errcode = ecode;
	}

	public void setErrmsg(String emsg) {
		if (emsg != null)
			m_errmsg = new String(emsg);
	}

	public void setRecipient_hash(String hash) {
		if ((hash != null) && (!hash.isEmpty()))
			m_recipient_hash = new String(hash);
	}

	public void setSecret_hash(String hash) {
		if ((hash != null) && (!hash.isEmpty()))
			m_secret_hash = new String(hash);
	}

	public void setReceipt_blob(String receipt) {
		if ((receipt != null) && (!receipt.isEmpty()))
			m_receipt_blob = new String(receipt);
	}

	public void setToken(XMLToken token) {
		m_token = token;
	}

	public void addRecord(Integer recId, String record) {
		if ((recId != null) && (record != null) && (!record.isEmpty()))
			m_record_list.put(recId, record);
	}

	public void markRecord(Integer recId) {
		if (recId != null)
			m_mark_list.add(recId);
	}


	public String getChildElementXML() {
		StringBuilder xml = new StringBuilder(4096);

		xml.append("<vsc_dht xmlns=\"jabber:iq:voucher-safe#vsc-dht\">");
		xml.append("<opcode>" + m_opcode + "</opcode>");

		if (getType() == IQ.Type.ERROR) {
			xml.append("<errcode>" + m_errcode + "</errcode>");
			xml.append("<errmsg>" + m_errmsg + "</errmsg>");
		}
		else if (m_opcode.equalsIgnoreCase("REQ_get_records")) {
			xml.append("<recipient_hash>" + m_recipient_hash + "</recipient_hash>");
			xml.append("<secret_hash>" + m_secret_hash + "</secret_hash>");
		}

		else if (m_opcode.equalsIgnoreCase("REP_records")) {
			xml.append("<record_list>");
			for (Integer recId : m_record_list.keySet()) {
				xml.append("<record id=\"" + recId + "\">");
				xml.append(m_record_list.get(recId) + "</record>");
			}
			xml.append("</record_list>");
		}

		else if (m_opcode.equalsIgnoreCase("REQ_mark_records")) {
			xml.append("<recipient_hash>" + m_recipient_hash + "</recipient_hash>");
			xml.append("<secret_hash>" + m_secret_hash + "</secret_hash>");
			xml.append("<mark_list>");
			for (Integer recId : m_mark_list)
				xml.append("<record_id>" + recId + "</record_id>");

			xml.append("</mark_list>");
		}

		else if (m_opcode.equalsIgnoreCase("REP_records_marked")) {
			xml.append("<mark_list>");
			for (Integer recId : m_mark_list)
				xml.append("<record_id>" + recId + "</record_id>");

			xml.append("</mark_list>");
		}

		else if (m_opcode.equalsIgnoreCase("REQ_store_receipt")) {
			xml.append("<recipient_hash>" + m_recipient_hash + "</recipient_hash>");
			xml.append("<receipt_blob>" + m_receipt_blob + "</receipt_blob>");
			xml.append("<payment>");
			if (m_token != null)
				xml.append(m_token.toXML());

			xml.append("</payment>");
		}

		xml.append("</vsc_dht>");

		return(xml.toString());
	}
}
