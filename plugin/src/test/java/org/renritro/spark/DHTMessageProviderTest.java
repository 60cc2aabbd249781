package org.renritro.spark;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;

/** DHT replies read through the provider into the records and ids DHTListener uses. */
public class DHTMessageProviderTest {

	private static DHTMessage dht(String xml) throws Exception {
		return (DHTMessage) SDSMessageProviderTest.parse(new DHTMessageProvider(), xml);
	}

	@Test
	public void recordsAreKeyedByTheirIntegerId() throws Exception {
		DHTMessage msg = dht("<vsc_dht xmlns=\"jabber:iq:voucher-safe#vsc-dht\">\n <opcode>REP_records</opcode>\n"
				+ " <record_list>\n  <record id=\"17\">QUFB\n</record>\n  <record id=\"18\">QkJC</record>\n </record_list>\n</vsc_dht>");
		assertEquals("REP_records", msg.getOpcode());
		assertEquals(IQ.Type.RESULT, msg.getType());
		assertEquals(2, msg.getRecords().size());
		assertEquals("QUFB", msg.getRecords().get(Integer.valueOf(17)));
		assertEquals("QkJC", msg.getRecords().get(Integer.valueOf(18)));
	}

	@Test
	public void repliesWrittenByTheMessageReadBack() throws Exception {
		DHTMessage marked = new DHTMessage();
		marked.setOpcode("REP_records_marked");
		marked.markRecord(Integer.valueOf(17));
		marked.markRecord(Integer.valueOf(21));
		assertEquals(Arrays.asList(17, 21), dht(marked.getChildElementXML()).getMarkList());

		DHTMessage err = new DHTMessage();
		err.setOpcode("REP_receipt_stored");
		err.setType(IQ.Type.ERROR);
		err.setErrcode(402);
		err.setErrmsg("token spent");
		DHTMessage back = dht(err.getChildElementXML());
		assertEquals("REP_receipt_stored", back.getOpcode());
		assertEquals(IQ.Type.ERROR, back.getType());
		assertEquals(402, back.getErrcode());
		assertEquals("token spent", back.getErrmsg());
	}
}
