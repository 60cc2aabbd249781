/*
 * Draws each cell of the voucher table, choosing colors from the voucher's expiry and signature
 * and formatting the cell by the Java type of its value. For each call the view row is mapped back
 * to the model to fetch the voucher. The row first gets a white or alternate background, which the
 * expiry then overrides with red, salmon or yellow. Dates, Float values and Double equivalents
 * each get their own text, font and tooltip on this shared label. Check boxes and radio buttons
 * are returned themselves, and only when the model's select mode matches.
 */
package org.renritro.spark.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.SafeClient;
import org.renritro.spark.XMLVoucher;

/**
 * The custom cell renderer used for voucher tables.  Displays some
 * cells differently, and uses background colors to flag expiring,
 * expired and invalid vouchers.
 */

public final class VoucherRenderer extends JLabel
  implements TableCellRenderer
{
  /**
   * Supplies the voucher for each row, the key for signature checks and the current select mode.
   */
  private VoucherTableModel m_VoucherModel;

  private SafeClient m_Plugin;

  private Border m_Border = null;

  /**
   * Formats expiry dates as four-digit year, abbreviated month name, day, and 24-hour time with
   * seconds.
   */
  private SimpleDateFormat m_DateFormatter = null;

  public VoucherRenderer(VoucherTableModel vouchModel, SafeClient plugin)
  {
    super();
    m_VoucherModel = vouchModel;
    m_Plugin = plugin;
    setOpaque(true);
    m_Border = new EmptyBorder(5, 3, 5, 3);
    m_DateFormatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
  }

  public Component getTableCellRendererComponent(JTable vouchTable,
                                                 Object colValue,
                                                 boolean isSelected,
                                                 boolean hasFocus,
                                                 int row, int column)
  {
    // The view row differs from the model row when the table is sorted or filtered, so the model
    // index is used to fetch the voucher. The view row is still used for alternating colors.
    int realRow = vouchTable.convertRowIndexToModel(row);
    XMLVoucher voucher = m_VoucherModel.getVoucherAtRow(realRow);
    if (voucher == null)
      return null;

    if (colValue == null)
      return null;

    // The signature is checked on every paint of every cell, though only the value column uses the
    // result.
    boolean vouchValid = voucher.validateSig(m_VoucherModel.getSigKey());

    // Font, foreground, alignment and background are reset on every call, because this one label
    // paints every cell and would otherwise keep the previous cell's bold font or red color.
    setFont(m_Plugin.getTabManager().getHomePane().M_TableFont);
    setForeground(UIManager.getColor("Table.foreground"));
    setHorizontalAlignment(SwingConstants.TRAILING);

    Color offWhite = UIManager.getColor("Table.alternateRowColor");

    // alternate row colors

    if ((row % 2) != 0)
      setBackground(Color.WHITE);
    else
      setBackground(offWhite);

    Date voucherExp = voucher.getExpiration();

    Calendar cal = Calendar.getInstance();
    // The local calendar's zone and daylight offsets are added to the stored expiry before it is
    // compared with now. With a +1 hour zone, for example, an expiry of 12:00 is compared as
    // 13:00.
    int offGMTmillis = cal.get(Calendar.ZONE_OFFSET);
    int offDSTmillis = cal.get(Calendar.DST_OFFSET);
    Date expDate2 =
      new Date(voucherExp.getTime() + offGMTmillis + offDSTmillis);
    Date now = new Date();
    // Thresholds are in milliseconds. Thirty days is 2,592,000,000 ms, which exceeds the int
    // range, hence the long literals.
    Date thirtyDaysHence = new Date(now.getTime() + (30L * 24L * 60L * 60L * 1000L));
    Date tenDaysHence = new Date(now.getTime() + (10L * 24L * 60L * 60L * 1000L));

    // Checks run from most to least urgent. A past expiry gives red with dark gray text, within 10
    // days gives salmon, and within 30 days gives yellow. Later expiries keep the alternating row
    // color.
    if (expDate2.before(now)) {
      setBackground(Color.RED);
      setForeground(Color.DARK_GRAY);
    } else if (expDate2.before(tenDaysHence))
      setBackground(new Color(0xFEA98D));
    else if (expDate2.before(thirtyDaysHence))
      setBackground(new Color(0xFEE26F));

    if (colValue instanceof Date) {

      Date expDate = (Date)colValue;
      // Days left are truncated and come from the unadjusted cell date, so 10.9 days shows as 10.
      long secs = (expDate.getTime() - now.getTime()) / 1000;
      long days = secs / (24L * 60L * 60L);

      // The tooltip tiers use the same offset-adjusted date and thresholds as the background
      // colors, so the color and the message agree.
      expDate2 =
        new Date(expDate.getTime() + offGMTmillis + offDSTmillis);

      // tool-tip and text are the voucher expiration date, but signal
      // in a tooltip text when the voucher is about to expire due to
      // date

      if (expDate2.before(now))
        setToolTipText("This voucher has expired!");
      else if (expDate2.before(tenDaysHence)) {
        setToolTipText("<html>This voucher expires in " + days + " days." +
                       "<br/>Please revalidate it to prevent loss of " +
                       "value.</html>");
        setFont(new Font("SansSerif", Font.BOLD | Font.ITALIC, 13));
      } else if (expDate2.before(thirtyDaysHence)) {
        setToolTipText("<html>This voucher expires in " + days + " days." +
                       "<br/>Please revalidate it to prevent loss of " +
                       "value.</html>");
        setFont(new Font("SansSerif", Font.ITALIC, 13));
      } else
        setToolTipText("This voucher expires in " + days + " days.");

      // The displayed text is the unadjusted date from the cell value.
      setText(m_DateFormatter.format(expDate));
    } else if (colValue instanceof Float) {

      // when the column is value, show four digits and bold

      Float val = (Float)colValue;
      DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
      // With grouping off and exactly four fraction digits, 12.5 shows as 12.5000 and 1234 as
      // 1234.0000, using the default locale's decimal separator.
      df.setGroupingUsed(false);
      df.setMaximumFractionDigits(4);
      df.setMinimumFractionDigits(4); 
      setText(df.format(val.doubleValue()));
      setFont(new Font("SansSerif", Font.BOLD, 13));

      // tool-tip has 4 lines:  amount/units/asset, serial, gen, signature

      StringBuilder ttb = new StringBuilder(256);
      ttb.append("<html>");
      ttb.append("Amount: " + df.format(val.doubleValue()) + " ");
      ttb.append(voucher.getUnits() + " of ");
      ttb.append(voucher.getAsset() + ".<br/>");
      ttb.append("Serial number: " + voucher.getSerialNumber() + ".<br/>");
      ttb.append("Generation since minting: " + voucher.getGeneration());
      ttb.append(".<br/>");

      if (vouchValid) {
        ttb.append("Signature is valid.");
      } else {
        // An invalid signature turns the value cell red regardless of how far off the expiry is.
        setBackground(Color.RED);
        ttb.append("Signature is invalid!");
      }

      ttb.append("</html>");

      setToolTipText(ttb.toString());
    } else if (colValue instanceof Double) {

      // when the column is equiv, show 2 digits and italic

      Double val = (Double)colValue;
      DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
      df.setGroupingUsed(false);
      // With exactly two fraction digits, 3.14159 shows as 3.14 and 7 as 7.00.
      df.setMaximumFractionDigits(2);
      df.setMinimumFractionDigits(2); 
      setText(df.format(val.doubleValue()));

      // tool-tip has the equivalent value followed by a note
      
      String currPref = m_Plugin.getUserPreferences().getValueCurrency();
      // currPref is the bare code returned by the preferences, the part before the descriptor.
      StringBuilder ttb = new StringBuilder(256);
      ttb.append("<html>");
      ttb.append("Equivalent: " + df.format(val.doubleValue()) + " ");
      ttb.append(currPref + ".<br/>");
      ttb.append("Note: this is an estimated value<br/>");
      ttb.append("based on available exchange rates.<br/>");
      ttb.append("The true value of your voucher is<br/>");
      ttb.append("reflected in the Value column.");
      ttb.append("</html>");

      setToolTipText(ttb.toString());
      setFont(new Font("SansSerif", Font.ITALIC, 13));
    } else if (colValue instanceof JCheckBox) {

      // when the column is the check box, we don't really care about
      // the contents or row number, just the overall table's select
      // mode;  however row# does let us color alternate rows

      JCheckBox cb = (JCheckBox)colValue;
      // Check boxes appear only in mode M_SelectMulti, where vouchers are added to a selected list. In any
      // other mode the cell gets no component.
      if (m_VoucherModel.getSelectMode() == VoucherTableModel.M_SelectMulti) {
        cb.setToolTipText("<html>Click here to include this voucher" +
                          "<br/>in your list of selected vouchers</html>");
        // A single-space label keeps the centered box free of text beside it.
        cb.setText(" ");
        cb.setOpaque(true);
        cb.setHorizontalAlignment(SwingConstants.CENTER);

        if ((row % 2) != 0)
          cb.setBackground(Color.WHITE);
        else
          cb.setBackground(offWhite);

        return cb;
      } else
        return null;
    } else if (colValue instanceof JRadioButton) {

      // when the column is the radio button, we don't really care about
      // the contents or row number, just the overall table's select
      // mode;  however row# does let us color alternate rows

      JRadioButton rb = (JRadioButton)colValue;
      // Radio buttons appear only in mode M_SelectSingle, the mode ValidatePane sets for picking one voucher.
      if (m_VoucherModel.getSelectMode() == VoucherTableModel.M_SelectSingle) {
        rb.setToolTipText("Click here to select this voucher");
        rb.setText(" ");
        rb.setOpaque(true);
        rb.setHorizontalAlignment(SwingConstants.CENTER);

        if ((row % 2) != 0)
          rb.setBackground(Color.WHITE);
        else
          rb.setBackground(offWhite);

        return rb;
      } else
        return null;
    } else {
      // Any other value type is logged, and the cell shows an error text instead of failing the
      // paint.
      Log.error("Unexpected column type in voucher renderer, " +
                colValue.getClass());

      setText("column type error");
    }

    // The border is set only on label cells; the check boxes and radio buttons returned above keep
    // their own.
    setBorder(m_Border);
    return this;
  }
}
