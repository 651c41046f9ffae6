/*
 * A popover panel with width and height fields for the selected wall object. setSelectedObject
 * fills both fields from the object's measured size, falls back to its drawn size as the default,
 * and disables them for energy objects. onStartEditing limits the measurement list to wall
 * distances. On Enter, the hosting Context, which must implement AlertMessageWarningHandler,
 * checks the new size against the wall side given at construction. A false result stores the value
 * as the object's measured size; otherwise the field reverts.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.util.AttributeSet;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.MeasureMode;
import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.measurement.impl.MeasurementManagerImpl;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;

public class MenuDimensionView extends MenuValueView {

    //region Fields
    private MenuValueField widthField;
    private MenuValueField heightField;
    private AlertMessageWarningHandler alertMessageWarningHandler;
    private WallSideModel wallSideModel;
    //endregion


    //region Constructors
    public MenuDimensionView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public MenuDimensionView(Context context, WallSideModel wallSideModel) {
        super(context, context.getString(R.string.dimensions));
        this.alertMessageWarningHandler = (AlertMessageWarningHandler) context;
        // wallSideModel and the handler are set only by this constructor; the AttributeSet
        // constructor leaves both null.
        this.wallSideModel = wallSideModel;
    }
    //endregion

    //region OnSelected
    @Override
    public void setSelectedObject(ObjectModel object) {
        super.setSelectedObject(object);

        setMeasurementPopOverResult(MeasureMode.Line.getValue());

        // Energy objects keep their dimensions: their fields are disabled here and setValueOfField
        // returns early for them.
        boolean enabled = object.getObjectType() != ObjectType.Energy;
        widthField.setEnabled(enabled);
        heightField.setEnabled(enabled);
        widthField.setValueInMM(object.getMeasureWidth());
        // A measured width of 0 or less counts as unset, so the default falls back to getWidth.
        // For example, measured 0 and width 900 give a default of 900.
        widthField.setDefaultValueInMM(object.getMeasureWidth() > 0 ? object.getMeasureWidth() : object.getWidth());
        heightField.setValueInMM(object.getMeasureHeight());
        heightField.setDefaultValueInMM(object.getMeasureHeight() > 0 ? object.getMeasureHeight() : object.getHeight());
    }
    //endregion

    //region Create
    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);

        this.widthField = addValueField(context.getString(R.string.width), "width");
        this.heightField = addValueField(context.getString(R.string.height), "height");
    }
    //endregion

    //region MeasurementDelegate
    @Override
    public void onMeasurementsChanged(MeasurementManagerImpl manager) {
        updateMeasurementListWall();
    }
    //endregion

    //region Editing
    @Override
    protected void onStartEditing(int state) {
        super.onStartEditing(state);
        filterWallDistanceMeasurement();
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
    }
    //endregion

    //region Private Methods
    private void setValueOfField(MenuValueField sender, DistanceMeasurement measurement) {
        if (getSelectedObject().getObjectType() == ObjectType.Energy)
            return;
        if (sender == heightField) {
            // A true result rejects the value and the field shows the current measured height
            // again. A false result stores the typed height together with the measurement that
            // produced it.
            if (!(alertMessageWarningHandler.checkForObjectsSizeWithRespectWall(wallSideModel, getSelectedObject(), sender.getValueInMM(),
                    true, false, true)))  // error.
                getSelectedObject().setMeasureHeight((float) sender.getValueInMM(), measurement);
            else
                sender.setValueInMM(getSelectedObject().getMeasureHeight()); // alert.
            // Refreshed after either branch, so the default reflects the stored measured height,
            // or the drawn height when no positive measured height exists.
            sender.setDefaultValueInMM(getSelectedObject().getMeasureHeight() > 0 ? getSelectedObject().getMeasureHeight() : getSelectedObject().getHeight());
        } else if (sender == widthField) {
            // Same check for the width, with changeHeight false; both calls pass forWallResize
            // false and the last flag true.
            if (!(alertMessageWarningHandler.checkForObjectsSizeWithRespectWall(wallSideModel, getSelectedObject(), sender.getValueInMM(), false,
                    false, true)))  // error.
                getSelectedObject().setMeasureWidth((float) sender.getValueInMM(), measurement);
            else
                sender.setValueInMM(getSelectedObject().getMeasureWidth()); // alert.
            sender.setDefaultValueInMM(getSelectedObject().getMeasureWidth() > 0 ? getSelectedObject().getMeasureWidth() : getSelectedObject().getWidth());
        }
    }

    //endregion

    //region AlertMessageWarningHandler
    public interface AlertMessageWarningHandler {
        boolean checkForObjectsSizeWithRespectWall(WallSideModel wallSideModelToChange, ObjectModel objectToChange, double valueToSet,
                                                   boolean changeHeight, boolean forWallResize, boolean isValueClark);
        boolean checkForObjectSizeWithValues(double width, double height);

        void showWallHeightWarning();
    }
    //endregion
}
