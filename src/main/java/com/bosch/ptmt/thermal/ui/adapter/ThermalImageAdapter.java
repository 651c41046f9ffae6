package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.ThermalImageAdapterItem;

import java.util.List;

/*
 * Adapter to display the images.
 */
public class ThermalImageAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Inflater obtained from this adapter's context.
     */
    private LayoutInflater inflater = null;
    Context mctx;
    private List<ThermalImageAdapterItem> gridListItems;
    private OnCheckBoxSelectionChanges checkBoxChangesListner;
    private int groupPos;
    /**
     * Holds only the holder of the row bound last; the click listeners capture position and item
     * instead.
     */
    ViewHolder viewHolder;
    double fadeView =0.3;
    double normalView =1.0;
    /**
     * Sized once from the list, so the list must not grow after construction or indexing by
     * position fails.
     */
    private boolean[] checkBoxStateHolder;

    @Override
    public void onClick(View v) {
    }

    /**
     * Implement this interface if you are about to handle the check box selected/unselected event
     */
    public interface OnCheckBoxSelectionChanges {
        /**
         * Receives the tapped item's position and the group position given at construction.
         */
        void onCheckboxClick(int checkBoxItemPosition, int groupPosition);
    }


    public ThermalImageAdapter(Context context, List<ThermalImageAdapterItem> gridListItems, int groupPos) {
        this.gridListItems = gridListItems;
        this.groupPos = groupPos;
        mctx = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        checkBoxStateHolder = new boolean[this.gridListItems.size()];

        for (int i = 0 ; i <this.gridListItems.size();i++)
        {
            checkBoxStateHolder[i] = false;
        }

    }

    @Override
    public int getCount() {
        return gridListItems.size();
    }

    @Override
    public ThermalImageAdapterItem getItem(int position) {
        return gridListItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ThermalImageAdapterItem item = getItem(position);

        if(convertView==null){
            convertView = inflater.inflate(R.layout.grid_items_thermal_images, parent, false);

            //View Holder class to get image view and check boxes
            viewHolder = new ViewHolder();

            //Get all the items
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.thermal_image_preview_checkbox);
            viewHolder.previewImage =(ImageButton) convertView.findViewById(R.id.image_item);

            //Set viewHolder as a tag of the convertView
            convertView.setTag(viewHolder);
        }
        else{

            viewHolder = (ViewHolder) convertView.getTag();
        }
            viewHolder.previewImage.setVisibility(View.VISIBLE);

            //retrieving data in positions
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            // The checked state comes from the item, not from checkBoxStateHolder.
            viewHolder.checkBox.setChecked(item.isSelected());

        // Listeners are reattached on every bind so a recycled row reports its current position
        // and item.
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                checkBoxStateHolder[position] = v.isSelected();
                //Notify the selection to the registered listener
                if (checkBoxChangesListner != null)
                    checkBoxChangesListner.onCheckboxClick(position,groupPos);
            }
        });

        viewHolder.previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                checkBoxStateHolder[position] = v.isSelected();
                // v is the clicked preview image
                if(item.isSelected())
                {
                    // The preview is faded to 0.3 alpha when the item is selected and shown at 1.0
                    // otherwise.
                    v.setAlpha((float)fadeView);
                } else
                    {
                v.setAlpha((float)normalView);
                }

                //Notify the selection to the registered listener
                if(checkBoxChangesListner!=null)
                    checkBoxChangesListner.onCheckboxClick(position,groupPos);
            }
        });



        // Alpha is set on every bind because a recycled row keeps the alpha of its previous item.
        if(item.isSelected())
        {
            viewHolder.previewImage.setAlpha((float)fadeView);
        }
        else{
            viewHolder.previewImage.setAlpha((float)normalView);
        }



        // Images are read from a ".GTC_TEMP" folder in app storage by item name.
        String imagePath = mctx.getFilesDir().getAbsolutePath() + "/.GTC_TEMP/" +item.getName();

        // Decoded at full size on every bind; a missing or unreadable file yields null and an
        // empty preview.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        viewHolder.previewImage.setImageBitmap(bitmap);

        return convertView;
    }
    //Return the selection change listener
    public OnCheckBoxSelectionChanges getCheckBoxChangesListner() {
        return checkBoxChangesListner;
    }

    //Set the selected check box listener
    public void setCheckBoxChangesListner(OnCheckBoxSelectionChanges checkBoxChangesListner) {
        this.checkBoxChangesListner = checkBoxChangesListner;
    }

    /**
     * View holder class to create checkboxes and imagepreviews for every item in the grid view
     */
    private static class ViewHolder {
        CheckBox checkBox;
        ImageButton previewImage;

    }

}
