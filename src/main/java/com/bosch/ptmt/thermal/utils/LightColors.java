package com.bosch.ptmt.thermal.utils;

/**
 * Class that provides access to some predefined light colors.
 */
public class LightColors {
    /** White color. */
    private static final int WHITE = 0xffffffff;
    /** Yellow color. */
    private  static final int YELLOW = 0xfffae42a;
    /** Orange color. */
    private static final int ORANGE = 0xffef6b35;
    /** Greenish color. */
    private static final int GREEN_LIGHT = 0xff97cd8a;
    /** Bluish color. */
    private static final int BLUE_LIGHTER = 0xff97d4f2;
    /** Gray color. */
    private static final int GRAY = 0xff9eacb4;

    /** Color array. */
    private static final int[] colors = {
            GREEN_LIGHT,
            BLUE_LIGHTER,
            ORANGE,
            WHITE,
            YELLOW,
            GRAY
    };

    /**
     * Returns predefined light colors.
     * @return Color array.
     */
    public static int[] array() {
        // Returns the shared array, not a copy, so writing into it changes it for all callers.
        // Entries are opaque ARGB values in the order listed above.
        return colors;
    }

    /** Private constructor to prevent class instantiation. */
    private LightColors() {
        // private Constructor
    }
}
