package com.bosch.ptmt.thermal.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.NoteTodoModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.PlanModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermoModel;
import com.bosch.ptmt.thermal.model.ToDoAttachModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.settings.ExportSettings;
import com.bosch.ptmt.thermal.ui.adapter.TodoAdapter;
import com.bosch.ptmt.thermal.ui.fragment.ToDoDetailsFragment;
import com.bosch.ptmt.thermal.utils.ConstantsUtils;
import com.bosch.ptmt.thermal.utils.CustomListView;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ToDo Activity displays the to-do items of a note.
 */
public class ToDoActivity extends AbstractBaseActivity implements View.OnClickListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener {

    /**
     * Length in milliseconds of both the panel slide and the nav arrow rotation in onShowOverview,
     * so the two motions finish together.
     */
    private static final int MENU_ANIMATION_DURATION = 450;
    private DrawerLayout mDrawerLayout;
    private ProjectModel currentProject;
    /**
     * The note whose items are shown and edited. It stays null when no lookup matches, and
     * refreshToDoPopOver and saveTodo then do nothing.
     */
    private NoteModel todoModel;
    private TodoAdapter mTodoAdapter;
    private CustomListView mTodoList;
    private EditText mTodoInput;
    /**
     * Bound to the adapter built with the true flag. Both adapters receive the full item list, and
     * only that flag differs between them.
     */
    private CustomListView mTodoCompletedList;
    private TextView mTodoCompletedHeader;
    private TextView mTodoCompleteLine;
    private TodoAdapter mTodoCompletedListAdapter;
    private ToDoDetailsFragment todoDetailsFragment;
    /**
     * Assigned only on tablets. onBackPressed reads it only after its isTablet check has
     * short-circuited the phone case.
     */
    private View detailsSlideIn;
    /**
     * Read from the intent extra in unwrapProperties and consumed once by the delayed task in
     * onWindowFocusChanged.
     */
    private boolean todoCreatedFlag;
    /**
     * attachedID "0" marks a project-level to-do note. Any other value is the id of the plan,
     * picture, thermo measurement or wall that holds the note.
     */
    private String todoID, attachedID;
    private PopupWindow popupWindowTodo;
    private boolean firstFocus;
    /**
     * Set to true by onSaveInstanceState and restored from the bundle. When true, onDestroy skips
     * its save and the auto-open of the details panel for a new to-do is suppressed.
     */
    private boolean isOrientationChanged = false;
    private ExportSettings todoexportSettings;
    /**
     * These five lists are filled by openAttachList from the project when the note is
     * project-level.
     */
    private List<PlanModel> plansList = null;
    private List<PlanModel> sketchList = null;
    private List<WallModel> wallList = null;
    private List<ThermoModel> thermoList = null;
    private List<PictureModel> pictureList = null;
    /**
     * True while the attach popup is shown and cleared by its dismiss listener. It is saved so the
     * popup can be reopened after recreation.
     */
    private boolean mIsAttachPopupOpen = false;

