package com.bosch.ptmt.thermal.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * This class is to detect and hide the keyboard in android
 */
public class KeyboardUtils {

    /**
     * Detect keyboard on off state
     * @param activity activity instance
     * @param keyboardVisibilityListener Keyboard Visibility Listener
     */
    public static void setKeyboardVisibilityListener(final Activity activity,
                                                     final KeyboardVisibilityListener keyboardVisibilityListener) {
        // Keyboard state is inferred from height changes of the content view, so any other layout
        // change that alters the height is reported as well. The listener stays registered on this
        // view tree.
        final View contentView = activity.findViewById(android.R.id.content);
        contentView.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            private int mPreviousHeight;

                            @Override
                            public void onGlobalLayout() {
                                int newHeight = contentView.getHeight();
                                // The first layout only records the height, since 0 means nothing
                                // has been measured yet. Equal heights report nothing, so repeated
                                // layouts do not fire duplicate callbacks.
                                if (mPreviousHeight != 0) {
                                    if (mPreviousHeight > newHeight) {
                                        // Height decreased: keyboard was shown
                                        keyboardVisibilityListener
                                                .onKeyboardVisibilityChanged(true);
                                    } else if (mPreviousHeight < newHeight) {
                                        // Height increased: keyboard was hidden
                                        keyboardVisibilityListener
                                                .onKeyboardVisibilityChanged(false);
                                    } else {
                                        // No change
                                    }
                                }
                                mPreviousHeight = newHeight;
                            }
                        });
    }

    /**
     * Hide key board.
     * @param view    the view
     * @param context the context
     */
    public static void hideKeyBoard(View view, Context context) {
        // A null view is a no-op. The view only supplies the window token for the keyboard to
        // hide.
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Keyboard Visibility Listener
     */
    public interface KeyboardVisibilityListener {
        /**
         * On Keyboard Visibility Changed
         * @param visible boolean for visible or not
         */
        void onKeyboardVisibilityChanged(boolean visible);
    }

}
