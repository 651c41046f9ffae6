/*
 * Runs the tool menu of a picture editing screen. It builds or finds the menu views for the
 * current orientation and tracks which main module (select, create, feedback, emissivity) and
 * which sub-tool is chosen. It swaps icon images and background colors to show that choice, and
 * passes tool changes to a registered listener. setOrientation must run before any click or mode
 * call, because it finds the menu containers and fills the icon fields that every highlighting
 * method dereferences. A click enters onClick, which sets planActionMode, highlights the icon and
 * routes to one of the onModul methods; these remember the sub-tool per module, may expand a
 * sub-menu with an animation, and end in setActiveTool, which settles the final action mode and
 * notifies the listener. Lookup methods translate view ids into action, note, measure and wall
 * draw modes, and a pair of methods turns action modes into small integers for saving and back.
 */
package com.bosch.ptmt.thermal.utils;

import android.content.Context;
import android.content.res.TypedArray;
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
import com.bosch.ptmt.thermal.enums.WallDrawMode;
import com.bosch.ptmt.thermal.ui.interfaces.DisableUndoRedo;

public class GLMGTCPictureMenuModulHandler implements View.OnClickListener {

    private Context mContext = null;

    private View rootView;

    /**
     * Marker for "no tool chosen". Android resource ids are never 0, so this value cannot clash
     * with a real view id.
     */
    private static final int NONE = 0;

    /**
     * Menu view inflated by setOrientation in portrait or landscape. The third orientation branch
     * leaves it unchanged, because that branch finds its views in rootView instead.
     */
    private View child = null;

    private ViewGroup menuFeedback = null;

    /**
     * Container of the create sub-tools, expanded by onModulCreate.
     */
    private ViewGroup menuCreate = null;

    /**
     * Mode set by clicks, the onModul methods and setActiveTool; it is null until the first of
     * these runs.
     */
    private PlanActionMode planActionMode;

    /**
     * Last sub-tool id chosen in each module. A NONE tool or setActionMode brings back the
     * previous choice; both stay NONE until a sub-tool is picked or setHighlightedTool is called.
     */
    private int createTool = NONE, feedbackTool = NONE;

    /**
     * Filled by setOrientation from the current layout. iconEmissivity may stay null when the
     * layout has no emissivity button, which is why every use of it is null-checked.
     */
    private ImageView iconSelect = null, iconCreate = null,
            iconFeedback = null, iconRectangle = null, iconCircle = null,
            iconArrow = null, iconFreehand = null, iconNote = null, iconTodo = null, iconText = null, iconEmissivity = null;

    /**
     * Receives the tool id whenever setActiveTool decides to notify. It may be null and is checked
     * before each call.
     */
    private OnMenuSelectedListener onMenuSelectedListener;

    /**
     * activeTool is the last tool id passed through setActiveTool and is used to hold back
     * repeated notifications. highlightedMenu is the view id last marked as highlighted.
     */
    private int activeTool = NONE, highlightedMenu;

    /**
     * isToolBarOpen is only ever set to true by the onModul methods; callers reset it through
     * setToolBarOpen. isThermalPicture chooses the portrait layout and the default image of the
     * create button.
     */
    private boolean isToolBarOpen = false, isThermalPicture;

    /**
     * Only stored; none of this class's methods call it.
     */
    private DisableUndoRedo disableUndoRedo;

    /**
     * Orientation constant as passed to setOrientation, handed to each MenuAnimation.
     */
    private int orientation;

    /**
     * Only stores references; no view is touched until setOrientation runs.
     */
    public GLMGTCPictureMenuModulHandler(View rootView, Context context, boolean isThermalPicture,
                                         DisableUndoRedo callback) {
        this.mContext = context;
        this.rootView = rootView;
        this.isThermalPicture = isThermalPicture;
        this.disableUndoRedo = callback;
    }

    /**
     * The main create button and the line and marker tools all give Draw, both rectangle ids give
     * Rectangle, and all three feedback items give Note. Any other id, including NONE, gives None.
     * setActiveTool uses this mapping to settle the final mode after a click.
     */
    public PlanActionMode getActionModeForId(int id) {
        switch (id) {
            case R.id.menu_select:						return PlanActionMode.Select;
            case R.id.menu_create:                        // Zentrales Erstellungs-Modul
            case R.id.menu_create_marker:
            case R.id.menu_create_line:                    return PlanActionMode.Draw;
            case R.id.menu_rectangle:                    return PlanActionMode.Rectangle;
            case R.id.menu_create_circle:                return PlanActionMode.Circle;
            case R.id.menu_create_rectangle:            return PlanActionMode.Rectangle;
            case R.id.menu_feedback_note:                return PlanActionMode.Note;
            case R.id.menu_feedback_todo:
            case R.id.menu_text:                        return PlanActionMode.Note;
            case R.id.menu_measure:                        // Zentrales Mess-Modul
                return PlanActionMode.Measure;
            case R.id.menu_angle:                        return PlanActionMode.Angle;
            case R.id.menu_highlighter:                    return PlanActionMode.Highlighter;
            case R.id.menu_emissivity:                    return PlanActionMode.Emissivity;
            default:                                    return PlanActionMode.None;
        }
    }

