/*
 * Lets the user pick the subtype of the selected object from a grid, as seen from this view's wall
 * side. onCreate inflates the grid and wires an adapter whose clicks arrive in onItemClick.
 * setSelectedObject highlights the current subtype, and clicks before an object is selected are
 * ignored.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.ObjectSubType;
import com.bosch.ptmt.thermal.model.ObjectModel;
import com.bosch.ptmt.thermal.model.WallSideModel;
import com.bosch.ptmt.thermal.ui.adapter.ObjectSubTypeAdapter;

public class MenuTypeView extends MenuItemView implements AdapterView.OnItemClickListener {

    /**
     * The wall side this grid is drawn for; it is fixed at construction and compared with the
     * object's own side on every click.
     */
    private final WallSideModel wallSideModel;
    private ObjectSubTypeAdapter subtypeAdapter;

    public MenuTypeView(Context context, WallSideModel wallSideModel) {
        super(context, context.getString(R.string.type));
        this.wallSideModel = wallSideModel;
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);

        LayoutInflater.from(getContext()).inflate(R.layout.popover_object_subtype, this);

        subtypeAdapter = new ObjectSubTypeAdapter(getContext());
        subtypeAdapter.setOnItemClickListener(this);

        GridView grid = (GridView) findViewById(R.id.object_subtype_grid);
        grid.setAdapter(subtypeAdapter);

        endEditing();
    }

    @Override
    public void setSelectedObject(ObjectModel selectedObject) {
        super.setSelectedObject(selectedObject);
        // The adapter highlights the subtype as seen from this wall side. selectedObject is
        // dereferenced directly, so it must be non-null.
        ObjectSubType subtype = selectedObject.getObjectSubTypeForWallSide(wallSideModel.getWallSide());
        subtypeAdapter.setObjectModel(selectedObject);
        subtypeAdapter.setSelectedSubtype(subtype);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        ObjectSubType subType = subtypeAdapter.getItem(position);

        if (getSelectedObject() != null && subType != null) {
            // The grid shows the subtypes as seen from this view's wall side. The object keeps its
            // subtype as seen from its own side, from where LeftUp and RightDown, RightUp and
            // LeftDown, WingUp and WingDown swap; the values of each pair add up to the same sum.
            ObjectSubType storedSubType = subType;
            if (getSelectedObject().getWallSide() != wallSideModel.getWallSide() && subType != ObjectSubType.Breakthrough) {
                // Example: clicking LeftUp from the opposite side stores LeftUp + RightDown −
                // LeftUp = RightDown, while Breakthrough is stored exactly as clicked.
                storedSubType = ObjectSubType.fromValue(ObjectSubType.LeftUp.getValue() + ObjectSubType.RightDown.getValue() - subType.getValue());
            }
            getSelectedObject().setObjectSubType(storedSubType);
            // The highlight uses the clicked subtype, not the stored one, matching what
            // setSelectedObject shows for this side.
            subtypeAdapter.setSelectedSubtype(subType);
        }
    }
}
