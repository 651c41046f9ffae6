package com.bosch.ptmt.thermal.ui.interfaces;

import com.bosch.ptmt.thermal.model.ProjectModel;

/**
 * Interface which sends the Ui screen from fragment to activity and gets the model object.
 */
public interface ProjectRenameCallBack {
    /**
     * Returns the project chosen for renaming, which the implementer holds.
     */
    ProjectModel getChosenProject();
}
