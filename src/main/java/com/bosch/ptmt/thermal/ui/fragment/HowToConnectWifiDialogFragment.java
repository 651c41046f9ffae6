package com.bosch.ptmt.thermal.ui.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;

/**
 * A dialog with two pages of Wi-Fi connection help, showing one of two layouts at a time. It fills
 * in the title, a step path built from several string resources joined by " > ", and a label and
 * password line. Next and previous swap which of the two layouts is visible, and both cancel
 * buttons dismiss. The settings button calls the optional WifiSettingsChangedListener before
 * dismissing, so the caller must set the listener before that button is pressed for the call to
 * happen.
 */
public class HowToConnectWifiDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * The second page; it starts hidden or shown as the layout defines and is toggled only by
     * onClick.
     */
    private LinearLayout nextLyt;
    private LinearLayout previousLyt;
    /**
     * Optional; when it is null, the settings button only dismisses the dialog.
     */
    private WifiSettingsChangedListener wifiSettingsChangedListener;


    /**
     * Sets the interface
     */
    public void setWifiSettingsChangedListener(WifiSettingsChangedListener wifiSettingsChangedListener) {
        this.wifiSettingsChangedListener = wifiSettingsChangedListener;
    }

    /**
     * The context is not used, and the arguments bundle stays empty.
     */
    public static HowToConnectWifiDialogFragment newInstance(Context context) {
        final HowToConnectWifiDialogFragment fragment = new HowToConnectWifiDialogFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Indicate use of custom design for the layout
        getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_dialog_how_to_connect_wifi, container);

        String title = this.getString(R.string.import_help_info);
        TextView title_TextView = (TextView) view.findViewById(R.id.dialog_title_text_wifi);
        title_TextView.setText(title);

        // Joins five localized steps into one path, such as "Menu > Settings > Wi-Fi > …", and the
        // text is shown on the second step line.
        String connectWiFi = this.getString(R.string.open_menu) + " > " +
                this.getString(R.string.settings) + " > " +
                this.getString(R.string.wifi) + " > " +
                this.getString(R.string.turn_on_wifi) + " > " +
                this.getString(R.string.password_appears);
        TextView connectWiFi_TextView = (TextView) view.findViewById(R.id.stepTwoText);
        connectWiFi_TextView.setText(connectWiFi);

        // The label and the password resource are joined with a colon and no space.
        String getID = this.getString(R.string.password_gtc) + ":" + this.getString(R.string.password);
        TextView getID_TextView = (TextView) view.findViewById(R.id.txt_password);
        getID_TextView.setText(getID);

        Button cancelBtnConnectWifi = (Button) view.findViewById(R.id.cancel_wifi_connect);
        cancelBtnConnectWifi.setOnClickListener(this);

        Button nextBtnConnectWifi = (Button) view.findViewById(R.id.next_wifi);
        nextBtnConnectWifi.setOnClickListener(this);

        Button cancelBtnConnect = (Button) view.findViewById(R.id.btn_cancel);
        cancelBtnConnect.setOnClickListener(this);

        Button previousBtnConnect = (Button) view.findViewById(R.id.btn_previous);
        previousBtnConnect.setOnClickListener(this);

        Button wifiSettingsBtn = (Button) view.findViewById(R.id.btn_settings_wifi);
        wifiSettingsBtn.setOnClickListener(this);

        nextLyt = (LinearLayout) view.findViewById(R.id.ll_Connect_part2);
        previousLyt = (LinearLayout) view.findViewById(R.id.ll_Connect);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return view;
    }

    @Override
    public void onClick(View v) {
        // Next and previous each set both layouts, so exactly one page is visible after either
        // press, whatever the previous state was.
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_previous:
                nextLyt.setVisibility(View.GONE);
                previousLyt.setVisibility(View.VISIBLE);
                break;
            case R.id.next_wifi:
                previousLyt.setVisibility(View.GONE);
                nextLyt.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_settings_wifi:
                // The listener is called before dismiss, while the fragment is still attached.
                if (wifiSettingsChangedListener != null) {
                    wifiSettingsChangedListener.wifiSettings();

                }
                dismiss();
                break;
            case R.id.cancel_wifi_connect:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Notified when the user chooses to open the Wi-Fi settings
     */
    public interface WifiSettingsChangedListener {
        void wifiSettings();
    }
}
