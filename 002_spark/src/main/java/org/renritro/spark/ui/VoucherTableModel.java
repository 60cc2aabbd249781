package org.renritro.spark.ui;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.AssetPriceCache;
import org.renritro.spark.SafeClient;
import org.renritro.spark.XMLVoucher;

/**
 * Table model for Renritro plugin voucher interface.
 *
 * Provides support for a table display of checkbox or radio-button
 * selectability, and the value (in both voucher and preferred
 * currencies) and expiration date of each voucher in the client's
 * local store.
 *
 */

public final class VoucherTableModel extends AbstractTableModel {


  // Private state variables.

    // List of vouchers and their filenames.
  private Hashtable<XMLVoucher, String> m_VoucherList;

    // Voucher signing key associated with list.
  private PublicKey m_SigKey;

    // Reference to client plugin for external environment interactions.
  private SafeClient m_Plugin;


    // Text-strings to use as the table column headers.
  private String [] m_ColumnNames = {

    "", "Value - ", "Equivalent - ", "Expiry Date"
  };


    // Selection modes of the model.  If Select-None is in effect, then
    // no checkboxes are to be made visible nor editable.  If Multi-Select
    // is in effect, then checkboxes are visible and used for checking.
    // Otherwise, Single-Select is in effect, and further selections are
    // handled by use of a single "radio button".
  public static final int M_SelectNone      = 0;
  public static final int M_SelectMulti     = 1;
  public static final int M_SelectSingle    = 2;


    // List of committed ones (permission given to move on to
    // next phase of a voucher transaction, but before any
    // actual execution has happened yet).
  private List<XMLVoucher> m_CommittedVouchers;


    // Hashtable of selection item lists.  This way the
    // update method can return the same object to a table
    // cell that it gave the first time a row was painted.
    // One is for the checkbox-instances, the other for
    // the radio-button ones.
  private Hashtable<XMLVoucher, JCheckBox> m_SelectBoxes;
  private Hashtable<XMLVoucher, JRadioButton> m_SelectButtons;


    // Current selection mode, and the group binding
    // all radio-buttons together.
  private int m_SelectMode;
  private ButtonGroup m_ButtonGroup;


    // Issuer currently being processed.
  private String m_SelectedIssuer;


  /**
   * Client plugin vouchers user-interface construction component.
   * Display details on the voucher values, expiration dates, and
   * selection status of each entry in the supplied table.  This
   * sets all checkbox and radio-button selection status to false.
   *
   * @param   vouchList     Voucher items to be placed in table.
   * @param   pubKey        Voucher issuer public signing key.
   * @param   plugin        Client plugin reference.
   */
  public VoucherTableModel(Hashtable<XMLVoucher, String> vouchList,
    PublicKey pubKey, SafeClient plugin) {

    // Use the supplied item list and calculations plugin reference.
    m_VoucherList = vouchList;
    m_SigKey = pubKey;
    m_Plugin = plugin;
    m_SelectedIssuer = "";

    // Initialize the committed list, and checkbox instances.
    m_CommittedVouchers = Collections.synchronizedList(new ArrayList<XMLVoucher>(m_VoucherList.size()));
    m_SelectBoxes = new Hashtable<XMLVoucher, JCheckBox>();
    m_SelectButtons = new Hashtable<XMLVoucher, JRadioButton>();
    m_ButtonGroup = new ButtonGroup();
    m_SelectMode = M_SelectNone;

    /** Configure the UI components, and assign checkbox instances
      * to each voucher item.
      */
    Iterator<XMLVoucher> it = m_VoucherList.keySet().iterator();
    while (it.hasNext()) {

      // Get this voucher instance.
      XMLVoucher vvv = it.next();

      // Place a new checkbox instance in the list of
      // selectables, enabled only if not yet expired.
      JCheckBox cb = new JCheckBox();
      JRadioButton rb = new JRadioButton();
      cb.setEnabled(! vvv.isExpired());
      rb.setEnabled(! vvv.isExpired());
      rb.setRolloverEnabled(true);
      m_SelectBoxes.put(vvv, cb);
      m_SelectButtons.put(vvv, rb);
      m_ButtonGroup.add(rb);
    }
  }


