/*
 * Holds the metadata of one thermal image as plain values and does no work beyond storing and
 * returning them. A few fields are public and also have setters, so code may reach them either
 * way. Arrays given to the setters are stored as they are, not copied, so later changes by the
 * caller show through. Nothing here keeps the raw display-setting ints and the boolean flags in
 * step, so whoever fills the object must set each of them.
 */
package com.bosch.ptmt.thermal.model;

/**
 * Metadata of one thermal camera image, as GTCMetaDataParserImpl reads it field by field from the
 * JPEG: versions, device name, the raw temperature frame, the scale range, the display settings
 * (one flag per bit) and the values derived from the frame (temperatures in degrees Celsius with
 * their minimum, maximum and centre spot, and the offsets of the picture-in-picture area).
 * Field names follow the camera's metadata layout.
 */
public class GTCMetaDataContainer {

    /** Offsets of the picture-in-picture area within the thermal frame, in frame pixels. */
    public int xOffset;
    /**
     * Public like xOffset, so a direct write and setyOffset both reach the same field.
     */
    public int yOffset;
    /** Lowest, highest and centre-spot temperature of the visible area, in degrees Celsius. */
    public float min;
    public float max;
    public float center;
    /** Temperatures in degrees Celsius, indexed [y][x]. */
    public float[][] thermalValues;
    /**
     * Stored as a GTCVersionNo object rather than as a number, so comparing versions is up to that
     * class.
     */
    private GTCVersionNo tyMetaDataLayoutVersion;
    private GTCVersionNo tySwVersion;
    private String strDeviceName;
    private int arrui8Aligning01;
    private int ui32DeviceSerialNoNumericalPart;
    /**
     * Kept as an int[][] apart from the float thermalValues. No method here turns one into the
     * other, so a reader must pick the one it needs.
     */
    private int[][] arrui16FrameBufferTempDataInCentiDegC;
    /**
     * The two scale limits are stored as given. Nothing here checks that the minimum is below the
     * maximum or relates them to min and max.
     */
    private float flScaleTempMinInDegC;
    private float flScaleTempMaxInDegC;
    /**
     * Each of the four display-setting ints is stored as passed, and no bit is read from them in
     * this class. The flags further down therefore have to be set on their own.
     */
    private int displaySettingsfirstByte;
    private int displaySettingsSecondByte;
    private int displaySettingsthirdByte;
    private int displaySettingsfourthByte;
    /**
     * An int with a getter and setter and no range check, so an index outside the palette list is
     * kept as it is.
     */
    private int ui8ColorPalletteIndex;
    private int arrui8Aligning02;
    /**
     * The two size fields have getters, are stored without checks and do not change with
     * picInPicEnabled.
     */
    private int ui16PicInPicSizeX;
    private int ui16PicInPicSizeY;
    private int ui8Opacity;
    private int ui8HotSeekerThdInPer;
    private int ui8ColdSeekerThdInPer;
    private int ui8CenterFieldOfInterestRadius;
    private int arrui8Aligning03;
    private float flReflectedTempInDegC;
    private float flSysTemperatureInDegC;
    private float flUserEmissionDegree;
    /**
     * Java bytes are signed, so a caller that narrows an int above 127 into this field reads it
     * back negative. The same holds for ui8WarmupModeActive and ui8IrGainMode.
     */
    private byte ui8EmissivityMaterial;
    /**
     * Array fields such as this one and arrui32Reserve hold the caller's own array.
     */
    private int[] arrui8Aligning05;
    private int i16VisCamShiftVgaX;
    private int i16VisCamShiftVgaY;
    private int ui8VisCamFlipX;
    private int ui8VisCamFlipY;
    private int arrui8Aligning04;
    private float flVisCamScaleVgaQvga;
    private byte ui8WarmupModeActive;
    private byte ui8IrGainMode;
    private int i16InaccuracyWarningLowGainLowTempThdInDegC;
    private int i16InaccuracyWarningHighGainHighTempThdInDegC;
    private int arrui8Aligning06;
    private String strDeviceDateCode;
    private int[] arrui32Reserve;
    /**
     * With no constructor, every boolean flag starts false until its setter runs.
     */
    private boolean coldSpotEnabled;
    private boolean hotSpotEnabled;
    private boolean coldSeeker;
    private boolean hotSeeker;
    private boolean picInPicEnabled;
    private boolean alphaEnabled;
    private boolean visCamColor;
    private boolean tempScaleAuto;
    private boolean displayInDegF;
    private boolean centerSpotEnabled;

