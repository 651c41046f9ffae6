package com.bosch.ptmt.thermal.colorpalette;

/**
 * Colour palettes of the thermal image. Each method returns one colour channel (0-255) of the
 * palette with the given index (see EnumMetaDataColorMode) as 1024 shades, coldest first.
 */
public interface ColorPaletteMgr {

    int[] redPixels(int paletteIndex);

    int[] greenPixels(int paletteIndex);

    int[] bluePixels(int paletteIndex);
}
