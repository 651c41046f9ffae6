/*
 * Second page of the two-step pager: reuses the first page's wifi layout with its title hidden,
 * and keeps the done-callback ScreenAdapter installs on phones.
 */
package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;

public class Step2Fragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "STEP@";

    private View mView = null;


    /*
     * Inflates the view once and reuses it afterwards; hides the title.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (mView == null) {
            mView = inflater.inflate(R.layout.activity_wifi, container, false);
        }
        // The title is hidden on every call, including when the cached view is returned again, so
        // this page never shows the heading.
        TextView view = (TextView) mView.findViewById(R.id.dialog_title_text_wifi);
        view.setVisibility(View.GONE);
        return mView;
    }



    @Override
    public void onClick(View v) {

    }


    private ViewPagerButtonClickListener2 viewPagerButtonClickListener2;

    public interface ViewPagerButtonClickListener2 {
        void onDoneButtonClicked();
    }






    /**
     * Called by ScreenAdapter on phones only; on tablets the field stays null.
     */
    public void setViewPagerButtonClickListener2(ViewPagerButtonClickListener2 viewPagerButtonClickListener2) {
        this.viewPagerButtonClickListener2 = viewPagerButtonClickListener2;
    }




}
