package com.bosch.ptmt.thermal.utils;

/**
 * Extension class to the standard Java Objects class.
 * This one adds this specific helper methods
 *
 */
public class Objects
{

    /**
     *
     * Helper function to check null safe for both variables.
     *
     * @param a first object
     * @param b second object
     * @return true if both are null or equal
     */
    public static boolean equals(Object a, Object b)
    {
        //noinspection SimplifiableIfStatement
        if (a == null)
        {
            // null equals only null.
            return b == null;
        }
        else
        {
            // Uses a's equals, so an asymmetric equals makes the result depend on argument order.
            return a.equals(b);
        }
    }

    /**
     *
     * Helper function which receives a list of objects and returns the first not null object.
     *
     * @param params objects to check
     * @param <T> type of the objects
     * @return first not null object or null
     */
    @SafeVarargs
    public static <T> T coalesce(T...params)
    {
        // An empty array or all-null arguments give null.
        for (T param : params) // for each input
        {
            if (param != null) // return first found
            {
                return param;
            }
        }
        return null; // no value found
    }
}
