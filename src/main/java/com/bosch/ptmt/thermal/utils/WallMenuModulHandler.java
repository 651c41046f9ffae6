/*
 * Drives a tool bar of four top-level icons (select, create, measure, feedback), each with a
 * submenu of sub-tools, plus an optional texture icon and submenu. setOrientation must run before
 * anything else: it inflates the bottom or left bar, looks up the icons and submenu frames, and
 * registers this object as their click listener, so the icon fields stay null until then. Clicks
 * and the setActionMode and setWallActionMode entry points all lead to the onModul* methods. Those
 * collapse the other submenus, toggle their own with MenuAnimation, remember the chosen sub-tool
 * per menu, and hand it to setActiveTool. setActiveTool recomputes the plan and wall modes,
 * activates one icon and reports a changed tool to the listener, while helper mappers turn view
 * ids into mode enums and modes into small ints for saving.
 */
package com.bosch.ptmt.thermal.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.enums.TextureType;
import com.bosch.ptmt.thermal.enums.WallActionMode;
import com.bosch.ptmt.thermal.enums.WallDrawMode;

/**
 * Registers itself as the click listener on every icon it wires, so onClick is the single entry
 * point for user taps.
 */
public class WallMenuModulHandler implements View.OnClickListener {
	/**
	 * Reference the parent context
	 */
	private Context mContext = null;
	/**
	 * Sentinel 0 meaning "no tool". The per-menu tool fields start at it, and the onModul* methods
	 * skip storing it, so a top-level click keeps the remembered sub-tool.
	 */
	private static final int NONE = 0;
	/**
	 * Bar layout inflated by setOrientation when override is false; later calls with override true
	 * only re-apply layout params to it.
	 */
	private View child = null;
	private ViewGroup menuCreate = null;
	private ViewGroup menuMeasure = null;
	private ViewGroup menuFeedback = null;
	private ViewGroup menuTexture = null;
	/**
	 * Compared with the ConstantsUtils portrait and landscape values and passed to every
	 * MenuAnimation.
	 */
	private int orientation;
	private View rootView;
	private int displayWidth;
	private ImageView iconSelect = null;
	/**
	 * Last sub-tool id chosen in each submenu. It is restored when the menu is reopened through
	 * setActionMode or setWallActionMode, and getHighlightedTool reads it back.
	 */
	private int createTool = NONE;
	private int feedbackTool = NONE;
	private int measureTool = NONE;
	private int textureTool = NONE;
	private ImageView iconCreate = null;
	private ImageView iconMeasure = null;
	private ImageView iconFeedback = null;
	private ImageView iconTexture = null;
	/**
	 * Tool id last reported to the listener. setActiveTool only notifies when a new id differs
	 * from it, so choosing the same tool twice fires no event.
	 */
	private int activeTool = NONE;
	private OnMenuSelectedListener onMenuSelectedListener;
	/**
	 * Both modes are null until the first click or mode call. The onModul* methods set them, and
	 * setActiveTool may overwrite them.
	 */
	private WallActionMode wallActionMode;
	private PlanActionMode planActionMode;
	/**
	 * View id of the top-level icon last highlighted, written by setMenuIconHighlighted or
	 * setActiveTool.
	 */
	private int highlightedMenu;
	/**
	 * Starts true. Each submenu toggle and closeAllMenus update it; it never reads view
	 * visibility.
	 */
	private boolean isToolBarOpen = true;

	public WallMenuModulHandler(View rootView, Context context) {

		this.mContext = context;
		this.rootView = rootView;

	}

	/**
	 * Collapses, with the fast animation, only the submenus that are currently visible, skipping
	 * any that were never looked up. It then marks the bar closed even when nothing was open.
	 */
	public void closeAllMenus() {

		if (menuCreate != null) {
			if (menuCreate.getVisibility() == View.VISIBLE) {
				MenuAnimation animation = new MenuAnimation(menuCreate,
						MenuAnimation.COLLAPSE,
						MenuAnimation.ANIM_FAST, mContext, getOrientation());
				menuCreate.startAnimation(animation);
			}
		}
		if (menuFeedback != null) {
			if (menuFeedback.getVisibility() == View.VISIBLE) {
				MenuAnimation animation = new MenuAnimation(menuFeedback,
						MenuAnimation.COLLAPSE,
						MenuAnimation.ANIM_FAST, mContext, getOrientation());
				menuFeedback.startAnimation(animation);
			}
		}
		if (menuMeasure != null) {
			if (menuMeasure.getVisibility() == View.VISIBLE) {
				MenuAnimation animation = new MenuAnimation(menuMeasure,
						MenuAnimation.COLLAPSE,
						MenuAnimation.ANIM_FAST, mContext, getOrientation());
				menuMeasure.startAnimation(animation);
			}
		}
		if (menuTexture != null) {
			if (menuTexture.getVisibility() == View.VISIBLE) {
				MenuAnimation animation = new MenuAnimation(menuTexture,
						MenuAnimation.COLLAPSE,
						MenuAnimation.ANIM_FAST, mContext, getOrientation());
				menuTexture.startAnimation(animation);
			}
		}
		setToolBarOpen(false);
		
	}