  /**
   * Return the number of rows for this frame.
   * @return      Number of rows.
   */
  public int getRowCount() {

    // Return number of rows.
    if (m_SelectedIssuer.isEmpty()) {
      return m_VoucherList.size();
    }

    int rowCnt = 0;
    Iterator<XMLVoucher> it = m_VoucherList.keySet().iterator();
    while(it.hasNext()) {
      XMLVoucher vvv = it.next();
      if (vvv.getIssuer().equals(m_SelectedIssuer)) {
        ++rowCnt;
      }
    }

    return rowCnt;
  }


  /**
   * Return the number of columns for this frame.
   * @return      Number of columns.
   */
  public int getColumnCount() {

    // Return number of columns.
    return m_ColumnNames.length;
  }


  /**
   * Return the table column name for the requested index.
   * @param col   Column number.
   * @return      Column name for this column.
   */
  public String getColumnName(int col) {

    if (col < 0 || col >= m_ColumnNames.length) {
      return null;
    }

    // Return the header text for this column
    return m_ColumnNames[col];
  }


  /**
   * Define a specific object to be displayed in the table.
   * This implementation assumes a fixed number of columns
   * with specific headers and types.
   * @param   row   Row number.
   * @param   col   Column number.
   * @return        Object to be displayed in this cell.
   */
  public Object getValueAt(int row, int col) {


    // Exclude bad display requests.
    if (row >= m_VoucherList.size() || row < 0 || col < 0) {
      return null;
    }

    ArrayList<XMLVoucher> voucherList = null;
    if (m_SelectedIssuer.isEmpty()) {
      voucherList = new ArrayList<XMLVoucher>(m_VoucherList.keySet());
    }
    else {    // filter by selected issuer.
      voucherList = new ArrayList<XMLVoucher>(m_VoucherList.size());
      Iterator<XMLVoucher> it = m_VoucherList.keySet().iterator();
      while(it.hasNext()) {
        XMLVoucher vvv = it.next();
        if (vvv.getIssuer().equals(m_SelectedIssuer)) {
          voucherList.add(vvv);
        }
      }
    }

    if (voucherList.isEmpty() || row >= voucherList.size()) {
      return null;
    }

    // Get the voucher and its value for this row.
    XMLVoucher vouch = voucherList.get(row);
    double vAmt = vouch.getNPV();
    if (vouch == null) {
      return null;
    }

    // Generate the object to be displayed at this location.
    Object ret = null;

    switch(col) {

      // Selectability checkbox value.
    case 0:

      // Return whatever is appropriate for the current
      // selection mode.
      if (m_SelectMode == M_SelectMulti) {
        ret = m_SelectBoxes.get(vouch);
      }
      else if (m_SelectMode == M_SelectSingle) {
        ret = m_SelectButtons.get(vouch);
      }
      break;

    // NPV value in asset units.
    case 1:
      ret = new Float(vAmt);
      break;

    // Present value in preferred currency.
    case 2:

      // Get the currency-preference for this client.
      String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();

      // Get an equivalent price for the corresponding assset type.
      String asset = vouch.getAsset();
      String dispUnits = XMLVoucher.getDisplayUnits(asset);

      AssetPriceCache apc = m_Plugin.getPricingModule();
      Double assetPrice = apc.getRelativePrice(dispUnits, prefCurrency);

      // If no such price is available, just use the voucher directly.
      if (assetPrice == null) {
        assetPrice = new Double(1.0);
      }

      // Determine the value of the voucher in terms of the value currency.
      double value = assetPrice * vAmt;
      ret = new Double(value);
      break;

    // Expiration date of the voucher.
    case 3:
      ret = vouch.getExpiration();
      break;

    // Impossible column code.  Just issue a warning.
    default:
      Log.error("Impossible voucher column number, " + col);
    }

    // Return the generated display object.
    return ret;
  }


