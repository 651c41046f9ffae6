/*
 * First page of the two-step pager: inflates the shared wifi layout and keeps the callback
 * ScreenAdapter installs on phones.
 */
package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.ptmt.thermal.R;

public class Step1Fragment extends DialogFragment implements View.OnClickListener {


    private View mView = null;


    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


    }

    private ViewPagerButtonClickListener viewPagerButtonClickListener;

    public interface ViewPagerButtonClickListener {
        void onNextButtonClicked();
    }

    /*
     * Inflates the view once and reuses it afterwards.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The view is inflated on the first call only and the same instance is returned
        // afterwards; attachToRoot is false because the pager adds the view to its container.
        if (mView == null) {

            mView = inflater.inflate(R.layout.activity_wifi, container,       false);
        }

        return mView;
    }


    @Override
    public void onClick(View v) {

    }

    /**
     * Called by ScreenAdapter on phones only; on tablets the field stays null.
     */
    public void setViewPagerButtonClickListener(ViewPagerButtonClickListener viewPagerButtonClickListener1) {
        viewPagerButtonClickListener = viewPagerButtonClickListener1;
    }




}
