/*
 * Note kinds identified by position. fromOrdinal maps 0 to 5 back to a constant and anything else
 * to None, so reordering constants changes stored meanings.
 */
package com.bosch.ptmt.thermal.enums;

public enum NoteType {
    None,
    Text,
    Image,
    TextBox,
    Audio,
    Todos;

    public static NoteType fromOrdinal(int ordinal){
        for(NoteType state : NoteType.values()){
            if(state.ordinal() == ordinal){
                return state;
            }
        }
        return None;
    }
}
