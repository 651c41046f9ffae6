/*
 * Contract for a component that reports and sets its recording or playback State and starts or
 * cancels its timer.
 */
package com.bosch.ptmt.thermal.enums;

public interface SetState {
    public State getCurrentState();
    public void setFunctionState(State currentState);
    public void startTimer();
    public void cancelTimer();
    public void cancel();

}
