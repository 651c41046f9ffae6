/*
 * Status strip with one text label that shows transient messages and falls back to a stored main
 * status. Each transient message cancels any pending fallback, sets the label's text and color at
 * once, and schedules the fallback runnable 8 seconds later, so only the latest message's timer
 * takes effect. The fallback shows the main status text in the resolved blue color; setting the
 * main status posts it for display right away.
 */
package com.bosch.ptmt.thermal.ui.view;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;

public class DeviceStatusView extends FrameLayout {

    private TextView label;
    /**
     * Main status text shown by the fallback runnable; it stays null until setMainStatus runs.
     */
    private String statusMessage;
    private Runnable showCurrentStatus;

    /**
     * Resolved once in init from the color resource.
     */
    private int boschBlueColor;

    public DeviceStatusView(Context context) {
        super(context);
        init(context);
    }

    public DeviceStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DeviceStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void showMessage_MeasureReceived() {
        // Shows the measurement text in dark gray for 8 seconds before the main status returns.
        showMessageAnimated(R.string.measurement_value, R.drawable.ic_status_remote_measurement, 0xff555555);
    }

    /**
     * Shows the help text for the chosen menu mode with the same 8-second fallback as other
     * transient messages.
     */
    public void showMessage_MenuModeSelected(@IdRes int menuModeId) {
        removeCallbacks(showCurrentStatus);
        animateMessage(getActionModeForId(menuModeId), R.drawable.ic_status_remote_measurement, 0xff555555);
        postDelayed(showCurrentStatus, 8000);
    }
    /**
     * Only the label's text and color change here; the icon argument is not applied to any view.
     */
    private void animateMessage(String message, int iconId, int color) {
        label.setText(message);
        label.setTextColor(color);
    }

    /**
     * The layout must inflate into this frame before the label lookup; every message method
     * depends on label being set.
     */
    private void init(Context context) {
        boschBlueColor = ContextCompat.getColor(context, R.color.boschBlueColor);

        setBackgroundColor(0xffd4e3ee);
        setClipChildren(true);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.status_view, this);

        label = (TextView) findViewById(R.id.text_bt_status);

        showCurrentStatus = new Runnable() {
            @Override
            public void run() {
                animateMessage(statusMessage, R.drawable.ic_status_bluetooth, boschBlueColor);
            }
        };

    }

    private void setMainStatus(@StringRes int message) {
        setMainStatus(getContext().getString(message));
    }

    private void setMainStatus(String message) {
        statusMessage = message;
        // Posting queues the update on the view's message queue, so it can be called from a thread
        // other than the UI thread.
        post(showCurrentStatus);
    }

    private void showMessageAnimated(@StringRes int message, @DrawableRes int image, @ColorInt int color) {
        removeCallbacks(showCurrentStatus);
        animateMessage(getContext().getString(message), image, color);
        postDelayed(showCurrentStatus, 8000);
    }

    /**
     * Select, measure and any unknown id show the select help; create shows the add help; feedback
     * shows the notes help.
     */
    private String getActionModeForId(@IdRes int menuModeId) {
        switch (menuModeId) {
            case R.id.menu_select:
                return getResources().getString(R.string.help_thermo_select);
            case R.id.menu_create:
                return getResources().getString(R.string.help_thermo_add);
            case R.id.menu_feedback:
                return getResources().getString(R.string.help_thermo_notes);
            case R.id.menu_measure:
                return getResources().getString(R.string.help_thermo_select);
            default:
                return getResources().getString(R.string.help_thermo_select);
        }
    }
}
