/*
 * Collects incoming Voucher-Safe records from two sources and walks the user, or an automated
 * loop, through handling them. updateDHTrecords decrypts DHT records into pending payments,
 * receipts and confirmations, and sets m_GotDHTreply. recordPayments stores the SDS
 * pending-payment list and sets m_GotSDSreply, and updatePaymentRecords then decrypts that list
 * into rows of the payment table model. doHousekeeping requires both flags. prepDisplay builds
 * m_ProcessingList from pending payments, receipts and expired payments, and either starts
 * processNextItem (which queues TabManager transitions on new threads) or draws a summary. The
 * discard and confirm methods remove handled items and, when automating, add them to
 * m_ProcessedList and m_TokensUsed for the final report.
 */
package org.renritro.spark.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.dom4j.DocumentException;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.AssetPriceCache;
import org.renritro.spark.EncodingUtils;
import org.renritro.spark.SDSMessage;
import org.renritro.spark.SafeClient;
import org.renritro.spark.VsSecrets;
import org.renritro.spark.VsState;
import org.renritro.spark.XMLConfirmPayment;
import org.renritro.spark.XMLPayment;
import org.renritro.spark.XMLPendingPayment;
import org.renritro.spark.XMLReceipt;
import org.renritro.spark.XMLToken;
import org.renritro.spark.XMLVoucher;

/** Display records obtained during refresh and allow housekeeping "cleanup"
 *  of pending sends and receipts. Also allows access to various lists.
 *
 */
public final class HousekeepingPane extends WorkPane
{

/* Use the MVC model to decouple the GUI and data models, to minimize
 * model work triggered by GUI events and avoid error-prone coding.
 *
 * WorkPane-derived classes implement the GUI panels for user interaction,
 * relying on the main frame, and are therefore controller objects.
 *
 * The corresponding model state obects may be many and varied.
 */
    private XMLPendingPayment m_PendPayRecord;
    /**
     * Current outgoing payment being worked on; set by processNextItem for an unclaimed item and
     * cleared by confirmPaymentDeletion whether the deletion succeeded or not.
     */
    private XMLPayment m_PaymentRecord;
    private XMLReceipt m_ReceiptRecord; //current record being worked on
    private XMLConfirmPayment m_PaymentConfirm;
    /**
     * Built once by setStartAction; a new m_StartButton is wrapped around it on every prepDisplay
     * call that draws the summary.
     */
    private AbstractAction m_StartAction;
    private JButton m_StartButton;
    private ArrayList <XMLToken> m_PaymentTokens;
    /**
     * Its hashtable maps each decoded XMLPayment to its SDS filename; updatePaymentRecords adds
     * rows, sendDelPendPmt looks up filenames, and confirmPaymentDeletion removes rows.
     */
    private PaymentTableModel m_PaymentTableModel;
    private ReceiptTableModel m_ReceiptTableModel;

    /**
     * Filename to encrypted record, as supplied by recordPayments; updatePaymentRecords consumes
     * and then empties it.
     */
    private Hashtable <String, String> m_OutstandingPayments;
    /**
     * The three incoming lists are filled by updateDHTrecords and shrink as the discard methods
     * remove handled items.
     */
    private ArrayList<XMLPendingPayment> m_IncomingPayments;
    private ArrayList<XMLReceipt> m_IncomingReceipts;
    private ArrayList<XMLConfirmPayment> m_IncomingConfirmations;
    /**
     * DHT id to decrypted text for records already decoded, so later refreshes skip them; entries
     * whose id has left the DHT are purged at the end of updateDHTrecords.
     */
    private ConcurrentHashMap <Integer, String> m_DecodedDHTRecs;
    private boolean m_GotDHTreply; //if unset, no update & no available items
    private boolean m_GotSDSreply; //likewise
    /**
     * Rebuilt by every drawing prepDisplay call; its order (pending payments, receipts, then
     * expired payments) is the order processNextItem(0) works through.
     */
    private ArrayList<Object> m_ProcessingList; //list for processing items
    /**
     * Filled only while automating, by confirmPaymentDeletion and the receipt and payment discard
     * methods, and shown by prepDisplay as the report once processing is done.
     */
    private ArrayList<Object> m_ProcessedList;  //list for processed items
    private int m_CurrItemIdx; //current item being processed
    private boolean m_Automation; //if true do automated processing
    /**
     * Grows by one per discarded receipt and by the caller's tokCost per discarded pending
     * payment; reset by initProcessing and by the Back button.
     */
    private int m_TokensUsed; //tokens used for processing
    private boolean m_ResetInit; //if set, reset processing list
    /**
     * Size of the processing list when processing began; prepDisplay subtracts the current size to
     * get the progress value.
     */
    private int m_OrgItemCnt; //starting total number of items to process
    private JProgressBar m_AutoProgress; //long-term progress bar

    /* Successful reclaims */
    private ArrayList<XMLPayment> m_SuccessfulReclaims;