	/**
	 * Groups the sub-tool ids and the select id by the plan mode they belong to. Any other id,
	 * including the top-level create, measure and feedback ids, gives None.
	 */
	private PlanActionMode getActionModeForId(int id) {
		PlanActionMode planActionMode = PlanActionMode.None;
		switch (id) {
		case R.id.menu_create_color:
		case R.id.menu_create_line:
		case R.id.menu_create_polygon:
		case R.id.menu_create_rectangle:
		case R.id.menu_create_stairs:
			planActionMode = PlanActionMode.Draw;
			break;
		case R.id.menu_measure_angle:
		case R.id.menu_measure_area:
		case R.id.menu_measure_point_to_point:
		case R.id.menu_measure_single:
			planActionMode = PlanActionMode.Measure;
			break;
		case R.id.menu_feedback_note:
		case R.id.menu_feedback_todo:
		case R.id.menu_text:
			planActionMode = PlanActionMode.Note;
			break;
		case R.id.menu_select:
			planActionMode = PlanActionMode.Select;
			break;
		}
		return planActionMode;
	}

	/**
	 * Besides view ids, this also accepts the small ints from getIntValueForWallActionMode: 0
	 * gives Select, 1 Object, 2 Notes and 5 Texture. The note ids also give Notes, while 3, 4 and
	 * the create and measure tool ids give None.
	 */
	public WallActionMode getWallActionModeForId(int id) {
		WallActionMode wallActionMode = WallActionMode.None;
		switch (id) {
		case R.id.menu_feedback_note:
		case R.id.menu_feedback_todo:
		case R.id.menu_text:
			wallActionMode = WallActionMode.Notes;
			break;
		case 0:
		case R.id.menu_select:
			wallActionMode = WallActionMode.Select;
			break;
		case 1:
			wallActionMode = WallActionMode.Object;
			break;
		case 2:
			wallActionMode = WallActionMode.Notes;
			break;
		case 5:
			wallActionMode = WallActionMode.Texture;
			break;
		}
		return wallActionMode;
	}

	/**
	 * Encodes a plan mode as a small int for saving. Select, None and null all give 0, which
	 * getActionModeForSavedId decodes as None; for example, Measure gives 2, and 2 decodes back to
	 * Measure.
	 */
	public int getIntValueForActionMode(PlanActionMode planActionMode) {
		int id = 0;
		if (planActionMode != null) {
			if (planActionMode.equals(PlanActionMode.Draw)) {
				id = 1;
			}
			else if (planActionMode.equals(PlanActionMode.Measure)) {
				id = 2;
			}
			else if (planActionMode.equals(PlanActionMode.Note)) {
				id = 3;
			}
			else if (planActionMode.equals(PlanActionMode.Magnifier)) {
				id = 4;
			}
			else if (planActionMode.equals(PlanActionMode.Navigator)) {
				id = 5;
			}
			else if (planActionMode.equals(PlanActionMode.Preview)) {
				id = 6;
			}
		}
			return id;
		}

	/**
	 * Same scheme for wall modes: Object is 1 through Texture at 5, anything else 0. 0 decodes to
	 * None through getWallActionModeForSavedId but to Select through getWallActionModeForId.
	 */
	public int getIntValueForWallActionMode(WallActionMode walltActionMode) {
		int id = 0;
		if (walltActionMode != null) {
			if (walltActionMode.equals(WallActionMode.Object)) {
				id = 1;
			}
			else if (walltActionMode.equals(WallActionMode.Notes)) {
				id = 2;
			}
			else if (walltActionMode.equals(WallActionMode.Breakthrough)) {
				id = 3;
			}
			else if (walltActionMode.equals(WallActionMode.Background)) {
				id = 4;
			}
			else if (walltActionMode.equals(WallActionMode.Texture)) {
				id = 5;
			}
		}
			return id;
		}

	/**
	 * Inverse of getIntValueForActionMode for 1 to 6; every other value falls back to None.
	 */
	public PlanActionMode getActionModeForSavedId(int id) {
		PlanActionMode planActionMode = PlanActionMode.None;
		switch (id) {
		case 1:
			planActionMode = PlanActionMode.Draw;
			break;
		case 2:
			planActionMode = PlanActionMode.Measure;
			break;
		case 3:
			planActionMode = PlanActionMode.Note;
			break;
		case 4:
			planActionMode = PlanActionMode.Magnifier;
			break;
		case 5:
			planActionMode = PlanActionMode.Navigator;
			break;
		case 6:
			planActionMode = PlanActionMode.Preview;
			break;
		}
		return planActionMode;
	}

	public WallActionMode getWallActionModeForSavedId(int id) {
		WallActionMode wallActionMode = WallActionMode.None;
		switch (id) {
		case 1:
			wallActionMode = WallActionMode.Object;
			break;
		case 2:
			wallActionMode = WallActionMode.Notes;
			break;
		case 3:
			wallActionMode = WallActionMode.Breakthrough;
			break;
		case 4:
			wallActionMode = WallActionMode.Background;
			break;
		case 5:
			wallActionMode = WallActionMode.Texture;
			break;
		}
		return wallActionMode;
	}

