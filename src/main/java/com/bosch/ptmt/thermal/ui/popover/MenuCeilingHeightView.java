/*
 * A popover panel that edits the suspended space of a wall side, either the top or the bottom
 * value depending on isTop. setSelectedWallSide loads the stored value into the single "suspended"
 * field and either re-runs the measured-values handler or shows the numeric keyboard. onCreate
 * adds the field and, if a wall side is already selected, loads it again before editing starts. On
 * Enter the value is checked against a limit derived from the wall heights and then stored, or
 * rejected with an alert. Objects on the wall are then lifted above the bottom suspended space and
 * the popover closes. The hosting Context must implement AlertMessagesHandler, because the
 * constructor casts it.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.util.AttributeSet;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.measurement.impl.MeasurementManagerImpl;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;

public class MenuCeilingHeightView extends MenuValueView {

    //region Fields
    private MenuCeilingHeightViewDelegate menuCeilingHeightViewDelegate;
    private AlertMessagesHandler alertMessagesHandler;
    private MenuValueField suspended;
    //endregion

    //region Constructors
    public MenuCeilingHeightView(Context context, WallSideModel wall, MenuCeilingHeightViewDelegate delegate) {
        super(context, context.getString(R.string.dimensions));
        this.alertMessagesHandler = (AlertMessagesHandler) context;
        menuCeilingHeightViewDelegate = delegate;
        setSelectedWallSide(wall);
    }
    public MenuCeilingHeightView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }
    //endregion

    //region OnSelected
    @Override
    public void setSelectedWallSide(WallSideModel selectedWallSide) {
        super.setSelectedWallSide(selectedWallSide);
        setMeasurementPopOverResult(MeasureMode.Line.getValue());
        // suspended stays null until onCreate has added the field, so a wall side set before that
        // skips the field update and only sets the popover mode and measurement filter.
        if (suspended != null) {
            double topSuspendedSpace = selectedWallSide.getTopSuspendedSpace();
            double bottomSuspendedSpace = selectedWallSide.getBottomSuspendedSpace();
            // Both the default and the shown value come from the stored top or bottom space,
            // whichever isTop selects.
            if(isTop()) {
                suspended.setDefaultValueInMM(getSelectedWallSide().getTopSuspendedSpace());
                suspended.setValueInMM(topSuspendedSpace);
            } else {
                suspended.setDefaultValueInMM(getSelectedWallSide().getBottomSuspendedSpace());
                suspended.setValueInMM(bottomSuspendedSpace);
            }
            suspended.setTextSizeForWall();
            // Re-runs the measured-button handler when the measured-values list is visible,
            // otherwise brings up the numeric keyboard.
            if (measured_values_layout.getVisibility() == VISIBLE) {
                onMeasuredButtonClicked();
            } else {
                numericKeyboard.setVisibility(VISIBLE);
            }
            suspended.setEnabled(true);
            suspended.setEditing(true, false);
        }
        filterWallDistanceMeasurement();
    }
    //endregion

    //region Create
    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);

        this.suspended = addValueField(context.getString(R.string.suspended), "suspended");
        this.suspended.setDefaultValueInMM(0);

          if (getSelectedWallSide() != null) {
               setSelectedWallSide(getSelectedWallSide());
          }

        startEditing(1);
    }
    //endregion

    //region onEndEditing & onStartEditing
    @Override
    protected void onEndEditing() {
        // Drops any typed digits, then tells the delegate, if one was given, to refresh the action
        // bar and landscape popup with hide set to false.
        numericKeyboard.clear();
        if (menuCeilingHeightViewDelegate != null) {
            menuCeilingHeightViewDelegate.updateActionBar(false);
            menuCeilingHeightViewDelegate.updatePopupOnLandscapeMode(false);
        }
    }
    //endregion

    //region KeyboardInputDelegate
    @Override
    public void onActionClear(MenuValueField sender, DistanceMeasurement measurement) {
        super.onActionClear(sender, measurement);
    }

    @Override
    public void onActionEnter(MenuValueField sender, DistanceMeasurement measurement) {
        super.onActionEnter(sender, measurement);

        setValueOfField(sender, measurement);

        // Hide when editing finished.
        hidePopup();
        if (menuCeilingHeightViewDelegate != null) {
            menuCeilingHeightViewDelegate.updateActionBar(false);
            menuCeilingHeightViewDelegate.updatePopupOnLandscapeMode(false);
        }
    }

    @Override
    protected void showInputContainer(boolean relative) {
        inputContainer.setVisibility(VISIBLE);
        img_measured_values.setVisibility(VISIBLE);
    }
    //endregion

    //region Public Methods
    public void setPlan(boolean isPlan) {
    }
    //endregion

    //region Private Methods
    private void setValueOfField(MenuValueField sender, DistanceMeasurement measurement) {
        // Computes the limit the entered value is compared against. For the top space it is the
        // absolute bottom suspended space. For the bottom space it is the smaller of the left and
        // right wall height minus top suspension. A zero per-end height (getMeasureHeight1 or 2)
        // falls back to the side's measured height.
        double topMaxValue = 0;

        if (isTop) {
            topMaxValue = Math.abs(getSelectedWallSide().getBottomSuspendedSpace());
        }

        else {
            double measuredHeightBottomLeft = 0;
            double measuredHeightBottomRight = 0;
            if ((getSelectedWallSide().getWall().getMeasureHeight1()) == 0) {
                measuredHeightBottomLeft = getSelectedWallSide().getMeasureHeight();
            } else {
                measuredHeightBottomLeft = getSelectedWallSide().getWall().getMeasureHeight1();
            }

            if (getSelectedWallSide().getWall().getMeasureHeight2() == 0) {
                measuredHeightBottomRight = getSelectedWallSide().getMeasureHeight();
            } else {
                measuredHeightBottomRight = getSelectedWallSide().getWall().getMeasureHeight2();
            }
            // Example: left height 2500 with top1 300 gives 2200. Right height unset falls back to
            // 2400, and with top2 -150 gives 2400 - 150 = 2250. The minimum, 2200, becomes the
            // limit.
            double toptopMaxValueLeft = Math.abs(measuredHeightBottomLeft - getSelectedWallSide().getWall().getSuspendedHeightTop1());
            double toptopMaxValueRight = measuredHeightBottomRight - Math.abs(getSelectedWallSide().getWall().getSuspendedHeightTop2());

            topMaxValue = Math.min(toptopMaxValueLeft, toptopMaxValueRight);
        }

        // The stored value, the slope filtering and the object moves below form one undo step.
        getSelectedWallSide().getWall().getUndoManager().beginUndoGrouping();
        // Rejects a top value that reaches the side's measured height minus the bottom space, or a
        // bottom value that reaches the limit. For example, with height 2500 and bottom space 400,
        // a top of 2100 or more shows the alert and nothing is stored.
        if (isTop && sender.getValueInMM() >= getSelectedWallSide().getMeasureHeight() - topMaxValue ||
                !isTop && sender.getValueInMM() >= topMaxValue) { // error.
            alertMessagesHandler.showHideAlertForSuspendedHeight();
        } else {
            if(isTop()){
                getSelectedWallSide().setTopSuspendedMeasureHeight(sender.getValueInMM(), measurement);
            }
            else {
                getSelectedWallSide().setBottomSuspendedMeasureHeight(sender.getValueInMM(), measurement);
                // Filter toothings when they exceed the new maximum.
                getSelectedWallSide().getSlopeModel().validateSlopePointsWithUndo();
            }

        }
        // Runs even after a rejected value. Every object is lifted so its centre sits at least
        // half its height above the bottom suspended space, doors are always placed exactly there,
        // and energy objects count as 120 tall. For example, with bottom space 300, a 1200-tall
        // window at y 800 moves to y 900.
        for (ObjectModel object : getSelectedWallSide().getWall().getAllObjects()) {
            float objectHeight = (float) ((object.getObjectType() != ObjectType.Energy)? object.getSize().getHeight() : 120);
            if (object.getPosition().y < getSelectedWallSide().getBottomSuspendedSpace() + objectHeight/2 ||
                    object.getObjectType() == ObjectType.Door) {
                object.setPosition(CGPoint.Make(object.getPosition().x, getSelectedWallSide().getBottomSuspendedSpace() + objectHeight/2));
            }
        }
        getSelectedWallSide().getWall().getUndoManager().endUndoGrouping();
    }
    //endregion

    //region MeasurementDelegate
    @Override
    public void onMeasurementsChanged(MeasurementManagerImpl manager) {
        updateMeasurementListWall();
    }
    //endregion

    //region Alert Messages Interface
    public interface AlertMessagesHandler {
        void showHideAlertForSuspendedHeight();
        boolean checkForObjectsSizeWithRespectWall(WallSideModel wallSideModelToChange, ObjectModel objectToChange, double valueToSet, boolean changeHeight, boolean forWallResize, boolean isValueClark);
    }
    //endregion

    //region MenuCeilingHeightViewDelegate
    public interface MenuCeilingHeightViewDelegate {
        void updatePopupOnLandscapeMode(boolean hide);
        void updateActionBar(boolean hide);
    }
    //endregion
}
