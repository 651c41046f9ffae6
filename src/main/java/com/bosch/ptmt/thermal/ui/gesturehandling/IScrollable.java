/*
 * Declares scrolling and scaling callbacks plus read and write access to a translation made of a
 * scale and x and y offsets; the scale callbacks come in plain and Context-taking forms.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling;

import android.content.Context;

public interface IScrollable {
    void delegateDoScrolling(float translationScale);

    void delegateEndScrolling(float translationScale);

    void onScaleBegin();

    void onScaleEnd();

    void onScaleBegin(Context context);

    void onScaleEnd(Context context);

    float getTranslationDx();

    float getTranslationDy();

    void setTranslation(float translationScale, float dx, float dy);

    float getTranslationScale();
}
