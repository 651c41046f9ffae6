/*
 * Sets the shared static flag sRemoveImage to true and finishes at once without showing a layout;
 * the flag stays set for later readers.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.os.Bundle;

public class RemoveProjectPhotoActivity extends AbstractBaseActivity
{
    public static boolean sRemoveImage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sRemoveImage = true;
        RemoveProjectPhotoActivity.this.finish();
    }
}
