/*
 * Manages a plan's background draft image: importing it from the gallery, deleting it, toggling a
 * move mode and tuning its opacity with a slider. The popup does not apply changes itself; it
 * reports them through OnDraftImageListener as image, activation and visibility events. It keeps
 * its buttons, its slider and its activate and draftAlpha state consistent with the current
 * PlanModel. setPlan must be called before the click and slider handlers, which dereference plan.
 * Importing locks the screen orientation until close or delete restores sensor rotation, and the
 * gallery result arrives through importFileFromContentUri.
 */
package com.bosch.ptmt.thermal.ui.popup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.ui.activity.AbstractBaseActivity;
import com.bosch.ptmt.thermal.ui.view.PlanBaseView;
import com.bosch.ptmt.thermal.utils.FileNameUtil;
import com.bosch.ptmt.thermal.utils.Range;

import java.util.HashMap;
import java.util.Map;

public class PlanDraftPopup extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, AbstractBaseActivity.ImageImporter {
    private View buttonImport;
    private View buttonMove;
    private View iconClose;
    private View iconDelete;
    private boolean activate;
    private OnDraftImageListener listener;
    private PlanModel plan;
    private PlanBaseView planView;
    private SeekBar draftSlider;
    private TextView titleView;
    private float draftAlpha;
    private LinearLayout frameLayoutMain;
    private View buttonSave;

    /**
     * Maps alpha to slider progress with an offset of 95: alpha 0.8 gives round(95 + 80) = 175,
     * and alpha from -1 to 1 spans progress -5 to 195.
     */
    private static int alphaToValue(float alpha) {
        return Math.round(95 + alpha * 100);
    }

    /**
     * Inverse of alphaToValue: progress 175 gives (175 - 95) / 100 = 0.8.
     */
    private static float valueToAlpha(int progress) {
        return (progress - 95) / 100f;
    }

    public int getCenterX() {
        return 100;
    }


    public void setOrientation(int orientation) {
        frameLayoutMain.setOrientation(orientation);
    }

    public PlanDraftPopup(Context context) {
        super(context);
        init(context);
    }

    public PlanDraftPopup(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public PlanDraftPopup(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context);
    }

    private float getDraftVisibility() {
        return draftAlpha;
    }

    /**
     * Gallery result from requestImageFromGallery; the Uri extracted by FileNameUtil goes through
     * the same reset-and-notify path as any new image.
     */
    @Override
    public void importFileFromContentUri(Intent data) {
        setDraftImage(FileNameUtil.getUri(data));
    }

    @Override
    public void importFileFromPath(Uri path) {
    }

    /**
     * Besides redrawing itself, this refreshes the linked plan view and shows the current plan's
     * name in the title.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if (planView != null) {
            planView.invalidate();
        }
        if (plan != null)
            titleView.setText(plan.getName());
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View view) {
        // Close hides the popup and leaves move mode, then lifts the orientation lock set by
        // importImage.
        if (view == iconClose) {
            showPopup(false, false);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else if (view == buttonImport) {
            importImage();
        } else if (view == iconDelete) {
            setActivate(false);
            setDraftImage((Uri) null);
            plan.setModified(true);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else if (view == buttonMove) {
            setActivate(true);
            plan.setModified(true);
        } else if (view == buttonSave) {
            setActivate(false);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic changes from setDraftVisibility arrive with fromUser false and are ignored,
        // so the listener is not told twice and loading a plan does not mark it modified.
        if (!fromUser)
            return;
        float newAlpha = valueToAlpha(progress);
        if (newAlpha != draftAlpha) {
            draftAlpha = newAlpha;
            onDraftVisibilityChanged(newAlpha);
            plan.setModified(true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * This is a no-op when the state is unchanged, so the listener only hears real transitions;
     * the move and save buttons swap so that only one is shown.
     */
    private void setActivate(boolean activate) {
        if (activate == this.activate)
            return;

        this.activate = activate;
        if (activate) {
            buttonMove.setVisibility(View.GONE);
            buttonSave.setVisibility(View.VISIBLE);
        } else {
            buttonMove.setVisibility(View.VISIBLE);
            buttonSave.setVisibility(View.GONE);
        }
        onDraftActivationChanged(activate);
    }

    /**
     * Every new image, or null, restarts at the default visibility of 0.8 before the listener
     * receives the image with that alpha. The controls then follow the plan, or fall back to the
     * no-image state when the image is null.
     */
    public void setDraftImage(Uri image) {
        setDraftVisibility(_DefaultVisibility);
        onDraftImageChanged(image, getDraftVisibility());
        setDraftImage(image != null ? plan : null);
    }

    private static float _DefaultVisibility = 0.8f;

