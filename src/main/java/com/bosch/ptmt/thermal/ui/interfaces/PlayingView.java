package com.bosch.ptmt.thermal.ui.interfaces;

import android.media.MediaPlayer;

/**
 * <h>PlayingView</h>
 * <p>
 * Interface used to pass data back from Activity to fragments
 * </p>
 */

public interface PlayingView {
    /**
     * Takes the MediaPlayer that the view's timer should follow.
     */
    void setTimer(MediaPlayer player);

    void defaultPlayingView();
}
