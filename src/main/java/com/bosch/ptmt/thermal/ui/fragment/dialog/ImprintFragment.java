/*
 * Shows the imprint as HTML in a WebView, picking an asset file by the app locale and falling back
 * to the file chosen with no locale when the localized one yields no text. The close icon
 * dismisses the dialog.
 */
package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.settings.ISettingsManager;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * This class is to show the imprint loaded from the app assets.
 */
public class ImprintFragment extends DialogFragment implements View.OnClickListener{

	public ImprintFragment() {
		super();
	}

	public static ImprintFragment newInstance(Context context){
		return new ImprintFragment();
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {

		View imprint = inflater.inflate(R.layout.fragment_dialog_imprint, container);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		TextView headerTitle = imprint.findViewById(R.id.dialog_title_text);
		headerTitle.setText(R.string.imprint);

		View crossRadial = imprint.findViewById(R.id.imprint_icon_close);
		crossRadial.setOnClickListener(this);
		WebView webView = (WebView) imprint.findViewById(R.id.web_view);

		webView.setBackgroundColor(getResources().getColor(R.color.transparent));
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// Uses the locale from the app settings when a settings manager is available, and the
		// device default otherwise.
		Locale locale = Locale.getDefault();
		ISettingsManager settingsManager = ThermalApp.getSettingsManager(getActivity());
		if(settingsManager != null) {
			locale = settingsManager.getAppSettings().getLocale();
		}

		final String pathIndependent = "imprint/"
				+ FileUtils.getFilename(locale, "imprint");
		String content = readFile(pathIndependent);
		// readFile returns an empty string both when the asset cannot be opened and when it is
		// empty, so either case triggers the fallback.
		if(content.isEmpty()) {
			// Fall back to the default imprint file
			content = readFile("imprint/"
					+ FileUtils.getFilename(null, "imprint"));
		}

		// With a null MIME type the WebView treats the content as text/html, and the base URL lets
		// relative links and images resolve inside the assets imprint folder.
		webView.loadDataWithBaseURL("file:///android_asset/imprint/", content,null,"UTF-8", null);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return imprint;
	}

	/**
	 * Reads a UTF-8 asset line by line and joins the lines without separators; on an IOException
	 * it logs and returns whatever text was read so far, which may be empty.
	 */
	private String readFile(String path){
		final StringBuilder text = new StringBuilder();
		try {
			final InputStream is = getActivity().getAssets().open(path);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line);
			}
			reader.close();
		} catch (final IOException e) {
			Log.e("FaqFragment ", "IOException ", e);
		}

		return text.toString();
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
	}
}
