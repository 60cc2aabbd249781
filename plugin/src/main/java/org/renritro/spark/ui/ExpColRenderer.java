package org.renritro.spark.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

/** Header renderer of the voucher table (selector, value, equivalent and
 * expiration columns); the expiration column, by which vouchers are
 * ordered, has a bold header.
 */
public final class ExpColRenderer extends JPanel
  implements TableCellRenderer {

  /** the expiration column */
  private static final int M_ExpCol = 3;

  /** constructor - merely sets the manager config
   */
  public ExpColRenderer () {

    setLayout(new GridLayout());

    setCursor(null); // we aren't sortable, so no hand

  } // end of ExpColRenderer constructor



  /** implements the one method of the TableCellRenderer interface.
   */
  @Override
  public Component getTableCellRendererComponent(JTable vtab, Object colValue,
      boolean isSelected, boolean hasFocus, int row, int column) {

    String header = (colValue == null) ? "" : colValue.toString();
    removeAll();

    // populate the return object.
    JTextField head = new JTextField(header);
    head.setHorizontalAlignment(JTextField.TRAILING);
    head.setEditable(false);
    head.setBackground(new Color(214, 217, 223));

    int sz = 13;
    int style = Font.PLAIN;
    if (vtab != null &&
        vtab.convertColumnIndexToModel(column) == M_ExpCol) {
      style = Font.BOLD;
    }
    head.setFont(new Font("SansSerif", style, sz));

    add(head);

    return this;

  } // end of getTableCellRendererComponent()

} // end of Class ExpColRenderer
