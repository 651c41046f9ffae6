/*
 * Drives the tool bar of the plan screen. setOrientation picks or inflates a bottom or left menu
 * layout, looks up the top-level tool icons and the expandable sub-menu frames, and registers this
 * object as click listener on them. Clicks arrive in onClick, which sets the plan and wall action
 * modes, recolors the top-level icons through setMenuIconHighlighted and hands off to one onModul
 * method per module. Each of those collapses the other sub-menus with MenuAnimation, may toggle
 * its own sub-menu, remembers the module's last chosen tool and ends in setActiveTool, which swaps
 * the icon image and notifies the OnMenuSelectedListener when the tool changes. setOrientation has
 * to run before anything that touches the icon or frame fields, since they start null.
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
import com.bosch.ptmt.thermal.enums.PlanActionMode;
import com.bosch.ptmt.thermal.enums.WallActionMode;
import com.bosch.ptmt.thermal.enums.WallDrawMode;

/**
 * Diese Klasse hilft die die Views in der "Plan" Activity zu verwalten.
 */
public class MenuModulHandler implements View.OnClickListener {

    /**
     * Sentinel for "no tool chosen": the start value of every remembered tool field and of
     * activeTool, the code returned for unmapped action modes, and the id value that onClick
     * passes when a top-level icon should keep its module's remembered tool.
     */
    private static final int NONE = 0;

    /**
     * Menu layout inflated by the portrait and landscape branches of setOrientation; the fallback
     * branch leaves it unchanged, so it stays null if only that branch has run.
     */
    private View child = null;
    /**
     * Expandable sub-menu frames toggled by the onModul methods. menuMeasure is looked up only for
     * the plan layouts and the fallback branch, so with a quick-sketch layout it keeps its
     * previous value, which may be null.
     */
    private ViewGroup menuCreate = null;
    private ViewGroup menuMeasure = null;
    private ViewGroup menuFeedback = null;
    private ViewGroup menuTexture = null;

    private ImageView iconSelect = null;

    /**
     * Last tool id chosen inside each module, kept so setActionMode and getHighlightedTool can
     * bring it back; stays NONE until a sub-menu item is picked or setHighlightedTool writes one.
     */
    private int createTool = NONE;
    private int breakthroughTool = NONE;
    private int feedbackTool = NONE;
    private int measureTool = NONE;
    private int textureTool = NONE;

    private Context mContext = null;
    private ImageView iconCreate = null;
    private ImageView iconBreakthrough = null;
    private ImageView iconMeasure = null;
    private ImageView iconFeedback = null;
    private OnMenuSelectedListener onMenuSelectedListener;
    /**
     * Tool id last passed to setActiveTool; the next call compares against it so the listener
     * fires only when the tool really changes.
     */
    private int activeTool = NONE;
    /**
     * Starts true; the toggle branches of the onModul methods set it to match the sub-menu they
     * expand or collapse, and closeAllMenus clears it.
     */
    private boolean isToolBarOpen = true;
    /**
     * Id of the top-level icon last highlighted; written by setMenuIconHighlighted and by
     * setActiveTool with the id of the icon it activates.
     */
    private int highlightedMenu;
    private WallActionMode wallActionMode;
    private PlanActionMode planActionMode;
    private ImageView iconTexture;
    private int displayWidth;
    /**
     * Orientation code compared against ConstantsUtils in setOrientation and handed to every
     * MenuAnimation so the animation can work along the right axis.
     */
    private int orientation;
    private View rootView;
    /**
     * Set by setOrientation; in quick-sketch mode the create sub-menu is two rows high instead of
     * four, the measure sub-menu is never toggled and its items get no click listener.
     */
    private boolean isQuickSketch;

    /**
     * Erstellt eine neue Instanz der Klasse MenuModulHandler
     *
     * @param rootView
     * @param c
     */
    public MenuModulHandler(View rootView, Context c) {
        // Only references are stored here; no view is looked up until setOrientation runs, so
        // calling other methods first finds null icon and frame fields.
        mContext = c;
        this.rootView = rootView;
    }