    /**
     * Tells apart the three feedback items that share PlanActionMode.Note; setNoteType maps these
     * types back to the same ids.
     */
    public NoteType getNoteTypeForId(int id) {
        switch (id) {
            case R.id.menu_feedback_note:    return NoteType.Text;
            case R.id.menu_feedback_todo:    return NoteType.Todos;
            case R.id.menu_text:             return NoteType.TextBox;
            default:                         return NoteType.None;
        }
    }

    /**
     * Encodes a mode as an integer from 1 to 8 for saving, and getActionModeForSavedId reverses
     * it. Null and modes without a code (Select, Rectangle, Circle, Angle, None) give 0. 0 decodes
     * to None, so a saved Rectangle comes back as None.
     */
    public int getIntValueForActionMode(PlanActionMode planActionMode) {
        if (planActionMode == null) return 0;

        if (planActionMode.equals(PlanActionMode.Draw)) return 1;
        if (planActionMode.equals(PlanActionMode.Measure)) return 2;
        if (planActionMode.equals(PlanActionMode.Note)) return 3;
        if (planActionMode.equals(PlanActionMode.Magnifier)) return 4;
        if (planActionMode.equals(PlanActionMode.BreakThrough)) return 5;
        if (planActionMode.equals(PlanActionMode.Preview)) return 6;
        if (planActionMode.equals(PlanActionMode.Highlighter)) return 7;
        if (planActionMode.equals(PlanActionMode.Emissivity)) return 8;

        return 0;
    }

    /**
     * Reverses getIntValueForActionMode for codes 1 to 8; 0, negative numbers and anything larger
     * give None.
     */
    public PlanActionMode getActionModeForSavedId(int id) {
        switch (id) {
            case 1:	return PlanActionMode.Draw;
            case 2: return PlanActionMode.Measure;
            case 3: return PlanActionMode.Note;
            case 4: return PlanActionMode.Magnifier;
            case 5: return PlanActionMode.BreakThrough;
            case 6: return PlanActionMode.Preview;
            case 7: return PlanActionMode.Highlighter;
            case 8: return PlanActionMode.Emissivity;
            default: return PlanActionMode.None;
        }
    }

    public PlanActionMode getPlanActionMode() {
        return this.planActionMode;
    }

    /**
     * Maps measure sub-tool ids to measure modes. None of these ids are handled by onClick, so
     * this is only used by callers that get the ids elsewhere.
     */
    public MeasureMode getMeasureModeForId(int id) {
        switch (id) {
            case R.id.menu_measure_single:			return MeasureMode.Line;
            case R.id.menu_measure_area:			return MeasureMode.Area;
            case R.id.menu_measure_point_to_point:	return MeasureMode.Point2Point;
            case R.id.menu_measure_angle:			return MeasureMode.Angle;
            default:								return MeasureMode.None;
        }
    }

