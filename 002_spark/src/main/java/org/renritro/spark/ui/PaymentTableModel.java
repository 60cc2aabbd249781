/*
 * Shows pending payments, held as the keys of a Hashtable, in a five-column table. The table is
 * kept by reference, so removals made through getPaymentList, as NewReceiptPane does, show up in
 * the rows directly. Row order is the key-set iteration order, copied into m_Payments on every
 * lookup. getValueAt and getPaymentAtRow both index into that copy.
 */
package org.renritro.spark.ui;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.table.AbstractTableModel;

import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.XMLPayment;

/** Table model of pending payments.
 *
 *  <p>The payments, kept as a <code>Hashtable&lt;XMLPayment,String&gt;</code>,
 *     comprise the entities tracked by this table model.
 *
 */
public final class PaymentTableModel extends AbstractTableModel {

    private final String[] M_ColumnNames = {"Payee", "Amount", "Serial no.", "Expiration", "Transaction info"};

    /**
     * Table passed in by the caller and kept by reference. Only its keys are shown.
     */
    private Hashtable<XMLPayment,String> m_PaymentList;

    // ordered copy of the payment list's keys, rebuilt on each row lookup
    private ArrayList<XMLPayment> m_Payments;


    public PaymentTableModel(Hashtable<XMLPayment,String> payments) {
        m_PaymentList = payments;
    }

    @Override
    public int getRowCount() {
        return m_PaymentList.size();
    }

    @Override
    public int getColumnCount() {
        return M_ColumnNames.length;
    }

    @Override
    public String getColumnName(final int col) {
        if (col < 0 || col >= M_ColumnNames.length) return null;
        return M_ColumnNames[col];
    }

    @Override
    public Object getValueAt(final int row, final int col) {
        // An out-of-range row or column returns null, so an empty table yields null for every
        // cell.
        if (row >= m_PaymentList.size() || row < 0 || col < 0 || col >= M_ColumnNames.length)
            return null;

        m_Payments = new ArrayList<>(m_PaymentList.keySet());
        XMLPayment payment =  m_Payments.get(row);    // payment at this row

        Object ret = null;
        switch (col) {
            case 0:
                ret = payment.getPayee();
                break;
            case 1:
                // Joins the quantity, units and asset into one string, for example "2.0 oz of X"
                // when the quantity prints as 2.0.
                ret = payment.getQuantity() + " " + payment.getUnits() +
                      " of " + payment.getAsset();
                break;
            case 2:
                ret = payment.getSerialNumber();
                break;
            case 3:
                // The TTL is passed to Date as milliseconds.
                ret = new Date(payment.getTTL());
                break;
            case 4:
                StringBuilder transInfo = new StringBuilder(512);
                Hashtable<String,String> baggage = payment.getBaggageList();
                if (!baggage.isEmpty()) {
                    for (String field : baggage.keySet()) {
                        // The field_names entry is skipped. Every other name loses its first
                        // character, so BNote=hi adds "Note: hi | ".
                        if (field.equals("field_names")) continue;
                        // skip "B" leader on baggage field names for display
                        transInfo.append(field.substring(1) + ": " + baggage.get(field) + " | ");
                    }
                }
                ret = transInfo.toString();
                break;
            default:
                Log.error("Impossible column number, " + col);    // can't happen by previous test
                break;
        }
        return ret;
    }


    @Override
    public Class getColumnClass(final int col) {
        // The column class comes from row 0. On an empty table getValueAt returns null, so String
        // is used.
        Object val = getValueAt(0,col);
        if (null != val) return val.getClass();
        return String.class;
    }

    public Hashtable<XMLPayment,String> getPaymentList() {
        return m_PaymentList;
    }

    public XMLPayment getPaymentAtRow(final int row) {
        if (row >= m_PaymentList.size() || row < 0) {
            return null;
        }
        // Rebuilt here as in getValueAt, so the same row index maps to the same payment while the
        // table is unchanged.
        m_Payments = new ArrayList<>(m_PaymentList.keySet());
        return m_Payments.get(row);                       // reference the pending payment at this row
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (m_PaymentList != null && !m_PaymentList.isEmpty()) {
                m_PaymentList = null;    // the table itself belongs to the caller
            }
        } finally {
            super.finalize();
        }
    }

} // class PaymentTableModel
