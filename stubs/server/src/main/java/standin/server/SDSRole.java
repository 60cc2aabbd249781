/*
 * Stand-in for the voucher-safe servers (the secure data store, SDS).
 * It runs on this machine only and keeps everything in memory.
 */
package standin.server;

import java.security.PublicKey;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.XMLToken;

/**
 * The secure data store: answers vsc_sds requests on the folders the OFS made at safe creation
 * (SharedState.getFolders()). The voucher folder holds the vouchers and tokens the publisher
 * stored; the receipts folder holds the pending payments and receipts the client stores.
 * Reads need the folder's read or read-write capability, writes its read-write capability.
 * A store is paid with one token signed by the publisher; a token that is unknown, badly signed
 * or already spent is refused with code 402, and a token once accepted is spent for good.
 * Other errors: 404 unknown folder or file, 403 wrong capability, 400 bad request.
 */
public class SDSRole extends ServiceRole {

	public SDSRole(SharedState state) {
		super("vsc_sds", "jabber:iq:voucher-safe#vsc-sds", state);
	}

	public Element handle(Element request, String sender) {
		String op = text(request, "opcode");
		if (op.equals("REQ_list_vouchers"))
			return listVouchers(request);
		if (op.equals("REQ_list_tokens"))
			return listTokens(request);
		if (op.equals("REQ_list_pending_pmts"))
			return listBlobs(request, "REP_payment_list", "payment_list", "payment_blob", true);
		if (op.equals("REQ_list_receipts"))
			return listBlobs(request, "REP_receipt_list", "receipt_list", "receipt_blob", false);
		if (op.equals("REQ_store_pending_pmt"))
			return store(request, "REP_payment_stored", "payment_blob", true);
		if (op.equals("REQ_store_receipt"))
			return store(request, "REP_receipt_stored", "receipt_blob", false);
		if (op.equals("REQ_delete_pending_pmt"))
			return deletePayment(request);
		if (op.equals("REQ_delete_receipts"))
			return deleteReceipts(request);
		Log.error("SDS: unknown opcode " + op + " from " + sender);
		return newError(op.replaceFirst("^REQ_", "REP_"), 400, "unknown opcode " + op);
	}

	/** S1: the voucher blobs of a voucher folder, with their file names. */
	private Element listVouchers(Element request) {
		SharedState.Folder folder = getFolder(request, false);
		if (folder == null)
			return folderError(request, "REP_voucher_list", false);
		Element reply = newReply("REP_voucher_list");
		Element list = reply.addElement("voucher_list");
		for (Map.Entry<String, String> e : folder.getVouchers().entrySet())
			list.addElement("voucher_blob").addAttribute("filename", e.getKey()).setText(e.getValue());
		return reply;
	}

	/** S2: the tokens of a voucher folder. */
	private Element listTokens(Element request) {
		SharedState.Folder folder = getFolder(request, false);
		if (folder == null)
			return folderError(request, "REP_token_list", false);
		Element reply = newReply("REP_token_list");
		Element list = reply.addElement("token_list");
		for (String tok : folder.getTokenList()) {
			try {
				list.add(DocumentHelper.parseText(tok).getRootElement().createCopy());
			} catch (Exception e) {
				Log.error("SDS: stored token does not parse: " + tok, e);
			}
		}
		return reply;
	}

	/** S3, S4: the pending payment or receipt blobs of a receipts folder, with their file names. */
	private Element listBlobs(Element request, String opcode, String listName, String blobName, boolean pending) {
		SharedState.Folder folder = getFolder(request, false);
		if (folder == null)
			return folderError(request, opcode, false);
		Element reply = newReply(opcode);
		Element list = reply.addElement(listName);
		for (Map.Entry<String, String> e : (pending ? folder.getPending() : folder.getReceipts()).entrySet())
			list.addElement(blobName).addAttribute("filename", e.getKey()).setText(e.getValue());
		return reply;
	}

