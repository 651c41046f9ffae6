/*
 * Clamps int, float or double values between two bounds, with one overload for each type.
 */
package com.bosch.ptmt.thermal.utils;

public class Range
{

    public static int clamp(int value, int min, int max)
    {
        // The comparisons use the larger and the smaller of the two bounds, but the bound returned
        // is the parameter as it was passed. For example, clamp(12, 0, 10) gives 10 and clamp(-3,
        // 0, 10) gives 0.
        if (value > Math.max(max, min))
        {
            return max;
        }
        if (value < Math.min(min, max))
        {
            return min;
        }
        return value;
    }

    public static float clamp(float value, float min, float max)
    {
        if (value > Math.max(max, min))
        {
            return max;
        }
        if (value < Math.min(min, max))
        {
            return min;
        }
        return value;
    }

    /**
     * A NaN value fails both comparisons, so it is returned unchanged.
     */
    public static double clamp(double value, double min, double max)
    {
        if (value > Math.max(max, min))
        {
            return max;
        }
        if (value < Math.min(min, max))
        {
            return min;
        }

        return value;
    }

}
