/*
 * Provides a popover for typing either a wall length or a wall height for the selected wall side;
 * the inherited isTop flag chooses which. Selecting a wall side loads its current value, range and
 * keyboard state into the single value field. On Enter, the value is checked against suspended
 * spaces, slope extents and the objects on the wall before being applied. Every change goes into
 * one undo group, after which the wall's previous positions are recalculated. The popup is then
 * hidden, and an optional delegate is told to refresh the action bar and the landscape popup,
 * which it also is when editing ends.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.measurement.impl.MeasurementManagerImpl;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;

public class MenuWallHeightView extends MenuValueView
{
    private AlertMessagesHandler alertMessagesHandler;
    private MenuValueField valueField;
    private MenuWallHeightViewDelegate menuWallHeightViewDelegate;

    public interface AlertMessagesHandler
    {
        boolean checkForObjectsSizeWithRespectWall(WallSideModel wsModel, ObjectModel objModel, double newSize, boolean isTG, boolean isRemoveFromFP, boolean checkWallSizing);
        void showHideAlertMsg(double value, DistanceMeasurement distanceMeasurement);
        void showHideAlertMsgForHeight();
        void showHideAlertMsgForLength();
        void showWallHeightWarning();
    }

    public interface MenuWallHeightViewDelegate
    {
        /*
         * update the action bar icons
         */
        void updateActionBar(boolean calledFromOnEndEditing);

        /*
         * update the popup for landscape mode
         */
        void updatePopupOnLandscapeMode(boolean flag);
    }

    public MenuWallHeightView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MenuWallHeightView( Context context, WallSideModel wSModel, MenuWallHeightViewDelegate menuWallHeightViewDelegate)
    {
        super(context, context.getString(R.string.measurement));

        // The hosting context must implement AlertMessagesHandler, or this cast throws
        // ClassCastException.
        this.alertMessagesHandler = (AlertMessagesHandler)context;
        this.menuWallHeightViewDelegate = menuWallHeightViewDelegate;
        setSelectedWallSide(wSModel);
    }

    /**
     * Returns the shortest wall length the slopes allow, taking whichever is larger: the current
     * slope extents or the original ones. For each side it uses the largest x of the bottom,
     * center and top points, padded by 100. Example: current left 300 and right 500 give 400 + 600
     * = 1000, original left 200 and right 400 give 300 + 500 = 800, so the result is 1000.
     */
    private double calculateLeastValue()
    {
        float maxCurrentSlopeLeft = Math.max(Math.max(getSelectedWallSide().getSlopeModel().actualCurrentLeftBottomPosition().x, getSelectedWallSide().getSlopeModel().actualCurrentLeftCenterPosition().x), getSelectedWallSide().getSlopeModel().actualCurrentLeftTopPosition().x) + 100f;
        float maxCurrentSlopeRight = Math.max(Math.max(getSelectedWallSide().getSlopeModel().getRightBottomPoint().x(), getSelectedWallSide().getSlopeModel().getRightCenterPoint().x()), getSelectedWallSide().getSlopeModel().getRightTopPoint().x()) + 100;

        float maxCurrentSlopeLeftDefault;

        float maxCurrentSlopeRightDefault;

        // The original points are read from the first or the second set, depending on which side
        // of the wall is selected.
        if(getSelectedWallSide().getWallSide()==WallSideSelection.First)
        {
            maxCurrentSlopeLeftDefault = Math.max(Math.max(getSelectedWallSide().getSlopeModel().getOriginalLeftBottomPoint().getReferencePositionToEdge().x, getSelectedWallSide().getSlopeModel().getOriginalLeftCenterPoint().getReferencePositionToEdge().x), getSelectedWallSide().getSlopeModel().getOriginalLeftTopPoint().getReferencePositionToEdge().x) + 100f;

            maxCurrentSlopeRightDefault = Math.max(Math.max(getSelectedWallSide().getSlopeModel().getOriginalRightBottomPoint().getReferencePositionToEdge().x, getSelectedWallSide().getSlopeModel().getOriginalRightCenterPoint().getReferencePositionToEdge().x), getSelectedWallSide().getSlopeModel().getOriginalRightTopPoint().getReferencePositionToEdge().x);

        }
        else
        {
            maxCurrentSlopeLeftDefault = Math.max(Math.max(getSelectedWallSide().getSlopeModel().getOriginalLeftBottomPointSecond().getReferencePositionToEdge().x, getSelectedWallSide().getSlopeModel().getOriginalLeftCenterPointSecond().getReferencePositionToEdge().x), getSelectedWallSide().getSlopeModel().getOriginalLeftTopPointSecond().getReferencePositionToEdge().x) + 100f;

             maxCurrentSlopeRightDefault = Math.max(Math.max(getSelectedWallSide().getSlopeModel().getOriginalRightBottomPointSecond().getReferencePositionToEdge().x, getSelectedWallSide().getSlopeModel().getOriginalRightCenterPointSecond().getReferencePositionToEdge().x), getSelectedWallSide().getSlopeModel().getOriginalRightTopPointSecond().getReferencePositionToEdge().x);

        }


        float leastHorizontalValue = Math.max(maxCurrentSlopeLeft+maxCurrentSlopeRight,maxCurrentSlopeLeftDefault+(maxCurrentSlopeRightDefault+100f));

        return leastHorizontalValue;
    }

    @Override
    public void onActionEnter(MenuValueField valueField, DistanceMeasurement distanceMeasurement)
    {
        super.onActionEnter(valueField, distanceMeasurement);

        // Begun on every path, as each one ends the group after calculatePreviousPositions below.
        getSelectedWallSide().getUndoManager().beginUndoGrouping();
        // The checks run in order and the first match wins. A zero value is kept without applying
        // anything, but the undo group is still closed below.
        if(valueField.getValueInMM() == 0)
        {
            valueField.setValueInMM(0);
        }else if(valueField.getValueInMM() <= (getSelectedWallSide().getTopSuspendedSpace()+getSelectedWallSide().getBottomSuspendedSpace()) && !isTop)
        {
            this.alertMessagesHandler.showHideAlertMsgForHeight();
        }else if(valueField.getValueInMM() < calculateLeastValue() && isTop)
        {
            this.alertMessagesHandler.showHideAlertMsgForLength();
        }else
        {
            // The handler returns true when objects on the wall would no longer fit at the new
            // size. In that case nothing is applied and the field is reset.
            boolean isOverHeightReached = this.alertMessagesHandler.checkForObjectsSizeWithRespectWall(getSelectedWallSide(),
                    null, valueField.getValueInMM(), true, true,true);

            if (!isOverHeightReached) {

                // A length is written to the wall, the wall side, and both the current and the
                // reference slope length, which keeps them equal.
                if (isTop)
                {
                    getSelectedWallSide().getWall().changeWallLength(valueField.getValueInMM(),distanceMeasurement);
                    getSelectedWallSide().setWallSideLength(valueField.getValueInMM(),distanceMeasurement);
                    getSelectedWallSide().getSlopeModel().setWallLength((float) valueField.getValueInMM());
                    getSelectedWallSide().getSlopeModel().setReferenceWallLength((float) valueField.getValueInMM());
                } else
                    changeWallHeight(valueField.getValueInMM(), distanceMeasurement);
            }else {
                valueField.setValueInMM(getSelectedWallSide().getWall().getWallLength());
            }
        }
        hidePopup();

        getSelectedWallSide().getWall().calculatePreviousPositions(getSelectedWallSide().getMeasureHeight(),true);
        getSelectedWallSide().getUndoManager().endUndoGrouping();

        if(null != menuWallHeightViewDelegate)
        {
            menuWallHeightViewDelegate.updateActionBar(false);
            menuWallHeightViewDelegate.updatePopupOnLandscapeMode(false);
        }
    }

    /**
     * The value 2450 matches the field default set in onCreate. For a wall side at that height,
     * both sides are set together. Otherwise the value is applied only when it equals one of the
     * wall's existing heights or its length, and any other value goes to the handler's alert.
     */
    private void changeWallHeight(double valueInMM, DistanceMeasurement distanceMeasurement)
    {
        boolean isEqualOldModelHeight = false;

        if(getSelectedWallSide().getMeasureHeight() != 2450)
        {
            //For normal heights
            if(valueInMM == getSelectedWallSide().getWall().getMeasureHeight1() )
            {
                isEqualOldModelHeight = true;
            }else if (valueInMM == getSelectedWallSide().getWall().getMeasureHeight2())
            {
                isEqualOldModelHeight = true;
            }
            else if (valueInMM == getSelectedWallSide().getWall().getWallLength())
            {
                isEqualOldModelHeight = true;
            }


            if (isEqualOldModelHeight)
            {
                // This copies the first side's height onto the second side, or the second's onto
                // the first. A value equal only to the wall length, or to the selected side's own
                // height, changes nothing.
                if(valueInMM == getSelectedWallSide().getWall().getMeasureHeight1() &&
                        getSelectedWallSide().getWallSide() == WallSideSelection.Second)
                {
                    getSelectedWallSide().getWall().setMeasureHeight2(valueInMM, distanceMeasurement);

                }else if (valueInMM == getSelectedWallSide().getWall().getMeasureHeight2() && getSelectedWallSide().getWallSide() == WallSideSelection.First)
                {
                    getSelectedWallSide().getWall().setMeasureHeight1(valueInMM, distanceMeasurement);
                }
            }else
            {
                alertMessagesHandler.showHideAlertMsg(valueInMM, distanceMeasurement);
            }
        }else
            changeWallHeightForBothSides(valueInMM, distanceMeasurement);
    }


    /**
     * Min and max range check and correct the value
     */
    private void changeWallHeightForBothSides(double valueInMM, DistanceMeasurement distanceMeasurement)
    {
        // The value is clamped to 0 to 6000, the same maximum that setSelectedWallSide gives the
        // field for heights. For example, 7000 is stored as 6000.
        if (valueInMM < 0)
            valueInMM = 0;

        if (valueInMM > 6000)
            valueInMM = 6000;

        // This nested group makes both side heights undo as one step.
        getSelectedWallSide().getUndoManager().beginUndoGrouping();
        getSelectedWallSide().getWall().setMeasureHeight1(valueInMM, distanceMeasurement);
        getSelectedWallSide().getWall().setMeasureHeight2(valueInMM, distanceMeasurement);
        getSelectedWallSide().getUndoManager().endUndoGrouping();
    }
    @Override
    public void onActionClear(MenuValueField valueField, DistanceMeasurement distanceMeasurement) {
        super.onActionClear(valueField, distanceMeasurement);
    }

    @Override
    public void onMeasurementsChanged(MeasurementManagerImpl manager)
    {
        updateMeasurementListWall();
    }

    /**
     * Override to update the valueField's value accordingly
     */
    @Override
    public void setSelectedWallSide(WallSideModel wallSide)
    {
        super.setSelectedWallSide(wallSide);

        //--Restore the mode again to measurement
        setMeasurementPopOverResult(MeasureMode.Line.getValue());

        // The field is null until onCreate adds it, so earlier calls go straight to the filtering.
        if (valueField != null)
        {
            if(wallSide != null)
            {
                double currVal = isTop ?wallSide.getMeasureLength() : wallSide.getMeasureHeight();
                if(isTop){
                    // A length may be up to 50000, a height up to 6000.
                    valueField.setMaxValueInMM(50000);
                }else{
                    valueField.setMaxValueInMM(6000);
                }
                // A height equal to the field default, 2450, is shown as 0.
                if( currVal == valueField.getDefaultValueInMM() && !isTop)
                {
                    //show 0 instead of the default height
                    currVal = 0;
                }
                valueField.setValueInMM(currVal);
            }

            valueField.setEnabled( true );

            valueField.setTextSizeForWall();

            // If the list of measured values is showing, it is toggled off through its button
            // handler; otherwise the numeric keyboard is made visible.
            if( measured_values_layout.getVisibility() == View.VISIBLE )
            {
                // hides measured values
                onMeasuredButtonClicked();
            }else
            {
                // shows numeric keyboard
                numericKeyboard.setVisibility(View.VISIBLE);
            }
            valueField.setEditing( true, false );
        }

        filterWallDistanceMeasurement();
    }

    @Override
    protected void onCreate(Context context)
    {
        super.onCreate(context);

        // The default has to be set before the selected side is reapplied, because
        // setSelectedWallSide compares the current value with it.
        valueField = addValueField(context.getString(R.string.value), "value");
        valueField.setDefaultValueInMM(2450);



        // Reapplying the selection here fills the field that has just been created.
        if (getSelectedWallSide() != null)
        {
            setSelectedWallSide(getSelectedWallSide());
        }
        startEditing(1);
    }

    @Override
    protected void onStartEditing(int index)
    {
        super.onStartEditing(index);
    }

    @Override
    protected void onEndEditing()
    {
        numericKeyboard.clear();
        if(null != menuWallHeightViewDelegate)
        {
            menuWallHeightViewDelegate.updateActionBar(false);
            menuWallHeightViewDelegate.updatePopupOnLandscapeMode(false);
        }
    }

    @Override
    protected void showInputContainer(boolean animated) {
        inputContainer.setVisibility(View.VISIBLE);
        img_measured_values.setVisibility(View.VISIBLE);
    }
}
