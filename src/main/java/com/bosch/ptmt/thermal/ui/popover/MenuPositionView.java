/*
 * Shows and edits the distances from a selected wall object to the left, right, top and bottom
 * edges of a wall side, in millimetres, and stores them through the WallSideModel given at
 * construction. onCreate builds the four fields. setSelectedObject fills each field with its
 * stored measurement and a default taken from the object's rectangle. onActionEnter writes an
 * edited value back through setValueOfField and refreshes that field's default. Top and bottom
 * values shown to the user leave out the wall's top and bottom suspended space, which is added
 * back before storing.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.graphics.RectF;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.ObjectType;
import com.bosch.ptmt.thermal.model.CGPoint;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;

/**
 * popover menu position view
 */
public class MenuPositionView extends MenuValueView {


    /**
     * Assigned only in onCreate; setSelectedObject and setValueOfField dereference them and
     * compare against them by identity, so onCreate must have run first.
     */
    private MenuValueField leftField;
    private MenuValueField rightField;
    private MenuValueField topField;
    private MenuValueField bottomField;

    private final WallSideModel wallSideModel;

    public MenuPositionView(Context context, WallSideModel wallSideModel) {
        super(context, context.getString(R.string.position));
        this.wallSideModel = wallSideModel;
    }


    @Override
    public void onActionClear(MenuValueField valueField, DistanceMeasurement distanceMeasurement) {
        super.onActionClear(valueField, distanceMeasurement);

    }

    @Override
    public void onActionEnter(MenuValueField valueField, DistanceMeasurement distanceMeasurement) {
        super.onActionEnter(valueField, distanceMeasurement);
        setValueOfField(valueField, distanceMeasurement);
    }

    @Override
    protected void onStartEditing(int index) {
        super.onStartEditing(index);
        filterWallDistanceMeasurement();
    }

    @Override
    public void setSelectedObject(ObjectModel objectModel) {
        super.setSelectedObject(objectModel);

        // Energy objects are treated as a point: the rectangle has zero width and height at the
        // object's position, so the geometric defaults below become point-to-edge distances.
        final RectF rect;
        if (objectModel.getObjectType() == ObjectType.Energy) {
            final CGPoint cgPoint = wallSideModel.positionFromObject(objectModel);
            rect = new RectF(cgPoint.x, cgPoint.y, cgPoint.x, cgPoint.y);
        }else{
            rect = wallSideModel.rectFromObject(objectModel);
        }

        double wallHeight = wallSideModel.getMeasureHeight();
        double wallWidth = wallSideModel.getWallSideLength();

        // Stored top and bottom measurements include the suspended space, so it is subtracted for
        // display; a result of zero or less counts as no stored value, and the default then falls
        // back to the rectangle.
        double measureTop = wallSideModel.getMeasureTopFromObject(objectModel)-wallSideModel.getTopSuspendedSpace();
        double measureBottom = wallSideModel.getMeasureBottomFromObject(objectModel)-wallSideModel.getBottomSuspendedSpace();
        double measureLeft = wallSideModel.getMeasureLeftFromObject(objectModel);
        double measureRight = wallSideModel.getMeasureRightFromObject(objectModel);


        topField.setDefaultValueInMM(measureTop > 0 ? measureTop : rect.top - wallSideModel.getTopSuspendedSpace());
        topField.setValueInMM(measureTop);

        // The bottom default is the gap under the rectangle, e.g. wall height 2500, rect top 1000,
        // height 1200 and bottom suspended space 100 give 2500 - 1000 - 1200 - 100 = 200.
        bottomField.setDefaultValueInMM(measureBottom > 0 ? measureBottom : wallHeight - rect.top - rect.height()-wallSideModel.getBottomSuspendedSpace());
        bottomField.setValueInMM(measureBottom);
        // Doors cannot have their bottom distance edited; setValueOfField also ignores the bottom
        // field for doors.
        bottomField.setEnabled(objectModel.getObjectType() != ObjectType.Door);

        leftField.setDefaultValueInMM(measureLeft > 0 ? measureLeft : rect.left);
        leftField.setValueInMM(measureLeft);

        // The right default is the space past the rectangle, e.g. wall width 4000, rect left 500
        // and width 900 give 4000 - 500 - 900 = 2600.
        rightField.setDefaultValueInMM(measureRight > 0 ? measureRight : wallWidth - rect.left - rect.width());
        rightField.setValueInMM(measureRight);

    }

    /**
     * Stores the entered value for the edited field in the wall side model. If the object then
     * holds a positive measurement, that value becomes the field's default. Bottom edits on doors
     * are skipped entirely.
     */
    private void setValueOfField(MenuValueField valueField, DistanceMeasurement distanceMeasurement) {
        if (valueField != bottomField || getSelectedObject().getObjectType() != ObjectType.Door) {
            if(valueField == leftField) {
                wallSideModel.setMeasureLeft((float) valueField.getValueInMM(), getSelectedObject(), distanceMeasurement);

                // An object keeps separate left and right measurements per wall side: index 1 when
                // the side shown is the object's own side, index 2 otherwise.
                if (wallSideModel.getWallSide() == getSelectedObject().getWallSide()) {
                    if (getSelectedObject().getMeasureLeft1() > 0) {
                        leftField.setDefaultValueInMM(getSelectedObject().getMeasureLeft1());
                    }
                } else {
                    if (getSelectedObject().getMeasureLeft2() > 0) {
                        leftField.setDefaultValueInMM(getSelectedObject().getMeasureLeft2());
                    }
                }
            }else  if(valueField == rightField) {
                wallSideModel.setMeasureRight((float) valueField.getValueInMM(), getSelectedObject(), distanceMeasurement);

                if (wallSideModel.getWallSide() == getSelectedObject().getWallSide()) {
                    if (getSelectedObject().getMeasureRight1() > 0) {
                        rightField.setDefaultValueInMM(getSelectedObject().getMeasureRight1());
                    }
                } else {
                    if (getSelectedObject().getMeasureRight2() > 0) {
                        rightField.setDefaultValueInMM(getSelectedObject().getMeasureRight2());
                    }
                }
            }else  if(valueField == topField) {

                // The field shows the value without suspended space, so the space is added before
                // storing and subtracted again for the default, e.g. entering 300 with 50
                // suspended stores 350 and shows 300.
                wallSideModel.setMeasureTop((float) valueField.getValueInMM() +(float) wallSideModel.getTopSuspendedSpace(), getSelectedObject(), distanceMeasurement);

                if (getSelectedObject().getMeasureTop() > 0) {
                    topField.setDefaultValueInMM(getSelectedObject().getMeasureTop() - wallSideModel.getTopSuspendedSpace());
                }

            }else  if(valueField == bottomField) {
                wallSideModel.setMeasureBottom((float) valueField.getValueInMM() +(float) wallSideModel.getBottomSuspendedSpace(), getSelectedObject(), distanceMeasurement);


                if (getSelectedObject().getMeasureBottom() > 0) {
                    bottomField.setDefaultValueInMM(getSelectedObject().getMeasureBottom() - wallSideModel.getBottomSuspendedSpace());
                }

            }

        }

    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);

        leftField = addValueField(context.getString(R.string.left), "left");

        rightField = addValueField(context.getString(R.string.right), "right");

        topField = addValueField(context.getString(R.string.top), "top");

        bottomField = addValueField(context.getString(R.string.bottom), "bottom");

        leftField.setWallPosition(true);
        rightField.setWallPosition(true);
        topField.setWallPosition(true);
        bottomField.setWallPosition(true);


    }
}