  /**
   * Place-holder method to allow this to be used by
   * a JTabble object.  Also used by the renderer to
   * define display alignment and other object-specific
   * properties.  Provide the object type from the first
   * row of data in the table.
   * @param   col   Column number to examine.
   * @return        Class of objects in this column.
   */
  public Class getColumnClass(int col) {

    // Just delegate.
    Object val = getValueAt(0, col);
    if (val != null) {
      return val.getClass();
    }

    // Default return value.
    return String.class;
  }


  /**
   * Return a copy of the list of vouchers maintained in
   * the current instance.
   *
   * @return    List of vouchers and files.
   */
  public Hashtable<XMLVoucher, String> getVoucherList() {

    // Return a copy of the contained list.  Here it is
    // acceptable to permit direct manipulation of the
    // property list.
    return (Hashtable<XMLVoucher, String>) m_VoucherList.clone();
  }


  /**
   * Return a list of vouchers maintained in the current instance for
   * the currently-selected issuer.
   *
   * @return    List of vouchers and files.
   */
  public Hashtable<XMLVoucher, String> getIssuerVouchers() {

    Hashtable<XMLVoucher, String> ret = new Hashtable<XMLVoucher, String>();
    Iterator<XMLVoucher> it = m_VoucherList.keySet().iterator();
    while (it.hasNext()) {
      XMLVoucher vouch = it.next();
      if (vouch.getIssuer().equals(m_SelectedIssuer)) {
        String file = m_VoucherList.get(vouch);
        ret.put(vouch, file);
      }
    }
    return ret;
  }


  /**
   * Return the first voucher for the currently-selected issuer.
   *
   * @return    Voucher object if available, null otherwise.
   */
  public XMLVoucher getFirstVoucher() {

    // Find the first voucher with matching issuer.
    XMLVoucher retV = null;
    Iterator<XMLVoucher> it = m_VoucherList.keySet().iterator();
    while (it.hasNext()) {
      XMLVoucher vouch = it.next();
      if (vouch.getIssuer().equals(m_SelectedIssuer)) {
        retV = vouch;
        break;
      }
    }

    return retV;
  }


  /**
   * Return the voucher object for the requested table row.
   *
   * @param row Number of table row to be locate voucher for.
   * @return    Voucher object in the requested table row.
   *            Null if invalid row, or no such voucher.
   */
  public XMLVoucher getVoucherAtRow(int row) {

    // First ensure a valid row-number has been given.
    if (row >= m_VoucherList.size() || row < 0) {
      return null;
    }

    // Build the list of displayed vouchers, filtered by issuer
    // if one is selected, and locate the voucher by row.
    ArrayList<XMLVoucher> voucherList = null;
    if (m_SelectedIssuer.isEmpty()) {
      voucherList = new ArrayList<XMLVoucher>(m_VoucherList.keySet());
    }
    else {    // filter by selected issuer.
      voucherList = new ArrayList<XMLVoucher>(m_VoucherList.size());
      Iterator<XMLVoucher> it = m_VoucherList.keySet().iterator();
      while(it.hasNext()) {
        XMLVoucher vvv = it.next();
        if (vvv.getIssuer().equals(m_SelectedIssuer)) {
          voucherList.add(vvv);
        }
      }
    }

    if (voucherList.isEmpty() || row >= voucherList.size()) {
      return null;
    }

    return voucherList.get(row);
  }