    /**
     * Starts a fast collapse animation on every sub-menu frame that is currently visible; null or
     * hidden frames are skipped, so this can run before all frames exist.
     */
    public void closeAllMenus() {
        if (menuCreate != null && menuCreate.getVisibility() == View.VISIBLE) {
            MenuAnimation menuAim = new MenuAnimation(
                    menuCreate, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuCreate.startAnimation(menuAim);
        }

        if (menuFeedback != null && menuFeedback.getVisibility() == View.VISIBLE) {
            MenuAnimation menuAim = new MenuAnimation(
                    menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuFeedback.startAnimation(menuAim);
        }

        if (menuMeasure != null && menuMeasure.getVisibility() == View.VISIBLE) {
            MenuAnimation menuAim = new MenuAnimation(menuMeasure,
                    MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuMeasure.startAnimation(menuAim);
        }

        if (menuTexture != null && menuTexture.getVisibility() == View.VISIBLE) {
            MenuAnimation menuAim = new MenuAnimation(menuTexture,
                    MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuTexture.startAnimation(menuAim);
        }

        // The open flag is cleared at once, not when the collapse animations finish.
        setToolBarOpen(false);
    }

    /**
     * Maps a top-level or sub-menu view id to the plan action mode of its module; for example
     * R.id.menu_measure_area gives Measure and R.id.menu_text gives Note. Any id without a case,
     * including NONE, gives None. setActiveTool calls this with the tool id to refresh
     * planActionMode.
     */
    public PlanActionMode getActionModeForId(int id) {
        PlanActionMode mode = PlanActionMode.None;

        switch (id) {
            case R.id.menu_select:
                mode = PlanActionMode.Select;
                break;

            case R.id.menu_create_color:
            case R.id.menu_create_line:
            case R.id.menu_create_stairs:
            case R.id.menu_create_rectangle:
            case R.id.menu_create:
            case R.id.menu_create_polygon:
                mode = PlanActionMode.Draw;
                break;

            case R.id.menu_measure_angle:
            case R.id.menu_measure_area:
            case R.id.menu_measure_point_to_point:
            case R.id.menu_measure_single:
            case R.id.menu_measure:
                mode = PlanActionMode.Measure;
                break;

            case R.id.menu_breakthrough:
                mode = PlanActionMode.BreakThrough;
                break;

            case R.id.menu_feedback_note:
            case R.id.menu_feedback_todo:
            case R.id.menu_text:
                mode = PlanActionMode.Note;

                break;
        }

        return mode;
    }

    /**
     * Covers only the select and note ids; every create, measure or breakthrough id gives
     * WallActionMode.None. So when setActiveTool receives, say, R.id.menu_create_line, the Object
     * mode set earlier by onModulCreate is replaced by None.
     */
    private WallActionMode getWallActionModeForId(int id) {
        WallActionMode mode = WallActionMode.None;

        switch (id) {
            case R.id.menu_select:
                mode = WallActionMode.Select;
                break;

            case R.id.menu_feedback_note:
            case R.id.menu_feedback_todo:
            case R.id.menu_text:
                mode = WallActionMode.Notes;
                break;
        }

        return mode;
    }

    /**
     * Encodes a plan action mode as an int for saving: Draw 1, Measure 2, Note 3, Magnifier 4,
     * Navigator 5, Preview 6, BreakThrough 7. null, Select, None and any other mode give NONE (0),
     * so Select is stored as 0 and comes back from getActionModeForSavedId as None. The two tables
     * must change together.
     */
    public int getIntValueForActionMode(PlanActionMode mode) {
        if (mode != null) {
            if (mode.equals(PlanActionMode.Draw)) {
                return 1;
            } else if (mode.equals(PlanActionMode.Measure)) {
                return 2;
            } else if (mode.equals(PlanActionMode.Note)) {
                return 3;
            } else if (mode.equals(PlanActionMode.Magnifier)) {
                return 4;
            } else if (mode.equals(PlanActionMode.Navigator)) {
                return 5;
            } else if (mode.equals(PlanActionMode.Preview)) {
                return 6;
            } else if (mode.equals(PlanActionMode.BreakThrough)) {
                return 7;
            }
        }

        return NONE;
    }

    /**
     * Inverse of getIntValueForActionMode: 1 to 7 map back to the same modes, while 0 and any
     * value outside that range give None.
     */
    public PlanActionMode getActionModeForSavedId(int id) {
        PlanActionMode mode = PlanActionMode.None;

        switch (id) {
            case 1:
                mode = PlanActionMode.Draw;
                break;

            case 2:
                mode = PlanActionMode.Measure;
                break;

            case 3:
                mode = PlanActionMode.Note;
                break;

            case 4:
                mode = PlanActionMode.Magnifier;
                break;

            case 5:
                mode = PlanActionMode.Navigator;
                break;

            case 6:
                mode = PlanActionMode.Preview;
                break;

            case 7:
                mode = PlanActionMode.BreakThrough;
                break;
        }

        return mode;
    }

    /**
     * Holds the mode last written by onClick, an onModul method or setActiveTool; null until one
     * of them has run.
     */
    public PlanActionMode getPlanActionMode() {
        return planActionMode;
    }

    /**
     * Only the four measure sub-menu items map to a mode; the top-level R.id.menu_measure and all
     * other ids give None. setMeasureMode uses the reverse table.
     */
    public MeasureMode getMeasureModeForId(int id) {
        MeasureMode mode = MeasureMode.None;

        switch (id) {
            case R.id.menu_measure_angle:
                mode = MeasureMode.Angle;
                break;

            case R.id.menu_measure_area:
                mode = MeasureMode.Area;
                break;

            case R.id.menu_measure_point_to_point:
                mode = MeasureMode.Point2Point;
                break;

            case R.id.menu_measure_single:
                mode = MeasureMode.Line;
                break;
        }
        return mode;
    }

    public NoteType getNoteTypeForId(int id) {
        NoteType mode = NoteType.None;

        switch (id) {
            case R.id.menu_feedback_note:
                mode = NoteType.Text;
                break;

            case R.id.menu_feedback_todo:
                mode = NoteType.Todos;
                break;

            case R.id.menu_text:
                mode = NoteType.TextBox;
                break;
        }
        return mode;
    }


    /**
     * R.id.menu_create and R.id.menu_create_color give None here although getActionModeForId puts
     * them in Draw mode; only line, rectangle, polygon and stairs have a draw shape.
     */
    public WallDrawMode getWallDrawModeForId(int id) {
        WallDrawMode mode = WallDrawMode.None;

        switch (id) {
            case R.id.menu_create_line:
                mode = WallDrawMode.Line;
                break;

            case R.id.menu_create_rectangle:
                mode = WallDrawMode.Rect;
                break;

            case R.id.menu_create_polygon:
                mode = WallDrawMode.Polygon;
                break;

            case R.id.menu_create_stairs:
                mode = WallDrawMode.Stairs;
                break;
        }

        return mode;
    }

    /**
     * Routes a click on a top-level icon or a sub-menu item. The top-level create and feedback
     * icons pass NONE so the module keeps its remembered tool, while sub-menu items pass their own
     * id, which becomes the module's new tool. setMenuIconHighlighted gets the clicked id, and
     * since it handles only the five top-level ids, icon backgrounds change only on top-level
     * clicks.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.menu_select:
                planActionMode = PlanActionMode.Select;

                setMenuIconHighlighted(id);
                onModulSelect(id);
                break;

            case R.id.menu_create:
                wallActionMode = WallActionMode.Object;
                planActionMode = PlanActionMode.Draw;

                setMenuIconHighlighted(id);
                onModulCreate(NONE, true);
                break;

            case R.id.menu_create_color:
            case R.id.menu_create_line:
            case R.id.menu_create_stairs:
            case R.id.menu_create_rectangle:
            case R.id.menu_create_polygon:
                wallActionMode = WallActionMode.Object;
                planActionMode = PlanActionMode.Draw;

                setMenuIconHighlighted(id);
                onModulCreate(id, true);
                break;


            case R.id.menu_measure:
            case R.id.menu_measure_angle:
            case R.id.menu_measure_area:
            case R.id.menu_measure_point_to_point:
            case R.id.menu_measure_single:
                planActionMode = PlanActionMode.Measure;

                setMenuIconHighlighted(id);
                // Unlike create and feedback, the top-level measure id is passed on as the tool,
                // so clicking the measure icon stores R.id.menu_measure in measureTool;
                // getToolImageResource has no image for that id, so the icon keeps its picture.
                onModulMeasure(id, true);
                break;


            case R.id.menu_feedback:
                wallActionMode = WallActionMode.Notes;
                planActionMode = PlanActionMode.Note;

                setMenuIconHighlighted(id);
                onModulFeedback(NONE, true);
                break;

            case R.id.menu_feedback_note:
            case R.id.menu_feedback_todo:
            case R.id.menu_text:
                wallActionMode = WallActionMode.Notes;
                planActionMode = PlanActionMode.Note;

                setMenuIconHighlighted(id);
                onModulFeedback(id, true);
                break;


            case R.id.menu_breakthrough:
                planActionMode = PlanActionMode.BreakThrough;

                setMenuIconHighlighted(id);
                // The breakthrough id itself becomes breakthroughTool, and getToolImageResource
                // maps it to the breakthrough drawable.
                onModulBreakthrough(id, true);
                break;

        }
    }

    /**
     * Reapplies a mode: highlights the module's top-level icon and reactivates its remembered
     * tool, with expandMenu deciding whether the sub-menu toggle runs. Select ignores expandMenu
     * and always closes all sub-menus. None, Magnifier, Navigator and Preview have no case and
     * change nothing, and a null mode throws NullPointerException from the enum switch.
     */
    public void setActionMode(PlanActionMode mode, boolean expandMenu) {
        switch (mode) {
            case Select:
                setMenuIconHighlighted(R.id.menu_select);
                onModulSelect(R.id.menu_select);
                break;

            case Draw:
                setMenuIconHighlighted(R.id.menu_create);
                onModulCreate(createTool, expandMenu);
                break;

            case Measure:
                setMenuIconHighlighted(R.id.menu_measure);
                onModulMeasure(measureTool, expandMenu);
                break;

            case Note:
                setMenuIconHighlighted(R.id.menu_feedback);
                onModulFeedback(feedbackTool, expandMenu);
                break;

            case BreakThrough:
                setMenuIconHighlighted(R.id.menu_breakthrough);
                onModulBreakthrough(breakthroughTool, expandMenu);
                break;
        }
    }

    /**
     * Activates a tool on a top-level icon. With a real tool and icon it records the icon as
     * highlighted menu, derives both action modes from the tool id and marks only that icon as
     * activated; activated state is separate from the background colors set by
     * setMenuIconHighlighted. Example: a feedback click with feedbackTool still NONE skips that
     * block, sets no image and notifies the listener with 0 only if activeTool was nonzero.
     */
    public void setActiveTool(ImageView v, int tool) {
        if (tool != NONE && v != null) {
            // Save last active menu icon
            setHighlightedMenu(v.getId());
            // Overwrites the modes the calling onModul method just set; for tool
            // R.id.menu_create_line the wall mode becomes None and the plan mode Draw.
            wallActionMode = getWallActionModeForId(tool);
            planActionMode = getActionModeForId(tool);
            // Unhighlight all menu icons
            iconCreate.setActivated(false);
            iconBreakthrough.setActivated(false);
            iconMeasure.setActivated(false);
            iconSelect.setActivated(false);
            iconFeedback.setActivated(false);
            if (iconTexture != null) {
                iconTexture.setActivated(false);
            }

            // Highlight the menu icon that should be active/selected
            v.setActivated(true);
        }
        // Runs even for NONE, which yields resource 0 and leaves the image alone.
        int resID = getToolImageResource(tool);

        if (resID != 0) {
            v.setImageResource(resID);
        }


        // Notify the listener only when the active tool changed
        if (activeTool != tool) {
            // activeTool is updated before the callback, so a listener that calls back into this
            // handler already sees the new tool.
            activeTool = tool;

            if (onMenuSelectedListener != null) {
                onMenuSelectedListener.onMenuSelected(tool);
            }

        }

    }

    /**
     * Paints the top-level icon matching id with the clicked color and the other icons with the
     * tool-bar color, then records id as highlighted menu. Any id other than select, create,
     * measure, breakthrough and feedback changes neither colors nor highlightedMenu; iconTexture
     * is painted only when present.
     */
    public void setMenuIconHighlighted(int id) {
        switch (id) {
            case R.id.menu_select:
                iconSelect.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_menu_item_clicked));

                iconCreate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconBreakthrough.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));

                if (iconTexture != null) {
                    iconTexture.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                }

                setHighlightedMenu(id);
                break;

            case R.id.menu_create:
                iconSelect.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));

