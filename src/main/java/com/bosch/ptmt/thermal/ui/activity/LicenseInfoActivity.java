/*
 * Shows either the localized EULA or a fixed license information page in a full-screen WebView,
 * chosen by the IS_LICENSE_AGREEMENT boolean extra. Load errors appear as a short toast with the
 * WebView's error description. Phones are locked to portrait, and the action bar close icon
 * finishes the activity.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.settings.ISettingsManager;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class LicenseInfoActivity extends AbstractBaseActivity {
    public static final String IS_LICENSE_AGREEMENT = "com.bosch.ptmt.thermal.ui.activity.IS_LICENSE_AGREEMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!DeviceUtils.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links are loaded inside this WebView instead of being handed
        // to another app; errors are only reported, never retried.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(LicenseInfoActivity.this,description,Toast.LENGTH_SHORT).show();
            }
        });
        webView.setBackgroundColor(getResources().getColor(R.color.transparent));
        Locale locale = Locale.getDefault();
        ISettingsManager settingsManager = ThermalApp.getSettingsManager(this);
        if (settingsManager != null) {
            locale = settingsManager.getAppSettings().getLocale();
        }

        // getExtras() must be non-null here. The EULA branch reads the locale-specific file and
        // falls back to the null-locale name when that comes back empty.
        if(getIntent().getExtras().getBoolean(IS_LICENSE_AGREEMENT)) {
            String data = readFile("eula/" + FileUtils.getFilename(locale, "eula"));
            if(data.isEmpty()) {
                data = readFile("eula/" + FileUtils.getFilename(null, "eula"));
            }
            webView.loadDataWithBaseURL("file:///android_asset/eula/", data, null, "UTF-8", null);
        } else {
            // The license info page is a single fixed asset with no locale variant.
            webView.loadUrl("file:///android_asset/App_License_Info_Android.html");
        }
        setContentView(webView);
        setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
    }


    /**
     * Concatenates the asset's lines without separators, logs an IOException and returns whatever
     * was read, which is empty if the asset could not be opened.
     */
    private String readFile(String path)
    {
        StringBuilder buf=new StringBuilder();
        try {
            InputStream json = getAssets().open(path);
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;
            while ((str=in.readLine()) != null) {
                buf.append(str);
            }
            in.close();
        } catch (IOException e) {
            Log.e("LicenseInfoFragment ", "IOException ", e);
        }
        return buf.toString();
    }

    @Override
    public void onActionBarItemClick(View view) {
        if (view.getId() == R.id.icon_nav_close) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action; any other item goes to the superclass.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the options menu stays empty.
        return true;
    }
}
