package org.renritro.spark;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * This class is invoked by Smack to parse incoming XMPP
 * stanzas/messages holding <code>PKSMessage</code> objects.
 * It looks for:
 * 1) opcode followed by other stuff
 *
 * (implementation of <code>IQProvider</code> interface)
 */
public class PKSMessageProvider implements IQProvider {

    private static final String M_EndTag = "sys_pks";

    @Override
    public IQ parseIQ(XmlPullParser pp) throws Exception {

        PKSMessage pksMsg = new PKSMessage();

        // pass in the namespace in constructor
        pksMsg.addExtension(new DefaultPacketExtension(pp.getName(),
                                                       pp.getNamespace()));

        pksMsg.setType(IQ.Type.RESULT);
        boolean done = false;
        String opcode = "";
        int eventType = pp.next();

        if (eventType != XmlPullParser.START_TAG) {
            // first thing isn't start tag, so quit
            throw new Exception("missing sys_pks opcode");
        }
        if (!pp.getName().equals("opcode")) {
            // first element isn't opcode, so quit
            throw new Exception("missing sys_pks opcode");
        }

        // Opcode found, get and parse it
        
        opcode = pp.nextText().trim();
        pksMsg.setOpcode(opcode);      // if it's an error, the type is overridden
                                       // using the errors below
        if (opcode.equalsIgnoreCase("REP_pubkey")) {
            // REP_pubkey
            done = false;
            // loop around for optional public_key or error message
            while (!done) {

                eventType = pp.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (pp.getName().equals("errcode")) {
                        pksMsg.setErrcode(Integer.parseInt(pp.nextText()));
                        // setting the ERROR type
                        pksMsg.setType(IQ.Type.ERROR);
                    }
                    else if (pp.getName().equals("errmsg")) {
                        pksMsg.setErrmsg(pp.nextText());
                    }
                    else if (pp.getName().equals("public_key")) {
                        pksMsg.setPublic_key(pp.nextText().trim());
                    }
                }
                else if ((eventType == XmlPullParser.END_TAG) &&
                          pp.getName().equals(M_EndTag)         ) {
                    // found the end tag
                    done = true;
                }
            } // end while (!done)
        }
        // not a REP_pubkey
        else if (opcode.equalsIgnoreCase("REP_cert")) {
            // REP_cert
            done = false;
            // loop around for optional certificate or error message
            while (!done) {

                eventType = pp.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (pp.getName().equals("errcode")) {
                        pksMsg.setErrcode(Integer.parseInt(pp.nextText()));
                        // setting the ERROR type
                        pksMsg.setType(IQ.Type.ERROR);
                    }
                    else if (pp.getName().equals("errmsg")) {
                        pksMsg.setErrmsg(pp.nextText());
                    }
                    else if (pp.getName().equals("certificate")) {
                        pksMsg.setCertificate(pp.nextText().trim());
                    }
                }
                else if ((eventType == XmlPullParser.END_TAG) &&
                          pp.getName().equals(M_EndTag)         ) {
                    // found the end tag
                    done = true;
                }
            } // end while (!done)
        }
        // unrecognized opcode: any other PKS responses go here too
        else {
            throw new Exception("Unsupported sys_pks opcode " + opcode);
        }
        // return the PKSMessage object
        return pksMsg;
    }
}
