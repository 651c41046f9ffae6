/*
 * Shows a privacy page read from the app assets in a full-screen WebView. The file name is built
 * from the locale in the app settings, or from the device default when there is no settings
 * manager. When that file gives no text, the file name built for a null locale is used instead.
 * The close icon in the action bar finishes the activity.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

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

public class PrivacyActivity extends AbstractBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (!DeviceUtils.isTablet(this))
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The WebView created in code becomes the whole content view, with a transparent
        // background.
        WebView webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setBackgroundColor(getResources().getColor(R.color.transparent));

        String privacyData = null;

        Locale localeName = Locale.getDefault();

        ISettingsManager settingsManager = ThermalApp.getSettingsManager(this);

        if (null != settingsManager) {
            localeName = settingsManager
                                    .getAppSettings()
                                    .getLocale();
        }
        privacyData = readFile("privacy/mt1/" + FileUtils.getFilename(localeName, "privacy"));

        // readFile returns an empty string when the asset cannot be opened, so an empty result
        // switches to the fallback file.
        if(privacyData.isEmpty()){
            privacyData = readFile("privacy/mt1/" + FileUtils.getFilename(null, "privacy"));
        }

        // The base URL makes relative links in the page resolve inside the privacy asset folder;
        // with a null MIME type, WebView treats the data as text/html.
        webview.loadDataWithBaseURL("file:///android_asset/privacy/", privacyData, null, "UTF-8", null);

        setContentView(webview);

        setupActionBar(true, ConstantsUtils.DEFAULT_HEADER);

    }
    @Override
    public void onActionBarItemClick(View v) {
        switch(v.getId()) {
            case R.id.icon_nav_close:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Joins the asset's lines with their line breaks removed. If an IOException occurs, it is
     * logged, and whatever had been read up to that point is returned.
     */
    private String readFile(String asset) {
        StringBuilder buf=new StringBuilder();
        InputStream in;
        BufferedReader reader;
        String str;
        try {
            in=getAssets().open(asset);
            reader=new BufferedReader(new InputStreamReader(in, "UTF-8"));
            while ((str=reader.readLine()) != null) {
                buf.append(str);
            }
            reader.close();
        }
        catch (IOException e) {
            Log.e("AbstractBaseActivity", "IOException ", e);
        }
        return buf.toString();
    }
}
