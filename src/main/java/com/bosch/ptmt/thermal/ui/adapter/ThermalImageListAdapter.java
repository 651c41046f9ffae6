/*
 * Binds a list of PictureModel items into grid cards and routes taps to the host that created the
 * adapter. Each card shows a rendered thermal bitmap, a display name and a modified date. A card
 * tap goes to the attach activity held as context, or else to the list fragment. The more-options
 * icon opens a shared bottom sheet dialog and hands it this adapter as listener for rename, share,
 * delete and JPEG export. The picture chosen for rename or share is kept in a static field that
 * getCurrentImage and onJPEGExport later read. Which callbacks can run depends on the constructor
 * used, since each one sets a different host.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.project.JpegExport;
import com.bosch.ptmt.thermal.ui.activity.NoteAttachActivity;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.activity.ToDoAttachActivity;
import com.bosch.ptmt.thermal.ui.fragment.MultiThermalExportFragment;
import com.bosch.ptmt.thermal.ui.fragment.ThermalImageListFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.RenameItemFragment;
import com.bosch.ptmt.thermal.ui.interfaces.BottomSheetDialogListener;
import com.bosch.ptmt.thermal.ui.interfaces.ExportDialogListener;
import com.bosch.ptmt.thermal.ui.interfaces.RenameItemAdapterCallBack;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.DialogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Below class works as adapter to display captured images by thermal camera
 */

