/*
 * Callback for a dialog's positive button. Its single abstract method lets a lambda implement it.
 */
package com.bosch.ptmt.thermal.enums;

public interface PositiveButtonListener {
    void onClickPositiveButton();
}
