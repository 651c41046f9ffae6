/*
 * Lists PictureModel entries as cards in a grid for picking pictures to export. Each card shows
 * the picture's merged thermal preview, its name (the thermal name when one is set) and its
 * modified date. Tapping a card flips the picture's isSelected flag, fades the card and shows a
 * checked checkbox. A running count of selected pictures turns the share button on or off through
 * EnableShareButton. The flag lives on the PictureModel objects themselves, so selection survives
 * rebinding. The adapter also answers dialog, rename and bottom-sheet callbacks: onRename stores
 * the picture in a static field that getCurrentImage returns and expects the context to be a
 * RetrieveCustomerData activity.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.fragment.MultiThermalExportFragment;
import com.bosch.ptmt.thermal.ui.fragment.ThermalImageListFragment;
import com.bosch.ptmt.thermal.ui.interfaces.BottomSheetDialogListener;
import com.bosch.ptmt.thermal.ui.interfaces.EnableShareButton;
import com.bosch.ptmt.thermal.ui.interfaces.ExportDialogListener;
import com.bosch.ptmt.thermal.ui.interfaces.RenameItemAdapterCallBack;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.DialogUtil;

import java.text.SimpleDateFormat;
import java.util.List;

public class MultiExportAdapter extends RecyclerView.Adapter<MultiExportAdapter.ThermalViewHolder> implements ExportDialogListener, RenameItemAdapterCallBack, BottomSheetDialogListener {
    private Context mCtx;
ThermalImageListFragment fragment;
    private ViewGroup parent;
    ExportDialogListener exportDialogListener;
    /**
     * Static, so it is shared by every instance: onRename writes it and getCurrentImage reads it.
     */
    static PictureModel currentPictureModel;
    EnableShareButton enableShareButton;

    MultiThermalExportFragment multiThermalExportfragment;
    private List<PictureModel> gridListItems;
    /**
     * Number of pictures whose isSelected flag is set; card taps keep it up to date and it decides
     * whether sharing is enabled.
     */
    private int count=0;
    private int visible =1;
    /**
     * Selected cards show the checkbox and unselected ones hide it.
     */
    private int invisile =View.INVISIBLE;
    /**
     * Selected cards are drawn at 30% opacity and unselected ones at full opacity.
     */
    private float fadView=(float) 0.3;
    private float normalView=(float) 1;

    public MultiExportAdapter(Context mCtx, List<PictureModel> galleryList , MultiThermalExportFragment mxAndMyPlantImageListFragment,EnableShareButton enableShareButton) {
        this.mCtx = mCtx;
        this.gridListItems = galleryList;
        this.multiThermalExportfragment = mxAndMyPlantImageListFragment;
        this.enableShareButton = enableShareButton;
        // Counts pictures already selected in the given list; with five pictures of which two are
        // selected, count starts at 2.
        for(int i=0;i<galleryList.size();i++){
            if(galleryList.get(i).isSelected){
                count++;
            }
        }
    }

    @Override

    public ThermalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        View view = inflater.inflate(R.layout.layout_export_thermal_grid, null);
        return new ThermalViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ThermalViewHolder holder, int position) {
        final PictureModel picture = gridListItems.get(position);
        if (picture != null) {

            // Formats the modified date as two-digit day, two-digit month and four-digit year,
            // separated by dots.
            String textViewDate = new SimpleDateFormat("dd.MM.yyyy").format(picture.getModifiedDate().getTime());

            Bitmap createMergedBitmap = null;
            if (picture != null) {
                // The preview bitmap is rebuilt from the model each time the card is bound.
                createMergedBitmap = picture.createPictureThermoImage(mCtx);
            }

            if (picture != null) {
                holder.thermalImage.setImageBitmap(createMergedBitmap);
            }
             // The more-options icon is hidden in this export grid.
             holder.imgMoreOption.setVisibility(View.INVISIBLE);

            String nameToUse;

        // Check whether it has a thermo-image name already
        if ((picture.getThermalName()!=null) && (!picture.getThermalName().isEmpty())) {
            // Uses the thermal name when it is non-empty and falls back to the picture's plain
            // name otherwise.
            nameToUse = picture.getThermalName();
        } else {
            nameToUse = picture.getName();
        }

        holder.thermalImgName.setText(nameToUse);
        holder.thermalImageDate.setText(textViewDate);
        holder.thermoxExportCheck.setTag(position);
        holder.thermalCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A corrupted picture cannot be selected: a toast is shown instead and the count
                // stays the same.
                if (!DeviceUtils.isCorruptedImage(picture)) {
                if(!picture.isSelected) {
                    picture.isSelected = true;
                    setVisibility(holder, fadView, visible, true);
                    count++;
                }else{
                    picture.isSelected = false;
                    setVisibility(holder, normalView, invisile, false);
                    count--;
                }
                // Sharing is enabled exactly while at least one picture is selected; deselecting
                // the last one takes count from 1 to 0 and disables it.
                if(count>0){
                    enableShareButton.enableButton(true);
                }else{
                    enableShareButton.enableButton(false);
                }

                } else {
                    DeviceUtils.displayCorruptedToast(mCtx);
                }
            }
        });
            // Holders are recycled, so every bind reapplies the selected or unselected look from
            // the model's flag.
            if(picture.isSelected ){
                setVisibility(holder, fadView, visible, true);
            }else{
                setVisibility(holder, normalView, invisile, false);
            }
        }


    }

    /**
     * The int goes straight to View.setVisibility.
     */
    private void setVisibility(ThermalViewHolder holder,float alpha, int visibility, Boolean checked) {
        // Only the image, date and name are faded; the checkbox stays fully opaque.
        holder.thermalImage.setAlpha(alpha);
        holder.thermalImageDate.setAlpha(alpha);
        holder.thermalImgName.setAlpha(alpha);
        holder.thermoxExportCheck.setChecked(checked);
        holder.thermoxExportCheck.setVisibility(visibility);
    }


    @Override
    public int getItemCount() {
        return gridListItems.size();
    }

    /**
     * The JPEG, single-PDF, delete-project, note and project callbacks have empty bodies here.
     */
    @Override

    public void onJPEGExport() {

    }

    @Override
    public void onShareSinglePDF() {

    }

    @Override
    public PictureModel getCurrentImage() {
        // Returns the picture most recently set by onRename in any instance, or null before any
        // rename.
        return currentPictureModel;
    }


    @Override
    public void onDeleteProject(int position) {

    }


    @Override
    public void onRename(int position) {
        // The cast requires the adapter's context to be a RetrieveCustomerData activity; any other
        // context throws ClassCastException.
        currentPictureModel = gridListItems.get(position);
        ((RetrieveCustomerData)mCtx).renameImagePopup();
    }

    @Override
    public void onShareSingleImage(PictureModel model) {
        DialogUtil.showExport(mCtx, exportDialogListener, "SingleImage");
    }

    @Override
    public void onDeleteNote(NoteModel pictureModel) {

    }

    @Override
    public void onShareNote(NoteModel noteModel) {

    }

    @Override
    public void onDeleteImage(PictureModel model) {
        fragment.onDeleteCallback(model);
    }

    /**
     * Like onRename, this casts the context to RetrieveCustomerData and hands the model to its
     * plan export.
     */
    @Override
    public void onSharePdf(PictureModel model) {
        ((RetrieveCustomerData)mCtx).onExportPlan(model);
    }
    @Override
    public void onShareProject(ProjectModel projectModel) {
    }

    class ThermalViewHolder extends RecyclerView.ViewHolder{

        TextView thermalImgName;
        TextView thermalImageDate;
        ImageView thermalImage;
        ImageView imgMoreOption;
        CheckBox thermoxExportCheck;
        CardView thermalCardView;

        public ThermalViewHolder(View view) {
            super(view);
            thermalCardView = (CardView) view.findViewById(R.id.thermalListCardView);
            thermalImgName = (TextView) view.findViewById(R.id.txt_thermal_image_name);
            thermalImageDate = (TextView) view.findViewById(R.id.txt_thermal_image_date);
            thermalImage = (ImageView) view.findViewById(R.id.thermal_img_preview);
            imgMoreOption = (ImageView) view.findViewById(R.id.thermal_iv_more);
            thermoxExportCheck = (CheckBox) view.findViewById(R.id.thermal_export_checkbox);
            // The checkbox ignores taps, so they reach the card's listener and the box changes
            // only through setVisibility.
            thermoxExportCheck.setClickable(false);

        }

    }
}
