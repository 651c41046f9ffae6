package com.bosch.ptmt.thermal.utils;

/**
 * Array helpers.
 */
public class ArrayUtils {

    /**
     * Boxes an int array, e.g. for an ArrayAdapter of colours. A null array gives null.
     */
    public static Integer[] toObject(int[] array) {
        if (array == null) {
            return null;
        }
        Integer[] result = new Integer[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i];
        }
        return result;
    }
}
