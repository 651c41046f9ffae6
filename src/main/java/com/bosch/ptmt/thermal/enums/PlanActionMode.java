package com.bosch.ptmt.thermal.enums;

/**
 * Codes form two series, 0x1001–0x1008 and 0x2001–0x2007. For example, 0x1005 is 4101 in decimal.
 */
public enum PlanActionMode {
    None(0x0),
    /*
         Rubber band selection mode
         */
    Select(0x1001),

    Draw(0x1002),

    /*
    Measurement rubber band selection mode
    */
    Measure(0x1003),

    Note(0x1004),
    /*
    Break through selection mode
    */
    BreakThrough(0x1005),
    /*
    Draw rectangle
    */
    Rectangle(0x1006),
    /*
    Draw angle
    */
    Angle(0x1007),

    CrossHair(0x1008),

    /*
         This will tell the image view that the current display mode
         is to show the background image.
         */
    Background(0x2001),

    /*
    This will tell the image view that the current display mode
    is to show the magnifier.
    */
    Magnifier(0x2002),

    /*
    This will tell the image view that the current display mode
    is to show the navigator.
    */
    Navigator(0x2003),

    /*
    This will tell the image view that the current display mode
    is to show the preview.
    */
    Preview(0x2004),


    Highlighter(0x2005),

    Circle(0x2006),

    Emissivity(0x2007);

    private int value;

    /*static method to get state from INTEGER VALUES*/
    public static PlanActionMode fromValue(int value) {
        // The first constant with an equal code wins, so a new mode needs a code not used yet.
        for (PlanActionMode state : PlanActionMode.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        // Any unlisted code, such as 0x1009, resolves to None.
        return None;
    }

    PlanActionMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
