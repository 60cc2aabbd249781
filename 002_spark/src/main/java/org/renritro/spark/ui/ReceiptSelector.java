package org.renritro.spark.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.SafeClient;

/** This class provides the interactivity for the radio button in
 *  the ReceiptsPane.  This necessitates implementing the
 *  TableCellEditor, since simply handling an editing event from the
 *  main table is not subtle enough to define the editable column and display
 *  cell as distinctly different.
 *
 *  Where we want to work is that a click upon the radio button cell selects
 *  or unselects it.  This is implemented by two members: m_CellEditor and
 *  m_CellValue.  the former is what is actually returned when we ask for
 *  the cell's editor, and the latter is what we're clicking upon.  we have to
 *  copy the state of the former to the latter, then repaint it.
 *
 */
public final class ReceiptSelector extends AbstractCellEditor
    implements TableCellEditor, ActionListener {

  protected static final String SELECT  = "select";

  private JRadioButton     m_CellEditor;
  private JRadioButton     m_CellValue;
  private SafeClient       m_Plugin;
  private ReceiptTableModel  m_ReceiptModel;



  /** this is the simple constructor
   */
  public ReceiptSelector (SafeClient plugin,
      ReceiptTableModel receiptModel) {

    m_Plugin = plugin;

    m_ReceiptModel = receiptModel;

    // instantiate the cell's real editor.
    m_CellEditor = new JRadioButton();
    m_CellEditor.setVisible(false);
    m_CellEditor.setActionCommand(SELECT);
    m_CellEditor.addActionListener(this);
    m_CellEditor.setBorderPainted(false);

  } // end of ReceiptSelector constructor



  /** here, we get fired when a radio button is selected.  the editor
   *  button is not toggled directly; instead it is set to the inverse of
   *  the current value of the table's button, and editing is then stopped
   *  so that the new value is copied back and repainted.
   */
  @Override
  public void actionPerformed(ActionEvent e) {

    if (SELECT.equals(e.getActionCommand())) {

      // here, we set our button to the toggled value of the one in the table.
      if (m_CellValue == null) {
        // garbage in garbage out
        Log.error("Null cell value on click to start edit");

      } else {
        m_CellEditor.setSelected(!m_CellValue.isSelected());
      }

      // the stopped event forces a repaint.
      fireEditingStopped();

    } else {

      Log.error("Unexpected action on select button");
    }

  } // end of actionPerformed



  /** Returns the value contained in the editor.
   *
   * @return The value contained in the editor.
   * @see javax.swing.CellEditor#getCellEditorValue
   */
  @Override
  public Object getCellEditorValue() {

    // here, we just have to set and return the one I/O object.  the check
    // stuff is all in method actionPerformed().
    m_CellValue.setSelected(m_CellEditor.isSelected());

    // force the table display to update from this new value.
    TabManager tm = m_Plugin.getTabManager();
    JTable rt = tm.getReceiptsPane().getReceiptTable();
    Graphics tgr = rt.getGraphics();
    if (tgr != null) {
      rt.paint(tgr);
    }

    return m_CellEditor;
  } // end of getCellEditorValue()



  /** Sets an initial <code>value</code> for the editor.  This will cause
   *  the editor to stopEditing and lose any partially edited value if the
   *  editor is editing when this method is called.
   *
   *  Returns the component that should be added to the client's Component
   *  hierarchy.  Once installed in the client's hierarchy this component
   *  will then be able to draw and receive user input.
   *
   * @param receiptTable the JTable that is asking the editor it's TableCellEditor
   * @param colValue  the value of the cell to be edited; it is up to the
   *                  specific editor to interpret and draw the value.
   *                  For example, if value is the string "true", it could
   *                  be rendered as a string or it could be rendered as a
   *                  checkbox that is checked.
   * @param isSelected  true if the cell is to be rendered with highlighting
   * @param row  the row of the cell being edited
   * @param column  the column of the cell being edited
   * @return  the component for editing
   *
   * @see javax.swing.CellEditor#getTableCellEditorComponent
   */
  @Override
  public Component getTableCellEditorComponent(JTable receiptTable,
      Object colValue, boolean isSelected, int row, int column) {

    // the only editable column is the initial one holding the select button.
    if (column == 0) {

      m_CellValue = (JRadioButton) colValue;

      // we always uncheck when we hit start on click.
      m_CellEditor.setSelected(false);
      return m_CellEditor;

    } else {
      Log.error("getTableCellEditorComponent() invoked on column "
        + column);
    }

    return null;
  } // end of getTableCellEditorComponent



  /** Asks the editor if it can start editing using <code>anEvent</code>.
   *
   * @param anEvent the event the editor should use to consider whether to
   *        begin editing or not
   * @return returns true if cell is allowed to be editable.  return false 
   *         otherwise
   *
   * @see javax.swing.CellEditor#isCellEditable
   */
  @Override
  public boolean isCellEditable(EventObject anEvent) {
    return true;
  } // end of isCellEditable(*)



  /** Returns false to indicate that the editing cell should not be selected.
   *
   * @param   anEvent   the event the editor should use to consider 
   *                    whether to begin editing or not
   * @return  false - editing cell should not be selected
   *
   * @see javax.swing.CellEditor#shouldSelectCell
   */
  @Override
  public boolean shouldSelectCell(EventObject anEvent) {

      return false;
  } // end of shouldSelectCell(*)

} // end of Class ReceiptSelector
