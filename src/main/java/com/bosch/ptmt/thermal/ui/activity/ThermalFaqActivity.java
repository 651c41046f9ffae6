/*
 * Shows the FAQ HTML from app assets in a WebView, in the device locale. When the localised file
 * reads as empty, it falls back to the default file. Every link tap opens one fixed external page
 * instead of the tapped URL, and the cancel text closes the screen.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.util.Locale;

public class ThermalFaqActivity extends AppCompatActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


			// The device locale is applied to the resources before setContentView, so layout
			// strings use it.
			final Locale locale = DeviceUtils.getLocal(this);

			final Configuration config = new Configuration();
			config.locale = locale;

			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());




		setContentView(R.layout.activity_thermal_faq);

		WebView webView = (WebView) findViewById(R.id.webView);
		TextView btnCancel = (TextView)findViewById(R.id.txt_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		String folderPath = "faq/";
		String fileName = FileUtils.getFAQFilename(locale);
		String file = FileUtils.readFAQFile(folderPath+fileName,this);
		if (file.isEmpty()){
			// A null locale asks FileUtils for the default FAQ file name.
			fileName = FileUtils.getFAQFilename(null);
			file = FileUtils.readFAQFile(folderPath+fileName,this);
		}
		// As the base URL, it lets relative references in the HTML resolve inside the assets "faq"
		// folder.
		folderPath = "file:///android_asset/"+folderPath;

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/gtc")));
				return true;
			}

		});
		// A null MIME type makes the WebView treat the content as HTML.
		webView.loadDataWithBaseURL(folderPath, file, null, "UTF-8", null);

	}


}
