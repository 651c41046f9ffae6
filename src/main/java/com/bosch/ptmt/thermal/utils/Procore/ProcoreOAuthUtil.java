/*
 * Turns the stored token and expiry into one of three state strings. A missing token or a zero
 * expiry gives the login state. An expiry still in the future gives the authenticated state.
 * Anything else gives the refresh state.
 */
package com.bosch.ptmt.thermal.utils.Procore;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class ProcoreOAuthUtil {
    public static String getPrcoreAuthenticationState(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences("procore_authtoken",Context.MODE_PRIVATE);
        String accessToken = sharedPreferences.getString("accessToken", null);
        // Expiry is read as epoch milliseconds, and 0 doubles as "not stored".
        long expireAt = sharedPreferences.getLong("expires", 0);
        if(accessToken == null || expireAt==0){
            return "procore_auth_login";
        }
        else if(!isBearerTokenExpired(expireAt)){
            return "procore_auth_authenticated";
        }
        return "procore_auth_refresh_token";
    }
    /**
     * Compares against the current time in milliseconds; an expiry equal to now already counts as
     * expired, e.g. expireAt == now returns true.
     */
    public static boolean isBearerTokenExpired(Long expireAt) {
        Calendar calendar = Calendar.getInstance();
        if (expireAt <= calendar.getTimeInMillis()) {
            System.out.println("Access token has expired");
            return true;
        } else {
            return false;
        }
    }
}