    /**
     * Each branch sets planActionMode, highlights the icon and hands off to an onModul method.
     * Those methods overwrite planActionMode, and setActiveTool overwrites it again from the tool
     * id, so the mode set here is not the final one. Any id not listed, such as a measure item, is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.menu_select:						// Auswahl
                this.planActionMode = PlanActionMode.Select;
                this.setMenuIconHighlighted(id);
                this.onModulSelect(id);
                break;
            // NONE makes onModulCreate keep the previously chosen createTool instead of replacing
            // it.
            case R.id.menu_create:                        // Erstellungs-Modul
                this.planActionMode = PlanActionMode.Draw;
                this.setMenuIconHighlighted(id);
                this.onModulCreate(NONE, true);
                break;
            // Example menu_angle: the mode is set to Draw, onModulCreate stores menu_angle as
            // createTool, and setActiveTool then sets planActionMode to
            // getActionModeForId(menu_angle), which is Angle.
            case R.id.menu_angle:
            case R.id.menu_create_line:                    // Linie			/ Pfeil
            case R.id.menu_rectangle:                    // Rechteck		/ Rechteck
            case R.id.menu_create_marker:
            case R.id.menu_create_rectangle:            // Rechteck		/ Rechteck
                this.planActionMode = PlanActionMode.Draw;
                this.setMenuIconHighlighted(id);
                this.onModulCreate(id, true);
                break;

            // Circle set here is replaced with Draw inside onModulCreate. setActiveTool then sets
            // it back to Circle through getActionModeForId.
            case R.id.menu_create_circle:                // Kreis			/ Kreis
                this.planActionMode = PlanActionMode.Circle;
                this.setMenuIconHighlighted(id);
                this.onModulCreate(id, true);
                break;
            case R.id.menu_highlighter:                    // Highlighter		/ Polygon
                this.planActionMode = PlanActionMode.Highlighter;
                this.setMenuIconHighlighted(id);
                this.onModulCreate(id, true);
                break;
            // NONE keeps the last feedbackTool, so reopening the module brings back the earlier
            // note type.
            case R.id.menu_feedback:                    // Feedback-Modul
                this.planActionMode = PlanActionMode.Note;
                this.setMenuIconHighlighted(id);
                this.onModulFeedback(NONE, true);
                break;
            // The clicked item becomes feedbackTool; getNoteTypeForId later tells the three apart.
            case R.id.menu_feedback_note:                // Text (Normal)
            case R.id.menu_feedback_todo:                // ToDo
            case R.id.menu_text:                        // Text (Popup)
                this.planActionMode = PlanActionMode.Note;
                this.setMenuIconHighlighted(id);
                this.onModulFeedback(id, true);
                break;
            // The button's own id is the tool, so the listener receives menu_emissivity.
            case R.id.menu_emissivity:                    // Emissivity
                this.planActionMode = PlanActionMode.Emissivity;
                this.setMenuIconHighlighted(id);
                this.onModulEmissivity(id);
                break;
        }
    }

    /**
     * Restores the menu for a mode without a click, taking the sub-tool from the stored createTool
     * or feedbackTool. Modes not listed (for example Circle, Measure or None) change nothing. A
     * null mode throws NullPointerException from the enum switch.
     */
    public void setActionMode(PlanActionMode planActionMode, boolean forceVisible) {
        switch (planActionMode) {
            case Select:		this.setMenuIconHighlighted(R.id.menu_select);
                this.onModulSelect(R.id.menu_select);
                break;
            case Draw:
            case Rectangle:
            case Highlighter:
            // If createTool is still NONE, setMenuIconHighlighted finds no matching case, and
            // setActiveTool skips activation and only records the NONE tool.
            case Angle:			this.setMenuIconHighlighted(this.createTool);
                this.onModulCreate(this.createTool, forceVisible);
                break;

            // The feedback button itself is highlighted rather than the stored item, so note icon
            // images stay as they were.
            case Note:			this.setMenuIconHighlighted(R.id.menu_feedback);
                this.onModulFeedback(this.feedbackTool, forceVisible);
                break;
            case Emissivity:    this.setMenuIconHighlighted(R.id.menu_emissivity);
                this.onModulEmissivity(R.id.menu_emissivity);
                break;
        }
    }

    /**
     * Final step of every module change. For a real tool id, it records the button's id as
     * highlighted, derives planActionMode from the tool id, clears the activated state of the main
     * buttons and activates the given one. It then shows the tool's image on that button, and
     * finally notifies the listener. With NONE only the notification part runs.
     */
    public void setActiveTool(ImageView imageView, int toolId) {
        if (toolId != NONE) {
            this.setHighlightedMenu(imageView.getId());
            this.planActionMode = this.getActionModeForId(toolId);
            this.iconCreate.setActivated(false);
            this.iconSelect.setActivated(false);
            this.iconFeedback.setActivated(false);
            if (this.iconEmissivity != null)
                this.iconEmissivity.setActivated(false);
            imageView.setActivated(true);
        }
        // NONE and ids with no image (such as menu_select) leave the button's current image in
        // place.
        int newToolImage = getToolImageResource(toolId);
        if (newToolImage != NONE) {
            imageView.setImageResource(newToolImage);
        }
        // While emissivity is the active tool, the listener hears about every call, even when the
        // tool does not change. Example: switching from emissivity to menu_create_marker calls the
        // listener twice with the marker id, once here and once below.
        if (this.activeTool == R.id.menu_emissivity && this.onMenuSelectedListener != null) // tool emissivity aktualisieren
            this.onMenuSelectedListener.onMenuSelected(toolId);
        // Otherwise only a real change is reported. NONE counts as a tool, so a change to NONE
        // reports 0.
        if (this.activeTool != toolId) {                // falls verschiedene Tools
            this.activeTool = toolId;
            if (this.onMenuSelectedListener != null)        // Listener benachrichtigen
                this.onMenuSelectedListener.onMenuSelected(toolId);
        }
    }

