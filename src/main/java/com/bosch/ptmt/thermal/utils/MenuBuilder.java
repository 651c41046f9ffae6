/*
 * Builds a Menu without an Activity by reflectively creating the platform's internal menu builder
 * class and inflating a menu resource into it. If any reflective step fails, the failure is logged
 * and null is returned, so callers must check the result before using it.
 */
package com.bosch.ptmt.thermal.utils;

import android.content.Context;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import java.lang.reflect.Constructor;

/**
 * Builder for create menu
 */
public class MenuBuilder {

    // instantiates the hidden platform menu implementation via reflection
    private static Menu create(Context context) {
        Menu menu = null;

        // Loading the class, finding its Context constructor and invoking it can each throw. All
        // of these are caught together, which leaves menu as null.
        try {
            Class MenuBuilder = Class.forName("com.android.internal.view.menu.MenuBuilder");
            Constructor constructor = MenuBuilder.getDeclaredConstructor(Context.class);
            menu = (Menu)constructor.newInstance(context);
        } catch (Exception exception) {
            Log.e("MenuBuilder", "Exception", exception);
        }

        return menu;
    }

    public static Menu create(Context context, int menuResource) {
        // A null from the reflective create is returned without inflating.
        Menu menu = MenuBuilder.create(context);
        if (menu != null) {
            inflate(context, menu, menuResource);
        }
        return menu;
    }

    private static void inflate(Context context, Menu menu, int menuResource) {
        new MenuInflater(context).inflate(menuResource, menu);
    }

}