public class ThermalImageListAdapter extends RecyclerView.Adapter<ThermalImageListAdapter.ThermalViewHolder>
    implements ExportDialogListener, RenameItemAdapterCallBack, BottomSheetDialogListener {

  /**
   * Host context. Its runtime type decides how card taps are handled, and onRename requires it to
   * implement RetrieveCustomerData.
   */
  private Context mCtx;
  private List<PictureModel> gridListItems;
  private ViewGroup parent;
  ThermalImageListFragment fragment;

  /**
   * Static, so every instance of this adapter shares it. onRename and onShareSingleImage set it,
   * and getCurrentImage and onJPEGExport read it.
   */
  static PictureModel currentPictureModel;
  private ProgressDialog progress;
  private RenameItemFragment renameItemFragment;
  private TextView textViewShare;
  private TextView textViewDelete;
  private TextView textViewRename;
  private BottomSheetDialog mBottomListDialog;
  private TextView textViewTitle;
  private NoteAttachActivity noteAttachActivity;
  /**
   * Both this and the next field are set to this adapter on every bind, so the dialogs opened from
   * a card use this adapter as their listener.
   */
  ExportDialogListener exportDialogListener;
  BottomSheetDialogListener bottomSheetDialogListener;
  MultiThermalExportFragment multiThermalExportfragment;

  /**
   * Constructor for the list screen and the only one that sets fragment, which card taps,
   * onShareSinglePDF and onDeleteImage forward to.
   */
  public ThermalImageListAdapter(Context ctx, List<PictureModel> gridListItems,
      ThermalImageListFragment fragment) {
    mCtx = ctx;
    this.gridListItems = gridListItems;
    this.parent = parent;
    this.fragment = fragment;

  }

  /**
   * Keeps the list but leaves fragment unset, so a card tap reaches no host unless the context is
   * one of the attach activities.
   */
  public ThermalImageListAdapter(Context ctx, List<PictureModel> gridListItems,
                                 MultiThermalExportFragment multiThermalExportfragment) {
    mCtx = ctx;
    this.gridListItems = gridListItems;
    this.parent = parent;
    this.multiThermalExportfragment = multiThermalExportfragment;

  }

  /**
   * Keeps only the context and the rename fragment; no list is set.
   */
  public ThermalImageListAdapter(Context ctx, RenameItemFragment renameItemFragment) {
    mCtx = ctx;
    this.parent = parent;
    this.renameItemFragment = renameItemFragment;
  }

  public ThermalImageListAdapter(Context ctx, List<PictureModel> gridListItems) {
    mCtx = ctx;
    this.gridListItems = gridListItems;
    this.parent = parent;
  }

  @Override public ThermalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    ThermalViewHolder holder = null;
    View view =
        LayoutInflater.from(mCtx).inflate(R.layout.layout_thermal_grid, null);

    holder = new ThermalViewHolder(view);
    return holder;
  }

  @Override public void onBindViewHolder(final ThermalViewHolder holder, final int position) {
    final PictureModel picture = gridListItems.get(position);
    bottomSheetDialogListener = this;
    exportDialogListener = this;


    if (picture != null) {
      // Formats the modified date as day, month and four-digit year separated by dots.
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

      Date capturedDate = picture.getModifiedDate();

      String date = dateFormat.format(capturedDate.getTime());
      Bitmap bitmap = null;
      if (picture != null) {
        // A new bitmap is created on every bind, including rebinds of recycled holders.
        bitmap = picture.createPictureThermoImage(mCtx);
      }

      if (picture != null) {
        holder.thermalImage.setImageBitmap(bitmap);
      }
      String pictureName = picture.getName();
      // The thermal name wins when it is present and non-empty. For example, name "IMG_01" with
      // thermal name "Roof" shows "Roof", and an empty thermal name shows "IMG_01".
      if (picture.getThermalName() != null && !picture.getThermalName().isEmpty()) {
        pictureName = picture.getThermalName();
      }
      holder.thermalImgName.setText(pictureName);
      holder.thermalImageDate.setText(date);
      // This copy is needed because pictureName is reassigned above, and the anonymous listener
      // below can only capture effectively final locals.
      String finalPictureName = pictureName;
      holder.thermalCardView.setOnClickListener(new View.OnClickListener() {

        public void onClick(View view) {

          // Corrupted images are not opened; a toast is shown instead.
          if (!DeviceUtils.isCorruptedImage(picture)) {

            // The attach activities receive the tapped image directly. Every other host goes
            // through the list fragment, if this adapter has one.
            if (mCtx instanceof NoteAttachActivity) {
              ((NoteAttachActivity) mCtx).onImageClick(picture);
            } else if (mCtx instanceof ToDoAttachActivity) {
              ((ToDoAttachActivity) mCtx).onImageClick(picture);
            } else if (fragment != null) {
              fragment.onThermalCallback(picture);
            }
          } else {
              DeviceUtils.displayCorruptedToast(mCtx);
          }
        }
      });

      // INVISIBLE rather than GONE keeps the icon's space in the card layout while the attach
      // screens hide the menu.
      if (mCtx instanceof NoteAttachActivity || mCtx instanceof ToDoAttachActivity) {
        holder.imgMoreOption.setVisibility(View.INVISIBLE);
      }

      holder.imgMoreOption.setOnClickListener(new View.OnClickListener() {

        public void onClick(View view) {

          DialogUtil.gridImage = picture;      //passing current image to display the dialog.
          DialogUtil.showBottomSheetDialog(mCtx, finalPictureName, bottomSheetDialogListener,
              position, "Image Model");
        }
      });
    }
  }

  @Override public int getItemCount() {
    return gridListItems.size();
  }

  /**
   * Holds the card's child views, looked up once when the layout is inflated so that each bind
   * only sets their content.
   */
  class ThermalViewHolder extends RecyclerView.ViewHolder {

    TextView thermalImgName;
    TextView thermalImageDate;
    ImageView thermalImage;
    ImageView imgMoreOption;
    CardView thermalCardView;

    public ThermalViewHolder(View view) {
      super(view);

      thermalCardView = (CardView) view.findViewById(R.id.thermalListCardView);
      thermalImgName = (TextView) view.findViewById(R.id.txt_thermal_image_name);
      thermalImageDate = (TextView) view.findViewById(R.id.txt_thermal_image_date);
      thermalImage = (ImageView) view.findViewById(R.id.thermal_img_preview);
      imgMoreOption = (ImageView) view.findViewById(R.id.thermal_iv_more);
    }
  }

  //Get thermal picture
  @Override public PictureModel getCurrentImage() {
    return currentPictureModel;
  }

  @Override public void onDeleteProject(int position) {

  }

  @Override public void onShareProject(ProjectModel projectModel) {

  }

  @Override public void onRename(int position) {
    // Stores the item in the shared static field before opening the context's rename popup. The
    // cast requires the context to implement RetrieveCustomerData.
    currentPictureModel = gridListItems.get(position);
    ((RetrieveCustomerData) mCtx).renameImagePopup();
  }

  @Override public void onShareSingleImage(PictureModel pictureModel) {

    // Stored before the export dialog opens because onJPEGExport reads the picture from this
    // field, not from an argument.
    currentPictureModel = pictureModel;
    DialogUtil.showExport(mCtx, exportDialogListener, "SingleImage");

  }

  @Override public void onShareSinglePDF() {
    // Needs an adapter built with the list fragment constructor, since the other constructors
    // leave fragment null.
    fragment.onImageCallBack();
  }

  @Override public void onShareNote(NoteModel noteModel) {
  }

  @Override public void onSharePdf(PictureModel pictureModel) {

  }

  @Override public void onDeleteImage(PictureModel pictureModel) {
    // Same requirement as onShareSinglePDF: fragment must have been set by the list fragment
    // constructor.
    fragment.onDeleteCallback(pictureModel);
  }

  @Override public void onDeleteNote(NoteModel noteModel) {

  }

  //Implementation of JPEG Export
  @Override public void onJPEGExport() {
    // Requires currentPictureModel to have been set by onRename or onShareSingleImage beforehand.
    JpegExport exportObj = new JpegExport(mCtx);
    ProjectModel projectModel = ThermalApp.getProjectManager(ThermalApp.getActivity()).
        getProjectById(ThermalApp.getSelectedprojID());
    List<String> xmlFileNames = new ArrayList<>();
    // The current picture is exported to JPEG files first, and their URIs are then handed to
    // exportAsJpeg together with a combined name.
    ArrayList<Uri> imgPathList = exportObj.exportThermalJpegImage(currentPictureModel);
    String pictureName = currentPictureModel.getName();
    if (currentPictureModel.getThermalName() != null && !currentPictureModel.getThermalName()
        .isEmpty()) {
      pictureName = currentPictureModel.getThermalName();
    }
    // Name is the project name, an underscore and the display name; project "Attic" with thermal
    // name "Roof" gives "Attic_Roof".
    exportObj.exportAsJpeg(imgPathList, projectModel.getName() + "_" + pictureName);
  }
}
