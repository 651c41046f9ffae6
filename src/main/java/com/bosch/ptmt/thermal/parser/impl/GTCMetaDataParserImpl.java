/*
 * Extracts the metadata segments from raw device data and decodes them into a
 * GTCMetaDataContainer. readMetaDataBytes cuts one or two length-prefixed segments out of the
 * data, choosing by the name passed to setConnectedDevice, so that setter must be called first.
 * parseMetaDataBytes then reads the joined bytes field by field, in a fixed order, through a
 * MetaDataConvert cursor. The device name decoded from the metadata is kept in deviceName and
 * decides the frame size there and the conversion rules in setThermalValues and getTempInDegrees.
 * Display-setting bytes are finally split into boolean flags.
 */
package com.bosch.ptmt.thermal.parser.impl;

import android.util.Log;

import com.bosch.mtprotocol.util.CastUtil;
import com.bosch.ptmt.thermal.model.GTCMetaDataContainer;
import com.bosch.ptmt.thermal.model.GTCVersionNo;
import com.bosch.ptmt.thermal.parser.IGTCMetaDataParser;
import com.bosch.ptmt.thermal.parser.MetaDataConvert;

public class GTCMetaDataParserImpl implements IGTCMetaDataParser {
    private static String TAG = "GTCMetaDataParserImpl";

    /**
     * Name set from outside and checked only by readMetaDataBytes; unlike deviceName it does not
     * come from the metadata.
     */
    private String connectedDevice;
    /**
     * Device name decoded from the metadata during parseMetaDataBytes; setThermalValues and
     * getTempInDegrees read it, so they follow the most recent parse.
     */
    private String deviceName = "";

    public String getConnectedDevice() {
        return connectedDevice;
    }

    @Override
    public void setConnectedDevice(String connectedDevice) {
        this.connectedDevice = connectedDevice;
    }

