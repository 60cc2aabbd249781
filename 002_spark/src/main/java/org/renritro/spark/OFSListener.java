/*
 * Handles the server's replies to outbound OFS requests and drives the client's screens from them.
 * processPacket takes each matching OFSMessage, records it as the latest activity, then branches
 * on its opcode. Error replies mostly show a message and sometimes step the screens back. Normal
 * replies hand their data to the matching pane, queue a tab transition and start a thread whose
 * run() carries it out. The network-details reply is parsed into shared static lists and maps used
 * by the voucher and token classes, and it then starts public-key retrieval and safe queries.
 * addFilter and removeFilter decide which packets arrive: the packet-ID filters in the map are
 * ORed into one connection filter, and every exit from processPacket drops the filter for the
 * handled packet's ID.
 */
package org.renritro.spark;

import java.net.InetSocketAddress;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.SparkManager;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.ui.HomePane;
import org.renritro.spark.ui.HousekeepingPane;
import org.renritro.spark.ui.LoginPane;
import org.renritro.spark.ui.RecoveryPane;
import org.renritro.spark.ui.TabManager;

/**
* This class processes replies packets to OFSMessage packets.
*/

public final class OFSListener implements PacketListener, Runnable
{
    /**
     * Source of the tab manager, session state, login secrets, token cache and key-server listener
     * used while handling replies.
     */
    private SafeClient m_Plugin;
    /**
     * Maps an outbound packet ID to the filter that matches its reply; its contents decide whether
     * and for which IDs this listener stays registered on the connection.
     */
    private Hashtable<String, PacketIDFilter> m_FilterMap;

    /**
    * Constructor creating new listener class.
    *
    * @param plugin reference to instantiating plugin for callbacks
    */
    public OFSListener(SafeClient plugin)
    {
        m_Plugin = plugin;
        // The map starts empty, so nothing is registered on the connection until the first
        // addFilter call.
        m_FilterMap = new Hashtable<String, PacketIDFilter>();
    }

