/*
 * Stand-in for the voucher-safe servers (the DHT of payment records).
 * It runs on this machine only and keeps everything in memory.
 */
package standin.server;

import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;
import org.jivesoftware.spark.util.log.Log;

/**
 * The DHT: answers vsc_dht requests (wire format of the plug-in's DHTMessage) on the records of
 * SharedState.getDHTRecords(), each kept for a recipient hash (Base64 of SHA-1 of the VS number)
 * and already encrypted to the recipient. The OFS posts payment and confirmation records; a
 * payee stores receipts for the payer here, paid with one token (refused with 402 when bad or
 * spent). A recipient lists its unmarked records and marks them read. The first secret hash a
 * recipient shows is kept; marking needs that same secret (403 otherwise).
 */
public class DHTRole extends ServiceRole {

	public DHTRole(SharedState state) {
		super("vsc_dht", "jabber:iq:voucher-safe#vsc-dht", state);
	}

	public Element handle(Element request, String sender) {
		String op = SDSRole.text(request, "opcode");
		if (op.equals("REQ_get_records"))
			return getRecords(request);
		if (op.equals("REQ_mark_records"))
			return markRecords(request);
		if (op.equals("REQ_store_receipt"))
			return storeReceipt(request);
		Log.error("DHT: unknown opcode " + op + " from " + sender);
		return newError(op.replaceFirst("^REQ_", "REP_"), 400, "unknown opcode " + op);
	}

	/** D1: all unmarked records of the recipient. */
	private Element getRecords(Element request) {
		String recipient = SDSRole.text(request, "recipient_hash");
		if (recipient.isEmpty())
			return newError("REP_records", 400, "missing recipient hash");
		if (!checkSecret(recipient, SDSRole.text(request, "secret_hash")))
			Log.warning("DHT: records of " + recipient + " listed with another secret hash");
		Element reply = newReply("REP_records");
		Element list = reply.addElement("record_list");
		for (Map.Entry<Integer, SharedState.DHTRecord> e : getState().getDHTRecords().entrySet()) {
			SharedState.DHTRecord rec = e.getValue();
			if (!rec.isMarked() && rec.getRecipientHash().equals(recipient))
				list.addElement("record").addAttribute("id", e.getKey().toString()).setText(rec.getBlob());
		}
		return reply;
	}

	/** D2: marks the listed records of the recipient read; the reply lists the ids marked. */
	private Element markRecords(Element request) {
		String recipient = SDSRole.text(request, "recipient_hash");
		if (recipient.isEmpty())
			return newError("REP_records_marked", 400, "missing recipient hash");
		if (!checkSecret(recipient, SDSRole.text(request, "secret_hash")))
			return newError("REP_records_marked", 403, "wrong secret for these records");
		Element reply = newReply("REP_records_marked");
		Element marked = reply.addElement("mark_list");
		Element markList = request.element("mark_list");
		if (markList != null) {
			for (Iterator<?> it = markList.elementIterator("record_id"); it.hasNext();) {
				String id = ((Element) it.next()).getTextTrim();
				SharedState.DHTRecord rec;
				try {
					rec = getState().getDHTRecords().get(Integer.valueOf(id));
				} catch (NumberFormatException nfe) {
					rec = null;
				}
				if (rec != null && rec.getRecipientHash().equals(recipient)) {
					rec.setMarked(true);
					marked.addElement("record_id").setText(id);
				} else {
					Log.warning("DHT: no record " + id + " of " + recipient + " to mark");
				}
			}
		}
		return reply;
	}

	/** D3: keeps a receipt (encrypted to the payer) as a record of the payer, paid with a token. */
	private Element storeReceipt(Element request) {
		String recipient = SDSRole.text(request, "recipient_hash");
		String blob = SDSRole.text(request, "receipt_blob");
		if (recipient.isEmpty() || blob.isEmpty())
			return newError("REP_receipt_stored", 400, "missing recipient hash or receipt");
		String refusal = SDSRole.spendToken(getState(), request);
		if (refusal != null)
			return newError("REP_receipt_stored", 402, refusal);
		getState().getDHTRecords().put(Integer.valueOf(getState().nextRecordId()),
				new SharedState.DHTRecord(recipient, blob));
		return newReply("REP_receipt_stored");
	}

	/**
	 * @return whether the secret is the one kept for the recipient; the first non-empty secret
	 *         seen for a recipient is kept
	 */
	private boolean checkSecret(String recipient, String secret) {
		String known = getState().getDHTSecrets().get(recipient);
		if (known == null) {
			if (!secret.isEmpty())
				getState().getDHTSecrets().put(recipient, secret);
			return true;
		}
		return known.equals(secret);
	}
}