    @Override
    public byte[] readMetaDataBytes(byte[] data) {

        // Bytes 22 and 23 hold the first segment's length and the segment starts at offset 24, so
        // shorter input cannot be read.
        if (data.length < 24) {
            throw new IllegalArgumentException("Metadata header is incomplete");
        }
        // The two bytes are formatted as unsigned hex and parsed together, which gives a
        // big-endian value, and 2 is subtracted before use. Example: 0x01 0x0A gives "010A" = 266,
        // so 264 bytes are copied from offset 24.
        byte[] metadataLength = {data[22], data[23]};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            sb.append(String.format("%02X", metadataLength[i]));
        }
        Log.d("--------------", "kk" + sb.toString());
        int riseLength = Integer.parseInt(sb.toString(), 16) - 2;
        // Rejects negative lengths and lengths that would run past the end of data, so the
        // arraycopy below stays in bounds.
        if (riseLength < 0 || riseLength > data.length - 24) {
            throw new IllegalArgumentException("Invalid metadata length: " + riseLength);
        }
        byte[] riseMetadata = new byte[riseLength];
        System.arraycopy(data, 24, riseMetadata, 0, riseLength);
        // A null connected device name fails here with NullPointerException. When the name
        // contains this marker, only the first segment is returned.
        if (getConnectedDevice().contains("GTC_400C")) {
            return riseMetadata;
        } else {
            // Other devices carry a second segment whose big-endian length sits at 65559-65560 and
            // whose data starts at 65561; it is decoded the same way as the first.
            if (data.length < 65561) {
                throw new IllegalArgumentException("Metadata header is incomplete");
            }
            byte[] metadataFallLength = {data[65559], data[65560]};
            StringBuilder sb1 = new StringBuilder();
            for (int i = 0; i < 2; i++) {
                sb1.append(String.format("%02X", metadataFallLength[i]));
            }
            Log.d("--------------", "kk" + sb1.toString());
            int fallLength = Integer.parseInt(sb1.toString(), 16) - 2;
            if (fallLength < 0 || fallLength > data.length - 65561) {
                throw new IllegalArgumentException("Invalid metadata length: " + fallLength);
            }
            byte[] fallMetadata = new byte[fallLength];
            System.arraycopy(data, 65561, fallMetadata, 0, fallLength);

            // The result is the first segment followed directly by the second, and
            // parseMetaDataBytes reads it as one continuous stream.
            byte[] b = new byte[riseLength + fallLength];
            System.arraycopy(riseMetadata, 0, b, 0, riseLength);
            System.arraycopy(fallMetadata, 0, b, riseLength, fallLength);
            return b;
        }
    }

    @Override
    public GTCMetaDataContainer parseMetaDataBytes(byte[] data) {

        GTCMetaDataContainer metaDataContainer = new GTCMetaDataContainer();
        // The buffer is sized exactly to data, and every pop below consumes bytes in order.
        // Reading past the end throws BufferUnderflowException, so the input must hold the full
        // layout for the detected frame size.
        MetaDataConvert metaDataConvert = new MetaDataConvert(data.length);

        for (byte ui8Data : data) {
            metaDataConvert.pushUint8ToData(ui8Data);
        }

        // Rewinds after filling; without it the first pop would start at the end of the buffer and
        // fail.
        metaDataConvert.reset();

        // The layout starts with two four-byte version records: the metadata layout first, then
        // the software.
        GTCVersionNo tyMetaDataLayoutVersion = new GTCVersionNo();
        tyMetaDataLayoutVersion.setUi8Main((metaDataConvert.popUint8FromPayloadData()));
        tyMetaDataLayoutVersion.setUi8Sub(metaDataConvert.popUint8FromPayloadData());
        tyMetaDataLayoutVersion.setUi8Bug(metaDataConvert.popUint8FromPayloadData());
        tyMetaDataLayoutVersion.setUi8Dummy(metaDataConvert.popUint8FromPayloadData());
        metaDataContainer.setTyMetaDataLayoutVersion(tyMetaDataLayoutVersion);

        GTCVersionNo tySwVersion = new GTCVersionNo();
        tySwVersion.setUi8Main((metaDataConvert.popUint8FromPayloadData()));
        tySwVersion.setUi8Sub(metaDataConvert.popUint8FromPayloadData());
        tySwVersion.setUi8Bug(metaDataConvert.popUint8FromPayloadData());
        tySwVersion.setUi8Dummy(metaDataConvert.popUint8FromPayloadData());
        metaDataContainer.setTySwVersion(tySwVersion);

        // The 19 raw bytes are turned into hex and back into characters, one char per byte, so
        // trailing zero bytes stay in the name as NUL characters.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 19; i++) {
            sb.append(String.format("%02X", metaDataConvert.popUint8FromPayloadData()));
        }
        metaDataContainer.setStrDeviceName(hexToASCII(sb.toString()));

        metaDataContainer.setArrui8Aligning01(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        // The serial number is read through UnionUint32, whose field order fixes the byte order.
        metaDataContainer.setUi32DeviceSerialNoNumericalPart(metaDataConvert.popUint32FromPayloadData());

        int matrixX;
        int matrixY;
        // The frame size depends on this name from the metadata, not on connectedDevice: 256x192
        // when it contains the marker, otherwise 160x120. It is kept in deviceName for the later
        // conversion steps.
        deviceName = hexToASCII(sb.toString());
        if (deviceName.contains("GTC_600C")) {
            matrixX = 256;
            matrixY = 192;
        } else {
            matrixX = 160;
            matrixY = 120;
        }
        // The frame is read row by row as little-endian 16-bit values, matrixY*matrixX of them
        // (49152 or 19200), so its size shifts the position of every field after it.
        int[][] arrui16FrameBufferTempDataInCentiDegC = new int[matrixY][matrixX];
        for (int y = 0; y < matrixY; y++) {
            for (int x = 0; x < matrixX; x++) {
                arrui16FrameBufferTempDataInCentiDegC[y][x] = metaDataConvert.popUint16FromPayloadData();
            }
        }
        metaDataContainer.setArrui16FrameBufferTempDataInCentiDegC(arrui16FrameBufferTempDataInCentiDegC);

        metaDataContainer.setFlScaleTempMinInDegC(metaDataConvert.popFloatFromPayloadData());
        metaDataContainer.setFlScaleTempMaxInDegC(metaDataConvert.popFloatFromPayloadData());

        metaDataContainer.setDisplaySettingsfirstByte(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setDisplaySettingsSecondByte(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setDisplaySettingsthirdByte(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setDisplaySettingsfourthByte(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setUi8ColorPalletteIndex(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setArrui8Aligning02(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        // These picture-in-picture sizes later choose the window that setThermalValues converts.
        metaDataContainer.setUi16PicInPicSizeX(metaDataConvert.popUint16FromPayloadData());
        metaDataContainer.setUi16PicInPicSizeY(metaDataConvert.popUint16FromPayloadData());
        metaDataContainer.setUi8Opacity(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setUi8HotSeekerThdInPer(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setUi8ColdSeekerThdInPer(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setUi8CenterFieldOfInterestRadius(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setArrui8Aligning03(metaDataConvert.popUint16FromPayloadData());
        metaDataContainer.setFlReflectedTempInDegC(metaDataConvert.popFloatFromPayloadData());
        metaDataContainer.setFlSysTemperatureInDegC(metaDataConvert.popFloatFromPayloadData());
        metaDataContainer.setFlUserEmissionDegree(metaDataConvert.popFloatFromPayloadData());
        metaDataContainer.setUi8EmissivityMaterial(metaDataConvert.popUint8FromPayloadData());

        int[] arrui8Aligning05 = new int[3];
        for (int i = 0; i < 3; i++) {
            arrui8Aligning05[i] = metaDataConvert.popUint8FromPayloadData();
        }
        metaDataContainer.setArrui8Aligning05(arrui8Aligning05);


        metaDataContainer.setI16VisCamShiftVgaX(metaDataConvert.popUint16FromPayloadData());
        metaDataContainer.setI16VisCamShiftVgaY(metaDataConvert.popUint16FromPayloadData());

        metaDataContainer.setUi8VisCamFlipX(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));
        metaDataContainer.setUi8VisCamFlipY(CastUtil.uByteToInt(metaDataConvert.popUint8FromPayloadData()));

        metaDataContainer.setArrui8Aligning04(metaDataConvert.popUint16FromPayloadData());
        metaDataContainer.setFlVisCamScaleVgaQvga(metaDataConvert.popFloatFromPayloadData());


        metaDataContainer.setUi8WarmupModeActive(metaDataConvert.popUint8FromPayloadData());
        metaDataContainer.setUi8IrGainMode(metaDataConvert.popUint8FromPayloadData());

        metaDataContainer.setI16InaccuracyWarningLowGainLowTempThdInDegC(metaDataConvert.popUint16FromPayloadData());
        metaDataContainer.setI16InaccuracyWarningHighGainHighTempThdInDegC(metaDataConvert.popUint16FromPayloadData());

        metaDataContainer.setArrui8Aligning06(metaDataConvert.popUint16FromPayloadData());
        int reserveArraySize = 6;
        // Only layout version 2.0.1 carries a three-byte date code before the reserve area, and
        // then five reserve words are read instead of six.
        if (isNewMetadataVersion(metaDataContainer.getTyMetaDataLayoutVersion())) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                stringBuilder.append(String.format("%02X", metaDataConvert.popUint8FromPayloadData()));
            }
            metaDataContainer.setStrDeviceDateCode(hexToASCII(stringBuilder.toString()));
            reserveArraySize = 5;
        }
        int[] arrui32Reserve = new int[reserveArraySize];
        for (int i = 0; i < reserveArraySize; i++) {
            arrui32Reserve[i] = metaDataConvert.popUint32FromPayloadData();
        }
        metaDataContainer.setArrui32Reserve(arrui32Reserve);

        int picInPicSizeX = metaDataContainer.getUi16PicInPicSizeX();
        int picInPicSizeY = metaDataContainer.getUi16PicInPicSizeY();

        // Window offsets are derived from 320 and 240 minus these sizes, so the thermal array,
        // min, max, center and offsets are set only when both sizes fit; otherwise those container
        // fields are left as they were.
        if (picInPicSizeY <= 240 && picInPicSizeX <= 320) {
            setThermalValues(arrui16FrameBufferTempDataInCentiDegC, picInPicSizeX, picInPicSizeY, metaDataContainer);
        }

        // Each bit of the first display byte maps to one flag; padding to eight characters puts
        // bit 7 at index 0.
        String first = Integer.toBinaryString(metaDataContainer.getDisplaySettingsfirstByte());
        first = convertToEightBitFormat(first, false);
        storeDisplaySettingsBitByBit(first, metaDataContainer);
        // Only the two lowest bits of the second byte are used.
        String second = Integer.toBinaryString(metaDataContainer.getDisplaySettingsSecondByte() & 0x3);
        second = convertToEightBitFormat(second, true);
        storeDisplaySettingsBitByBitSecondByte(second, metaDataContainer);
        return metaDataContainer;
    }

    /**
     * Requires an exact match on main, sub and bug numbers; any other version, newer ones
     * included, takes the six-word reserve path.
     */
    private boolean isNewMetadataVersion(GTCVersionNo tyMetaDataLayoutVersion) {
        return tyMetaDataLayoutVersion.getUi8Main() == 2 && tyMetaDataLayoutVersion.getUi8Sub() == 0 && tyMetaDataLayoutVersion.getUi8Bug() == 1;
    }

    /**
     * Index 0 is bit 1 (display in °F) and index 1 is bit 0 (center spot). Example: second byte
     * 0x02 gives "10", so only the °F flag is set. Flags are only ever set to true, never cleared.
     */
    private void storeDisplaySettingsBitByBitSecondByte(String second, GTCMetaDataContainer metaDataContainer) {
        char[] ch = second.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            if (ch[i] == '1') {
                switch (i) {
                    case 0:
                        metaDataContainer.setDisplayInDegF(true);
                        break;
                    case 1:
                        metaDataContainer.setCenterSpotEnabled(true);
                        break;
                }
            }

        }
    }

    /**
     * Left-pads with zeros to 8 characters, or to 2 when isSecond is true; longer input is
     * returned unchanged.
     */
    private String convertToEightBitFormat(String first, boolean isSecond) {
        StringBuilder first1 = new StringBuilder(first);
        int bitSize = isSecond ? 2 : 8;
        while (first1.length() < bitSize) {
            first1.insert(0, '0');
        }
        return first1.toString();
    }

    /**
     * Converts the picture-in-picture window of the raw frame to °C and stores the array, center,
     * min, max and offsets in the container. Cells outside the window stay 0.
     */
    private void setThermalValues(int[][] arrui16FrameBufferTempDataInCentiDegC, int picInPicSizeX, int picInPicSizeY, GTCMetaDataContainer metaDataContainer) {
        float[][] thermalValues;
        float centerTemp = 0;
        int xOffset;
        int yOffset;
        if (deviceName.contains("GTC_600C")) {
            // On the 256x192 model the offsets are (320 - size) / 2.5, truncated. Example: PiP
            // 160x120 gives xOffset 64 and yOffset 48, so columns 64..191 and rows 48..143 are
            // converted.
            xOffset = (int) ((320 - picInPicSizeX) / 2.5f);
            yOffset = (int) ((240 - picInPicSizeY) / 2.5f);
            thermalValues = new float[192][256];
            for (int y = yOffset; y < 192 - yOffset; y++) {
                for (int x = xOffset; x < 256 - xOffset; x++) {
                    int temp = arrui16FrameBufferTempDataInCentiDegC[y][x];
                    // On this model values are in deci°C, and anything above 9999 is treated as a
                    // negative reading.
                    if (temp > 9999) {
                        // Negative value: invert the bits and add one
                        char[] cInv = Integer.toBinaryString(temp).toCharArray();
                        for (int i = 0; i < cInv.length; i++) {
                            if (cInv[i] == '1') {
                                cInv[i] = '0';
                            } else if (cInv[i] == '0') {
                                cInv[i] = '1';
                            }
                        }
                        String cInvNew = new String(cInv);
                        int cIntTemp = Integer.parseInt(cInvNew, 2);
                        temp = (cIntTemp + 1);
                        float temByTen = temp / 10.0f;
                        thermalValues[y][x] = -temByTen;
                        // Negative readings colder than -20 °C are clamped to -20.
                        if (temByTen > 20) {
                            thermalValues[y][x] = -20;
                        }
                    } else {
                        // Convert deci°C to °C
                        thermalValues[y][x] = arrui16FrameBufferTempDataInCentiDegC[y][x] / 10.0f;
                    }
                }
            }
            // Set temperature of the center spot in °C
            centerTemp = calcAvgCenterSpot600C(thermalValues);
        } else {
            // On the 160x120 model the offsets are (320 - size) / 4. Example: PiP 160x120 gives 40
            // and 30, so columns 40..119 and rows 30..89 are converted. Values are centi°C shifted
            // by 10000, so raw 12500 becomes 25.00 °C.
            xOffset = (320 - picInPicSizeX) / 4;
            yOffset = (240 - picInPicSizeY) / 4;
            thermalValues = new float[120][160];
            // The center is taken from the raw frame before conversion, then converted by
            // getTempInDegrees.
            centerTemp = getTempInDegrees(calcAvgCenterSpot(arrui16FrameBufferTempDataInCentiDegC));
            for (int y = yOffset; y < 120 - yOffset; y++) {
                for (int x = xOffset; x < 160 - xOffset; x++) {
                    // Convert centi°C to °C
                    thermalValues[y][x] = (arrui16FrameBufferTempDataInCentiDegC[y][x] - 10000) / 100.f;
                }
            }
        }


        // Min and max start from the window's first cell and scan only that window, so the zeros
        // outside it do not affect them.
        float minTemp = thermalValues[yOffset][xOffset];
        float maxTemp = thermalValues[yOffset][xOffset];

        int xMax;
        int yMax;
        if (deviceName.contains("GTC_600C")) {
            xMax = 256;
            yMax = 192;
        } else {
            xMax = 160;
            yMax = 120;
        }


        for (int y = yOffset; y < yMax - yOffset; y++) {
            for (int x = xOffset; x < xMax - xOffset; x++) {
                if (minTemp > thermalValues[y][x]) {
                    minTemp = thermalValues[y][x];
                }
                if (maxTemp < thermalValues[y][x]) {
                    maxTemp = thermalValues[y][x];
                }
            }
        }
        metaDataContainer.setMin(minTemp);
        metaDataContainer.setMax(maxTemp);
        metaDataContainer.setCenter(centerTemp);
        metaDataContainer.setThermalValues(thermalValues);
        metaDataContainer.setxOffset(xOffset);
        metaDataContainer.setyOffset(yOffset);
    }


    /**
     * Returns the value unchanged on the 256x192 model; otherwise applies (v - 10000) / 100.
     * setThermalValues calls it only on the 160x120 path, so the second rule applies there.
     */
    private float getTempInDegrees(float getCenSpotTempInDegC) {
        float centerTemp;
        // Convert to °C
        if (deviceName.contains("GTC_600C")) {
            centerTemp = getCenSpotTempInDegC;
        } else {
            centerTemp = (getCenSpotTempInDegC - 10000.f) / 100.f;
        }


        return centerTemp;
    }

    /**
     * Averages the four raw cells at rows 59-60 and columns 79-80 around the center of the 160x120
     * frame; the result is still in raw units.
     */
    private float calcAvgCenterSpot(int[][] arrui16FrameBufferTempDataInCentiDegC) {
        return (float) (arrui16FrameBufferTempDataInCentiDegC[60 - 1][80 - 1]
                + arrui16FrameBufferTempDataInCentiDegC[60][80 - 1]
                + arrui16FrameBufferTempDataInCentiDegC[60 - 1][80]
                + arrui16FrameBufferTempDataInCentiDegC[60][80]) / 4;
    }

    /**
     * Averages the four already-converted °C cells at rows 95-96 and columns 127-128; if the
     * window leaves those cells unconverted, they count as 0.
     */
    private float calcAvgCenterSpot600C(float[][] thermalValues) {
        return (thermalValues[96 - 1][128 - 1]
                + thermalValues[96][128 - 1]
                + thermalValues[96 - 1][128]
                + thermalValues[96][128]) / 4;
    }

    /**
     * Index 0 is bit 7 (cold spot), running down to index 7, which is bit 0 (automatic temperature
     * scale). Example: a first byte of 0x81 gives "10000001" and sets the cold-spot and auto-scale
     * flags.
     */
    private void storeDisplaySettingsBitByBit(String sequence, GTCMetaDataContainer metaDataContainer) {
        char[] ch = sequence.toCharArray();

        for (int i = 0; i < ch.length; i++) {
            if (ch[i] == '1') {
                switch (i) {
                    case 0:
                        metaDataContainer.setColdSpotEnabled(true);
                        break;
                    case 1:
                        metaDataContainer.setHotSpotEnabled(true);
                        break;
                    case 2:
                        metaDataContainer.setColdSeeker(true);
                        break;
                    case 3:
                        metaDataContainer.setHotSeeker(true);
                        break;
                    case 4:
                        metaDataContainer.setPicInPicEnabled(true);
                        break;
                    case 5:
                        metaDataContainer.setAlphaEnabled(true);
                        break;
                    case 6:
                        metaDataContainer.setVisCamColor(true);
                        break;
                    case 7:
                        metaDataContainer.setTempScaleAuto(true);
                        break;
                }
            }

        }
    }

    /**
     * Turns each pair of hex digits into one char of value 0-255. The input length must be even,
     * which holds here because each byte is formatted as two digits.
     */
    private static String hexToASCII(String hexValue) {
        StringBuilder output = new StringBuilder("");
        for (int i = 0; i < hexValue.length(); i += 2) {
            String str = hexValue.substring(i, i + 2);
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }

}
