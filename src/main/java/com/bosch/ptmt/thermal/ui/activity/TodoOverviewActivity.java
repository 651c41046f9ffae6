/*
 * Shows the to-do overview layout; onCreate only inflates it and binds no data or listeners.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bosch.ptmt.thermal.R;

public class TodoOverviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo_overview);
    }
}
