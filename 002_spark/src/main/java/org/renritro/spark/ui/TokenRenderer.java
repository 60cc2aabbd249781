package org.renritro.spark.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import org.jivesoftware.spark.util.log.Log;

/**
 * Renderer for token table, formats booleans as colored Yes/No cells, and handles selection
 */
public class TokenRenderer extends JLabel 
  implements TableCellRenderer { 


  /**
   * Border for un-selected cells
   */
  private Border m_UnselectedBorder = null;
  
  /**
   * Border for selected cells
   */
  private Border m_SelectedBorder = null;
  
  /**
   * True if the JLabel should be drawn with borders
   */
  private boolean m_Bordered = true;


  /**
   * Constructor
   * @param bordered true if the cell render component should be drawn with boundaries
   */
  public TokenRenderer(boolean bordered) {
    this.m_Bordered = bordered;
    setOpaque(true);
  }
  
  /**
   * Returns the component used for rendering data in a specified cell
   * @param tokenTable the token table with cell to render
   * @param colValue data to be rendered in this cell
   * @param isSelected true if the cell is to be rendered with the selection highlighted
   * @param hasFocus true if the cell has focus
   * @param row row number
   * @param column column number
   * @return this component, with data set in it
   */
  public Component getTableCellRendererComponent(JTable tokenTable,
						 Object colValue,
						 boolean isSelected,
						 boolean hasFocus,
						 int row,
						 int column) {
    // Prevent problems with column-sort
    int realRow = tokenTable.convertRowIndexToModel(row);

    if (colValue instanceof Boolean) {
      Boolean valid = (Boolean) colValue;
      if (valid) {
	setBackground(Color.GREEN);
	setText("Yes");
	setToolTipText("<html>This token bears a valid digital signature<br/>from the voucher publisher</html>");
      } else {
	setBackground(Color.RED);
	setText("No");
	setToolTipText("This token's signature could not be validated!");
      }
      setForeground(Color.BLACK);
      setHorizontalAlignment(SwingConstants.CENTER);
    } else if (colValue instanceof Double) {
      Double quan = (Double) colValue;
      DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
      df.setGroupingUsed(false);
      df.setMaximumFractionDigits(4);
      df.setMinimumFractionDigits(4);
      setText(df.format(quan.doubleValue()));
      setFont(new Font("SansSerif", Font.PLAIN, 14));
      
      TokenTableModel ttm = (TokenTableModel) tokenTable.getModel();
      if (ttm.isAvailable(realRow)) {
	setToolTipText("This token is available to pay for operations");
	setBackground(Color.WHITE);
      } else {
	setBackground(Color.DARK_GRAY);
	setToolTipText("<html>This token has been spent, or is committed<br/>to be spent on a pending operation</html>");
      }
      setHorizontalAlignment(SwingConstants.LEFT);
    } else {
      Log.error("Unexpected column type in token renderer, " + colValue.getClass());
    }
    
    // Add borders if desired
    
    if (this.m_Bordered) {
      if (isSelected) {
	if (this.m_SelectedBorder == null) // first time, create highlight
	  this.m_SelectedBorder = BorderFactory.
	    createMatteBorder(2,5,2,5, tokenTable.getSelectionBackground());
	setBorder(this.m_SelectedBorder);
      } else {
	if (this.m_UnselectedBorder == null)
	  this.m_UnselectedBorder = BorderFactory.
	    createMatteBorder(2,5,2,5, tokenTable.getBackground());
	setBorder(this.m_UnselectedBorder);
      }
    }
    return this;
  }
}
