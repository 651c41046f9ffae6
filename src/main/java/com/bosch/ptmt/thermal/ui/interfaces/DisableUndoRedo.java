package com.bosch.ptmt.thermal.ui.interfaces;

/**
 * A single-method callback that turns off the undo and redo buttons.
 */
public interface DisableUndoRedo {

    /**
     * To disable the undo/redo buttons
     */
    void disableUndoRedo();
}
