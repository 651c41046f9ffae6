/*
 * Shows the privacy statement as a title-less dialog whose body is a WebView filled from an HTML
 * asset. onCreateView builds a localized file name under privacy/mt1, reads it through readFile,
 * and falls back to the default file when nothing was read. Tapping the close icon dismisses the
 * dialog.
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
 * Dialog showing the privacy statement.
 */
public class PrivacyFragment extends DialogFragment implements View.OnClickListener{

    /**
     * Creates a new PrivacyFragment instance.
     *
     * @return the privacy fragment
     */
    public static PrivacyFragment newInstance(final Context context) {
        return new PrivacyFragment();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final ViewGroup rootView  = (ViewGroup) inflater.inflate(R.layout.fragment_dialog_imprint, container);
        // The no-title feature must be requested before the dialog window gets its content, so it
        // is done while the view is still being created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final TextView title = (TextView) rootView.findViewById(R.id.dialog_title_text);
        title.setText(R.string.privacy_statement);
        rootView.findViewById(R.id.imprint_icon_close).setOnClickListener(this);
        final WebView view =  (WebView)rootView.findViewById(R.id.web_view);

        view.setBackgroundColor(getResources().getColor(R.color.transparent));
        view.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        String content = null;


        final Locale locale = Locale.getDefault();
        final ISettingsManager settingsManager = ThermalApp.getSettingsManager(getActivity());

        // The app settings locale is used when a settings manager exists, otherwise the device
        // locale; FileUtils turns it into the asset name.
        content = readFile("privacy/mt1/"+FileUtils.getFilename(settingsManager!=null?settingsManager.getAppSettings().getLocale():locale,"privacy") );

        final String url = "file:///android_asset/privacy/";

        // readFile returns an empty string, never null, for a missing or unreadable asset, so
        // emptiness triggers the retry with the name built for a null locale.
        if(content.isEmpty()){
            // fall back to the default file
            content = readFile("privacy/mt1/"+FileUtils.getFilename(null, "privacy"));
        }
        // The base URL points into the assets privacy folder, so relative references in the HTML
        // resolve there.
        view.loadDataWithBaseURL(url, content, null, "UTF-8", null);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return rootView ;
    }

    /**
     * Joins the lines of a UTF-8 asset without newline characters. On an IOException it logs and
     * returns what was read so far, which is empty when opening fails.
     */
    private String readFile(final String fileName){
        final StringBuilder sb = new StringBuilder();
        try {
            final InputStream in = getActivity().getAssets().open(fileName);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
        } catch (IOException e) {
           Log.e("FaqFragment ", "IOException ", e);
        }

        return sb.toString();
    }

    @Override
    public void show(final FragmentManager manager,final String tag) {
        super.show(manager, tag);
    }

}
