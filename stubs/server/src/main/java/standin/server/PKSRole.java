/*
 * Stand-in for the voucher-safe servers: the public key server (PKS).
 * It runs on this machine only.
 */
package standin.server;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/**
 * The PKS role: answers REQ_get_pubkey (a publisher's public key, by publisher id) and
 * REQ_get_cert (a safe's certificate, by safe number) from the shared state, which the OFS
 * fills when it creates safes. A closed safe's certificate counts as revoked.
 */
public class PKSRole extends ServiceRole {

	public PKSRole(SharedState state) {
		super("sys_pks", "jabber:iq:voucher-safe#sys-pks", state);
		state.getVoucherPublisher();
	}

	@Override
	public Element handle(Element request, String sender) {
		String op = request.elementTextTrim("opcode");
		String user = request.elementTextTrim("user_id");
		if ("REQ_get_pubkey".equals(op)) {
			PublicKey key = user == null ? null : getState().getPublisherKeys().get(user);
			if (key == null)
				return newError("REP_pubkey", 404, "unknown publisher " + user);
			Element r = newReply("REP_pubkey");
			r.addElement("public_key").setText(StringUtils.encodeBase64(key.getEncoded(), false));
			return r;
		}
		if ("REQ_get_cert".equals(op)) {
			X509Certificate cert = user == null ? null : getState().getCertificates().get(user);
			if (cert == null)
				return newError("REP_cert", 404, "unknown voucher safe " + user);
			VoucherPublisher.Safe safe = getState().getVoucherPublisher().getSafes().get(user);
			if (safe != null && safe.isClosed())
				return newError("REP_cert", 410, "certificate of closed voucher safe " + user + " is revoked");
			try {
				Element r = newReply("REP_cert");
				r.addElement("certificate").setText(StringUtils.encodeBase64(cert.getEncoded(), false));
				return r;
			} catch (Exception e) {
				Log.error("cannot encode certificate of " + user, e);
				return newError("REP_cert", 500, "cannot encode certificate");
			}
		}
		Log.warning("PKS: unknown opcode " + op);
		return newError("REP_cert", 400, "unknown opcode " + op);
	}
}
