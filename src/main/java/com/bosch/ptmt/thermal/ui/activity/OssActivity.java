/*
 * Shows the web page named by the oss_url string resource in a WebView with JavaScript turned on.
 * Before the layout is inflated, the app's chosen locale is applied to the base context resources.
 * Phones are locked to portrait, load errors appear as a toast, and the cancel text closes the
 * screen.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

import java.util.Locale;

public class OssActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is pushed into the resources before setContentView, so the inflated layout
        // uses strings in that locale.
        Locale newchangedLocal = null;
        newchangedLocal = DeviceUtils.getLocal(getApplicationContext());
        Configuration config = new Configuration();
        config.locale = newchangedLocal;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        setContentView(R.layout.activity_oss);

        if (!DeviceUtils.isTablet(this))
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        WebView myWebView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        final Activity activity = this;

        // The client is set before loadUrl, so that errors from the first load are reported as a
        // short toast.
        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }
        });

        // Handling the click listener.
        TextView textView = (TextView) findViewById(R.id.txt_cancel);
        textView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                OssActivity.this.finish();
            }
        });

        myWebView.loadUrl(getResources().getString(R.string.oss_url));

    }
}
