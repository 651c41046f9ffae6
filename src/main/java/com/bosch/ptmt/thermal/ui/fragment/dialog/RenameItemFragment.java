/*
 * Dialog that renames a project, thermal image, note or to-do. onCreateView reads the renameModel
 * argument to choose which item's name to prefill, each change method building a new list adapter,
 * or asking PictureActivity, to find the item. On save, onClick picks the save routine from the
 * host activity's type and its static currentDialogName. That routine writes the trimmed name
 * through the project manager and asks the host to refresh its list, and then the dialog closes.
 * The fragment passes itself as the callback when it builds adapters.
 */
package com.bosch.ptmt.thermal.ui.fragment.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.ui.activity.MainActivity;
import com.bosch.ptmt.thermal.ui.activity.PictureActivity;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.adapter.ThermalImageListAdapter;
import com.bosch.ptmt.thermal.ui.adapter.ThermalNotesListAdapter;
import com.bosch.ptmt.thermal.ui.adapter.ThermalProjectListAdapter;
import com.bosch.ptmt.thermal.ui.adapter.TodoCustomAdapter;
import com.bosch.ptmt.thermal.ui.interfaces.NoteRenameAdapter;
import com.bosch.ptmt.thermal.ui.interfaces.ProjectRenameCallBack;
import com.bosch.ptmt.thermal.ui.interfaces.RenameItemAdapterCallBack;
import com.bosch.ptmt.thermal.utils.DialogUtil;

