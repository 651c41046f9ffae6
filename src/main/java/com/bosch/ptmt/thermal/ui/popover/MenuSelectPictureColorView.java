/*
 * Colour popover for drawn picture annotations: lines, rectangles or circles, angles and freehand
 * highlighters. Each setSelected override records the object in the MenuItemView base, writes the
 * object's colour into the object and the adapter through setSelectedColor, scrolls the grid to it
 * and labels the current shape. A grid click recolours the selected object and notifies the
 * optional MenuPictureColorDelegate. The delete icon and the delete label both forward to the
 * PictureObjectListener, which is the Context passed to onCreate.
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
import com.bosch.ptmt.thermal.model.HighlighterModel;
import com.bosch.ptmt.thermal.model.WallDrawAngleModel;
import com.bosch.ptmt.thermal.model.WallLineModel;
import com.bosch.ptmt.thermal.model.WallRectModel;
import com.bosch.ptmt.thermal.ui.adapter.ColorAdapter;
import com.bosch.ptmt.thermal.ui.interfaces.PictureObjectListener;

public class MenuSelectPictureColorView extends MenuItemView implements AdapterView.OnItemClickListener {

    /**
     * Lets the host react when the user picks a colour from the grid; it is not called when a
     * colour is set by selecting an object.
     */
    public interface MenuPictureColorDelegate {
        void onColorChanged(int color);
    }

    private MenuPictureColorDelegate delegate;
    private GridView colorGrid;
    private ColorAdapter colorAdapter;
    private TextView currentShape;
    PictureObjectListener pictureObjectListener;
    private ImageView deleteImg;
    private TextView deleteLabel;

    public MenuSelectPictureColorView(Context context, MenuPictureColorDelegate delegate) {
        super(context, context.getString(R.string.colors));

        this.delegate = delegate;
    }

    /**
     * Leaves delegate null, so picked colours are applied to the object but not reported until
     * setDelegate is called.
     */
    public MenuSelectPictureColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuSelectPictureColorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        LayoutInflater.from(getContext()).inflate(R.layout.popover_menu_color,this);

        colorAdapter = new ColorAdapter(getContext(), WallLineModel.wallColors);
        colorAdapter.setOnItemClickListener(this);
        // The hosting Context must implement PictureObjectListener, or this cast throws
        // ClassCastException.
        pictureObjectListener = (PictureObjectListener)context;
        colorGrid = (GridView)findViewById(R.id.wall_color);
        currentShape =(TextView) findViewById(R.id.currentSelectedShape);
        deleteImg = (ImageView)findViewById(R.id.shapeDeleteIcon);
        deleteLabel=(TextView)findViewById(R.id.shapeDeleteText);
        deleteImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pictureObjectListener.onDeleteCallBack();
            }
        });
        deleteLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pictureObjectListener.onDeleteCallBack();
            }
        });
        colorGrid.setAdapter(colorAdapter);

        endEditing();

    }

    @Override
    public void setSelectedWallLine(WallLineModel selectedWallLine) {
        super.setSelectedWallLine(selectedWallLine);

        if(selectedWallLine != null)
        {
            setSelectedColor(selectedWallLine.getWallColor());

            // Reads the colour back from the adapter instead of using the model's value directly,
            // so the grid shows what was actually stored.
            selectColorInGrid(colorAdapter.getSelectedColor());

            currentShape.setText(getResources().getString(R.string.line));
        }

    }

    @Override
    public void setSelectedWallRect(WallRectModel selectedWallRect) {
        super.setSelectedWallRect(selectedWallRect);

        if(selectedWallRect != null)
        {
            setSelectedColor(selectedWallRect.getWallColor());

            selectColorInGrid(colorAdapter.getSelectedColor());

        }

        // Rectangles flagged as circular get the circle label; angles also show a circle label,
        // but from a different string resource.
        if(selectedWallRect != null){
            if(selectedWallRect.isCircular()){
                currentShape.setText(getResources().getString(R.string.color_circle));
            }else{
                currentShape.setText(getResources().getString(R.string.color_rectangle));
            }
        }


    }

    @Override
    public void setSelectedAngle(WallDrawAngleModel selectedAngle) {
        super.setSelectedAngle(selectedAngle);

        if(selectedAngle != null)
        {
            setSelectedColor(selectedAngle.getWallColor());

            selectColorInGrid(colorAdapter.getSelectedColor());

            currentShape.setText(getResources().getString(R.string.circle));

        }


    }

    @Override
    public void setSelectedHighlighter(HighlighterModel currentHighlightModel) {
        super.setSelectedHighlighter(currentHighlightModel);

        if(currentHighlightModel != null)
        {
            setSelectedColor(currentHighlightModel.getColor());

            selectColorInGrid(colorAdapter.getSelectedColor());

        }
        // Unlike the other setters, this one sets the freehand label even when the highlighter is
        // null.
        currentShape.setText(getResources().getString(R.string.freeHand));


    }

    public int getSelectedColor() {
        return colorAdapter.getSelectedColor();
    }

    /**
     * Scrolls to the first grid entry equal to the colour and leaves the grid unchanged if none
     * matches; the adapter's item is unboxed for the comparison with the int colour.
     */
    private void selectColorInGrid(int color) {
        for (int i = 0; i < colorAdapter.getCount(); i++) {
            if (colorAdapter.getItem(i) == color) {
                colorGrid.setSelection(i);
                return;
            }
        }
    }

    /**
     * Recolours only the first non-null selection, in the order line, rectangle, angle,
     * highlighter, so if several are set only the first changes. The adapter's selected colour is
     * updated even when nothing is selected.
     */
    private void setSelectedColor(int colorId) {
        if(getSelectedWallLine() != null)
            getSelectedWallLine().setWallColor(colorId);

        else if(getSelectedWallRect() != null)
            getSelectedWallRect().setWallColor(colorId);

        else if(getSelectedAngle() != null)
            getSelectedAngle().setWallColor(colorId);

        else if(getSelectedHighlighter() != null)
            getSelectedHighlighter().setColor(colorId);

        colorAdapter.setSelectedColor(colorId);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int color = colorAdapter.getItem(position);

        setSelectedColor(color);

        // The delegate is notified only after the model and the adapter already hold the new
        // colour.
        if (delegate != null)
            delegate.onColorChanged(color);
    }


    public MenuPictureColorDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(MenuPictureColorDelegate delegate) {
        this.delegate = delegate;
    }
}
