package org.renritro.spark.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.AssetPriceCache;
import org.renritro.spark.SafeClient;
import org.renritro.spark.XMLReceipt;

/** This class renders one cell at a time for the column inits in the
 *  ReceiptsPane.  it's implemented as a JLabel for speed.
 *
 */
public final class ReceiptRenderer extends JLabel
  implements TableCellRenderer {

  private Border             m_Border = null;
  private SimpleDateFormat   m_DateFormatter = null;
  private ReceiptTableModel  m_ReceiptModel;
  private SafeClient         m_Plugin;


  /** constructor - merely sets the manager config
   *
   *  @param receiptModel underlying table model
   *  @param plugin provides pointer to relevant SafeClient instance
   */
  public ReceiptRenderer (ReceiptTableModel receiptModel, SafeClient plugin) {

    m_ReceiptModel = receiptModel;
    m_Plugin = plugin;

    setOpaque(true); //MUST do this for background to show up

    m_Border = new EmptyBorder(5, 3, 5, 3);

    m_DateFormatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");

  } // end of ReceiptRenderer constructor



  /** implements the one method of the TableCellRenderer interface.
   *
   *  @param receiptTable  the table we're rendering for
   *  @param colValue  the column's value (date, radio button, string or
   *                   quantity)
   *  @param isSelected  true if this cell is highlighted
   *  @param hasFocus irrelevant, but has to be in the method def
   *  @param row row in that table
   *  @param column  column in that table
   *
   * @return component containing the approriate display, or null if error
   */
  @Override
  public Component getTableCellRendererComponent (JTable receiptTable,
      Object colValue, boolean isSelected, boolean hasFocus, int row,
      int column) {

    // as we're sorting, the passed row may not be the actual index in
    // the table model.  get the real row.  of course, if it is, the
    // method will merely return it.
    int realRow = receiptTable.convertRowIndexToModel(row);

    // grab the receipt at that row
    XMLReceipt receipt = m_ReceiptModel.getReceiptAtRow(realRow);
    if (receipt == null) { return null; }

    if (colValue == null) { return null; }

    // if we made it through all that, we have something to display on each
    // column.  we're not going to actually change the visual appearance
    // through isSelected - just drop in a tooltip.  so we intentionally
    // ignore the isSelected argument.

    // set the font every time to pick up changes
    setFont(m_Plugin.getTabManager().getHomePane().M_TableFont);
    setForeground(UIManager.getColor ("Table.foreground"));
    setHorizontalAlignment(JLabel.TRAILING);

    Color offWhite = UIManager.getColor ("Table.alternateRowColor");
    if (row % 2 != 0) {
      setBackground(Color.WHITE);
    } else {
      setBackground(offWhite);
    }

    // now, what sort of colValue do we have and what ops do we want to do?

    if (colValue instanceof Date) {
      Date dt = (Date) colValue;
      setText(m_DateFormatter.format(dt));
      setToolTipText("The date and time the receipt was issued");

    } else if (colValue instanceof JRadioButton) {
      JRadioButton rb = (JRadioButton) colValue;
      rb.setToolTipText("Click here to select this receipt");
      rb.setOpaque(true);
      rb.setHorizontalAlignment(JRadioButton.CENTER);
      if (row % 2 != 0) {
        rb.setBackground(Color.WHITE);
      } else {
        rb.setBackground(offWhite);
      }
      return rb;

    } else if (colValue instanceof String) {
      String cVal = (String) colValue;
      if (column == 1) {
        setText(cVal);
        setHorizontalAlignment(JLabel.CENTER);
        if (cVal.equalsIgnoreCase("In")) {
          setToolTipText("<html>This receipt was issued to you<br/>"
            + " by the indicated voucher safe.</html>");
        } else {
          setToolTipText("<html>This receipt was issued by you<br/>"
            + " to the indicated voucher safe.</html>");
        }
      } else if (column == 2) {
        setText(cVal);
        setToolTipText("<html>The voucher safe number which was the<br/>"
          + "counterparty to the transaction represented<br/>by the "
          + "receipt.</html>");
      } else {
        Log.error("String not expected for receipt column " + column);
        setText("column value error");
      }

    } else if (colValue instanceof Double) {
      Double val = (Double) colValue;
      DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
      df.setGroupingUsed(false);
      df.setMaximumFractionDigits(4);
      df.setMinimumFractionDigits(4);
      setText(df.format(val.doubleValue()));
      setFont(new Font("SansSerif", Font.BOLD, 13));
      setToolTipText(buildReceiptDetails(receipt));

    } else {
      Log.error("Unexpected column type in receipt renderer, "
        + colValue.getClass());
      setText("column type error");
    }

    // assign the border and return the object
    setBorder(m_Border);

    return this;

  } // end of getTableCellRendererComponent(*)



  /** This method produces the HTML version of the receipt details.
   *  each call will rebuild the StringBuilder, so it's more overhead
   *  than ideal: we'd prefer to build once when the initial table is
   *  built.  but this stuff isn't vital, and this way it reprices and
   *  updates based on user changes of currency display, without a rebuild
   *  of the whole table.
   * @param rct  the receipt to format the details for
   *
   * @return string in HTML format (abbreviated construction) of the
   *         details, or null if error.
   */
  private String buildReceiptDetails(XMLReceipt rct) {

    if (rct == null || ! rct.isInit()) { return null; }

    StringBuilder details = new StringBuilder(1024);

    // figure out the display currency and get the pricing.
    String prefCurr = m_Plugin.getUserPreferences().getValueCurrency();
    AssetPriceCache apc = m_Plugin.getPricingModule();

    // get the relative price of the display units in the preferred
    // currency; if unavailable, show the value in the display units.
    String dispUnits = rct.getDisplayUnits();
    Double assetPrice = apc.getRelativePrice(dispUnits, prefCurr);
    if (assetPrice == null) {
      assetPrice = new Double(1.0);
      prefCurr = dispUnits;
    }
    double value = assetPrice * rct.getQuantity();

    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
    df.setGroupingUsed(false);
    df.setMaximumFractionDigits(4);
    df.setMinimumFractionDigits(2);

    details.append("<html>Voucher value: "
      + df.format(rct.getQuantity()));
    details.append(" " + rct.getUnits() + " of ");
    details.append(rct.getAsset() + ".<br/>");

    df.setMaximumFractionDigits(2);
    details.append("Equivalent market value: " + df.format(value));
    details.append(" " + prefCurr + ".<br/>");
    details.append("Voucher serial number: "
      + rct.getVoucherSerial());
    details.append(".<br/>");

    TreeMap<String, String> baggage = rct.getBaggageList();

    if (baggage.isEmpty()) {

      details.append("No details for this receipt.");

    } else {

      // get the housekeeping pane cause that's where we keep the builder
      HousekeepingPane hkp = m_Plugin.getTabManager().getHousekeepingPane();
      details.append(hkp.buildBaggageTable(baggage, true));

    } // end of if() baggage is empty

    details.append("</html>");

    return details.toString();

  } // end of buildReceiptDetails(*)

} // end of Class ReceiptRenderer