	public PlanActionMode getPlanActionMode() {
		return planActionMode;
	}

	public WallActionMode getWallActionMode() {
		return wallActionMode;
	}

	/**
	 * Only the four measure sub-tools map to a mode; setMeasureMode does the reverse lookup.
	 */
	public MeasureMode getMeasureModeForId(int id) {
		MeasureMode measureMode = MeasureMode.None;
		switch (id) {
		case R.id.menu_measure_angle:
			measureMode = MeasureMode.Angle;
			break;
		case R.id.menu_measure_area:
			measureMode = MeasureMode.Area;
			break;
		case R.id.menu_measure_point_to_point:
			measureMode = MeasureMode.Point2Point;
			break;
		case R.id.menu_measure_single:
			measureMode = MeasureMode.Line;
			break;
		}
		return measureMode;
	}

	public NoteType getNoteTypeForId(int id) {
		NoteType noteType = NoteType.None;
		switch (id) {
		case R.id.menu_feedback_note:
			noteType = NoteType.Text;
			break;
		case R.id.menu_feedback_todo:
			noteType = NoteType.Todos;
			break;
		case R.id.menu_text:
			noteType = NoteType.TextBox;
			break;
		}
		return noteType;
	}

	/**
	 * Returns None for every id; the argument is not read.
	 */
	public ObjectType getObjectTypeForId(int id) {
		return ObjectType.None;
	}

	/**
	 * Likewise returns None whatever id is passed.
	 */
	public TextureType getTextureTypeForId(int id) {
		return TextureType.None;
	}

	public OnMenuSelectedListener getOnToolSelectedListener() {
		return onMenuSelectedListener;
	}

	/**
	 * The colour tool has no draw mode here and yields None, even though it belongs to the create
	 * group.
	 */
	public WallDrawMode getWallDrawModeForId(int id) {
		WallDrawMode wallDrawMode = WallDrawMode.None;
		switch (id) {
		case R.id.menu_create_line:
			wallDrawMode = WallDrawMode.Line;
			break;
		case R.id.menu_create_polygon:
			wallDrawMode = WallDrawMode.Polygon;
			break;
		case R.id.menu_create_rectangle:
			wallDrawMode = WallDrawMode.Rect;
			break;
		case R.id.menu_create_stairs:
			wallDrawMode = WallDrawMode.Stairs;
			break;
		}
		return wallDrawMode;
	}

	/**
	 * Picks the image shown on the top-level button once a sub-tool is active; polygon reuses the
	 * multi-measure drawable. It returns 0 for top-level and select ids, and setActiveTool then
	 * keeps the current image.
	 */
	private int getToolImageResource(int id) {
		int resource = 0;
		switch (id) {
		case R.id.menu_create_color:
			resource = R.drawable.ic_menu_modul_create_color;
			break;
		case R.id.menu_create_line:
			resource = R.drawable.ic_menu_modul_create_line;
			break;
		case R.id.menu_create_polygon:
			resource = R.drawable.ic_menu_modul_measure_multi;
			break;
		case R.id.menu_create_rectangle:
			resource = R.drawable.ic_menu_modul_create_rectangle;
			break;
		case R.id.menu_create_stairs:
			resource = R.drawable.ic_menu_modul_create_stairs;
			break;
		case R.id.menu_feedback_note:
			resource = R.drawable.ic_menu_modul_feedback;
			break;
		case R.id.menu_feedback_todo:
			resource = R.drawable.ic_menu_modul_todo;
			break;
		case R.id.menu_measure_angle:
			resource = R.drawable.ic_menu_modul_measure_angle;
			break;
		case R.id.menu_measure_area:
			resource = R.drawable.ic_menu_modul_measure_area;
			break;
		case R.id.menu_measure_point_to_point:
			resource = R.drawable.ic_menu_modul_measure_point_to_point;
			break;
		case R.id.menu_measure_single:
			resource = R.drawable.ic_menu_modul_measure_single;
			break;
		case R.id.menu_text:
			resource = R.drawable.ic_menu_modul_textbox;
			break;
		}
		return resource;
	}