  /**
   * Return a list of XMLVoucher objects currently
   * selected, for the currently selected issuer.
   *
   * @return    List of selected vouchers, empty if none.
   */
  public ArrayList<XMLVoucher> getSelectedVouchers() {

    // Initialize the return value.
    ArrayList<XMLVoucher> retList = new ArrayList<XMLVoucher>(m_VoucherList.size());

    // Collect all rows for the issuer with checkbox selected.
    Iterator<XMLVoucher> it = m_VoucherList.keySet().iterator();
    while (it.hasNext()) {
      XMLVoucher vouch = it.next();
      if (m_SelectedIssuer.isEmpty() ||
          m_SelectedIssuer.equals(vouch.getIssuer())) {

        // Check whatever is appropriate for the current
        // selection mode.  If in select-none mode then do nothing.
        if (m_SelectMode == M_SelectMulti) {
          JCheckBox chk = m_SelectBoxes.get(vouch);
          if (chk != null && chk.isSelected()) {
            retList.add(vouch);
          }
        }
        else if (m_SelectMode == M_SelectSingle) {
          JRadioButton rad = m_SelectButtons.get(vouch);
          if (rad != null && rad.isSelected()) {
            retList.add(vouch);
          }
        }
      }
    }

    // Return whatever is now in the list.
    return retList;
  }


  /**
   * Determine the total value of all vouchers for the currently
   * selected issuer that are valid (not expired).
   *
   * @return      Total voucher value for currently selected issuer.
   */
  public double getVoucherSum() {


    // Add up all voucher values for the currently selected issuer.
    double total = 0.0d;
    Iterator<XMLVoucher> it = m_VoucherList.keySet().iterator();
    while (it.hasNext()) {

      XMLVoucher vvv = it.next();
      if ((m_SelectedIssuer.isEmpty() ||
          m_SelectedIssuer.equals(vvv.getIssuer())) &&
          ! vvv.isExpired()) {

        total += vvv.getNPV();
      }
    }

    // Return the  current total.
    return total;
  }


  /**
   * Return a copy of the list of vouchers currently marked as
   * being committed.
   *
   * @return    List of committed vouchers.
   */
  public ArrayList<XMLVoucher> getCommittedVouchers() {

    // Return a list copy of the committed vouchers.
    // Disallow manipulation of the contained list directly.
    return new ArrayList<XMLVoucher>(m_CommittedVouchers);
  }


  /**
   * Provide the current voucher selection mode.
   *
   * @return  One of the M_Select* constants.
   */
  public int getSelectMode() {
    return m_SelectMode;
  }


  /**
   * Return the currently-selected issuer identifier.
   *
   * @return    Selected issuer identifier, empty if none.
   */
  public String getSelectedIssuer() {

    // Return the current issuer selection.
    return m_SelectedIssuer;
  }


  /**
   * Provide the voucher signing key currently in use.
   *
   * @return    Public key for voucher signing.
   */
  public PublicKey getSigKey() {

    // Return the current voucher signing key.
    return m_SigKey;
  }


  /**
   * Set the current voucher signing key.
   *
   * @param key   New voucher signing key.
   */
  public void setSigKey(PublicKey key) {

    if (key != null) {
      m_SigKey = key;
    }
  }


  /**
   * Add a new voucher and associated information to the
   * current list the model.  Also add a corresponding
   * checkbox and -button, and initialize unselected.
   *
   * @param   voucher   Voucher to add.
   * @param   file      File for voucher.
   */
  public void addVoucher(XMLVoucher voucher, String file) {

    if(voucher == null || file == null) {
      return;
    }

    // Place this voucher in the hashtable.
    String prevFile = m_VoucherList.put(voucher, file);
    if (prevFile == null) {

      // Place a new set checkbox and -button instances.
      JCheckBox cb = new JCheckBox();
      JRadioButton rb = new JRadioButton();

      /** If the voucher is pending installation,
        * then it cannot be selected yet.
        */
      if (file.equals("pending")) {
        cb.setEnabled(false);
        rb.setEnabled(false);
      }
      else {

        // Installed voucher - enable, unless expired.
        cb.setEnabled(! voucher.isExpired());
        rb.setEnabled(! voucher.isExpired());
      }
      rb.setRolloverEnabled(true);
      m_SelectBoxes.put(voucher, cb);
      m_SelectButtons.put(voucher, rb);
      m_ButtonGroup.add(rb);
      fireTableDataChanged();
    }
  }


