/*
 * Persists the voucher-safe plug-in's client settings in a properties file beside the log
 * directory and exposes them to Spark through the Preference interface. The constructor locates
 * the file and creates it if needed. load() reads the file and pushes each value, or a default,
 * into the PreferencesUI panel. commit() reads the values back through the typed getters and
 * rewrites the whole file. When a number in the panel is malformed or out of range, the getters
 * log it, write the default back into the panel and return that default, so the next commit saves
 * the corrected value.
 */
package org.renritro.spark.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jivesoftware.spark.preference.Preference;
import org.jivesoftware.spark.util.log.Log;
import org.renritro.spark.SafeClient;

/**
 * The main user interface for the preferences stored on the client
 * side for the voucher-safe plug-in.  We provide here the PreferencesUI
 * instance that stores the information as well as the load and save
 * routines to read and update the information in the local disk file.
 */

public class VSPreferences implements Preference {

  /** name of the preferences save file */

  private static final String M_PrefFile = "renritro.properties";

  /** keys for fetching from the properties */

  private static final String M_TokLotKey = "tokenLotSize";

  private static final String M_ValCurrKey = "valueCurrency";

  private static final String M_TimeoutKey = "replyTimeout";

  private static final String M_InactivityKey = "sessionTimeout";

  private static final String M_SafeKeys = "showSafeKeys";

  private static final String M_PrefPub = "prefPublisher";

  private static final String M_AutoKey = "autoHousekeeping";

  /**
   * Source of the log directory and the tab manager icon, and the plugin handed to the panel.
   */
  private SafeClient m_Plugin;

  /**
   * Panel holding the live values; load() writes into it and every getter reads from it, so it is
   * the only in-memory copy of the settings.
   */
  private PreferencesUI m_PrefUI;

  /**
   * Resolved once in the constructor; load() and commit() both read and overwrite this same file.
   */
  private File m_PrefFile;

  public VSPreferences(SafeClient plugin)
  {
    m_Plugin = plugin;
    m_PrefUI = new PreferencesUI(m_Plugin);
    // put our save file in the parent of the log dir
    m_PrefFile = new File(m_Plugin.getLogDir().getParentFile(),
                          M_PrefFile);

    // Creating an empty file here lets the first load() succeed with an empty Properties set, so
    // every panel field gets its built-in default instead of load() returning early on
    // FileNotFoundException.
    if (!m_PrefFile.exists()) {
      try {
        if (m_PrefFile.createNewFile())
          Log.debug("Created preferences save file " + m_PrefFile);
        else
          Log.error("Could not create preferences save file " + m_PrefFile);
      } catch (IOException ioe) {
        // A failure is only logged and the object is still built; load() will then hit the missing
        // file and leave the panel untouched.
        Log.error("Error creating preferences save file", ioe);
      }
    }
  }

  public String getTitle()
  {
    return "Voucher Safe Preferences";
  }

  public Icon getIcon()
  {
    return m_Plugin.getTabManager().getProjIcon();
  }

  public String getTooltip()
  {
    return "Enter your voucher safe preference settings";
  }

  public String getListName()
  {
    return "Voucher-Safe";
  }

  public String getNamespace()
  {
    return "VS-Preferences";
  }

  /**
   * Spark is given the same panel instance every time, so values typed into it persist until the
   * next load() overwrites them.
   */
  public JComponent getGUI()
  {
    return m_PrefUI;
  }

  /**
   * No checking is done here; out-of-range entries are corrected instead by the getters when
   * commit() calls them.
   */
  public boolean isDataValid()
  {
    return true;
  }

  public String getErrorMessage()
  {
    return null;
  }

  public Object getData()
  {
    return null;
  }

  /**
   * called by Spark when it's time to load the preferences.  We read
   * the data from the preferences file and use it to set our UI fields.
   */