    /**
    * This method processes an OFS reply packet. Dependent on the opcode
    * in the packet, various actions are triggered.
    *
    * @param packet the packet being processed
    */
    public void processPacket(Packet packet)
    {
        // Every reply is turned into screen changes through this one tab manager, fetched once per
        // packet.
        TabManager tm = m_Plugin.getTabManager();

        if (packet instanceof OFSMessage) {
            OFSMessage thisMsg = (OFSMessage)packet;
            String opcode = thisMsg.getOpcode();

            VsState stateObj = m_Plugin.getVsState();
            // Recorded before the error check, so error replies count as activity too.
            stateObj.setLastActivity(thisMsg);

            // Error replies are handled entirely in this branch, which removes the filter and
            // returns, so none of the success handling below runs for them.
            if (thisMsg.getType() == IQ.Type.ERROR) {
                if (opcode.equalsIgnoreCase("REP_long-phrase_challenge")) {
                    tm.showError("no match using entered voucher " +
                                 "safe number and PIN",
                                 thisMsg.getErrmsg(),
                                 "please try again");
                }
                else if (opcode.equalsIgnoreCase("REP_login-blob")) {
                    tm.showError("could not log in",
                                 thisMsg.getErrmsg(),
                                 "please try again");
                }
                else if (opcode.equalsIgnoreCase("REP_publisher_list")) {
                    tm.showError("could not obtain publisher list");
                }
                else if (opcode.equalsIgnoreCase("REP_key_params")) {
                    tm.showError("could not obtain publisher's " +
                                 "key parameters",
                                 thisMsg.getErrmsg());
                    // The transition is only queued here; the thread started next calls run(),
                    // which makes it. This queue-then-start pair recurs after every
                    // queueTransition call in this method.
                    tm.queueTransition(new Integer(TabManager.M_NEW_SAFE1));
                    new Thread(this).start();
                }
                else if (opcode.equalsIgnoreCase("REP_safe_data")) {
                    tm.showError("could not obtain new safe data",
                                 thisMsg.getErrmsg(),
                                 "please change input or try again later");
                    tm.queueTransition(new Integer(TabManager.M_NEW_SAFE1));
                    new Thread(this).start();
                }
                else if (opcode.equalsIgnoreCase("REP_safe_init")) {
                    // An error on safe init is passed to the pane and leads to the same screen as
                    // a successful init, so that pane handles both outcomes.
                    tm.getNewSafePane().setInitRep(thisMsg);
                    tm.queueTransition(new Integer(TabManager.M_NEW_SAFE4));
                    new Thread(this).start();
                }
                else if (opcode.equalsIgnoreCase("REP_network_details")) {
                    tm.showError("cannot complete login",
                                 thisMsg.getErrmsg(),
                                 "please log out and try again later");
                    tm.queueTransition(new Integer(TabManager.M_LOGIN2));
                    new Thread(this).start();
                }
                else if (opcode.equalsIgnoreCase("REP_questions")) {
                    tm.showError("cannot recover safe data",
                                 "publisher list unavailable",
                                 "please try again later");
                    tm.queueTransition(new Integer(TabManager.M_LOGIN1));
                    new Thread(this).start();
                }
                else if (opcode.equalsIgnoreCase("REP_recovery_blob")) {
                    // Code 504 gets the server's own message; any other error code is put down to
                    // wrong recovery answers or a wrong safe number.
                    if (thisMsg.getErrcode() == 504) {
                      tm.showError("cannot recover safe data",
                                   thisMsg.getErrmsg(),
                                   "please try again later");
                    }
                    else
                      tm.showError("cannot recover safe data",
                                   "incorrect recovery answers, " +
                                   "or incorrect safe number",
                                   "please try again");
                    // Clears the cursor set on the recovery pane, since no recovery screen change
                    // follows here.
                    tm.getRecoveryPane().setCursor(null);
                }
                else if (opcode.equalsIgnoreCase("REP_safe_closed")) {
                    tm.getCloseSafePane().processCloseReply(thisMsg);
                }
                else if (opcode.equalsIgnoreCase("REP_payment_sent")) {
                    tm.getPaymentPane().processPaymentReply(thisMsg);
                }
                else if (opcode.equalsIgnoreCase("REP_payment_confirmed")) {
                    tm.getIncomingPane().processPickupReply(thisMsg);
                }
                else if (opcode.equalsIgnoreCase("REP_validation")) {
                    // A failed validation still goes to the pane, then the home token view is
                    // regenerated, and the error is shown with its numeric code, e.g. "code 504: "
                    // followed by the server message.
                    tm.getHomePane().processValidateReply(thisMsg);
                    tm.queueTransition(new Integer(TabManager.M_HOME_TOKEN_REGEN));
                    new Thread(this).start();
                    tm.showError("validate/split/merge voucher operation failed",
                                 "code " + thisMsg.getErrcode() + ": " +
                                 thisMsg.getErrmsg());
                }
                else if (opcode.equalsIgnoreCase("REP_payment_reverted")) {
                    tm.getUnclaimedPane().processReclaimReply(thisMsg);
                }
                else if (opcode.equalsIgnoreCase("REP_tokens_purged")) {
                    // A purge reply is not expected here, so it is only logged, whether it arrives
                    // as an error or, below, as a success.
                    Log.error("Inappropriate opcode: " + opcode);
                }
                else if (opcode.equalsIgnoreCase("REP_tokens_purchased")) {
                    tm.getTokensPane().processPurchTokenReply(thisMsg);
                }
                else if (opcode.equalsIgnoreCase("REP_voucher_redeemed")) {
                    tm.getExpiredPane().processRedeemReply(thisMsg);
                }
                else if (opcode.equalsIgnoreCase("REP_voucher_deleted")) {
                    tm.getExpiredPane().processDeleteReply(thisMsg);
                }
                else {
                    Log.error("Error on unsupported opcode: " + opcode);
                }

                // Releases this reply's ID so the connection filter no longer waits for it; each
                // later return in this method does the same first.
                removeFilter(packet.getPacketID());
                return;
            }

            // From here on the reply is a success; each branch hands its payload to a pane and
            // usually queues the next screen.
            if (opcode.equalsIgnoreCase("REP_long-phrase_challenge")) {
                tm.getLoginPane().setChallenge(thisMsg);
                tm.queueTransition(new Integer(TabManager.M_LOGIN2));
                new Thread(this).start();
            }
            else if (opcode.equalsIgnoreCase("REP_login-blob")) {
                LoginPane lp = tm.getLoginPane();
                lp.setLoginblob(thisMsg.getLoginblob());

                // The user is marked logged in and sent to the home screen only if the pane can
                // decode the blob; if decoding fails, nothing more is done here.
                if (lp.decodeLoginblob()) {
                    stateObj.setLoggedIn(true);
                    tm.queueTransition(new Integer(TabManager.M_HOME_INIT));
                    new Thread(this).start();
                }
            }
            else if (opcode.equalsIgnoreCase("REP_publisher_list")) {
                List<String> pubs = thisMsg.getVoucherPublishers();
                // setPubList returns false for an empty list, but the screen still moves to the
                // first new-safe step below, so the user is left on that screen with the error
                // shown.
                if (!tm.getNewSafePane().setPubList(pubs)) {
                    Log.error("Voucher publisher list was empty!");
                    tm.showError("cannot select publisher",
                              "returned voucher publisher list was empty");
                }

                tm.queueTransition(new Integer(TabManager.M_NEW_SAFE1));
                new Thread(this).start();
            }
            else if (opcode.equalsIgnoreCase("REP_key_params")) {
                String encAlgo = thisMsg.getAlgorithm();
                // An empty algorithm or a minimum length of 0 means the parameters are unusable;
                // the method stops before any key specs are stored or the screen advances.
                if (encAlgo.isEmpty()) {
                    Log.error("Key algorithm for VP missing!");
                    tm.showError("cannot generate key pair","missing key algorithm");
                    removeFilter(packet.getPacketID());
                    return;
                }
                int keyLen = thisMsg.getMin_length();
                if (keyLen == 0) {
                    Log.error("Key length for VP missing!");
                    tm.showError("cannot generate key pair","missing key length");
                    removeFilter(packet.getPacketID());
                    return;
                }

                tm.getNewSafePane().setKeySpecs(thisMsg);
                tm.queueTransition(new Integer(TabManager.M_NEW_SAFE2));
                new Thread(this).start();
            }
            else if (opcode.equalsIgnoreCase("REP_safe_data")) {
                tm.getNewSafePane().setSafeData(thisMsg);
                tm.queueTransition(new Integer(TabManager.M_NEW_SAFE3));
                new Thread(this).start();
            }
            else if (opcode.equalsIgnoreCase("REP_safe_init")) {
                tm.getNewSafePane().setInitRep(thisMsg);
                tm.queueTransition(new Integer(TabManager.M_NEW_SAFE4));
                new Thread(this).start();
            }
            else if (opcode.equalsIgnoreCase("REP_network_details")) {
                // The configuration arrives as Base64-encoded XML, decoded with the platform's
                // default charset into a string that is parsed below.
                String encNetBlob = thisMsg.getNetwork_conf_blob();
                byte[] netBlob = StringUtils.decodeBase64(encNetBlob);
                String netConf = new String(netBlob);
                List<InetSocketAddress> sdsList =
                          new ArrayList<InetSocketAddress>();
                List<InetSocketAddress> dhtList =
                          new ArrayList<InetSocketAddress>();
                List<InetSocketAddress> pksList =
                          new ArrayList<InetSocketAddress>();
                List<String> assetList = new ArrayList<String>();
                List<String> vUnitList = new ArrayList<String>();
                List<String> tUnitList = new ArrayList<String>();
                // Any structural problem below is thrown as a DocumentException, so one catch
                // handles them all and the shared lists stay untouched.
                InetSocketAddress isa = null;
                try {
                    Element netConfElt = EncodingUtils.buildElement(netConf);
                    if (netConfElt == null) {
                      throw new DocumentException("<network_conf/> parse error");
                    }

                    // get gateway entries
                    Element sdsListElt = netConfElt.element("sds-gateway-list");
                    if (sdsListElt == null)
                      throw new DocumentException("Missing <sds-gateway-list>");
                    // element() returns only the first matching child, so just one gateway is read
                    // even if the list holds several; the same goes for the DHT node below.
                    Element sdsGtwyElt = sdsListElt.element("sds_gateway");
                    if (sdsGtwyElt == null)
                      throw new DocumentException("Missing <sds_gateway>");
                    String addr = sdsGtwyElt.getTextTrim();
                    if ((addr == null) || addr.isEmpty()) {
                      throw new DocumentException("Null SDS address");
                    }
                    String[] address = addr.split(":");
                    if (address.length != 2) {
                      throw new DocumentException("Improper SDS address: " +
                                                  addr);
                    }
                    isa = new InetSocketAddress(address[0],
                                Integer.parseInt(address[1]));
                    sdsList.add(isa);

                    // get DHT node entries
                    Element dhtListElt = netConfElt.element("dht-node-list");
                    if (dhtListElt == null)
                      throw new DocumentException("Missing <dht-node-list>");
                    Element dhtNodeElt = dhtListElt.element("dht_node");
                    if (dhtNodeElt == null)
                      throw new DocumentException("Missing <dht_node>");
                    addr = dhtNodeElt.getTextTrim();
                    if ((addr == null) || addr.isEmpty()) {
                      throw new DocumentException("Null DHT address");
                    }
                    String[] address1 = addr.split(":");
                    if (address1.length != 2) {
                      throw new DocumentException("Improper DHT address: " +
                                                  addr);
                    }
                    isa = new InetSocketAddress(address1[0],
                                Integer.parseInt(address1[1]));
                    dhtList.add(isa);

                    // get key server entries
                    Element pksListElt = netConfElt.element("key-server-list");
                    if (pksListElt == null)
                      throw new DocumentException("Missing <key-server-list>");
                    // Unlike the single gateway and DHT node, every key_server child is read; an
                    // empty list is accepted and yields no key servers.
                    Iterator<Element> pksElts = pksListElt.elementIterator("key_server");
                    while (pksElts.hasNext()) {
                        Element pksElt = pksElts.next();
                        addr = pksElt.getTextTrim();
                        if ((addr == null) || addr.isEmpty()) {
                          throw new DocumentException("Null PKS address");
                        }
                        String[] address2 = addr.split(":");
                        if (address2.length != 2) {
                          throw new DocumentException("Improper PKS address: " +
                                                  addr);
                        }
                        isa = new InetSocketAddress(address2[0],
                                      Integer.parseInt(address2[1]));
                        pksList.add(isa);
                    }

                    // get voucher sub-asset list
                    Element assetElt = netConfElt.element("VoucherAssets");
                    if (assetElt == null)
                      throw new DocumentException("Missing <VoucherAssets>");
                    String assets = assetElt.getTextTrim();
                    if (assets.isEmpty()) {
                      throw new DocumentException("Empty voucher asset list");
                    }
                    // Assets are colon-separated, e.g. "a:b" gives two entries; text made only of
                    // colons splits into zero entries, which the check after the loop catches.
                    String[] allAssets = assets.split(":");
                    for (int iii = 0; iii < allAssets.length; iii++)
                      assetList.add(allAssets[iii]);

                    // get voucher units list
                    Element unitElt = netConfElt.element("VoucherUnits");
                    if (unitElt == null)
                      throw new DocumentException("Missing <VoucherUnits>");
                    String units = unitElt.getTextTrim();
                    if (units.isEmpty()) {
                      throw new DocumentException("Empty voucher unit list");
                    }
                    String[] allUnits = units.split(":");
                    for (int jjj = 0; jjj < allUnits.length; jjj++)
                      vUnitList.add(allUnits[jjj]);

                    // get token quantities for each sub-asset
                    Element tokListElt = netConfElt.element("TokenValues");
                    if (tokListElt == null)
                      throw new DocumentException("Missing <TokenValues>");
                    // TokenValues must have one child element named after each asset; its text is
                    // "value:unit", e.g. "2.5:u" gives the value 2.5 and the unit "u".
                    for (String vAsset : assetList) {
                        Element tokDefElt = tokListElt.element(vAsset);
                        if (tokDefElt == null) {
                          throw new DocumentException("Missing token definition for " +
                                                      vAsset);
                        }
                        String defn = tokDefElt.getTextTrim();
                        if ((defn == null) || defn.isEmpty()) {
                          throw new DocumentException("Empty token value spec for " +
                                                      vAsset);
                        }
                        String[] tokVal = defn.split(":");
                        if (tokVal.length != 2) {
                          throw new DocumentException("Illegal token value " +
                                                      "specification, " + defn);
                        }
                        String val = tokVal[0];
                        String unit = tokVal[1];
                        // One token unit is added per asset, in asset order, so this list stays
                        // the same length as assetList.
                        tUnitList.add(unit);
                        // A US-locale parser is used so that "." is always the decimal mark;
                        // "1,000.5" parses as 1000.5 whatever the machine's locale. parse reads a
                        // leading number and ignores any trailing text.
                        NumberFormat nf = NumberFormat.getInstance(Locale.US);
                        Number value = null;
                        try {
                          value = nf.parse(val);
                        }
                        catch (ParseException pe) {
                          throw new DocumentException("Illegal token value, " +
                                                      val, pe);
                        }
                        Double tVal = new Double(value.doubleValue());

                        // Quantities are keyed by "asset:unit", e.g. "a:u". They are written to
                        // the shared map as each asset is read, so entries from earlier assets are
                        // already stored if a later asset fails.
                        String tag = vAsset + ":" + unit;
                        XMLToken.m_TokenQuantityMap.put(tag, tVal);
                    }

                    // An empty asset list also leaves the token loop without a pass, so this check
                    // also covers a missing unit list.
                    if (assetList.isEmpty())
                      throw new DocumentException("Missing voucher asset list");
                    if (vUnitList.isEmpty())
                      throw new DocumentException("Missing voucher unit list");
                    if (tUnitList.isEmpty())
                      throw new DocumentException("Missing token unit list");
                }
                catch (DocumentException de) {
                    // The full decoded XML is logged together with the cause to show which part
                    // failed.
                    Log.error("Error parsing <network_conf_blob/> data, XML was:\n" +
                              netConf, de);
                    tm.showError("Could not initialize publisher network",
                                 "Error in VP network configuration details");
                    removeFilter(packet.getPacketID());
                    return;
                }

                // The shared lists are cleared and refilled only after the whole configuration has
                // parsed, so voucher and token classes never see a partly replaced set.
                XMLVoucher.m_VoucherAssets.clear();
                XMLVoucher.m_VoucherAssets.addAll(assetList);
                XMLVoucher.m_VoucherUnits.clear();
                XMLVoucher.m_VoucherUnits.addAll(vUnitList);
                XMLToken.m_TokenAssets.clear();
                XMLToken.m_TokenAssets.addAll(assetList);
                XMLToken.m_TokenUnits.clear();
                XMLToken.m_TokenUnits.addAll(tUnitList);

                // Voucher requests use the same units as vouchers.
                VoucherRequest.m_ValueUnits.clear();
                VoucherRequest.m_ValueUnits.addAll(vUnitList);

                VsSecrets secrets = m_Plugin.getLoginSecrets();
                // Network addresses are handed to the login secrets; if they are refused, no
                // spent-token loading, key retrieval or queries take place.
                if (!secrets.initNetwork(sdsList,dhtList,pksList)) {

                    Log.error("Error recording <network_conf_blob/> data");
                    tm.showError("could not record network configuration details");
                    removeFilter(packet.getPacketID());
                    return;
                }

                // make sure any saved spent tokens are in list
                if (!m_Plugin.getTokenCache().initSpentTokens()) {
                  Log.error("Unable to initialize saved spent tokens from file");
                  tm.showError("Unable to initialize saved spent tokens file");
                  removeFilter(packet.getPacketID());
                  return;
                }

                HomePane hp = tm.getHomePane();
                PKSListener pl = m_Plugin.getPKSListener();

                // The publisher's public key must be fetched before it can be installed as the
                // signature key on the voucher and token models; on failure the cursor and status
                // bar are still reset.
                if (!pl.obtainVPpubkey()) {
                    Log.error("Could not get public key for VP following network discovery");
                    hp.setCursor(null);
                    m_Plugin.setDefaultStatusBar();
                    removeFilter(packet.getPacketID());
                    return;
                }
                hp.setCursor(null);
                m_Plugin.setDefaultStatusBar();
                hp.getVoucherModel().setSigKey(secrets.getVPKey());
                hp.getTokenModel().setSigKey(secrets.getVPKey());

                // The safe contents and payments queries are issued last, after network, tokens
                // and keys are all in place; both are called with false.
                tm.querySafeContents(false);
                HousekeepingPane hkp = tm.getHousekeepingPane();
                hkp.queryPayments(false);
            }
            else if (opcode.equalsIgnoreCase("REP_questions")) {
                RecoveryPane rp = tm.getRecoveryPane();
                rp.setRecoveryQues(thisMsg);
                tm.queueTransition(new Integer(TabManager.M_RECOV2));
                new Thread(this).start();
            }
            else if (opcode.equalsIgnoreCase("REP_recovery_blob")) {

                RecoveryPane rp = tm.getRecoveryPane();
                rp.setRecoveryBlob(thisMsg);
                tm.queueTransition(new Integer(TabManager.M_RECOV3));
                new Thread(this).start();
            }
            else if (opcode.equalsIgnoreCase("REP_safe_closed")) {
                tm.getCloseSafePane().processCloseReply(thisMsg);
            }
            else if (opcode.equalsIgnoreCase("REP_payment_sent")) {
                tm.getPaymentPane().processPaymentReply(thisMsg);
                tm.queueTransition(new Integer(TabManager.M_HOME_TOKEN_REGEN));
                new Thread(this).start();
            }
            else if (opcode.equalsIgnoreCase("REP_payment_confirmed")) {
                tm.getIncomingPane().processPickupReply(thisMsg);
                tm.queueTransition(new Integer(TabManager.M_HOME_TOKEN_REGEN));
                new Thread(this).start();
            }
            else if (opcode.equalsIgnoreCase("REP_validation")) {
                tm.getHomePane().processValidateReply(thisMsg);
                tm.queueTransition(new Integer(TabManager.M_GO_MAIN_MENU));
                new Thread(this).start();
            }
            else if (opcode.equalsIgnoreCase("REP_payment_reverted")) {
                tm.getUnclaimedPane().processReclaimReply(thisMsg);
            }
            else if (opcode.equalsIgnoreCase("REP_tokens_purged")) {
                Log.error("Inappropriate opcode: " + opcode);
            }
            else if (opcode.equalsIgnoreCase("REP_tokens_purchased")) {
                tm.getTokensPane().processPurchTokenReply(thisMsg);
            }
            else if (opcode.equalsIgnoreCase("REP_voucher_redeemed")) {
                tm.getExpiredPane().processRedeemReply(thisMsg);
            }
            else if (opcode.equalsIgnoreCase("REP_voucher_deleted")) {
                tm.getExpiredPane().processDeleteReply(thisMsg);
            }
            else {
                Log.error("Unsupported OFS reply opcode " + opcode +
                          ", XML: " + packet.toXML());
                tm.showError("unsupported OFS reply opcode",opcode);
            }
        }
        else
          Log.error("Non-OFSMessage packet received, with XML: " +
                    packet.toXML());

        // The normal exit, reached by every success branch and by non-OFSMessage packets,
        // releasing the filter as the early returns do.
        removeFilter(packet.getPacketID());
    }

