/*
 * Shared dialog shell whose subclasses supply a content layout id and title through the arguments
 * bundle. onCreateView inflates either the settings or the plain frame once, fills in the title,
 * optionally switches to the export settings header and places the content layout into the
 * dialog_content frame. The view is kept in a field and handed back on every later call, and the
 * subclass hook onCreated runs each time. Cancel and dismiss both pass through this class so the
 * registered listeners see them.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.File;

/**
 * Base class for all dialog fragments.
 */
public abstract class AbstractDialogFragment extends DialogFragment implements DialogInterface {

    /**
     * Argument key for the layout resource id of the content view; 0 or absent means no content is
     * inflated.
     */
    static final String KEY_CONTENT = "content";
    private static final String KEY_TITLE = "title";
    /**
     * The content view inflated for this dialog, or null when it has no content layout.
     */
    private View mContent;
    private FrameLayout contentContainer;
    private View dialog;
    private OnCancelListener onCancelListener;
    private OnDismissListener onDismissListener;
    /**
     * Chooses the settings layout over the plain one; only read before the first inflation, so it
     * must be set before the dialog is shown.
     */
    private boolean isSettingsScreen = false;
    /**
     * When true, onCreateView hides the title and shows the export settings header with its back
     * button.
     */
    boolean isExportSettingsScreen = false;
    /**
     * Cached export settings, loaded lazily by getExportSettings.
     */
    private ExportSettings expSettings;
    boolean isExportSettingsScreen() {
        return isExportSettingsScreen;
    }

    /**
     * @param isExportSettingsScreen Whether the dialog shows the export settings screen.
     */
    public void setExportSettingsScreen(boolean isExportSettingsScreen) {
        this.isExportSettingsScreen = isExportSettingsScreen;
    }

    @Override
    public void cancel() {
        // Cancelling goes through dismiss, so the dismiss listener fires but onCancel and the
        // cancel listener are not reached by this path.
        dismiss();
    }

    @Override
    public void dismiss() {
        if (onDismissListener != null) {
            // The listener is told before super.dismiss() runs, while getDialog() still returns
            // the dialog.
            onDismissListener.onDismiss(getDialog());
        }
        super.dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Because onCreateView hands back the same view it kept from an earlier call, that view
        // can still be attached to an old parent; Android refuses to add a view that already has a
        // parent when the dialog sets its content, so it is detached first.
        if (getView().getParent() != null) {
            ((ViewGroup) getView().getParent()).removeView(getView());
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Event generated when this dialog is cancelled.
     * If a {@link OnCancelListener} is set, the callback is taken.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (onCancelListener != null) {
            // The listener receives this fragment as the DialogInterface, not the platform dialog
            // passed in.
            onCancelListener.onCancel(this);
        }
        super.onCancel(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation, title and content setup happen only once per fragment instance; later calls
        // reuse the stored view.
        if (dialog == null) {
            if (isSettingsScreen) {
                dialog = inflater.inflate(R.layout.fragment_dialog_settings_base, container);
            } else {
                dialog = inflater.inflate(R.layout.fragment_dialog, container);
            }

            // Falls back to "Enter Name" when no title argument was given; getArguments() must be
            // non-null.
            String title = getArguments().getString(KEY_TITLE, "Enter Name");
            int content = getArguments().getInt(KEY_CONTENT);

            // Window features must be requested before content is added to the window, so this
            // runs before the view is returned.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title_text);
            final LinearLayout exportDialogSettingslayout = (LinearLayout) dialog.findViewById(R.id.export_settings_dialog_layout);

            if (dialogTitle != null) {
                dialogTitle.setText(title);
            }
            if (isExportSettingsScreen()) {
                dialogTitle.setVisibility(View.GONE);
                exportDialogSettingslayout.setVisibility(View.VISIBLE);
                // Any cached logo image in the app data directory is deleted each time the export
                // screen is built.
                File cacheLogo = new File(FileUtils.getDataDir(getActivity()).toString(), "cache-logo.jpeg");
                final ExportSettings settings = getExportSettings();
                BitmapUtils.deleteImageFiles(cacheLogo);
                TextView btnExport = (TextView) exportDialogSettingslayout.findViewById(R.id.btn_back_export_settings_fragment);
                btnExport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The back button turns local export settings off, persists them, closes
                        // this dialog and opens a new settings dialog showing the general screen
                        // instead of the export screen.
                        settings.setLocalExportSettings(false);
                        settings.store();
                        dismiss();
                        SettingsDialogFragment addFragment = SettingsDialogFragment
                                .newInstance(getActivity());
                        String tag = SettingsDialogFragment.class.getName();
                        addFragment.setExportSettingsScreen(false);
                        addFragment.show(getFragmentManager(), tag);
                    }
                });

            }
            // A ColorDrawable with color 0 is fully transparent, so only the inflated layout's own
            // background is drawn.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

            LayoutInflater mContentInflater = LayoutInflater.from(getActivity());

            // A content id of 0 skips inflation, leaving mContent null and the content frame
            // empty.
            if (content != 0) {
                mContent = mContentInflater.inflate(content, null);
            }

            if (mContent != null) {
                contentContainer = (FrameLayout) dialog.findViewById(R.id.dialog_content);
                // Adding only when the frame is empty prevents the same content being attached
                // twice.
                if (contentContainer != null && contentContainer.getChildCount() == 0) {
                    contentContainer.addView(mContent);
                }
            }
        }
        // Called on every onCreateView, including when the stored view is reused, so subclass
        // setup must tolerate repeated calls.
        onCreated();
        return dialog;
    }
    private ExportSettings getExportSettings() {
        // Returns null while no activity is attached; once loaded, the same instance is kept for
        // the fragment's lifetime.
        if (expSettings == null && getActivity() != null) {
            expSettings = ThermalApp.getSettingsManager(getActivity()).getExportSettings();
        }

        return expSettings;
    }
    public void setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
    }

    /**
     * Subclass hook run at the end of each onCreateView, after the content view is in place.
     */
    abstract void onCreated();

    View findViewById(int id) {
        // Searches only the inflated content view, so ids in the title or export header are not
        // found here; contentContainer is only assigned when content exists.
        return mContent != null ? mContent.findViewById(id) : contentContainer;
    }

    void setIsSettingsScreen(boolean isSettingsScreen) {
        this.isSettingsScreen = isSettingsScreen;
    }



}
