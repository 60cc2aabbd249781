/*
 * Carries one key-server request or reply as an XMPP IQ: an opcode, a user id, a public key, a
 * certificate and an error code and message. The constructor sets every string field to "" and the
 * setters only ever store non-null values, so no getter returns null. getChildElementXML builds
 * the payload from these fields, and the opcode and IQ type decide which one field follows the
 * opcode.
 */
package org.renritro.spark;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/**
 * Request or reply to key server information (e.g., public keys
 * or certificates).
 *
 * Extends IQ class
 */
public class PKSMessage extends IQ {

    /**
     * Compared case-insensitively in getChildElementXML to pick the single extra element to write.
     */
    private String m_opcode;
    /**
     * Stays 0 unless set, and is written only when the IQ type is ERROR.
     */
    private int   m_errcode;
    private String m_errmsg;
    private String m_user_id;
    private String m_public_key;
    private String m_certificate;

    public PKSMessage() {
        m_public_key = "";
        m_certificate = "";
        m_user_id = "";
        m_errmsg = "";
        m_opcode = "";
    }

    // getters

    public String getOpcode() {
        return m_opcode;
    }

    public int getErrcode() {
        return m_errcode;
    }

    public String getErrmsg() {
        return m_errmsg;
    }

    public String getUser_id() {
        return m_user_id;
    }

    public String getPublic_key() {
        return m_public_key;
    }

    public String getCertificate() {
        return m_certificate;
    }

    // setters

    public void setOpcode(String opcode) {
        // Null or empty input leaves the old value, so setOpcode("") after setOpcode("REP_pubkey")
        // still leaves "REP_pubkey".
        if ((opcode != null) && !(opcode.isEmpty())) {
            m_opcode = new String(opcode);
        }
    }

    public void setErrcode(int ecode) {
        m_errcode = ecode;
    }

    public void setErrmsg(String emsg) {
        // Unlike the other string setters, this one accepts an empty string, so an error message
        // can be reset to "".
        if (emsg != null) {
            m_errmsg = new String(emsg);
        }
    }

    public void setUser_id(String id) {
        if ((id != null) && !(id.isEmpty())) {
            m_user_id = new String(id);
        }
    }

    public void setPublic_key(String key) {
        if ((key != null) && !(key.isEmpty())) {
            m_public_key = new String(key);
        }
    }

    public void setCertificate(String cert) {
        if ((cert != null) && !(cert.isEmpty())) {
            m_certificate = new String(cert);
        }
    }

    // XML representation of an item for a query packet with the "sys-pks"
    // namespace
    public String getChildElementXML() {

        StringBuilder xml = new StringBuilder(10240);

        // <sys_pks xmlns="jabber:iq:voucher-safe#sys-pks">
        xml.append("<sys_pks xmlns=\"jabber:iq:voucher-safe#sys-pks\">");
        xml.append("<opcode>" + m_opcode + "</opcode>");

        // now based on opcode and whether it's an error, add more stuff
        if (getType() == IQ.Type.ERROR) {
            xml.append("<errcode>" + m_errcode + "</errcode>");
            xml.append("<errmsg>" + StringUtils.escapeForXML(m_errmsg) + "</errmsg>");
        }
        else if (m_opcode.equalsIgnoreCase("REQ_get_pubkey")) {
            xml.append("<user_id>" + StringUtils.escapeForXML(m_user_id) + "</user_id>");
        }
        else if (m_opcode.equalsIgnoreCase("REQ_get_cert")) {
            xml.append("<user_id>" + StringUtils.escapeForXML(m_user_id) + "</user_id>");
        }
        else if (m_opcode.equalsIgnoreCase("REP_pubkey")) {
            xml.append("<public_key>" + m_public_key + "</public_key>");
        }
        else if (m_opcode.equalsIgnoreCase("REP_cert")) {
            xml.append("<certificate>" + m_certificate + "</certificate>");
        }
        else {
            // An unknown opcode is logged, and the element is still closed with only the opcode
            // inside.
            Log.error("invalid opcode, " + m_opcode);
        }
        // done constructing, so finish up
        xml.append("</sys_pks>");
        return xml.toString();
    }

}