    private void setDraftVisibility(float alpha) {
        // Alpha passes through Range.clamp with bounds -1 and 1; the slider and the listener are
        // updated only when the result differs from draftAlpha.
        float newAlpha = Range.clamp(alpha, -1f, 1f);
        if (newAlpha != draftAlpha) {
            draftAlpha = newAlpha;
            draftSlider.setProgress(alphaToValue(newAlpha));
            onDraftVisibilityChanged(newAlpha);
        }
    }

    public void setOnDraftImageListener(OnDraftImageListener listener) {
        this.listener = listener;
    }

    /**
     * Only a different plan refreshes the controls and loads its stored draft visibility into the
     * slider; plan must not be null here because it is dereferenced.
     */
    public void setPlan(PlanModel plan) {
        if (plan != this.plan) {
            this.plan = plan;
            setDraftImage(plan);
            setDraftVisibility(plan.getDraftVisibility());
        }
    }

    public void showPopup(boolean visible, boolean activate) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
        setActivate(activate);
    }

    private AbstractBaseActivity getActivity() {
        Context context = getContext();
        if (context instanceof AbstractBaseActivity)
            return (AbstractBaseActivity) context;

        return null;
    }

    /**
     * Pins the orientation to the current landscape or portrait sensor mode so the screen keeps
     * its layout while the gallery is open. This popup is passed as the ImageImporter that
     * receives the result.
     */
    private void importImage() {
        AbstractBaseActivity activity = getActivity();
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            }
            activity.requestImageFromGallery(this);
        }
    }

    private void init(Context context) {
        // Until a plan with a draft image is set, the delete, move and save buttons are hidden,
        // and the slider is disabled and dimmed to 0.6 alpha.
        View.inflate(context, R.layout.popup_plan_draft, this);
        titleView = (TextView) findViewById(R.id.title);
        frameLayoutMain = (LinearLayout) findViewById(R.id.popup_plan_draft_frame);

        iconClose = findViewById(R.id.icon_close);
        iconClose.setOnClickListener(this);

        iconDelete = findViewById(R.id.icon_delete);
        iconDelete.setVisibility(View.GONE);
        iconDelete.setOnClickListener(this);

        buttonImport = findViewById(R.id.button_import_background);
        buttonImport.setOnClickListener(this);

        buttonMove = findViewById(R.id.button_move_background);
        buttonMove.setVisibility(View.GONE);
        buttonMove.setOnClickListener(this);

        buttonSave = findViewById(R.id.button_save);
        buttonSave.setVisibility(View.GONE);
        buttonSave.setOnClickListener(this);

        draftSlider = (SeekBar) findViewById(R.id.draftSlider);
        draftSlider.setOnSeekBarChangeListener(this);
        draftSlider.setEnabled(false);
        draftSlider.setAlpha(0.6f);
    }

    public boolean isActivate() {
        return activate;
    }

    private void onDraftActivationChanged(boolean activate) {
        if (listener != null) {
            listener.onDraftActivationChanged(activate);
        }
    }

    private void onDraftImageChanged(Uri image, float draftVisibility) {
        if (listener != null) {
            listener.onDraftImageChanged(image, draftVisibility);
        }
    }

    private void onDraftVisibilityChanged(float alpha) {
        if (listener != null) {
            listener.onDraftVisibilityChanged(alpha);
        }
    }

    private void setDraftImage(PlanModel plan) {
        // A null plan counts as having no draft image.
        boolean hasDraftImage = plan != null && plan.hasDraftImage();

        draftSlider.setEnabled(hasDraftImage);
        draftSlider.setAlpha(hasDraftImage ? 1f : 0.6f);

        if (hasDraftImage) {
            buttonImport.setVisibility(View.GONE);
            iconDelete.setVisibility(View.VISIBLE);

            Map<String, Integer> eventMap = new HashMap<String, Integer>(1);
            eventMap.put("BACKGROUNG_PICTURE_ADDED_TO_DETAILED_PLAN", 1);

            // Move and save reflect the current activate state, and the listener is told that
            // state again so it matches after an image change.
            if (activate) {
                buttonMove.setVisibility(View.GONE);
                buttonSave.setVisibility(View.VISIBLE);
            } else {
                buttonMove.setVisibility(View.VISIBLE);
                buttonSave.setVisibility(View.GONE);
            }
            onDraftActivationChanged(activate);
        } else {
            // Without an image only import is offered; delete and move are hidden.
            buttonImport.setVisibility(View.VISIBLE);
            iconDelete.setVisibility(View.GONE);
            buttonMove.setVisibility(View.GONE);
        }
    }

    /**
     * Receives every draft change; the popup itself only updates its own controls.
     */
    public interface OnDraftImageListener {
        void onDraftActivationChanged(boolean activate);

        void onDraftImageChanged(Uri image, float draftVisibility);

        void onDraftVisibilityChanged(float alpha);
    }
}
