/*
 * Gives process-wide access to user settings kept in the app's default SharedPreferences. The
 * Session object holds no settings itself: each getter reads one key from the preferences of the
 * Context passed in and returns a fixed default when the key is absent, and each setter writes one
 * key through an editor and applies it. A value is visible to getters as soon as its setter
 * returns. Only the three import-date getters accept a null Context.
 */
package com.bosch.ptmt.thermal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bosch.ptmt.thermal.measurementunit.ThermoMeasurementUnit;

/**
 * Session stores the current state and session-related settings for the app.
 */
public class Session {
  /**
   * Lazily created shared instance and the only state the class holds.
   */
  private static Session mSession;

  /**
   * get a singleton instance of Session
   *
   * @return a singleton instance of Session
   */
  public static Session getSession() {
    // Double-checked creation: the outer test skips locking once the instance exists, and the
    // inner test stops two threads that both passed the outer test from creating two instances.
    if (mSession == null) {
      synchronized (Session.class) {
        if (mSession == null) {
          mSession = new Session();
        }
      }
    }
    return mSession;
  }

  /**
   * Returns "system" when no language is stored.
   */
  public String getLanguage(Context context) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    return sharedPref.getString("LANGUAGE", "system");
  }

  /**
   * The stored int is an ordinal into ThermoMeasurementUnit.values(); with nothing stored it is 0,
   * giving the first constant, and a stored value outside the range throws
   * ArrayIndexOutOfBoundsException.
   */
  public ThermoMeasurementUnit getThermoMeasurementUnit(Context context) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    int mCurrentUnits = sharedPref.getInt("CURRENT_UNITS", 0);
    return ThermoMeasurementUnit.values()[mCurrentUnits];
  }

  /**
   * Returns 0 both for a null Context and when no date is stored, so callers cannot tell the two
   * apart; the matching setter has no null check.
   */
  public long getGLMImportDate(Context context) {
    if(null != context) {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
      return sharedPref.getLong("GLM_LAST_EXPORT_DATE", 0);
    }
    return 0;
  }

  /**
   * Writes the same key the getter reads, GLM_LAST_EXPORT_DATE, so any other code reading that key
   * sees this value.
   */
  public void setGLMImportDate(Context context, long data) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putLong("GLM_LAST_EXPORT_DATE", data);
    // apply updates the in-memory preferences at once and writes to disk in the background, so a
    // following getter already sees the new value.
    editor.apply();
  }

  /**
   * Same pattern as the GLM date under GIS_LAST_EXPORT_DATE: 0 for a null Context or an unset key.
   */
  public long getGISImportDate(Context context) {
    if(null != context) {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
      return sharedPref.getLong("GIS_LAST_EXPORT_DATE", 0);
    }
    return 0;
  }

  public void setGISImportDate(Context context, long data) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putLong("GIS_LAST_EXPORT_DATE", data);
    editor.apply();
  }

  /**
   * Same pattern under FLOORPLAN_LAST_EXPORT_DATE.
   */
  public long getFloorPlanImportDate(Context context) {
    if(null != context) {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
      return sharedPref.getLong("FLOORPLAN_LAST_EXPORT_DATE", 0);
    }
    return 0;
  }

  public void setFloorPlanImportDate(Context context, long data) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putLong("FLOORPLAN_LAST_EXPORT_DATE", data);
    editor.apply();
  }

  /**
   * Stored as a long rather than a boolean; 0 is returned until a value is set, and the setter
   * stores whatever long it is given.
   */
  public long getDontShowDialogStatus(Context context) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    return sharedPref.getLong("DONT_SHOW_EXPORT", 0);
  }

  public void setDontShowDialogStatus(Context context, long data) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putLong("DONT_SHOW_EXPORT", data);
    editor.apply();
  }

  /**
   * Defaults to false until setDontShowInterviewDialogStatus stores true.
   */
  public boolean getDontShowInterviewDialogStatus(Context context) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    return sharedPref.getBoolean("DONT_SHOW_INTERVIEW", false);
  }

  public void setDontShowInterviewDialogStatus(Context context, boolean dontShowDialog) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean("DONT_SHOW_INTERVIEW", dontShowDialog);
    editor.apply();
  }

  /**
   * Reads the key written by setDontShowLegalPopupDialogStatus further down; false until set.
   */
  public boolean getDontShowLegalPopupDialogStatus(Context context) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    return sharedPref.getBoolean("DONT_SHOW_LEGAL_POPUP", false);
  }

  /**
   * The EULA popup setter and getter share DONT_SHOW_EULA_POPUP, a key separate from the legal
   * popup one.
   */
  public void setEULAPopupDialogStatus(Context context, boolean dontShowDialog) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean("DONT_SHOW_EULA_POPUP", dontShowDialog);
    editor.apply();
  }

  public boolean getEULAPopupDialogStatus(Context context) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    return sharedPref.getBoolean("DONT_SHOW_EULA_POPUP", false);
  }

  /**
   * EULA_CHECKBOX_STATUS and EULA_AGREE_STATUS are independent keys; setting one leaves the other
   * unchanged, and each defaults to false.
   */
  public void setEULACheckBoxStatus(Context context, boolean dontShowDialog) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean("EULA_CHECKBOX_STATUS", dontShowDialog);
    editor.apply();
  }

  public boolean getAgreeEULAStatus(Context context) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    return sharedPref.getBoolean("EULA_AGREE_STATUS", false);
  }

  public void setAgreeEULAStatus(Context context, boolean dontShowDialog) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean("EULA_AGREE_STATUS", dontShowDialog);
    editor.apply();
  }

  public boolean getEULACheckBoxStatus(Context context) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    return sharedPref.getBoolean("EULA_CHECKBOX_STATUS", false);
  }

  /**
   * The privacy checkbox and agree flags likewise use two independent keys, both false until set.
   */
  public void setPrivacyCheckBoxStatus(Context context, boolean dontShowDialog) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean("PRIVACY_CHECKBOX_STATUS", dontShowDialog);
    editor.apply();
  }

  public boolean getPrivacyCheckBoxStatus(Context context) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    return sharedPref.getBoolean("PRIVACY_CHECKBOX_STATUS", false);
  }

  public void setPrivacyAgreeStatus(Context context, boolean dontShowDialog) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean("PRIVACY_AGREE_STATUS", dontShowDialog);
    editor.apply();
  }

  public boolean getPrivacyAgreeStatus(Context context) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    return sharedPref.getBoolean("PRIVACY_AGREE_STATUS", false);
  }

  public void setDontShowLegalPopupDialogStatus(Context context, boolean dontShowDialog) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean("DONT_SHOW_LEGAL_POPUP", dontShowDialog);
    editor.apply();
  }

  /**
   * Unlike the other keys this one is lowercase; any code reading "laser_warning_line_of_sight"
   * directly shares this value.
   */
  public boolean getDoNotShowLineOfSightPopupPreference(Context context) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    return sharedPref.getBoolean("laser_warning_line_of_sight", false);
  }

  public void setDoNotShowLineOfSightPopupPreference(Context context, boolean isWarningChecked) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean("laser_warning_line_of_sight", isWarningChecked);
    editor.apply();
  }

  /**
   * False until setDontShowBracketDialog stores true.
   */
  public boolean getDontShowBracketDialog(Context context) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    return sharedPref.getBoolean("KEY_DONT_SHOW_BRACKET_DIALOG", false);
  }

  public void setDontShowBracketDialog(Context context, boolean dontShowDialog) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean("KEY_DONT_SHOW_BRACKET_DIALOG", dontShowDialog);
    editor.apply();
  }

  public void setLanguage(Context context, String language) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = sharedPref.edit();
    // A null language removes the key instead of storing null, which makes getLanguage fall back
    // to its "system" default.
    if (language == null) {
      editor.remove("LANGUAGE");
    } else {
      editor.putString("LANGUAGE", language);
    }
    editor.apply();
  }
}
