/*
 * Stand-in for the voucher-safe servers (the voucher issuer's and the web shop's side, which a
 * user cannot reach from the plug-in). It runs on this machine only.
 */
package standin.server;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.EncodingUtils;
import org.renritro.spark.WebMessage;

/**
 * Commands of the issuer and of a web shop, read line by line from the server's standard input:
 * <pre>
 * pay &lt;vs#&gt; &lt;asset&gt; &lt;quantity&gt; &lt;units&gt; [&lt;issuer&gt;]
 *     The issuer pays a newly minted voucher (signed by the publisher key) into the safe vs#:
 *     a &lt;payment&gt; DHT record for the payee, picked up with the plug-in's Incoming Payment.
 *     issuer defaults to vp.issuer; the payee has issuer.pickup_days to pick it up. An issuer
 *     pays out one asset: a pay of another asset by the same issuer is refused, so name another.
 *     e.g. pay bob-1234@voucher-safe.org GOLD 2.5 GRAMS
 *          pay bob-1234@voucher-safe.org SILVER 40 OUNCES SILVERMINT
 * weborder &lt;user&gt; &lt;code&gt; &lt;payee vs#&gt; &lt;amount&gt; &lt;currency&gt; [&lt;issuer&gt;|-] [&lt;field&gt;=&lt;value&gt; ...]
 *     The web shop web.shop (JID web.from) sends a web_vsc order to the logged-in user (name or
 *     JID); the order is encrypted with the decryption code, which the user types into the
 *     plug-in's payment pane. "-" names no issuer. Order fields go into the order data, after
 *     OrderNo (the shop's order counter).
 *     e.g. weborder alice 7781 bob-1234@voucher-safe.org 12.50 USD - Item=book
 * help
 * </pre>
 * Each command answers one line on standard output: "ok ..." or "error: ...".
 */
public final class IssuerConsole implements Runnable {
	private final StandInServer m_Server;
	private final InputStream m_In;
	private final PrintStream m_Out;
	private int m_LastOrder = 0;

	/**
	 * @param server the running server
	 * @param in where the commands come from
	 * @param out where the answers go
	 */
	public IssuerConsole(StandInServer server, InputStream in, PrintStream out) {
		m_Server = server;
		m_In = in;
		m_Out = out;
	}

	/** Reads commands until the input ends. */
	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(m_In));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0)
					m_Out.println(execute(line.trim()));
			}
		} catch (Exception e) {
			Log.error("issuer console stopped", e);
		}
	}

	/**
	 * @param line one command
	 * @return its answer
	 */
	public String execute(String line) {
		String[] args = line.split("\\s+");
		try {
			if (args[0].equals("pay") && (args.length == 5 || args.length == 6))
				return pay(args);
			if (args[0].equals("weborder") && args.length >= 6)
				return webOrder(args);
		} catch (NumberFormatException nfe) {
			return "error: not a number: " + nfe.getMessage();
		}
		return "commands: pay <vs#> <asset> <quantity> <units> [<issuer>]; "
				+ "weborder <user> <code> <payee vs#> <amount> <currency> [<issuer>|-] [<field>=<value> ...]";
	}

	/** pay &lt;vs#&gt; &lt;asset&gt; &lt;quantity&gt; &lt;units&gt; [&lt;issuer&gt;] */
	private String pay(String[] args) {
		double quantity = Double.parseDouble(args[3]);
		if (quantity <= 0)
			return "error: quantity must be above 0";
		SharedState state = m_Server.getState();
		String days = state.getSetting("issuer.pickup_days");
		if (days == null)
			return "error: issuer.pickup_days is not set";
		String why;
		synchronized (state) {
			why = state.getVoucherPublisher().issuePayment(args.length == 6 ? args[5] : null, args[1],
					args[2].toUpperCase(), args[4].toUpperCase(), quantity, Integer.parseInt(days.trim()));
		}
		if (why != null)
			return "error: " + why;
		return "ok: paid " + args[3] + " " + args[4].toUpperCase() + " " + args[2].toUpperCase() + " to " + args[1];
	}

	/** weborder &lt;user&gt; &lt;code&gt; &lt;payee vs#&gt; &lt;amount&gt; &lt;currency&gt; [&lt;issuer&gt;|-] [field=value ...] */
	private String webOrder(String[] args) {
		Double.parseDouble(args[4]);
		SharedState state = m_Server.getState();
		if (state.getSetting("web.from") == null || state.getSetting("web.shop") == null)
			return "error: web.from or web.shop is not set";
		String user = args[1].indexOf('@') < 0 ? args[1] + "@" + state.getDomain() : args[1];
		int orderNo = ++m_LastOrder;
		Element order = DocumentHelper.createElement("order");
		order.addElement("payee_vs").setText(args[3]);
		order.addElement("amount").setText(args[4]);
		order.addElement("currency").setText(args[5].toUpperCase());
		int next = 6;
		if (args.length > 6 && args[6].indexOf('=') < 0) {
			if (!args[6].equals("-"))
				order.addElement("issuer").setText(args[6]);
			next = 7;
		}
		Element data = order.addElement("order_data");
		data.addElement("field").addAttribute("name", "OrderNo").setText(Integer.toString(orderNo));
		for (int i = next; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq <= 0)
				return "error: order field without name=value: " + args[i];
			data.addElement("field").addAttribute("name", args[i].substring(0, eq)).setText(args[i].substring(eq + 1));
		}
		String info = EncodingUtils.makeBase64DESkeyEncStr(order.asXML(), args[2].getBytes());
		if (info == null)
			return "error: cannot encrypt the order";
		Element web = DocumentHelper.createElement(QName.get(WebMessage.M_ElementName, WebMessage.M_Namespace));
		web.addElement("subject").setText("Order " + orderNo + " at " + state.getSetting("web.shop"));
		web.addElement("order_info").setText(info);
		m_Server.pushMessage(state.getSetting("web.from"), user, web);
		return "ok: order " + orderNo + " sent to " + user + " (if logged in)";
	}
}
