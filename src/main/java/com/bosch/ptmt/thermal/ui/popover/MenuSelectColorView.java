/*
 * Colour grid popover for a selected wall, filled from WallModel.wallColors through a ColorAdapter
 * that reports grid clicks back to this view. Selecting a wall writes a colour through
 * setSelectedColor and scrolls the grid to the adapter's selected entry. onCreate inflates the
 * shared popover_menu_color layout, binds the grid and delete views, and calls endEditing once
 * they are bound.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.ui.adapter.ColorAdapter;
import com.bosch.ptmt.thermal.ui.interfaces.PictureObjectListener;

public class MenuSelectColorView extends MenuValueView implements AdapterView.OnItemClickListener {

    private GridView colorGrid;
    private ColorAdapter colorAdapter;
    PictureObjectListener pictureObjectListener;
    private ImageView deleteImg;
    private TextView deleteLabel;

    public MenuSelectColorView(Context context) {
        super(context, context.getString(R.string.colors));
    }

    public MenuSelectColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuSelectColorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        LayoutInflater.from(getContext()).inflate(R.layout.popover_menu_color, this);

        colorAdapter = new ColorAdapter(getContext(), WallModel.wallColors);
        colorAdapter.setOnItemClickListener(this);
        colorGrid = (GridView)findViewById(R.id.wall_color);
        colorGrid.setAdapter(colorAdapter);
        deleteImg = (ImageView)findViewById(R.id.shapeDeleteIcon);
        deleteLabel=(TextView)findViewById(R.id.shapeDeleteText);
        endEditing();

    }

    @Override
    public void setSelectedWall(WallModel selectedWall) {
        super.setSelectedWall(selectedWall);

        if(selectedWall != null)
        {
            setSelectedColor(selectedWall.getWallColor());

            // The colour is read back from the adapter after setSelectedColor, so the grid
            // highlights what was stored and not the wall's earlier colour. The first matching
            // entry wins; with no match the grid selection stays as it was.
            int selectedColor = colorAdapter.getSelectedColor();
            for (int i = 0; i < colorAdapter.getCount(); i++) {
                if (colorAdapter.getItem(i).intValue() == selectedColor) {
                    colorGrid.setSelection(i);
                    break;
                }
            }
        }

    }

    public int getSelectedColor() {
        return colorAdapter.getSelectedColor();
    }

    // The wall colour is always reset to grey, whatever colour is passed in.
    private void setSelectedColor(int colorId) {

        // The wall is only updated when one is selected, but the adapter's selected colour is set
        // in any case.
        if(getSelectedWall() != null)
            getSelectedWall().setWallColor(getContext().getResources().getColor(R.color.bosch_grey));

        colorAdapter.setSelectedColor(getContext().getResources().getColor(R.color.bosch_grey));

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        colorAdapter.getItem(position).intValue();

        // A grid click goes through the same setSelectedColor path as selecting a wall.
        setSelectedColor(getContext().getResources().getColor(R.color.bosch_grey));
    }

}
