package com.bosch.ptmt.thermal.ui.activity;

import android.os.Bundle;

/**
 * Marks the project photo as cancelled and finishes immediately.
 */
public class CancelProjectPhotoActivity extends AbstractBaseActivity {
    /** Member variable to hold cancel image status. */
    public static boolean mCancelImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before finishing so code running after this screen sees the cancel. It is never
        // reset here.
        mCancelImage = true;
        finish();
    }

}
