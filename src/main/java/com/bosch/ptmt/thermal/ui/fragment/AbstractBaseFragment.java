/*
 * Reads, writes and enables EditText fields in this fragment's view by resource id, doing nothing
 * (or returning null) when the view is not yet created or the id is not found.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;

/**
 * Base class for all fragments.
 */
public class AbstractBaseFragment extends Fragment {
    static final String TAG = "AbstractBaseFragment";

    /**
     * Returns null both before the view exists and when no view has that id, so callers cannot
     * tell those cases from each other.
     */
    public String getEditText(int id) {
        View v = getView();
        if (v != null) {
            EditText editText = (EditText) v.findViewById(id);
            if (editText != null) {
                return editText.getText().toString();
            }
        }
        return null;
    }

    public void setEditText(int id, String text) {
        View v = getView();
        if (v != null) {
            EditText editText = (EditText) v.findViewById(id);
            if (editText != null) {
                editText.setText(text);
            }
        }
    }

    void setEditTextEnabled(int id, boolean enabled) {
        View v = getView();
        if (v != null) {
            EditText editText = (EditText) v.findViewById(id);
            if (editText != null) {
                editText.setEnabled(enabled);
            }
        }
    }

}
