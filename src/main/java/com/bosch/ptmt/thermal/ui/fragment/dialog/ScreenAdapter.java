/*
 * Pager adapter for two pages, Step1Fragment then Step2Fragment, creating a new fragment each time
 * a page is requested. On phones each page gets the current activity from ThermalApp as its button
 * listener, cast to that page's interface, so the activity must implement both.
 */
package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

public class ScreenAdapter extends FragmentStatePagerAdapter {
    public ScreenAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {


        switch (i) {
            case 0:
                final Step1Fragment step1Fragment = new Step1Fragment();
                Bundle b = new Bundle();
                // Tablets get no listener; on phones a host activity lacking the interface throws
                // ClassCastException here.
                if(!DeviceUtils.isTablet(ThermalApp.getActivity())){ step1Fragment.setViewPagerButtonClickListener((Step1Fragment.ViewPagerButtonClickListener)ThermalApp.getActivity());}
                return step1Fragment;
            case 1:
                final Step2Fragment step2Fragment_temp = new Step2Fragment();
                if(!DeviceUtils.isTablet(ThermalApp.getActivity())){ step2Fragment_temp.setViewPagerButtonClickListener2((Step2Fragment.ViewPagerButtonClickListener2)ThermalApp.getActivity());}
                return step2Fragment_temp;
            // Positions other than 0 and 1 also get a first-step page; getCount limits the pager
            // to those two.
            default: Step1Fragment step1Fragment_temp = new Step1Fragment();
                if(!DeviceUtils.isTablet(ThermalApp.getActivity())){ step1Fragment_temp.setViewPagerButtonClickListener((Step1Fragment.ViewPagerButtonClickListener)ThermalApp.getActivity());}
                return step1Fragment_temp;
        }
    }

    @Override
    public int getCount() {

        return 2;
    }

    @Override
    public int getItemPosition(Object object) {
        // Causes adapter to reload all Fragments when
        // notifyDataSetChanged is called
        return POSITION_NONE;
    }




    public void setAdapter(ScreenAdapter screenAdapter) {
    }
}
