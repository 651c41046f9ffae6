/*
 * Full-screen, frameless dialog that shows one plan's thumbnail at a large size, with a close
 * icon. The host calls setPlan and setOnFragmentCloseListener before show. onCreateView wires the
 * close icon, and onResume works out a target width from the screen size, device type and
 * orientation, then renders the plan's thumbnail at that width. On tablets the instance is
 * retained, and closing also notifies the listener so the host can clear its preview flag.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.Screen;

public class PlanPreviewFragmentDialog extends DialogFragment implements View.OnClickListener{

    private FrameLayout content;
    private PlanModel plan;
    private ImageView imgPreview;

    /**
     * Only the tablet branch of onClick calls this, so on tablets it must be set before the close
     * icon is pressed.
     */
    private OnFragmentCloseListener onFragmentCloseListener;

    public static PlanPreviewFragmentDialog newInstance(Context context) {
        return new PlanPreviewFragmentDialog();
    }

    public interface OnFragmentCloseListener {
        public void closeFragment();
    }

    public void setOnFragmentCloseListener(OnFragmentCloseListener onFragmentCloseListener){

        this.onFragmentCloseListener=onFragmentCloseListener;
    }


    @Override
    public void onClick(View v) {

        // Both branches dismiss; only on a tablet is the host told through closeFragment.
        if (DeviceUtils.isTablet(getActivity())) {
            this.dismiss();
            onFragmentCloseListener.closeFragment();
        } else {
            this.dismiss();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation plan and the listener are not restored, so the dialog closes itself; the
        // host reopens the preview while it still holds the plan.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu,
                                    final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){

        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);

        View view = inflater.inflate(R.layout.fragment_dialog_plan_preview, container);
        // Window features must be requested before the dialog's content is set, which happens
        // after onCreateView returns.
        Window window = getDialog().getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        content = (FrameLayout) view.findViewById(R.id.dialog_content);
        imgPreview = (ImageView) view.findViewById(R.id.img_plan_preview);

        View imgClose = view.findViewById(R.id.plan_preview_icon_close);
        imgClose.setOnClickListener(this);

        setPlan(this.plan);

        if (DeviceUtils.isTablet(getActivity())) {
            // A retained instance is not created again on a configuration change, so it keeps its
            // plan and listener and never reaches the dismiss check in onCreate.
            setRetainInstance(true);
        }

        return view;
    }


    @Override
    public void onResume() {

        // x is the width passed to createThumbImage. Phone example: with a 1080-pixel-wide screen,
        // if Screen.dip2px(70) returns 210, then width is 1080 - 420 = 660 and x is 660.
        int height ;
        int width ;
        int x;


        DisplayMetrics  displayMetrics = content.getResources().getDisplayMetrics();
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        if (!DeviceUtils.isTablet(getActivity())) {
            width = width - Screen.dip2px(70) * 2;
            height = (int) Math.ceil(width / 0.7071067811865476);
            x = width;
        } else {
            // A screen_size resource value of 7 selects its own margins; other tablets use the
            // wider portrait margins below.
            if (getActivity().getResources().getInteger(R.integer.screen_size) == 7) {

                if(!DeviceUtils.isLandscape(getActivity())) {
                    width = displayMetrics.widthPixels  - Screen.dip2px(40) * 2;

                    height = (int) Math.ceil(width - 21.213203435596423);

                    x = width;

                }else{

                    // Landscape example: with a screen height of 1200, if Screen.dip2px(80)
                    // returns 160, then height is 880 and x is ceil(880 × 0.7071…) = 623.
                    height = displayMetrics.heightPixels  - Screen.dip2px(80) * 2;
                    x=(int)Math.ceil(height * 0.7071067811865476);

                }



            } else {
                if(!DeviceUtils.isLandscape(getActivity())) {
                    width = displayMetrics.widthPixels - Screen.dip2px(150) * 2;
                    x=width;

                    // Portrait tablets derive height from x, but only x is used for the thumbnail.
                    height = (int) Math.ceil(x / 0.7071067811865476);

                }else{

                    height = displayMetrics.heightPixels - Screen.dip2px(50) * 2;

                    x=(int)Math.ceil(height * 0.7071067811865476);
                }

            }
        }

        // plan must be non-null here, so setPlan has to run before the dialog is shown.
        Bitmap bitmap = plan.createThumbImage(x, false);
        imgPreview.setImageBitmap(bitmap);

        super.onResume();
    }

    public void setPlan(PlanModel plan) {
        this.plan = plan;
    }

    public PlanModel getData() {
        return this.plan;
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        super.show(fm, tag);
    }


}
