/*
 * Converts the XML payload of an incoming IQ reply into an OFSMessage for Smack's provider
 * machinery. parseIQ first marks the message as a RESULT and requires an opcode element as the
 * very next parser event. It then picks a reading loop by that opcode; each loop walks events
 * until the closing vsc_ofs tag and copies the text of the child elements it knows into the
 * matching OFSMessage setters. Any errcode element switches the message type to ERROR, while
 * unknown child elements are passed over. The publisher-list reply hands its nested list to
 * parsePublisherList, which consumes events up to its own closing tag and then returns control to
 * the caller's loop. An absent or unrecognised opcode makes parseIQ log and throw instead of
 * returning a message.
 */
package org.renritro.spark;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.IQ.Type;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.spark.util.log.Log;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses vsc_ofs IQ replies into OFSMessage objects.
 * The first child element must be the opcode; the remaining elements
 * are read according to that opcode until the closing vsc_ofs tag.
 */
public final class OFSMessageProvider implements IQProvider {
	
	/**
	 * Name of the element whose closing tag ends every opcode loop in parseIQ. Matching is by
	 * local name only, so any END_TAG with this name stops reading. The parser is left on that tag
	 * when parseIQ returns, which is where Smack's IQProvider contract expects the parser to rest.
	 */
	private static final String M_EndTag = "vsc_ofs";
	
