/*
 * Shows either the license agreement or the open-source info in a dialog with a WebView, chosen by
 * isLicensesAgreement. newInstance stores that flag in a field and in the arguments, and
 * onSaveInstanceState writes it back so it can be restored. The agreement is read from a
 * locale-specific asset file, falling back to the default file when that read returns nothing. It
 * is loaded with the eula asset folder as base URL so that relative references resolve there,
 * while the other mode loads a fixed asset page. Every click that reaches this listener dismisses
 * the dialog.
 */
package com.bosch.ptmt.thermal.ui.fragment;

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
import com.bosch.ptmt.thermal.Session;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.settings.ISettingsManager;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class LicenseInfoFragment extends DialogFragment implements View.OnClickListener {
    private boolean isLicensesAgreement;

    public static LicenseInfoFragment newInstance(Context mContext, boolean isLicensesAgreement) {
        LicenseInfoFragment frag = new LicenseInfoFragment();
        frag.isLicensesAgreement = isLicensesAgreement;
        Bundle args = new Bundle();
        // Uses the same key that onSaveInstanceState writes and onCreateView reads back on
        // recreation.
        args.putBoolean("KEY_IS_LICENSE_AGREEMENT", isLicensesAgreement);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onClick(View view) {
        // Only the close icon is registered, so every click that arrives here closes the dialog.
        switch (view.getId()) {
            default:
                this.dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_imprint,container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // When the dialog is recreated, it is dismissed unless Session's EULA popup status is
        // true, and the flag is read from the saved state instead of the field.
        if (savedInstanceState != null) {
            boolean status = Session.getSession().getEULAPopupDialogStatus(getActivity());
            if (!status) {
                dismiss();
            }
            isLicensesAgreement = savedInstanceState.getBoolean("KEY_IS_LICENSE_AGREEMENT");
        }

        TextView titleTxtView = (TextView) view.findViewById(R.id.dialog_title_text);

        if (isLicensesAgreement) {
            titleTxtView.setText(R.string.license_agreement);
        } else {
            titleTxtView.setText(R.string.oss_info);
        }

        view.findViewById(R.id.imprint_icon_close).setOnClickListener(this);

        WebView webView = (WebView) view.findViewById(R.id.web_view);
        webView.setBackgroundColor(getResources().getColor(R.color.transparent));
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The default locale is used when no settings manager is available; otherwise the locale
        // from the app settings picks the agreement file.
        Locale locale = Locale.getDefault();
        ISettingsManager settingsManager = ThermalApp.getSettingsManager(getActivity());
        if(settingsManager != null){
            locale = settingsManager.getAppSettings().getLocale();
        }
        if (isLicensesAgreement) {
            String eula = readFile("eula/" + FileUtils.getFilename(locale,"eula"));
            // An empty result means the locale's file yielded nothing, so the file name built for
            // a null locale is tried instead.
            if(eula.isEmpty()){
                eula = readFile("eula/" + FileUtils.getFilename(null,"eula"));
            }
            webView.loadDataWithBaseURL("file:///android_asset/eula/", eula, null, "UTF-8", null);
        } else {
            webView.loadUrl("file:///android_asset/App_License_Info_Android.html");
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("KEY_IS_LICENSE_AGREEMENT",isLicensesAgreement);
    }

    /**
     * Reads an asset as UTF-8 and joins the lines with no separator, because readLine drops line
     * breaks. On IOException it logs the error and returns whatever had been read so far, which
     * may be empty.
     */
    private String readFile(String filename) {
        StringBuilder buf = new StringBuilder();
        try {
            InputStream json = getActivity().getAssets().open(filename);
            BufferedReader in = new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
            in.close();
        } catch (IOException e) {
            Log.e("LicenseInfoFragment ", "IOException ", e);
        }
        return buf.toString();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
