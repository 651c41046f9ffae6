/*
 * Shows the FAQ as HTML in a full-screen WebView, picking the FAQ asset for the app's configured
 * locale, and closes when the action bar's close icon is tapped.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.settings.ISettingsManager;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.util.Locale;

public class FaqActivity extends AbstractBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(getResources().getColor(R.color.transparent));
        Locale locale = Locale.getDefault();
        ISettingsManager settingsManager = ThermalApp.getSettingsManager(this);
        // The app settings' locale overrides the device default whenever a settings manager is
        // available.
        if (settingsManager != null) {
            locale = settingsManager.getAppSettings().getLocale();
        }

        String data = FileUtils.readFAQFile("faq/" + FileUtils.getFAQFilename(locale), this);
        // An empty read of the locale-specific file triggers a second read of the name
        // getFAQFilename gives for a null locale.
        if(data.isEmpty()) {
            data = FileUtils.readFAQFile("faq/" + FileUtils.getFAQFilename(null), this);
        }
        // The asset base URL lets relative links and images in the page resolve inside the faq
        // asset folder.
        webView.loadDataWithBaseURL("file:///android_asset/faq/", data, null, "UTF-8", null);
        setContentView(webView);
        setupActionBar(true, ConstantsUtils.DEFAULT_HEADER);
    }

    @Override
    public void onActionBarItemClick(View view) {
        if (view.getId() == R.id.icon_nav_close) {
            finish();
        }
    }
}
