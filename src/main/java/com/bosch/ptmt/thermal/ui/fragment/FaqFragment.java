/*
 * Shows a dialog with FAQ content as HTML in a WebView, with a close icon that dismisses it. The
 * HTML file is chosen by the locale from the app settings, or the device default when no settings
 * manager is available, and the file for a null locale is read when the localized one comes back
 * empty. The page is loaded with the asset faq folder as base URL, so its relative references
 * resolve to files packaged there.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.settings.ISettingsManager;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.util.Locale;

public class FaqFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Create a new instance of FaqFragment
     *
     * @param context The application context used to retrieve
     *                the resources from
     * @return A new instance of the fragment
     */
    public static FaqFragment newInstance(Context context) {
        return new FaqFragment();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_dialog_faq, container);
        // Asks for a window with no title; the request is made here, before the dialog installs
        // this view as its content.
        getDialog().getWindow().requestFeature(STYLE_NO_TITLE);

        ImageView imageView = (ImageView) view.findViewById(R.id.icon_close);
        imageView.setOnClickListener(this);

        WebView simpleWebView = (WebView) view.findViewById(R.id.web_view);
        simpleWebView.setBackgroundColor(getResources().getColor(R.color.transparent));
        simpleWebView.getSettings().setJavaScriptEnabled(true);
        // The WebView draws in software, and its background is transparent, so the dialog's own
        // transparent background shows through.
        simpleWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        Locale locale = Locale.getDefault();
        ISettingsManager manager = ThermalApp.getSettingsManager(getActivity());
        if (manager != null) {
            locale = manager.getAppSettings().getLocale();
        }


        String html = FileUtils.readFAQFile("faq/" + FileUtils.getFAQFilename(locale), getActivity());
        // An empty result for the localized file triggers a second read of the file chosen for a
        // null locale.
        if (html.isEmpty()) {
            html = FileUtils.readFAQFile("faq/" + FileUtils.getFAQFilename(null), getActivity());
        }

        simpleWebView.loadDataWithBaseURL(
                "file:///android_asset/faq/",
                html, null, "UTF-8",
                null);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));


        return view;
    }

}
