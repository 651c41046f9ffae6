/*
 * Shows the privacy agreement in a WebView and, when not opened from settings, offers an agree
 * button that records consent in Session before closing. onCreate applies the DeviceUtils locale
 * to the base resources before inflating the layout and locks phones to portrait. It then sets the
 * visibility of the agree bar and the down arrow from the "open" extra. The page comes from a
 * string-resource URL when the device reports an internet connection, otherwise from a localized
 * asset read by readFile with a fallback to the default file name.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.ui.view.FloatingButton;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Display Privacy Agreement
 */

public class ThermalPrivacyActivity extends AppCompatActivity {

    int height; // device display height

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locale locale = DeviceUtils.getLocal(ThermalPrivacyActivity.this);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        setContentView(R.layout.activity_thermal_privacy);
        //Get device display height
        height = DeviceUtils.getDeviceDisplayHeight(ThermalPrivacyActivity.this);
        boolean isTablet = DeviceUtils.isTablet(this);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        Button agreeButton = (Button) findViewById(R.id.btn_agree);
        TextView cancelButton = (TextView) findViewById(R.id.txt_cancel);
        FloatingButton downArrow = (FloatingButton) findViewById(R.id.downArrow);
        LinearLayout agreeLayout = (LinearLayout) findViewById(R.id.layout_agree);
        WebView webView = (WebView) findViewById(R.id.webView);
        TextView agreementInfo = (TextView) findViewById(R.id.agreement_info);
        Bundle extras = getIntent().getExtras();
        // getExtras must be non-null here. getBoolean yields false when the "open" key is absent,
        // so such a launch is treated as not coming from settings.
        Boolean fromSettings = extras.getBoolean("open");

        /**
         * Agree button event, store response as Agreed Yes
         */

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the checkbox status and the agree status are stored as true before the
                // screen closes, so one tap records both.
                Session.getSession().setEULACheckBoxStatus(ThermalPrivacyActivity.this, true);
                Session.getSession().setAgreeEULAStatus(ThermalPrivacyActivity.this, true);
                finish();
            }
        });

        /**
         * Cancel button event
         */
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

        webView.setBackgroundColor(Color.WHITE);
        // The visibility calls below settle to two outcomes. Opened from settings: the agree bar
        // and the down arrow are hidden. Otherwise: the down arrow is hidden, the agree bar is
        // shown and the acceptance message is set, whatever getPrivacyAgreeStatus returns.
        agreeLayout.setVisibility(View.GONE);
        webView.getSettings().setJavaScriptEnabled(true);
        if(fromSettings)
        {
            agreeLayout.setVisibility(View.GONE);
            downArrow.setVisibility(View.GONE);
        }


        // The local copy is read even when the online page will be loaded; an empty result falls
        // back to the file name built with a null locale.
        String pageString = readFile("privacy/mt1/" + FileUtils.getFilename(locale, "privacy"));
        if (pageString.isEmpty()) {
            pageString = readFile("privacy/mt1/" + FileUtils.getFilename(null, "privacy"));
        }
        agreeLayout.setVisibility(View.GONE);
        if (Session.getSession().getPrivacyAgreeStatus(this) && !fromSettings) {
            agreeLayout.setVisibility(View.VISIBLE);
        }

        if (!fromSettings) {
            downArrow.setVisibility(View.GONE);
            agreeLayout.setVisibility(View.VISIBLE);
            agreementInfo.setText(R.string.accept_privacy_msg);
        }


        boolean isNetworkConnected = DeviceUtils.isDeviceConnectedToInternet(ThermalPrivacyActivity.this);
        /**
         * Load data from URL if network is available else from local file
         */
        if (DeviceUtils.isDeviceConnectedToInternet(ThermalPrivacyActivity.this)) {
            webView.loadUrl(getString(R.string.url_privacy_thermal));

        } else if (!DeviceUtils.isDeviceConnectedToInternet(ThermalPrivacyActivity.this))

        {

            webView.loadDataWithBaseURL("file:///android_asset/privacy/", pageString, null, "UTF-8", null);
        }
    }

    /**
     * Read content from local file
     */

    private String readFile(String path) {
        // Lines are joined without terminators, and on IOException whatever was read so far is
        // returned, which is empty when the asset is missing.
        StringBuilder returnString = new StringBuilder();
        InputStream fIn = null;
        InputStreamReader isr = null;
        BufferedReader input = null;
        try {
            fIn = getAssets().open(path);
            isr = new InputStreamReader(fIn, "UTF-8");
            input = new BufferedReader(isr);
            String line = "";
            while ((line = input.readLine()) != null) {
                returnString.append(line);
            }
            input.close();
        } catch (IOException e) {
            return returnString.toString();
        }
        return returnString.toString();

    }

}
