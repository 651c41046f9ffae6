package com.bosch.ptmt.thermal.model.measurement;

import java.io.Serializable;

/**
 * One row of the export chooser lists: an exportable item (plan, picture, note, ...) with its
 * identifier, name and formatted created date, or a "choose all" row or a section separator.
 * Serializable because the chooser keeps its lists in the saved instance state.
 */
public class ExportChooserAdapterItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String identifier;
    private String createdDate;
    private boolean selected;
    private boolean chooseAllEnabled;
    private boolean sectionSeperator;
    private boolean isPlan;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isChooseAllEnabled() {
        return chooseAllEnabled;
    }

    public void setChooseAllEnabled(boolean chooseAllEnabled) {
        this.chooseAllEnabled = chooseAllEnabled;
    }

    public boolean isSectionSeperator() {
        return sectionSeperator;
    }

    public void setSectionSeperator(boolean sectionSeperator) {
        this.sectionSeperator = sectionSeperator;
    }

    public void setIsPlan(boolean isPlan) {
        this.isPlan = isPlan;
    }
}
