package org.renritro.spark.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.table.TableCellEditor;

import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.SafeClient;

/**
 * This is the subclass of AbstractCellEditor that implements a column
 * editor for voucher checkboxes or radio buttons.
 *
 * Clicking the editor toggles the selection state of the checkbox or
 * radio-button supplied as the cell value, unless it is disabled.
 *
 */

public final class VoucherSelector extends AbstractCellEditor implements
  TableCellEditor, ActionListener {


  // Private state vars.

    // Action-command for cell selection.
  protected static final String SELECT = "select";

    // Editing object instance.
  private JToggleButton m_CellEditor;

    // Last cell assigned edit-time tobjects.
  private JToggleButton m_CellValue;

    // Client plugin reference, to communicate with other modules.
  private SafeClient m_Plugin;

    // Current list of vouchers, and selection options.
  private VoucherTableModel m_VoucherModel;


  /**
   * Constructor for a voucher editor.
   *
   * Initialize the editor toggle behavior.
   *
   * @param plugin      Client plugin instance.
   * @param vouchModel  Voucher table model for column
   *                    selection-mode information.
   */
  public VoucherSelector(SafeClient plugin, VoucherTableModel vouchModel) {

    m_Plugin = plugin;
    m_VoucherModel = vouchModel;
    m_CellEditor = new JToggleButton();
    m_CellEditor.setVisible(false);
    m_CellEditor.setActionCommand(SELECT);
    m_CellEditor.addActionListener(this);
    m_CellEditor.setBorderPainted(false);
  }


  public void actionPerformed(ActionEvent evt) {

    // Select action.
    if (SELECT.equals(evt.getActionCommand())) {

      // Toggle the selection button.
      if (m_CellValue == null) {
        Log.error("Null cell value on click to start edit");
      }
      else {
        if (m_CellValue.isEnabled()) {
          m_CellEditor.setSelected(!m_CellValue.isSelected());
        }
      }
      fireEditingStopped();
    }

    // Unexpected action
    else {

      // Note problem.
      Log.error("Unexpected action on select button");
    }
  }


  public Object getCellEditorValue() {

    // Apply button state to checkbox selection status, but only
    // if that checkbox is enabled (not disabled via expiration).
    if (m_CellValue.isEnabled()) {
      m_CellValue.setSelected(m_CellEditor.isSelected());
    }

    // Inform the panes that depend on the current selection
    // mode of this change, and refresh the voucher table.
    TabManager tm = m_Plugin.getTabManager();
    JTable vt = tm.getHomePane().getVoucherTable();
    int mode = m_VoucherModel.getSelectMode();
    if (mode == VoucherTableModel.M_SelectMulti) {
      PaymentPane pp = tm.getPaymentPane();
      pp.voucherSelectChanged();
      MergePane mp = tm.getMergePane();
      mp.voucherSelectChanged();
      vt.revalidate();
      vt.repaint();
    }
    else if (mode == VoucherTableModel.M_SelectSingle) {
      SplitPane sp = tm.getSplitPane();
      sp.voucherSelectChanged();
      ValidatePane vp = tm.getValidatePane();
      vp.voucherSelectChanged();
      TokensPane tp = tm.getTokensPane();
      tp.voucherSelectChanged();
      vt.revalidate();
      vt.repaint();
    }

    return m_CellEditor;
  }


  public Component getTableCellEditorComponent(JTable vouchTable,
                                               Object colValue,
                                               boolean isSelected,
                                               int row, int column) {


    // Handle checkbox-column edits as requested.
    if (column == 0) {

      // Assign the editor value and selected state.
      m_CellValue = (JToggleButton) colValue;
      m_CellEditor.setSelected(m_CellValue != null && m_CellValue.isSelected());

      // Return the edit-handling object for this cell.
      return m_CellEditor;
    }


    // Note problem with column assignment.
    Log.error("getTableCellEditorComponent() " +
      "invoked on column " + column);
    return null;
  }


  public boolean isCellEditable(EventObject eventObject) {

    // Return editable status.
    if (m_VoucherModel.getSelectMode() ==
      VoucherTableModel.M_SelectNone) {
      return false;
    }

    return true;
  }

  public boolean shouldSelectCell(EventObject eventObject) {
    return false;
  }



}


// End of VoucherSelector.java
