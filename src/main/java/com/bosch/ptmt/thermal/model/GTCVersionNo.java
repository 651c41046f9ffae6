package com.bosch.ptmt.thermal.model;

/**
 * A version number of the thermal camera's metadata (layout or software): main.sub.bug plus one
 * padding byte, each read as one unsigned byte.
 */
public class GTCVersionNo {

    private byte ui8Main;
    private byte ui8Sub;
    private byte ui8Bug;
    private byte ui8Dummy;

    public int getUi8Main() {
        return ui8Main & 0xFF;
    }

    public void setUi8Main(byte ui8Main) {
        this.ui8Main = ui8Main;
    }

    public int getUi8Sub() {
        return ui8Sub & 0xFF;
    }

    public void setUi8Sub(byte ui8Sub) {
        this.ui8Sub = ui8Sub;
    }

    public int getUi8Bug() {
        return ui8Bug & 0xFF;
    }

    public void setUi8Bug(byte ui8Bug) {
        this.ui8Bug = ui8Bug;
    }

    public void setUi8Dummy(byte ui8Dummy) {
        this.ui8Dummy = ui8Dummy;
    }
}