  /**
   * Replace the model's current voucher list with the one supplied.
   * Also add a corresponding checkbox and -button, and initialize
   * unselected for all previously-unselectable items.
   *
   * @param vouchList   New list of vouchers for the model.
   */
  public void mergeVouchers(Map<XMLVoucher, String> vouchList) {

    // Out with the old, in with the new.
    if (vouchList != null && ! vouchList.isEmpty()) {

      m_VoucherList.clear();
      m_VoucherList.putAll(vouchList);

      // Add any new cell selection items.
      Iterator<XMLVoucher> it = m_VoucherList.keySet().iterator();
      while (it.hasNext()) {

        // Get this voucher instance.
        XMLVoucher vvv = it.next();

        /** If no checkbox currently defined, then
          * place a new instance for this voucher item
          * in the list of selectables.
          * Note that any existing instances are
          * maintained.
          */
        if (m_SelectBoxes.get(vvv) == null) {

          // Place a new checkbox and radiobutton.
          JCheckBox cb = new JCheckBox();
          JRadioButton rb = new JRadioButton();

          // Disable if for an expired voucher.
          cb.setEnabled(! vvv.isExpired());
          rb.setEnabled(! vvv.isExpired());
          rb.setRolloverEnabled(true);
          m_SelectBoxes.put(vvv, cb);
          m_SelectButtons.put(vvv, rb);
          m_ButtonGroup.add(rb);
        }

        // Otherwise update the status of existing one, if expired.
        else {
          JCheckBox cb = m_SelectBoxes.get(vvv);
          cb.setEnabled(! vvv.isExpired());
          JRadioButton rb = m_SelectButtons.get(vvv);
          rb.setEnabled(! vvv.isExpired());
        }
      }
      fireTableDataChanged();
    }
  }


  /**
   * Mark vouchers as being committed.
   *
   * @param   vouchList   Vouchers to mark committed.
   */
  public void commitVouchers(ArrayList<XMLVoucher> vouchList) {

    // First ensure a real list has been given.
    if (vouchList != null && ! vouchList.isEmpty()) {

      // Add the supplied list of vouchers.
      m_CommittedVouchers.addAll(vouchList);
    }
  }


  /**
   * Mark vouchers as no longer committed.
   *
   * @param  vouchList   Vouchers to uncommit.
   */
  public void uncommitVouchers(ArrayList<XMLVoucher> vouchList) {

    // First ensure a real list has been given.
    if (vouchList != null && ! vouchList.isEmpty()) {

      // Simply remove all voucher objects in the list that match.
      m_CommittedVouchers.removeAll(vouchList);
    }
  }


  /**
   * Remove the supplied list of vouchers from the
   * list currently maintained in the model.
   * Note that this does not actually do anything to any
   * backing storage, which must be managed by the user
   * of the model instance.
   *
   * @param   vouchList   Vouchers to remove
   *                      from current list.
   */
  public void removeVouchers(ArrayList<XMLVoucher> vouchList) {

    // First ensure a real list has been given.
    if (vouchList != null && ! vouchList.isEmpty()) {

      // Remove the committed ones.
      m_CommittedVouchers.removeAll(vouchList);

      /** Iterate over the supplied list, removing
        * the associated voucher-file entry, plus
        * all checkbox and -button items.
        */
      Iterator<XMLVoucher> it = vouchList.iterator();
      while (it.hasNext()) {

         // Get the next voucher.
        XMLVoucher vouch = it.next();

        // Remove this voucher's list item.
        m_VoucherList.remove(vouch);

        // Remove the checkbox now.
        m_SelectBoxes.remove(vouch);

        // Remove the button from the group and list.
        JRadioButton rb = m_SelectButtons.get(vouch);
        m_SelectButtons.remove(vouch);
        m_ButtonGroup.remove(rb);
      }

      fireTableDataChanged();
    }
  }


