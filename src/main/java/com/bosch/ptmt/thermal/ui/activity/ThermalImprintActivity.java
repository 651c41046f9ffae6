/*
 * Shows the localized imprint page from the app's bundled assets in a WebView, with a cancel label
 * that closes the screen. onCreate first applies the locale chosen by DeviceUtils to the base
 * context's resources, then inflates the layout, locks phones to portrait, reads the
 * locale-specific asset through readFile and falls back to the default file name when that read
 * comes back empty.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Display Imprint
 */

public class ThermalImprintActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView so that the strings in the inflated layout
        // resolve in that locale.
        Locale locale = DeviceUtils.getLocal(ThermalImprintActivity.this);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
        setContentView(R.layout.activity_thermal_imprint);
        boolean isTablet = DeviceUtils.isTablet(this);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        WebView web = (WebView) findViewById(R.id.webView);
        web.getSettings().setJavaScriptEnabled(true);
        TextView button_cancel = (TextView) findViewById(R.id.txt_cancel);

        /**
         * Cancel button event
         */
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // readFile returns an empty string when the asset cannot be opened. An existing but empty
        // file also counts as empty and triggers the fallback to the file name built with a null
        // locale.
        String pageString = readFile("imprint/" + FileUtils.getFilename(locale, "imprint"));
        if (pageString.isEmpty()) {
            pageString = readFile("imprint/" + FileUtils.getFilename(null, "imprint"));
        }
        // The asset folder is the base URL, so relative links and images in the page resolve
        // inside imprint/. The null MIME type makes WebView treat the data as text/html, and UTF-8
        // matches how readFile decoded it.
        web.loadDataWithBaseURL("file:///android_asset/imprint/", pageString, null, "UTF-8", null);
    }

    /**
     * Read content from file
     */
    private String readFile(String path) {
        // Lines are appended without their line terminators, so the returned text is the file
        // joined into one line.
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
            // On any IOException the method returns what was read so far: empty if open failed, a
            // partial page if reading failed midway.
            return returnString.toString();
        }
        return returnString.toString();

    }
}
