package com.bosch.ptmt.thermal.ui.popover;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.model.NoteElementModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.NoteTodoModel;
import com.bosch.ptmt.thermal.ui.activity.AbstractBaseActivity;
import com.bosch.ptmt.thermal.ui.activity.EditNotePictureActivity;
import com.bosch.ptmt.thermal.ui.adapter.NoteAdapter;
import com.bosch.ptmt.thermal.ui.adapter.TodoAdapter;
import com.bosch.ptmt.thermal.ui.fragment.dialog.AudioDialogFragment;
import com.bosch.ptmt.thermal.utils.FileNameUtil;
import com.bosch.ptmt.thermal.utils.Screen;

import java.io.File;

public class NotePopover extends TitlePopover implements TextView.OnEditorActionListener, AdapterView.OnItemClickListener,
        AbstractBaseActivity.ImageImporter, View.OnFocusChangeListener, View.OnClickListener, AudioDialogFragment.AudioNoteDialogListener {

    /**
     * Last element of the note list, re-read from the list by most methods before use rather than
     * trusted from an earlier call.
     */
    private NoteElementModel noteElement;
    private ImageView audioNote;

    public interface AudioNoteModified {
        void onAudioNoteModified();
    }

    public AudioNoteModified getListener() {
        return noteModifiedListener;
    }

    public void setListener(AudioNoteModified listener) {
        this.noteModifiedListener = listener;
    }

    /**
     * Optional; notified after an audio recording is saved or deleted, and skipped when null.
     */
    private AudioNoteModified noteModifiedListener;

    /**
     * Position and size held before moveToTop shifted the popover; non-null only while moved,
     * which also blocks a second move from overwriting it.
     */
    private Rect oldPosition;

    private final ViewGroup mNoteContainer;
    private final NoteAdapter mNoteAdapter;
    private final ListView mNoteList;

    private final ViewGroup mTodoContainer;
    private final TodoAdapter mTodoAdapter;
    private final TodoAdapter mTodoCompletedListAdapter;
    private final ListView mTodoList;
    private final ListView mTodoCompletedList;
    private Button mAddToDo;
    private final EditText mTodoInput;
    private TextView mTodoHeader;
    private TextView mTodoCompletedHeader;

    public NotePopover(final ViewGroup container) {
        super(container);
        final View view = setContentView(R.layout.popover_note);

        // Keeps the keyboard hidden when the popover opens and pans the window instead of resizing
        // it when the keyboard appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        mNoteContainer = view.findViewById(R.id.popover_note_text_container);
        mNoteAdapter = new NoteAdapter(getContext(), R.layout.list_item_note);
        mNoteAdapter.setOnItemClickListener(this);
        mNoteList = (ListView) findViewById(R.id.popover_note_elements_list);
        mNoteList.setAdapter(mNoteAdapter);
        mNoteList.setOnFocusChangeListener(this);

        final ImageView pictureImport = view.findViewById(R.id.icon_camera);
        audioNote = view.findViewById(R.id.icon_audio);
        refreshAudioIcon();

        pictureImport.setOnClickListener(this);
        audioNote.setOnClickListener(this);

        mTodoContainer = view.findViewById(R.id.popover_note_todo_container);
        mTodoAdapter = new TodoAdapter(getContext(), R.layout.list_item_todo, false);
        mTodoAdapter.setOnItemClickListener(this);
        mTodoList = view.findViewById(R.id.popover_note_todo_list);
        mTodoList.setAdapter(mTodoAdapter);
        mTodoCompletedListAdapter = new TodoAdapter(getContext(), R.layout.list_item_todo, true);
        mTodoCompletedListAdapter.setOnItemClickListener(this);
        mTodoCompletedList = view.findViewById(R.id.popover_note_todo_list_completed);
        mTodoCompletedList.setAdapter(mTodoCompletedListAdapter);
        mAddToDo = view.findViewById(R.id.popover_note_todo_add_button);
        mAddToDo.setOnClickListener(this);
        // Disabled until the input holds non-blank text; the watcher below switches it on and off.
        mAddToDo.setEnabled(false);
        mTodoInput = view.findViewById(R.id.popover_note_todo_input);
        mTodoInput.setOnFocusChangeListener(this);
        mTodoInput.setOnEditorActionListener(this);

        // Both containers get a 300 dp minimum width, the same width that measure applies.
        if (mNoteContainer != null) {
            mNoteContainer.setMinimumWidth(Screen.dip2px(300));
        }
        if (mTodoContainer != null) {
            mTodoContainer.setMinimumWidth(Screen.dip2px(300));
        }
        mTodoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Runs after every edit, so whitespace-only input such as "   " leaves the button
            // disabled with the inactive icon.
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().trim().length() > 0) {
                    mAddToDo.setBackgroundResource(R.drawable.ic_add_active);
                    mAddToDo.setEnabled(true);
                } else {
                    mAddToDo.setBackgroundResource(R.drawable.ic_add);
                    mAddToDo.setEnabled(false);
                }
            }
        });
        mTodoHeader = (TextView) view.findViewById(R.id.popover_note_todo_count);
        mTodoCompletedHeader = (TextView) view.findViewById(R.id.popover_note_completed_header);
        if (mTodoList != null)
            setListViewHeightBasedOnChildren(mTodoList);
        if (mTodoCompletedList != null)
            setListViewHeightBasedOnChildren(mTodoCompletedList);
    }

    public NoteAdapter getNoteAdapter() {
        return mNoteAdapter;
    }

    public NoteElementModel getNoteElement() {
        return noteElement;
    }

    /**
     * Activity callback for a picked image; it stores the image into the note's images folder on
     * the last note element.
     */
    @Override
    public void importFileFromContentUri(final Intent data) {
        Uri selectedImage = FileNameUtil.getUri(data);
        noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);
        noteElement.setImage(getContext(), selectedNote.getImagesFolder(), selectedImage);
    }

    /**
     * Uri-based storage is used from Android N upward, and the file path string is used on older
     * versions. The note is also marked modified when one is selected.
     */
    @Override
    public void importFileFromPath(final Uri selectedImage) {
        noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            noteElement.setImage(getContext(), selectedNote.getImagesFolder(), selectedImage);
        } else {
            noteElement.setImage(getContext(), selectedNote.getImagesFolder(), selectedImage.getPath());
        }
        if (getSelectedNote() != null) {
            getSelectedNote().setModified(true);
        }
    }

    /**
     * Shows the play icon when the last element has a non-empty audio path and the plain audio
     * icon otherwise, including when the list is empty.
     */
    public void refreshAudioIcon() {
        noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);
        if (noteElement != null && noteElement.getAudioFilePath() != null && !noteElement.getAudioFilePath().isEmpty()) {
            audioNote.setImageResource(R.drawable.ic_audio_play_default);
        } else {
            audioNote.setImageResource(R.drawable.ic_audio);
        }
    }

    /**
     * Closes the soft keyboard before the superclass dismisses the popover, but only when the
     * context is the app's base activity.
     */
    @Override
    public void onDismiss() {
        if (getContext() instanceof AbstractBaseActivity) {
            ((AbstractBaseActivity) getContext()).closeSoftKeyboard();
        }

        super.onDismiss();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == mTodoInput && actionId == EditorInfo.IME_ACTION_DONE) {
            addToDo();
        } else if (v == mTodoInput && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            addToDo();
        }
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Moving the popover on focus applies only to non-text notes; with no note or a text note,
        // focus changes are ignored.
        if (selectedNote == null || selectedNote.getNoteType() == NoteType.Text) {
            return;
        }
        if (hasFocus) {
            moveToTop();
        } else {
            moveBack();
        }
    }

    @Override
    protected void afterLayout() {
        // Nothing has to be done.
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        if (adapterView != null && adapterView.getId() == R.id.popover_note_todo_list) {
            final NoteTodoModel todoElement = mTodoAdapter.getItem(i);
            if (todoElement != null) {
                if (id == R.id.todo_delete) {
                    selectedNote.removeTodo(todoElement);
                } else if (id == R.id.checkBox1) {
                    selectedNote.setTodo(todoElement, !todoElement.isDone());
                }
                refreshToDoPopOver();
                return;
            }
        }
        if (adapterView != null && adapterView.getId() == R.id.popover_note_todo_list_completed) {
            final NoteTodoModel todoElement = mTodoCompletedListAdapter.getItem(i);
            if (todoElement != null) {
                if (id == R.id.todo_delete) {
                    selectedNote.removeTodo(todoElement);
                } else if (id == R.id.checkBox1) {
                    selectedNote.setTodo(todoElement, !todoElement.isDone());
                }
                refreshToDoPopOver();
                return;
            }
        }
        // The element may be null, in which case a null element id is sent to the picture editor.
        if (adapterView != null && adapterView.getId() == R.id.popover_note_elements_list) {
            final NoteElementModel element = mNoteAdapter.getItem(i);
            String elementIdentifier = null;
            if (element != null) {
                elementIdentifier = element.getIdentifier();
            }
            // The forward button of a picture row opens the picture editor with element, note and
            // attachment ids as extras. The audio button opens the dialog in playback mode.
            if (id == R.id.note_delete_forward_Button) {
                Intent intent = new Intent(getActivity(), EditNotePictureActivity.class);
                intent.putExtra("NOTE_ELEMENT_ID", elementIdentifier);
                intent.putExtra("NOTE_ID", selectedNote.getIdentifier());
                intent.putExtra("ATTACHED_ID", selectedNote.getAttachedIdentifier());
                getActivity().startActivity(intent);
            } else if (id == R.id.audio_delete_forward_Button) {
                openAudioPopUp(false);
            }
        }
    }

    /**
     * The superclass stores the note first. A null note leaves the views as they were.
     */
    @Override
    public void setSelectedNote(NoteModel selectedNote) {
        super.setSelectedNote(selectedNote);
        if (selectedNote == null) {
            return;
        }
        // Image notes hide both containers and show only the title.
        if (selectedNote.getNoteType() == NoteType.Text) {
            setTitle(R.string.new_note_name);
            mNoteAdapter.set(selectedNote.getNoteElements());
            mNoteContainer.setVisibility(View.VISIBLE);
            mTodoContainer.setVisibility(View.GONE);
        } else if (selectedNote.getNoteType() == NoteType.Image) {
            setTitle(R.string.picture);
            mNoteContainer.setVisibility(View.GONE);
            mTodoContainer.setVisibility(View.GONE);
        } else if (selectedNote.getNoteType() == NoteType.Todos) {
            setTitle(R.string.todos);
            refreshToDoPopOver();
            mTodoAdapter.set(selectedNote.getTodos());
            mNoteContainer.setVisibility(View.GONE);
            mTodoContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps both containers at least as wide as the popover, so content fills the new width.
     */
    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        if (mNoteContainer != null) {
            mNoteContainer.setMinimumWidth(width);
        }
        if (mTodoContainer != null) {
            mTodoContainer.setMinimumWidth(width);
        }
    }

    /**
     * Both import paths do nothing when the context is not the app's base activity. The result
     * comes back through the importer callbacks.
     */
    private void addImageFromGallery() {
        AbstractBaseActivity activity = getActivity();
        if (activity != null) {
            activity.requestImageFromGallery(this);
        }
    }

    private void addPhoto() {
        AbstractBaseActivity activity = getActivity();
        if (activity != null) {
            activity.requestImageFromCamera(this);
        }
    }

    private void addToDo() {
        final String todo = mTodoInput.getText().toString();
        mTodoInput.getText().clear();
        if (todo != null && todo.trim().length() > 0) {
            NoteTodoModel todoModel = new NoteTodoModel(todo);
            selectedNote.addTodo(todoModel);
            refreshToDoPopOver();
        }
    }

    /**
     * Returns null when the popover's context is not the app's base activity.
     */
    private AbstractBaseActivity getActivity() {
        final Context context = getContext();
        if (context instanceof AbstractBaseActivity) {
            return (AbstractBaseActivity) context;
        }
        return null;
    }

    /**
     * Restores the position and width saved by moveToTop, then clears them so a later focus can
     * move the popover again.
     */
    private void moveBack() {
        if (oldPosition != null) {
            setPosition(oldPosition.left, oldPosition.top);
            setWidth(oldPosition.width());
            oldPosition = null;
        }
    }

    /**
     * Centres the popover near the top at three quarters of the parent width. For example, a 1000
     * px parent gives width 750 and x = (1000 - 750) / 2 = 125, with y fixed at 12 dp.
     */
    private void moveToTop() {
        if (!isVisible() || oldPosition != null) {
            return;
        }
        oldPosition = new Rect();
        getGlobalVisibleRect(oldPosition);
        final Rect parentRect = getParentRect();
        int width = (int) (parentRect.width() * 0.75f);
        setPosition((parentRect.width() - width) / 2, Screen.dip2px(12));
        setWidth(width);
    }

    /**
     * Every measure pass resets the width to 300 dp after the superclass runs.
     */
    @Override
    protected void measure() {
        super.measure();
        setWidth(Screen.dip2px(300));
    }

    public void refreshToDoPopOver() {
        mTodoInput.getText().clear();

        if (selectedNote.getAllOpenTodos().size() > 0) {
            mTodoHeader.setVisibility(View.VISIBLE);
            mTodoList.setVisibility(View.VISIBLE);

            if (selectedNote.getAllOpenTodos().size() == 1)
                mTodoHeader.setText(selectedNote.getAllOpenTodos().size() + " " + getResources().getString(R.string.to_do));
            else
                mTodoHeader.setText(selectedNote.getAllOpenTodos().size() + " " + getResources().getString(R.string.todos));
        } else {
            mTodoHeader.setVisibility(View.GONE);
            mTodoList.setVisibility(View.GONE);
        }

        if (selectedNote.getTodos().size() - selectedNote.getAllOpenTodos().size() > 0) {
            mTodoCompletedHeader.setVisibility(View.VISIBLE);
            mTodoCompletedList.setVisibility(View.VISIBLE);
        } else {
            mTodoCompletedHeader.setVisibility(View.GONE);
            mTodoCompletedList.setVisibility(View.GONE);
        }

        // Both adapters are reloaded and notified, then both lists are resized, because each
        // list's height is fixed from its rows rather than scrolling.
        mTodoAdapter.set(selectedNote.getTodos());
        mTodoAdapter.notifyDataSetChanged();
        mTodoCompletedListAdapter.set(selectedNote.getTodos());
        mTodoCompletedListAdapter.notifyDataSetChanged();
        setListViewHeightBasedOnChildren(mTodoList);
        setListViewHeightBasedOnChildren(mTodoCompletedList);
    }

    /**
     * Runs for every click this popover handles, before the switch on the view id.
     */
    @Override
    public void onClick(View v) {
        noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);
        // If the last element's undo text is non-empty and does not end in a space, it becomes the
        // element text, and the undo text is reset to a single space so this does not run again.
        if (noteElement != null && !(noteElement.getNoteUndoText()).endsWith(" ") && !(noteElement.getNoteUndoText()).isEmpty()) {
            noteElement.setElementText(noteElement.getNoteUndoText());
            noteElement.setNoteUndoText(" ");
        }
        switch (v.getId()) {
            case R.id.icon_camera:
                openPictureImportOptions();
                break;
            case R.id.icon_audio:
                // An element with a recorded audio path opens the dialog for playback. Otherwise,
                // including when there is no element, it opens for recording.
                if (noteElement != null && noteElement.getAudioFilePath() != null && noteElement.getAudioFilePath().isEmpty() == false) {
                    openAudioPopUp(false);
                } else {
                    openAudioPopUp(true);
                }
                break;
            case R.id.popover_note_todo_add_button:
                addToDo();
                break;
            default:
                break;
        }
    }

    /**
     * Redraws the note rows, for example after audio changes the last element.
     */
    public void refreshNoteAdapter() {
        if (mNoteAdapter != null) {
            mNoteAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Item 0 imports from the gallery and item 1 takes a photo. Each choice dismisses the dialog
     * first.
     */
    private void openPictureImportOptions() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(new String[]{getResources().getString(R.string.import_from_gallery),
                        getResources().getString(R.string.take_photo)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                addImageFromGallery();
                                break;
                            case 1:
                                addPhoto();
                                break;
                        }
                    }
                });
        builder.show();
    }

    private void openAudioPopUp(boolean recordButtonVisible) {
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        // Any audio dialog already shown under the same tag is removed in the same transaction, so
        // only one is open at a time.
        Fragment prev = getActivity().getFragmentManager().findFragmentByTag("AudioDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding to the back stack lets Back undo the transaction.
        ft.addToBackStack(null);
        final AudioDialogFragment audioFragment = AudioDialogFragment.newInstance(getActivity());
        // Record mode hands the dialog the note's audio folder with false. Playback mode hands it
        // the element's existing audio file with true. With no element, no file is given.
        noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);
        if (noteElement != null) {
            if (recordButtonVisible) {
                audioFragment.setAudioFile(selectedNote.getAudioFolder(), false);
            } else {
                audioFragment.setAudioFile(new File(noteElement.getAudioFilePath()), true);
            }
        }
        audioFragment.setListener(this);
        // The dialog cannot be cancelled by a touch outside it, so it ends only through the save,
        // delete or cancel callbacks.
        audioFragment.setCancelable(false);
        audioFragment.show(ft, "AudioDialog");
    }

    private static void setListViewHeightBasedOnChildren(ListView listView) {
        if (listView == null) return;

        TodoAdapter listAdapter = (TodoAdapter) listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        View view = null;
        // Rows are measured against the list's current width with no height limit, reusing one row
        // view across the loop.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();

        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Saving stores the file and its absolute path on the last element and marks the note
     * modified. It then notifies the listener, refreshes the rows and icon, and returns
     * orientation to sensor control.
     */
    @Override
    public void onSaveClick(AudioDialogFragment dialog, File audioFile) {
        noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);
        noteElement.setAudioFile(audioFile);
        noteElement.setAudioFilePath(audioFile.getAbsolutePath());
        if (selectedNote != null) {
            selectedNote.setModified(true);
        }
        if (noteModifiedListener != null) {
            noteModifiedListener.onAudioNoteModified();
        }
        refreshNoteAdapter();
        refreshAudioIcon();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Deleting removes the last element's audio, then runs the same follow-up steps as saving.
     */
    @Override
    public void onDeleteClick(AudioDialogFragment dialog) {
        noteElement = (NoteElementModel) mNoteList.getItemAtPosition(mNoteList.getCount() - 1);
        noteElement.deleteAudioFile();
        if (selectedNote != null) {
            selectedNote.setModified(true);
        }
        if (noteModifiedListener != null) {
            noteModifiedListener.onAudioNoteModified();
        }
        refreshNoteAdapter();
        refreshAudioIcon();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Cancelling changes no data and only returns the screen orientation to sensor control.
     */
    @Override
    public void onCancelClick() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}