  /**
   * Update the currently-selected issuer, to be used
   * to filter vouchers.
   *
   * @param   issuer    Issuer identifier to use for filtering.
   */
  public void selectIssuer(String issuer) {

    // Ensure a valid selection has been made.
    if (issuer != null && ! issuer.equals("-none-")) {

      // Use the supplied selection-value.
      m_SelectedIssuer = issuer;
    }
  }


  /**
   * Update the model's current voucher-selection mode,
   * to permit display in a variety of ways.
   *
   * @param mode  New selection mode to use.
   */
  public void setSelectMode(int mode) {

    if (mode >= M_SelectNone && mode < M_SelectSingle+1) {
      m_SelectMode = mode;
    }
    else {
      Log.error("Invalid voucher selection mode, " + mode);
    }
  }


  /**
   * Make sure all selection components are off.
   */
  public void deselectAll() {


    // Deselect the radio-buttons, and uncheck checkboxes.
    Iterator<XMLVoucher> it = m_SelectBoxes.keySet().iterator();
    while (it.hasNext()) {
      XMLVoucher vouch = it.next();
      JCheckBox chk = m_SelectBoxes.get(vouch);
      if (chk != null) {
        chk.setSelected(false);
      }
    }

    it = m_SelectButtons.keySet().iterator();
    while (it.hasNext()) {
      XMLVoucher vouch = it.next();
      JRadioButton rad = m_SelectButtons.get(vouch);
      if (rad != null) {
        rad.setSelected(false);
      }
    }

    m_ButtonGroup.clearSelection();

    // Regenerate the table contents.
    fireTableDataChanged();
  }


  /**
   * Select the checkboxes of the supplied vouchers.
   *
   * @param vouchers  List of newly-selected vouchers.
   */
  public void selectVouchers(ArrayList<XMLVoucher> vouchers) {


    // Select checkboxes for the supplied multiple vouchers.
    Iterator<XMLVoucher> it = vouchers.iterator();
    while (it.hasNext()) {

      // Select the corresponding checkbox.
      XMLVoucher vouch = it.next();
      JCheckBox chk = m_SelectBoxes.get(vouch);
      if (chk != null) {
        chk.setSelected(true);
      }
    }

    // Regenerate the table contents.
    fireTableDataChanged();
  }


  /**
   * Deselect the supplied voucher, for multiple or single
   * selection mode, as appropriate.
   *
   * @param unselected  Voucher to deselect.
   */
  public void deselectVoucher(XMLVoucher unselected) {

      // Deselect the corresponding checkbox, if any.
    JCheckBox chk = m_SelectBoxes.get(unselected);
    if (chk != null) {
      chk.setSelected(false);
    }

    // Deselect the corresponding radio-button, if any.
    JRadioButton rad = m_SelectButtons.get(unselected);
    if (rad != null) {
      rad.setSelected(false);
    }

    // If single selection, deselect all radio-buttons (the only one).
    if (m_SelectMode == M_SelectSingle) {
      m_ButtonGroup.clearSelection();
    }

    // Regenerate the table contents.
    fireTableDataChanged();
  }


  /**
   * Update the headers for the value and equivalent columns,
   * so that they match the chosen currency.
   *
   * This is done by a simple text replacement operation;
   * see getColumnName().
   *
   * @param currPref  Chosen currency preferences.
   */
  public void setEquivHeader(String currPref) {

    if (currPref == null || currPref.isEmpty()) {
      Log.error("Null currency pref for voucher table header");
      return;
    }

    // Update the equivalent value currency-type string.
    m_ColumnNames[2] = "Equivalent - " + currPref;
    XMLVoucher first = getFirstVoucher();
    if (first != null) {
      m_ColumnNames[1] = "Value - " +
        XMLVoucher.getDisplayUnits(first.getAsset());
    }
    else {    // Just provide a simple value-type string.
      m_ColumnNames[1] = "Value - asset";
    }

    // Update the table headers for the user.
    TableModelEvent hdEvent = new TableModelEvent(this, TableModelEvent.HEADER_ROW);
    fireTableChanged(hdEvent);
  }