    /** Constructor.
     *
     */
   public HousekeepingPane(SafeClient plugin, HomePane home)
   {
        super(plugin, home);

        // Heading laid out as one row of three cells.
        m_HeadingPane.setLayout(new GridLayout(1, 3));
        // Default only; prepDisplay reloads this flag from the user preferences every time it
        // runs.
        m_Automation = true;

    /* Progress bar for reporting processing of vouchers */
        m_AutoProgress = new JProgressBar();
        m_AutoProgress.setFont(m_ParentHome.M_DataFont);
        m_AutoProgress.setStringPainted(true);
        m_AutoProgress.setBackground(Color.LIGHT_GRAY);
        m_AutoProgress.setOpaque(true);
        // The maximum is set later, in prepDisplay, from m_OrgItemCnt.
        m_AutoProgress.setMinimum(0);

        String housekeepTxt =
            "Housekeeping keeps your Voucher-Safe up to date." +
             "<br/><br/>You need to do these tasks regularly or they may" +
             " expire and will no longer be available to you.";

        m_UserInstructs = housekeepTxt;

        m_PaymentTokens = new ArrayList<XMLToken>();
        // Both table models start with empty tables; payment rows are added later by putting into
        // the table returned by getPaymentList.
        m_PaymentTableModel = new PaymentTableModel(new Hashtable());

        m_ReceiptTableModel =
            new ReceiptTableModel(new Hashtable(), plugin);

        m_OutstandingPayments = new Hashtable <String, String>();
        m_IncomingPayments = new ArrayList<XMLPendingPayment>();
        m_IncomingReceipts = new ArrayList<XMLReceipt>();
        m_IncomingConfirmations = new ArrayList<XMLConfirmPayment>();

        m_DecodedDHTRecs = new ConcurrentHashMap<Integer, String>();
        m_ProcessingList = new ArrayList<Object>();
        m_ProcessedList = new ArrayList<Object>();

        m_SuccessfulReclaims = new ArrayList<XMLPayment>();

    /* Handler for the "Start Housekeeping" button */
        setStartAction();

    /* Return to the Home Pane; 'Back' button */
        AbstractAction mainReturn = new AbstractAction("Back to Overview")
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
                // Clearing the token count and processed list here means a later report starts
                // from zero instead of adding to this run.
                m_TokensUsed = 0; //reset any previous accumulation
                m_ProcessedList.clear();
                TabManager tm = m_Plugin.getTabManager();
                // Transitions are always two steps: queue the target state, then makeTransition
                // carries it out.
                tm.queueTransition(new Integer(TabManager.M_GO_MAIN_MENU));
                tm.makeTransition();
            }
        };
        m_MainButton.setAction(mainReturn);

    /* Take out the border on the work area */
        m_WorkArea.setBorder(null);
   }

    /** Set the actions for the "Start Housekeeping" button */
    private void setStartAction()
    {
        // The handler refuses to start on an empty list; otherwise it always begins at the first
        // item, not at m_CurrItemIdx.
        m_StartAction = new AbstractAction("Start Housekeeping")
        {
            public void actionPerformed(ActionEvent actionEvent)
            {
            /* Check to make sure the processing list isn't empty */
              if (m_ProcessingList.isEmpty())
              {
                   showError("cannot do housekeeping",
                       "there are no housekeeping items",
                       "use Back to Overview to return to main menu");
              } else
              { //start with the next item in the list
                   processNextItem(0);
              }
            }
        };
    }

    /** Process a single item in the list of items */
    public void processNextItem(int idx)
    {
        // An index of -1 means advance to the item after m_CurrItemIdx; any other value selects
        // that item directly. For example, with m_CurrItemIdx 2, passing -1 selects item 3.
        int item = idx;
        if (item == -1)
        {
            item = ++m_CurrItemIdx;
        } else
        {
            m_CurrItemIdx = item;
        }

        TabManager tm = m_Plugin.getTabManager();

    /* If we've come to the end, wrap around to the first item */
        if (m_CurrItemIdx >= m_ProcessingList.size())
        {
            // Past the end wraps to the first item; with list size 3 and index 3, the index
            // becomes 0. When only one item remains, the pane returns via M_HOUSEKEEPING_RETURN
            // instead of reopening that same item.
            m_CurrItemIdx = 0;
            if (m_ProcessingList.size() == 1)
            { //return to Main if only one item left
                tm.queueTransition(new Integer(TabManager.M_HOUSEKEEPING_RETURN));
                tm.makeTransition();
                return;
            }
        }

        int tmState = 0;
        Object curItem = m_ProcessingList.get(m_CurrItemIdx);

    /* Shouldn't be null */
        if (curItem == null)
        {
            Log.error("Bad housekeeping list index, "+m_CurrItemIdx);
            // The message depends on whether the list is empty or the index points at a null
            // entry; both paths stop without a transition.
            if (m_ProcessingList.isEmpty())
            {
                showError("cannot do housekeeping",
                "no housekeeping items exist",
                "skip Housekeeping and return to main menu");
            } else
            {
                showError("error processing housekeeping item "+
                    (m_CurrItemIdx+1),
                    "item not found",
                    "skip Housekeeping and try again");
            }
            return;
        }

        // Each type is saved in its own current-record field so the pane chosen by tmState can
        // fetch it through the matching getter. For example, a receipt sets m_ReceiptRecord and
        // picks M_INCOMING_RECEIPT.
        if (curItem instanceof XMLPendingPayment)
        {
            m_PendPayRecord = (XMLPendingPayment)curItem;
            tmState = TabManager.M_INCOMING_PAYMENT;

        } else if (curItem instanceof XMLReceipt)
        {
            m_ReceiptRecord = (XMLReceipt)curItem;
            tmState = TabManager.M_INCOMING_RECEIPT;

        } else if (curItem instanceof XMLPayment)
        {
            m_PaymentRecord = (XMLPayment)curItem;
            tmState = TabManager.M_UNCLAIMED;

        } else if (curItem instanceof XMLConfirmPayment) //should never happen
        {
            Log.warning("XMLConfirmPayment not "+
                "expected in general housekeeping");

            m_PaymentConfirm = (XMLConfirmPayment)curItem;
            tmState = TabManager.M_CONFIRMATION;

        } else
        { //should never happen
            // Items of any other type show an error and cause no transition.
            showError("error processing housekeeping item",
                "unexpected item type");
            return;
        }

        // The state is queued on the calling thread, but makeTransition runs on a new thread, so
        // processNextItem returns before the transition completes.
        tm.queueTransition(new Integer(tmState));
        final TabManager tf = tm;

    /* Run the state transition on a separate thread */
        Runnable doTrans = new Runnable()
        {
            public void run()
            {
                tf.makeTransition();
            }
        };

        new Thread(doTrans).start();
    }

    /** Perform housekeeping once the DHT and SDS replies have arrived.
     */
    public void doHousekeeping()
    {
    /* Return if the replies are not back yet */
        if (!m_GotDHTreply)
        {
            // Both flags must be set. refreshDHT clears the DHT flag and updateDHTrecords sets it,
            // while recordPayments sets the SDS flag once a non-null list arrives.
            showError("cannot do housekeeping",
                "no reply received from DHT yet",
                "wait a few moments and click Refresh again");

            return;
        }
        if (!m_GotSDSreply)
        {
            showError("cannot do housekeeping",
                "no reply received from SDS yet",
                "wait a few moments and click Refresh again");

            return;
        }

        // Restore the normal status bar before installing this pane as the home pane's work pane.
        m_Plugin.setDefaultStatusBar();
        m_ParentHome.setWorkPane(this);
    }

    /** Decode the DHT pointers and combine with previously obtained records.
     */
    public void updateDHTrecords()
    {
    /* Get the current DHT records */
        ConcurrentHashMap <Integer, String> dhtList =
            m_Plugin.getDHTListener().getDHTrecs();

        // The login private key decrypts each DHT record here and is also passed to the
        // pending-payment parser.
        VsSecrets secrets = m_Plugin.getLoginSecrets();

    /* Check for new records */
        if (!dhtList.isEmpty())
        {
    /* Use a wait cursor and progress bar, because decryption takes time */
            m_ParentHome.setCursor(M_WaitCursor);
            // The menu stays disabled during decoding and is re-enabled after the loop; every loop
            // path falls through to that code, so the re-enable is always reached.
            MenuPane mp = m_Plugin.getTabManager().getMenuPane();
            mp.disableMenu();

            // The bar's maximum is the full record count, and it advances once per id, cached ones
            // included.
            JProgressBar decodeProg = new JProgressBar(0, dhtList.size());
            decodeProg.setString(
                "Decoding " + dhtList.size() + " records from DHT, "+
                "please wait");

            decodeProg.setStringPainted(true);
            decodeProg.setOpaque(true);
            decodeProg.setBackground(Color.LIGHT_GRAY);
            decodeProg.setFont(m_ParentHome.M_DataFont);

            JPanel statBar = m_Plugin.getStatusBar();
            statBar.removeAll();
            statBar.add(decodeProg);
            statBar.revalidate();
            statBar.repaint();

      /* Now decrypt and parse each record; some may already be decrypted */
            int goodCnt = 0, dCnt = 0;
            for (Integer dhtId : dhtList.keySet())
            {
                dCnt++;
                decodeProg.setValue(dCnt);

                // An already-decoded id was parsed on an earlier call, so its object is already in
                // an incoming list; it counts as good so it isn't reported as a failure. For
                // example, with 5 records, 3 cached, 1 undecryptable and 1 parsed, goodCnt is 4
                // and one failure is reported.
                if (m_DecodedDHTRecs.containsKey(dhtId))
                {
                    goodCnt++; continue;
                }

                String encRec = dhtList.get(dhtId);
                String decRec = EncodingUtils.
                    getStrFromBase64PubkeyEnc(encRec,
                    secrets.getPrivKey());

            /* Decrypt and save it */
                if (decRec == null || decRec.isEmpty())
                {
                    // A failed decryption is not cached, so the same id is tried again on the next
                    // refresh.
                    Log.error("Could not decrypt a DHT record, id "+
                        dhtId+", raw = "+encRec);

                    continue;
                }

                // The text is cached before parsing, so a record that decrypts but fails to parse
                // counts as good on later calls and is reported only the first time.
                m_DecodedDHTRecs.put(dhtId, decRec);
                // The record type is chosen by the start of the decrypted XML: "<payment",
                // "<receipt" or "<confirmDetails"; anything else is logged and counted as failed.
                XMLPendingPayment pendPay = null;
                XMLReceipt receipt = null;
                XMLConfirmPayment confPay = null;

            /* Try to parse as incoming payment */
                if (decRec.startsWith("<payment"))
                {
                    try
                    {
                      // Unlike receipts and confirmations, the pending-payment parser also takes
                      // the private key and the PKS listener.
                      pendPay = XMLPendingPayment.
                      getPaymentRep(decRec,
                          secrets.getPrivKey(),
                          m_Plugin.getPKSListener());

                    } catch (DocumentException de)
                    {
                        Log.error("Unable to parse pending payment", de);
                        continue;
                    }

                    // The DHT id is stored on each parsed object so it stays linked to its DHT
                    // record.
                    pendPay.setDHTid(dhtId);
                    m_IncomingPayments.add(pendPay);

            /* Try to parse as incoming receipt */
                } else if (decRec.startsWith("<receipt"))
                {
                    try
                    {
                        receipt = XMLReceipt.getReceiptRep(decRec);
                    } catch (DocumentException de)
                    {
                        Log.error("Unable to parse receipt", de);
                        continue;
                    }

                    receipt.setDHTid(dhtId);
                    m_IncomingReceipts.add(receipt);

            /* Try to parse as payment confirmation */
                } else if (decRec.startsWith("<confirmDetails"))
                {
                    try
                    {
                        confPay = XMLConfirmPayment.
                            getConfirmRep(decRec);

                    } catch (DocumentException de)
                    {
                        Log.error("Unable to parse payment confirmation", de);
                        continue;
                    }

                    confPay.setDHTid(dhtId);
                    m_IncomingConfirmations.add(confPay);
                } else
                {
                    Log.error(
                        "Unrecognized DHT record type, "+
                        "decrypted record was: "+decRec);

                    continue;
                }

                // Reached only by records that decrypted and parsed on this call.
                goodCnt++;
            }

            // Undo the wait state and put back the default status bar before any warning dialog
            // appears.
            mp.enableMenu();
            m_ParentHome.setCursor(null);
            statBar.remove(decodeProg);
            m_Plugin.setDefaultStatusBar();

        /* Check for failed records, if so the user is told */
            if (dhtList.size() > goodCnt)
            {
                // The failure count is the records that were neither cached nor newly parsed.
                Log.error((dhtList.size()-goodCnt)+
                    " records on DHT did not parse");

                showError("warning: "+(dhtList.size()-goodCnt)+
                    " records on "+"DHT would not decrypt or did not parse");
            }
        }

        // Set even when the DHT returned nothing, so doHousekeeping can proceed with an empty
        // refresh.
        m_GotDHTreply = true;

    /* Now purge any items that are no longer on the DHT */
        for (Integer dhtId : m_DecodedDHTRecs.keySet())
        {
            // ConcurrentHashMap allows removal while iterating its key set. Only the decoded cache
            // is purged here; parsed objects stay in the incoming lists until discarded.
            if (!dhtList.containsKey(dhtId))
            {
                m_DecodedDHTRecs.remove(dhtId);
            }
        }
    }

    /** Add new elements from SDS pendingpayments query to the list
     */
    public void recordPayments(Hashtable <String, String> payments)
    {
        // On null input the SDS flag stays as it was and the previous list is kept.
        if (payments == null)
        {
            Log.error("Null payments hashtable from callback");
            return;
        }

        // The new reply replaces the stored list completely before the SDS flag is set.
        m_OutstandingPayments.clear();
        m_OutstandingPayments.putAll(payments);
        m_GotSDSreply = true;
    }

    /** Decode vouchers still outstanding (i.e. unpicked-up payments),
     *  and create the table format objects to represent them
     */
    public void updatePaymentRecords()
    {
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        // New rows are put straight into the table model's own hashtable, keyed by the parsed
        // payment with its filename as value.
        Hashtable<XMLPayment, String> existingPayments =
            m_PaymentTableModel.getPaymentList();

        // Counts rows already present plus those newly parsed, so outstanding size minus pCnt
        // equals the failures.
        int pCnt = 0; //added counter, only counts actual table entries

    /* Progress bar for decrypting, since this may be a lengthy list */
        JProgressBar decodeProg = new JProgressBar();
        decodeProg.setString("Decoding " + m_OutstandingPayments.size() +
            " pending payment records in safe, please wait");

        decodeProg.setStringPainted(true);
        decodeProg.setMinimum(0);
        decodeProg.setMaximum(m_OutstandingPayments.size());
        decodeProg.setOpaque(true);
        decodeProg.setBackground(Color.LIGHT_GRAY);
        decodeProg.setFont(m_ParentHome.M_DataFont);

        JPanel statBar = m_Plugin.getStatusBar();
        MenuPane mp = m_Plugin.getTabManager().getMenuPane();

        // The wait cursor, disabled menu and progress bar are used only when there is something to
        // decode; the matching restore below has the same test.
        if (!m_OutstandingPayments.isEmpty())
        { //display a progress indicator while decrypting
            m_ParentHome.setCursor(M_WaitCursor);
            mp.disableMenu();

            statBar.removeAll();
            statBar.add(decodeProg);
            statBar.revalidate();
            statBar.repaint();
        }

    /* Now decrypt and parse each payment */
        for (String fname: m_OutstandingPayments.keySet())
        {
            // The value is taken from pCnt, which skips failures, so the bar advances only for
            // records that are present or parsed.
            decodeProg.setValue(pCnt+1);

            XMLPayment pmt;
            // Payments already in the table are matched by filename; containsValue scans every row
            // for each entry.
            if (existingPayments.containsValue(fname))
            {
                pCnt++; continue;
            }
            String encRec = m_OutstandingPayments.get(fname);
            pmt = null;

    /* Decrypt and save it */
            String decRec = EncodingUtils.getStrFromBase64PubkeyEnc
                (encRec, secrets.getPrivKey());

            // Undecryptable records are not counted, so they show up in the failure total.
            if (decRec == null || decRec.isEmpty())
            {
                Log.error("Could not decrypt a pending payment, " +
                    "filename "+fname);

                continue;
            }

    /* Now parse it into the table model; format is slightly different from
     * that of incoming payments
     */
            try
            {
                // pCnt rises only after a successful parse, and then the payment becomes a table
                // row.
                pmt = XMLPayment.getPaymentRep(decRec);
                pCnt++;
                existingPayments.put(pmt, fname);

            } catch (DocumentException de)
            {
                Log.error("Unable to parse pending payment", de);
                continue;
            }
        }

        if (!m_OutstandingPayments.isEmpty())
        {
            mp.enableMenu();
            m_ParentHome.setCursor(null);
            statBar.remove(decodeProg);
            m_Plugin.setDefaultStatusBar();
        }

    /* Check for failed payment records, if so the user is told */
        int diff = m_OutstandingPayments.size() - pCnt;
        if (diff > 0)
        {
            Log.error("Error parsing " + diff + " payments");

            showError("warning: " + diff +
                " pending payments would not decrypt " + "or did not parse");
        }

        // Emptied so the next SDS reply is the only source for the next decode pass.
        m_OutstandingPayments.clear();
    }

    /** This is used to confirm the deletion of a pending payment.
     */
    public void confirmPaymentDeletion(boolean success)
    {
        // Every path ends the wait, so the cursor is reset first.
        m_ParentHome.setCursor(null);
        // m_PaymentRecord must have been set, by processNextItem, before the deletion reply is
        // handled here.
        if (m_PaymentRecord == null)
        {
            Log.error("conf del cannot find saved XMLPayment record");
            showError(
            "deletion of pending payment record may have failed",
            "internal error, missing data",
            "try clicking on Refresh again to update the payment list");

            return;
        }

    /* Remove stored record */
        if (success)
        {
    /* Update the table model after deleting the payment record */
            Hashtable<XMLPayment, String> tData =
                m_PaymentTableModel.getPaymentList();
            // The row is removed by the same XMLPayment object used as its key, which also removes
            // it from later prepDisplay lists.
            tData.remove(m_PaymentRecord);
    /* Update processedList */
            if (m_Automation)
            {
                // Added to the report only while automating; the record is cleared below on both
                // success and failure.
                m_ProcessedList.add(m_PaymentRecord);
            }
        } else
        {
            showError(
            "warning: deletion of pending payment record failed");
        }

        m_PaymentRecord = null;
    }

    /** Discard a receipt, currently displayed */
    public void discardReceipt(XMLReceipt receipt)
    {
        // A mismatch is only logged; the receipt passed in is the one removed.
        if (receipt != m_ReceiptRecord)
        {
            Log.error("Receipt being deleted is not the one being worked on");
        }

        m_IncomingReceipts.remove(receipt);
    /* Update processedList and count the tokens used */
        if (m_Automation)
        {
            m_ProcessedList.add(receipt);
            // Each discarded receipt counts as one token.
            m_TokensUsed++;
        }

        m_ReceiptRecord = null;
    }

    /** Discard a payment confirmation, currently displayed */
    public void discardConfirmation(XMLConfirmPayment conf)
    {
        if (conf != m_PaymentConfirm)
        {
            Log.error("Confirmation being deleted is not the one being worked on");
        }

        // Confirmations don't go into the processed list or the token count.
        m_IncomingConfirmations.remove(conf);
        m_PaymentConfirm = null;
    }

    /** Discard a pending payment, currently displayed */
    public void discardPayment(XMLPendingPayment payment, int tokCost)
    {
        if (payment != m_PendPayRecord)
        {
            Log.error("Pendpay being deleted is not the one being worked on");
        }

        m_IncomingPayments.remove(payment);
    /* Update processedList and count the tokens used */
        if (m_Automation)
        {
            m_ProcessedList.add(payment);
            // The token cost of a pending payment comes from the caller.
            m_TokensUsed += tokCost;
        }

        m_PendPayRecord = null;
    }

    /** Return the list of receipt records */
    public ArrayList <XMLReceipt> getReceiptList() { return m_IncomingReceipts; }

    /** Return the list of pending payments */
    public ArrayList<XMLPendingPayment> getPaymentList() { return m_IncomingPayments; }

    /** Return the list of confirmations */
    public ArrayList<XMLConfirmPayment> getConfirmationList() { return m_IncomingConfirmations; }

    /** Return the pointer to the prepared ReceiptTableModel */
    public ReceiptTableModel getReceiptModel() { return m_ReceiptTableModel; }

    /** Return the pointer to the prepared PaymentTableModel */
    public PaymentTableModel getPaymentModel() { return m_PaymentTableModel; }

    /** Get the currently selected payment */
    public XMLPendingPayment getPendPayRecord() { return m_PendPayRecord; }

    /** Get the currently selected receipt */
    public XMLReceipt getReceiptRecord() { return m_ReceiptRecord; }

    /** Get the currently selected payment */
    public XMLPayment getPaymentRecord() { return m_PaymentRecord; }

    /** Get the current confirmation */
    public XMLConfirmPayment getConfRecord() { return m_PaymentConfirm; }

    /** Get the current automation state */
    public boolean automating() { return m_Automation; }

    /** Send an SDS request to list all pending payments in the safe.
     *
     * @return the SDS reply, null if something failed
     *
     * @param synch true if wait for reply is synchronous
     */
    public SDSMessage queryPayments(boolean synch)
    {
        // Every early exit returns null. In synchronous mode, once the request is sent, a reply
        // object is always returned, real or made up.
        SDSMessage rep = null;
        VsState state = m_Plugin.getVsState();

        // Listing requires a logged-in state; the user is told and null is returned otherwise.
        if (!state.isLoggedIn())
        {
            Log.error("Cannot list payments while not logged in!");
            showError("cannot list payments",
                "not logged in", "log in first");

            return rep;
        }

    /* Check whether there is an existing SDS connection */
        XMPPConnection sdsConn = m_Plugin.getSDSListener().
            getSDSConnection();

        // Reuse the existing SDS connection, opening one only when none exists.
        if (sdsConn == null)
        {
            sdsConn = m_Plugin.openSDS(); //open if it doesn't exist
        }

        if (sdsConn == null)
        { //give up; can't communicate with Safe Deposit Server
            Log.error("Cannot list payments without SDS connection!");
            showError("cannot list payments",
                "SDS unavailable", "try again later");

            return rep;
        }

        VsSecrets secrets = m_Plugin.getLoginSecrets();
        SDSMessage getPmts = new SDSMessage();

        getPmts.setType(IQ.Type.GET);
        getPmts.setFrom(sdsConn.getUser());
        getPmts.setTo(sdsConn.getHost());

        // The per-session counter makes the packet id unique, so the PacketIDFilter matches only
        // this request's reply.
        getPmts.setPacketID("plist_" + state.getNextSDSid());
        getPmts.setOpcode("REQ_list_pending_pmts");

        String rIdx = new String(secrets.getReceiptIndex());
        getPmts.setFolder_index(rIdx);

        // The list request passes the receipt read-write capability through the readcap field.
        String rCap = new String(secrets.getReceiptRWCap());
        getPmts.setReadcap(rCap);

        PacketIDFilter pFilter = new PacketIDFilter(getPmts.getPacketID());

        PacketCollector repColl = null;
        if (synch)
        {
            // The collector is created before the packet is sent, so a fast reply can't be missed.
            // In asynchronous mode the SDS listener gets the filter, handles the reply, and this
            // method returns null.
            repColl = sdsConn.createPacketCollector(pFilter);

        } else
        {
            m_Plugin.getSDSListener().addFilter(getPmts.getPacketID(), pFilter);
        }

        sdsConn.sendPacket(getPmts);
        state.setLastActivity(getPmts);

    /* Wait for a result, if this is used synchronously */
        if (synch)
        {
            // nextResult waits at most the plugin timeout; cancel then releases the collector
            // whether or not a reply came.
            rep = (SDSMessage)repColl.nextResult(m_Plugin.getTimeout());
            repColl.cancel();

            if (rep == null)
            {
                // On timeout a reply is made up with the request's id, the endpoints swapped, type
                // ERROR, code 504 and "timed out", so callers handle it like a server error.
                rep = new SDSMessage();
                rep.setOpcode("REP_payment_list");
                rep.setFrom(getPmts.getTo());
                rep.setTo(getPmts.getFrom());
                rep.setType(IQ.Type.ERROR);
                rep.setPacketID(getPmts.getPacketID());

                rep.setErrcode(504);
                rep.setErrmsg("timed out");
            }
        }

        return rep;
    }

    /** Send an SDS request to delete a pending payment record from the deposit
     *  server. Return the reply message after waiting on a collector
     *
     * @param pmt the payment record to delete
     * @param synch true if waiting for reply is synchronous
     */
    public SDSMessage sendDelPendPmt(XMLPayment pmt, boolean synch)
    {
        SDSMessage rep = null;
        // Every early exit returns null.
        if (pmt == null)
        {
            Log.error("Null payment supplied for deletion");
            return rep;
        }

        VsState state = m_Plugin.getVsState();
        if (!state.isLoggedIn())
        {
            Log.error("Cannot purge pending payments while not logged in!");
            showError("cannot delete pending payments",
                "not logged in", "please log in first");

            return rep;
        }

    /* Retrieve the original filename from the hashtable */
        Hashtable <XMLPayment, String> tData = m_PaymentTableModel.
            getPaymentList();

        // The SDS identifies the record by the filename kept as the row's value in the payment
        // table model; with no filename there is nothing to delete.
        String fName = tData.get(pmt);
        if (fName == null || fName.isEmpty())
        {
            Log.error("Cannot find filename for pend payment to be deleted");
            showError("cannot delete pending payments",
                "filename not found");

            return rep;
        }

    /* Check whether there is an existing SDS connection */
        XMPPConnection sdsConn = m_Plugin.getSDSListener().
            getSDSConnection();

        if (sdsConn == null)
        {
            sdsConn = m_Plugin.openSDS(); //open if it doesn't exist
        }

        if (sdsConn == null)
        { //give up; can't communicate with Safe Deposit Server
            Log.error("Cannot purge pending payments without SDS connection!");
            showError("cannot delete pending payments",
                "SDS unavailable", "try again later");

            return rep;
        }

        VsSecrets secrets = m_Plugin.getLoginSecrets();
        SDSMessage delPmt = new SDSMessage();

        // Deletion is a SET, whereas listing is a GET, and it sends the receipt read-write
        // capability in the readwritecap field.
        delPmt.setType(IQ.Type.SET);
        delPmt.setFrom(sdsConn.getUser());
        delPmt.setTo(sdsConn.getHost());

        delPmt.setPacketID("pdel_" + state.getNextSDSid());
        delPmt.setOpcode("REQ_delete_pending_pmt");

        String rIdx = new String(secrets.getReceiptIndex());
        delPmt.setFolder_index(rIdx);

        String rwCap = new String(secrets.getReceiptRWCap());
        delPmt.setReadwritecap(rwCap);

        delPmt.setFilename(fName);

        PacketIDFilter pFilter = new PacketIDFilter(delPmt.getPacketID());
        PacketCollector repColl = null;

     /* Collect the reply here if synchronous, else let the SDS listener
      * take it.
      */
        if (synch)
        {
            // As in queryPayments, the collector exists before the send; otherwise the SDS
            // listener takes the reply.
            repColl = sdsConn.createPacketCollector(pFilter);

        } else
        {
            m_Plugin.getSDSListener().addFilter(delPmt.getPacketID(), pFilter);
        }

        sdsConn.sendPacket(delPmt);
        state.setLastActivity(delPmt);

    /* Wait for a result, if this is used synchronously */
        if (synch)
        {
            rep = (SDSMessage)repColl.nextResult(m_Plugin.getTimeout());
            repColl.cancel();

            if (rep == null)
            {
                // A timeout is turned into an ERROR reply with code 504, carrying the deletion
                // opcode and the request's packet id.
                rep = new SDSMessage();
                rep.setOpcode("REP_payment_deleted");
                rep.setFrom(delPmt.getTo());
                rep.setTo(delPmt.getFrom());
                rep.setPacketID(delPmt.getPacketID());

                rep.setType(IQ.Type.ERROR);
                rep.setErrcode(504);
                rep.setErrmsg("timed out");
            }
        }

        return rep;
    }

    /** Refresh the DHT pointers and get them from the DHT via callback.
     *
     * @param noDisplay true if stopping before display
     */
    public void refreshDHT(boolean noDisplay)
    {
    /* Unset the 'done' flag, then query the DHT records */
        m_GotDHTreply = false;
        // The flag is cleared before the query so doHousekeeping refuses to run until
        // updateDHTrecords sets it again.
        m_Plugin.getTabManager().queryDHTrecords(noDisplay);
    }

    /** Prepare the display. Invoked after 'Refresh'.
     */
   @Override
    public void prepDisplay()
    {
        // Re-read on every call, so a change to the preference takes effect on the next display.
        m_Automation = m_Plugin.getUserPreferences().getAutoHousekeeping();

    /* Handle confirmations first */
        if (!m_IncomingConfirmations.isEmpty())
        {
            // Confirmations come before everything else: only the first is taken, and the method
            // returns without drawing. The others wait until discardConfirmation removes this one
            // and prepDisplay runs again.
            m_PaymentConfirm = m_IncomingConfirmations.get(0);
            TabManager tm = m_Plugin.getTabManager();
            ConfirmPane cp = tm.getConfirmPane();
            // During the login initialization walk-through the confirmation pane is told to skip
            // its display.
            if (tm.getLoginInitState())
            {
                cp.setDisplayOverride(true); //auto walk-through => no display
            }
            else
            {
                cp.setDisplayOverride(false);
            }
            tm.queueTransition(new Integer(TabManager.M_CONFIRMATION));
            final TabManager tf = tm;

        /* Run the state transition on a separate thread */
            Runnable doConf = new Runnable()
            {
                public void run() { tf.makeTransition(); }
            };

            new Thread(doConf).start();
            return;
        }

        // The value header depends on the current preferences, so it is rebuilt each time.
        buildValueHeader(); //sets fields based on current Prefs

        m_WorkBar.removeAll();
        m_WorkBar.add(m_MainButton); //always "Back to Overview"
        m_WorkBar.setVisible(true);

        m_ButtonPane.removeAll();

        buildScreenLabel("Incoming items");

        // Payments split into expired (processed as unclaimed) and unexpired (only listed as
        // outstanding).
        Hashtable<XMLPayment, String> outPayments = m_PaymentTableModel.
            getPaymentList();

        ArrayList<XMLPayment> expPayments =
            new ArrayList<XMLPayment>(outPayments.size());

        ArrayList<XMLPayment> unexpPayments =
            new ArrayList<XMLPayment>(outPayments.size());

        for (XMLPayment pmt: outPayments.keySet())
        {
            if(pmt.isExpired())
            {
                expPayments.add(pmt);
            }
            else
            {
                unexpPayments.add(pmt);
            }
        }

        // Cleared and rebuilt so items removed by the discard and delete methods no longer appear.
        m_ProcessingList.clear();

    /* Combine lists into processing list, except for unexpired D-V payments */
        m_ProcessingList.addAll(m_IncomingPayments);
        m_ProcessingList.addAll(m_IncomingReceipts);
        m_ProcessingList.addAll(expPayments);

        JPanel statBar = m_Plugin.getStatusBar();
    /* Reset the item count, put the bar in the Status Bar */
        if (m_ResetInit)
        {
            // The first display after initProcessing records the starting count; the progress bar
            // appears only when automating with at least one item.
            m_OrgItemCnt = m_ProcessingList.size();
            m_ResetInit = false;
            if (m_Automation && (m_OrgItemCnt > 0))
            {
                m_AutoProgress.setMaximum(m_OrgItemCnt);
                m_AutoProgress.setString("Processing "+m_OrgItemCnt+" new "+
                "incoming items");

                statBar.removeAll();
                statBar.add(m_AutoProgress);
                statBar.invalidate();
                statBar.revalidate();
                statBar.repaint();
            }

        /* Otherwise pick up the current count */
        } else
            if (m_Automation)
            {
                // Progress is items handled so far; for example, 5 at the start with 3 left gives
                // 2.
                int itemNum = m_OrgItemCnt - m_ProcessingList.size();
                m_AutoProgress.setValue(itemNum);
                statBar.removeAll();
                statBar.add(m_AutoProgress);
                statBar.invalidate();
                statBar.revalidate();
                statBar.repaint();
            }

            // While automating with items left, go straight to the first remaining item and draw
            // nothing; each handled item leaves the list, so the loop ends when it is empty.
            if (!m_ProcessingList.isEmpty() && m_Automation)
            {
                processNextItem(0);
                return;
            }

        /* Processing the report of processed items since done last
         * procssed item
         */
            ArrayList<Object> displayList = m_ProcessingList;
            // The summary normally lists items still to process. When automation has finished
            // items, it shows the report of processed items instead and resets the starting count
            // and status bar.
            boolean doingReport = false;

            if (m_Automation && !m_ProcessedList.isEmpty())
            {
                displayList = m_ProcessedList;
                doingReport = true;
            /* Initialize */
                m_OrgItemCnt = 0;
                m_Plugin.setDefaultStatusBar();
            }

            // The button is rebuilt on each call and shown only while items remain; the strut
            // pushes it to the right.
            m_StartButton = new JButton(m_StartAction);
            m_StartButton.setToolTipText(
                "Click here to process the next item in your refresh list");
            m_StartButton.setFont(m_Plugin.M_ButtonFont);

            m_ButtonPane.add(Box.createHorizontalStrut(340));
            if (!m_ProcessingList.isEmpty())
            {
                m_ButtonPane.add(m_StartButton);
            }

            m_ButtonPane.revalidate();
            m_ButtonPane.repaint();

            JPanel hkDisp = new JPanel();
            hkDisp.setLayout(new GridBagLayout());
            hkDisp.setOpaque(true);
            hkDisp.setBorder(null);

            // Shared constraints put the scroll pane at the top, unstretched, alone in its row.
            m_GBC.fill = GridBagConstraints.NONE;
            m_GBC.anchor = GridBagConstraints.NORTH;
            m_GBC.gridwidth = GridBagConstraints.REMAINDER;

    /* Now calculate the appropriate tip to show for the item */

            if (displayList.isEmpty() && unexpPayments.isEmpty())
            {
                // With nothing to list, a single text message replaces the item list.
                hkDisp.setLayout(new GridLayout());
            /* No item list to display */
                m_Plugin.getDHTListener().getDHTrecs();

                JTextArea noItems = new JTextArea("\nThere are no incoming items.", 2, 30);
                noItems.setEditable(false);
                noItems.setBorder(m_InsetBorder);
                noItems.setOpaque(false);
                noItems.setBackground(m_Plugin.m_LabelBackColor);
                noItems.setFocusable(false);
                hkDisp.add(noItems);
            } else
            {
                JPanel itemPane = new JPanel();
                itemPane.setLayout(new BoxLayout(itemPane, BoxLayout.Y_AXIS));
                itemPane.setOpaque(false); //so it takes on bkgd color

          /* First do pending payment records */
                boolean firstPend = true, firstRct = true, firstPmt = true, firstExp = true, firstConf = true;
                // A section heading is placed once per type, before that type's first row; the
                // processing list is built type by type, so each type forms one block.
                Dimension itemDim = new Dimension(490, 25);

            /* Set currency info */
                String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();
                AssetPriceCache apc = m_Plugin.getPricingModule();
                Double price = null; //initialize price var

            /* Set up decimal and date formats */
                DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
                // The formatter comes from the default locale. Each row first allows 4 fraction
                // digits for the amount, then 2 for the value in the preferred currency; for
                // example, 1.23456 shows as 1.2346 and a value of 12.3456 shows as 12.35.
                df.setMinimumFractionDigits(0);
                df.setGroupingSize(3);

                // Pick-up dates are the records' TTL values read as epoch milliseconds.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");

            /* Display report intro if producing a final report */
                if (doingReport)
                {
                    installLeftLabel("The following new items were processed:", itemPane);
                }

                for (Object hkObj : displayList)
                {
                    JTextField hkObjFld = new JTextField();
                    hkObjFld.setEditable(false);
                    hkObjFld.setFont(m_ParentHome.M_DataFont);
                    hkObjFld.setOpaque(true);
                    hkObjFld.setBorder(m_InsetBorder);

                    StringBuilder itemTxt = new StringBuilder(128);
                    StringBuilder tipTxt = new StringBuilder(256);

                    tipTxt.append("<html>");
                    df.setMaximumFractionDigits(4);

                    if (hkObj instanceof XMLPendingPayment)
                    {
                        if (firstPend)
                        {
                        /* Only display count on pre-process screen */
                            if (!doingReport)
                            {
                                installLeftLabel("Vouchers sent to me: "+m_IncomingPayments.size(),itemPane);
                            }
                            else
                            {
                                installLeftLabel("Vouchers sent to me:",itemPane);
                            }

                            firstPend = false;
                        }

                        XMLPendingPayment ppay = (XMLPendingPayment)hkObj;
                        XMLVoucher incVouch = ppay.getVoucher();
                        itemTxt.append("From:  "); tipTxt.append("From:  ");

                        // A payer equal to the login's publisher is marked "(VP)".
                        boolean newMintage = ppay.getPayer().equals(m_Plugin.getLoginSecrets().getPublisher());
                        if (newMintage)
                        {
                            itemTxt.append(ppay.getPayer()+" (VP).  ");
                            // Only the tooltip is HTML, because it starts with <html>, so only
                            // tooltip text is escaped; the plain text field shows the raw payer.
                            tipTxt.append(escapeHtml(ppay.getPayer())+" (VP).<br/>");
                        }
                        else
                        {
                            itemTxt.append(ppay.getPayer()+".  ");
                            tipTxt.append(escapeHtml(ppay.getPayer())+".<br/>");
                        }

                        itemTxt.append("Amount:  "); tipTxt.append("Amount:   ");

                        String dispUnits = XMLVoucher.getDisplayUnits(incVouch.getAsset());
                        double vAmt = incVouch.getNPV();
                        itemTxt.append(df.format(vAmt)+" ");
                        itemTxt.append(dispUnits+".");

                        incVouch.getAsset();
                        tipTxt.append(df.format(vAmt)+" "); tipTxt.append(dispUnits + " = ");
                        df.setMaximumFractionDigits(2);

                        // The relative price converts the voucher's display units to the preferred
                        // currency, and the product is shown as that currency's value.
                        price = apc.getRelativePrice(dispUnits, prefCurrency);
                        tipTxt.append(df.format(vAmt * price) + " " + prefCurrency + ".<br/>");

                        if (!doingReport)
                        {
                            Date picDt = new Date(ppay.getTTL());
                            tipTxt.append("Pick up by: " + sdf.format(picDt) + ".<br/>");
                        }

                        TreeMap <String, String> bags = ppay.getBaggageList();
                        // false means a "Message" field is labelled plainly, not as the payee's
                        // message.
                        tipTxt.append(buildBaggageTable(bags, false));

                    } else if (hkObj instanceof XMLReceipt)
                    {
                        if (firstRct)
                        {
                        /* Only display count on pre-process screen */
                            if (!doingReport)
                            {
                                installLeftLabel("Receipts sent to me: "+m_IncomingReceipts.size(),itemPane);
                            }
                            else
                            {
                                installLeftLabel("Receipts sent to me:",itemPane);
                            }
                            firstRct = false;
                        }

                        XMLReceipt receipt = (XMLReceipt)hkObj;
                        itemTxt.append("From:  "+receipt.getPayee()+".  ");
                        tipTxt.append("From:  "+escapeHtml(receipt.getPayee())+".<br/>");

                        double quan = receipt.getQuantity();
                        String dispUnits = receipt.getDisplayUnits();

                        itemTxt.append("Amount:  "+df.format(quan)+" ");
                        itemTxt.append(dispUnits+".");

                        receipt.getAsset();
                        tipTxt.append("Amount:   "+df.format(quan)+" ");
                        tipTxt.append(dispUnits + " = ");
                        df.setMaximumFractionDigits(2);

                        price = apc.getRelativePrice(dispUnits, prefCurrency);
                        tipTxt.append(df.format(quan * price) + " " + prefCurrency + ".<br/>");

                        TreeMap <String, String> bags = receipt.getBaggageList();
                        // Receipts pass true, so "Message" is labelled as the payee's and
                        // "BMessage" as the payer's.
                        tipTxt.append(buildBaggageTable(bags, true));

                    } else if (hkObj instanceof XMLPayment)
                    {
                        if (firstPmt)
                        {
                            // In the report these rows are reclaim attempts; before processing
                            // they are expired payments still unclaimed, listed with their count.
                            if (doingReport)
                            {
                                installLeftLabel("Reclaimed Vouchers I'd sent:",itemPane);
                            }
                            else
                            {
                                installLeftLabel("Unclaimed Vouchers I've sent: "+expPayments.size(),itemPane);
                            }
                            firstPmt = false;
                        }

                        XMLPayment pmt = (XMLPayment)hkObj;
                        itemTxt.append("To:  "+pmt.getPayee()+".  ");
                        tipTxt.append("To:  "+escapeHtml(pmt.getPayee())+".<br/>");

                        double quan = pmt.getQuantity();
                        String dispUnits = pmt.getDisplayUnits();
                        itemTxt.append("Amount:  "+df.format(quan)+" ");
                        itemTxt.append(dispUnits+".");

                        tipTxt.append("Amount:  "+df.format(quan)+" ");
                        tipTxt.append(dispUnits + " = ");

                        pmt.getAsset();
                        df.setMaximumFractionDigits(2);

                        price = apc.getRelativePrice(dispUnits, prefCurrency);

                        tipTxt.append(df.format(quan * price) + " " + prefCurrency + ".<br/>");

                        if (!doingReport)
                        {
                            Date pickupDate = new Date(pmt.getTTL());
                            tipTxt.append("Pick up by:  " + sdf.format(pickupDate) + " = ");
                            tipTxt.append("Unclaimed.<br/>");
                            // Unclaimed expired payments are shown in pink with their pick-up
                            // deadline.
                            hkObjFld.setBackground(Color.PINK);
                        }
                        else
                        {
                            // In the report a payment recorded by recordReclaimSuccess is shown as
                            // reclaimed; any other is greyed and described as picked up by the
                            // payee.
                            if (m_SuccessfulReclaims.contains(pmt))
                            {
                                tipTxt.append("Successfully reclaimed.<br/>");
                            }
                            else
                            {
                                hkObjFld.setBackground(Color.LIGHT_GRAY);
                                tipTxt.append("This payment was picked up by the payee, and therefore not reclaimed.<br/>");
                            }
                        }

                        Hashtable <String, String> bags = pmt.getBaggageList();
                        tipTxt.append(buildBaggageTable(bags, false));



                    } else
                    { //should never happen
                        Log.error("Unexpected object type in refresh list");
                        itemTxt.append("Unexpected object type!");
                        hkObjFld.setBackground(Color.RED);
                    }

                    tipTxt.append("</html>");
                    hkObjFld.setText(itemTxt.toString());
                    hkObjFld.setMaximumSize(itemDim);
                    hkObjFld.setToolTipText(tipTxt.toString());
                    itemPane.add(hkObjFld);
                    itemPane.add(Box.createVerticalStrut(3));
                }

            /* Display report epilogue, if producing a final report */
                if (doingReport)
                {
                    // The report ends with the token total built up by the discard methods.
                    installLeftLabel("These operations cost a total of "+m_TokensUsed+" tokens.",itemPane);
                }

                // Reset so the outstanding section gets its own heading below.
                firstPmt = true;

                // Unexpired payments are listed after the main list on both screens, in green, as
                // awaiting pickup.
                for (XMLPayment pmt : unexpPayments)
                {
                    JTextField pmtObjFld = new JTextField();
                    pmtObjFld.setEditable(false);
                    pmtObjFld.setFont(m_ParentHome.M_DataFont);
                    pmtObjFld.setOpaque(true);
                    pmtObjFld.setBorder(m_InsetBorder);

                    StringBuilder itemTxt = new StringBuilder(128);
                    StringBuilder tipTxt = new StringBuilder(256);

                    tipTxt.append("<html>");
                    df.setMaximumFractionDigits(4);

                    if (firstPmt)
                    {
                        installLeftLabel("Outstanding Vouchers I've sent: "+unexpPayments.size(),itemPane);
                        firstPmt = false;
                    }
                    itemTxt.append("To:  "+pmt.getPayee()+".  ");
                    tipTxt.append("To:  "+escapeHtml(pmt.getPayee())+".<br/>");

                    double quan = pmt.getQuantity();
                    String dispUnits = pmt.getDisplayUnits();
                    itemTxt.append("Amount:  "+df.format(quan)+" ");
                    itemTxt.append(dispUnits+".");

                    tipTxt.append("Amount:  "+df.format(quan)+" ");
                    tipTxt.append(dispUnits + " = ");

                    df.setMaximumFractionDigits(2);
                    pmt.getAsset();

                    price = apc.getRelativePrice(dispUnits, prefCurrency);

                    tipTxt.append(df.format(quan * price) + " " + prefCurrency + ".<br/>");

                    Date pickupDate = new Date(pmt.getTTL());
                    tipTxt.append("Pick up by:  " + sdf.format(pickupDate) + " = ");
                    tipTxt.append("Awaiting Pickup<br/>");
                    pmtObjFld.setBackground(Color.GREEN);

                    Hashtable <String, String> bags = pmt.getBaggageList();
                    tipTxt.append(buildBaggageTable(bags, false));

                    tipTxt.append("</html>");
                    pmtObjFld.setText(itemTxt.toString());
                    pmtObjFld.setMaximumSize(itemDim);
                    pmtObjFld.setToolTipText(tipTxt.toString());
                    itemPane.add(pmtObjFld);
                    itemPane.add(Box.createVerticalStrut(3));
                }

    /* Set up scrolling window of items to process */
                JScrollPane hkSummary = new JScrollPane(itemPane);
                hkSummary.setOpaque(true);
                // The scroll area is as wide as the item rows, 490 pixels.
                hkSummary.setPreferredSize(new Dimension(490, 235));
                hkSummary.setBorder(null);
                hkDisp.add(hkSummary, m_GBC);
            }

    /* Finally put together the lot of 'em! */
            m_WorkArea.setViewportView(hkDisp);
    }

    /* Method to install a left-justified label in a particular pane.
     */
    private void installLeftLabel(String labelTxt, JPanel pane)
    {
        // Missing arguments are logged and nothing is added.
        if (labelTxt == null || pane == null)
        {
            Log.error("Missing arguments");
            return;
        }

        Dimension labelDim = new Dimension(490, 20);

        JLabel secTitle = new JLabel(labelTxt);
        secTitle.setFont(m_ParentHome.M_LabelFont);
        secTitle.setBorder(m_InsetBorder);
        secTitle.setMinimumSize(labelDim);

        // The label is wrapped in a one-row GridLayout panel so it fills the width, and the
        // panel's maximum size keeps BoxLayout from making it taller than 20 pixels.
        JPanel tPane = new JPanel();
        tPane.setLayout(new GridLayout(1, 0));

        tPane.add(secTitle);
        tPane.setMaximumSize(labelDim);

        pane.add(tPane);
    }

    /* Build an HTML table of the voucher baggage contents */
    public String buildBaggageTable(Map<String, String> bags, boolean multiMsg)
    {
        // Null or empty baggage gives an empty string, so callers can always append the result.
        if (bags == null || bags.isEmpty())
        {
            return "";
        }

            int lineLen = 30;

            StringBuilder tabTxt = new StringBuilder(1024);
            tabTxt.append("<table width=\"350\" border=\"1\">");

            for (String field : bags.keySet())
            {
                String val = bags.get(field);
              /* Restore the substituted angle brackets to < and > */
                val = val.replaceAll(";lt;", "<");
                val = val.replaceAll(";gt;", ">");

             /* Break the value every lineLen characters, so that
              * there isn't one long horizontal line
              */
                StringBuilder valTxt = new StringBuilder(val.length()+64);
                // A value of up to 30 characters is escaped whole and not wrapped.
                if (val.length() <= lineLen)
                {
                    valTxt.append(escapeHtml(val));
                } else
                {
                    int cnt = 0;
                    // Longer values are split on whitespace, so runs of whitespace become single
                    // spaces.
                    StringTokenizer st = new StringTokenizer(val);

                    while (st.hasMoreTokens())
                    {
                        String tok = st.nextToken();
                        // cnt is the current line length, including one trailing space per word.
                        // For example, words of 20 and 15 characters give cnt 21 after the first;
                        // 21 + 15 = 36 exceeds 30, so a break is added and cnt becomes 16. A word
                        // longer than 30 still goes on one line, and as the first word it takes
                        // the else branch, so a break comes before it.
                        if ((cnt + tok.length()) <= lineLen)
                        {
                            valTxt.append(escapeHtml(tok) + " ");
                            cnt = (cnt + tok.length() + 1);

                        } else
                        {
                            valTxt.append("<br/>");
                            valTxt.append(escapeHtml(tok) + " ");
                            cnt = tok.length() + 1;
                        }
                    }
                }

                 tabTxt.append("<tr align=\"left\" valign=\"middle\">");
                  // "Message" keeps its full name as the label, prefixed "Payee" when the caller
                  // passes true.
                  if (field.equals("Message"))
                  { //displays differently depending on content...
                      if (multiMsg)
                      {
                          tabTxt.append("<th align=\"left\">Payee "+
                              field+":"+"</th>");
                      } else
                      {
                          tabTxt.append("<th align=\"left\">"+
                              field+":"+"</th>");
                      }
                      tabTxt.append("<td align=\"left\">"+valTxt.toString()+"</td>");

                  } else
                      if (multiMsg && field.equals("BMessage"))
                      {
                          // With multiMsg false, "BMessage" instead reaches the ordinary branch
                          // and shows as "Message" once its first character is dropped.
                          tabTxt.append("<th align=\"left\">"+
                              "Payer Message:"+"</th>");

                          tabTxt.append("<td align=\"left\">"+
                              valTxt.toString()+"</td>");
                      }

                      else if (field.equals("field_names"))
                      { //field names are not displayed
                      } else
                      { //ordinary field, remove the first character and display
                          // Ordinary field names lose their first character for display; for
                          // example, a key "xAmount" would be shown as "Amount:".
                          tabTxt.append("<th align=\"left\">"+
                              escapeHtml(field.substring(1))+":</th>");

                          tabTxt.append("<td align=\"left\">"+
                              valTxt.toString()+"</td>");
                      }
                    tabTxt.append("</tr>");
            }

            tabTxt.append("</table>");

        return tabTxt.toString();
    }

    /* Encode text for display inside HTML */
    private static String escapeHtml(String txt)
    {
        // Null in gives null out.
        if (txt == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(txt.length() + 16);
        for (int i = 0; i < txt.length(); i++)
        {
            char c = txt.charAt(i);
            // Each of the five HTML-special characters becomes its entity; all other characters
            // pass through unchanged.
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Initialize processing */
    public void initProcessing()
    {
        // The next prepDisplay call will take the current list size as the starting count for
        // progress.
        m_ResetInit = true;
        m_TokensUsed = 0; //reset any previous accumulation
        m_ProcessedList.clear();
        m_SuccessfulReclaims.clear();
    }

    /** Record successful reclaim */
    public void recordReclaimSuccess(XMLPayment payment)
    {
        // Null is ignored; the report later finds entries with contains.
        if (payment != null)
            m_SuccessfulReclaims.add(payment);
    }

    /** Manual override in automation */
    public void manualOverride()
    {
        // The user preference is switched to manual, then the pane returns through
        // M_HOUSEKEEPING_RETURN on a new thread, like other transitions here.
        PreferencesUI pui = (PreferencesUI)m_Plugin.getUserPreferences().getGUI();
        pui.setAutoHousekeeping("false"); //manual
        TabManager tm = m_Plugin.getTabManager();
        tm.queueTransition(new Integer(TabManager.M_HOUSEKEEPING_RETURN));
        final TabManager tf = tm;

        Runnable doHKReturn = new Runnable()
        {
            public void run() { tf.makeTransition(); }
        };
        new Thread(doHKReturn).start();
    }
}
