package com.bosch.ptmt.thermal.model;

import java.io.Serializable;
import java.util.Locale;

/**
 * Base of the settings kept in localSettings.json (see LocalSettingModel, written and read with
 * Gson): the chosen app language, as its locale and as the name picked in the language list
 * ("system" when the device language is followed).
 */
public class SettingsModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Locale languageCode;
    private String language;

    public Locale getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(Locale languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
