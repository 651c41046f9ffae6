/*
 * Shows the imprint page from the app's assets in a WebView, choosing the file for the locale held
 * in the app settings. When that read comes back empty it falls back to the null-locale file name.
 * Phones are locked to portrait; tablets keep free rotation.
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

public class ImprintActivity extends AbstractBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!DeviceUtils.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(getResources().getColor(R.color.transparent));
        Locale locale = Locale.getDefault();
        ISettingsManager settingsManager = ThermalApp.getSettingsManager(this);
        if (settingsManager != null) {
            locale = settingsManager.getAppSettings().getLocale();
        }
        // The asset path is the imprint folder plus the name FileUtils derives from the locale and
        // the base name imprint.
        String data = readFile("imprint/" + FileUtils.getFilename(locale, "imprint"));
        if(data.isEmpty()) {
            data = readFile("imprint/" + FileUtils.getFilename(null, "imprint"));
        }
        webView.loadDataWithBaseURL("file:///android_asset/imprint/", data, null, "UTF-8", null);
        setContentView(webView);
        setupActionBar(true, ConstantsUtils.DEFAULT_HEADER);
    }

    @Override
    public void onActionBarItemClick(View view) {
        if (view.getId() == R.id.icon_nav_close) {
            finish();
        }
    }

    /**
     * Reads a UTF-8 asset line by line and joins the lines with no separator, so line breaks are
     * dropped. An IOException, for instance from a missing asset, is logged, and whatever was read
     * so far is returned; that is empty if opening failed.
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
            Log.e(AbstractBaseActivity.class.getSimpleName(), "IOException ", e);
        }
        return buf.toString();
    }
}