public class RenameItemFragment
				extends CreateBaseDialogFragment
				implements
								View.OnClickListener,
								RenameItemAdapterCallBack,
								NoteRenameAdapter, ProjectRenameCallBack {

	
	private ThermalProjectListAdapter   thermalProjectListAdapter;
	private ThermalImageListAdapter     thermalAdapter;
	private ThermalNotesListAdapter     thermalNotesListAdapter;
	private TodoCustomAdapter								todoCustomAdapter;

	private ProjectModel   selectedItem;
	private ProjectModel   project;
	private Button         btn_save;
	private PictureModel   currentPicture;
	
	private PictureModel    selectedPicture;
	
	private Context         context;
	private View.OnClickListener onClickListener;
	
	/**
	 * When true, the first touch on the name field clears the prefilled text; the flag then drops
	 * to false so later touches keep the user's input.
	 */
	private boolean isEditForFirstTime = false;
	public boolean isEditForFirstTime() {
		return isEditForFirstTime;
	}
	
	private void setEditForFirstTime(boolean isEditForFirstTime) {
		this.isEditForFirstTime = isEditForFirstTime;
	}
	
	/**
	 * Sets the first-edit flag before showing; the caller must still supply arguments holding a
	 * renameModel string.
	 */
	public static RenameItemFragment newInstance(final Context context, Boolean isEditForFirstTime) {

		final RenameItemFragment fragment = new RenameItemFragment();
		fragment.setEditForFirstTime(isEditForFirstTime);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		final ViewGroup rootView = (ViewGroup) inflater
						.inflate(R.layout.fragment_rename_item, container);
		currentProject = getCurrentProject();
		// Arguments must be set and carry renameModel: a null string in the switch below throws
		// NullPointerException.
		final String reanmeFor = getArguments().getString("renameModel");

		name = (TextView) rootView.findViewById(R.id.txt_project_name);
		headerTitle = (TextView) rootView.findViewById(R.id.change_project_name_heading);
		editTxtName = (EditText) rootView.findViewById(R.id.rename_edit_text);
		name.setText(getResources().getString(R.string.plan_name));
		

		switch (reanmeFor) {
		case "Project Model":
			changeProjectName();
			
		default:
			changeProjectName();
			break;
		case "Image Model":
			changeImageName();
			break;
		case "Note Model":
			changeNoteName();
			break;
		case "Todo Model":
			changeToDoName();
			break;
		}
		// Puts the cursor after the prefilled name.
		editTxtName.setSelection(editTxtName.getText().length());
		dialogTitleText = (TextView) rootView.findViewById(R.id.dialog_title_text);

		btn_save = (Button) rootView.findViewById(R.id.button_renameProject);
		btn_save.setOnClickListener(this);

		final Button btn_cancel = (Button) rootView.findViewById(R.id.button_cancel);
		btn_cancel.setOnClickListener(this);

		editTxtName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				// Save stays enabled only while the trimmed text is non-empty, so a field holding
				// only spaces greys it out.
				if (s.toString().trim().length() > 0) {
					btn_save.setEnabled(true);
					btn_save.setBackgroundColor(getResources().getColor(R.color.grid_item_text_color));
				} else {
					btn_save.setEnabled(false);
					btn_save.setBackgroundColor(Color.GRAY);
				}
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}
		});
		
		editTxtName.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(isEditForFirstTime){
					editTxtName.setText("");
					setEditForFirstTime(false);
				}
				// Returning false leaves the touch to the EditText, so focus, cursor and keyboard
				// still work after the clear.
				return false;
			}
		});
		
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return rootView;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// A picture id is written only when setCurrentPlan supplied a picture.
		if (currentPicture != null) {

			outState.putString("com.bosch.ptmt.thermal.ui.activity.KEY_PLAN_ID", currentPicture.getIdentifier());
		}
	}

	/**
	 * Keeps selectedItem in step with the current project and persists the project's identifier
	 * through ThermalApp.
	 */
	private void setCurrentProject(final ProjectModel currentProject) {
		setSelectedItem(currentProject);
		this.currentProject = currentProject;
		ThermalApp.saveSelectedProjID(this.currentProject.getIdentifier());
	}

	public void setSelectedItem(ProjectModel project) {

		this.selectedItem = project;
	}
	
	@Override
	public void onClick(final View view) {

		switch (view.getId()) {
			case R.id.button_renameProject:
				// Any combination not matched here leads to a project rename, which casts the host
				// to MainActivity.
				if (getActivity() instanceof RetrieveCustomerData && RetrieveCustomerData.currentDialogName.equals("RenameImage")) saveImageName();
				else if (getActivity() instanceof RetrieveCustomerData && RetrieveCustomerData.currentDialogName.equals("RenameNote")) saveNoteName(false,thermalNotesListAdapter.onNoteRename());
				else if (getActivity() instanceof PictureActivity && PictureActivity.currentDialogName.equals("RenameNote")) saveNoteName(true,PictureActivity.noteRename());
				else if (getActivity() instanceof PictureActivity && PictureActivity.currentDialogName.equals("RenameTodo")) saveToDoName(true,PictureActivity.onTodoRename());
				else if (getActivity() instanceof RetrieveCustomerData && RetrieveCustomerData.currentDialogName.equals("RenameTodo")) saveToDoName(false,todoCustomAdapter.onNoteRename());
				else saveProjectName();
					// Runs after whichever save branch was taken, because only the final else
					// governs a single statement.
					closeDialog();
					break;

			case R.id.button_cancel:
				closeDialog();
				break;
		}

		// The click is passed on afterwards to an extra listener if one was set.
		if (onClickListener != null) onClickListener.onClick(view);
	}

	/**
	 * The note is flagged modified, as is the current project, and saved under that project. Only
	 * a RetrieveCustomerData host gets its notes list refreshed.
	 */
	private void saveNoteName(Boolean fromPictures,NoteModel noteModel) {
		IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
		noteModel.setName(editTxtName.getText().toString().trim());
		noteModel.setModified(true);
		ProjectModel project = getCurrentProject();
		project.setModified(true);
		projectManager.saveNote(project,noteModel);


		if (!fromPictures )
			((RetrieveCustomerData)getActivity()).refreshNotes();
	}

	/**
	 * Same steps as saveNoteName, storing the to-do through saveNote too and refreshing the to-do
	 * list only for a RetrieveCustomerData host.
	 */
	private void saveToDoName(Boolean fromPictures,NoteModel todo) {


		IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
		todo.setName(editTxtName.getText().toString().trim());
		todo.setModified(true);
		ProjectModel project = getCurrentProject();
		project.setModified(true);
		projectManager.saveNote(project,todo);


		if (!fromPictures )
			((RetrieveCustomerData)getActivity()).refreshTodo();
	}

	/**
	 * The project to rename comes from a newly built ThermalProjectListAdapter, so that adapter
	 * must be able to report the chosen project by itself.
	 */
	private void saveProjectName()
	{


		IProjectManager projectManager = ThermalApp.getProjectManager(ThermalApp.getActivity());
		String changedPlanName = editTxtName.getText().toString().trim();
		thermalProjectListAdapter = new ThermalProjectListAdapter(getActivity(),this);
		ProjectModel projectModel = thermalProjectListAdapter.getChosenProject();
		projectModel.setName(changedPlanName);
		projectModel.setModified(true);
		projectManager.saveProject(projectModel);



		((MainActivity)getActivity()).refreshHomeScreen();
	}

	private void changeProjectName()
	{
		headerTitle.setText(getString(R.string.change_project_name));

		thermalProjectListAdapter = new ThermalProjectListAdapter(getActivity(),this);
		// The adapter's result only decides whether to prefill; the name shown comes from
		// DialogUtil.gridProject.
		if (thermalProjectListAdapter.getChosenProject() != null) {
			ProjectModel project = DialogUtil.gridProject;
			editTxtName.setText(project.getName());
		}else {
			headerTitle.setText(R.string.change_project_name);
		}


	}

	private void changeNoteName() {

		headerTitle.setText(getString(R.string.change_note_name));
		thermalNotesListAdapter  = new ThermalNotesListAdapter(getActivity(),this);
		NoteModel  model  = null;
		// RetrieveCustomerData hosts get the note from the notes adapter; any other host is asked
		// through PictureActivity's static accessor.
		if(getActivity() instanceof RetrieveCustomerData){
			model  =  thermalNotesListAdapter.onNoteRename();
		}
		else {
			model  = PictureActivity.noteRename();
		}
		editTxtName.setText(model.getName());
	}

	private void changeToDoName() {

		headerTitle.setText(getString(R.string.change_todo_name));
		todoCustomAdapter  = new TodoCustomAdapter(getActivity(),this);
		todoCustomAdapter.onNoteRename();
		NoteModel  model  = null;
		// Same host split as changeNoteName, using the to-do adapter or
		// PictureActivity.onTodoRename.
		if(getActivity() instanceof RetrieveCustomerData){
			model  =  todoCustomAdapter.onNoteRename();
		}
		else {
			model  = PictureActivity.onTodoRename();
		}
		editTxtName.setText(model.getName());
	}

	private void changeImageName()
	{
		headerTitle.setText(getString(R.string.change_thermal_name));
		thermalAdapter = new ThermalImageListAdapter(getActivity(),this);
		PictureModel currentImage = thermalAdapter.getCurrentImage();
		String imageName = "";
		// A non-empty thermal name wins over the picture's plain name.
		if(currentImage.getThermalName() != null && !currentImage.getThermalName().isEmpty()) imageName = currentImage.getThermalName();
		else imageName = currentImage.getName();

		// Only names containing the JPEG extension string are prefilled, with their last four
		// characters cut: a 12-character name shows its first 8. Otherwise the field keeps its
		// previous text.
		if(imageName.contains(getString(R.string.jpeg_extension)))
			editTxtName.setText(imageName.substring(0,imageName.length()-4));

	}

	private void saveImageName()
	{
		// The typed text is stored untrimmed, with the extension appended again.
		String imageName = editTxtName.getText().toString()+getString(R.string.jpeg_extension);
		PictureModel currentImage = thermalAdapter.getCurrentImage();
		currentImage.setThermalName(imageName);
		currentImage.setModified(true);
		IProjectManager projectManager = ThermalApp.getProjectManager(getActivity());
		// This freshly fetched project is flagged modified, while the save uses the field captured
		// in onCreateView; both come from getCurrentProject.
		ProjectModel currentProject = getCurrentProject();
		currentProject.setModified(true);
		projectManager.savePictureProject(this.currentProject);
		thermalAdapter = new ThermalImageListAdapter(getActivity(), this);
		((RetrieveCustomerData)getActivity()).refrehThermalImages();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Makes the dialog full width with height following its content; this is set in onStart,
		// once the dialog window exists.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Only the picture is kept; onSaveInstanceState writes it out.
	 */
	public void setCurrentPlan(final ProjectModel project, final PictureModel picture) {

		setCurrentPicture(picture);
	}

	private PictureModel getCurrentPicture() {

		return currentPicture;
	}

	private void setCurrentPicture(final PictureModel picture) {

		this.currentPicture = picture;
	}

	/**
	 * These interface callbacks have no item of their own to report, so each returns null.
	 */
	@Override
	public PictureModel getCurrentImage() 			{	return null;}

	@Override
	public ProjectModel getChosenProject() {
		return null;
	}

	@Override
	public NoteModel onNoteRename() {
		return null;
	}
}