  /**
   * Generate a list of unexpired vouchers for the selected
   * issuer that have at least as much total NPV as the given
   * amount.  This is not guaranteed to have the minimum
   * number of vouchers.
   *
   * @param   gauWt         Total NPV requested.
   * @return                List of associated vouchers, null if problem,
   *                        or insufficient value available.
   */
  public ArrayList<XMLVoucher> autoSelectVouchers(double gauWt) {


    // Reject a non-positive requested total.
    if (gauWt <= 0.0) {
      Log.error("Illegal requested voucher total, " + gauWt);
      return null;
    }

    // No checkable vouchers if no issuer selected.
    if (m_SelectedIssuer.isEmpty()) {
      return null;
    }

    // Collect the ones to include for this issuer.
    // Skip over expired ones and tally up the value.
    double total = 0;
    ArrayList<XMLVoucher> candidates = new ArrayList<XMLVoucher>(m_VoucherList.size());
    Iterator<XMLVoucher> it = m_VoucherList.keySet().iterator();
    while (it.hasNext()) {
      XMLVoucher vouch = it.next();
      if (vouch.getIssuer().equals(m_SelectedIssuer) &&
          ! vouch.isExpired()) {
        candidates.add(vouch);
        total += vouch.getNPV();
      }
    }

    // Ensure a value-sufficient set of vouchers.
    if (total < gauWt) {
      Log.debug("Too much voucher value requested, " + gauWt +
        " vs. " + total + " available");
      return null;
    }

    // Generate an array of handy size, then sort it by natural order.
    XMLVoucher [] vouchers = new XMLVoucher[candidates.size()];
    vouchers = candidates.toArray(vouchers);
    Arrays.sort(vouchers, null);

    // Now add in specified items until at sufficient value.
    ArrayList<XMLVoucher> retList = new ArrayList<XMLVoucher>(candidates.size());
    total = 0.0d;
    for (int iii = 0; iii < candidates.size(); iii++) {
      retList.add(vouchers[iii]);
      total += vouchers[iii].getNPV();
      if (total >= gauWt) {
        break;
      }
    }

    // A match has now been located.
    return retList;
  }


  /**
   * Flip the radio-button selectability on or off for the
   * supplied expiration value.
   *
   * @param   selExp  Select all expired vouchers.
   */
  public void flipExpSelectability(boolean selExp) {

    // Iterate over all cell-select items.
    for (XMLVoucher vouch : m_SelectButtons.keySet() ) {

      // Check each button for this voucher.
      JRadioButton selectBut = m_SelectButtons.get(vouch);
      if (selExp) {
        selectBut.setEnabled(vouch.isExpired());
      }
      else {
        selectBut.setEnabled(! vouch.isExpired());
      }
    }
  }


  /**
   * Clear all structures, to help the GC cleanup.
   *
   * @throws Throwable  For the super's finalize().
   */
  protected void finalize() throws Throwable {

    try {
      if (m_VoucherList != null && ! m_VoucherList.isEmpty()) {
        m_VoucherList.clear();
      }

      if (m_CommittedVouchers != null && ! m_CommittedVouchers.isEmpty()) {
        m_CommittedVouchers.clear();
      }

      if (m_SelectBoxes != null && ! m_SelectBoxes.isEmpty()) {
        m_SelectBoxes.clear();
      }

      if (m_SelectButtons != null && ! m_SelectButtons.isEmpty()) {
        m_SelectButtons.clear();
      }
    }
    finally {
      super.finalize();
    }
  }

}


// End of VoucherTableModel.java