	/** S5, S7: stores a blob in a receipts folder under a new file name, paid with one token. */
	private Element store(Element request, String opcode, String blobName, boolean pending) {
		SharedState.Folder folder = getFolder(request, true);
		if (folder == null)
			return folderError(request, opcode, true);
		String blob = text(request, blobName);
		if (blob.isEmpty())
			return newError(opcode, 400, "missing " + blobName);
		String refusal = spendToken(getState(), request);
		if (refusal != null)
			return newError(opcode, 402, refusal);
		String filename = getState().nextFilename();
		(pending ? folder.getPending() : folder.getReceipts()).put(filename, blob);
		Element reply = newReply(opcode);
		reply.addElement("filename").setText(filename);
		return reply;
	}

	/** S6: deletes one pending payment blob. */
	private Element deletePayment(Element request) {
		SharedState.Folder folder = getFolder(request, true);
		if (folder == null)
			return folderError(request, "REP_payment_deleted", true);
		String filename = text(request, "filename");
		if (folder.getPending().remove(filename) == null)
			return newError("REP_payment_deleted", 404, "no pending payment " + filename);
		Element reply = newReply("REP_payment_deleted");
		reply.addElement("filename").setText(filename);
		return reply;
	}

	/** S8: deletes the listed receipts; the reply lists those deleted, an error if none. */
	private Element deleteReceipts(Element request) {
		SharedState.Folder folder = getFolder(request, true);
		if (folder == null) {
			Element err = folderError(request, "REP_receipts_deleted", true);
			err.addElement("receipt_del_list");
			return err;
		}
		Element deleted = DocumentHelper.createElement("receipt_del_list");
		Element delList = request.element("receipt_del_list");
		if (delList != null) {
			for (Iterator<?> it = delList.elementIterator("filename"); it.hasNext();) {
				String filename = ((Element) it.next()).getTextTrim();
				if (folder.getReceipts().remove(filename) != null)
					deleted.addElement("filename").setText(filename);
			}
		}
		Element reply = deleted.elements().isEmpty()
				? newError("REP_receipts_deleted", 404, "none of the receipts was found")
				: newReply("REP_receipts_deleted");
		reply.add(deleted);
		return reply;
	}

	/**
	 * @param write whether the request must carry the read-write capability
	 * @return the folder the request names, if its capability opens it; else null
	 */
	private SharedState.Folder getFolder(Element request, boolean write) {
		SharedState.Folder folder = getState().getFolders().get(text(request, "folder_index"));
		if (folder == null)
			return null;
		String cap = text(request, write ? "readwritecap" : "readcap");
		if (cap.equals(folder.getRWCap()) || (!write && cap.equals(folder.getReadCap())))
			return folder;
		return null;
	}

	/** @return the error reply for a request whose folder was not found or not opened */
	private Element folderError(Element request, String opcode, boolean write) {
		String index = text(request, "folder_index");
		if (getState().getFolders().get(index) == null)
			return newError(opcode, 404, "unknown folder " + index);
		return newError(opcode, 403, (write ? "read-write" : "read") + " capability refused for folder " + index);
	}

	/**
	 * Spends the one token in the request's payment element: it must be signed by the publisher,
	 * issued by it and not yet spent. Used by the SDS and the DHT.
	 *
	 * @param state the shared state (its lock is held)
	 * @param request an SDS or DHT request with a payment element holding one token
	 * @return null if the token was good and is now spent, else why it was refused
	 */
	static String spendToken(SharedState state, Element request) {
		Element payment = request.element("payment");
		Element tokElt = payment == null ? null : payment.element("token");
		if (tokElt == null)
			return "no token paid";
		XMLToken token;
		try {
			token = XMLToken.getTokenRep(tokElt, true);
		} catch (Exception e) {
			Log.error("bad token paid: " + tokElt.asXML(), e);
			return "token does not parse";
		}
		PublicKey vpKey = state.getVPKeys().getPublic();
		if (!token.validateSig(vpKey))
			return "token signature does not verify";
		SharedState.Token issued = state.getTokens().get(token.getSerialNumber());
		if (issued == null)
			return "token " + token.getSerialNumber() + " was not issued";
		if (issued.isSpent())
			return "token " + token.getSerialNumber() + " was spent";
		issued.setSpent(true);
		return null;
	}

	/** @return the trimmed text of a child element, "" if absent */
	static String text(Element parent, String name) {
		String t = parent.elementTextTrim(name);
		return t == null ? "" : t;
	}
}
