package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the bubble dialogs that open next to an anchor view (e.g. a toolbar icon). The subclass
 * names its layout and its size; anchorTo builds the arguments that place the window.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    private static final String ARG_X = "anchor_x";
    private static final String ARG_Y = "anchor_y";
    private static final String ARG_WIDTH = "anchor_width";

    /**
     * @return the layout shown by the dialog
     */
    protected abstract int getLayoutRes();

    /**
     * @return the window width in pixels or a LayoutParams constant
     */
    protected int getWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * @return the window height in pixels or a LayoutParams constant
     */
    protected int getHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Builds the arguments that place the dialog at the anchor: x and y are offsets added to the
     * anchor's position on screen, width is the anchor width used to centre the bubble under it
     * (0 uses the anchor's own width).
     */
    protected Bundle anchorTo(View anchor, int x, int y, int width) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int anchorWidth = width > 0 ? width : anchor.getWidth();
        Bundle args = new Bundle();
        args.putInt(ARG_X, location[0] + x);
        args.putInt(ARG_Y, location[1] + anchor.getHeight() + y);
        args.putInt(ARG_WIDTH, anchorWidth);
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(getWidth(), getHeight());
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_X)) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.START;
            int dialogWidth = getWidth();
            int anchorWidth = args.getInt(ARG_WIDTH);
            // Centre the bubble under the anchor when the width is known.
            int offset = dialogWidth > 0 ? (anchorWidth - dialogWidth) / 2 : 0;
            params.x = Math.max(0, args.getInt(ARG_X) + offset);
            params.y = args.getInt(ARG_Y);
            params.dimAmount = 0f;
            window.setAttributes(params);
        }
    }
}
