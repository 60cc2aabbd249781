/*
 * Backs a Swing table that lists receipts, with one row for each key of a receipt-to-file map and
 * one radio button per receipt. All the buttons share one ButtonGroup, so at most one row is
 * selected at a time. Row order comes from the map's key iteration, and the key list is rebuilt on
 * each lookup, so a row index only means the same receipt while the map is unchanged. Adding,
 * removing and merging update the map, the button map and the group together, then notify
 * listeners.
 */
package org.renritro.spark.ui;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.table.AbstractTableModel;

import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.SafeClient;
import org.renritro.spark.VsSecrets;
import org.renritro.spark.XMLReceipt;

public final class ReceiptTableModel extends AbstractTableModel
{
    /**
     * The blank first header is the column that holds each receipt's radio button.
     */
    private final String[] M_ColumnNames = 
        { "", "Type", "Voucher Safe", "Value", "Timestamp" };

    /**
     * Holds the caller's table itself rather than a copy, so changes the caller makes later appear
     * in the rows without any change event.
     */
    private Hashtable<XMLReceipt, String> m_ReceiptList;
    /**
     * A snapshot of the keys, rebuilt by each row lookup; no state carries over between calls.
     */
    private ArrayList<XMLReceipt> m_Receipts;

    private SafeClient m_Plugin;
    private PublicKey m_SigKey;

    private Hashtable<XMLReceipt, JRadioButton> m_SelectButtons;
    private ButtonGroup m_ButtonGroup;

    public ReceiptTableModel(Hashtable<XMLReceipt, String> receipts, 
            SafeClient plugin)
    {
        m_ReceiptList = receipts;
        m_Plugin = plugin;
        m_SelectButtons = new Hashtable<XMLReceipt, JRadioButton>();
        m_ButtonGroup = new ButtonGroup();

        // Every receipt present at construction gets a button in the shared group.
        for (XMLReceipt rrr : m_ReceiptList.keySet())
        {
            JRadioButton rb = new JRadioButton();
            rb.setRolloverEnabled(true);
            rb.setEnabled(true);
            m_SelectButtons.put(rrr, rb);
            m_ButtonGroup.add(rb);
        }
    }

    @Override
    public int getRowCount()
    {
        return m_ReceiptList.size();
    }

    @Override
    public int getColumnCount()
    {
        return M_ColumnNames.length;
    }

    @Override
    public String getColumnName(int col)
    {
        if (col < 0 || col >= M_ColumnNames.length) return null;
        return M_ColumnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col)
    {
        if (row >= m_ReceiptList.size() || row < 0) return null;
        if (col < 0 || col >= M_ColumnNames.length) return null;

        // Rebuilt on every cell read, so rows always follow the map's current key order.
        m_Receipts = new ArrayList<XMLReceipt>(m_ReceiptList.keySet());
        XMLReceipt receipt = m_Receipts.get(row);

        VsSecrets sekrits = m_Plugin.getLoginSecrets();
        boolean incoming = !receipt.getPayee().equals(sekrits.getVSnumber());

        Object ret = null;

        switch (col)
        {
        case 0:
            ret = m_SelectButtons.get(receipt);
            break;

        case 1:
            if (incoming) ret = "In";
            else ret = "Out";
            break;

        case 2:
            // Incoming rows show the payee and the others show the payer, cut before any '@', so
            // "123@host" shows as "123".
            String vs = null;
            if (incoming) vs = new String(receipt.getPayee());
            else vs = new String(receipt.getPayer());
            int atIdx = vs.indexOf('@');
            if (atIdx != -1) vs = vs.substring(0, atIdx);
            ret = vs;
            break;

        case 3:
            ret = new Double(receipt.getQuantity());
            break;

        case 4:
            // The timestamp is treated as seconds and turned into milliseconds; for example, 1000
            // becomes a Date of 1,000,000 ms.
            ret = new Date(receipt.getTimestamp() * 1000);
            break;
            
        default:
            Log.error("Impossible column number, " + col);
            break;
        }

        return ret;
    }

    @Override
    public Class getColumnClass(int col)
    {
        // Takes each column's class from row 0, which gives JRadioButton, String, String, Double
        // and Date; with no rows getValueAt returns null and String is used.
        Object val = getValueAt(0, col);
        if (val != null) return val.getClass();

        return String.class;
    }

    public Hashtable<XMLReceipt, String> getReceiptList()
    {
        // A shallow copy, so callers can change the set of entries without touching the model,
        // though the receipt objects are shared.
        return (Hashtable<XMLReceipt, String>) m_ReceiptList.clone();
    }

    public XMLReceipt getReceiptAtRow(int row)
    {
        if (row >= m_ReceiptList.size() || row < 0) return null;
        m_Receipts = new ArrayList<XMLReceipt>(m_ReceiptList.keySet());
        return m_Receipts.get(row);
    }

    public XMLReceipt getSelectedReceipt()
    {
        for (XMLReceipt receipt : m_ReceiptList.keySet())
        {
            JRadioButton rad = m_SelectButtons.get(receipt);
            if (rad != null && rad.isSelected()) return receipt;
        }

        return null;
    }

    public void addReceipt(XMLReceipt receipt, String file)
    {
        if (receipt == null || file == null) return;
        // put returns the old file name, so null means the receipt is new and needs a button and
        // an event; a duplicate only has its file replaced, and no event is fired.
        String prevFile = m_ReceiptList.put(receipt, file);
        if (prevFile == null)
        {
            JRadioButton rb = new JRadioButton();
            rb.setEnabled(true);
            rb.setRolloverEnabled(true);
            m_SelectButtons.put(receipt, rb);
            m_ButtonGroup.add(rb);

            fireTableDataChanged();
        }
    }

    public void removeReceipt(XMLReceipt receipt)
    {
        if (receipt == null) return;
        m_ReceiptList.remove(receipt);
        JRadioButton rb = m_SelectButtons.get(receipt);
        m_SelectButtons.remove(receipt);
        m_ButtonGroup.remove(rb);

        fireTableDataChanged();
    }

    public void mergeReceipts(Map<XMLReceipt, String> receiptList)
    {
        if (receiptList == null || receiptList.isEmpty()) return;

        m_ReceiptList.putAll(receiptList);

        // Scans the whole map after putAll, so receipts that already have a button keep it and its
        // selection.
        for (XMLReceipt rrr : m_ReceiptList.keySet())
        {
            if (m_SelectButtons.get(rrr) == null)
            {
                JRadioButton rb = new JRadioButton();
                rb.setEnabled(true);
                rb.setRolloverEnabled(true);
                m_SelectButtons.put(rrr, rb);
                m_ButtonGroup.add(rb);
            }
        }

        fireTableDataChanged();
    }

    public void deselectAll()
    {
        for (XMLReceipt receipt : m_SelectButtons.keySet())
        {
            JRadioButton rad = m_SelectButtons.get(receipt);
            if (rad != null) rad.setSelected(false);
        }

        // A button inside a ButtonGroup cannot be turned off by setSelected(false) alone, so the
        // group's clearSelection is what actually empties the selection.
        m_ButtonGroup.clearSelection();
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            // This also clears the table that was handed to the constructor.
            if (m_ReceiptList != null && !m_ReceiptList.isEmpty())
                m_ReceiptList.clear();
            if (m_Receipts != null && !m_Receipts.isEmpty())
                m_Receipts.clear();
        }
        finally
        {
            super.finalize();
        }
    }
}
