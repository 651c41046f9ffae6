/*
 * Puts device measurement data into one object, filled either field by field from a
 * SyncInputMessage or mapped from an EDCInputMessage. Setters are private except those for
 * distance1, distance2 and laserOn, so all other fields are fixed by the constructor. The EDC
 * constructor first zeroes the fields, copies the laser state and routes the reference edge to the
 * angle or distance reference. It then converts the mode with turnEDCModeToSyncMode, and per
 * devMode moves result, comp1 and comp2 into result and distance1 to distance3, sets
 * calcIndicator, or overrides the mode.
 */
package com.bosch.ptmt.thermal.model.device;

import com.bosch.mtprotocol.glm100C.message.edc.EDCInputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncInputMessage;

import java.io.Serializable;

/**
 * Wrapper containing all values of {@link SyncInputMessage} and {@link EDCInputMessage}.
 */
public class MTSyncContainer implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * In the EDC path, soc, temperature and errors are non-zero only for devModes 59 and 63, where
     * they are truncated from float values.
     */
    private int angleReference;
    private int soc;
    private int temperature;
    private int distReference;
    private int mode;
    private int timestamp;
    private int laserOn;
    private int measListIndex;
    private int errors;
    private int calcIndicator;
    private int configUnits;

    /**
     * The EDC path never fills angle, so it stays 0 there. Only result and the three distance
     * slots receive measured values.
     */
    private float angle;
    private float result;
    private float distance3;
    private float distance2;
    private float distance1;

    /**
     * Constructor for creating an empty MTSyncContainer, not filled with values.
     */
    public MTSyncContainer() {
    }

    /**
     * Constructor which immediately fills the MTSyncContainer with the given {@link SyncInputMessage} values
     *
     * @param inputMessage - SyncInputMessage
     */
    public MTSyncContainer(SyncInputMessage inputMessage) {
        // A one-to-one copy in which no field is converted or defaulted.
        setMode(inputMessage.getMode());
        setCalcIndicator(inputMessage.getCalcIndicator());
        setDistReference(inputMessage.getDistReference());
        setAngleReference(inputMessage.getAngleReference());
        setConfigUnits(inputMessage.getConfigUnits());
        setSoc(inputMessage.getSoc());
        setTemperature(inputMessage.getTemperature());
        setResult(inputMessage.getResult());
        setDistance1(inputMessage.getDistance1());
        setDistance2(inputMessage.getDistance2());
        setDistance3(inputMessage.getDistance3());
        setAngle(inputMessage.getAngle());
        setTimestamp(inputMessage.getTimestamp());
        setLaserOn(inputMessage.getLaserOn());
        setErrors(inputMessage.getErrors());
        setMeasListIndex(inputMessage.getMeasListIndex());
    }

    /**
     * Constructor which immediately fills the MTSyncContainer with the given {@link EDCInputMessage} values
     *
     * @param inputMessage - EDCInputMessage
     */
    public MTSyncContainer(EDCInputMessage inputMessage) {
        // Every field the mode branches may leave untouched is set to 0 here. distReference is not
        // listed, but it keeps Java's default 0 unless the else branch below writes it.
        setAngleReference(0);
        setConfigUnits(0);
        setAngle(0);
        setMeasListIndex(0);
        setTimestamp(0);
        setTemperature(0);
        setSoc(0);
        setResult(0);
        setDistance1(0);
        setDistance2(0);
        setDistance3(0);
        setCalcIndicator(0);
        setErrors(0);

        setLaserOn(inputMessage.getLaserOn());

        int devMode = inputMessage.getDevMode();
        
        // Device modes 8, 9 and 61 put the reference edge into angleReference, and every other
        // mode puts it into distReference, so the other reference stays 0.
        if( devMode == 8 || devMode == 9 || devMode == 61 ) {
            setAngleReference(inputMessage.getRefEdge());
        } else {
            setDistReference(inputMessage.getRefEdge());
        }
        // This converted mode stays for every devMode except 59, 22, 23, 60, 61, 62 and 63, whose
        // branches overwrite it below.
        setMode(EDCInputMessage.turnEDCModeToSyncMode(devMode));

        // Where comp1 and comp2 go depends on the mode. Modes 4, 10, 11 and 16 to 21 keep the
        // order (comp1 to distance1), and mode 2 swaps it. Modes 6 and 25 put comp1 in distance2,
        // 7 and 26 put it in distance3, and 13 and 15 fill distance2 and distance3. A devMode with
        // no branch, such as 0 or 27, copies neither result nor components.
        if (devMode == 1) {
            setResult(inputMessage.getResult());
        } else if (devMode == 2) {
            setResult(inputMessage.getResult());
            setDistance1(inputMessage.getComp2());
            setDistance2(inputMessage.getComp1());
        } else if (devMode == 3) {
            setDistance1(inputMessage.getComp1());
        } else if (devMode == 4) {
            setResult(inputMessage.getResult());
            setDistance1(inputMessage.getComp1());
            setDistance2(inputMessage.getComp2());
        } else if (devMode == 5) {
            setDistance1(inputMessage.getComp1());
        } else if (devMode == 6) {
            setDistance2(inputMessage.getComp1());
        } else if (devMode == 7) {
            setResult(inputMessage.getResult());
            setDistance3(inputMessage.getComp1());
        } else if (devMode == 8) {
            setResult(inputMessage.getResult());
        } else if (devMode == 9) {
            setResult(inputMessage.getResult());
        } else if (devMode == 10) {
            setResult(inputMessage.getResult());
            setDistance1(inputMessage.getComp1());
            setDistance2(inputMessage.getComp2());
        } else if (devMode == 11) {
            setResult(inputMessage.getResult());
            setDistance1(inputMessage.getComp1());
            setDistance2(inputMessage.getComp2());
        } else if (devMode == 12) {
            setDistance1(inputMessage.getComp1());
        } else if (devMode == 13) {
            setResult(inputMessage.getResult());
            setDistance2(inputMessage.getComp1());
            setDistance3(inputMessage.getComp2());
        } else if (devMode == 14) {
            setDistance1(inputMessage.getComp1());
        } else if (devMode == 15) {
            setResult(inputMessage.getResult());
            setDistance2(inputMessage.getComp1());
            setDistance3(inputMessage.getComp2());
        } else if (devMode == 16) {
            // Modes 16, 18 and 20 set calcIndicator to 1, and 17, 19 and 21 set it to 2; every
            // other mode leaves it 0. Their value routing matches mode 4.
            setCalcIndicator(1);
            setResult(inputMessage.getResult());
            setDistance1(inputMessage.getComp1());
            setDistance2(inputMessage.getComp2());
        } else if (devMode == 17) {
            setCalcIndicator(2);
            setResult(inputMessage.getResult());
            setDistance1(inputMessage.getComp1());
            setDistance2(inputMessage.getComp2());
        } else if (devMode == 18) {
            setCalcIndicator(1);
            setResult(inputMessage.getResult());
            setDistance1(inputMessage.getComp1());
            setDistance2(inputMessage.getComp2());
        } else if (devMode == 19) {
            setCalcIndicator(2);
            setResult(inputMessage.getResult());
            setDistance1(inputMessage.getComp1());
            setDistance2(inputMessage.getComp2());
        } else if (devMode == 20) {
            setCalcIndicator(1);
            setResult(inputMessage.getResult());
            setDistance1(inputMessage.getComp1());
            setDistance2(inputMessage.getComp2());
        } else if (devMode == 21) {
            setCalcIndicator(2);
            setResult(inputMessage.getResult());
            setDistance1(inputMessage.getComp1());
            setDistance2(inputMessage.getComp2());
        } else if (devMode == 24) {
            setDistance1(inputMessage.getComp1());
        } else if (devMode == 25) {
            setDistance2(inputMessage.getComp1());
        } else if (devMode == 26) {
            setResult(inputMessage.getResult());
            setDistance3(inputMessage.getComp1());
        } else if (devMode == 59) {
            // The mode becomes 0, and the floats are truncated toward zero into int fields: a
            // result of 87.9 stores soc 87.
            setMode(0);
            setSoc((int)inputMessage.getResult());
            setTemperature((int)inputMessage.getComp1()); 
        } else if (devMode == 22) {
            // Modes 22, 61 and 62 keep their raw number instead of the converted one.
            setMode(22);
            setResult(inputMessage.getResult());
            setDistance1(inputMessage.getComp1());
            setDistance2(inputMessage.getComp2()); 
        } else if (devMode == 23) {
            setMode(0);
        } else if (devMode == 60) {
            // Here result carries a mode number. A whole value such as 4.0 is cast to 4 and
            // converted. A fractional value such as 4.5 is first turned into an int by
            // mtCastFromFloatToInt. Math.floor equals the value only for whole numbers, so NaN
            // also takes the second path.
            float defMode = inputMessage.getResult();
            double result = (double) defMode;
            boolean isWhole = (result == Math.floor(result));
            if (isWhole) {
                //result holds the mode as a plain number
                setMode(EDCInputMessage.turnEDCModeToSyncMode((int) inputMessage.getResult()));
            } else {
                //float cast to int
                int calculatedDefMode = EDCInputMessage.mtCastFromFloatToInt(defMode);
                setMode(EDCInputMessage.turnEDCModeToSyncMode(calculatedDefMode));
            }
        } else if (devMode == 61) {
            setMode(61);
        } else if (devMode == 62) {
            setMode(62);
        } else if (devMode == 63) {
            // The mode is reset to 0, as for 23 and 59, and result is truncated into errors.
            setMode(0);
            setErrors((int)inputMessage.getResult()); 
        }

    }


    public int getMode() {
        return mode;
    }

    private void setMode(int mode) {
        this.mode = mode;
    }

    public int getCalcIndicator() {
        return calcIndicator;
    }

    private void setCalcIndicator(int calcIndicator) {
        this.calcIndicator = calcIndicator;
    }

    public int getDistReference() {
        return distReference;
    }

    private void setDistReference(int distReference) {
        this.distReference = distReference;
    }

    public int getAngleReference() {
        return angleReference;
    }

    private void setAngleReference(int angleReference) {
        this.angleReference = angleReference;
    }

    public int getConfigUnits() {
        return configUnits;
    }

    private void setConfigUnits(int configUnits) {
        this.configUnits = configUnits;
    }

    public int getSoc() {
        return soc;
    }

    private void setSoc(int soc) {
        this.soc = soc;
    }

    public int getTemperature() {
        return temperature;
    }

    private void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public float getResult() {
        return result;
    }

    private void setResult(float result) {
        this.result = result;
    }

    public float getDistance1() {
        return distance1;
    }

    /**
     * Public, like setDistance2 and setLaserOn, so these three values can change after
     * construction while the rest stay fixed.
     */
    public void setDistance1(float distance1) {
        this.distance1 = distance1;
    }

    public float getDistance2() {
        return distance2;
    }

    public void setDistance2(float distance2) {
        this.distance2 = distance2;
    }

    public float getDistance3() {
        return distance3;
    }

    private void setDistance3(float distance3) {
        this.distance3 = distance3;
    }

    public float getAngle() {
        return angle;
    }

    private void setAngle(float angle) {
        this.angle = angle;
    }

    public int getTimestamp() {
        return timestamp;
    }

    private void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getLaserOn() {
        return laserOn;
    }

    public void setLaserOn(int laserOn) {
        this.laserOn = laserOn;
    }

    public int getErrors() {
        return errors;
    }

    private void setErrors(int errors) {
        this.errors = errors;
    }

    public int getMeasListIndex() {
        return measListIndex;
    }

    private void setMeasListIndex(int measListIndex) {
        this.measListIndex = measListIndex;
    }


}