	@Override
	public void onClick(View v) {
		// Sub-tool ids pass themselves to the onModul* call, while top-level ids pass NONE so the
		// remembered tool is kept. setMenuIconHighlighted only reacts to top-level ids, so a
		// sub-tool tap changes no colours. A sub-tool tap also passes openOffertab true while its
		// submenu is visible, so the call collapses that submenu.
		switch (v.getId()) {
		case R.id.menu_create_color:
		case R.id.menu_create_line:
		case R.id.menu_create_polygon:
		case R.id.menu_create_rectangle:
		case R.id.menu_create_stairs:
			wallActionMode=WallActionMode.Object;
			planActionMode = PlanActionMode.Draw;
			setMenuIconHighlighted(v.getId());
			onModulCreate(v.getId(), true, false);
			break;
		case R.id.menu_create:
			wallActionMode=WallActionMode.Object;
			planActionMode = PlanActionMode.Draw;
			setMenuIconHighlighted(v.getId());
			onModulCreate(NONE, true, false);
			break;
		case R.id.menu_measure_angle:
		case R.id.menu_measure_area:
		case R.id.menu_measure_point_to_point:
		case R.id.menu_measure_single:
			// This branch leaves wallActionMode alone; setActiveTool then derives it from the
			// measure tool id, which maps to None.
			planActionMode = PlanActionMode.Measure;
			setMenuIconHighlighted(v.getId());
			onModulMeasure(v.getId(), true);
			break;
		case R.id.menu_measure:
			planActionMode = PlanActionMode.Measure;
			setMenuIconHighlighted(v.getId());
			onModulMeasure(NONE, true);
			break;
		case R.id.menu_feedback_note:
		case R.id.menu_feedback_todo:
		case R.id.menu_text:
			wallActionMode=WallActionMode.Notes;
			planActionMode = PlanActionMode.Note;
			setMenuIconHighlighted(v.getId());
			onModulFeedback(v.getId(), true);
			break;
		case R.id.menu_feedback:
			wallActionMode=WallActionMode.Notes;
			planActionMode = PlanActionMode.Note;
			setMenuIconHighlighted(v.getId());
			onModulFeedback(NONE, true);
			break;
		case R.id.menu_select:
			setMenuIconHighlighted(v.getId());
			onModulSelect(v.getId());
			break;
		default:
			break;
		}
	}

	/**
	 * Restores a plan mode by highlighting its top-level icon and reopening its menu with the
	 * remembered tool. Preview and modes without a case leave the bar untouched.
	 */
	public void setActionMode(PlanActionMode planActionMode,
			boolean openOffertab) {
		switch (planActionMode) {
		case Select:
			setMenuIconHighlighted(R.id.menu_select);
			onModulSelect(R.id.menu_select);
			break;
		case Measure:
			setMenuIconHighlighted(R.id.menu_measure);
			onModulMeasure(measureTool, openOffertab);
			break;
		case Draw:
			setMenuIconHighlighted(R.id.menu_create);
			onModulCreate(createTool, openOffertab, false);
			break;
		case Note:
			setMenuIconHighlighted(R.id.menu_feedback);
			onModulFeedback(feedbackTool, openOffertab);
			break;
		case Preview:
			break;
		default:
			break;
		}
	}

	/**
	 * With a non-zero id and a view, this records the view as the highlighted menu, recomputes
	 * both modes from the id, and leaves only that icon activated. For example, a create tool id
	 * gives plan Draw but wall None, since getWallActionModeForId has no create ids. With id NONE
	 * the modes and activation stay as they were, but the listener still fires if the previous
	 * tool was non-zero.
	 */
	public void setActiveTool(ImageView imageView, int id) {
		if (id != NONE && imageView != null) {
			setHighlightedMenu(imageView.getId());
			wallActionMode=getWallActionModeForId( id);
			planActionMode=getActionModeForId( id);
			iconCreate.setActivated(false);
			iconMeasure.setActivated(false);
			iconSelect.setActivated(false);
			iconFeedback.setActivated(false);
			// The texture icon is optional, so it is checked; the other four are expected to have
			// been looked up by setOrientation.
			if (iconTexture != null) {
				iconTexture.setActivated(false);
			}
			imageView.setActivated(true);
		}
		
		int resource = getToolImageResource(id);
		if (resource != NONE) {
			imageView.setImageResource(resource);
		}
		if (activeTool != id) {
			activeTool = id;
			if (onMenuSelectedListener != null) {
				onMenuSelectedListener.onMenuSelected(id);
			}
		}
	}

