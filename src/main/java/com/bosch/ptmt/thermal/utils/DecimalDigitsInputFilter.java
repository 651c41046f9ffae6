package com.bosch.ptmt.thermal.utils;

import android.text.InputFilter;
import android.text.Spanned;

import com.bosch.ptmt.thermal.settings.AppSettings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalDigitsInputFilter implements InputFilter, AppSettings.OnSettingsChangedListener {
    protected AppSettings appSettings;
    private Pattern mPattern;

    public DecimalDigitsInputFilter() {
        mPattern = Pattern.compile("[0-9]*+([.,][0-9]*+)?");
    }

    /**
     * Returning "" rejects the incoming text, and returning null accepts it unchanged.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                               int dstart, int dend) {

        Matcher matcher;

        // Only one decimal separator, either '.' or ',', is allowed
        if (source.toString().equals(".") && dest.toString().contains(".")
                || source.toString().equals(",") && dest.toString().contains(",")
                || source.toString().equals(".") && dest.toString().contains(",")
                || source.toString().equals(",") && dest.toString().contains("."))
            return "";

        // Tests the existing text, not the insertion. The possessive pattern matches digits
        // with at most one decimal separator, including empty text.
        matcher = mPattern.matcher(dest);
        if (!matcher.matches())
            return "";
        return null;
    }

    @Override
    public void onSettingsChanged(AppSettings appSettings) {
    }
}
