/*
 * A Toolbar that can be hidden or shown and filled with icon buttons, each built from a pair of
 * drawable resource id and click listener. The context given at construction is kept so buttons
 * can be created later.
 */
package com.bosch.ptmt.thermal.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import com.bosch.ptmt.thermal.R;

import java.util.Set;

public class ThermalToolbar extends Toolbar {
    /**
     * Kept from construction for creating buttons.
     */
    private Context context;

    public ThermalToolbar(Context context) {
        super(context);
        init(context);
    }

    public ThermalToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ThermalToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * INVISIBLE keeps the toolbar's layout space.
     */
    public void hide() {
        this.setVisibility(View.INVISIBLE);
    }

    private void init(Context context) {
        this.context = context;
    }

    public void show() {
        this.setVisibility(View.VISIBLE);
        this.invalidate();
    }

    /**
     * Buttons are appended in the set's iteration order. Earlier buttons are not removed, so each
     * call adds more.
     */
    public void setButtonsWithClickListeners(Set<Pair<Integer, OnClickListener>> idToListenerPairs) {
        buildButtonStrip(idToListenerPairs);
    }

    private void buildButtonStrip(Set<Pair<Integer, OnClickListener>> idToListenerPairs) {
        for (Pair<Integer, OnClickListener> pair : idToListenerPairs) {
            // A pair without a drawable id makes no button; a null listener still gives a button,
            // just without a click action.
            if (pair.first == null) {
                continue;
            }
            ImageButton button = new ImageButton(context);
            Drawable drawable = getResources().getDrawable(pair.first);
            button.setImageDrawable(drawable);

            button.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            // The width is replaced by the drawable's intrinsic width, so each button is as wide
            // as its icon; height stays wrap content, and END gravity places the button at the
            // trailing side.
            Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
            params.leftMargin = (int) getResources().getDimension(R.dimen.toolbar_left_margin);
            params.rightMargin = (int) getResources().getDimension(R.dimen.toolbar_right_margin);

            int width = drawable.getIntrinsicWidth();
            params.width = width;

            params.gravity = Gravity.END;
            button.setLayoutParams(params);
            if (pair.second != null) {
                button.setOnClickListener(pair.second);
            }
            this.addView(button);
        }
    }
}