	/**
	 * Paints the clicked colour on one of the four top-level icons and the toolbar colour on the
	 * rest. Any other id, such as a sub-tool id, changes neither the colours nor the highlighted
	 * menu.
	 */
	public void setMenuIconHighlighted(int id) {
		switch (id) {
		case R.id.menu_select:
			iconSelect.setBackgroundColor(ContextCompat.getColor(mContext,
					R.color.bg_menu_item_clicked));
			iconCreate.setBackgroundColor(ContextCompat.getColor(mContext,
					R.color.bg_toolBarColor));
			iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext,
					R.color.bg_toolBarColor));
			iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext,
					R.color.bg_toolBarColor));
			if (iconTexture != null) {
				iconTexture.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
			}
			setHighlightedMenu(id);
			break;
		case R.id.menu_create:
			iconSelect.setBackgroundColor(ContextCompat.getColor(mContext,
					R.color.bg_toolBarColor));
			iconCreate.setBackgroundColor(ContextCompat.getColor(mContext,
					R.color.bg_menu_item_clicked));
			iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext,
					R.color.bg_toolBarColor));
			iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext,
					R.color.bg_toolBarColor));
			if (iconTexture != null) {
				iconTexture.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
			}
			setHighlightedMenu(id);
			break;
		case R.id.menu_measure:
			iconSelect.setBackgroundColor(ContextCompat.getColor(mContext,
					R.color.bg_toolBarColor));
			iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext,
					R.color.bg_menu_item_clicked));
			iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext,
					R.color.bg_toolBarColor));
			iconCreate.setBackgroundColor(ContextCompat.getColor(mContext,
					R.color.bg_toolBarColor));
			if (iconTexture != null) {
				iconTexture.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
			}
			setHighlightedMenu(id);
			break;
		case R.id.menu_feedback:
			iconSelect.setBackgroundColor(ContextCompat.getColor(mContext,
					R.color.bg_toolBarColor));
			iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext,
					R.color.bg_menu_item_clicked));
			iconCreate.setBackgroundColor(ContextCompat.getColor(mContext,
					R.color.bg_toolBarColor));
			iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext,
					R.color.bg_toolBarColor));
			if (iconTexture != null) {
				iconTexture.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
			}
			setHighlightedMenu(id);
			break;
		default:
		}
	}

	/**
	 * Enables or disables the top-level icon together with the images in its submenu.
	 */
	public void setCreateButtonEnabled(boolean enabled) {
		iconCreate.setEnabled(enabled);
		setEnabled(menuCreate, enabled);
	}

	public void setMeasureButtonEnabled(boolean enabled) {
		iconMeasure.setEnabled(enabled);
		setEnabled(menuMeasure, enabled);
	}

	/**
	 * Icon and menu are optional here, so each is checked separately.
	 */
	public void setTextureButtonEnabled(boolean enabled) {
		if (iconTexture != null) {
			iconTexture.setEnabled(enabled);
		}
		if (menuTexture != null) {
			setEnabled(menuTexture, enabled);
		}
	}

	public void setNoteButtonEnabled(boolean enabled) {
		iconFeedback.setEnabled(enabled);
		setEnabled(menuFeedback, enabled);
	}

	/**
	 * Maps the mode to its sub-tool id and runs it with openOffertab true, which toggles the
	 * measure submenu open or shut. None and unmapped modes do nothing, and the top-level icons
	 * are not recoloured.
	 */
	public void setMeasureMode(MeasureMode measureMode) {
		int id = NONE;
		switch (measureMode) {
		case Angle:
			id = R.id.menu_measure_angle;
			break;
		case Area:
			id = R.id.menu_measure_area;
			break;
		case Line:
			id = R.id.menu_measure_single;
			break;
		case Point2Point:
			id = R.id.menu_measure_point_to_point;
			break;
		default:
			break;
		}
		if (id != NONE) {
			onModulMeasure(id, true);
		}
	}

	/**
	 * Passes openOffertab false, so no submenu animates; the note tool is only stored and
	 * activated.
	 */
	public void setNoteType(NoteType noteType) {
		switch (noteType) {
		case Text:
			onModulFeedback(R.id.menu_feedback_note, false);
			break;
		case Todos:
			onModulFeedback(R.id.menu_feedback_todo, false);
			break;
		case TextBox:
			onModulFeedback(R.id.menu_text, false);
			break;
		default:
			break;
		}
	}


	public void setOnToolSelectedListener(
			OnMenuSelectedListener onMenuSelectedListener) {
		this.onMenuSelectedListener = onMenuSelectedListener;
	}

	/**
	 * Handles only Select, Notes and Object. Object passes intercept true, which picks the medium
	 * expand speed.
	 */
	public void setWallActionMode(
			WallActionMode wallActionMode, boolean openOffertab) {
		switch (wallActionMode) {
		case Select:
			setMenuIconHighlighted(R.id.menu_select);
			onModulSelect(R.id.menu_select);
			break;
		case Notes:
			setMenuIconHighlighted(R.id.menu_feedback);
			onModulFeedback(feedbackTool, openOffertab);
			break;
		case Object:
			setMenuIconHighlighted(R.id.menu_create);
			onModulCreate(createTool, openOffertab, true);
			break;
		default:
			break;
		}
		
	}

	/**
	 * Collapses the measure, feedback and texture submenus fast and toggles the create submenu
	 * when openOffertab is set. It then stores a non-zero id as createTool and activates the
	 * create icon with that tool.
	 */
	private void onModulCreate(final int id, final boolean openOffertab, final boolean intercept) {
		int duration;
		int height;
		wallActionMode=WallActionMode.Object;
		planActionMode = PlanActionMode.Draw;
	
		if (menuMeasure.getVisibility() == View.VISIBLE) {
			MenuAnimation animation = new MenuAnimation(menuMeasure,MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuMeasure.startAnimation(animation);
		}
		if (menuFeedback.getVisibility() == View.VISIBLE) {
			MenuAnimation animation = new MenuAnimation(menuFeedback,MenuAnimation.COLLAPSE,	MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuFeedback.startAnimation(animation);
		}
		if (menuTexture != null) {
			if (menuTexture.getVisibility() == View.VISIBLE) {
				MenuAnimation animation = new MenuAnimation(menuTexture,MenuAnimation.COLLAPSE,MenuAnimation.ANIM_FAST, mContext, getOrientation());
				menuTexture.startAnimation(animation);
			}
		}
		if (openOffertab) {
			// planActionMode was set to Draw just above, so this test always holds and only
			// openOffertab decides whether the submenu toggles.
			if (planActionMode == PlanActionMode.Draw || wallActionMode==WallActionMode.Object || createTool==NONE) {
				// Expanded height is three icon rows, for example 3 × 48 px = 144 px for a 48 px
				// select icon. getHeight returns 0 before layout, which would give a zero target.
				height = iconSelect.getHeight() * 3;
				// Tapping while the submenu is open closes it slowly and records the bar as
				// closed.
				if (menuCreate.getVisibility() == View.VISIBLE) {
					setToolBarOpen(false);
					MenuAnimation animation = new MenuAnimation(menuCreate,MenuAnimation.COLLAPSE,MenuAnimation.ANIM_SLOW, mContext, getOrientation());
					menuCreate.startAnimation(animation);
				} else {
					// opening from a wall action mode change animates faster
					if (intercept) {
						duration = MenuAnimation.ANIM_MEDIUM;
					} else {
						duration = MenuAnimation.ANIM_SLOW;
					}
					setToolBarOpen(true);
					// Expanding uses EXPAND and needs the target height set before the animation
					// starts. Collapsing with COLLAPSE needs no height.
					MenuAnimation animation = new MenuAnimation(menuCreate,MenuAnimation.EXPAND, duration,	mContext, getOrientation());
					animation.setHeight(height);
					menuCreate.startAnimation(animation);
				}

			}
		}
		// A NONE id, as from a top-level click, keeps the previously chosen tool, which may itself
		// still be NONE.
		if(id!=NONE){
			createTool = id;
		}
		setActiveTool(iconCreate, createTool);
	}

	/**
	 * Feedback counterpart of onModulCreate, always expanding at the slow speed.
	 */
	private void onModulFeedback(final int id, final boolean openOffertab) {
		int height;
		wallActionMode=WallActionMode.Notes;
		planActionMode = PlanActionMode.Note;
		
		if (menuMeasure.getVisibility() == View.VISIBLE) {
			MenuAnimation animation = new MenuAnimation(menuMeasure,
					MenuAnimation.COLLAPSE,
					MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuMeasure.startAnimation(animation);

		}
		if (menuCreate.getVisibility() == View.VISIBLE) {
			MenuAnimation animation = new MenuAnimation(menuCreate,
					MenuAnimation.COLLAPSE,
					MenuAnimation.ANIM_FAST,
					mContext, getOrientation());
			menuCreate.startAnimation(animation);
		}
		if (menuTexture != null) {
			if (menuTexture.getVisibility() == View.VISIBLE) {
				MenuAnimation animation = new MenuAnimation(menuTexture,
						MenuAnimation.COLLAPSE,
						MenuAnimation.ANIM_FAST, mContext, getOrientation());
				menuTexture.startAnimation(animation);
			}
		}
		if (openOffertab) {			
			if (planActionMode == PlanActionMode.Note || wallActionMode==WallActionMode.Notes || feedbackTool==NONE) {
				height = iconSelect.getHeight() * 3;
				if (menuFeedback.getVisibility() == View.VISIBLE) {
					setToolBarOpen(false);
					MenuAnimation animation = new MenuAnimation(menuFeedback,
							MenuAnimation.COLLAPSE,
							MenuAnimation.ANIM_SLOW, mContext, getOrientation());
					menuFeedback.startAnimation(animation);
				} else {
					setToolBarOpen(true);
					MenuAnimation animation = new MenuAnimation(menuFeedback,
							MenuAnimation.EXPAND,
							MenuAnimation.ANIM_SLOW,
							mContext, getOrientation());
					animation.setHeight(height);
					menuFeedback.startAnimation(animation);
				}

			}
		}
		if(id!=NONE){
			feedbackTool = id;
		}
		setActiveTool(iconFeedback, feedbackTool);
	}

	/**
	 * Measure counterpart. It sets only the plan mode, and its expanded height is four icon rows,
	 * for example 4 × 48 px = 192 px, one per measure tool.
	 */
	private void onModulMeasure(final int id, final boolean openOffertab) {
		int height;
		planActionMode = PlanActionMode.Measure;
		
		if (menuCreate.getVisibility() == View.VISIBLE) {
			MenuAnimation animation = new MenuAnimation(menuCreate,
					MenuAnimation.COLLAPSE,
					MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuCreate.startAnimation(animation);
		}
		if (menuFeedback.getVisibility() == View.VISIBLE) {
			MenuAnimation animation = new MenuAnimation(menuFeedback,
					MenuAnimation.COLLAPSE,
					MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuFeedback.startAnimation(animation);
		}
		if (menuTexture != null) {
			if (menuTexture.getVisibility() == View.VISIBLE) {
				MenuAnimation animation = new MenuAnimation(menuTexture,
						MenuAnimation.COLLAPSE,
						MenuAnimation.ANIM_FAST, mContext, getOrientation());
				menuTexture.startAnimation(animation);
			}
		}
		if (openOffertab) {
			if (planActionMode == PlanActionMode.Measure || measureTool==NONE) {
				height = iconSelect.getHeight() * 4;
				if (menuMeasure.getVisibility() == View.VISIBLE) {
					setToolBarOpen(false);
					MenuAnimation animation = new MenuAnimation(menuMeasure,
							MenuAnimation.COLLAPSE,
							MenuAnimation.ANIM_SLOW, mContext, getOrientation());
					menuMeasure.startAnimation(animation);
				} else {
					setToolBarOpen(true);
					MenuAnimation animation = new MenuAnimation(menuMeasure,
							MenuAnimation.EXPAND,
							MenuAnimation.ANIM_SLOW,
							mContext, getOrientation());
					animation.setHeight(height);
					menuMeasure.startAnimation(animation);

				}
			}
		}
		if(id!=NONE){
			measureTool = id;
		}
		setActiveTool(iconMeasure, measureTool);
	}

	/**
	 * Texture counterpart. It needs menuTexture and iconTexture to be set, and expands to a single
	 * icon row.
	 */
	private void onModulTexture(final int id, final boolean openOffertab) {
		int height;
		wallActionMode=WallActionMode.Texture;
		
		if (menuMeasure.getVisibility() == View.VISIBLE) {
			MenuAnimation animation = new MenuAnimation(menuMeasure,
					MenuAnimation.COLLAPSE,
					MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuMeasure.startAnimation(animation);

		}
		if (menuCreate.getVisibility() == View.VISIBLE) {
			MenuAnimation animation = new MenuAnimation(menuCreate,
					MenuAnimation.COLLAPSE,
					MenuAnimation.ANIM_FAST,
					mContext, getOrientation());
			menuCreate.startAnimation(animation);
		}
		if (menuFeedback.getVisibility() == View.VISIBLE) {
			MenuAnimation animation = new MenuAnimation(menuFeedback,
					MenuAnimation.COLLAPSE,
					MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuFeedback.startAnimation(animation);
		}
		if (openOffertab) {
			// wallActionMode was set to Texture just above, so only openOffertab decides the
			// toggle.
			if (wallActionMode==WallActionMode.Texture || textureTool==NONE) {
				height = iconSelect.getHeight();
				if (menuTexture.getVisibility() == View.VISIBLE) {
					setToolBarOpen(false);
					MenuAnimation animation = new MenuAnimation(menuTexture,
							MenuAnimation.COLLAPSE,
							MenuAnimation.ANIM_SLOW, mContext, getOrientation());
					menuTexture.startAnimation(animation);
				} else {
					setToolBarOpen(true);
					MenuAnimation animation = new MenuAnimation(menuTexture,
							MenuAnimation.EXPAND,
							MenuAnimation.ANIM_SLOW,
							mContext, getOrientation());
					animation.setHeight(height);
					menuTexture.startAnimation(animation);

				}
			}
		}
		if(id!=NONE){
			textureTool = id;
		}
		setActiveTool(iconTexture, textureTool);
	}

	/**
	 * Closes every submenu, then activates the select icon with the select id as its tool, so
	 * setActiveTool turns both modes into Select.
	 */
	private void onModulSelect(final int id) {
		closeAllMenus();
		wallActionMode=WallActionMode.Select;
		planActionMode=PlanActionMode.Select;
		setActiveTool(iconSelect, id);
	}

	public int getHighlightedMenu() {
		return highlightedMenu;
	}

	private void setHighlightedMenu(int highlightedMenu) {
		this.highlightedMenu = highlightedMenu;
	}

	public boolean getToolBarOpen() {
		return isToolBarOpen;
	}

	/**
	 * Returns the remembered sub-tool for a top-level id. Select returns its own id, and unknown
	 * ids fall back to createTool.
	 */
	public int getHighlightedTool(int menuId) {
		int id = createTool;
		switch (menuId) {
		case R.id.menu_select:
			id = R.id.menu_select;
			break;
		case R.id.menu_create:
			id = createTool;
			break;
		case R.id.menu_measure:
			id = measureTool;
			break;
		case R.id.menu_feedback:
			id = feedbackTool;
			break;
		default:
		}
		return id;
	}

	/**
	 * Mirror of getHighlightedTool: select stores nothing, and unknown menu ids overwrite
	 * createTool.
	 */
	public void setHighlightedTool(int menuId, int toolId) {
		switch (menuId) {
		case R.id.menu_select:
			break;
		case R.id.menu_create:
			createTool = toolId;
			break;
		case R.id.menu_measure:
			measureTool = toolId;
			break;
		case R.id.menu_feedback:
			feedbackTool = toolId;
			break;
		default:
			createTool = toolId;
		}
	}

	public void setToolBarOpen(boolean isToolBarOpen) {
		this.isToolBarOpen = isToolBarOpen;
	}

	/**
	 * If the group contains an inner_frame, that frame's direct ImageView children are toggled
	 * instead of the group's own; deeper nested views are not reached. The chosen group itself is
	 * toggled last.
	 */
	private void setEnabled(ViewGroup viewGroup, boolean enabled) {
		ViewGroup innerView = (ViewGroup) viewGroup
				.findViewById(R.id.inner_frame);
		if (innerView != null) {
			viewGroup = innerView;
		}
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View view = viewGroup.getChildAt(i);
			if (view instanceof ImageView) {
				view.setEnabled(enabled);
			}
		}
		viewGroup.setEnabled(enabled);
	}

	/**
	 * Uses the same inner_frame lookup as setEnabled and registers this handler only on direct
	 * ImageView children, so sub-tool taps reach onClick.
	 */
	private void setOnClickListeners(ViewGroup viewGroup) {
		ViewGroup innerView = (ViewGroup) viewGroup
				.findViewById(R.id.inner_frame);
		if (innerView != null) {
			viewGroup = innerView;
		}
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View view = viewGroup.getChildAt(i);
			if (view instanceof ImageView) {
				view.setOnClickListener(this);
			}
		}
	}

	private int getOrientation() {
		return orientation;
	}

	/**
	 * With override false, this shows the bottom or left container, inflates the matching bar into
	 * it and resets the hint area. With override true it only re-applies layout params to the bar
	 * from an earlier call, so the first call must pass false. Every call then re-reads the icons
	 * and submenus from rootView.
	 */
	public void setOrientation(int orientation, boolean override) {
		this.orientation = orientation;
		RelativeLayout child;
		RelativeLayout.LayoutParams mParams;
		RelativeLayout hintLayoutContainer;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Portrait: a full-width bar pinned to the bottom.
		if (orientation == ConstantsUtils.ORIENTATION_PORTRAIT) {
			mParams = new RelativeLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			mParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			if (!override) {
				child = (RelativeLayout) rootView
						.findViewById(R.id.bootomLLView);
				child.setLayoutParams(mParams);
				
				rootView.findViewById(R.id.bootomLLView).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.LeftLLView).setVisibility(View.GONE);

				setChild(inflater.inflate(R.layout.include_plan_bottom_menu,
						null));
				child.addView(getChild());
				hintLayoutContainer= (RelativeLayout) rootView
						.findViewById(R.id.plan_hintLayoutContainer);
				mParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				mParams.setMargins(0, 0, 0, 0);
				// In portrait the hint area takes the full width with no margins.
				hintLayoutContainer.setLayoutParams(mParams);
			} 
			mParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			mParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			getChild().setLayoutParams(mParams);
			
		} else if (orientation == ConstantsUtils.ORIENTATION_LANDSCAPE) {
			mParams = new RelativeLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			mParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			if (!override) {
				child = (RelativeLayout) rootView.findViewById(R.id.LeftLLView);
				child.setLayoutParams(mParams);
				
				rootView.findViewById(R.id.bootomLLView).setVisibility(View.GONE);
				rootView.findViewById(R.id.LeftLLView).setVisibility(View.VISIBLE);
				
				setChild(inflater.inflate(
						R.layout.include_plan_left_menu_orient, null));
				child.addView(getChild());
				hintLayoutContainer= (RelativeLayout) rootView
						.findViewById(R.id.plan_hintLayoutContainer);
				mParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				mParams.setMargins(0, 0, 0, 0);
				mParams.addRule(RelativeLayout.RIGHT_OF, R.id.LeftLLView);
				hintLayoutContainer.setLayoutParams(mParams);
			} 
				mParams = new RelativeLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						android.view.ViewGroup.LayoutParams.MATCH_PARENT);
				mParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				getChild().setLayoutParams(mParams);
			

		} else {
			menuMeasure = (ViewGroup) rootView
					.findViewById(R.id.frame_menu_measure);
			menuFeedback = (ViewGroup) rootView
					.findViewById(R.id.frame_menu_feedback);
		}

			// The icons and submenus are looked up in the root, which holds the inflated bar.
			// Selection and listeners are applied again on every call.
			iconSelect = (ImageView) rootView.findViewById(R.id.menu_select);
			iconCreate = (ImageView) rootView.findViewById(R.id.menu_create);
			iconMeasure = (ImageView) rootView.findViewById(R.id.menu_measure);
			iconFeedback = (ImageView) rootView.findViewById(R.id.menu_feedback);
			menuCreate = (ViewGroup) rootView.findViewById(R.id.frame_menu_create);
			menuMeasure = (ViewGroup) rootView.findViewById(R.id.frame_menu_measure);
			menuFeedback = (ViewGroup) rootView.findViewById(R.id.frame_menu_feedback);
			// Every top-level icon is marked selected; which one is current is shown by background
			// colour and activation instead.
			iconSelect.setSelected(true);
			iconSelect.setOnClickListener(this);

			iconCreate.setSelected(true);
			iconCreate.setOnClickListener(this);

			iconMeasure.setSelected(true);
			iconMeasure.setOnClickListener(this);

			iconFeedback.setSelected(true);
			iconFeedback.setOnClickListener(this);

		if (iconTexture != null) {
			iconTexture.setSelected(true);
			iconTexture.setOnClickListener(this);
		}
		// Submenus may be absent from the inflated layout, so each is checked before its tools are
		// wired.
		if (menuMeasure != null) {
			setOnClickListeners(menuMeasure);
		}
		if (menuTexture != null) {
			setOnClickListeners(menuTexture);
		}
		if (menuCreate != null) {
			setOnClickListeners(menuCreate);
		}
		if (menuFeedback != null) {
			setOnClickListeners(menuFeedback);
		}

	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	/**
	 * Null until setOrientation has run once with override false.
	 */
	public View getChild() {
		return child;
	}

	private void setChild(View child) {
		this.child = child;
	}

}