    public GTCVersionNo getTyMetaDataLayoutVersion() {
        return tyMetaDataLayoutVersion;
    }

    public void setTyMetaDataLayoutVersion(GTCVersionNo tyMetaDataLayoutVersion) {
        this.tyMetaDataLayoutVersion = tyMetaDataLayoutVersion;
    }

    public void setTySwVersion(GTCVersionNo tySwVersion) {
        this.tySwVersion = tySwVersion;
    }

    public String getStrDeviceName() {
        return strDeviceName;
    }

    /**
     * The name is kept as the String given, which may be null.
     */
    public void setStrDeviceName(String strDeviceName) {
        this.strDeviceName = strDeviceName;
    }

    public void setArrui8Aligning01(int arrui8Aligning01) {
        this.arrui8Aligning01 = arrui8Aligning01;
    }

    public void setUi32DeviceSerialNoNumericalPart(int ui32DeviceSerialNoNumericalPart) {
        this.ui32DeviceSerialNoNumericalPart = ui32DeviceSerialNoNumericalPart;
    }

    /**
     * Keeps the given array itself. Rows and columns are whatever the caller built, with no size
     * check.
     */
    public void setArrui16FrameBufferTempDataInCentiDegC(int[][] arrui16FrameBufferTempDataInCentiDegC) {
        this.arrui16FrameBufferTempDataInCentiDegC = arrui16FrameBufferTempDataInCentiDegC;
    }

    public float getFlScaleTempMinInDegC() {
        return flScaleTempMinInDegC;
    }

    public void setFlScaleTempMinInDegC(float flScaleTempMinInDegC) {
        this.flScaleTempMinInDegC = flScaleTempMinInDegC;
    }

    public float getFlScaleTempMaxInDegC() {
        return flScaleTempMaxInDegC;
    }

    public void setFlScaleTempMaxInDegC(float flScaleTempMaxInDegC) {
        this.flScaleTempMaxInDegC = flScaleTempMaxInDegC;
    }

    public int getDisplaySettingsfirstByte() {
        return displaySettingsfirstByte;
    }

    /**
     * Stores the int only; flags such as coldSpotEnabled are not derived from it.
     */
    public void setDisplaySettingsfirstByte(int displaySettingsfirstByte) {
        this.displaySettingsfirstByte = displaySettingsfirstByte;
    }

    public int getDisplaySettingsSecondByte() {
        return displaySettingsSecondByte;
    }

    public void setDisplaySettingsSecondByte(int displaySettingsSecondByte) {
        this.displaySettingsSecondByte = displaySettingsSecondByte;
    }

    public void setDisplaySettingsthirdByte(int displaySettingsthirdByte) {
        this.displaySettingsthirdByte = displaySettingsthirdByte;
    }

    public void setDisplaySettingsfourthByte(int displaySettingsfourthByte) {
        this.displaySettingsfourthByte = displaySettingsfourthByte;
    }

    public int getUi8ColorPalletteIndex() {
        return ui8ColorPalletteIndex;
    }

    public void setUi8ColorPalletteIndex(int ui8ColorPalletteIndex) {
        this.ui8ColorPalletteIndex = ui8ColorPalletteIndex;
    }

    public void setArrui8Aligning02(int arrui8Aligning02) {
        this.arrui8Aligning02 = arrui8Aligning02;
    }

