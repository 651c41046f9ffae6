// Stand-in for the consent manager of the Tealium Android analytics library, which no served
// registry has. It is not the real library: it only keeps the status it is given, across starts,
// in its own SharedPreferences.
package com.tealium.library;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class ConsentManager {

    private final SharedPreferences preferences;

    ConsentManager(Application application) {
        preferences = application.getSharedPreferences("tealium.consent", Context.MODE_PRIVATE);
    }

    public String getUserConsentStatus() {
        return preferences.getString("userConsentStatus", "unknown");
    }

    public void setUserConsentStatusWithCategories(String status, String[] categories) {
        preferences.edit().putString("userConsentStatus", status).apply();
    }
}
