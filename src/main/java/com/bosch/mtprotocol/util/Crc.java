package com.bosch.mtprotocol.util;

/**
 * Checksums of the MT frames: CRC-8 (polynomial 0x07, start 0x00) after short frames and
 * CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) after long frames.
 */
public class Crc {

    private Crc() {
    }

    public static byte calcCrc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }

    public static short calcCrc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return (short) crc;
    }
}
