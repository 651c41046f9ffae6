/*
 * Shows notes as cards in a RecyclerView, with a name search and a bottom-sheet menu for each row.
 * Rows are read by position from noteListPublish. The filter fills that list from the full
 * noteList. The more-option button loads the note, its project and its link state into
 * DialogUtil's static fields, then opens the sheet with this adapter as its
 * BottomSheetDialogListener. The sheet's rename, share and delete callbacks come back here by
 * position or model. Rename keeps the chosen note in the static currentNoteModel so onNoteRename
 * can return it later. Rename and share cast the context to RetrieveCustomerData.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.lazyloading.ImageLoader;
import com.bosch.ptmt.thermal.model.NoteElementModel;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.model.PictureModel;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.ui.activity.RetrieveCustomerData;
import com.bosch.ptmt.thermal.ui.fragment.NotesListFragment;
import com.bosch.ptmt.thermal.ui.fragment.dialog.RenameItemFragment;
import com.bosch.ptmt.thermal.ui.interfaces.BottomSheetDialogListener;
import com.bosch.ptmt.thermal.ui.interfaces.NoteRenameAdapter;
import com.bosch.ptmt.thermal.utils.DialogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ThermalNotesListAdapter extends RecyclerView.Adapter<ThermalNotesListAdapter.NoteListViewHolder> implements Filterable, NoteRenameAdapter, BottomSheetDialogListener {

    /**
     * Static, so every instance shares it. Each constructor and every onCreateViewHolder call
     * replace it, so the most recently created loader is the one in use.
     */
    private static ImageLoader imageLoader;
    /**
     * Written by onRename and read by onNoteRename. Because it is static, an instance built with
     * the rename constructor, which has no list, still returns the note picked in the list
     * adapter.
     */
    public static NoteModel currentNoteModel;
    /**
     * Set to this adapter on each bind and handed to DialogUtil.showBottomSheetDialog, so the
     * sheet's menu actions call back into this adapter.
     */
    BottomSheetDialogListener bottomSheetDialogListener;
    public boolean isSearchEmpty = false;
    private Context mCtx;
    private List<NoteModel> noteList;
    private List<NoteModel> noteListPublish;
    private NotesListFragment notesListFragment;
    private ProjectModel selectedItem;
    private ViewGroup parent;
    private RenameItemFragment renameItemFragment;
    /**
     * Reloaded from ThermalApp by getCurrentProject. onShareNote reads this field without
     * reloading it, so it uses the project loaded at the last more-option click, which runs
     * noteLinkState and getCurrentProject before the sheet opens.
     */
    private ProjectModel currentProject;
    private NewProjectQueryChangedListener newProjectListener;
    /**
     * Created on the first getFilter call and reused after that.
     */
    private ValueFilter valueFilter;


    /**
     * Receives true when a search leaves no rows and false otherwise, so the screen can switch to
     * an empty-result state.
     */
    public interface NewProjectQueryChangedListener {
        void onSearchQueryResult(boolean isQueryEmpty);
    }


    /**
     * List-screen constructor. The caller's list is the filter source (noteList) and, until a filter
     * publishes, the shown list (noteListPublish). Row clicks and deletes go to notesListFragment.
     */
    public ThermalNotesListAdapter(Context mCtx, List<NoteModel> noteList, NotesListFragment notesListFragment) {
        this.mCtx = mCtx;
        this.noteList = noteList;
        this.noteListPublish = noteList;
        this.notesListFragment = notesListFragment;
        imageLoader = new ImageLoader(mCtx);
    }

    /**
     * Leaves noteList and noteListPublish null, so this instance cannot count or bind rows. It
     * serves the rename path, which reads the static currentNoteModel.
     */
    public ThermalNotesListAdapter(Context mCtx, RenameItemFragment renameItemFragment) {
        this.mCtx = mCtx;
        this.renameItemFragment = renameItemFragment;
        imageLoader = new ImageLoader(mCtx);
    }

    @Override
    public NoteModel onNoteRename() {
        return currentNoteModel;
    }

    /**
     * The position indexes noteListPublish, the list the last filter published. The cast requires
     * the adapter to be built with a RetrieveCustomerData context.
     */
    @Override
    public void onRename(int position) {
        currentNoteModel = noteListPublish.get(position);
        ((RetrieveCustomerData) mCtx).renameNotePopup();
    }

    @Override
    public void onDeleteImage(PictureModel pictureModel) {

    }

    @Override
    public void onDeleteProject(int position) {

    }

    @Override
    public void onShareNote(NoteModel note) {

        // An attached identifier of "0" marks a note with no picture link, the same test
        // noteLinkState uses. An unlinked note goes to attachNotes with its own ids. A linked note
        // is looked up in currentProject by its attached id and opened through onImageNoteClick.
        if (note.getAttachedIdentifier().equalsIgnoreCase("0")) {
            ((RetrieveCustomerData) mCtx).attachNotes(note.getAttachedIdentifier(), note.getIdentifier(), note.getProjectIdentifier());
        } else {
            PictureModel pictureModel = currentProject.getPictureModelById(note.getAttachedIdentifier());
            ((RetrieveCustomerData) mCtx).onImageNoteClick(pictureModel, note.getAttachedIdentifier());
        }
    }

    @Override
    public void onShareProject(ProjectModel project) {

    }

    @Override
    public void onShareSingleImage(PictureModel pictureModel) {

    }

    @Override
    public void onDeleteNote(NoteModel model) {
        // Only the list-screen constructor sets notesListFragment, so deletes need an instance
        // built that way.
        notesListFragment.onNoteDelete(model);
    }

    @Override
    public NoteListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed with attachToRoot false, so the card gets the RecyclerView's layout
        // params without being added to it here. The RecyclerView attaches the view itself.
        View view = LayoutInflater.from(mCtx).inflate(R.layout.layout_notes_thermal_list, parent, false);
        this.parent = parent;
        // Replaces the shared static loader with one built on the parent's context.
        imageLoader = new ImageLoader(parent.getContext());
        return new NoteListViewHolder(view);
    }

    public void setSelectedItem(ProjectModel selectedItem) {
        this.selectedItem = selectedItem;
    }

    public void onBindViewHolder(NoteListViewHolder holder, final int position) {

        // The position indexes noteListPublish, the filtered list, not the full noteList.
        final NoteModel note = noteListPublish.get(position);
        bottomSheetDialogListener = ThermalNotesListAdapter.this;
        // An empty name is replaced in the model itself with the new_note string. The change
        // outlives this bind, and later searches match against that localized default name.
        if (note != null && note.getName().equals("")) {
            if (mCtx != null) {
                note.setName(mCtx.getResources().getString(R.string.new_note));
            }
        }
        List<NoteElementModel> noteElements = note.getNoteElements();

        holder.labelPlanName.setText(note != null ? note.getName() : null);
        if (note != null && note.getModifiedDate() != null) {
            // Gives a two-digit day and month and a four-digit year, separated by dots.
            String mDate = new SimpleDateFormat(
                    "dd.MM.yyyy")
                    .format(note.getModifiedDate().getTime());
            holder.planModifiedDate.setText(mDate);
        }

        if (note != null && (noteElements.get(0).getAudioFilePath() == null || noteElements.get(0).getAudioFilePath().isEmpty())) {
            holder.attachmentLayout.setVisibility(View.GONE);
        } else {
            holder.attachmentLayout.setVisibility(View.VISIBLE);
        }

        int size = 0;
        if (note.getNoteElements().get(0).getAudioFilePath() != null && !note.getNoteElements().get(0).getAudioFilePath().isEmpty()) {
            size++;
        }

        if (note != null && note.getNoteElements() != null && note.getNoteElements().size() > 0) {
            // With an image, the preview is one line six ems wide and cut off at the end, leaving
            // room for the image.
            if (note.getNoteElements().get(0).hasImage()) {
                size++;
                if (note.getNoteElements().get(0).getElementText() != null) {
                    holder.textNotePreview.setText(note.getNoteElements().get(0).getElementText());
                    holder.textNotePreview.setSingleLine();
                    holder.textNotePreview.setEms(6);
                    holder.textNotePreview.setEllipsize(TextUtils.TruncateAt.END);

                }
            } else {
                // Clears the single-line mode and width limits that a recycled holder may still
                // carry from an image row, before allowing up to seven lines.
                holder.textNotePreview.setSingleLine(false);
                holder.textNotePreview.setMinWidth(0);
                holder.textNotePreview.setMaxWidth(Integer.MAX_VALUE);
                if (note.getNoteElements().get(0).getElementText() != null) {
                    holder.textNotePreview.setText(note.getNoteElements().get(0).getElementText());
                    holder.textNotePreview.setMaxLines(7);
                    holder.textNotePreview.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    // Clears the text so a recycled holder does not keep the previous note's
                    // preview.
                    holder.textNotePreview.setText(null);
                }
            }
        }
        if (size > 0) {
            holder.txtAttachedCount.setText(String.valueOf(size));
            holder.attachmentLayout.setVisibility(View.VISIBLE);
        }

        holder.noteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notesListFragment.onNoteCallback(note);
            }
        });

        // Every DialogUtil static the sheet reads is set before showBottomSheetDialog. The
        // position passed along is what the sheet later gives back to onRename.
        holder.noteImgMoreOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runs first so isNoteLinked and linkedNoteName describe this note and not one
                // from an earlier click.
                noteLinkState(note);
                DialogUtil.isNoteFragmentVisible = true;
                DialogUtil.gridNote = note;
                DialogUtil.gridProject = getCurrentProject();
                DialogUtil.showBottomSheetDialog(mCtx, note.getName(), bottomSheetDialogListener, position, "Note Model");
            }
        });
    }

    /**
     * Puts the note's link state into DialogUtil. For a linked note it reloads currentProject,
     * finds the picture and builds the label from the linked_to string plus the picture's thermal
     * name, or its plain name when the thermal name is null or empty.
     */
    public void noteLinkState(NoteModel note) {
        DialogUtil.gridNote = note;

        if (note.getAttachedIdentifier().equalsIgnoreCase("0")) {
            DialogUtil.isNoteLinked = false;

        } else {
            currentProject = getCurrentProject();
            PictureModel pictureModel = currentProject.getPictureModelById(note.getAttachedIdentifier());
            DialogUtil.isNoteLinked = true;
            String imageName;
            if (pictureModel.getThermalName() != null && !pictureModel.getThermalName().isEmpty()) {
                imageName = pictureModel.getThermalName();
            } else {
                imageName = pictureModel.getName();
            }
            DialogUtil.linkedNoteName = mCtx.getResources().getString(R.string.linked_to) + " " + imageName;
        }
    }

    /**
     * Looks up the project each time by the id ThermalApp saved as selected, so it follows the
     * latest selection. It also caches the result in currentProject.
     */
    ProjectModel getCurrentProject() {
        currentProject = ThermalApp.getProjectManager(ThermalApp.getActivity()).getProjectById(ThermalApp.getSelectedprojID());
        return currentProject;
    }

    @Override
    public int getItemCount() {
        return noteListPublish.size();
    }

    public void setNewProjectListener(NewProjectQueryChangedListener newProjectListener) {
        this.newProjectListener = newProjectListener;
    }

    @Override
    public Filter getFilter() {
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    /**
     * Case-insensitive substring match on note names using the default locale, always over the full
     * noteList. A null or empty query returns the whole list.
     */
    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A query of "wall" keeps notes named "Wall crack" and "Drywall", because both sides
            // are uppercased in the default locale before the contains test. An empty query
            // returns noteList itself, so publishing it restores the full list.
            if (constraint != null && constraint.length() > 0) {
                ArrayList<NoteModel> filterList = new ArrayList<NoteModel>();
                for (int i = 0; i < noteList.size(); i++) {
                    if ((noteList.get(i).getName().toUpperCase(Locale.getDefault()))
                            .contains(constraint.toString().toUpperCase(Locale.getDefault()))) {
                        filterList.add(noteList.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = noteList.size();
                results.values = noteList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The result goes to noteListPublish, which getItemCount and positions use; noteList
            // stays whole for the next pass. The listener receives true when nothing matched.
            noteListPublish = null;
            noteListPublish = (ArrayList<NoteModel>) results.values;
            if (newProjectListener != null) {
                if (noteListPublish.size() == 0) {
                    newProjectListener.onSearchQueryResult(true);
                } else {
                    newProjectListener.onSearchQueryResult(false);
                }
            }
            // Rebinds every row, since any number of items may have been added or removed.
            notifyDataSetChanged();
        }
    }

    /**
     * Finds each child view once per inflated card, so binding does not search the layout tree
     * again.
     */
    class NoteListViewHolder extends RecyclerView.ViewHolder {

        ImageView imgNotePreview, imgAttachedNote, imgAudioNote, noteImgMoreOption, iconDeletePlan;
        TextView labelPlanName, planModifiedDate, textNotePreview, txtAttachedCount, attachmentCount;
        View createPlanContainer, planDetailsContainer;
        View noteImageLayout;
        ConstraintLayout attachmentLayout;
        CardView noteCard;

        public NoteListViewHolder(View itemView) {
            super(itemView);

            noteImgMoreOption = (ImageView) itemView.findViewById(R.id.note_iv_more);
            noteImageLayout = itemView.findViewById(R.id.noteImageLayout);
            attachmentLayout = (ConstraintLayout) itemView.findViewById(R.id.noteCountLayout);
            noteCard = (CardView) itemView.findViewById(R.id.noteListCardView);
            txtAttachedCount = (TextView) itemView.findViewById(R.id.txt_attached_count);
            planDetailsContainer = itemView.findViewById(R.id.relativeLayoutPlanDetailContainer);
            createPlanContainer = itemView.findViewById(R.id.relativeLayoutCreatePlanContainer);
            textNotePreview = (TextView) itemView.findViewById(R.id.text_note_preview);
            iconDeletePlan = (ImageView) itemView.findViewById(R.id.icon_delete_plan);
            labelPlanName = (TextView) itemView.findViewById(R.id.label_plan_name);
            planModifiedDate = (TextView) itemView.findViewById(R.id.modified_plan_date);
            imgNotePreview = (ImageView) itemView.findViewById(R.id.img_note_preview);
            imgAttachedNote = (ImageView) itemView.findViewById(R.id.img_attach);
            imgAudioNote = (ImageView) itemView.findViewById(R.id.img_audio);
        }
    }
}
