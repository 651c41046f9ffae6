// Stand-in for the consent manager of the Tealium Android analytics library, which no served
// registry has. It is not the real library: it only keeps the status it is given.
package com.tealium.library;

public class ConsentManager {

    private String userConsentStatus = "unknown";

    public String getUserConsentStatus() {
        return userConsentStatus;
    }

    public void setUserConsentStatusWithCategories(String status, String[] categories) {
        userConsentStatus = status;
    }
}
