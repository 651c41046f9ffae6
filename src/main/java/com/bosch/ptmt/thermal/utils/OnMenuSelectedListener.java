package com.bosch.ptmt.thermal.utils;

/**
 * Implementations receive only the menu item id, not the MenuItem.
 */
public interface OnMenuSelectedListener
{
    /**
     *
     * Callback function which handles the menu item clicks.
     *
     * @param menuId id of the selected menu item
     */
    void onMenuSelected(int menuId);
}