    /**
     * Expects the parser to be on the START_TAG of the extension element, because that element's
     * current name and namespace are recorded as an extension before any advance. Returns a filled
     * OFSMessage. Throws on a missing or unknown opcode, on a numeric field whose text is not a
     * valid number, or on any parser error.
     */
    public IQ parseIQ(org.xmlpull.v1.XmlPullParser parser) throws Exception {
    	
		// A fresh message is built on each call. The following line records the element name and
		// namespace the parser is on now, so it must run before the first next() call moves the
		// parser.
		OFSMessage ofsMsg = new OFSMessage();
    	
        // Add the extension it has found
        ofsMsg.addExtension(new DefaultPacketExtension(parser.getName(), parser.getNamespace()));
        
        // This is the default outcome. Only an errcode element seen later in the opcode loop
        // changes it to ERROR, so a reply carrying errmsg alone still comes back as RESULT.
        ofsMsg.setType(IQ.Type.RESULT);
        // The opcode must be the event straight after the extension start tag. Whitespace text
        // between the two would arrive as a TEXT event, fail the check below and end in the
        // missing-opcode exception.
        int eventType = parser.next();
        if (eventType == XmlPullParser.START_TAG && parser.getName().equals("opcode")) {
        	
        	// nextText reads the opcode's text and leaves the parser on its END_TAG, so each
        	// loop's first next() moves on to the following sibling. Trimming lets "
        	// REP_login-blob " still match. The comparisons below ignore case, so "rep_login-blob"
        	// is accepted too, while child element names are compared case-sensitively.
        	String opcode = parser.nextText().trim();
        	ofsMsg.setOpcode(opcode);
        	
        	// Every branch below follows one pattern: a done flag, a next() on each pass,
        	// START_TAG names mapped to setters, and exit on the END_TAG of vsc_ofs. Start tags of
        	// unknown elements are simply passed over. Their text and any nested elements are then
        	// visited by the same loop, so a nested element that reuses a known name would still
        	// be read.
        	if (opcode.equalsIgnoreCase("REP_long-phrase_challenge")) {

        		boolean done = false;
        		
        		while (!done) {
        			eventType = parser.next();
        			
        			if(eventType == XmlPullParser.START_TAG) {
        				if(parser.getName().equals("errcode")) {
        					// Integer.parseInt is applied to the raw text without trimming, so
        					// "42" parses but " 42 " or an empty element throws
        					// NumberFormatException out of parseIQ. The type switch to ERROR
        					// happens only after the parse succeeds.
        					ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
        					ofsMsg.setType(Type.ERROR);
        				}
        				else if(parser.getName().equals("errmsg")) {
        					// errmsg is stored untrimmed, unlike most string fields here, so
        					// surrounding whitespace in the element is kept.
        					ofsMsg.setErrmsg(parser.nextText());
        				}
        				else if(parser.getName().equals("long_phrase_len")) {
        					// Like the three index fields after it, this value goes through
        					// parseInt untrimmed. If the same element occurs twice, the later
        					// value overwrites the earlier one.
        					int len = Integer.parseInt(parser.nextText());
        					ofsMsg.setLong_phrase_len(len);
        				}
        				else if(parser.getName().equals("long_phrase_index1")) {
        					int index = Integer.parseInt(parser.nextText());
        					ofsMsg.setLong_phrase_index1(index);
        				}
        				else if(parser.getName().equals("long_phrase_index2")) {
        					int index = Integer.parseInt(parser.nextText());
        					ofsMsg.setLong_phrase_index2(index);
        				}
        				else if(parser.getName().equals("long_phrase_index3")) {
        					int index = Integer.parseInt(parser.nextText());
        					ofsMsg.setLong_phrase_index3(index);
        				}
        			}
        			else if((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag)) {
        				// Leaves the parser on the closing vsc_ofs tag, and the shared return at
        				// the end depends on that position.
        				done = true;
        			}
        		}
        	}
        	else if (opcode.equalsIgnoreCase("REP_login-blob")) {

        		boolean done = false;
        		
        		while (!done) {
        			eventType = parser.next();
        			
        			if(eventType == XmlPullParser.START_TAG) {
        				if(parser.getName().equals("errcode")) {
                            ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
                            ofsMsg.setType(Type.ERROR);
                        }
                        else if(parser.getName().equals("errmsg")) {
                            ofsMsg.setErrmsg(parser.nextText());
                        }
                        else if(parser.getName().equals("loginblob")) {
                            // The blob is trimmed before storing, so line breaks around a long
                            // text value inside the element are dropped.
                            String loginblob = parser.nextText().trim();
                            ofsMsg.setLoginblob(loginblob);
                        }
        			}
        			else if((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag)) {
        				done = true;
        			}
        		}
        	}
        	else if(opcode.equalsIgnoreCase("REP_publisher_list")) {
        		boolean done = false;
        		
        		while (!done) {
        			eventType = parser.next();
        			
        			if(eventType == XmlPullParser.START_TAG) {
        				if(parser.getName().equals("errcode")) {
                            ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
                            ofsMsg.setType(Type.ERROR);
                        }
                        else if(parser.getName().equals("errmsg")) {
                            ofsMsg.setErrmsg(parser.nextText());
                        }
                        else if(parser.getName().equals("voucher-publisher-list")) {
                            // Delegates the nested list. The helper returns with the parser on the
                            // list's END_TAG, so the next next() here continues with the sibling
                            // after the list rather than with its contents.
                            parsePublisherList(parser, ofsMsg);
                        }
        			}
        			else if((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag)) {
        				done = true;
        			}
        		}
        	}
        	else if(opcode.equalsIgnoreCase("REP_price_data")) {
        		boolean done = false;
        		
        		while (!done) {
        			eventType = parser.next();
        			
        			if(eventType == XmlPullParser.START_TAG) {
        				if(parser.getName().equals("errcode")) {
        					ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
        					ofsMsg.setType(Type.ERROR);
        				}
        				else if(parser.getName().equals("errmsg")) {
        					ofsMsg.setErrmsg(parser.nextText());
        				}
        				else if (parser.getName().equals("priceData")) {
        					// Price data is kept as one trimmed string; this provider does not
        					// split or interpret it.
        					ofsMsg.setPriceData(parser.nextText().trim());
        				}
        			}
        			else if((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag)) {
        				done = true;
        			}
        		}
        	}
        	else if (opcode.equalsIgnoreCase("REP_key_params")) {
        		boolean done = false;
        		
        		while (!done) {
        			eventType = parser.next();
        			
        			if(eventType == XmlPullParser.START_TAG) {
        				if(parser.getName().equals("errcode")) {
        					ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
        					ofsMsg.setType(Type.ERROR);
        				}
        				else if(parser.getName().equals("errmsg")) {
        					ofsMsg.setErrmsg(parser.nextText());
        				}
        				else if(parser.getName().equals("algorithm")) {
        					ofsMsg.setAlgorithm(parser.nextText().trim());
        				}
        				else if(parser.getName().equals("min_length")) {
        					// min_length, like errcode, is parsed without trimming, so padded text
        					// throws NumberFormatException.
        					ofsMsg.setMin_length(Integer.parseInt(parser.nextText()));
        				}
        			}
        			else if((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag)) {
        				done = true;
        			}
        		}
        	}
        	else if (opcode.equalsIgnoreCase("REP_safe_data")) {
        		boolean done = false;
        		
        		while (!done) {
        			eventType = parser.next();
        			
        			if(eventType == XmlPullParser.START_TAG) {
        				if(parser.getName().equals("errcode")) {
        					ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
        					ofsMsg.setType(Type.ERROR);
        				}
        				else if(parser.getName().equals("errmsg")) {
        					ofsMsg.setErrmsg(parser.nextText());
        				}
        				else if(parser.getName().equals("certificate")) {
        					ofsMsg.setCertificate(parser.nextText().trim());
        				}
        				else if(parser.getName().equals("key_server_addr")) {
        					ofsMsg.setKey_server_addr(parser.nextText().trim());
        				}
        				else if(parser.getName().equals("cap_blob")) {
        					ofsMsg.setCap_blob(parser.nextText().trim());
        				}
        				else if(parser.getName().equals("pin_length")) {
        					// Short.parseShort accepts only -32768 to 32767. A pin_length of
        					// "40000", or " 6 " with spaces, throws NumberFormatException, which
        					// aborts the whole parse.
        					ofsMsg.setPin_length(Short.parseShort(parser.nextText()));
        				}
        				else if(parser.getName().equals("recovery_ques_1")) {
        					// The five recovery questions are set independently, so a reply that
        					// omits some of them simply leaves those setters uncalled.
        					ofsMsg.setRecovery_ques_1(parser.nextText().trim());
        				}
        				else if(parser.getName().equals("recovery_ques_2")) {
        					ofsMsg.setRecovery_ques_2(parser.nextText().trim());
        				}
        				else if(parser.getName().equals("recovery_ques_3")) {
        					ofsMsg.setRecovery_ques_3(parser.nextText().trim());
        				}
        				else if(parser.getName().equals("recovery_ques_4")) {
        					ofsMsg.setRecovery_ques_4(parser.nextText().trim());
        				}
        				else if(parser.getName().equals("recovery_ques_5")) {
        					ofsMsg.setRecovery_ques_5(parser.nextText().trim());
        				}
        			}
        			else if((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag)) {
        				done = true;
        			}
        		}
        	}
        	else if (opcode.equalsIgnoreCase("REP_safe_init")) {
        		boolean done = false;
        		
        		while (!done) {
        			eventType = parser.next();
        			
        			if(eventType == XmlPullParser.START_TAG) {
        				if(parser.getName().equals("errcode")) {
        					ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
        					ofsMsg.setType(Type.ERROR);
        				}
        				else if(parser.getName().equals("errmsg")) {
        					ofsMsg.setErrmsg(parser.nextText());
        				}
        				else if(parser.getName().equals("status_msg")) {
        					// status_msg is kept exactly as sent, without trimming.
        					ofsMsg.setStatus_msg(parser.nextText());
        				}
        			}
        			else if((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag)) {
        				done = true;
        			}
        		}
        	}
        	
        	else if (opcode.equalsIgnoreCase("REP_network_details")) {
        		boolean done = false;
        		
        		while (!done) {
        			eventType = parser.next();
        			
        			if(eventType == XmlPullParser.START_TAG) {
        				if(parser.getName().equals("errcode")) {
        					ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
        					ofsMsg.setType(Type.ERROR);
        				}
        				else if(parser.getName().equals("errmsg")) {
        					ofsMsg.setErrmsg(parser.nextText());
        				}
        				else if(parser.getName().equals("network_conf_blob")) {
        					// The network configuration blob is trimmed and stored as text; no
        					// decoding happens here.
        					ofsMsg.setNetwork_conf_blob(parser.nextText().trim());
        				}
        			}
        			else if((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag)) {
        				done = true;
        			}
        		}
        	}
        	
        	else if (opcode.equalsIgnoreCase("REP_safe_closed")) {
        		boolean done = false;
        		
        		while (!done) {
        			eventType = parser.next();
        			
        			if(eventType == XmlPullParser.START_TAG) {
        				if(parser.getName().equals("errcode")) {
        					ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
        					ofsMsg.setType(Type.ERROR);
        				}
        				else if(parser.getName().equals("errmsg")) {
        					ofsMsg.setErrmsg(parser.nextText());
        				}
        				else if(parser.getName().equals("status_msg")) {
        					ofsMsg.setStatus_msg(parser.nextText());
        				}
        				else if(parser.getName().equals("syncPending")) {
        					// Boolean.parseBoolean yields true only for "true" in any letter case.
        					// So " TRUE " becomes true after the trim, while "yes", "1" or an
        					// empty element all give false; the explicit lowercase does not change
        					// that outcome.
        					String sync = parser.nextText().trim().toLowerCase();
        					ofsMsg.setSyncPending(Boolean.parseBoolean(sync));
        				}
        			}
        			else if((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag)) {
        				done = true;
        			}
        		}
        	}
        	
        	else if (opcode.equalsIgnoreCase("REP_payment_sent")) {
        		boolean done = false;
        		
        		while (!done) {
        			eventType = parser.next();
        			
        			if(eventType == XmlPullParser.START_TAG) {
        				if(parser.getName().equals("errcode")) {
        					ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
        					ofsMsg.setType(Type.ERROR);
        				}
        				else if(parser.getName().equals("errmsg")) {
        					ofsMsg.setErrmsg(parser.nextText());
        				}
        				else if(parser.getName().equals("syncPending")) {
        					// This lowercases before trimming, the reverse of the closed-safe
        					// branch. Both orders give the same string, so the resulting flag
        					// matches.
        					String sync = parser.nextText().toLowerCase().trim();
        					ofsMsg.setSyncPending(Boolean.parseBoolean(sync));
        				}
        			}
        			else if((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag)) {
        				done = true;
        			}
        		}
        	}
        	
        	// Valid for payment_confirmed and payment_reverted
        	else if (opcode.equalsIgnoreCase("REP_payment_confirmed") ||
        			 opcode.equalsIgnoreCase("REP_payment_reverted")) {

        		// One loop serves both reply opcodes, and both put their result in the same
        		// confirmation field. The message still records which one arrived through
        		// setOpcode above.
        		boolean done = false;
        		
        		while (!done) {
        			eventType = parser.next();
        			
        			if(eventType == XmlPullParser.START_TAG) {
        				if(parser.getName().equals("errcode")) {
        					ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
        					ofsMsg.setType(Type.ERROR);
        				}
        				else if(parser.getName().equals("errmsg")) {
        					ofsMsg.setErrmsg(parser.nextText());
        				}
        				else if(parser.getName().equals("confirmation")) {
        					String result = parser.nextText().trim();
        					ofsMsg.setConfirmation(result);
        				}
        				else if(parser.getName().equals("syncPending")) {
        					String sync = parser.nextText().toLowerCase().trim();
        					ofsMsg.setSyncPending(Boolean.parseBoolean(sync));
        				}
        			}
        			else if((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag)) {
        				done = true;
        			}
        		}
        	}
        	else if (opcode.equalsIgnoreCase("REP_validation")) {

        		boolean done = false;
        		
        		while (!done) {
        			eventType = parser.next();
        			
        			if(eventType == XmlPullParser.START_TAG) {
        				if(parser.getName().equals("errcode")) {
        					ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
        					ofsMsg.setType(Type.ERROR);
        				}
        				else if(parser.getName().equals("errmsg")) {
        					ofsMsg.setErrmsg(parser.nextText());
        				}
        				else if(parser.getName().equals("validation")) {
        					String result = parser.nextText().trim();
        					ofsMsg.setValidation(result);
        				}
        				else if(parser.getName().equals("syncPending")) {
        					String sync = parser.nextText().toLowerCase().trim();
        					ofsMsg.setSyncPending(Boolean.parseBoolean(sync));
        				}
        			}
        			else if((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag)) {
        				done = true;
        			}
        		}
        	}
        	else if (opcode.equalsIgnoreCase("REP_tokens_purged")) {

        		boolean done = false;
        		
        		while (!done) {
        			eventType = parser.next();
        			
        			if(eventType == XmlPullParser.START_TAG) {
        				if(parser.getName().equals("errcode")) {
        					ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
        					ofsMsg.setType(Type.ERROR);
        				}
        				else if(parser.getName().equals("errmsg")) {
        					ofsMsg.setErrmsg(parser.nextText());
        				}
        				else if(parser.getName().equals("purged")) {
        					String result = parser.nextText().trim();
        					ofsMsg.setPurged(result);
        				}
        				else if(parser.getName().equals("syncPending")) {
        					String sync = parser.nextText().toLowerCase().trim();
        					ofsMsg.setSyncPending(Boolean.parseBoolean(sync));
        				}
        			}
        			else if((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag)) {
        				done = true;
        			}
        		}
        	}
        	else if (opcode.equalsIgnoreCase("REP_tokens_purchased")) {

        		boolean done = false;
        		
        		while (!done) {
        			eventType = parser.next();
        			
        			if(eventType == XmlPullParser.START_TAG) {
        				if(parser.getName().equals("errcode")) {
        					ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
        					ofsMsg.setType(Type.ERROR);
        				}
        				else if(parser.getName().equals("errmsg")) {
        					ofsMsg.setErrmsg(parser.nextText());
        				}
        				else if(parser.getName().equals("purchased")) {
        					String result = parser.nextText().trim();
        					ofsMsg.setPurchased(result);
        				}
        				else if(parser.getName().equals("syncPending")) {
        					String sync = parser.nextText().toLowerCase().trim();
        					ofsMsg.setSyncPending(Boolean.parseBoolean(sync));
        				}
        			}
        			else if((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag)) {
        				done = true;
        			}
        		}
        	}
        	else if (opcode.equalsIgnoreCase("REP_questions")) {
        		
        		boolean done = false;
        		
        		while (!done) {
        			eventType = parser.next();
        			
        			if(eventType == XmlPullParser.START_TAG) {
        				if(parser.getName().equals("errcode")) {
        					ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
        					ofsMsg.setType(Type.ERROR);
        				}
        				else if(parser.getName().equals("errmsg")) {
        					ofsMsg.setErrmsg(parser.nextText());
        				}
        				else if(parser.getName().equals("recovery_ques_1")) {
        					// REP_questions reads the same recovery_ques_1 to recovery_ques_5
        					// elements as the safe-data reply, and nothing else apart from the
        					// error pair.
        					String result = parser.nextText().trim();
        					ofsMsg.setRecovery_ques_1(result);
        				}
        				else if(parser.getName().equals("recovery_ques_2")) {
        					String result = parser.nextText().trim();
        					ofsMsg.setRecovery_ques_2(result);
        				}
        				else if(parser.getName().equals("recovery_ques_3")) {
        					String result = parser.nextText().trim();
        					ofsMsg.setRecovery_ques_3(result);
        				}
        				else if(parser.getName().equals("recovery_ques_4")) {
        					String result = parser.nextText().trim();
        					ofsMsg.setRecovery_ques_4(result);
        				}
        				else if(parser.getName().equals("recovery_ques_5")) {
        					String result = parser.nextText().trim();
        					ofsMsg.setRecovery_ques_5(result);
        				}
        			}
        			else if((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag)) {
        				done = true;
        			}
        		}
        	}    		
        	else if (opcode.equalsIgnoreCase("REP_recovery_blob")) {

        		boolean done = false;
        		
        		while (!done) {
        			eventType = parser.next();
        			
        			if(eventType == XmlPullParser.START_TAG) {
        				if(parser.getName().equals("errcode")) {
        					ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
        					ofsMsg.setType(Type.ERROR);
        				}
        				else if(parser.getName().equals("errmsg")) {
        					ofsMsg.setErrmsg(parser.nextText());
        				}
        				else if(parser.getName().equals("recovery_blob")) {
        					String result = parser.nextText().trim();
        					ofsMsg.setRecovery_blob(result);
        				}
        			}
        			else if((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag)) {
        				done = true;
        			}
        		}
        	}    		
        	else if (opcode.equalsIgnoreCase("REP_voucher_redeemed")) {

        		boolean done = false;
        		
        		while (!done) {
        			eventType = parser.next();
        			
        			if(eventType == XmlPullParser.START_TAG) {
        				if(parser.getName().equals("errcode")) {
        					ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
        					ofsMsg.setType(Type.ERROR);
        				}
        				else if(parser.getName().equals("errmsg")) {
        					ofsMsg.setErrmsg(parser.nextText());
        				}
        				else if(parser.getName().equals("confirmation")) {
        					String result = parser.nextText().trim();
        					// This uses the same confirmation field as the payment confirmed and
        					// reverted replies, so the stored opcode is what tells these cases
        					// apart.
        					ofsMsg.setConfirmation(result);
        				}
        				else if(parser.getName().equals("syncPending")) {
        					String sync = parser.nextText().toLowerCase().trim();
        					ofsMsg.setSyncPending(Boolean.parseBoolean(sync));
        				}
        			}
        			else if((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag)) {
        				done = true;
        			}
        		}
        	}    		
        	else if (opcode.equalsIgnoreCase("REP_voucher_deleted")) {

        		boolean done = false;
        		
        		while (!done) {
        			eventType = parser.next();
        			
        			if(eventType == XmlPullParser.START_TAG) {
        				if(parser.getName().equals("errcode")) {
        					ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
        					ofsMsg.setType(Type.ERROR);
        				}
        				else if(parser.getName().equals("errmsg")) {
        					ofsMsg.setErrmsg(parser.nextText());
        				}
        				else if(parser.getName().equals("syncPending")) {
        					// The deleted-voucher reply carries only the error pair and the sync
        					// flag; any other child is passed over.
        					String sync = parser.nextText().toLowerCase().trim();
        					ofsMsg.setSyncPending(Boolean.parseBoolean(sync));
        				}
        			}
        			else if((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag)) {
        				done = true;
        			}
        		}
        	}    		
        	else {
        		// Unsupported opcode
        		Log.error("Unsupported opcode " + opcode);
        		// Reached when the opcode text matched none of the branches. The exception
        		// propagates to whoever invoked the provider, and no partially built message is
        		// returned.
        		throw new Exception("Unsupported vsc_ofs opcode " + opcode); 
        	}
        } else {
        	Log.error("Missing opcode");
        	// Reached when the event after the extension start tag is not an opcode START_TAG, for
        	// example text, another element, or the end tag of an empty extension.
        	throw new Exception("missing vsc_ofs opcode"); 
        }
        
        // Only reached after a loop has stopped on the closing vsc_ofs tag, so the parser is where
        // the caller expects it once the provider returns.
        return ofsMsg;
    }

