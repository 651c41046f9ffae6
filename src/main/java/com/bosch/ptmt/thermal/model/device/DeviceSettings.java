package com.bosch.ptmt.thermal.model.device;

import com.bosch.mtprotocol.glm100C.message.settings.SettingsMessage;

import java.io.Serializable;

/**
 * Contains all device settings like the meas. or angle unit.
 */
public class DeviceSettings implements Serializable {

    /**
     * Altering the fields while keeping 1L breaks compatibility with instances serialized earlier.
     */
    private static final long serialVersionUID = 1L;
    /**
     * All settings are raw ints exactly as SettingsMessage delivers them, including the *Enabled
     * flags. No range checks are made here.
     */
    private int backlightMode;
    private int spiritLevelEnabled;
    private int speakerEnabled;
    private int measurementUnit;
    private int angleUnit;
    private int dispRotationEnabled;
    private int laserPointerEnabled;
    
    
    /**
     * Hidden Constructor!
     */
    private  DeviceSettings(){
        
    }

    /**
     * Create a DeviceSettings object with a SettingsMessage object
     * 
     * @param settings - SettingsMessage
     * @see SettingsMessage
     */
    public DeviceSettings(SettingsMessage settings){
        // The private constructor does nothing. The only public way to build an instance is from a
        // SettingsMessage.
        this();
        this.spiritLevelEnabled = settings.getSpiritLevelEnabled();
        this.dispRotationEnabled = settings.getDispRotationEnabled();
        this.speakerEnabled = settings.getSpeakerEnabled();
        this.laserPointerEnabled = settings.getLaserPointerEnabled();
        this.backlightMode = settings.getBacklightMode();
        this.angleUnit = settings.getAngleUnit();
        this.measurementUnit = settings.getMeasurementUnit();
    }
    
    
    public int getAngleUnit() {
        return angleUnit;
    }

    public int getBacklightMode() {
        return backlightMode;
    }

    public int getDispRotationEnabled() {
        return dispRotationEnabled;
    }

    public int getLaserPointerEnabled() {
        return laserPointerEnabled;
    }

    public int getMeasurementUnit() {
        return measurementUnit;
    }
    
    public int getSpeakerEnabled() {
        return speakerEnabled;
    }

    public int getSpiritLevelEnabled() {
        return spiritLevelEnabled;
    }

    /**
     * Set the angleUnit
     * 
     * @param angleUnit - angleUnit
     */
    public void setAngleUnit(int angleUnit) {
        this.angleUnit = angleUnit;
    }

    /**
     * Set the backlightMode
     * 
     * @param backlightMode -backlightMode
     */
    public void setBacklightMode(int backlightMode) {
        this.backlightMode = backlightMode;
    }

    /**
     * Set the dispRotationEnabled
     * 
     * @param dispRotationEnabled - dispRotationEnabled
     */
    public void setDispRotationEnabled(int dispRotationEnabled) {
        this.dispRotationEnabled = dispRotationEnabled;
    }

    /**
     * Set the laserPointerEnabled
     * 
     * @param laserPointerEnabled - laserPointerEnabled
     */
    public void setLaserPointerEnabled(int laserPointerEnabled) {
        this.laserPointerEnabled = laserPointerEnabled;
    }

    /**
     * Set the measurementUnit
     * 
     * @param measurementUnit - measurementUnit
     */
    public void setMeasurementUnit(int measurementUnit) {
        this.measurementUnit = measurementUnit;
    }

    /**
     * Set the speakerEnabled
     * 
     * @param speakerEnabled - speakerEnabled
     */
    public void setSpeakerEnabled(int speakerEnabled) {
        this.speakerEnabled = speakerEnabled;
    }

    /**
     * Set the spiritLevelEnabled
     * 
     * @param spiritLevelEnabled - spiritLevelEnabled
     */
    public void setSpiritLevelEnabled(int spiritLevelEnabled) {
        this.spiritLevelEnabled = spiritLevelEnabled;
    }
}