    /**
     * Sub-tool ids swap icon images through the set...Highlighted helpers, and main module ids
     * swap background colors. Ids not listed (menu_create_line, menu_rectangle, menu_angle, NONE)
     * change nothing, not even highlightedMenu.
     */
    public void setMenuIconHighlighted(int menuId) {
        switch (menuId) {
            case R.id.menu_select:
                this.setArrowHighlighted();
                this.setHighlightedMenu(menuId);
                break;
            case R.id.menu_create_marker:
                this.setLineHighlighted();
                this.setHighlightedMenu(menuId);
                break;
            case R.id.menu_create_rectangle:
                this.setRectHighlighted();
                this.setHighlightedMenu(menuId);
                break;

            case R.id.menu_highlighter:
                this.setPolygonHighlighted();
                this.setHighlightedMenu(menuId);
                break;
            case R.id.menu_feedback_note:
                this.setNoteHighlighted();
                this.setHighlightedMenu(menuId);
                break;
            case R.id.menu_feedback_todo:
                this.setTodoHighlighted();
                this.setHighlightedMenu(menuId);
                break;
            case R.id.menu_text:
                this.setTextHighlighted();
                this.setHighlightedMenu(menuId);
                break;
            case R.id.menu_create_circle:
                this.setCircleHighlighted();
                this.setHighlightedMenu(menuId);
                break;
            // The create button gets the clicked color and the other main buttons the toolbar
            // color; the emissivity button is optional, hence the null check.
            case R.id.menu_create:
                this.iconSelect.setBackgroundColor(ContextCompat.getColor(mContext,
                        R.color.bg_toolBarColor));
                this.iconCreate.setBackgroundColor(ContextCompat.getColor(mContext,
                        R.color.bg_menu_item_clicked));
                this.iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext,
                        R.color.bg_toolBarColor));
                if (this.iconEmissivity != null)
                    this.iconEmissivity.setBackgroundColor(ContextCompat.getColor(mContext,
                            R.color.bg_toolBarColor));
                this.setHighlightedMenu(menuId);
                break;
            // Unlike the create and emissivity cases, this one leaves the background of iconSelect
            // untouched.
            case R.id.menu_feedback:
                this.iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext,
                        R.color.bg_menu_item_clicked));
                this.iconCreate.setBackgroundColor(ContextCompat.getColor(mContext,
                        R.color.bg_toolBarColor));
                if (this.iconEmissivity != null)
                    this.iconEmissivity.setBackgroundColor(ContextCompat.getColor(mContext,
                            R.color.bg_toolBarColor));
                this.setHighlightedMenu(menuId);
                break;
            // Every other main button goes back to the toolbar color before emissivity takes the
            // clicked color.
            case R.id.menu_emissivity:
                this.iconSelect.setBackgroundColor(ContextCompat.getColor(mContext,
                        R.color.bg_toolBarColor));
                this.iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext,
                        R.color.bg_toolBarColor));
                this.iconCreate.setBackgroundColor(ContextCompat.getColor(mContext,
                        R.color.bg_toolBarColor));
                if (this.iconEmissivity != null)
                    this.iconEmissivity.setBackgroundColor(ContextCompat.getColor(mContext,
                            R.color.bg_menu_item_clicked));
                this.setHighlightedMenu(menuId);
                break;
        }
    }

    /**
     * Reopens the feedback module on the item for the given type, with forceVisible false so no
     * sub-menu is expanded. None does nothing, and null throws from the enum switch.
     */
    public void setNoteType(NoteType noteType) {
        switch (noteType) {
            case None:
                break;
            case Text:
                this.onModulFeedback(R.id.menu_feedback_note, false);
                break;
            case Todos:
                this.onModulFeedback(R.id.menu_feedback_todo, false);
                break;
            case TextBox:
                this.onModulFeedback(R.id.menu_text, false);
                break;
        }
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setOnToolSelectedListener(
            OnMenuSelectedListener onMenuSelectedListener) {
        this.onMenuSelectedListener = onMenuSelectedListener;
    }

    // Icon Refresh Methods

    /**
     * Method for arrow icon highlighting
     */
    private void setArrowHighlighted() {
        // Like the seven helpers below, sets one of the eight sub-tool and select icons to its
        // active drawable and the other seven to inactive ones. If setOrientation found no view
        // for any of these icons, the call on its null field throws.
        this.iconSelect.setImageResource(R.drawable.arrow_active);
        this.iconRectangle.setImageResource(R.drawable.rectangle_inactive);
        this.iconCircle.setImageResource(R.drawable.circle_inactive);
        this.iconArrow.setImageResource(R.drawable.ic_toolarrow_default);
        this.iconFreehand.setImageResource(R.drawable.ic_polygon_inactive);

        this.iconText.setImageResource(R.drawable.text_inactive);
        this.iconNote.setImageResource(R.drawable.note_inactive);
        this.iconTodo.setImageResource(R.drawable.todo_inactive);
    }

    /**
     * Method for rect icon highlighting
     */
    private void setRectHighlighted() {
        this.iconRectangle.setImageResource(R.drawable.rectangle_active);
        this.iconCircle.setImageResource(R.drawable.circle_inactive);
        this.iconArrow.setImageResource(R.drawable.ic_toolarrow_default);
        this.iconFreehand.setImageResource(R.drawable.ic_polygon_inactive);

        this.iconText.setImageResource(R.drawable.text_inactive);
        this.iconNote.setImageResource(R.drawable.note_inactive);
        this.iconTodo.setImageResource(R.drawable.todo_inactive);

        this.iconSelect.setImageResource(R.drawable.arrow_inactive);
    }

    /**
     * Method for circle icon highlighting
     */
    private void setCircleHighlighted() {
        this.iconCircle.setImageResource(R.drawable.circle_active);
        this.iconRectangle.setImageResource(R.drawable.rectangle_inactive);
        this.iconArrow.setImageResource(R.drawable.ic_toolarrow_default);
        this.iconFreehand.setImageResource(R.drawable.ic_polygon_inactive);

        this.iconText.setImageResource(R.drawable.text_inactive);
        this.iconNote.setImageResource(R.drawable.note_inactive);
        this.iconTodo.setImageResource(R.drawable.todo_inactive);

        this.iconSelect.setImageResource(R.drawable.arrow_inactive);
    }

    /**
     * Method for line icon highlighting
     */
    private void setLineHighlighted() {
        // The marker tool is shown by iconArrow, which setOrientation finds under the
        // menu_create_marker id.
        this.iconArrow.setImageResource(R.drawable.ic_toolarrow_selected);
        this.iconCircle.setImageResource(R.drawable.circle_inactive);
        this.iconRectangle.setImageResource(R.drawable.rectangle_inactive);
        this.iconFreehand.setImageResource(R.drawable.ic_polygon_inactive);

        this.iconText.setImageResource(R.drawable.text_inactive);
        this.iconNote.setImageResource(R.drawable.note_inactive);
        this.iconTodo.setImageResource(R.drawable.todo_inactive);

        this.iconSelect.setImageResource(R.drawable.arrow_inactive);
    }

    /**
     * Method for Polygon icon highlighting
     */
    private void setPolygonHighlighted() {
        // iconFreehand is the view with the menu_highlighter id.
        this.iconFreehand.setImageResource(R.drawable.ic_polygon_active);
        this.iconArrow.setImageResource(R.drawable.ic_toolarrow_default);
        this.iconCircle.setImageResource(R.drawable.circle_inactive);
        this.iconRectangle.setImageResource(R.drawable.rectangle_inactive);

        this.iconText.setImageResource(R.drawable.text_inactive);
        this.iconNote.setImageResource(R.drawable.note_inactive);
        this.iconTodo.setImageResource(R.drawable.todo_inactive);

        this.iconSelect.setImageResource(R.drawable.arrow_inactive);

    }

    /**
     * Method for note icon highlighting
     */
    public void setNoteHighlighted() {
        this.iconText.setImageResource(R.drawable.text_inactive);
        // Only the note image is active; the other feedback icons and every create icon go
        // inactive.
        this.iconNote.setImageResource(R.drawable.note_active);
        this.iconTodo.setImageResource(R.drawable.todo_inactive);

        this.iconArrow.setImageResource(R.drawable.ic_toolarrow_default);
        this.iconCircle.setImageResource(R.drawable.circle_inactive);
        this.iconRectangle.setImageResource(R.drawable.rectangle_inactive);
        this.iconFreehand.setImageResource(R.drawable.ic_polygon_inactive);

        this.iconSelect.setImageResource(R.drawable.arrow_inactive);
    }

    /**
     * Method for Todo icon highlighting
     */
    public void setTodoHighlighted() {
        this.iconText.setImageResource(R.drawable.text_inactive);
        this.iconNote.setImageResource(R.drawable.note_inactive);
        this.iconTodo.setImageResource(R.drawable.todo_active);

        this.iconArrow.setImageResource(R.drawable.ic_toolarrow_default);
        this.iconCircle.setImageResource(R.drawable.circle_inactive);
        this.iconRectangle.setImageResource(R.drawable.rectangle_inactive);
        this.iconFreehand.setImageResource(R.drawable.ic_polygon_inactive);

        this.iconSelect.setImageResource(R.drawable.arrow_inactive);
    }

    /**
     * Method for text icon highlighting
     */
    private void setTextHighlighted() {
        // The text box item is the menu_text view, the third feedback item.
        this.iconText.setImageResource(R.drawable.text_active);
        this.iconNote.setImageResource(R.drawable.note_inactive);
        this.iconTodo.setImageResource(R.drawable.todo_inactive);

        this.iconArrow.setImageResource(R.drawable.ic_toolarrow_default);
        this.iconCircle.setImageResource(R.drawable.circle_inactive);
        this.iconRectangle.setImageResource(R.drawable.rectangle_inactive);
        this.iconFreehand.setImageResource(R.drawable.ic_polygon_inactive);

        this.iconSelect.setImageResource(R.drawable.arrow_inactive);
    }

    /**
     *  Returns the resId of the new image.
     * @param toolId Id
     * @return The resource Id.
     */

    private int getToolImageResource(int toolId) {
        // menu_create depends on the picture type: a thermal picture gets the marker image, any
        // other the line image. Ids that share a drawing share an image, for example both
        // rectangle ids. NONE is returned for everything else, so the caller keeps the current
        // image.
        switch (toolId) {
            case R.id.menu_create_line:			return R.drawable.ic_menu_modul_create_line;
            case R.id.menu_measure_single:		return R.drawable.ic_menu_modul_measure_single;
            case R.id.menu_measure_area:		return R.drawable.ic_menu_modul_measure_area;
            case R.id.menu_measure_point_to_point:	return R.drawable.ic_menu_modul_measure_point_to_point;
            case R.id.menu_measure_angle:		return R.drawable.ic_menu_modul_measure_angle;
            case R.id.menu_create_marker:		return R.drawable.ic_menu_modul_create_marker;
            case R.id.menu_create_rectangle:	return R.drawable.ic_menu_modul_create_rectangle;
            case R.id.menu_create_circle:		return R.drawable.ic_menu_modul_create_circle;
            case R.id.menu_create_color:		return R.drawable.ic_menu_modul_create_color;
            case R.id.menu_angle:				return R.drawable.ic_menu_modul_measure_angle;
            case R.id.menu_rectangle:			return R.drawable.ic_menu_modul_create_rectangle;
            case R.id.menu_feedback_note:		return R.drawable.ic_menu_modul_feedback;
            case R.id.menu_feedback_todo:		return R.drawable.ic_menu_modul_todo;
            case R.id.menu_text:				return R.drawable.ic_menu_modul_textbox;    // (Popup-Menu)
            case R.id.menu_highlighter:         return R.drawable.ic_menu_modul_create_highlighter;
            case R.id.menu_emissivity:          return R.drawable.ic_menu_modul_create_emissivity;
            case R.id.menu_create:              return !isThermalPicture ? R.drawable.ic_menu_modul_create_line : R.drawable.ic_menu_modul_create_marker;
            default:							return NONE;
        }
    }


    /**
     * Sets the Menu for the creation modul
     *
     * @param toolId Selected Creation Tool (If NONE, creation is set to previous selection)
     * @param forceVisible If true the toolbar will be openend
     */
    private void onModulCreate(int toolId, boolean forceVisible) {

        // Setting Draw first reduces the visibility check below to forceVisible alone.
        // setActiveTool later refines the mode from the tool id.
        this.planActionMode = PlanActionMode.Draw;

        if (forceVisible && (this.planActionMode == PlanActionMode.Draw || this.createTool == NONE)) {
            // The expanded height is four icon heights; a 48 px select icon gives 192 px. Before
            // the first layout pass getHeight returns 0, which gives a 0 target.
            int height = this.iconSelect.getHeight() * 4;

            // The animation only starts when the sub-menu is hidden, so repeated clicks do not
            // restart it. Nothing in this class collapses it again.
            if (this.menuCreate.getVisibility() != View.VISIBLE) {
                this.setToolBarOpen(true);

                MenuAnimation animation = new MenuAnimation(this.menuCreate,
                        MenuAnimation.EXPAND, MenuAnimation.ANIM_SLOW, this.mContext, this.getOrientation());
                animation.setHeight(height);
                this.menuCreate.startAnimation(animation);
            }
        }

        // NONE keeps the previous create tool, so the create button goes on showing the last
        // shape.
        if (toolId != NONE)
            this.createTool = toolId;

        // The create button is always the one whose image shows the current create sub-tool.
        this.setActiveTool(this.iconCreate, this.createTool);
    }

    /**
     * Sets the Menu for the feedback modul
     *
     * @param toolId Selected Feedback Tool (If NONE, feedback is set to previous selection)
     * @param forceVisible If true the toolbar will be openend
     */
    private void onModulFeedback(int toolId, boolean forceVisible) {

        // Same flow as onModulCreate, with Note as the mode and feedbackTool as the remembered
        // choice.
        this.planActionMode = PlanActionMode.Note;
        int anim = this.menuCreate.getVisibility();

        if (forceVisible && (this.planActionMode == PlanActionMode.Note || this.feedbackTool == NONE)) {
            int count = 3;
            // Three items give three icon heights; a 48 px icon gives 144 px.
            int height = this.iconSelect.getHeight() * count;

            if (this.menuFeedback.getVisibility() != View.VISIBLE) {

                this.setToolBarOpen(true);

                MenuAnimation animation = new MenuAnimation(this.menuFeedback,
                        MenuAnimation.EXPAND, MenuAnimation.ANIM_SLOW, this.mContext, this.getOrientation());
                animation.setHeight(height);
                this.menuFeedback.startAnimation(animation);
            }
        }

        // NONE keeps the previous feedback tool.
        if (toolId != NONE)
            this.feedbackTool = toolId;

        this.setActiveTool(this.iconFeedback, this.feedbackTool);
    }

    /**
     * The select button is its own tool. getActionModeForId gives Select, getToolImageResource has
     * no image so the button keeps its picture, and the listener receives menu_select.
     */
    private void onModulSelect(int toolId) {
        this.planActionMode = PlanActionMode.Select;
        this.setActiveTool(this.iconSelect, toolId);
    }

    /**
     * The emissivity button must exist in the current layout, because setActiveTool dereferences
     * the view passed here.
     */
    private void onModulEmissivity(int toolId) {
        this.planActionMode = PlanActionMode.Emissivity;
        this.setActiveTool(this.iconEmissivity, toolId);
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
     * Select has no sub-toolbar, so its own id comes back. Any other menu id, including
     * emissivity, falls back to createTool.
     */
    public int getHighlightedTool(int menuId) {
        switch (menuId) {
            case R.id.menu_create:			return this.createTool;
            case R.id.menu_feedback:		return this.feedbackTool;
            case R.id.menu_select:          return R.id.menu_select; // Auswahl hat keine Sub-Toolbar
            default:						return this.createTool;
        }
    }

    /**
     * Counterpart of getHighlightedTool: select is ignored and unknown menu ids overwrite
     * createTool.
     */
    public void setHighlightedTool(int menuId, int toolId) {
        switch (menuId) {
            case R.id.menu_create:			this.createTool = toolId;
                break;
            case R.id.menu_feedback:		this.feedbackTool = toolId;
                break;
            case R.id.menu_select:
                break;
            default:						this.createTool = toolId;
        }
    }

    public void setToolBarOpen(boolean isToolBarOpen) {
        this.isToolBarOpen = isToolBarOpen;
    }

    /*
    Setup the OnClickListener objects
    */
    private void setOnClickListeners(ViewGroup viewGroup) {
        // If the group contains an inner_frame view, that frame's children are used instead. Only
        // direct ImageView children get this listener; images nested deeper are not reached.
        ViewGroup innerViewGroup = (ViewGroup) viewGroup.findViewById(R.id.inner_frame);
        if (innerViewGroup != null) viewGroup = innerViewGroup;

        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ImageView) {
                child.setOnClickListener(this);
            }
        }
    }

    private int getOrientation() {
        return this.orientation;
    }

    /**
     * Builds or finds the menu for the given orientation and binds every icon field, so it must
     * come before clicks and mode calls. Each portrait or landscape call inflates a new menu view
     * and adds it to its container. Any other value takes the views already present in rootView
     * without inflating.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;

        ViewGroup menuBottom = null;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Portrait: the bottom container is placed below the app bar and shown, and the left
        // column is hidden.
        if (orientation == ConstantsUtils.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams relParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            relParam.addRule(RelativeLayout.BELOW, R.id.thermalEditAppBar);
            RelativeLayout bottomLLView = (RelativeLayout) rootView.findViewById(R.id.picture_bottomLLView);
            bottomLLView.setLayoutParams(relParam);
            bottomLLView.setPadding(0, Screen.pxToDp(0), 0, 0);

            rootView.findViewById(R.id.picture_bottomLLView).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.picture_LeftLLView).setVisibility(View.GONE);

            // Chooses the thermal bottom menu or the generic one by picture type.
            this.setChild(inflater.inflate(this.isThermalPicture ? R.layout.include_thermal_picture_bottom_menu : R.layout.include_glm_picture_bottom_menu, null));

            bottomLLView.addView(this.getChild());
            RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Within the bottom container the inflated menu sits above the draft frame.
            layoutparams.addRule(RelativeLayout.ABOVE, R.id.popup_thermal_draft_frame);
            this.getChild().setLayoutParams(layoutparams);

            menuBottom = (ViewGroup) this.getChild().findViewById(R.id.frame_menu_bottom);
            // In portrait the create frame comes from the inflated menu, while the feedback frame
            // comes from the root layout.
            this.menuCreate = (ViewGroup) this.getChild().findViewById(R.id.frame_menu_create);
            this.menuFeedback = (ViewGroup) this.rootView.findViewById(R.id.frame_menu_feedback);

            // menu Hint
            RelativeLayout hintLayoutContainer = (RelativeLayout) this.rootView.findViewById(R.id.picture_hintLayoutContainer);
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Reads the theme's action bar height. getDimension returns pixels, falling back to 0
            // if the attribute is missing, and recycle is called only after the value has been
            // read.
            TypedArray styledAttributes = mContext.getTheme().obtainStyledAttributes(
                    new int[]{android.R.attr.actionBarSize});

            int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
            styledAttributes.recycle();

            // A top margin equal to the action bar height pushes the hint area below the action
            // bar.
            relativeLayoutParams.setMargins(0, actionBarHeight, 0, 0);
            hintLayoutContainer.setLayoutParams(relativeLayoutParams);

        } else if (orientation == ConstantsUtils.ORIENTATION_LANDSCAPE) {
            // Landscape: the left column is shown with the same menu layout whatever the picture
            // type, and the bottom container is hidden.
            RelativeLayout leftLLView = (RelativeLayout) this.rootView.findViewById(R.id.picture_LeftLLView);

            rootView.findViewById(R.id.picture_bottomLLView).setVisibility(View.GONE);
            rootView.findViewById(R.id.picture_LeftLLView).setVisibility(View.VISIBLE);

            this.setChild(inflater.inflate(R.layout.include_glm_picture_left_menu, null));

            RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            this.getChild().setLayoutParams(layoutparams);

            leftLLView.addView(this.getChild());

            RelativeLayout hintLayoutContainer = (RelativeLayout) this.rootView.findViewById(R.id.picture_hintLayoutContainer);
            RelativeLayout.LayoutParams relParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            TypedArray styledAttributes = mContext.getTheme().obtainStyledAttributes(
                    new int[]{android.R.attr.actionBarSize});

            int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
            styledAttributes.recycle();

            relParam.setMargins(0, actionBarHeight, 0, 0);
            // The hint area also starts to the right of the left menu column.
            relParam.addRule(RelativeLayout.RIGHT_OF, R.id.picture_LeftLLView);
            hintLayoutContainer.setLayoutParams(relParam);

            menuBottom = (ViewGroup) this.getChild().findViewById(R.id.frame_menu_left);
            this.menuFeedback = (ViewGroup) this.rootView.findViewById(R.id.frame_menu_feedback);
            this.menuCreate = (ViewGroup) this.rootView.findViewById(R.id.frame_menu_create);
        } else {
            // Neither orientation constant: the main buttons come from the left frame already in
            // rootView.
            menuBottom = (ViewGroup) this.rootView.findViewById(R.id.frame_menu_left);
            this.menuCreate = (ViewGroup) this.rootView.findViewById(R.id.frame_menu_create);

            this.menuFeedback = (ViewGroup) this.rootView.findViewById(R.id.frame_menu_feedback);
        }

        // Assign the ImageViews
        this.iconSelect = (ImageView) menuBottom.findViewById(R.id.menu_select);
        this.iconSelect.setSelected(true);
        this.iconSelect.setOnClickListener(this);

        this.iconCreate = (ImageView) menuBottom.findViewById(R.id.menu_create);
        this.iconCreate.setSelected(true);
        this.iconCreate.setOnClickListener(this);

        this.iconArrow = (ImageView) this.menuCreate.findViewById(R.id.menu_create_marker);
        this.iconCircle = (ImageView) this.menuCreate.findViewById(R.id.menu_create_circle);
        this.iconRectangle = (ImageView) this.menuCreate.findViewById(R.id.menu_create_rectangle);
        this.iconFreehand = (ImageView) this.menuCreate.findViewById(R.id.menu_highlighter);

        this.iconNote = (ImageView) this.menuFeedback.findViewById(R.id.menu_feedback_note);
        this.iconTodo = (ImageView) this.menuFeedback.findViewById(R.id.menu_feedback_todo);
        this.iconText = (ImageView) this.menuFeedback.findViewById(R.id.menu_text);

        this.iconFeedback = (ImageView) menuBottom.findViewById(R.id.menu_feedback);
        this.iconFeedback.setSelected(true);
        this.iconFeedback.setOnClickListener(this);

        // Emissivity is optional; without it, only the null-checked paths handle the missing
        // button.
        this.iconEmissivity = (ImageView) menuBottom.findViewById(R.id.menu_emissivity);
        if (this.iconEmissivity != null) {
            this.iconEmissivity.setSelected(true);
            this.iconEmissivity.setOnClickListener(this);
        }

        // Registers this class on every direct image child of the containers. This also covers
        // sub-tools that have no field here, such as menu_create_line.
        if (this.menuFeedback != null)
            this.setOnClickListeners(this.menuFeedback);
        if (this.menuCreate != null)
            this.setOnClickListeners(this.menuCreate);
        this.setOnClickListeners(menuBottom);
    }

    /**
     * Hides the left column and the feedback frame; the bottom container used in portrait is not
     * changed.
     */
    public void disableToolBar() {
        rootView.findViewById(R.id.picture_LeftLLView).setVisibility(View.GONE);
        rootView.findViewById(R.id.frame_menu_feedback).setVisibility(View.GONE);
    }

    /**
     * Shows the same two views that disableToolBar hides.
     */
    public void enableToolBar() {
        rootView.findViewById(R.id.picture_LeftLLView).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.frame_menu_feedback).setVisibility(View.VISIBLE);
    }

    /**
     * Returns the menu view inflated last; null until setOrientation runs with portrait or
     * landscape.
     */
    public View getChild() {
        return this.child;
    }

    private void setChild(View child) {
        this.child = child;
    }

    /**
     * Shape to draw for a create id: line, marker and the main create button all give Line, and
     * both rectangle ids give Rect. Feedback, select and emissivity ids give None.
     */
    public WallDrawMode getWallDrawModeForId(int id) {
        switch (id) {
            case R.id.menu_create_line:  return WallDrawMode.Line;

            case R.id.menu_create_marker: return WallDrawMode.Line;

            case R.id.menu_rectangle:    return WallDrawMode.Rect;

            case R.id.menu_create_rectangle: return WallDrawMode.Rect;

            case R.id.menu_create_circle:   return WallDrawMode.Circle;

            case R.id.menu_highlighter:     return WallDrawMode.Highlighter;

            case R.id.menu_angle:           return WallDrawMode.Angle;

            case R.id.menu_create:          return WallDrawMode.Line;

            default:    return WallDrawMode.None;
        }
    }
}
