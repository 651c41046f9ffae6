/*
 * Shows the end-user license agreement from assets in a WebView, after switching the base
 * context's resources to the locale from DeviceUtils. Opened with the extra open set to true, the
 * screen is read-only. Otherwise an agree button records both privacy flags in the Session and
 * closes, while the cross closes without recording anything.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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

public class LegalDocumentsActivity extends AppCompatActivity {

    int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Locale locale = DeviceUtils.getLocal(this);
        // Applied before setContentView so that strings inflated from the layout already use this
        // locale; the same locale also picks the EULA file below.
        Configuration configuration = new Configuration();
        configuration.locale = locale;

        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
        setContentView(R.layout.activity_legal_documents);
        WebView webView = (WebView) findViewById(R.id.webView);
        Button btn_agree = (Button) findViewById(R.id.btn_agree);
        TextView settingsTitle = (TextView) findViewById(R.id.settingsTitle);
        TextView txt_agree_info = (TextView) findViewById(R.id.agreement_info);
        LinearLayout layout_agree = (LinearLayout) findViewById(R.id.layout_agree);
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        View web_view_footer = findViewById(R.id.web_view_footer);
        FloatingButton downArrow = (FloatingButton) findViewById(R.id.downArrow);
        TextView txt_cross = (TextView) findViewById(R.id.txt_cancel);
        btn_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Session.getSession().setPrivacyCheckBoxStatus(LegalDocumentsActivity.this, true);
                Session.getSession().setPrivacyAgreeStatus(LegalDocumentsActivity.this, true);
                finish();
            }
        });
        height = DeviceUtils.getDeviceDisplayHeight(this);
        txt_cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();
        // Bundle.getBoolean yields false when the key is absent, so a launch without this extra
        // behaves like the agreement flow.
        Boolean fromSettings = extras.getBoolean("open");
        webView.setBackgroundColor(Color.WHITE);
        if(fromSettings){
            layout_agree.setVisibility(View.GONE);
            downArrow.setVisibility(View.GONE);
            web_view_footer.setVisibility(View.GONE);
        }
        String data = readFile("eula/" + FileUtils.getFilename(locale, "eula"));
        // Falls back to the null-locale EULA file name when the locale-specific asset reads as
        // empty.
        if(data.isEmpty()) {
            data = readFile("eula/" + FileUtils.getFilename(null, "eula"));
        }
        // The visibility steps work out as follows. From settings, the agree layout, arrow and
        // footer stay hidden. Otherwise the agree layout always ends visible and the arrow hidden,
        // whatever getAgreeEULAStatus returns.
        layout_agree.setVisibility(View.GONE);
        if(Session.getSession().getAgreeEULAStatus(this) && !fromSettings){
            layout_agree.setVisibility(View.VISIBLE);
        }
        if(!fromSettings){
            downArrow.setVisibility(View.GONE);
            layout_agree.setVisibility(View.VISIBLE);
        }

        DeviceUtils.isDeviceConnectedToInternet(this);
        // The base URL points at the eula asset folder so relative references in the HTML resolve
        // there; a null MIME type makes WebView treat the data as HTML.
        webView.loadDataWithBaseURL("file:///android_asset/eula/", data, null, "UTF-8", null);


    }
    /**
     * Concatenates the asset's UTF-8 lines without breaks. An IOException is logged, and an empty
     * or partial result is returned, which sends the caller to the fallback file name.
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
}
