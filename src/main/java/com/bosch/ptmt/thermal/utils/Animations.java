/*
 * Helpers that show or hide views with animations. animSlideView and animFadeView pick a slide or
 * fade resource by target visibility and pass visibility changes to IntroExtroAnimationListener,
 * which makes a shown view visible when the animation starts and applies a hiding visibility only
 * when it ends, so the view stays on screen while animating out. animCircleReveal runs a circular
 * reveal or conceal centred near the right of the view, shifted left for filter icons and an open
 * search field.
 */
package com.bosch.ptmt.thermal.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bosch.ptmt.thermal.R;

public class Animations {

    public static void animSlideView(View view, int visibility) {
        // VISIBLE slides in from the bottom; any other value slides out and is applied at the end.
        final int animRes = (View.VISIBLE == visibility)
            ? R.anim.slide_in_bottom : R.anim.slide_out_bottom;
        final Animation anim = AnimationUtils.loadAnimation(view.getContext(), animRes);
        anim.setAnimationListener(new IntroExtroAnimationListener(view, visibility));
        view.startAnimation(anim);
    }

    public static void animCircleReveal(final int viewResId, int filtersCount,
            boolean searchOpened, final boolean isShow, final Activity activity) {
        final View myView = activity.findViewById(viewResId);

        // Centre starts at the right edge; the subtraction moves it left by filtersCount pad_48dp
        // widths less half of one, so with width 1000 px, 2 filters and pad_48dp of 100 px, cx =
        // 1000 - (200 - 50) = 850.
        int cx = myView.getWidth();
        if (0 < filtersCount) {
            cx -= (filtersCount * activity.getResources().getDimensionPixelSize(R.dimen.pad_48dp))
                - (activity.getResources().getDimensionPixelSize(R.dimen.pad_48dp) / 2);
        }
        if (searchOpened) {
            cx -= activity.getResources().getDimensionPixelSize(R.dimen.pad_36dp);
        }
        final int cy = myView.getHeight() / 2;
        // Radius equals cx, the horizontal distance from the centre to the left edge, so the full
        // circle reaches that edge.
        float finalRadius = cx;

        Animator anim;
        if (isShow) {
            anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, finalRadius);
        } else {
            anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, finalRadius, 0);
        }

        anim.setDuration(220);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only hiding needs work at the end; without INVISIBLE the view would reappear
                // once the conceal finishes.
                if (! isShow) {
                    super.onAnimationEnd(animation);
                    myView.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Showing sets VISIBLE before starting, since a reveal on an invisible view would show
        // nothing.
        if (isShow) {
            myView.setVisibility(View.VISIBLE);
        }
        anim.start();
    }

    public static void animFadeView(View view, int visibility) {
        final int animRes = (View.VISIBLE == visibility)
            ? R.anim.fade_in : R.anim.fade_out;
        final Animation anim = AnimationUtils.loadAnimation(view.getContext(), animRes);
        anim.setAnimationListener(new IntroExtroAnimationListener(view, visibility));
        view.startAnimation(anim);
    }

    private static class IntroExtroAnimationListener implements Animation.AnimationListener {
        private final View view;
        private final int visibility;

        IntroExtroAnimationListener(View view, int visibility) {
            this.view = view;
            this.visibility = visibility;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (View.VISIBLE == visibility) {
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hiding values such as INVISIBLE or GONE are applied only once the out animation has
            // finished.
            if (View.VISIBLE != visibility) {
                view.setVisibility(visibility);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // no-op
        }
    }
}
// end Animations.java