    @Override
    public void onBackPressed() {
        // Phones, and tablets with the details panel hidden, save the note, reset the export title
        // and close with result code 444 and the original intent. Otherwise back only slides the
        // open panel shut.
        if (!DeviceUtils.isTablet(this) || detailsSlideIn.getVisibility() != View.VISIBLE) {
            saveTodo();saveTextTitle();
            setResult(444,getIntent());
            super.onBackPressed();
        } else {
            toggleOverview(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The details fragment registers this activity as its click listener in onCreate, so
            // its save button arrives here. The title is refreshed from the model, and the panel
            // is hidden, which first cancels the fragment's edit.
            case R.id.btn_save:
                setNavTitle(todoModel.getName());
                onShowOverview(false, true);
                break;
            case R.id.activity_note_todo_add_button:
                addToDo();
                break;
            default:
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (firstFocus && hasFocus) {
            firstFocus = false;
        }
        // Runs on every focus gain, 500 ms later. On tablets a to-do flagged as newly created
        // opens the details panel in edit mode, unless the activity was restored. Clearing the
        // flag limits this to one time.
        if (hasFocus) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (DeviceUtils.isTablet(ToDoActivity.this)) {
                        if (todoCreatedFlag) {
                            todoDetailsFragment.setEditForFirstTime(todoCreatedFlag);
                            todoCreatedFlag = false;
                            if (!isOrientationChanged) {
                                onShowOverview(true, true);
                                todoDetailsFragment.onEdit();
                            }
                        }
                    } else {
                        if (todoCreatedFlag) {
                            todoCreatedFlag = false;
                        }
                    }
                }
            }, 500);
        }
    }

    /**
     * Only tablets have the panel. Nothing happens when the panel is already in the requested
     * state, so repeated calls with the same show value are harmless.
     */
    private void onShowOverview(boolean show, boolean animated) {
        if (DeviceUtils.isTablet(this)) {
            View overview = detailsSlideIn;
            if (show != (overview.getVisibility() == View.VISIBLE)) {
                if (!show) {
                    // Hiding cancels the fragment's current edit before the panel goes away.
                    todoDetailsFragment.cancel();
                }

                float newRotation = show ? 180f : 0f;
                if (animated) {
                    int height = overview.getMeasuredHeight();
                    // Slides by the panel's measured height. With a height of 400 px, showing
                    // moves it from -400 to 0 and hiding moves it from 0 to -400, each over 450
                    // ms.
                    TranslateAnimation anim = new TranslateAnimation(0, 0, show ? -height : 0, show ? 0 : -height);
                    anim.setDuration(MENU_ANIMATION_DURATION);
                    anim.setFillAfter(false);
                    anim.setFillEnabled(false);
                    // Visibility changes inside the listener, so the panel is visible during the
                    // whole slide-in and is removed only after the slide-out ends. With fill
                    // disabled, the view returns to its layout position afterwards.
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            if (show) {
                                overview.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) { }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (!show) {
                                overview.setVisibility(View.GONE);
                            }
                        }
                    });
                    overview.startAnimation(anim);
                } else {
                    overview.setVisibility(show ? View.VISIBLE : View.GONE);
                }
                // The nav arrow turns to 180 degrees when the panel is open and back to 0 when it
                // is closed.
                getIconNavArrow().animate().setDuration(MENU_ANIMATION_DURATION).rotation(newRotation);
            }
        }
    }

    /**
     * Does nothing unless both a project and a note are resolved.
     */
    private void saveTodo() {
        if (currentProject != null && todoModel != null) {
            ThermalApp.getProjectManager(this).saveTodo(currentProject, todoModel);
        }
    }

    /**
     * A null note leaves everything unchanged, including the shared orientation constant.
     * Otherwise the orientation is written to the static ConstantsUtils.CURRENT_ORIENTATION, and
     * on tablets the note is passed to the fragment.
     */
    private void setTodoModel(NoteModel todoModel) {
        if (todoModel != null) {
            if (DeviceUtils.isLandscape(this)) {
                ConstantsUtils.CURRENT_ORIENTATION = "LANDSCAPE";
            } else {
                ConstantsUtils.CURRENT_ORIENTATION = "PORTRAIT";
            }
            this.todoModel = todoModel;
            if (DeviceUtils.isTablet(this) && todoDetailsFragment != null) {
                todoDetailsFragment.setCurrentTodo(currentProject, this.todoModel);
            }
            ArrayList<NoteModel> otherTodos = new ArrayList<>();
            for(NoteModel other : currentProject.getTodo()) {
                if(other != todoModel) {
                    otherTodos.add(other);
                }
            }

            Collections.sort(otherTodos);
        }
    }

    /**
     * Opens the panel when it is not visible and closes it when it is.
     */
    private void toggleOverview(boolean animated) {
        onShowOverview(detailsSlideIn.getVisibility() != View.VISIBLE, animated);
    }

    /**
     * Looks the note up again among the project's own to-dos. When that lookup yields null,
     * setTodoModel ignores it and the note found earlier in onCreate is kept.
     */
    private void unwrapProperties() {
        Intent i = getIntent();
        final String todoId = todoID;
        todoCreatedFlag = i.getBooleanExtra("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_CREATED", false);
        if (currentProject != null) {
            NoteModel todoModel = currentProject.getTodoById(todoId);
            setTodoModel(todoModel);
        }

    }

    /**
     * Handles clicks on the action bar buttons.
     * @param selectedButton - the action bar button the user clicked on
     */
    @Override
    public void onActionBarItemClick(View selectedButton) {
        switch (selectedButton.getId()) {
            // Hides the panel at once, without animation.
            case R.id.text_nav_menu:
                onShowOverview(false, false);
                break;
            case R.id.icon_nav_arrow:
                toggleOverview(true);
                break;
            case R.id.text_nav_back:
                closeSoftKeyboard();

                // Persist the export title, then close the activity.
                saveTextTitle();
                finish();
                break;
            // Does nothing when no drawer layout is set.
            case R.id.icon_nav_menu:
                // Toggle navigation drawer
                if (mDrawerLayout == null) {
                    break;
                }
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
                break;
            default:
                break;
        }
        // Closes any panel still visible after the button's own action. An animated show sets
        // VISIBLE only when the animation starts, so a panel just opened by the arrow is not
        // closed again here.
        if (DeviceUtils.isTablet(this) && detailsSlideIn.getVisibility() == View.VISIBLE) {
            onShowOverview(false, true);
        }
        super.onActionBarItemClick(selectedButton);
    }

    /**
     * Phones only. Resets the export title to the to-do list string and stores it.
     */
    private void saveTextTitle() {
        if(!DeviceUtils.isTablet(getApplicationContext())) {
            ExportSettings exportSettings = getToDoExportSettings();
            if (exportSettings != null) {
                exportSettings.setTitleName(getResources().getString(R.string.to_do_list));
                exportSettings.store();
            }
        }
    }


    /**
     * Fetches the export settings again on each call and caches them in the field.
     */
    private ExportSettings getToDoExportSettings() {
        todoexportSettings = ThermalApp.getSettingsManager(this).getExportSettings();
        return todoexportSettings;
    }



    /**
     * When the activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Project taken from the app's selected project id. It may be null, and most later steps
        // check for that.
        currentProject = getCurrentProject();
        View view = View.inflate(this, R.layout.activity_todo_overview, null);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The intent is expected to carry extras. Its ids are replaced by the saved-state ids when
        // the activity is recreated.
        Bundle extras = getIntent().getExtras();

        todoID = extras.getString("com.bosch.ptmt.thermal.ui.activity.KEY_TODO_ID");
        attachedID = extras.getString("com.bosch.ptmt.thermal.ui.activity.KEY_ATTACHED_ID");

        if(savedInstanceState!=null){
            todoID = savedInstanceState.getString("NOTE_TODO_ID");
            attachedID = savedInstanceState.getString("ATTACHED_ID");
        }

        if(attachedID.equals("0")){
            if(currentProject!=null && currentProject.getTodo().size()>0) {
                for (NoteModel note : currentProject.getTodo()) {
                    if (note.getIdentifier().equals(todoID)) {
                        todoModel = note;
                    }
                }
            }
        } else{
            if (currentProject != null) {
                if (currentProject.hasPlans()) {
                    if (currentProject.getPlanById(attachedID) != null) {
                        todoModel = currentProject.getPlanById(attachedID).getNoteById(todoID);
                        currentProject.getPlanById(attachedID).setModified(true);
                    }
                }
                if (currentProject.hasPictureList()) {
                    if (currentProject.getPictureModelById(attachedID) != null) {
                        todoModel = currentProject.getPictureModelById(attachedID).getNoteById(todoID);
                        currentProject.getPictureModelById(attachedID).setModified(true);
                    }
                }
                if (currentProject.hasThermoMeasuring()) {
                    if (currentProject.getThermoById(attachedID) != null) {
                        todoModel = currentProject.getThermoById(attachedID).getNoteById(todoID);
                        currentProject.getThermoById(attachedID).setModified(true);
                    }
                }
                if (currentProject.hasWalls()) {
                    if (currentProject.getWallById(attachedID) != null) {
                        todoModel = currentProject.getWallById(attachedID).getNoteById(todoID);
                        currentProject.getWallById(attachedID).setModified(true);
                    }
                }
            }
        }
        setContentView(view);
        firstFocus = true;
        // If Tablet then set the Fragment and Navigation and fetch Objects
        if (DeviceUtils.isTablet(this)) {
            detailsSlideIn = findViewById(R.id.todo_details_slide_in);
            todoDetailsFragment = ToDoDetailsFragment.newInstance();
            todoDetailsFragment.setOnClickListener(this);
            // Replace fragment
            getFragmentManager().beginTransaction().replace(R.id.todo_details_frame, todoDetailsFragment).commit();
            todoDetailsFragment.setArguments(extras);
            todoDetailsFragment.setCurrentTodo(currentProject, todoModel);
            unwrapProperties();
            setupActionBar(false,ConstantsUtils.DEFAULT_HEADER);
            setNavTitle(todoModel != null ? todoModel.getName() : "");
            // iconAttachedTodo comes from the base activity. Tapping it closes the panel, hides
            // the keyboard and opens the attach popup.
            iconAttachedTodo.setVisibility(View.VISIBLE);
            iconNavBluetoothLine.setVisibility(View.VISIBLE);
            iconAttachedTodo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (detailsSlideIn.getVisibility() == View.VISIBLE) {
                        onShowOverview(false, true);
                    }
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    openAttachList();
                }
            });
        } else {
            // Else Phone/Mobile then lock portrait and fetch Objects
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setupActionBar(true,ConstantsUtils.NOTES_HEADER);
            unwrapProperties();
        }

        // Restores the tablet panel with the fragment's saved mode and name in progress, and
        // reopens the attach popup if it was open.
        if(savedInstanceState != null) {
            isOrientationChanged = savedInstanceState.getBoolean("ORIENTATION_CHANGE");
            if (DeviceUtils.isTablet(this)) {
                boolean hasFragmentOpen = savedInstanceState.getBoolean("DETAILS_FRAGMENT_IS_OPEN");
                boolean attachPopupState = savedInstanceState.getBoolean("STATE_ATTACH_POPUP_OPEN");
                if (hasFragmentOpen) {
                    boolean detailsMode = savedInstanceState.getBoolean("DETAILS_FRAGMENT");
                    onShowOverview(true, true);
                    todoDetailsFragment.setDetailsMode(detailsMode);
                    String name = savedInstanceState.getString("TODO_NAME");
                    todoDetailsFragment.setEditPlanName(name, true);
                }
                if(attachPopupState){
                    openAttachList();
                }
            }
        }
        TextView titleText;
        titleText = (TextView)findViewById(R.id.txt_note_title);
        if(todoModel != null) {
            titleText.setText(todoModel.getName());
        }

        // Both adapters report clicks to onItemClick, which uses the parent list's id to tell them
        // apart.
        mTodoAdapter = new TodoAdapter(this, R.layout.todo_edit, false);
        mTodoAdapter.setOnItemClickListener(this);
        mTodoList = (CustomListView) view.findViewById(R.id.activity_note_todo_list);
        mTodoList.setAdapter(mTodoAdapter);

        mTodoCompletedListAdapter = new TodoAdapter(this, R.layout.todo_edit, true);
        mTodoCompletedListAdapter.setOnItemClickListener(this);
        mTodoCompletedList = (CustomListView) view.findViewById(R.id.activity_note_todo_list_completed);
        mTodoCompletedList.setAdapter(mTodoCompletedListAdapter);

        mTodoCompletedHeader = (TextView) view.findViewById(R.id.textCompleteHeader);
        mTodoCompleteLine = (TextView) view.findViewById(R.id.textCompleteLine);

        // This back image just finishes, without result code 444. The note is still saved by
        // onPause.
        ImageView backBtnFromToDOList = (ImageView) view.findViewById(R.id.imgBackBtn);
        backBtnFromToDOList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        mTodoInput = (EditText) view.findViewById(R.id.todoEditText);
        mTodoInput.setOnEditorActionListener(this);

        mTodoCompletedHeader = (TextView) view.findViewById(R.id.textCompleteHeader);
        mTodoCompleteLine = (TextView) view.findViewById(R.id.textCompleteLine);

        // First fill of both lists. It does nothing when no note was found.
        refreshToDoPopOver();
    }

    /**
     * Resolves the project through ThermalApp's selected project id and also stores it in the
     * field.
     */
    private ProjectModel getCurrentProject() {
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    @Override
    protected void onPause() {
        // Every pause saves the note and resets the export title.
        super.onPause();
        saveTodo();saveTextTitle();
    }

    /**
     * Saves the todo unless the activity is recreated after an orientation change.
     */
    @Override
    protected void onDestroy() {
        if (!isOrientationChanged) {
            saveTodo();
        }
        // Dismisses a still-showing attach popup so its window is not left attached to the
        // finished activity.
        if (popupWindowTodo != null && popupWindowTodo.isShowing()) {
            popupWindowTodo.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Always writes true and sets the field, so a later onDestroy skips its save. onPause has
        // already saved the note by then.
        savedInstanceState.putBoolean("ORIENTATION_CHANGE", true);
        savedInstanceState.putString("ATTACHED_ID", attachedID);
        savedInstanceState.putString("NOTE_TODO_ID", todoID);
        isOrientationChanged = true;
        // Tablets also save whether the panel is open, the fragment's mode and name, and the popup
        // state for onCreate to restore.
        if (DeviceUtils.isTablet(this)) {
            boolean isOpen = (detailsSlideIn.getVisibility() == View.VISIBLE);
            savedInstanceState.putBoolean("DETAILS_FRAGMENT_IS_OPEN", isOpen);
            boolean fragmentState = todoDetailsFragment.getDetailsMode();
            savedInstanceState.putBoolean("DETAILS_FRAGMENT", fragmentState);
            String name = todoDetailsFragment.getTodoName();
            savedInstanceState.putString("TODO_NAME", name);
            savedInstanceState.putBoolean("STATE_ATTACH_POPUP_OPEN", mIsAttachPopupOpen);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The IME Done action and a hardware Enter key both add the typed item. Returning false
        // leaves the event to the default handling.
        if ((v == mTodoInput) && (actionId == EditorInfo.IME_ACTION_DONE)) {
            addToDo();
        } else if (v == mTodoInput && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            addToDo();
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The id argument holds the id of the child view tapped in the row (delete, checkbox or
        // text), not a row id. Tapping the text toggles the item just like the checkbox.
        if (parent != null && parent.getId() == R.id.activity_note_todo_list) {
            NoteTodoModel todo = mTodoAdapter.getItem(position);

            if (todo != null) {
                if (id == R.id.todo_delete) {
                    // Delete
                    deleteTodo(todo);
                } else if (id ==  R.id.checkBox1) {
                    setTodo(todo);
                } else if(id == R.id.todo_text){
                    setTodo(todo);
                }
                refreshToDoPopOver();
                return;
            }
        }

        // The completed list uses the same handling, with its own adapter to resolve the position.
        if (parent != null && parent.getId() == R.id.activity_note_todo_list_completed) {
            NoteTodoModel todo = mTodoCompletedListAdapter.getItem(position);

            if (todo != null) {
                if (id == R.id.todo_delete) {
                    // Delete
                    deleteTodo(todo);
                } else if (id ==  R.id.checkBox1) {
                    setTodo(todo);
                } else if(id == R.id.todo_text){
                    setTodo(todo);
                }
                refreshToDoPopOver();
                return;
            }
        }

        // Clicks from any other parent, or on a position with no item, reach this line and dismiss
        // the attach popup.
        popupWindowTodo.dismiss();
    }

    private void deleteTodo(NoteTodoModel todo) {
        // Removes the item and flags the note modified, so the next save writes the change.
        todoModel.removeTodo(todo);
        todoModel.setModified(true);
    }

    private void setTodo(NoteTodoModel todo) {
        // Flips the done state. An open item is set to done and appears in the completed list
        // after the refresh.
        todoModel.setTodo(todo, !todo.isDone());
        todoModel.setModified(true);
    }

    private void addToDo() {
        String textTodo = mTodoInput.getText().toString();

        // The field is cleared before the text is checked, so whitespace-only input such as two
        // spaces is thrown away. Non-blank text is stored as typed, without trimming.
        mTodoInput.getText().clear();

        if (textTodo != null && textTodo.trim().length() > 0) {
            NoteTodoModel todo = new NoteTodoModel(textTodo);
            todoModel.addTodo(todo);
            todoModel.setModified(true);
            refreshToDoPopOver();
        }
    }

    private void refreshToDoPopOver() {
        if (todoModel != null) {

            // Shows the open list only while at least one open item exists.
            if (todoModel.getAllOpenTodos().size() > 0) {
                mTodoList.setVisibility(View.VISIBLE);
            } else {
                mTodoList.setVisibility(View.GONE);
            }

            // The completed count is the total minus the open count. For example, 5 items with 3
            // open gives 2, so the header, line and completed list are shown.
            if (todoModel.getTodos().size() - todoModel.getAllOpenTodos().size() > 0) {
                mTodoCompletedHeader.setVisibility(View.VISIBLE);
                mTodoCompleteLine.setVisibility(View.VISIBLE);
                mTodoCompletedList.setVisibility(View.VISIBLE);
            } else {
                mTodoCompletedHeader.setVisibility(View.GONE);
                mTodoCompleteLine.setVisibility(View.GONE);
                mTodoCompletedList.setVisibility(View.GONE);
            }
            mTodoAdapter.set(todoModel.getTodos());
            mTodoAdapter.notifyDataSetChanged();

            mTodoCompletedListAdapter.set(todoModel.getTodos());
            mTodoCompletedListAdapter.notifyDataSetChanged();

            // Both lists are sized to their full content after each rebind, because their row
            // count may have changed.
            setListViewHeightBasedOnChildren(mTodoList);
            setListViewHeightBasedOnChildren(mTodoCompletedList);
        }
    }

    @Override
    public void onUserLeaveHint() {
        // Saves when the user leaves the activity, for example with the home button.
        saveTodo();
        super.onUserLeaveHint();
    }

    private void openAttachList() {
        // Sets the flag first, and the dismiss listener clears it again.
        mIsAttachPopupOpen= true;
        ArrayList<ToDoAttachModel> itemsPlans = new ArrayList<>();
        ArrayList<ToDoAttachModel> itemsThermo = new ArrayList<>();
        ArrayList<ToDoAttachModel> itemsPicture = new ArrayList<>();
        ArrayList<ToDoAttachModel> itemsThermal = new ArrayList<>();
        ToDoAttachModel todoItem;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) findViewById(R.id.attach_list_popup);
        View popupView = inflater.inflate(R.layout.bg_attach_popup_window, container);
        // Width and height come from integer resources in dp converted to pixels. The true
        // argument makes the popup focusable, and with a background drawable set, a touch outside
        // dismisses it.
        popupWindowTodo = new PopupWindow(popupView,(int) DeviceUtils.dpToPixel(this, getResources().getInteger(R.integer.bt_connection_popup_width)),
                (int) DeviceUtils.dpToPixel(ToDoActivity.this, getResources().getInteger(R.integer.bt_connection_popup_height)), true);
        popupWindowTodo.setBackgroundDrawable(new ColorDrawable());
        // Showing is posted to the handler so the popup appears after the current message, once
        // the anchor icon can be measured.
        popUpWindowHandler.post(new Runnable() {
            @Override
            public void run() {
                popupWindowTodo.showAsDropDown(iconAttachedTodo,getResources().getInteger(R.integer.todo_popup_offset_x),getResources().getInteger(R.integer.todo_popup_offset_y));
            }
        });
        popupWindowTodo.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                mIsAttachPopupOpen= false;
            }
        });
        // Project-level note: splits plans into full plans and quick sketches and gathers the
        // walls, thermo measurements and pictures.
        if(attachedID.equals("0")){
            if(currentProject != null) {
                List<PlanModel> allPlans = currentProject.getPlans();
                plansList = new ArrayList<>();
                sketchList = new ArrayList<>();
                wallList = currentProject.getWalls();
                thermoList = currentProject.getThermoList();
                pictureList = currentProject.getPictures();
                for (PlanModel item : allPlans) {
                    if (!item.isQuickSketch()) {
                        plansList.add(item);
                    } else {
                        sketchList.add(item);
                    }
                }
            }
            // Stops once nothing in the project can be attached, although the popup is already
            // shown.
            if( (plansList.isEmpty()) && (wallList.isEmpty()) && sketchList.isEmpty() && thermoList.isEmpty() && pictureList.isEmpty()){
                return;
            }
            if(plansList.size()>0){
                for(PlanModel plan: plansList){
                    todoItem = new ToDoAttachModel();
                    todoItem.setName(plan.getName());
                    itemsPlans.add(todoItem);
                }
            }
            if(thermoList.size()>0){
                for(ThermoModel thermo: thermoList){
                    todoItem = new ToDoAttachModel();
                    todoItem.setName(thermo.getName());
                    itemsThermo.add(todoItem);
                }
            }
            if(pictureList.size()>0){
                for(PictureModel picture: pictureList) {
                    todoItem = new ToDoAttachModel();
                    if(!picture.isThermalPicture()) {
                        todoItem.setName(picture.getName());
                        itemsPicture.add(todoItem);
                    }
                }
            }

            // Thermal pictures are collected separately, and only when the project reports a
            // thermal list.
            if(currentProject.hasThermalList()) {
                for (PictureModel thermalPicture : pictureList) {
                    todoItem = new ToDoAttachModel();
                    if (thermalPicture.isThermalPicture()) {
                        todoItem.setName(thermalPicture.getName());
                        itemsThermal.add(todoItem);
                    }
                }
            }
        }else{
            // Attached note: only marks the owning picture modified, if one with that id exists.
            if(currentProject != null && currentProject.getPictureModelById(todoModel.getAttachedIdentifier()) != null) {
                currentProject.getPictureModelById(todoModel.getAttachedIdentifier()).setModified(true);
            }
        }
    }

    /**
     * Sizes a list to show every row at once. Each row is measured with an unspecified height
     * spec, reusing the previous row view as convertView.
     */
    private static void setListViewHeightBasedOnChildren(ListView listView) {
        if (listView != null) {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter == null) {
                // Nothing to do.
                return;
            }
            int totalHeight = 0;
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            View listItem = null;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                listItem = listAdapter.getView(i, listItem, listView);
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Sums the row heights plus one divider between each pair of rows. Three 48 px rows
            // with a 1 px divider give 144 + 2 = 146. Math.max gives an empty list a height of 0.
            params.height = totalHeight
                    + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result returns note and owner ids, and the note is found again with the
        // same four-owner lookup as onCreate.
        if (resultCode == Activity.RESULT_OK && (requestCode == 2000 || requestCode == 2000 || requestCode == 2000)) {
            todoID = data.getStringExtra("EXTRA_KEY_NOTE_ID");
            attachedID = data.getStringExtra("EXTRA_KEY_ATTACHED_ID");
            if (todoID != null && attachedID != null) {
                if (currentProject != null) {
                    if (currentProject.hasPlans()) {
                        if (currentProject.getPlanById(attachedID) != null) {
                            todoModel = currentProject.getPlanById(attachedID).getNoteById(todoID);
                            currentProject.getPlanById(attachedID).setModified(true);
                        }
                    }
                    if (currentProject.hasPictureList()) {
                        if (currentProject.getPictureModelById(attachedID) != null) {
                            todoModel = currentProject.getPictureModelById(attachedID).getNoteById(todoID);
                            currentProject.getPictureModelById(attachedID).setModified(true);
                        }
                    }
                    if (currentProject.hasThermoMeasuring()) {
                        if (currentProject.getThermoById(attachedID) != null) {
                            todoModel = currentProject.getThermoById(attachedID).getNoteById(todoID);
                            currentProject.getThermoById(attachedID).setModified(true);
                        }
                    }
                    if (currentProject.hasWalls()) {
                        if (currentProject.getWallById(attachedID) != null) {
                            todoModel = currentProject.getWallById(attachedID).getNoteById(todoID);
                            currentProject.getWallById(attachedID).setModified(true);
                        }
                    }
                }
                // Refreshes when a note was found. Otherwise the activity closes, because nothing
                // is left to show.
                if (mTodoAdapter != null && todoModel!=null ) {
                    refreshToDoPopOver();
                }else{
                    finish();
                }
            }
        }else if(resultCode == 1){
            finish();
        }else if(todoID != null && !todoModel.getAttachedIdentifier().equals("0")) {
            boolean isAttached = false;
            if(currentProject.getPlanById(todoModel.getAttachedIdentifier())!=null){
                isAttached = (currentProject.getPlanById(todoModel.getAttachedIdentifier()).getAllNotes().contains(todoModel) ? true:false);
            }else if(currentProject.getWallById(todoModel.getAttachedIdentifier())!=null){
                isAttached = (currentProject.getWallById(todoModel.getAttachedIdentifier()).getAllNotes().contains(todoModel) ? true : false );
            }else if(currentProject.getPictureModelById(todoModel.getAttachedIdentifier())!=null){
                isAttached = (currentProject.getPictureModelById(todoModel.getAttachedIdentifier()).getAllNotes().contains(todoModel) ? true : false );
            }else if(currentProject.getThermoById(todoModel.getAttachedIdentifier())!=null) {
                isAttached = (currentProject.getThermoById(todoModel.getAttachedIdentifier()).getAllNotes().contains(todoModel) ? true : false);
            }
            if(!isAttached){
                finish();
            }
        }
    }
}