    /**
     * Started on a new thread right after each queueTransition call in processPacket, so the
     * queued transition runs apart from the thread that delivered the packet. Each call makes one
     * transition.
     */
    @Override
    public void run()
    {
      // Finish the state transition
      m_Plugin.getTabManager().makeTransition();
    }

    /**
    * Adds a packet filter to a list of those being watched for replies.
    *
    * @param ID the string identifying the corresponding outbound packet
    *        (presumed to be non-empty)
    * @param filter the filter for reply packets
    */
    public synchronized void addFilter(String ID, PacketIDFilter filter)
    {
      // Null or empty IDs, null filters and IDs already present are ignored; for a duplicate the
      // first filter is kept and the connection is not touched.
      if ((ID == null) || ID.isEmpty() || (filter == null) ||
           m_FilterMap.containsKey(ID))
        return;

      // Every real change rebuilds the connection filter so the new ID is matched from now on.
      m_FilterMap.put(ID,filter);
      resetConnFilter();
      return;
    }

    /**
    * Removes a packet filter from a list of those being watched for replies.
    *
    * @param ID the string identifying the corresponding outbound packet
    *        (presumed to be non-empty)
    */
    public synchronized void removeFilter(String ID)
    {
      // Unknown or already removed IDs do nothing, so removing the same ID twice is harmless and
      // leaves the connection alone.
      if ((ID == null) || ID.isEmpty() ||
          (!m_FilterMap.containsKey(ID)))
        return;

      m_FilterMap.remove(ID);
      // Rebuilding after removal stops replies for that ID from reaching processPacket; once the
      // last ID is gone the listener is unregistered.
      resetConnFilter();
      return;
    }

    /**
    * Modifies the current filter if needed for watching for expected
    * replies.
    *
    * Block synchronized to prevent concurrent access to listener filter
    * via a different thread context.
    */
   private synchronized void resetConnFilter()
   {
     // A new OR filter is built each time from the whole map, rather than edited, so it always
     // matches exactly the IDs still waited on.
     OrFilter of = new OrFilter();

     // go through map of filters and OR them
     for (String packetId : m_FilterMap.keySet()) {
       PacketIDFilter filt = m_FilterMap.get(packetId);
       of.addFilter(filt);
     }
     // The listener is removed before being added again so it is registered at most once, with
     // only the latest filter.
     XMPPConnection conn = SparkManager.getConnection();
     // remove/disconnect previous filter-listener
     conn.removePacketListener(this);
     // With no outstanding IDs the listener stays off the connection, since an OR filter with no
     // members would match nothing anyway.
     if (!m_FilterMap.isEmpty())
       conn.addPacketListener(this,of);
   }

}
