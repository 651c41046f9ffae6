/*
 * Popover page for switching between the two sides of a selected wall. onCreate inflates the
 * layout and binds a centre wall drawing, two side labels, two extra side labels and two lock
 * images. The getter overrides hand these to the MenuWallView base as its centre and satellite
 * widgets. A click on a side label or its lock image reports First or Second to the
 * MenuSelectWallSideDelegate. setSelectedWall passes the wall to the drawing and the lock images
 * and shows each side's lock state.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.model.WallModel;
import com.bosch.ptmt.thermal.ui.widgets.CenterableWidget;

/**
 * popover menu wall view
 */
public class MenuSelectWallSideView extends MenuWallView {

    /**
     * onClick calls this without a null check, so it must be set before a side label or lock image
     * is clicked; only the constructor that takes a delegate sets it.
     */
    public interface MenuSelectWallSideDelegate {
        void onSelectWallSide(WallSideSelection wallSide);
    }

    private MenuDrawWallView drawWallView;
    private MenuLabelField side1Button;

    private MenuLabelField side1Button1;



    private MenuLabelField side2Button;

    private MenuLabelField side2Button2;

    private Context mContext;

    private LockImageWallView lockImage1;

    private LockImageWallView lockImage2;

    private MenuSelectWallSideDelegate delegate;


    public MenuSelectWallSideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext=context;
    }

    public MenuSelectWallSideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext=context;
    }

    public MenuSelectWallSideView(Context context, MenuSelectWallSideDelegate delegate) {
        super(context, context.getString(R.string.change_view));
        this.delegate = delegate;
        this.mContext=context;
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by identity against the bound widgets. Lock image 1 selects the same side as
        // the side 1 label, and lock image 2 the same side as the side 2 label. Any other view is
        // passed to the base.
        if (v == side1Button) {
            this.delegate.onSelectWallSide(WallSideSelection.First);
        } else if (v == side2Button) {
            this.delegate.onSelectWallSide(WallSideSelection.Second);
        } else if (v == lockImage1) {
            this.delegate.onSelectWallSide(WallSideSelection.First);
        }else if (v == lockImage2) {
            this.delegate.onSelectWallSide(WallSideSelection.Second);
        }
        else super.onClick(v);
    }


    @Override
    public void setSelectedWall(WallModel wallModel) {
        super.setSelectedWall(wallModel);
        drawWallView.setSelectedWall(wallModel);

        lockImage1.setSelectedWall(wallModel);
        lockImage2.setSelectedWall(wallModel);


        // A null wall shows both locks open; otherwise each image follows isMeasureLock1 or
        // isMeasureLock2 for its own side.
        lockImage1.setImageResource(wallModel != null && wallModel.isMeasureLock1() ? R.drawable.ic_popover_lock_close : R.drawable.ic_popover_lock_open);

        lockImage2.setImageResource(wallModel != null && wallModel.isMeasureLock2() ? R.drawable.ic_popover_lock_close : R.drawable.ic_popover_lock_open);

    }



    @Override
    protected CenterableWidget getCenterWidget() {
        return drawWallView;
    }

    @Override
    protected CenterableWidget getSateliteWidget1() {
        return side1Button;
    }

    @Override
    protected CenterableWidget getSateliteWidget2() {
        return side2Button;
    }

    @Override
    protected CenterableWidget getSatliteWidget3() {
        return lockImage1;
    }

    @Override
    protected CenterableWidget getSatliteWidget4() {
        return  lockImage2;
    }

    /**
     * The fifth and sixth satellites are the extra labels bound from side1Button1 and
     * side2Button2; onCreate gives them no click listener, so their clicks do not reach onClick.
     */
    @Override
    protected CenterableWidget getSatliteWidget5() {

        return side1Button1;
    }

    @Override
    protected CenterableWidget getSatliteWidget6() {

        return side2Button2;
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        LayoutInflater.from(getContext()).inflate(R.layout.popover_menu_select_wall_side, this);
        drawWallView = (MenuDrawWallView) findViewById(R.id.wallside_drawWallView);
        side1Button = (MenuLabelField) findViewById(R.id.wallside_side1Button);

        side1Button1 = (MenuLabelField)findViewById(R.id.side1Button1);

        lockImage1 =(LockImageWallView) findViewById(R.id.lock1);

        lockImage2 = (LockImageWallView)findViewById(R.id.lock2);

        // Listeners are registered on this view so that onClick can tell the widgets apart by
        // identity; side2Button is looked up just before its listener is set.
        lockImage1.setOnClickListener(this);
        lockImage2.setOnClickListener(this);

        side1Button.setOnClickListener(this);
        side2Button = (MenuLabelField) findViewById(R.id.wallside_side2Button);

        side2Button2 = (MenuLabelField)findViewById(R.id.side2Button2);

        side2Button.setOnClickListener(this);
    }
}