    /**
     * Collects the voucher_publisher entries up to the closing
     * voucher-publisher-list tag and stores them in the message.
     */
    private void parsePublisherList(XmlPullParser parser, OFSMessage ofsMsg) throws Exception {
    	// Must be called with the parser on the START_TAG of voucher-publisher-list, as parseIQ
    	// does. Both arguments are checked, and a null in either throws before the parser is
    	// touched.
    	if(parser == null || ofsMsg == null) {
    		throw new Exception("Null input passed");
    	}
    	
		int eventType;
		boolean done = false;
		// Collects names in document order. Duplicates are kept, and an empty list element yields
		// an empty list rather than no list.
		ArrayList<String> publishers = new ArrayList<String>();
		
		while (!done) {
			eventType = parser.next();
			
			if(eventType == XmlPullParser.START_TAG) {
				// Each voucher_publisher's text is trimmed. Other element names inside the list
				// are passed over, though next() still steps through their text.
				if(parser.getName().equals("voucher_publisher")) {
					publishers.add(parser.nextText().trim());
				}
			}
			else if((eventType == XmlPullParser.END_TAG) && parser.getName().equals("voucher-publisher-list")) {
				// Stops on the list's own END_TAG, not the vsc_ofs one, so control goes back to
				// the opcode loop, which then looks for the vsc_ofs end.
				done = true;
			}
		}
		
		// The list is handed over in one call after the loop, so the message receives no
		// publishers if parsing throws midway. An empty list is still set when no entries were
		// present.
		ofsMsg.setVoucherPublishers(publishers);
    }

}
