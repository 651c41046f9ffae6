/*
 * Shows the details panel for one wall: read-only project data taken from the fragment arguments,
 * an optional project photo, and an editable wall name with Edit and Save buttons. setCurrentWall
 * binds a project and a wall, and once the views exist restoreDetails copies the wall's name and
 * date into them. onResume repeats that binding, so a wall set before the view was built still
 * reaches the screen. Edit and Save move the panel in and out of edit mode through
 * setDetailsEditMode, and Save writes the name back through the project manager. The hosting
 * activity must be a WallViewActivity, because it is cast to hide the soft keyboard.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.ui.activity.WallViewActivity;
import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class WallDetailsFragment extends AbstractBaseFragment implements
		View.OnClickListener {

	private EditText editPlanName;

	private TextView planLastChangedDate;

	private Button btnEdit;

	private Button btnSave;

	private WallModel currentWall;

	private ProjectModel project;

	/**
	 * Current edit state as last applied by setDetailsEditMode; getDetailsMode reports this field.
	 */
	private boolean isEditMode;

	/**
	 * Mode that restoreDetails re-applies when the wall is rebound. It is written both by
	 * setDetailsEditMode and by setDetailsMode, so callers can preset it before the views exist.
	 */
	private boolean mode;

	/**
	 * While true, the first touch on the name field clears its text, so the user types over the
	 * preset name instead of editing it.
	 */
	private boolean isEditForFirstTime = false;

	private View.OnClickListener onClickListener;

	/**
	 * Name text and flag handed in by setEditPlanName; onCreateView uses the text instead of the
	 * wall's own name when the flag is set or no wall is bound.
	 */
	private String wallNameText;
	private boolean isOrientationChange= false;

	public boolean isEditForFirstTime() {
		return isEditForFirstTime;
	}

	public void setEditForFirstTime(boolean isEditForFirstTime) {
		this.isEditForFirstTime = isEditForFirstTime;
	}

	public WallDetailsFragment() {

	}

	public static WallDetailsFragment newInstance() {

		WallDetailsFragment detailsFragment = new WallDetailsFragment();

		return detailsFragment;
	}
	/**
	 * Writes into the field only if the view already exists. The values are also kept, so a later
	 * onCreateView can apply them.
	 */
	public void setEditPlanName(String wallName,boolean isOrientationChange) {
		setEditText(R.id.plan_name_edit_text, wallName);
		this.wallNameText = wallName;
		this.isOrientationChange = isOrientationChange;
	}
	/**
	 * Discards unsaved typing by reloading the bound wall's stored name, then leaves edit mode.
	 */
	public void cancel() {
		restoreDetails(currentWall);
		setDetailsEditMode(false);
	}

	public void setIsQuickSketch(boolean isQuickSketch) {
		// Nothing to do for walls.
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_edit:
			onEdit();
			break;

		// Save persists the name, drops the clear-on-first-touch behaviour and hides the keyboard.
		case R.id.btn_save:
			onSave();
			setEditForFirstTime(false);
			  ((WallViewActivity) this.getActivity()).hideSoftKeyboard();

			break;

		}
		// The external listener is told about every click after the fragment's own handling,
		// including clicks whose ids match no case above.
		if (onClickListener != null) {
			onClickListener.onClick(v);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The fragment must be created with arguments, because every project label below reads
		// from this bundle.
		final Typeface font = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/boschsans_medium.ttf");

		final Bundle bundle = getArguments();

		View view = inflater.inflate(R.layout.fragment_plan_detail, null);
		final LinearLayout linearLayoutPlanNameEditText = (LinearLayout) view
				.findViewById(R.id.linearLayoutPlanNameEditText);

		TextView planProjectName = (TextView) view
				.findViewById(R.id.plan_project_name);
		planProjectName.setText(bundle.getString("project_name"));
		planProjectName.setTypeface(font);

		TextView planProjectDataHeading = (TextView) view
				.findViewById(R.id.plan_data_heading);
		planProjectDataHeading
				.setText(getResources().getString(R.string.wall_data));

		TextView planProjectStreet = (TextView) view
				.findViewById(R.id.plan_project_street);
		TextView planProjectStreetNumber = (TextView) view
				.findViewById(R.id.plan_project_street_num);
		TextView projectDataHeading = (TextView) view
				.findViewById(R.id.project_data_heading);
		projectDataHeading.setTypeface(font);
		// Street and number share one line. With street "Main" and number "5" the views show "Main
		// " and "5". When only one of them is present, the other view is blanked, so no trailing
		// space is left over.
		if ((bundle.getString("street_num") != null) && !bundle.getString("street_num").isEmpty()
				&& (bundle.getString("street") != null && !bundle.getString("street").isEmpty())) {
			planProjectStreet.setText(bundle.getString("street") + " ");
			planProjectStreet.setTypeface(font);
			planProjectStreetNumber.setText(bundle
					.getString("street_num"));
			planProjectStreetNumber.setTypeface(font);

		} else if ((bundle.getString("street_num") != null) && !bundle.getString("street_num").isEmpty()) {
			planProjectStreet.setText("");
			planProjectStreetNumber.setText(bundle
					.getString("street_num"));
			planProjectStreetNumber.setTypeface(font);

		} else if ((bundle.getString("street") != null) && !bundle.getString("street").isEmpty()) {
			planProjectStreet.setText(bundle.getString("street"));
			planProjectStreet.setTypeface(font);
			planProjectStreetNumber.setText("");

		} else {
			planProjectStreet.setText("");
			planProjectStreetNumber.setText("");
		}

		TextView planProjectZip = (TextView) view
				.findViewById(R.id.plan_project_zip);

		TextView planProjectCity = (TextView) view
				.findViewById(R.id.plan_project_city);

		// The zip code and city follow the same pattern: "10115 " plus the city when both are
		// present, otherwise only the non-empty one.
		if ((bundle.getString("city") != null) && !bundle.getString("city").isEmpty()
				&& (bundle.getString("zip_code") != null) && !bundle.getString("zip_code").isEmpty()) {
			planProjectZip.setText(bundle.getString("zip_code") + " ");
			planProjectZip.setTypeface(font);
			planProjectCity.setText(bundle.getString("city"));
			planProjectCity.setTypeface(font);
		} else if ((bundle.getString("city") != null) && !bundle.getString("city").isEmpty()) {
			planProjectZip.setText("");
			planProjectCity.setText(bundle.getString("city"));
			planProjectCity.setTypeface(font);
		} else if ((bundle.getString("zip_code") != null) && !bundle.getString("zip_code").isEmpty()) {
			planProjectZip.setText(bundle.getString("zip_code"));
			planProjectZip.setTypeface(font);
			planProjectCity.setText("");
		} else {
			planProjectZip.setText("");
			planProjectCity.setText("");
		}

		TextView planProjectCountry = (TextView) view
				.findViewById(R.id.plan_project_country);
		planProjectCountry.setText(bundle.getString("country"));
		planProjectCountry.setTypeface(font);

		TextView planProjectContactPerson = (TextView) view
				.findViewById(R.id.plan_project_contact_person);
		planProjectContactPerson.setText(bundle.getString("customer_name"));
		planProjectContactPerson.setTypeface(font);

		TextView planProjectContactPhone = (TextView) view
				.findViewById(R.id.plan_project_contact_phone);
		planProjectContactPhone.setText(bundle.getString("phone"));
		planProjectContactPhone.setTypeface(font);

		TextView planProjectContactEmail = (TextView) view
				.findViewById(R.id.plan_project_contact_email);
		planProjectContactEmail.setText(bundle.getString("email"));
		planProjectContactEmail.setTypeface(font);

		TextView planName = (TextView) view.findViewById(R.id.plan_name);
		planName.setText(getResources().getString(R.string.wall_name));
		planName.setTypeface(font);

		TextView planLastChanged = (TextView) view
				.findViewById(R.id.plan_last_changed);
		String lastChangeHeading = getResources().getString(
				R.string.last_changed);
		// Drops every colon from the heading text, because the date is shown in its own view next
		// to it.
		lastChangeHeading = lastChangeHeading.replaceAll(":", "");
		planLastChanged.setText(lastChangeHeading);
		planLastChanged.setTypeface(font);

		planLastChangedDate = (TextView) view
				.findViewById(R.id.plan_last_changed_date);
		planLastChangedDate.setText(bundle.getString("modified_date"));
		planLastChangedDate.setTypeface(font);

		bundle.getString("project_identifier");

		final ImageView imgProjectPicture = (ImageView) view
				.findViewById(R.id.img_project_picture_plan);
		final ImageView imgCamera = (ImageView) view
				.findViewById(R.id.img_camera_plan);

		String path = bundle.getString("project_image");
		if (path != null) {
			// Decodes the photo scaled to the size declared for the image view. A null result
			// leaves the view and the camera icon as they are.
			Bitmap bm = decodeFile(path,
					imgProjectPicture.getLayoutParams().width,
					imgProjectPicture.getLayoutParams().height);
			if (bm != null) {
				imgProjectPicture.setImageBitmap(bm);
				imgCamera.setVisibility(View.GONE);
			}
		} else {
			imgProjectPicture.setImageResource(R.color.custom_white_background);
			imgCamera.setVisibility(View.VISIBLE);
			imgCamera.setImageResource(R.drawable.ic_card_camera);
		}
		imgCamera.setVisibility(View.GONE);
		Button retakePhoto = (Button) view.findViewById(R.id.btn_retake_photo);
		retakePhoto.setOnClickListener(this);
		retakePhoto.setVisibility(View.GONE);

		btnSave = (Button) view.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(this);
		btnEdit = (Button) view.findViewById(R.id.btn_edit);
		btnEdit.setOnClickListener(this);

		editPlanName = (EditText) view.findViewById(R.id.plan_name_edit_text);
		editPlanName.setHint(getResources().getString(R.string.wall_name));
		// A freshly bound wall shows its own name. After an orientation change, or with no wall
		// bound, the text saved by setEditPlanName is shown instead.
		if(currentWall!=null && !isOrientationChange){
           editPlanName.setText(currentWall.getName());
		}else{
		editPlanName.setText(wallNameText);
		}
		// Places the cursor at the end of the restored text.
		editPlanName.setSelection(editPlanName.getText().length());
		editPlanName.setTypeface(font);
		editPlanName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Save stays enabled only while the name has a non-blank character. For example, "  "
			// disables it and " A" enables it.
			@Override
			public void afterTextChanged(Editable s) {
				if (!s.toString().trim().isEmpty()) {
					btnSave.setEnabled(true);
				} else {
					btnSave.setEnabled(false);
				}
			}
		});
		editPlanName.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isEditForFirstTime()) {
					editPlanName.setText("");
				    setEditForFirstTime(false);
				}
				// Returning false lets the field still handle the touch normally, for focus,
				// cursor and keyboard.
				return false;
			}
		});
		// With a wall already bound, the field is reset to the new-wall string and the orientation
		// flag is cleared. onResume then rebinds the wall and restores its real name.
		if (currentWall != null) {
			setEditPlanName(getResources().getString(R.string.new_wall),false);
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/** Image decoding based on w,h for set-up the image correctly. **/
	private Bitmap decodeFile(String fileName, int w, int h) {
		final int REQUIRED_WIDTH = w;
		final int REQUIRED_HEIGHT = h;
		Bitmap bBitmap = null;
		try {
			// Decode image size
			final File bFile = new File(fileName);

			final BitmapFactory.Options optionsBb = new BitmapFactory.Options();
			optionsBb.inJustDecodeBounds = true;
			final FileInputStream boundsStream = new FileInputStream(bFile);
			try {
				BitmapFactory.decodeStream(boundsStream, null,
						optionsBb);
			} finally {
				closeStream(boundsStream);
			}

			// Find the correct scale value. It should be the power of 2.
			int widthTmp = optionsBb.outWidth;
			int heightTmp = optionsBb.outHeight;
			int scale = 1;
			// Halves the size while both halves still reach the target. For example, 1600x1200
			// with a 300x300 target goes to 800x600 (scale 2), then to 400x300 (scale 4), and
			// stops because 200 < 300. The image is decoded at scale 4.
			do {
				if (widthTmp / 2 < REQUIRED_WIDTH
						|| heightTmp / 2 < REQUIRED_HEIGHT) {
					break;
				}
				widthTmp /= 2;
				heightTmp /= 2;
				scale *= 2;
			} while (true);

			// Decode with inSampleSize
			final BitmapFactory.Options optionsNew = new BitmapFactory.Options();
			optionsNew.inSampleSize = scale;
			final FileInputStream imageStream = new FileInputStream(bFile);
			try {
				bBitmap = BitmapFactory.decodeStream(imageStream,
						null, optionsNew);
			} finally {
				closeStream(imageStream);
			}

		} catch (FileNotFoundException e) {
			Log.e("AbstractBaseFragment", "FileNotFoundException ", e);
		}

		return bBitmap;
	}

	/**
	 * Close failures are only logged, so callers in finally blocks never throw from here.
	 */
	private static void closeStream(FileInputStream stream) {
		try {
			stream.close();
		} catch (IOException e) {
			Log.e("AbstractBaseFragment", "IOException ", e);
		}
	}

	/**
	 * Edit mode needs a bound wall; without one the click does nothing.
	 */
	public void onEdit() {
		if (currentWall != null) {
			setDetailsEditMode(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setCurrentWall(project, currentWall);

	}

	/**
	 * Before onCreateView runs, btnEdit is null, so restoreDetails returns at once and only the
	 * fields are stored.
	 */
	public void setCurrentWall(ProjectModel project, WallModel wall) {
		this.project = project;
		this.currentWall = wall;
		restoreDetails(currentWall);

	}

	private void setDetailsEditMode(boolean editMode) {
		isEditMode = editMode;
		// INVISIBLE rather than GONE keeps each button's space, so the layout does not shift when
		// the two swap.
		btnEdit.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
		btnSave.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
		if (!editMode) {
			((WallViewActivity) this.getActivity()).hideSoftKeyboard();
		}
		// Enables the name field only in edit mode, then moves the cursor to its end and
		// re-evaluates Save with the same non-blank rule as the text watcher.
		setEditTextEnabled(R.id.plan_name_edit_text, editMode);
		editPlanName.setSelection(editPlanName.getText().length());
		btnSave.setEnabled(!editPlanName.getText().toString().trim().isEmpty());
		mode = editMode;
		if (editMode) {
			editPlanName.requestFocus();
			editPlanName.setBackgroundResource(R.drawable.shape);
		} else {
			editPlanName.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
		}

	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	private void onSave() {
		if (currentWall != null) {
			storeDetails(currentWall);
			setDetailsEditMode(false);
		}
	}

	/**
	 * Returns early until the views exist or while no wall is given. Otherwise it fills in the
	 * name and the formatted modified date, then re-applies the stored mode.
	 */
	private void restoreDetails(WallModel wall) {
		if ((btnEdit == null) || (wall == null)) {
			return;
		}

		String wallName = wall != null ? wall.getName() : "";
		setEditText(R.id.plan_name_edit_text, wallName);
		String lastChangeDate = JsonUtils
				.formatPlanDate(wall.getModifiedDate());
		planLastChangedDate.setText(lastChangeDate);
		btnEdit.setEnabled(wall != null);
		btnSave.setEnabled(!wall.getName().trim().isEmpty());

		// In view mode, the panel passes through edit mode first. That requests focus and sets the
		// edit background, and the second call then resets the background, hides the keyboard and
		// disables the field.
		if (mode == false) {
			setDetailsEditMode(true);
			setDetailsEditMode(false);
		} else {
			setDetailsEditMode(true);

            // Pan mode applies only when the name field actually takes focus, so the keyboard does
            // not cover it.
            if(editPlanName.requestFocus()){
			getActivity()
			.getWindow()
			.setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);}

		}
	}

	/**
	 * Writes the field's text as typed, marks the wall modified and saves it under the bound
	 * project. An empty field leaves the wall and storage untouched.
	 */
	private void storeDetails(WallModel wall) {

		if (!editPlanName.getText().toString().isEmpty()) {
			wall.setName(editPlanName.getText().toString());
			wall.setModified(true);
			ThermalApp.getProjectManager(getActivity()).saveWall(project, wall);

		}
	}


	/**
	 * Only presets the mode that restoreDetails uses next; it does not change the views.
	 */
	public void setDetailsMode(boolean mode) {
		this.mode = mode;

	}

	public boolean getDetailsMode() {
		return isEditMode;
	}

	/**
	 * Returns the trimmed text of the field, so surrounding spaces are not part of the name.
	 */
	public String getPlanName() {
		return editPlanName.getText().toString().trim();
	}

}
