package org.renritro.spark.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

/** This is the top-level header renderer for a JTable.
 *
 */
public final class ReceiptHeaderRenderer extends JPanel
  implements TableCellRenderer {

  /** constructor - merely sets the manager config
   */
  public ReceiptHeaderRenderer () {

    setLayout(new GridLayout());

    setCursor(null); // we aren't sortable, so no hand

  } // end of ReceiptHeaderRenderer constructor



  /** implements the one method of the TableCellRenderer interface.
   */
  @Override
  public Component getTableCellRendererComponent(JTable rtab, Object colValue,
      boolean isSelected, boolean hasFocus, int row, int column) {

    if (column < 0 || column > 4) { return null; }

    String header = (String) colValue;
    removeAll();

    // populate the return object.
    JTextField head = new JTextField(header);
    head.setHorizontalAlignment(JTextField.TRAILING);
    head.setEditable(false);
    head.setBackground(new Color(214, 217, 223));

    Font disp = null;
    int sz = 13;
    if (column == 3) {
      disp = new Font("SansSerif", Font.BOLD, sz);
    } else {
      disp = new Font("SansSerif", Font.PLAIN, sz);
    }

    head.setFont(disp);

    add(head);

    return this;

  } // end of getTableCellRendererComponent()

} // end of Class ReceiptHeaderRenderer
