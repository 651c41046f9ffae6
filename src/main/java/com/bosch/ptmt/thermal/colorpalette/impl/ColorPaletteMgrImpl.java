/*
 * Every call builds a new 1024-entry array for a single channel, and nothing is cached, so asking
 * for red, green and blue builds three arrays. keyColours picks the key colour table for the
 * palette index, and channel spreads that table's entries evenly over the shade range, filling
 * each shade from the two key colours on either side of it.
 */
package com.bosch.ptmt.thermal.colorpalette.impl;

import com.bosch.ptmt.thermal.colorpalette.ColorPaletteMgr;
import com.bosch.ptmt.thermal.enums.EnumMetaDataColorMode;

/**
 * Builds the 1024-shade palettes by linear interpolation between a few key colours per palette.
 */
public class ColorPaletteMgrImpl implements ColorPaletteMgr {

    public static final int NUMBER_OF_SHADES = 1024;

    private static final int RED = 0;
    private static final int GREEN = 1;
    private static final int BLUE = 2;

    // Key colours {r, g, b}, evenly spaced from cold to hot.
    private static final int[][] RAINBOW_LOW = {
            {0, 0, 0}, {0, 0, 160}, {0, 128, 255}, {0, 220, 120}, {160, 230, 0},
            {255, 200, 0}, {255, 90, 0}, {255, 0, 0}, {255, 255, 255}};
    private static final int[][] RAINBOW_HIGHMED = {
            {0, 0, 130}, {0, 60, 255}, {0, 200, 255}, {0, 255, 100}, {200, 255, 0},
            {255, 160, 0}, {255, 0, 0}};
    private static final int[][] IRON = {
            {0, 0, 0}, {30, 0, 100}, {120, 0, 150}, {200, 30, 100}, {240, 100, 0},
            {255, 180, 0}, {255, 255, 200}};
    /**
     * With two keys, shade i gets round(i * 255 / 1023) in every channel; for example, shade 1023
     * is 255.
     */
    private static final int[][] GREY_LINEAR = {{0, 0, 0}, {255, 255, 255}};
    private static final int[][] BONE = {{0, 0, 0}, {84, 84, 116}, {167, 199, 199}, {255, 255, 255}};
    private static final int[][] IRON_INFERNO = {
            {0, 0, 4}, {40, 11, 84}, {101, 21, 110}, {159, 42, 99}, {212, 72, 66},
            {245, 125, 21}, {250, 193, 39}, {252, 255, 164}};
    private static final int[][] COOL_WARM = {
            {59, 76, 192}, {124, 159, 249}, {192, 212, 245}, {242, 203, 183}, {238, 132, 104},
            {180, 4, 38}};

    @Override
    public int[] redPixels(int paletteIndex) {
        return channel(paletteIndex, RED);
    }

    @Override
    public int[] greenPixels(int paletteIndex) {
        return channel(paletteIndex, GREEN);
    }

    @Override
    public int[] bluePixels(int paletteIndex) {
        return channel(paletteIndex, BLUE);
    }

    private static int[][] keyColours(int paletteIndex) {
        switch (EnumMetaDataColorMode.fromValue(paletteIndex)) {
            case EN_COLOR_MODE_RAINBOW_LOW:
                return RAINBOW_LOW;
            case EN_COLOR_MODE_RAINBOW_HIGHMED:
                return RAINBOW_HIGHMED;
            case EN_COLOR_MODE_GREY_LINEAR:
                return GREY_LINEAR;
            case EN_COLOR_MODE_BONE:
                return BONE;
            case EN_COLOR_MODE_IRON_INFERNO:
                return IRON_INFERNO;
            case EN_COLOR_MODE_COOL_WARM:
                return COOL_WARM;
            case EN_COLOR_MODE_IRON:
            default:
                // Unknown indexes show the iron palette.
                return IRON;
        }
    }

    private static int[] channel(int paletteIndex, int channel) {
        int[][] keys = keyColours(paletteIndex);
        int[] result = new int[NUMBER_OF_SHADES];
        // A table of n key colours gives n - 1 equal segments; each table here has at least two
        // entries, so there is at least one segment.
        int segments = keys.length - 1;
        for (int i = 0; i < NUMBER_OF_SHADES; i++) {
            // pos runs from 0 at shade 0 up to segments at shade 1023; with IRON's six segments,
            // shade 512 gives pos = 512 * 6 / 1023 ≈ 3.003, so k = 3 and t ≈ 0.003.
            float pos = i * segments / (float) (NUMBER_OF_SHADES - 1);
            // At the last shade pos equals segments exactly; the min keeps it in the final segment
            // with t = 1, so k + 1 never runs past the table.
            int k = Math.min((int) pos, segments - 1);
            float t = pos - k;
            // Each value lies between its two key values and is rounded to an integer, so every
            // shade stays within 0-255 for these tables.
            result[i] = Math.round(keys[k][channel] + (keys[k + 1][channel] - keys[k][channel]) * t);
        }
        return result;
    }
}