  public void load()
  {
    // read the data stored in the file and display it
    FileInputStream fis = null;
    // Missing keys fall back to the second argument of each getProperty call below, so an empty or
    // partial file still fills every field.
    Properties fileProps = new Properties();
    try {
      fis = new FileInputStream(m_PrefFile);
      fileProps.load(fis);
      fis.close();
    } catch (FileNotFoundException fnfe) {
      // On any read failure the method returns before touching the panel, leaving whatever values
      // it already showed.
      Log.error("Could not find preferences file, " + m_PrefFile, fnfe);
      return;
    } catch (IOException ioe) {
      Log.error("Could not read preferences file", ioe);
      return;
    }

    m_PrefUI.setTokenLotSize(fileProps.getProperty(M_TokLotKey, "50"));
    m_PrefUI.setValueCurrency(fileProps.getProperty(M_ValCurrKey, "GAU"));
    m_PrefUI.setTimeout(fileProps.getProperty(M_TimeoutKey,"60"));
    m_PrefUI.setInactivity(fileProps.getProperty(M_InactivityKey,"20"));
    // Boolean settings travel as the strings true or false, the same text Boolean.toString writes
    // in commit().
    m_PrefUI.setSafeKeysDisp(fileProps.getProperty(M_SafeKeys, "false"));
    m_PrefUI.setPrefPublisher(fileProps.getProperty(M_PrefPub,
                                                    "@voucher-safe.org"));
    m_PrefUI.setAutoHousekeeping(fileProps.getProperty(M_AutoKey, "true"));
  }

  /**
   * called by Spark when it's time to store our preferences.  We take
   * the current data from our PreferencesUI and write it to the
   * preferences file for persistent storage.
   */

  public void commit()
  {
    // store preference data into our file
    Properties saveProps = new Properties();

    // Each value comes from the checking getter rather than the raw panel text, so an entry of 500
    // for the lot size is saved as 50 and the panel is reset to match.
    Integer tokLot = new Integer(getTokenLotSize());
    saveProps.setProperty(M_TokLotKey, tokLot.toString());

    // For a combo entry shaped "CODE - description" only CODE is written, and load() later passes
    // that bare code back to setValueCurrency.
    saveProps.setProperty(M_ValCurrKey, getValueCurrency());

    Long tmOut = new Long(getTimeout());
    saveProps.setProperty(M_TimeoutKey, tmOut.toString());

    Integer inact = new Integer(getInactivity());
    saveProps.setProperty(M_InactivityKey, inact.toString());

    Boolean showKeys = new Boolean(getSafeKeysDisp());
    saveProps.setProperty(M_SafeKeys, showKeys.toString());

    saveProps.setProperty(M_PrefPub, getPrefPublisher());

    Boolean autoH = new Boolean(getAutoHousekeeping());
    saveProps.setProperty(M_AutoKey, autoH.toString());

    FileOutputStream fos = null;

    try {
      // Opening the stream truncates the file, so store writes the complete set of seven keys each
      // time rather than merging with old contents.
      fos = new FileOutputStream(m_PrefFile);
      saveProps.store(fos, "Voucher-Safe Plugin preferences settings");
      fos.close();
    } catch (FileNotFoundException fnfe) {
      Log.error("Could not write to preferences file, " + m_PrefFile, fnfe);
    } catch (IOException ioe) {
      Log.error("Could not write preferences file", ioe);
    }
  }

  public void shutdown()
  {
  }

  ////////////////////////////////////////////////////////////////////////

  /**
   * return the preferred minting token lot size.  If the preferences
   * are invalid then return a default value.
   */

