/*
 * Looks up a language row's name text and check icon once, keeping both references for later use
 * by its holder.
 */
package com.bosch.ptmt.thermal.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;

class ViewHolder {
    TextView languageName;
    ImageView checkIcon;

    public ViewHolder(View v) {
        checkIcon = (ImageView) v.findViewById(R.id.checkIcon);
        languageName = (TextView) v.findViewById(R.id.localeText);
    }
}
