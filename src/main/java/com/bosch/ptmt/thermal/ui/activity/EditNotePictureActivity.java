/*
 * Shows one picture element of a note and lets the user replace or delete it. onCreate reads the
 * NOTE_ELEMENT_ID, NOTE_ID and ATTACHED_ID extras and loads the selected project. initView binds
 * the views, then initData finds the note and its element and shows the image and the title. The
 * retake dialog opens at once and reports back through CameraDialogListener. Its camera and
 * gallery choices go through the base class, whose results return to importFileFromContentUri or
 * importFileFromPath. These replace the image and mark the note as modified. The delete paths
 * remove the element and close the screen, and the dialog flags are written to the saved state.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.NoteElementModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.ui.interfaces.AlertDialogCallBack;
import com.bosch.ptmt.thermal.ui.interfaces.CameraDialogListener;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.DialogUtil;
import com.bosch.ptmt.thermal.utils.FileNameUtil;

public class EditNotePictureActivity extends AbstractBaseActivity implements AlertDialogCallBack, View.OnClickListener, CameraDialogListener, AbstractBaseActivity.ImageImporter {
    private boolean isShownDialogImageChooser;
    private boolean isShownDialogDelete;
    /**
     * Holds this activity; the delete dialog's buttons answer through it.
     */
    private AlertDialogCallBack alertDialogCallBack;
    private AlertDialog.Builder dialogDelete;
    private ImageView mImageView;
    private ImageView editNavNack;
    private NoteModel mNoteModel;
    private TextView titleNote;
    private ProjectModel currentProject;
    private NoteElementModel mNoteElementModel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(this, R.layout.activity_edit_note_picture, null);
        setContentView(view);
        Bundle bundle = getIntent().getExtras();

        cameraDialogListener = this;
        currentProject = getCurrentProject();
        alertDialogCallBack = this;

        String notePictureElementId = bundle.getString("NOTE_ELEMENT_ID");
        String noteId = bundle.getString("NOTE_ID");
        String attachedId = bundle.getString("ATTACHED_ID");

        initView(view);
        initData(notePictureElementId, noteId, attachedId);

        // The chooser opens as soon as the screen appears, and again each time the image is
        // tapped.
        DialogUtil.showRetakeDialog(this, cameraDialogListener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.editNoteBack:
                finish();
                break;

            case R.id.imageview_edit_picture_note:
                DialogUtil.showRetakeDialog(getActivity(), cameraDialogListener);
                break;

        }
    }

    public void initView(View view) {
        mImageView = (ImageView) view.findViewById(R.id.imageview_edit_picture_note);
        editNavNack = (ImageView) view.findViewById(R.id.editNoteBack);
        titleNote = (TextView) view.findViewById(R.id.txtEditNoteTitle);
        mImageView.setOnClickListener(this);
        editNavNack.setOnClickListener(this);
    }

    public void initData(String notePictureElementId, String noteID, String attachedId) {


        // When attachedId is "0", the note is searched directly in the project's own notes. The
        // loop does not stop at a match, so the last note with a matching identifier wins.
        if (attachedId.equals("0") && currentProject != null && (currentProject.getNote().size() > 0)) {
            for (NoteModel noteModel : currentProject.getNote()) {
                if (noteModel.getIdentifier().equals(noteID)) {
                    mNoteModel = noteModel;
                }
            }

        } else {
            // The three checks run in turn, and each later match overwrites the earlier one. If
            // the same id finds a picture and also a wall, the wall's note is kept.
            if (currentProject.hasPictureList()) {
                if (currentProject.getPictureModelById(attachedId) != null) {
                    mNoteModel = currentProject.getPictureModelById(attachedId).getNoteById(noteID);
                }
            }

            if (currentProject.hasThermoMeasuring()) {
                if (currentProject.getThermoById(attachedId) != null) {
                    mNoteModel = currentProject.getThermoById(attachedId).getNoteById(noteID);
                }
            }

            if (currentProject.hasWalls()) {
                if (currentProject.getWallById(attachedId) != null) {
                    mNoteModel = currentProject.getWallById(attachedId).getNoteById(noteID);
                }
            }
        }


        if (mNoteModel != null) {
            // Stops at the first element whose identifier matches. If nothing is found,
            // mNoteElementModel stays null and the import methods do nothing.
            for (NoteElementModel element : mNoteModel.getNoteElements()) {
                if (element.getIdentifier().equals(notePictureElementId)) {
                    mNoteElementModel = element;
                    break;
                }
            }
        }


        if (mNoteElementModel != null) {
            mNoteElementModel.displayImage(mImageView);
        }


        if (mNoteModel != null) {
            titleNote.setText(mNoteModel.getName());
        }

        if (DeviceUtils.isTablet(EditNotePictureActivity.this)) {
            setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
            if (mNoteModel != null) {
                // A note with an empty name is renamed to the new_note string in the model itself,
                // not only in the title.
                if (mNoteModel.getName().equals("")) {
                    mNoteModel.setName(getResources().getString(R.string.new_note));
                }
                setNavTitle(mNoteModel.getName());
            }
        } else {
            setupActionBar(true, ConstantsUtils.EDIT_NOTE_HEADER);
            if (mNoteModel != null) {
                if (mNoteModel.getName().equals("")) {
                    mNoteModel.setName(getResources().getString(R.string.new_note));
                }
                setNavTitle(mNoteModel.getName());
            }
        }
        // The activity title is always set to new_note_name, on both tablets and phones.
        setTitle(R.string.new_note_name);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // On phones, the first two menu items get two leading tabs, and the span over index 0 to 1
        // swaps the first tab for an icon. The menu resource therefore needs at least two items.
        // Tablets fall back to the default menu.
        if (!DeviceUtils.isTablet(this)) {
            getMenuInflater().inflate(R.menu.menu_edit_picture_notes, menu);
            MenuItem item = menu.getItem(0);
            ImageSpan image = new ImageSpan(this, R.drawable.ic_nav_retake);
            String title = "\t\t" + item.getTitle();
            SpannableString ss = new SpannableString(title);
            ss.setSpan(image, 0, 1, 0);
            item.setTitle(ss);

            item = menu.getItem(1);
            image = new ImageSpan(this, R.drawable.ic_nav_delete);
            title = "\t\t" + item.getTitle();
            ss = new SpannableString(title);
            ss.setSpan(image, 0, 1, 0);
            item.setTitle(ss);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_retake_note_picture) {
            retakeNotePicture();
            return true;
        } else if (item.getItemId() == R.id.action_delete_note_picture) {
            deleteNotePicture();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only true flags are written, so a missing key reads back as false.
        if (isShownDialogImageChooser) {
            outState.putBoolean("isShownDialogImageChooser", isShownDialogImageChooser);
        }
        if (isShownDialogDelete) {
            outState.putBoolean("isShownDialogDelete", isShownDialogDelete);
        }
    }

    /**
     * Also stores the project in the field, so both the field and the return value refer to the
     * selected project.
     */
    private ProjectModel getCurrentProject() {
        currentProject = ThermalApp.getProjectManager(this).getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    private void retakeNotePicture() {
        // Records that the image chooser counts as shown, which onSaveInstanceState then writes
        // out.
        isShownDialogImageChooser = true;
    }

    private void deleteNotePicture() {
        // The buttons answer through alertDialogCallBack: delete removes the image, cancel keeps it.
        isShownDialogDelete = true;
        dialogDelete = new AlertDialog.Builder(this);
        dialogDelete.setTitle(R.string.delete_image);
        dialogDelete.setMessage(getResources().getString(R.string.sure_you_want_to_delete) + "?");
        dialogDelete.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alertDialogCallBack.onSetPositiveCallBack();
            }
        });
        dialogDelete.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alertDialogCallBack.onSetNegativeCallBack();
            }
        });
        dialogDelete.show();
    }

    /**
     * Set to this in onCreate and handed to DialogUtil.showRetakeDialog, which calls
     * onCameraCapture, onGalleryClick, onDeletePic or onRetake.
     */
    CameraDialogListener cameraDialogListener;

    private void addPhoto() {
        AbstractBaseActivity abs = getActivity();
        if (abs != null) {
            abs.requestImageFromCamera(this);
        }
    }

    private void addImageFromGallery() {
        final AbstractBaseActivity activity = getActivity();
        if (activity != null) {
            activity.requestImageFromGallery(EditNotePictureActivity.this);
        }
    }

    /**
     * The class extends AbstractBaseActivity, so the check holds and the method returns this.
     */
    private AbstractBaseActivity getActivity() {
        AbstractBaseActivity activity = null;
        if (this instanceof AbstractBaseActivity) {
            activity = this;
        }

        return activity;
    }

    @Override
    public void importFileFromContentUri(Intent data) {
        // FileNameUtil turns the gallery result intent into a Uri. The image is stored in the
        // note's images folder and shown again at once.
        Uri photoUri = FileNameUtil.getUri(data);

        if (mNoteElementModel != null) {
            mNoteElementModel.setImage(this, mNoteModel.getImagesFolder(), photoUri);
            mNoteElementModel.displayImage(mImageView);
            mNoteModel.setModified(true);
        }
    }

    @Override
    public void importFileFromPath(final Uri filePath) {
        if (mNoteElementModel != null) {
            // From API 24 (N), the Uri is passed on as it is; older versions pass its file path
            // string to the other setImage overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mNoteElementModel.setImage(this, mNoteModel.getImagesFolder(), filePath);
            } else {
                mNoteElementModel.setImage(this, mNoteModel.getImagesFolder(), filePath.getPath());
            }
            mNoteElementModel.displayImage(mImageView);
            mNoteModel.setModified(true);
        }
    }

    @Override
    public void onActionBarItemClick(View sender) {
        switch (sender.getId()) {
            case R.id.icon_nav_retake:
                retakeNotePicture();
                break;

            case R.id.icon_nav_delete:
                deleteNotePicture();
                break;

            case R.id.text_nav_back:
                finish();
                break;
            default:
                break;
        }
        // Runs after every case, including after finish.
        super.onActionBarItemClick(sender);
    }

    @Override
    public void onCameraCapture() {

        addPhoto();
    }

    @Override
    public void onGalleryClick() {
        addImageFromGallery();
    }

    @Override
    public void onDeletePic() {
        isShownDialogDelete = false;
        // Assumes initData found a note; the element is removed from it and the screen closes.
        mNoteModel.removeNoteElementImage(mNoteElementModel);
        mNoteModel.setModified(true);
        finish();
    }

    /**
     * Positive button of the delete dialog, with the same steps as onDeletePic.
     */
    @Override
    public void onSetPositiveCallBack() {
        isShownDialogDelete = false;
        mNoteModel.removeNoteElementImage(mNoteElementModel);
        mNoteModel.setModified(true);
        finish();
    }

    @Override
    public void onRetake() {

    }

    @Override
    public void onSetNegativeCallBack() {
        // Cancel keeps the image and clears only the flag.
        isShownDialogDelete = false;
    }
}