  public int getTokenLotSize()
  {
    // Empty text returns 50 without logging or changing the panel.
    String tokLot = m_PrefUI.getTokenLotSize();
    if (tokLot.isEmpty())
      return 50;

    Integer lotSz = null;
    try {
      lotSz = Integer.parseInt(tokLot);
    } catch (NumberFormatException nfe) {
      // A non-numeric entry such as "abc" is replaced by 50 in both the return value and the
      // panel.
      Log.error("Invalid format for token lot size, " + tokLot);
      lotSz = new Integer(50);
      m_PrefUI.setTokenLotSize(lotSz.toString());
    }

    int tokens = lotSz;
    // The range is inclusive: 10 and 200 pass, while 9 or 201 are logged and reset to 50. After
    // the format fallback this check always passes, since 50 is in range.
    if ((tokens < 10) || (tokens > 200)) {
      Log.error("Invalid token lot size, " + tokens +
                ", must be between 10 and 200");
      lotSz = new Integer(50);
      m_PrefUI.setTokenLotSize(lotSz.toString());
    }

    return lotSz;
  }

  /**
   * return the user's desired form of currency for converting voucher
   * values to monetary value
   */

  public String getValueCurrency()
  {
    // the combobox has currency code followed by descriptor, we just
    // want the code

    String codeVal = m_PrefUI.getValueCurrency();
    if (codeVal.isEmpty())
      return "GAU";

    // indexOf finds the first " - " separator, and the substring keeps everything before it.
    return codeVal.substring(0, codeVal.indexOf(" - "));
  }


  /**
   * return the user's desired reply timeout in seconds.  This is how
   * long we wait for a reply to one of our OFS messages.
   */

  public long getTimeout()
  {
    // Same pattern as getTokenLotSize, with the result in seconds. Empty text gives 60,
    // unparseable text gives 60 and resets the panel, and values outside 10 to 120 inclusive are
    // logged and reset to 60.
    String tOut = m_PrefUI.getTimeout();
    if (tOut.isEmpty())
      return 60;

    Long timeout = null;
    try {
      timeout = Long.parseLong(tOut);
    } catch (NumberFormatException nfe) {
      Log.error("Invalid format for timeout value, " + tOut);
      timeout = new Long(60);
      m_PrefUI.setTimeout(timeout.toString());
    }

    long seconds = timeout;
    if ((seconds < 10) || (seconds > 120)) {
      Log.error("Invalid timeout value, " + seconds +
                ", must be between 10 and 120 seconds");
      timeout = new Long(60);
      m_PrefUI.setTimeout(timeout.toString());
    }

    return timeout;
  }

  /**
   * return the user's desired inactivity timeout in minutes.
   */

  public int getInactivity()
  {
    // Empty text returns 10. A malformed entry, or one outside 5 to 60 inclusive, yields 20 and
    // writes 20 back into the panel.
    String inac = m_PrefUI.getInactivity();
    if (inac.isEmpty())
      return 10;

    Integer inactivity = null;
    try {
      inactivity = Integer.parseInt(inac);
    } catch (NumberFormatException nfe) {
      Log.error("Invalid format for inactivity value, " + inac);
      inactivity = new Integer(20);
      m_PrefUI.setInactivity(inactivity.toString());
    }

    int minutes = inactivity;
    if ((minutes < 5) || (minutes > 60)) {
      Log.error("Invalid inactivity value, " + minutes +
                ", must be between 5 and 60 minutes");
      inactivity = new Integer(20);
      m_PrefUI.setInactivity(inactivity.toString());
    }

    return inactivity;
  }

  /**
   * return the user's choice to show the Safe Key Table or not
   */

  public boolean getSafeKeysDisp()
  {
    // Read straight from the panel, with no parsing, default or correction step.
    return m_PrefUI.getSafeKeysDisp();
  }

  /**
   * return the user's choice for where to publish their preference
   * file.  Note that the default is to publish on voucher-safe.org
   * with a blank user ID.
   */

  public String getPrefPublisher()
  {
    // Returned exactly as the panel holds it, including empty text; unlike load(), no default is
    // applied here.
    return m_PrefUI.getPrefPublisher();
  }

  /**
   * return the user's choice for whether or not we will automatically
   * do housekeeping.
   */

  public boolean getAutoHousekeeping()
  {
    return m_PrefUI.getAutoHousekeeping();
  }
}
