package com.bosch.ptmt.thermal.bluetooth.impl;

import com.bosch.ptmt.thermal.bluetooth.MTDeviceParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * Reads the advertising record of a BLE scan hit: a list of [length][type][data] structures.
 * Used are the local name (types 0x08/0x09), a 128-bit service UUID (0x06/0x07) and the
 * manufacturer data (0xFF), which after its 2-byte company id holds:
 * flags (bit 0 connectable, bit 1 tool locked, bit 2 backup supply low, bit 3 ELO wake-up allowed),
 * main supply charge state in percent, the MAC address (6 bytes), the serial number (4 bytes, LSB
 * first) and the bare tool number as ASCII text in the remaining bytes.
 */
public class MTDeviceParserImpl implements MTDeviceParser {

    private static final int TYPE_SHORT_NAME = 0x08;
    private static final int TYPE_COMPLETE_NAME = 0x09;
    private static final int TYPE_UUID128_INCOMPLETE = 0x06;
    private static final int TYPE_UUID128_COMPLETE = 0x07;
    private static final int TYPE_MANUFACTURER_DATA = 0xFF;

    private final String name;
    private String advertisingName;
    private UUID serviceUUID;
    private byte[] manufacturerData;

    public MTDeviceParserImpl(String name, byte[] scanRecord) {
        this.name = name;
        int index = 0;
        while (scanRecord != null && index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            byte[] data = Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length);
            if (type == TYPE_COMPLETE_NAME || (type == TYPE_SHORT_NAME && advertisingName == null)) {
                advertisingName = new String(data, Charset.forName("UTF-8"));
            } else if ((type == TYPE_UUID128_COMPLETE || type == TYPE_UUID128_INCOMPLETE) && data.length >= 16 && serviceUUID == null) {
                ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                long least = buffer.getLong();
                long most = buffer.getLong();
                serviceUUID = new UUID(most, least);
            } else if (type == TYPE_MANUFACTURER_DATA && data.length >= 2) {
                manufacturerData = Arrays.copyOfRange(data, 2, data.length);
            }
            index += length + 1;
        }
    }

    @Override
    public String getAdvertisingName() {
        return advertisingName;
    }

    @Override
    public String getMacAddress() {
        if (manufacturerData == null || manufacturerData.length < 8) {
            return null;
        }
        StringBuilder mac = new StringBuilder();
        for (int i = 2; i < 8; i++) {
            if (mac.length() > 0) {
                mac.append(':');
            }
            mac.append(String.format(Locale.US, "%02X", manufacturerData[i] & 0xFF));
        }
        return mac.toString();
    }

    /**
     * The name the system knows for the device, else the advertised one.
     */
    @Override
    public String getDisplayName() {
        return name != null ? name : advertisingName;
    }

    @Override
    public String getBareToolNr() {
        if (manufacturerData == null || manufacturerData.length <= 12) {
            return null;
        }
        return new String(manufacturerData, 12, manufacturerData.length - 12, Charset.forName("US-ASCII")).trim();
    }

    @Override
    public UUID getServiceUUID() {
        return serviceUUID;
    }

    @Override
    public String getSerialNr() {
        if (manufacturerData == null || manufacturerData.length < 12) {
            return null;
        }
        long serial = ByteBuffer.wrap(manufacturerData, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        return String.valueOf(serial);
    }

    @Override
    public boolean isBackupSupplyLow() {
        return flag(2);
    }

    @Override
    public int getMainSupplyChargeState() {
        return manufacturerData != null && manufacturerData.length > 1 ? manufacturerData[1] & 0xFF : 0;
    }

    @Override
    public boolean isToolLocked() {
        return flag(1);
    }

    @Override
    public boolean isELOWakeUpAllowed() {
        return flag(3);
    }

    /**
     * Only a device that sends the manufacturer data and sets the flag can be connected.
     */
    @Override
    public boolean isConnectable() {
        return flag(0);
    }

    private boolean flag(int bit) {
        return manufacturerData != null && manufacturerData.length > 0 && (manufacturerData[0] & (1 << bit)) != 0;
    }
}