    public int getUi16PicInPicSizeX() {
        return ui16PicInPicSizeX;
    }

    public void setUi16PicInPicSizeX(int ui16PicInPicSizeX) {
        this.ui16PicInPicSizeX = ui16PicInPicSizeX;
    }

    public int getUi16PicInPicSizeY() {
        return ui16PicInPicSizeY;
    }

    public void setUi16PicInPicSizeY(int ui16PicInPicSizeY) {
        this.ui16PicInPicSizeY = ui16PicInPicSizeY;
    }

    public int getUi8Opacity() {
        return ui8Opacity;
    }

    public void setUi8Opacity(int ui8Opacity) {
        this.ui8Opacity = ui8Opacity;
    }

    public void setUi8HotSeekerThdInPer(int ui8HotSeekerThdInPer) {
        this.ui8HotSeekerThdInPer = ui8HotSeekerThdInPer;
    }

    public void setUi8ColdSeekerThdInPer(int ui8ColdSeekerThdInPer) {
        this.ui8ColdSeekerThdInPer = ui8ColdSeekerThdInPer;
    }

    public void setUi8CenterFieldOfInterestRadius(int ui8CenterFieldOfInterestRadius) {
        this.ui8CenterFieldOfInterestRadius = ui8CenterFieldOfInterestRadius;
    }

    public void setArrui8Aligning03(int arrui8Aligning03) {
        this.arrui8Aligning03 = arrui8Aligning03;
    }

    public float getFlReflectedTempInDegC() {
        return flReflectedTempInDegC;
    }

    public void setFlReflectedTempInDegC(float flReflectedTempInDegC) {
        this.flReflectedTempInDegC = flReflectedTempInDegC;
    }

    public void setFlSysTemperatureInDegC(float flSysTemperatureInDegC) {
        this.flSysTemperatureInDegC = flSysTemperatureInDegC;
    }

    /**
     * Returned as stored, with no range check.
     */
    public float getFlUserEmissionDegree() {
        return flUserEmissionDegree;
    }

    public void setFlUserEmissionDegree(float flUserEmissionDegree) {
        this.flUserEmissionDegree = flUserEmissionDegree;
    }

    /**
     * The parameter is a byte, so a caller holding an int must cast it down first.
     */
    public void setUi8EmissivityMaterial(byte ui8EmissivityMaterial) {
        this.ui8EmissivityMaterial = ui8EmissivityMaterial;
    }

    public void setArrui8Aligning05(int[] arrui8Aligning05) {
        this.arrui8Aligning05 = arrui8Aligning05;
    }

    public void setI16VisCamShiftVgaX(int i16VisCamShiftVgaX) {
        this.i16VisCamShiftVgaX = i16VisCamShiftVgaX;
    }

    public void setI16VisCamShiftVgaY(int i16VisCamShiftVgaY) {
        this.i16VisCamShiftVgaY = i16VisCamShiftVgaY;
    }

    public void setUi8VisCamFlipX(int ui8VisCamFlipX) {
        this.ui8VisCamFlipX = ui8VisCamFlipX;
    }

    public void setUi8VisCamFlipY(int ui8VisCamFlipY) {
        this.ui8VisCamFlipY = ui8VisCamFlipY;
    }

    public void setArrui8Aligning04(int arrui8Aligning04) {
        this.arrui8Aligning04 = arrui8Aligning04;
    }

    public float getFlVisCamScaleVgaQvga() {
        return flVisCamScaleVgaQvga;
    }

    public void setFlVisCamScaleVgaQvga(float flVisCamScaleVgaQvga) {
        this.flVisCamScaleVgaQvga = flVisCamScaleVgaQvga;
    }

    public void setUi8WarmupModeActive(byte ui8WarmupModeActive) {
        this.ui8WarmupModeActive = ui8WarmupModeActive;
    }

    public void setUi8IrGainMode(byte ui8IrGainMode) {
        this.ui8IrGainMode = ui8IrGainMode;
    }

