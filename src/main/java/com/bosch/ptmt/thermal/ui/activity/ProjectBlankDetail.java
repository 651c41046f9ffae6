/*
 * Shows the static activity_project_blank_detail layout, with no logic beyond the base activity's
 * setup.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.os.Bundle;

import com.bosch.ptmt.thermal.R;

public class ProjectBlankDetail extends AbstractBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_blank_detail);
    }
}
