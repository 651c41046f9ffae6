package com.bosch.ptmt.thermal.ui.interfaces;

import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;

/*
 * Interface for sending messages when the particular options of the bottom sheet are clicked
 * */
public interface BottomSheetDialogListener {
    /**
     * Project actions take a list position, while image and note actions take the model itself.
     */
    void onRename(int projectPosition);

    void onDeleteProject(int projectPosition);

    void onDeleteImage(PictureModel pictureModel);

    void onDeleteNote(NoteModel todoModel);

    void onShareProject(ProjectModel projectModel);

    void onShareSingleImage(PictureModel pictureModel);

    void onShareNote(NoteModel todoModel);
}
