/*
 * Callback that receives the integer action picked from a menu.
 */
package com.bosch.ptmt.thermal.ui.view;

public interface OnMenuSelectedListener {
    public void onMenuSelected(int action);
}
