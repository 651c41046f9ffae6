package com.bosch.mtprotocol.util;

public class CastUtil {

    private CastUtil() {
    }

    /**
     * Reads a byte as unsigned: (byte) 0xFF gives 255.
     */
    public static int uByteToInt(byte b) {
        return b & 0xFF;
    }
}
