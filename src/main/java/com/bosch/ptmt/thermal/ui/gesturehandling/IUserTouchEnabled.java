/*
 * A single touch-start callback with a flag for total cleanup.
 */
package com.bosch.ptmt.thermal.ui.gesturehandling;

public interface IUserTouchEnabled {

    void delegateOnTouchStarted(boolean totalCleanUp);
}