                iconCreate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_menu_item_clicked));
                iconBreakthrough.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));

                if (iconTexture != null) {
                    iconTexture.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                }

                setHighlightedMenu(id);
                break;

            case R.id.menu_measure:
                iconSelect.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));

                iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_menu_item_clicked));

                iconBreakthrough.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconCreate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                if (iconTexture != null) {
                    iconTexture.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                }
                setHighlightedMenu(id);
                break;

            case R.id.menu_breakthrough:
                iconSelect.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));

                iconCreate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconBreakthrough.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_menu_item_clicked));
                iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                if (iconTexture != null) {
                    iconTexture.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                }

                setHighlightedMenu(id);
                break;

            case R.id.menu_feedback:
                iconSelect.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));

                iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_menu_item_clicked));
                iconCreate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconBreakthrough.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                if (iconTexture != null) {
                    iconTexture.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                }

                setHighlightedMenu(id);
                break;
        }
    }

    /**
     * Enables or disables the create icon together with each ImageView of the create sub-menu;
     * menuCreate must already be set by setOrientation.
     */
    public void setCreateButtonEnabled(boolean enabled) {
        iconCreate.setEnabled(enabled);
        setEnabled(menuCreate, enabled);
    }

    public void setMeasureButtonEnabled(boolean enabled) {
        iconMeasure.setEnabled(enabled);
        // Quick-sketch layouts do not provide a measure sub-menu through setOrientation, so there
        // only the top-level icon is switched.
        if (!isQuickSketch) {
            setEnabled(menuMeasure, enabled);
        }
    }

    /**
     * Both texture views are optional and each is null-checked on its own.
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
     * Breakthrough has no sub-menu, so only its icon is switched.
     */
    public void setBreakthroughButtonEnabled(boolean enabled) {
        iconBreakthrough.setEnabled(enabled);
    }

    /**
     * Selects the sub-menu item for a measure mode with the toggle enabled, so outside quick
     * sketch a visible measure sub-menu collapses and a hidden one expands. Top-level icon
     * backgrounds are not touched, and None has no case and does nothing.
     */
    public void setMeasureMode(MeasureMode mode) {
        switch (mode) {
            case Angle:
                onModulMeasure(R.id.menu_measure_angle, true);
                break;

            case Area:
                onModulMeasure(R.id.menu_measure_area, true);
                break;

            case Line:
                onModulMeasure(R.id.menu_measure_single, true);
                break;

            case Point2Point:
                onModulMeasure(R.id.menu_measure_point_to_point, true);
                break;
        }
    }

    /**
     * Passes false, so the feedback sub-menu is not toggled; only the remembered feedback tool,
     * the modes and the activated icon change. None has no case.
     */
    public void setNoteType(NoteType type) {
        switch (type) {
            case Text:
                onModulFeedback(R.id.menu_feedback_note, false);
                break;

            case TextBox:
                onModulFeedback(R.id.menu_text, false);
                break;

            case Todos:
                onModulFeedback(R.id.menu_feedback_todo, false);
                break;
        }
    }

    /**
     * Holds a single listener; each call replaces the previous one, and null turns notifications
     * off.
     */
    public void setOnToolSelectedListener(OnMenuSelectedListener listener) {
        onMenuSelectedListener = listener;
    }

    /**
     * Switches to the create module: collapses the measure, feedback and texture sub-menus and any
     * visible create sub-menu fast, toggles the create sub-menu when expandToolBar is true, stores
     * id as createTool unless it is NONE, and activates the create icon with the remembered tool.
     */
    private void onModulCreate(int id, boolean expandToolBar) {
        wallActionMode = WallActionMode.Object;
        planActionMode = PlanActionMode.Draw;

        MenuAnimation menuAim;

        // Hide sub menu's
        if (menuMeasure != null && menuMeasure.getVisibility() == View.VISIBLE) {
            menuAim = new MenuAnimation(
                    menuMeasure, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuMeasure.startAnimation(menuAim);
        }

        if (menuFeedback != null && menuFeedback.getVisibility() == View.VISIBLE) {
            menuAim = new MenuAnimation(
                    menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuFeedback.startAnimation(menuAim);
        }

        if (menuCreate.getVisibility() == View.VISIBLE) {
            menuAim = new MenuAnimation(
                    menuCreate, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuCreate.startAnimation(menuAim);
        }

        if (menuTexture != null && menuTexture != null && menuTexture.getVisibility() == View.VISIBLE) {
            menuAim = new MenuAnimation(menuTexture,
                    MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuTexture.startAnimation(menuAim);
        }

        if (expandToolBar) {

            // planActionMode was set to Draw at the top of this method, so this condition always
            // holds and only expandToolBar decides whether the toggle runs.
            if ((planActionMode == PlanActionMode.Draw
                    || wallActionMode == WallActionMode.Object
                    || this.createTool == NONE)) {
                // The expanded height is a multiple of the select icon height: two rows in quick
                // sketch, four otherwise, so a 48 px icon gives 96 or 192 px. Before layout
                // getHeight returns 0, which makes the height 0 too.
                int height;
                if (isQuickSketch) {
                    height = iconSelect.getHeight() * 2;
                } else {
                    height = iconSelect.getHeight() * 4;
                }


                // Works as a toggle: a visible sub-menu is collapsed and the bar marked closed, a
                // hidden one expanded to the computed height and the bar marked open.
                if (menuCreate.getVisibility() == View.VISIBLE) {
                    setToolBarOpen(false);
                    menuAim = new MenuAnimation(
                            menuCreate, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                    menuCreate.startAnimation(menuAim);

                } else {
                    setToolBarOpen(true);
                    menuAim = new MenuAnimation(
                            menuCreate, MenuAnimation.EXPAND, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                    menuAim.setHeight(height);
                    menuCreate.startAnimation(menuAim);
                }
            }

        }

        // NONE comes from a click on the top-level icon and keeps the tool chosen before.
        if (id != NONE) {
            createTool = id;
        }

        // createTool can still be NONE here, in which case setActiveTool leaves icons and image as
        // they are.
        setActiveTool(iconCreate, createTool);
    }

    /**
     * Same flow as onModulCreate for the note module; animate plays the role of expandToolBar.
     * menuCreate and menuFeedback are dereferenced without null checks.
     */
    private void onModulFeedback(int id, boolean animate) {
        wallActionMode = WallActionMode.Notes;
        planActionMode = PlanActionMode.Note;

        MenuAnimation menuAim;

        if (menuMeasure != null && menuMeasure.getVisibility() == View.VISIBLE) {
            menuAim = new MenuAnimation(
                    menuMeasure, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuMeasure.startAnimation(menuAim);
        }

        if (menuCreate.getVisibility() == View.VISIBLE) {
            menuAim = new MenuAnimation(
                    menuCreate, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuCreate.startAnimation(menuAim);
        }

        if (menuTexture != null && menuTexture.getVisibility() == View.VISIBLE) {
            menuAim = new MenuAnimation(menuTexture,
                    MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuTexture.startAnimation(menuAim);
        }

        // planActionMode was set to Note just above, so only animate decides whether the feedback
        // sub-menu is toggled.
        if (animate && (planActionMode == PlanActionMode.Note
                || wallActionMode == WallActionMode.Notes
                || this.feedbackTool == NONE)) {
            // Three rows high: with a 48 px select icon the sub-menu expands to 144 px.
            int height = iconSelect.getHeight() * 3;

            if (menuFeedback.getVisibility() == View.VISIBLE) {
                setToolBarOpen(false);
                menuAim = new MenuAnimation(
                        menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                menuFeedback.startAnimation(menuAim);
            } else {
                setToolBarOpen(true);
                menuAim = new MenuAnimation(
                        menuFeedback, MenuAnimation.EXPAND, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                menuAim.setHeight(height);
                menuFeedback.startAnimation(menuAim);
            }
        }

        if (id != NONE) {
            feedbackTool = id;
        }

        setActiveTool(iconFeedback, feedbackTool);
    }

    /**
     * Only collapses visible create and feedback sub-menus; breakthrough has no menu of its own to
     * toggle, and the measure and texture sub-menus are left as they are. Both frames are
     * dereferenced without null checks.
     */
    private void onModulBreakthrough(int id, boolean animate) {
        planActionMode = PlanActionMode.BreakThrough;

        MenuAnimation menuAim;

        if (menuCreate.getVisibility() == View.VISIBLE) {
            menuAim = new MenuAnimation(
                    menuCreate, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuCreate.startAnimation(menuAim);
        }

        if (menuFeedback.getVisibility() == View.VISIBLE) {
            menuAim = new MenuAnimation(
                    menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuFeedback.startAnimation(menuAim);
        }

        if (id != NONE) {
            breakthroughTool = id;
        }

        setActiveTool(iconBreakthrough, breakthroughTool);
    }

    /**
     * Same flow for the measure module, with the toggle skipped entirely in quick-sketch mode;
     * menuCreate and menuFeedback must be set.
     */
    private void onModulMeasure(int id, boolean animate) {
        planActionMode = PlanActionMode.Measure;

        MenuAnimation menuAim;
        int height = 0;

        if (menuCreate.getVisibility() == View.VISIBLE) {
            menuAim = new MenuAnimation(
                    menuCreate, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuCreate.startAnimation(menuAim);
        }

        if (menuFeedback.getVisibility() == View.VISIBLE) {
            menuAim = new MenuAnimation(
                    menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuFeedback.startAnimation(menuAim);
        }

        if (menuTexture != null && menuTexture.getVisibility() == View.VISIBLE) {
            menuAim = new MenuAnimation(menuTexture,
                    MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuTexture.startAnimation(menuAim);
        }

        // planActionMode is Measure from the first line, so outside quick sketch only animate
        // decides.
        if (animate && !isQuickSketch && (planActionMode == PlanActionMode.Measure
                || this.measureTool == NONE)) {
            // Four rows high, for example 192 px for a 48 px select icon.
            height = iconSelect.getHeight() * 4;

            if (menuMeasure != null && menuMeasure.getVisibility() == View.VISIBLE) {
                setToolBarOpen(false);
                menuAim = new MenuAnimation(
                        menuMeasure, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                menuMeasure.startAnimation(menuAim);
            } else {
                setToolBarOpen(true);
                menuAim = new MenuAnimation(
                        menuMeasure, MenuAnimation.EXPAND, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                menuAim.setHeight(height);
                menuMeasure.startAnimation(menuAim);
            }
        }

        if (id != NONE) {
            measureTool = id;
        }

        setActiveTool(iconMeasure, measureTool);
    }

    /**
     * Texture variant of the same flow: sets only the wall mode, collapses the other three
     * sub-menus, toggles the texture sub-menu and activates the texture icon with the remembered
     * texture tool. All four frames are dereferenced without null checks.
     */
    private void onModulTexture(int id, boolean expandToolBar) {
        wallActionMode = WallActionMode.Texture;

        MenuAnimation menuAim;
        int height = 0;

        if (menuMeasure.getVisibility() == View.VISIBLE) {
            menuAim = new MenuAnimation(
                    menuMeasure, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuMeasure.startAnimation(menuAim);
        }

        if (menuCreate.getVisibility() == View.VISIBLE) {
            menuAim = new MenuAnimation(
                    menuCreate, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuCreate.startAnimation(menuAim);
        }

        if (menuFeedback.getVisibility() == View.VISIBLE) {
            menuAim = new MenuAnimation(
                    menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuFeedback.startAnimation(menuAim);
        }

        if (expandToolBar && (wallActionMode == WallActionMode.Texture || this.textureTool == NONE)) {
            // The texture sub-menu is a single row, exactly one select icon high.
            height = iconSelect.getHeight();

            if (menuTexture.getVisibility() == View.VISIBLE) {
                setToolBarOpen(false);
                menuAim = new MenuAnimation(
                        menuTexture, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                menuTexture.startAnimation(menuAim);
            } else {
                setToolBarOpen(true);
                menuAim = new MenuAnimation(
                        menuTexture, MenuAnimation.EXPAND, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                menuAim.setHeight(height);
                menuTexture.startAnimation(menuAim);
            }

        }

        if (id != NONE) {
            textureTool = id;
        }

        setActiveTool(iconTexture, textureTool);
    }

    /**
     * Closes every open sub-menu, sets both modes to Select, then activates the select icon with
     * its own id as tool; getToolImageResource has no image for it, so the icon picture stays.
     */
    private void onModulSelect(int id) {
        closeAllMenus();

        wallActionMode = WallActionMode.Select;
        planActionMode = PlanActionMode.Select;

        setActiveTool(iconSelect, id);
    }

    /**
     * 0 until setMenuIconHighlighted or setActiveTool has recorded an icon.
     */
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
     * Returns the remembered tool for a top-level menu id; select returns its own id, and any
     * other id, 0 included, falls back to createTool.
     */
    public int getHighlightedTool(int menu) {
        int tool = NONE;

        switch (menu) {
            case R.id.menu_select:
                tool = R.id.menu_select;
                break;

            case R.id.menu_create:
                tool = createTool;
                break;

            case R.id.menu_measure:
                tool = measureTool;
                break;

            case R.id.menu_feedback:
                tool = feedbackTool;
                break;

            case R.id.menu_breakthrough:
                tool = breakthroughTool;
                break;

            default:
                tool = createTool;
                break;
        }

        return tool;
    }

    /**
     * Mirror of getHighlightedTool: select stores nothing and unknown ids write createTool. The
     * value is used as stored, so it should be a sub-menu id or NONE.
     */
    public void setHighlightedTool(int menu, int tool) {
        switch (menu) {
            case R.id.menu_select:
                break;

            case R.id.menu_create:
                createTool = tool;
                break;

            case R.id.menu_measure:
                measureTool = tool;
                break;

            case R.id.menu_feedback:
                feedbackTool = tool;
                break;

            case R.id.menu_breakthrough:
                breakthroughTool = tool;
                break;

            default:
                createTool = tool;
                break;
        }
    }

    /**
     * Only the flag changes; no menu is opened or closed here.
     */
    public void setToolBarOpen(boolean b) {
        isToolBarOpen = b;
    }

    /**
     * If the group contains a view with id inner_frame, that frame replaces the group, and only
     * its direct ImageView children are switched; deeper views are not visited. The enabled state
     * is then set on that resolved frame, not on the outer group.
     */
    private void setEnabled(ViewGroup group, boolean enabled) {
        ViewGroup innerFrame = (ViewGroup) group.findViewById(R.id.inner_frame);

        if (innerFrame != null) {
            group = innerFrame;
        }

        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);

            if (child instanceof ImageView) {
                child.setEnabled(enabled);
            }
        }

        group.setEnabled(enabled);
    }

    /**
     * Uses the same inner_frame lookup; giving each direct ImageView child this object as listener
     * is how sub-menu clicks reach onClick.
     */
    private void setOnClickListeners(ViewGroup group) {
        ViewGroup innerFrame = (ViewGroup) group.findViewById(R.id.inner_frame);

        if (innerFrame != null) {
            group = innerFrame;
        }

        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);

            if (child instanceof ImageView) {
                child.setOnClickListener(this);
            }
        }

    }

    /**
     * Returns the value last given to setOrientation; 0 before that.
     */
    private int getOrientation() {
        return orientation;
    }

    /**
     * Builds the menu for an orientation code. Portrait and landscape inflate the quick-sketch or
     * plan menu into the matching bottom or left container of rootView, hide the other containers
     * and reset the hint container's layout params; any other code uses frames that already exist
     * in rootView. Then the top-level icons are looked up in the bar group and this object is
     * registered on them and on the sub-menu items. Each call adds a freshly inflated menu, and
     * nothing here removes an earlier one.
     */
    public void setOrientation(int orientation, boolean isQuickSketch) {
        this.orientation = orientation;
        this.isQuickSketch = isQuickSketch;


        LayoutInflater layoutInflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup group = null;
        // Portrait: the container spans the full width, wraps its height and sits at the bottom of
        // its parent.
        if (orientation == ConstantsUtils.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams rslp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rslp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            if (isQuickSketch) {
                RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.qs_bootomLLView);
                rl.setLayoutParams(rslp);
                rootView.findViewById(R.id.qs_bootomLLView).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.bootomLLView).setVisibility(View.GONE);
                rootView.findViewById(R.id.qs_LeftLLView).setVisibility(View.GONE);
                rootView.findViewById(R.id.LeftLLView).setVisibility(View.GONE);

                // Inflated without a parent, so the layout params are set explicitly after the
                // branch.
                View child = layoutInflater.inflate(R.layout.include_quick_sketch_bottom_menu, null);
                setChild(child);
                rl.addView(getChild());

                // The hint container gets full width, wrapped height and zero margins; in
                // landscape it is also placed to the right of the left menu container.
                RelativeLayout hitntLayout = (RelativeLayout) rootView.findViewById(R.id.plan_hintLayoutContainer);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                hitntLayout.setLayoutParams(params);

            } else {
                RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.bootomLLView);
                rl.setLayoutParams(rslp);
                rootView.findViewById(R.id.bootomLLView).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.qs_bootomLLView).setVisibility(View.GONE);
                rootView.findViewById(R.id.LeftLLView).setVisibility(View.GONE);
                rootView.findViewById(R.id.qs_LeftLLView).setVisibility(View.GONE);

                View child = layoutInflater.inflate(R.layout.include_plan_bottom_menu, null);
                setChild(child);
                rl.addView(getChild());

                RelativeLayout hitntLayout = (RelativeLayout) rootView.findViewById(R.id.plan_hintLayoutContainer);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                hitntLayout.setLayoutParams(params);

                // Only the plan layout provides a measure sub-menu; the quick-sketch branch above
                // leaves menuMeasure as it was.
                menuMeasure = (ViewGroup) getChild().findViewById(R.id.frame_menu_measure);

            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            getChild().setLayoutParams(params);

            // The bar group holding the top-level icons is frame_menu_bottom in portrait and
            // frame_menu_left in landscape and in the fallback branch.
            group = (ViewGroup) getChild().findViewById(R.id.frame_menu_bottom);
            menuCreate = (ViewGroup) getChild().findViewById(R.id.frame_menu_create);
            menuFeedback = (ViewGroup) getChild().findViewById(R.id.frame_menu_feedback);


        } else if (orientation == ConstantsUtils.ORIENTATION_LANDSCAPE) {

            // Landscape: the container spans the full height, wraps its width and sits at the left
            // of its parent.
            RelativeLayout.LayoutParams rslp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rslp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            if (isQuickSketch) {
                // Only the quick-sketch left container is made visible here; its layout params are
                // kept, since rslp is applied only in the plan branch below.
                RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.qs_LeftLLView);
                rootView.findViewById(R.id.qs_bootomLLView).setVisibility(View.GONE);
                rootView.findViewById(R.id.qs_LeftLLView).setVisibility(View.VISIBLE);

                View child = layoutInflater.inflate(R.layout.include_quick_sketch_left_menu, null);
                setChild(child);

                rl.addView(getChild());

                RelativeLayout hitntLayout = (RelativeLayout) rootView.findViewById(R.id.plan_hintLayoutContainer);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.qs_LeftLLView);
                hitntLayout.setLayoutParams(params);

            } else {
                RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.LeftLLView);
                rl.setLayoutParams(rslp);
                rootView.findViewById(R.id.bootomLLView).setVisibility(View.GONE);
                rootView.findViewById(R.id.LeftLLView).setVisibility(View.VISIBLE);

                View child = layoutInflater.inflate(R.layout.include_plan_left_menu_orient, null);
                setChild(child);

                rl.addView(getChild());

                RelativeLayout hitntLayout = (RelativeLayout) rootView.findViewById(R.id.plan_hintLayoutContainer);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.LeftLLView);
                hitntLayout.setLayoutParams(params);
                // As in portrait, only the plan layout supplies the measure sub-menu.
                menuMeasure = (ViewGroup) getChild().findViewById(R.id.frame_menu_measure);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            getChild().setLayoutParams(params);

            group = (ViewGroup) getChild().findViewById(R.id.frame_menu_left);
            menuCreate = (ViewGroup) getChild().findViewById(R.id.frame_menu_create);
            menuFeedback = (ViewGroup) getChild().findViewById(R.id.frame_menu_feedback);

        } else {
            // Fallback branch: nothing is inflated and child is left untouched; all views come
            // straight from rootView. In quick sketch the create frame's content is replaced by
            // the quick-sketch draw menu.
            group = (ViewGroup) rootView.findViewById(R.id.frame_menu_left);
            menuCreate = (ViewGroup) rootView.findViewById(R.id.frame_menu_create);
            if (isQuickSketch) {
                View child = layoutInflater.inflate(R.layout.include_quicksketch_draw_menu_create, null);
                menuCreate.removeAllViews();
                menuCreate.addView(child);

            }
            menuMeasure = (ViewGroup) rootView.findViewById(R.id.frame_menu_measure);
            menuFeedback = (ViewGroup) rootView.findViewById(R.id.frame_menu_feedback);
        }

        // Every lookup below is cast and dereferenced without a null check, so the chosen bar
        // group must contain all five top-level icon ids.
        iconSelect = (ImageView) group.findViewById(R.id.menu_select);
        iconSelect.setSelected(true);
        iconSelect.setOnClickListener(this);

        iconCreate = (ImageView) group.findViewById(R.id.menu_create);
        iconCreate.setSelected(true);
        iconCreate.setOnClickListener(this);

        iconFeedback = (ImageView) group.findViewById(R.id.menu_feedback);
        iconFeedback.setSelected(true);
        iconFeedback.setOnClickListener(this);

        iconBreakthrough = (ImageView) group.findViewById(R.id.menu_breakthrough);
        iconBreakthrough.setSelected(true);
        iconBreakthrough.setOnClickListener(this);
        // The breakthrough icon is forced visible only in quick sketch; otherwise its visibility
        // comes from the layout.
        if (isQuickSketch) {
            iconBreakthrough.setVisibility(View.VISIBLE);
        }

        iconMeasure = (ImageView) group.findViewById(R.id.menu_measure);
        iconMeasure.setSelected(true);
        iconMeasure.setOnClickListener(this);

        // Only the icon fields set above are touched; iconTexture is wired up here only when it
        // already holds a view.
        if (iconTexture != null) {
            iconTexture.setSelected(true);
            iconTexture.setOnClickListener(this);
        }

        // Measure sub-menu items get no listener in quick sketch, matching onModulMeasure, which
        // never toggles that sub-menu there.
        if (menuMeasure != null && !isQuickSketch) {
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


        // Registers this object on every direct ImageView of the bar, which also covers any icon
        // beyond the five looked up above.
        setOnClickListeners(group);
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    /**
     * The menu view inflated by the last portrait or landscape setOrientation call; null if only
     * the fallback branch has run.
     */
    public View getChild() {
        return child;
    }

    private void setChild(View child) {
        this.child = child;

    }

    /**
     * Maps a tool id to the drawable shown on its top-level icon: the top-level create id and the
     * line tool share the line image, and polygon uses the measure-multi drawable. Select, the
     * top-level measure and feedback ids, NONE and unknown ids give 0, which setActiveTool reads
     * as "keep the current image".
     */
    private int getToolImageResource(int id) {
        int resID = 0;

        switch (id) {
            case R.id.menu_create:
            case R.id.menu_create_line:
                resID = R.drawable.ic_menu_modul_create_line;
                break;

            case R.id.menu_create_stairs:
                resID = R.drawable.ic_menu_modul_create_stairs;
                break;

            case R.id.menu_create_rectangle:
                resID = R.drawable.ic_menu_modul_create_rectangle;
                break;

            case R.id.menu_create_color:
                resID = R.drawable.ic_menu_modul_create_color;
                break;

            case R.id.menu_create_polygon:
                resID = R.drawable.ic_menu_modul_measure_multi;
                break;

            case R.id.menu_measure_area:
                resID = R.drawable.ic_menu_modul_measure_area;
                break;

            case R.id.menu_measure_angle:
                resID = R.drawable.ic_menu_modul_measure_angle;
                break;

            case R.id.menu_measure_point_to_point:
                resID = R.drawable.ic_menu_modul_measure_point_to_point;
                break;

            case R.id.menu_measure_single:
                resID = R.drawable.ic_menu_modul_measure_single;
                break;

            case R.id.menu_feedback_note:
                resID = R.drawable.ic_menu_modul_feedback;
                break;

            case R.id.menu_feedback_todo:
                resID = R.drawable.ic_menu_modul_todo;
                break;

            case R.id.menu_text:
                resID = R.drawable.ic_menu_modul_textbox;
                break;

            case R.id.menu_breakthrough:
                resID = R.drawable.ic_menu_modul_breakthrough;
                break;
        }

        return resID;
    }
}
