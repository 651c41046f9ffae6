package com.bosch.ptmt.thermal.model;

import java.util.Date;

/**
 * One thermal image offered for import from the camera: its file name (the X.JPG of an X/Y
 * pair), its date on the camera and whether the user has selected it.
 */
public class ThermalImageAdapterItem {

    private String name;
    private boolean selected;
    private Date date;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
