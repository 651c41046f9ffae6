/*
 * Shows the picture attached to the selected cross hair inside a titled menu item and reports taps
 * on it to a delegate. The title constructor runs onCreate through the base class, which inflates
 * the layout, shows a placeholder image and hides the progress bar. setSelectedCrossHair then
 * loads that cross hair's picture or restores the placeholder. refreshGISPictureProgress shows or
 * hides the progress bar.
 */
package com.bosch.ptmt.thermal.ui.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.crosshair.CrossHairModel;

/**
 * Displays the GIS picture of the selected cross hair
 */

public class MenuGISPictureView extends MenuItemView {
    /**
     * Assigned in onCreate during the super constructor call; because these fields have no
     * initializers, those values are not overwritten when the subclass constructor body runs.
     */
    private ImageView gisPictureDisplayIcon;
    private MenuSelectGISPictureDelegate menuSelectGISPictureDelegate;
    private ProgressBar mProgressBar;

    public MenuGISPictureView(Context context, MenuSelectGISPictureDelegate delegate) {
        super(context, context.getString(R.string.measurement_picture_header));
        this.menuSelectGISPictureDelegate = delegate;
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        LayoutInflater.from(getContext()).inflate(R.layout.popover_menu_gis_picture_list, this);

        gisPictureDisplayIcon = findViewById(R.id.gis_picture_image_view);
        gisPictureDisplayIcon.setImageResource(R.drawable.img_empty);
        mProgressBar = findViewById(R.id.gisPictureprogressBar);
        mProgressBar.setVisibility(View.GONE);
        // Sends the picture path of whichever cross hair is selected at tap time, not at creation
        // time.
        gisPictureDisplayIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                menuSelectGISPictureDelegate.onGISPictureSelected(getSelectedCrossHair().getPathToGISPicture());
            }
        });
    }

    @Override
    public void setSelectedCrossHair(CrossHairModel crossHairModel) {
        super.setSelectedCrossHair(crossHairModel);
        if (crossHairModel.getPathToGISPicture() != null) {
            crossHairModel.displayImage(gisPictureDisplayIcon);
        } else {
            gisPictureDisplayIcon.setImageResource(R.drawable.img_empty);
        }
    }

    /**
     * This and the next constructor skip onCreate, so the image view and the progress bar stay
     * null.
     */
    public MenuGISPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public MenuGISPictureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface MenuSelectGISPictureDelegate {
        void onGISPictureSelected(String pathToGISPicture);
    }

    public void setGISPictureDelegate(MenuSelectGISPictureDelegate delegate) {
        this.menuSelectGISPictureDelegate = delegate;
    }

    /**
     * -1 hides the progress bar; any other count shows it.
     */
    public void refreshGISPictureProgress(int numPresentPicure) {
        if (numPresentPicure != -1) {
            //show the progress Bar Now
            if (mProgressBar.getVisibility() == View.GONE) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
