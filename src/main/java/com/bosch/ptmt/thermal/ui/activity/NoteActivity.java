/*
 * Edits one note of the selected project: it finds the note either in the project's own note list
 * or under the plan, picture, thermal measurement or wall it is attached to, then shows the note's
 * elements in a list. Pictures and audio are added to the last element of that list. Recording and
 * playback run through AudioNotes and are coordinated by the shared `state` field, which click
 * handlers, the 30-second CountDownTimer and the bottom-sheet dismiss listeners all read and
 * write. `setAudioFile` must set the `audioFile`/`isExists` pair, by way of `openAudioPopUp`,
 * before `setState`, recording or playback use them. Tablets get a sliding details panel and an
 * attach popup; phones are locked to portrait and get an options menu. The note is saved through
 * the project manager on back, pause, destroy and when the user leaves the app.
 */
package com.bosch.ptmt.thermal.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.PositiveButtonListener;
import com.bosch.ptmt.thermal.enums.SetState;
import com.bosch.ptmt.thermal.enums.State;
import com.bosch.ptmt.thermal.model.NoteElementModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.model.ToDoAttachModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.model.device.AudioNotes;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.adapter.NoteAdapter;
import com.bosch.ptmt.thermal.ui.fragment.NoteDetailsFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.AudioDialogFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.NoteDialogFragment;
import com.bosch.ptmt.thermal.ui.interfaces.PlayingView;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.FileNameUtil;
import com.bosch.ptmt.thermal.utils.Procore.AlertDialogueUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The activity is itself the listener for view clicks, list-item clicks, note text edits, the
 * audio dialog, the permission-rationale button, audio state changes and playback view updates, so
 * all of these callbacks share its fields.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class NoteActivity extends AbstractBaseActivity implements View.OnClickListener, AbstractBaseActivity.ImageImporter,
        AdapterView.OnItemClickListener, NoteAdapter.OnTextChangedListener, AudioDialogFragment.AudioNoteDialogListener,
        SetState,PositiveButtonListener, PlayingView{

    /**
     * These are the intent extra keys. KEY_NOTE_ID and KEY_ATTACHED_ID are read in onCreate, and
     * KEY_NOTE_CREATED is read in unwrapProperties.
     */
    public static final String KEY_NOTE_ID = "com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID";
    public static final String KEY_PROJECT_ID = "com.bosch.ptmt.thermal.ui.activity.KEY_PROJECT_ID";
    public static final String KEY_ATTACHED_ID = "com.bosch.ptmt.thermal.ui.activity.KEY_ATTACHED_ID";
    public static final String KEY_NOTE_CREATED = "com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_CREATED";

    /**
     * Duration in milliseconds, shared by the details-panel slide animation and the nav-arrow
     * rotation so that both finish together.
     */
    private static final int MENU_ANIMATION_DURATION = 450;

    /**
     * Set to true in onSaveInstanceState and read back from the bundle in onCreate after
     * re-creation.
     */
    private boolean isOrientationChanged = false;
    /**
     * Written into the saved state so that a re-created tablet activity reopens the attach popup;
     * the popup's dismiss listener resets it.
     */
    private boolean mIsAttachPopupOpen = false;

    private NoteModel noteModel;
    private NoteAdapter mNoteAdapter;
    private NoteDetailsFragment noteDetailsFragment;
    private DrawerLayout mDrawerLayout;
    private ListView mNoteList;
    private View detailsSlideIn;
    private PopupWindow popupWindow;
    private BottomSheetDialog mBottomListDialog;
    private BottomSheetDialog playingBottomListDialog;
    private boolean firstFocus;
    private String noteID;
    private boolean noteCreatedFlag;
    /**
     * An attached id of "0" means the note belongs directly to the project. Any other value names
     * the plan, picture, thermal measurement or wall that holds the note.
     */
    private String attachedID;
    private ProjectModel currentProject;
    private ImageView audioNote;
    private NoteElementModel noteElement;
    /**
     * These lists are filled by openAttachList only for project-level notes. plansList holds plans
     * that are not quick sketches, and sketchList holds the quick sketches.
     */
    private List<PlanModel> plansList = null;
    private List<PlanModel> sketchList = null;
    private List<WallModel> wallList = null;
    private List<ThermoModel> thermoList = null;
    private List<PictureModel> pictureList = null;
    private ExportSettings exportSettings;
    /**
     * Holds either the note's audio folder (before a new recording) or a concrete recording file.
     * record() replaces the folder with a new file inside it.
     */
    private File audioFile;
    private TextView bottomSheetTitle;
    private TextView playBottomSheetTitle;

    private AudioNotes audioFunction;

    private ImageView audioRecordButton;
    private AnimationDrawable recordingAnimation;
    /**
     * True when audioFile points at an existing recording, which is what makes setState choose
     * playback rather than recording.
     */
    private boolean isExists;
    /**
     * The current recording or playback phase. Many handlers branch on this value, so every
     * transition goes through setFunctionState.
     */
    private State state;
    private ConstraintLayout btmSheet;
    private LinearLayout dragView;
    private ProgressBar circularProgressBar;
    ImageView playingNote;
    /**
     * Step counter from 0 to 100 for the recording progress ring, advanced by startProgressBar.
     */
    private int progressStatus = 0;
    /**
     * Set when the recording sheet is dismissed; it stops the startProgressBar loop at its next
     * tick.
     */
    private boolean isDismiss = false;
    CountDownTimer timer;
    /**
     * The number of elapsed timer ticks (seconds). It is shown in the recording title and reset by
     * cancelTimer and by the playback sheet's dismiss listener.
     */
    int count = 0;

    /**
     * When Back Button pressed
     */
    @Override
    public void onBackPressed() {
        // On phones, back restores portrait before leaving, matching the portrait lock set in
        // onCreate.
        if (!DeviceUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //Open Overview
        if (DeviceUtils.isTablet(this) && detailsSlideIn.getVisibility() == View.VISIBLE) {
            // On a tablet with the details panel open, back only closes the panel and leaves the
            // activity open.
            toggleOverview(true);
            return;
        }

        //Save the information
        saveNote();
        // The note and the export title are saved before the result is set, so the caller sees
        // persisted data.
        saveTextTitle();
        // Returns result code 444 together with the launching intent.
        setResult(444, getIntent());

        // Back
        super.onBackPressed();
    }



    @Override
    public void onClick(View v) {
        // btn_save is reached through the details fragment, which gets this activity as its click
        // listener in onCreate. It refreshes the nav title from the model and slides the panel
        // shut.
        switch (v.getId()) {
            case R.id.btn_save:
                setNavTitle(noteModel.getName());
                onShowOverview(false, true);
                break;
            case R.id.icon_camera:
                openPictureImportOptions();
                break;
            case R.id.icon_audio:
                // Only the last list element can hold audio. If it already has a non-empty audio
                // path, the popup opens on that recording; otherwise it prepares a new recording.
                noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);
                if (noteElement != null && noteElement.getAudioFilePath() != null && !noteElement.getAudioFilePath().isEmpty()) {
                    openAudioPopUp(false);
                } else{
                    openAudioPopUp(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Show Details of Notes
     * @param show
     * @param animated
     */
    private void onShowOverview(boolean show, boolean animated) {
        // Everything here is tablet-only; on phones the call does nothing, because detailsSlideIn
        // is only looked up for tablets.
        if (DeviceUtils.isTablet(this)) {
            final View view = detailsSlideIn;

            // If the panel is already in the requested state, the method returns early so that a
            // repeated call does not restart the animation.
            if (show == (view.getVisibility() == View.VISIBLE)) {
                return;
            }

            if (!show) {
                // Hiding the panel cancels any edit in progress in the details fragment before the
                // slide begins.
                noteDetailsFragment.cancel();
            }
            if (animated) {
                // The slide runs along the panel's own height. With h = 300, showing moves from y
                // = -300 to 0 and hiding moves from 0 to -300.
                int h = view.getMeasuredHeight();
                TranslateAnimation animation = new TranslateAnimation(0, 0, show ? -h : 0,
                        show ? 0 : -h);
                animation.setDuration(MENU_ANIMATION_DURATION);
                // Fill is disabled, so the view snaps back to its layout position after the
                // animation; what stays on screen afterwards is decided by the visibility set in
                // the listener.
                animation.setFillAfter(false);
                animation.setFillEnabled(false);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The panel is made GONE only when the slide-out ends, so the motion stays
                        // visible. The name field is then reset to the model's name, dropping any
                        // unsaved text.
                        if (!show) {
                            view.setVisibility(View.GONE);
                            noteDetailsFragment.setEditText(R.id.plan_name_edit_text, noteModel.getName());
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The panel is made VISIBLE when the slide-in starts, because a GONE view
                        // would not be drawn while it animates.
                        if (show) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                });
                view.startAnimation(animation);
            } else {
                if (show) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                    noteDetailsFragment.setEditText(R.id.plan_name_edit_text, noteModel.getName());
                }
            }
            // The nav arrow turns 180 degrees while the panel is open and back to 0 when it is
            // closed.
            getIconNavArrow().animate()
                    .setDuration(MENU_ANIMATION_DURATION)
                    .rotation(show ? 180 : 0);
        }
    }

    /**
     * Recording Animation
     * @param iconID
     */
    private void setRecordingAnimation(int iconID) {
        // Nothing happens until a record button has been assigned. The stop icon halts and clears
        // a running animation. The recording icon starts the AnimationDrawable read back from the
        // button, which requires that drawable resource to be an animation-list.
        if (audioRecordButton != null) {
            audioRecordButton.setImageResource(iconID);
            if(recordingAnimation != null && iconID == R.drawable.ic_audio_record_stop){
                recordingAnimation.stop();
                recordingAnimation = null;
            }
            if(recordingAnimation == null && iconID == R.drawable.ic_audio_recording){
                recordingAnimation = (AnimationDrawable) audioRecordButton.getDrawable();
                if (recordingAnimation != null) {
                    recordingAnimation.start();
                }
            }
        }
    }

    /**
     * Restart Activity
     * @param activity
     */
    @Override
    void restartActivity(Activity activity){

        // Returns to MainActivity with CLEAR_TOP, removing activities stacked above it. onCreate
        // calls this on phones when no note was found.
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        startActivity(intent);
    }

    /*
    Save Note Datas
     */
    private void saveNote() {
        // Persisting needs both the project and the note. If either is missing, the call silently
        // does nothing, which covers lifecycle calls made before loading finished.
        if (currentProject != null && noteModel != null) {
            ThermalApp.getProjectManager(this).saveNote(currentProject, noteModel);
        }
    }

    /**
     * Save Note Model
     * @param noteModel
     */
    private void setNoteModel(NoteModel noteModel) {
        // A null note is ignored, so the previously set noteModel stays in place.
        if (noteModel != null) {
            // Records the current orientation in the shared ConstantsUtils field for other screens
            // to read.
            if (DeviceUtils.isLandscape(this)) {
                ConstantsUtils.CURRENT_ORIENTATION = "LANDSCAPE";
            } else {
                ConstantsUtils.CURRENT_ORIENTATION = "PORTRAIT";
            }

            this.noteModel = noteModel;

            // On tablets, the details fragment is rebound so that it shows the newly selected
            // note.
            if (DeviceUtils.isTablet(this)) {
                if (noteDetailsFragment != null) {
                    noteDetailsFragment.setCurrentNote(currentProject, this.noteModel);
                }
            }

            List<NoteModel> allNotes = new ArrayList<>();
            for (NoteModel note : currentProject.getNote()) {
                if (note != noteModel) {
                    allNotes.add(note);
                }
            }
            Collections.sort(allNotes);
        }
    }

    /**
     * Flips the details panel: it is shown if it is not currently visible and hidden otherwise.
     */
    private void toggleOverview(boolean animated) {
        onShowOverview(detailsSlideIn.getVisibility() != View.VISIBLE, animated);
    }

    private void unwrapProperties() {
        Intent intent = getIntent();
        // The note id is read from the launching intent again at this point.
        noteID = intent.getStringExtra(KEY_NOTE_ID);
        noteCreatedFlag = intent.getBooleanExtra(KEY_NOTE_CREATED, false);


        if (currentProject != null) {
            // Looks the note up among the project's own notes. If nothing matches, setNoteModel
            // ignores the null and the note found in onCreate (for example an attached one) is
            // kept.
            final NoteModel selectedNote = currentProject.getNoteById(noteID);

            setNoteModel(selectedNote);
        }
    }

    /**
     * Note Menu
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only phones get the options menu; tablets use the action bar icons and the details panel
        // instead.
        if (!DeviceUtils.isTablet(this)) {
            getMenuInflater().inflate(R.menu.menu_notes, menu);

            MenuItem item = menu.getItem(0);
            ImageSpan inspan = new ImageSpan(this, R.drawable.ic_menu_more_edit);
            // The title is prefixed with six spaces, and the ImageSpan over character 0..1
            // replaces the first space with the icon, so the remaining five spaces form the gap
            // before the text. Items 0, 1 and 2 receive the rename, settings and convert icons in
            // that order, so this depends on the item order in menu_notes.
            String RenameStr = "      " + item.getTitle();
            SpannableString spannableRenameString = new SpannableString(RenameStr);
            spannableRenameString.setSpan(inspan, 0, 1, 0);
            item.setTitle(spannableRenameString);

            MenuItem item1 = menu.getItem(1);
            ImageSpan inspan1 = new ImageSpan(this, R.drawable.ic_popover_settings);
            String SettingsStr = "      " + item1.getTitle();

            SpannableString spannableSettingsString = new SpannableString(SettingsStr);
            spannableSettingsString.setSpan(inspan1, 0, 1, 0);
            item1.setTitle(spannableSettingsString);

            MenuItem item2 = menu.getItem(2);
            ImageSpan inspan2 = new ImageSpan(this, R.drawable.ic_menu_more_converttoplan);
            String ToDoStr = "      " + item2.getTitle();
            SpannableString spannableTodoString = new SpannableString(ToDoStr);
            spannableTodoString.setSpan(inspan2, 0, 1, 0);
            item2.setTitle(spannableTodoString);
            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Option menu
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Rename opens the note dialog, settings opens SettingsActivity, and the attachment item
        // opens NoteAttachActivity. Any other item goes to the superclass.
        int i = item.getItemId();
        if (i == R.id.action_rename_note) {
            editNote();
            return true;
        } else if (i == R.id.action_settings) {
            startNextActivity(SettingsActivity.class);
            return true;
        } else if (i == R.id.note_attachment_icon) {
            // The attach screen receives the current attached id and note id and is started with
            // request code 2000, which onActivityResult checks.
            Intent intent = new Intent(this, NoteAttachActivity.class);
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ATTACHED_ID", attachedID);
            intent.putExtra("com.bosch.ptmt.thermal.ui.activity.KEY_NOTE_ID_TO_BE_ATTACHED", noteID);
            intent.putExtra(KEY_NOTE_ID, noteModel.getIdentifier());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 2000);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Show Notes
     * @param noteElementId
     */
    public void showNoteImage(String noteElementId) {
        // Opens the picture editor for one element. The note and attached ids let the editor find
        // the same note again.
        Intent intent = new Intent(getActivity(), EditNotePictureActivity.class);
        intent.putExtra("NOTE_ELEMENT_ID", noteElementId);
        intent.putExtra("NOTE_ID", noteModel.getIdentifier());
        intent.putExtra("ATTACHED_ID", attachedID);
        startActivity(intent);
    }

    /**
     * Edit Notes
     */
    private void editNote() {
        // Shows the note dialog bound to the current project and note. A rename made there goes
        // straight into the shared noteModel.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        NoteDialogFragment dialog = NoteDialogFragment.newInstance(this, false);
        dialog.setCurrentNote(currentProject, noteModel);
        dialog.show(fragTransaction, "planDialog");
    }

    /**
     * ActionBar click
     * @param v
     */
    @Override
    public void onActionBarItemClick(View v) {
        switch (v.getId()) {
            // The nav arrow toggles the details panel with animation.
            case R.id.icon_nav_arrow:
                toggleOverview(true);
                break;
            case R.id.icon_nav_menu:
                if (mDrawerLayout == null) {
                    break;
                }
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
                break;
            case R.id.text_nav_back:
                // The keyboard is hidden before finishing; the note itself is saved by onPause
                // during finish.
                closeSoftKeyboard();
                saveTextTitle();
                finish();
                break;
            case R.id.text_nav_menu:

                // text_nav_menu closes the panel immediately, without animation.
                onShowOverview(false, false);
                break;
        }

        // After the specific action, any action bar click on a tablet with a visible panel also
        // slides the panel shut.
        if (DeviceUtils.isTablet(this) && detailsSlideIn.getVisibility() == View.VISIBLE) {
            onShowOverview(false, true);
        }
        super.onActionBarItemClick(v);
    }

    /**
     * Save Project Name
     */
    private void saveTextTitle() {
        // On phones, the export title name is reset to the default new-note string and stored.
        // Both back and pause call this.
        if (!DeviceUtils.isTablet(getApplicationContext())) {
            ExportSettings exportSettings = getExportSettings();
            if (exportSettings != null) {
                exportSettings.setTitleName(getResources().getString(R.string.new_note_name));
                exportSettings.store();
            }
        }
    }

    /**
     * Loaded from the settings manager on first use and then cached in the field.
     */
    private ExportSettings getExportSettings() {
        if (exportSettings == null) {
            exportSettings = ThermalApp.getSettingsManager(this).getExportSettings();
        }
        return exportSettings;
    }

    /**
     * Create Note
     * @param savedInstanceState
     */
    @SuppressLint("HandlerLeak")
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The project is resolved from the globally selected project id. getCurrentProject also
        // stores it in the field.
        currentProject = getCurrentProject();

        final View rootLayout = View.inflate(this, R.layout.activity_note, null);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);


        // The activity is passed for all three AudioNotes arguments. onPause inspects the helper's
        // recorder and player fields.
        audioFunction = new AudioNotes(this, this, this);


        Intent i = getIntent();
        Bundle getBundle = i.getExtras();
        // The intent must carry extras, because getBundle is dereferenced without a null check.
        noteID = getBundle.getString(NoteActivity.KEY_NOTE_ID);
        attachedID = getBundle.getString(NoteActivity.KEY_ATTACHED_ID);


        // After re-creation, the ids saved in onSaveInstanceState replace those from the intent.
        if (savedInstanceState != null) {
            noteID = savedInstanceState.getString("NOTE_TODO_ID");
            attachedID = savedInstanceState.getString("ATTACHED_ID");
        }

        // With attached id "0", the note is searched for in the project's own notes. The scan does
        // not stop early, so if ids repeated, the last match would be used.
        if (attachedID.equals("0") && currentProject != null && currentProject.getNote().size() > 0) {
            for (NoteModel note : currentProject.getNote()) {
                if (note.getIdentifier().equals(noteID)) {
                    noteModel = note;
                }
            }
        } else {
            // Otherwise each attachable kind is tried in turn: plans, pictures, thermal
            // measurements, then walls. Each hit overwrites noteModel and marks that owner as
            // modified, so if an id matched both a plan and a wall, the wall's note would be used.
            if (currentProject != null) {
                if (currentProject.hasPlans()) {
                    if (currentProject.getPlanById(attachedID) != null) {
                        noteModel = currentProject.getPlanById(attachedID).getNoteById(noteID);
                        currentProject.getPlanById(attachedID).setModified(true);
                    }
                }
                if (currentProject.hasPictureList()) {
                    if (currentProject.getPictureModelById(attachedID) != null) {
                        noteModel = currentProject.getPictureModelById(attachedID).getNoteById(noteID);
                        currentProject.getPictureModelById(attachedID).setModified(true);
                    }
                }
                if (currentProject.hasThermoMeasuring()) {
                    if (currentProject.getThermoById(attachedID) != null) {
                        noteModel = currentProject.getThermoById(attachedID).getNoteById(noteID);
                        currentProject.getThermoById(attachedID).setModified(true);
                    }
                }
                if (currentProject.hasWalls()) {
                    if (currentProject.getWallById(attachedID) != null) {
                        noteModel = currentProject.getWallById(attachedID).getNoteById(noteID);
                        currentProject.getWallById(attachedID).setModified(true);
                    }
                }
            }
        }

        // The content view is set before any findViewById below, since those lookups search the
        // activity's window.
        setContentView(rootLayout);
        firstFocus = true;

        if (DeviceUtils.isTablet(this)) {
            // The details panel exists only in the tablet layout, which is why every later use of
            // detailsSlideIn sits behind an isTablet check.
            detailsSlideIn = findViewById(R.id.note_details_slide_in);
            noteDetailsFragment = NoteDetailsFragment.newInstance();
            noteDetailsFragment.setOnClickListener(this);
            // The fragment is added to note_details_frame and receives the launch extras and the
            // current note.
            getFragmentManager().beginTransaction().replace(R.id.note_details_frame, noteDetailsFragment).commit();
            noteDetailsFragment.setArguments(getBundle);
            noteDetailsFragment.setCurrentNote(currentProject, noteModel);

            // On tablets, unwrapProperties may replace noteModel with the project-level note after
            // the fragment was bound; setNoteModel then rebinds the fragment.
            unwrapProperties();
            setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);

            if (noteModel != null && noteModel.getName() != null) {
                String noteName = noteModel != null ? noteModel.getName() : "";
                setNavTitle(noteName);
            }

            // The attach icon is shown only on tablets. Tapping it closes the panel, hides the
            // keyboard and opens the attach popup.
            iconAttachedTodo.setVisibility(View.VISIBLE);
            iconNavBluetoothLine.setVisibility(View.VISIBLE);
            iconAttachedTodo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (detailsSlideIn.getVisibility() == View.VISIBLE) {
                        onShowOverview(false, true);
                    }

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    openAttachList();
                }
            });
        } else {
            if (getActivity() != null) {
                // Phones are locked to portrait while a note is open.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            setupActionBar(true, ConstantsUtils.NOTES_HEADER);

            unwrapProperties();
            final TextView textView = (TextView) findViewById(R.id.txt_note_title);
            if (noteModel != null){
                textView.setText(noteModel.getName());
            }
            else {
                // Without a note there is nothing to edit, so the app returns to MainActivity.
                restartActivity(this);
            }
        }



        // Get Values on orientation change
        if (savedInstanceState != null) {
            // Tablet UI state saved before re-creation is restored: the open panel with its edit
            // mode and unsaved name text, and the attach popup.
            isOrientationChanged = savedInstanceState.getBoolean("ORIENTATION_CHANGE");
            if (DeviceUtils.isTablet(this)) {
                boolean isDetailsFragmentOpen = savedInstanceState.getBoolean("DETAILS_FRAGMENT_IS_OPEN", false);
                boolean isAttachPopupOpen = savedInstanceState.getBoolean("STATE_ATTACH_POPUP_OPEN");

                if (isDetailsFragmentOpen) {
                    boolean isEdit = savedInstanceState.getBoolean("DETAILS_FRAGMENT");
                    onShowOverview(true, true);
                    noteDetailsFragment.setDetailsMode(isEdit);
                    String name = savedInstanceState.getString("NOTE_NAME");
                    noteDetailsFragment.setEditPlanName(name, true);
                }
                if (isAttachPopupOpen) {
                    openAttachList();
                }
            }
        }

        // The adapter receives the note's elements only when a note was found; otherwise the list
        // stays empty.
        mNoteAdapter = new NoteAdapter(this, R.layout.list_item_note);
        mNoteAdapter.setOnItemClickListener(this);
        if (noteModel != null) {
            mNoteAdapter.set(noteModel.getNoteElements());
        }
        mNoteList = (ListView) rootLayout.findViewById(R.id.note_elements_list);
        mNoteList.setAdapter(mNoteAdapter);
        final ImageView cameraNote = (ImageView) rootLayout.findViewById(R.id.icon_camera);
        audioNote = (ImageView) rootLayout.findViewById(R.id.icon_audio);
        rootLayout.findViewById(R.id.imgBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null || !getActivity().isDestroyed()) {
                    getActivity().finish();
                }
            }
        });
        // Runs after mNoteList is assigned; before that, refreshAudioIcon does nothing.
        refreshAudioIcon();
        cameraNote.setOnClickListener(this);
        audioNote.setOnClickListener(this);

         /*Count Down Timer*/
        timer = new CountDownTimer(30000L, 1000) {
            public void onTick(long millisUntilFinished) {
                count++;
                if(state == State.RecordingIdle || state == State.RecordingRunning || state == State.RecordingDone){
                    bottomSheetTitle.setTypeface(Typeface.DEFAULT);
                    bottomSheetTitle.setText(String.format("%02d",count) + getResources().getString(R.string.seconds));
                    bottomSheetTitle.setTextColor(Color.WHITE);
                }
            }

            public void onFinish() {
                // When the countdown ends outside the recording states, nothing happens. During
                // recording it forces the stop at 30 seconds, moves the state through done to
                // saved, stores the file on the last element and closes the recording sheet.
                if (!(state == State.RecordingIdle || state == State.RecordingRunning || state == State.RecordingDone)) {
                    return;
                }
                audioFunction.stopRecording(state);
                setFunctionState(State.RecordingDone);
                setFunctionState(State.RecordingSaved);
                saveAudioFile();
                if (mBottomListDialog != null)
                    mBottomListDialog.dismiss();
            }
        };
    }

    /**
     * Set Audio States
     */
    private void setState(){

        /*Default state Idle*/
        setFunctionState(State.RecordingIdle);

        // Starts from RecordingIdle. If isExists is set and the file is present, the state moves
        // to PlaybackIdle. A missing file keeps the idle recording state even when isExists is
        // true.
        if (!isExists) {
            setFunctionState(State.RecordingIdle);
        } else{
            if (audioFile != null && audioFile.exists()){
                setFunctionState(State.PlaybackIdle);
                // The duration is read from the file's metadata. Bad input is caught and printed,
                // and the retriever is released in finally in every case.
                MediaMetadataRetriever r = new MediaMetadataRetriever();
                try {
                    Uri u = Uri.parse(audioFile.getAbsolutePath());
                    r.setDataSource(getActivity(), u);
                    String durationStr = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                    int millSecond = Integer.parseInt(durationStr);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        r.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Implemented from SetState interface
     * @param state
     */
    @Override
    public void setFunctionState(State state) {
        ((NoteActivity)getActivity()).state = state;
    }

    /**
     * Starts the shared countdown. startTimer and cancelTimer are the SetState entry points for
     * outside callers.
     */
    @Override
    public void startTimer() {
        timer.start();
    }

    @Override
    public void cancelTimer() {
        // Cancelling also resets count so that the next run displays from "01".
        timer.cancel();
        count = 0;
    }

    /**
     * Returns this activity. Helpers that need an AbstractBaseActivity call it instead of using
     * `this` directly.
     */
    private AbstractBaseActivity getActivity() {
        if (this instanceof AbstractBaseActivity)
            return (AbstractBaseActivity) this;
        return null;
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    private void makeRequest() {
        // Request code 101 is the one matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.RECORD_AUDIO}, 101);
    }

    private void requestRecordPermission() {
        // Shows the rationale dialog. Its positive button calls onClickPositiveButton, which
        // triggers the system permission request.
        AlertDialogueUtil.displayAlertBuilder(this, getResources().getString(R.string.request_record_permission),
                R.string.ok, R.string.cancel, this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 101: {
                // An empty result or a first result that is not granted shows a toast. Recording
                // does not start here even when granted, so the user has to tap the record button
                // again.
                if (grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(getActivity(), getString(R.string.record_permission_denied), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void record(){
        // At this point audioFile must be the audio folder set by openAudioPopUp(true). A file
        // named from the current milliseconds with the .3gp extension is created inside it, for
        // example folder/1234.3gp, and audioFile then names that new file, which saveAudioFile
        // stores.
        audioFile = new File(audioFile, System.currentTimeMillis() + ".3gp");
        audioFunction.startRecording(audioFile.getAbsolutePath());

    }


    @Override
    public void cancel() {
        // The file is deleted only during the recording states; in the playback states, audioFile
        // is an existing saved recording and is kept.
        if(state == State.RecordingDone || state == State.RecordingIdle || state == State.RecordingRunning){
            if (audioFile != null && audioFile.exists()){
                audioFile.delete();
            }
        }
    }

    /**
     * Refresh Audio Icon
     */
    private void refreshAudioIcon(){
        // Skipped until the list view exists. The last element's audio path decides between the
        // play icon and the plain audio icon.
        if (mNoteList != null) {
            noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);
        if (noteElement != null && noteElement.getAudioFilePath() != null && !noteElement.getAudioFilePath().isEmpty()) {
            audioNote.setImageResource(R.drawable.ic_audio_play_default);
        } else {
            audioNote.setImageResource(R.drawable.ic_audio);
        }
    }
    }

    private void audioClicked() {
        // Uses the element already cached in noteElement; openAudioPopUp reads the last list item
        // again anyway.
        if(noteElement != null && noteElement.getAudioFilePath() != null && !noteElement.getAudioFilePath().isEmpty()) {
            openAudioPopUp(false);
        } else {
            openAudioPopUp(true);
        }

    }

    /**
     * Open Picture Menu
     */
    private void openPictureImportOptions() {
        // Choice 0 imports from the gallery and choice 1 takes a photo. The image comes back
        // through the ImageImporter methods, because this activity passes itself as the importer.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String items[] = {getResources().getString(R.string.import_from_gallery),
                getResources().getString(R.string.take_photo)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        addImageFromGallery();
                        break;
                    case 1:
                        addPhoto();
                        break;
                    default:
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Open Audio Note
     * @param isNew
     */
    private void openAudioPopUp(boolean isNew) {

        // On an empty list the position is -1, so ListView returns null and audioFile stays
        // unchanged. Otherwise a new recording targets the note's audio folder and an existing one
        // targets the stored file path.
        noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);
        if (noteElement != null) {
            if (isNew) {
                setAudioFile(noteModel.getAudioFolder(),false);
            } else {
                setAudioFile(new File(noteElement.getAudioFilePath()),true);
            }
        }

    }

    private ProjectModel getCurrentProject() {
        // The project is looked up by the globally selected id, and the result is also kept in
        // currentProject.
        currentProject = ThermalApp.getProjectManager(getActivity())
                .getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persisting here covers every way the screen can go to the background.
        saveNote();
        saveTextTitle();

        // A recording in progress is stopped and marked done. onResume then stores the file and
        // closes the recording sheet.
        if(audioFunction.recorder != null ){
            audioFunction.stopRecording(state);
            setFunctionState(State.RecordingDone);
        }

        // Active playback is paused in the same way as the pause branch of the play button, ending
        // in PlaybackPause so that a later tap resumes.
        if(audioFunction.player != null){
            audioFunction.audioPause();
            circularProgressBar.setVisibility(ProgressBar.INVISIBLE);
            playingNote.setImageResource(R.drawable.play__icon);
            timer.cancel();
            setFunctionState(State.PlaybackPause);
        }
    }

    @Override
    protected void onDestroy() {
        // The note is saved before super.onDestroy tears down the activity.
        saveNote();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Completes a recording that onPause interrupted. The RecordingDone state together with an
        // existing sheet means the file has not been stored yet.
        if(mBottomListDialog != null && state == State.RecordingDone){
            saveAudioFile();
            mBottomListDialog.dismiss();
        }

        // The list and icon are refreshed because other screens, such as the picture editor, may
        // have changed the elements.
        if (mNoteAdapter != null) mNoteAdapter.notifyDataSetChanged();
        refreshAudioIcon();

    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read in onCreate; the note id is stored under "NOTE_TODO_ID".
        outState.putBoolean("ORIENTATION_CHANGE", true);
        outState.putString("ATTACHED_ID", attachedID);
        outState.putString("NOTE_TODO_ID", noteID);
        isOrientationChanged = true;
        if (DeviceUtils.isTablet(this)) {
            // The tablet panel's visibility, edit mode, current name text and popup state are
            // saved so that onCreate can rebuild them.
            outState.putBoolean("DETAILS_FRAGMENT_IS_OPEN", detailsSlideIn.getVisibility() == View.VISIBLE ? true : false);
            outState.putBoolean("DETAILS_FRAGMENT", noteDetailsFragment.getDetailsMode());
            outState.putString("NOTE_NAME", noteDetailsFragment.getNoteName());
            outState.putBoolean("STATE_ATTACH_POPUP_OPEN", mIsAttachPopupOpen);
        }
    }

    @Override
    public void onUserLeaveHint() {
        // Saves when the user leaves for another app, for example with the home button.
        saveNote();
        super.onUserLeaveHint();
    }

    public void addImageFromGallery() {
        // Delegates to the base activity and passes this activity as the importer.
        AbstractBaseActivity activity = getActivity();
        if (activity != null) {
            getActivity().requestImageFromGallery(this);
        }
    }

    public void addPhoto() {
        AbstractBaseActivity activity = getActivity();
        if (activity != null) {
            getActivity().requestImageFromCamera(this);
        }
    }

    /**
     * Get Picture
     * @param intent
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void importFileFromContentUri(Intent intent) {
        // The image is attached to the last list element, copied into the note's images folder,
        // and the note is marked modified.
        Uri sharedUri = FileNameUtil.getUri(intent);
        noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);
        noteElement.setImage(this, noteModel.getImagesFolder(), sharedUri);
        noteModel.setModified(true);
    }

    @Override
    public void importFileFromPath(final Uri path) {
        noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);
        // From Android N on, the Uri itself is passed. Below N, the file path string is used and a
        // null path is skipped. The note is marked modified in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            noteElement.setImage(this, noteModel.getImagesFolder(), path);
        } else
        {
            if (path != null) {
                noteElement.setImage(this, noteModel.getImagesFolder(), path.getPath());
        }
        }
        noteModel.setModified(true);
    }

    @Override
    public void onSaveClick(AudioDialogFragment dialog, File voiceNoteFile) {
        // Called by the audio dialog: the file and its absolute path are stored on the last
        // element, the list and icon are rebuilt, and tablets are returned to sensor orientation.
        noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);

        noteElement.setAudioFile(voiceNoteFile);
        noteElement.setAudioFilePath(voiceNoteFile.getAbsolutePath());
        noteModel.setModified(true);
        refreshNoteAdapter();
        refreshAudioIcon();
        if (DeviceUtils.isTablet(this)) {
            if  (getActivity() != null) {
                if (getActivity() != null) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        }
    }

    private void saveAudioFile() {
        // Same flow as onSaveClick, but it stores the audioFile field, so record() must already
        // have replaced the folder with the new file.
        noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);
        noteElement.setAudioFile(audioFile);
        noteElement.setAudioFilePath(audioFile.getAbsolutePath());
        noteModel.setModified(true);
        refreshNoteAdapter();
        refreshAudioIcon();
        if (DeviceUtils.isTablet(this)) {
            if  (getActivity() != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    private void deleteAudioFile() {
        // Removes the audio from the last element and refreshes the list and icon, so the audio
        // icon reverts to the record icon.
        noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);
        noteElement.deleteAudioFile();
        noteModel.setModified(true);
        refreshNoteAdapter();
        refreshAudioIcon();
        if (DeviceUtils.isTablet(this)) {
            if  (getActivity() != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    @Override
    public void onDeleteClick(AudioDialogFragment dialog) {
        noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);
        noteElement.deleteAudioFile();
        noteModel.setModified(true);
        refreshNoteAdapter();
        refreshAudioIcon();
        if (DeviceUtils.isTablet(this)) {
            if  (getActivity() != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    @Override
    public void onCancelClick() {
        // Cancel only restores sensor orientation on tablets; the audio is left unchanged.
        if (DeviceUtils.isTablet(this)) {
            if  (getActivity() != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    private void refreshNoteAdapter() {
        // Only after onCreate has built an adapter. A fresh adapter is attached rather than
        // notifying the old one, so each row is rebuilt from the note's current elements.
        if (mNoteAdapter != null) {
            if (noteModel != null) {
                mNoteAdapter = new NoteAdapter(this, R.layout.list_item_note);
                mNoteAdapter.setOnItemClickListener(this);
                mNoteAdapter.set(noteModel.getNoteElements());
                mNoteList = (ListView) findViewById(R.id.note_elements_list);
                mNoteList.setAdapter(mNoteAdapter);
            }
        }
    }





    private String milliSecondsToTimer(long milliseconds){
        // Clamps the value to the recording maximum, rounds up to whole seconds, keeps the seconds
        // within the minute and pads them to two digits. For example, 4200 ms gives ceil(4.2) = 5,
        // shown as "05".
        milliseconds = milliseconds > ConstantsUtils.AUDIO_NOTE_RECORD_MAX_DURATION
                ? ConstantsUtils.AUDIO_NOTE_RECORD_MAX_DURATION : milliseconds;
        long seconds = (long) Math.ceil(milliseconds / 1000.d);
        int ceilSeconds = (int) (seconds % 60.d);


        return ceilSeconds < 10 ? "0" + ceilSeconds : "" + ceilSeconds ;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter reports which sub-view inside a row was tapped through the id argument,
        // which is compared with view ids below.
        if (parent != null) {
            int parentId = parent.getId();
            if (parentId == R.id.note_elements_list) {
                NoteElementModel element = mNoteAdapter.getItem(position);
                String urlName = null;
                if (element != null) {
                    urlName = element.getIdentifier();
                }

                if(id == R.id.item_menu_pic) {
                    Intent intent = new Intent(getActivity(), EditNotePictureActivity.class);
                    intent.putExtra("NOTE_ELEMENT_ID", urlName);
                    intent.putExtra("NOTE_ID", noteModel.getIdentifier());
                    // The editor receives the note's own attached identifier rather than the
                    // attachedID field.
                    intent.putExtra("ATTACHED_ID", noteModel.getAttachedIdentifier());
                    if (getActivity() != null) {
                        getActivity().startActivity(intent);
                    }
                } else if(id == R.id.note_playing_view){

                    // Builds the playback sheet. audioClicked runs before setState because
                    // setState reads the audioFile and isExists values that audioClicked sets, so
                    // an existing recording reaches PlaybackIdle before the sheet shows.
                    View view1 = LayoutInflater.from(this).inflate(R.layout.note_playing_bottomsheet, parent, false);

                    playingNote = view1.findViewById(R.id.playView);
                    ConstraintLayout deleteBtn = view1.findViewById(R.id.deleteView);
                    playBottomSheetTitle = view1.findViewById(R.id.play_title);
                    audioClicked();
                    setState();
                    bottomSheetTitle = view1.findViewById(R.id.bottom_sheet_title);
                    circularProgressBar = view1.findViewById(R.id.circularBar);

                    playingBottomListDialog = new BottomSheetDialog(this);
                    playingBottomListDialog.setContentView(view1);
                    playingBottomListDialog.show();

                    // Closing the sheet in any way stops playback, resets the state to
                    // PlaybackIdle and clears the timer and count, so reopening starts fresh.
                    playingBottomListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            setFunctionState(State.PlaybackIdle);
                            audioFunction.stopPlaying();
                            timer.cancel();
                            count =0;
                        }

                    });

                    // Delete asks for confirmation in a second sheet. Confirming removes the audio
                    // and closes both sheets; cancelling also closes both sheets.
                    deleteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View view = LayoutInflater.from(NoteActivity.this).inflate(R.layout.dialog_bottom_notification_delete_note, null);

                            final TextView cancel = (TextView) view.findViewById(R.id.option_bottom_cancel);
                            final TextView delete = (TextView) view.findViewById(R.id.bottom_delete_option_note);
                            delete.setText(getResources().getString(R.string.delete_audio));

                            LinearLayout cancelLayout= (LinearLayout) view.findViewById(R.id.cancelLayoutNote);

                            final BottomSheetDialog mBottomDialogNotificationAction = new BottomSheetDialog(NoteActivity.this);
                            mBottomDialogNotificationAction.setContentView(view);
                            mBottomDialogNotificationAction.show();


                            delete.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    deleteAudioFile();
                                    mBottomDialogNotificationAction.dismiss();
                                    playingBottomListDialog.dismiss();
                                }
                            });

                            cancelLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mBottomDialogNotificationAction.dismiss();
                                    playingBottomListDialog.dismiss();

                                }
                            });
                        }
                    });

                    playingNote.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The stop icon is set first and replaced by the play icon only in the
                            // pause branch. If the file is missing, only the icon changes.
                            playingNote.setImageResource(R.drawable.audio_stop_1);

                            if(audioFile.exists() ){
                                // Tapping cycles through states: PlaybackIdle starts playback with
                                // the progress ring at 0, PlaybackRunning pauses and stops the
                                // timer, and PlaybackPause resumes and restarts the timer.
                                if (state == State.PlaybackIdle) {
                                    circularProgressBar.setProgress(0);
                                    circularProgressBar.setVisibility(ProgressBar.VISIBLE);

                                    audioFunction.startPlaying(audioFile.getAbsolutePath(), circularProgressBar);
                                    setFunctionState(State.PlaybackRunning);
                                } else if(state == State.PlaybackRunning){
                                    audioFunction.audioPause();
                                    circularProgressBar.setVisibility(ProgressBar.INVISIBLE);
                                    playingNote.setImageResource(R.drawable.play__icon);
                                    timer.cancel();
                                    setFunctionState(State.PlaybackPause);
                                } else if(state == State.PlaybackPause){
                                    audioFunction.audioResume();
                                    playingNote.setImageResource(R.drawable.audio_stop_1);
                                    circularProgressBar.setVisibility(ProgressBar.VISIBLE);
                                    timer.start();
                                    setFunctionState(State.PlaybackRunning);
                                }
                            }
                        }
                    });
                } else if(id == R.id.note_audio_view){
                    View view2 = LayoutInflater.from(this).inflate(R.layout.audio_notes, parent, false);

                    // This local variable shadows the audioNote field. Its click listener is set
                    // to this activity first and then replaced by the recording handler below.
                    final ImageView audioNote = view2.findViewById(R.id.recordingView);
                    audioNote.setOnClickListener(this);
                    circularProgressBar = view2.findViewById(R.id.bar);
                    // Sets a new image on the row's audio view, found through the activity's view
                    // hierarchy.
                    ImageView audioView = (ImageView) findViewById(R.id.note_audio_view);
                    audioView.setImageResource(R.drawable.audio_new);
                    dragView = view2.findViewById(R.id.dragView);
                    final TextView txt = view2.findViewById(R.id.txtRecording);
                    bottomSheetTitle = view2.findViewById(R.id.bottom_sheet_title);
                    btmSheet = view2.findViewById(R.id.btmsheet);

                    // Prepares the state for a new recording: audioFile becomes the note's audio
                    // folder and the state becomes RecordingIdle.
                    audioClicked();
                    setState();

                    mBottomListDialog = new BottomSheetDialog(this);
                    mBottomListDialog.setContentView(view2);
                    mBottomListDialog.show();

                    mBottomListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Swiping the sheet away while recording keeps the audio: the recorder
                            // is stopped and the file is saved. The state ends as RecordingSaved,
                            // and isDismiss halts the progress loop.
                            audioFunction.stopRecording(state);
                            if (state == State.RecordingRunning){
                                saveAudioFile();
                            }
                            setFunctionState(State.RecordingDone);
                            setFunctionState(State.RecordingSaved);
                            recordingAnimation = null;
                            isDismiss = true;
                            refreshNoteAdapter();
                        }
                    });

                    /**
                     * Audio Recording
                     */
                    audioNote.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Recording starts only from RecordingIdle and when audioFile (the
                            // audio folder) exists.
                            if (state == State.RecordingIdle){
                                if (audioFile != null && audioFile.exists()) {
                                    // From Android M on, the runtime permission is checked. If it
                                    // is denied, the rationale dialog is shown; if it is granted,
                                    // the sheet switches to the recording look, starts the
                                    // animation and progress ring, and begins recording.
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                        switch (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                                            case PackageManager.PERMISSION_DENIED:
                                                requestRecordPermission();
                                                break;
                                            case PackageManager.PERMISSION_GRANTED:
                                                btmSheet.setBackgroundColor(Color.parseColor("#008ECF"));
                                                audioNote.setImageResource(R.drawable.ani_small);
                                                dragView.setVisibility(View.INVISIBLE);
                                                txt.setVisibility(View.INVISIBLE);


                                                audioRecordButton = audioNote;
                                                setRecordingAnimation(R.drawable.ic_audio_recording);

                                                progressStatus =0;
                                                isDismiss = false;
                                                startProgressBar();
                                                record();
                                                break;
                                        }
                                    } else {
                                        // Below Android M, the permission was granted at install
                                        // time, so recording starts directly with the same UI
                                        // steps.
                                        btmSheet.setBackgroundColor(Color.parseColor("#008ECF"));
                                        audioNote.setImageResource(R.drawable.ani_small);
                                        dragView.setVisibility(View.INVISIBLE);
                                        txt.setVisibility(View.INVISIBLE);
                                        bottomSheetTitle.setTextColor(Color.WHITE);

                                        audioRecordButton = audioNote;
                                        setRecordingAnimation(R.drawable.ic_audio_recording);

                                        progressStatus =0;
                                        isDismiss = false;
                                        startProgressBar();

                                        // Start recording
                                        record();
                                    }
                                }

                            }
                            else if(state == State.RecordingRunning){
                                // Tapping while recording stops and saves immediately.
                                audioFunction.stopRecording(state);
                                setFunctionState(State.RecordingDone);
                                setFunctionState(State.RecordingSaved);
                                saveAudioFile();
                                recordingAnimation = null;
                                // The state is already RecordingSaved when the dismiss listener
                                // runs, so its RecordingRunning check does not save the file a
                                // second time.
                                mBottomListDialog.dismiss();
                            }
                        }
                    });
                }
            }
        }
    }

    private void startProgressBar() {
        final Handler handler = new Handler();

        // Every 290 ms the ring advances by one step while progressStatus is at most 100 and the
        // sheet is open. The 101 steps take about 29.3 seconds, close to the 30-second recording
        // limit.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(progressStatus <= 100 && isDismiss == false) {
                    circularProgressBar.setProgress(progressStatus);
                    progressStatus++;
                    handler.postDelayed(this, 290);
                } else {
                    handler.removeCallbacks(this);
                }
            }
        }, 290);
        handler.removeCallbacks(null);

    }


    public void setAudioFile(File audioFile,boolean exist) {
        // The flag and the file are set together; setState and the play button read both of them.
        this.isExists = exist;
        this.audioFile = audioFile;
    }

    /**
     * Attach List
     */
    private void openAttachList() {
        // The flag is set before building the popup, and the dismiss listener clears it, so a save
        // during display records the open state.
        mIsAttachPopupOpen = true;

        final List<ToDoAttachModel> plans = new ArrayList<>();
        final List<ToDoAttachModel> images = new ArrayList<>();
        final List<ToDoAttachModel> thermo = new ArrayList<>();

        String inflatorName = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(inflatorName);
        View popupView = layoutInflater.inflate(R.layout.bg_attach_popup_window, (ViewGroup) findViewById(R.id.attach_list_popup));

        // The width and height come from integer resources in dp, converted to pixels. The popup
        // is focusable, so it takes input while open.
        popupWindow = new PopupWindow(
                popupView,
                (int) DeviceUtils.dpToPixel(this, getResources().getInteger(R.integer.bt_connection_popup_width)),
                (int) DeviceUtils.dpToPixel(this, getResources().getInteger(R.integer.bt_connection_popup_height)),
                true
        );
        // A background drawable is set, which PopupWindow needs on older platform versions to
        // close on outside touches.
        popupWindow.setBackgroundDrawable(new ColorDrawable());

        // Showing is deferred through popUpWindowHandler instead of done inline; openAttachList is
        // also reached from onCreate, when the anchor icon may not yet be attached.
        popUpWindowHandler.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAsDropDown(iconAttachedTodo, getResources().getInteger(R.integer.todo_popup_offset_x),
                        getResources().getInteger(R.integer.todo_popup_offset_y));
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mIsAttachPopupOpen = false;
            }
        });

        // For a project-level note, the project's plans are split into real plans and quick
        // sketches, and the thermal and picture lists are taken from the project.
        if (noteModel.getAttachedIdentifier().equals("0")) {
            if (currentProject != null) {
                final List<PlanModel> tempList = currentProject.getPlans();
                plansList = new ArrayList<>();
                sketchList = new ArrayList<>();
                thermoList = currentProject.getThermoList();
                pictureList = currentProject.getPictures();
                for (PlanModel planModel : tempList) {
                    if (!planModel.isQuickSketch()) {
                        plansList.add(planModel);
                    } else sketchList.add(planModel);
                }
            }
            if (!plansList.isEmpty() || (wallList != null && !wallList.isEmpty()) || !sketchList.isEmpty() || !thermoList.isEmpty() || !pictureList.isEmpty()) {
                if (plansList.size() > 0) {
                    for (PlanModel plan : plansList) {
                        ToDoAttachModel plans1;
                        plans1 = new ToDoAttachModel();
                        plans1.setName(plan.getName());
                        plans.add(plans1);
                    }
                }

                if (pictureList.size() > 0) {
                    for (PictureModel picture : pictureList) {
                        ToDoAttachModel images1;
                        images1 = new ToDoAttachModel();
                        // Pictures are divided by isThermalPicture: ordinary pictures go to
                        // images, and thermal ones go to thermo, but thermal ones only when the
                        // project reports a thermal list.
                        if (!picture.isThermalPicture()) {
                            images1.setName(picture.getName());
                            images.add(images1);
                        }
                    }
                }
                if (currentProject.hasThermalList()) {
                    for (PictureModel picture : pictureList) {
                        ToDoAttachModel images1 = new ToDoAttachModel();
                        if (picture.isThermalPicture()) {
                            images1.setName(picture.getName());
                            thermo.add(images1);
                        }
                    }
                }


            }
        } else {
            if (currentProject != null) {

                // For an attached note, the owning plan or picture is marked modified.
                if (currentProject.getPlanById(noteModel.getAttachedIdentifier()) != null) {
                    currentProject.getPlanById(noteModel.getAttachedIdentifier()).setModified(true);

                }
                if (currentProject.getPictureModelById(noteModel.getAttachedIdentifier()) != null) {
                    currentProject.getPictureModelById(noteModel.getAttachedIdentifier()).setModified(true);

                }

            }


        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent extras) {

        super.onActivityResult(requestCode, resultCode, extras);
        // Request 2000 comes from the attach screen. On OK, the new note and owner ids are read
        // from the result.
        if (resultCode == RESULT_OK && (requestCode == 2000 ||
                requestCode == 2000 ||
                requestCode == 2000)) {

            noteID = extras.getStringExtra("EXTRA_KEY_NOTE_ID");
            attachedID = extras.getStringExtra("EXTRA_KEY_ATTACHED_ID");

            if (noteID != null && attachedID != null) {
                if (currentProject != null) {
                    // The note is relocated under the plan or picture with the returned owner id.
                    // When both exist, the picture match wins because it is checked second.
                    if (currentProject.hasPlans()) {
                        if (currentProject.getPlanById(attachedID) != null) {
                            noteModel = currentProject.getPlanById(attachedID).getNoteById(noteID);
                            currentProject.getPlanById(attachedID).setModified(true);
                        }
                    }
                    if (currentProject.hasPictureList()) {
                        if (currentProject.getPictureModelById(attachedID) != null) {
                            noteModel = currentProject.getPictureModelById(attachedID).getNoteById(noteID);
                            currentProject.getPictureModelById(attachedID).setModified(true);
                        }
                    }

                }

                // The list is rebuilt for the relocated note. If there is no adapter or the note
                // was not found, the activity finishes.
                if (mNoteAdapter != null && noteModel != null) {
                    mNoteAdapter = new NoteAdapter(this, R.layout.list_item_note);
                    mNoteAdapter.setOnItemClickListener(this);
                    mNoteAdapter.set(noteModel.getNoteElements());
                    mNoteList = (ListView) findViewById(R.id.note_elements_list);
                    mNoteList.setAdapter(mNoteAdapter);
                } else {
                    finish();
                }

            }
        } else {
            // Result code 1 from another screen closes this note too.
            if (resultCode == 1) {
                finish();

            } else if (noteID != null && !noteModel.getAttachedIdentifier().equals("0")) {
                // The note stays open only while its attached item still holds it
                boolean noteAttached = false;
                // The owner is checked in the order plan, wall, picture, thermal measurement, and
                // the first existing owner decides. If a plan with that id exists but no longer
                // lists the note, the activity finishes even if a wall with the same id still
                // holds it.
                if (currentProject.getPlanById(noteModel.getAttachedIdentifier()) != null) {
                    noteAttached = currentProject.getPlanById(noteModel.getAttachedIdentifier()).getAllNotes().contains(noteModel);

                } else if (currentProject.getWallById(noteModel.getAttachedIdentifier()) != null) {
                    noteAttached = currentProject.getWallById(noteModel.getAttachedIdentifier()).getAllNotes().contains(noteModel);

                } else if (currentProject.getPictureModelById(noteModel.getAttachedIdentifier()) != null) {
                    noteAttached = currentProject.getPictureModelById(noteModel.getAttachedIdentifier()).getAllNotes().contains(noteModel);

                } else if (currentProject.getThermoById(noteModel.getAttachedIdentifier()) != null) {
                    noteAttached = currentProject.getThermoById(noteModel.getAttachedIdentifier()).getAllNotes().contains(noteModel);

                }

                if (!noteAttached) {
                    finish();
                }


            }
        }

    }

    /**
     * Implemented Listener
     */
    @Override
    public void onNoteTextChanged() {
        // Any text edit in a note element marks the note as modified.
        noteModel.setModified(true);
    }

    @Override
    public void onClickPositiveButton() {
        // The rationale dialog's positive button leads to the system permission request with code
        // 101.
        makeRequest();
    }

    /**
     * Implemented from PlayingView interface
     */
    @Override
    public void defaultPlayingView() {

        // Returns the playback sheet to its idle look: the play icon, a hidden progress ring, and
        // the bold voice-memo title.
        playingNote.setImageResource(R.drawable.play__icon);
        circularProgressBar.setVisibility(ProgressBar.GONE);
        if(playBottomSheetTitle != null) {
            playBottomSheetTitle.setText(getResources().getString(R.string.voics_memo));
            playBottomSheetTitle.setTypeface(null, Typeface.BOLD);
        }

    }

    @Override
    public void setTimer(MediaPlayer player) {
        // The player's position in milliseconds is shown as two-digit seconds; at 2300 ms,
        // ceil(2.3) = 3, so "03" is shown followed by the seconds string.
        long length = player.getCurrentPosition();
        playBottomSheetTitle.setText(milliSecondsToTimer(length) + getResources().getString(R.string.seconds));
        playBottomSheetTitle.setTextColor(Color.BLACK);
        playBottomSheetTitle.setTypeface(Typeface.DEFAULT);
    }
}
