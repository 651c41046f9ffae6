package com.bosch.ptmt.thermal.model;

/**
 * One row of the attach list in the note and to-do screens: the name of a plan, picture or
 * thermal image that a note or to-do could not be attached to.
 */
public class ToDoAttachModel {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