    public void setI16InaccuracyWarningLowGainLowTempThdInDegC(int i16InaccuracyWarningLowGainLowTempThdInDegC) {
        this.i16InaccuracyWarningLowGainLowTempThdInDegC = i16InaccuracyWarningLowGainLowTempThdInDegC;
    }

    public void setI16InaccuracyWarningHighGainHighTempThdInDegC(int i16InaccuracyWarningHighGainHighTempThdInDegC) {
        this.i16InaccuracyWarningHighGainHighTempThdInDegC = i16InaccuracyWarningHighGainHighTempThdInDegC;
    }

    public void setArrui8Aligning06(int arrui8Aligning06) {
        this.arrui8Aligning06 = arrui8Aligning06;
    }

    public void setStrDeviceDateCode(String strDeviceDateCode) {
        this.strDeviceDateCode = strDeviceDateCode;
    }

    public void setArrui32Reserve(int[] arrui32Reserve) {
        this.arrui32Reserve = arrui32Reserve;
    }

    /**
     * The spot and seeker flags are independent fields, so enabling one clears no other.
     */
    public boolean isColdSpotEnabled() {
        return coldSpotEnabled;
    }

    public void setColdSpotEnabled(boolean coldSpotEnabled) {
        this.coldSpotEnabled = coldSpotEnabled;
    }

    public boolean isHotSpotEnabled() {
        return hotSpotEnabled;
    }

    public void setHotSpotEnabled(boolean hotSpotEnabled) {
        this.hotSpotEnabled = hotSpotEnabled;
    }

    public boolean isColdSeeker() {
        return coldSeeker;
    }

    public void setColdSeeker(boolean coldSeeker) {
        this.coldSeeker = coldSeeker;
    }

    public boolean isHotSeeker() {
        return hotSeeker;
    }

    public void setHotSeeker(boolean hotSeeker) {
        this.hotSeeker = hotSeeker;
    }

    /**
     * Only a flag: the size fields and the offsets keep their values whether it is true or false.
     */
    public boolean isPicInPicEnabled() {
        return picInPicEnabled;
    }

    public void setPicInPicEnabled(boolean picInPicEnabled) {
        this.picInPicEnabled = picInPicEnabled;
    }

    public boolean isAlphaEnabled() {
        return alphaEnabled;
    }

    public void setAlphaEnabled(boolean alphaEnabled) {
        this.alphaEnabled = alphaEnabled;
    }

    public boolean isVisCamColor() {
        return visCamColor;
    }

    public void setVisCamColor(boolean visCamColor) {
        this.visCamColor = visCamColor;
    }

    /**
     * Only reports the flag; the scale limits stored above are kept either way and are not
     * recalculated here.
     */
    public boolean isTempScaleAuto() {
        return tempScaleAuto;
    }

    public void setTempScaleAuto(boolean tempScaleAuto) {
        this.tempScaleAuto = tempScaleAuto;
    }

    public void setDisplayInDegF(boolean displayInDegF) {
        this.displayInDegF = displayInDegF;
    }

    public boolean isCenterSpotEnabled() {
        return centerSpotEnabled;
    }

    public void setCenterSpotEnabled(boolean centerSpotEnabled) {
        this.centerSpotEnabled = centerSpotEnabled;
    }

    /**
     * Returns the public min field, which code may also have changed directly.
     */
    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public float getCenter() {
        return center;
    }

    public void setCenter(float center) {
        this.center = center;
    }

    /**
     * Stores the array itself, so the [y][x] rows stay shared with the caller. There is no getter;
     * readers use the public field.
     */
    public void setThermalValues(float[][] thermalValues) {
        this.thermalValues = thermalValues;
    }

    /**
     * Writes the same field as the public xOffset, so a value set either way is seen both ways.
     */
    public void setxOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    public void setyOffset(int yOffset) {
        this.yOffset = yOffset;
    }
}
