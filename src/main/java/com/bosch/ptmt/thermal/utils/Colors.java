/*
 * Holds ARGB color constants, two of them public, and a fixed five-color palette returned by
 * array(). opaque() forces full alpha on any color value.
 */
package com.bosch.ptmt.thermal.utils;

import android.graphics.Color;

public class Colors {

    public static final int GRAY = 0xFF9EACB4;
    public static final int WHITE = 0xFFFFFFFF;
    private static final int YELLOW = 0xFFFAE42A;
    private static final int ORANGE = 0xFFEF6B35;
    private static final int RED = 0xFFED4646;
    private static final int RED_DARK = 0xFFB11E27;
    private static final int BLUE = 0xFF4289C5;
    private static final int BLUE_LIGHT = 0xFF50BBEA;
    private static final int BLUE_LIGHTER = 0xFF97D4F2;
    private static final int BLUE_DARK = 0xFF70A3BF;
    private static final int BLUE_DARKER = 0xFF517A90;
    private static final int BLUE_DARKEST = 0xFF102D45;
    private static final int GRAY_DARK = 0xFF676F75;
    private static final int GREEN = 0xFF23A84D;
    private static final int GREEN_LIGHT = 0xFF97CD8A;
    private static final int BLACK = Color.parseColor("#000000");
    private static final int PURPLE = Color.parseColor("#b90276");
    private static final int VIOLET = Color.parseColor("#50237f");
    private static final int GREEN_CUSTOM = Color.parseColor("#78be20");

    /**
     * array() returns this array itself rather than a copy, so every caller shares the same five
     * entries in this order.
     */
    private static final int colors[] = {Colors.YELLOW, Colors.GREEN_CUSTOM, Colors.PURPLE, Colors.VIOLET, BLACK};

    public static int[] array() {
        return colors;
    }

    private Colors() {
    }

    /**
     * Sets the top byte to 0xFF and keeps the rest, so opaque(0x336699) gives 0xFF336699 and any
     * existing alpha becomes full.
     */
    public static int opaque(int color) {
        return 0xFF000000 | color;
    }

}
