/*
 * Help screen reusing WifiConnectionActivity: super.onCreate builds the Wi-Fi state and listeners,
 * then a help layout replaces the content view. The help text is a single link that reports
 * RESULT_OK and opens Wi-Fi settings through the inherited permission check. Because the inherited
 * onActivityResult handles code 45, this screen closes itself when the settings return with a
 * "GTC" network.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;

public class WifiInfoActivity extends WifiConnectionActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Replaces the layout that super.onCreate set; fields bound there still point at views
        // from the first layout.
        setContentView(R.layout.activity_wifi_info);
        TextView settingsHelp = findViewById(R.id.settingsHelp);
        TextView textNavigate = findViewById(R.id.textNavigate);
        TextView txt_note_title = findViewById(R.id.txt_note_title);
        TextView textClick = findViewById(R.id.textClick);
        ImageView imgBackBtn = findViewById(R.id.imgBackBtn);
        txt_note_title.setText(getString(R.string.import_help_info));
        imgBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        String settingsHelpMsg = getString(R.string.settings_help);
        String clickString = getString(R.string.click);
        // The step number and the step text are joined with a space; makeTextBold relies on the
        // number coming first.
        String navigateString = getString(R.string.two) + " " + getString(R.string.second_help_text);
        SpannableString spannableSettingsHelp = new SpannableString(settingsHelpMsg);
        SpannableString spannableClick = new SpannableString(clickString);
        SpannableString spannableNavigate = new SpannableString(navigateString);
        makeTextBold(spannableNavigate);
        textClick.setText(spannableClick);
        createLink(spannableSettingsHelp);
        textNavigate.setText(spannableNavigate);
        settingsHelp.setText(spannableSettingsHelp);
        // LinkMovementMethod is what passes taps on to the ClickableSpan; without it, the link
        // draws but does nothing.
        settingsHelp.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void createLink(SpannableString spannableString) {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // The caller's intent is returned with RESULT_OK before settings open. Because the
                // caller used code 45, it rechecks the connection once this screen finishes.
                Intent intent = getIntent();
                setResult(RESULT_OK, intent);
                onSettingClicked();
            }
        };
        // The link and its colour span the whole string, from 0 to its length.
        spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.grid_item_text_color)), 0,
                spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void makeTextBold(SpannableString text) {

        // Bolds only the first two characters, the start of the R.string.two text; a string
        // shorter than two characters would make setSpan throw.
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }
}
