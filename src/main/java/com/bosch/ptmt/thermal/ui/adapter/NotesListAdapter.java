/*
 * Shows notes as grid tiles whose rows come from a filtered copy of the note list. getFilter()
 * runs a case-insensitive name match against noteList, and publishResults swaps the result in and
 * redraws. getView() fills each tile from the note's name, modified date, attachment flag and
 * first element's audio, image and text. A null entry shows the create-note container in place of
 * the details. Clicks on the delete icon are forwarded to a listener set from outside, with the
 * note attached to the icon as its tag.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.lazyloading.ImageLoader;
import com.bosch.ptmt.thermal.model.NoteModel;
import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows come from noteListPublish, not from the list given to ArrayAdapter. Nothing is shown
 * until the filter has published a result.
 */
public class NotesListAdapter extends ArrayAdapter<NoteModel> implements View.OnClickListener, Filterable {

    private List<NoteModel> noteList;
    private ValueFilter valueFilter;
    private ArrayList<NoteModel> noteListPublish = new ArrayList<NoteModel>();
    private Context mContext;
    private View.OnClickListener onClickListener;
    /**
     * Static and replaced by every new adapter, so all instances share the loader from the most
     * recent construction.
     */
    private static ImageLoader imageLoader;

    public NotesListAdapter(Context context, List<NoteModel> noteList) {
        // The list given to ArrayAdapter is not the one getCount and getItem read; they use
        // noteListPublish.
        super(context, 0, noteList);
        this.mContext = context;
        this.noteList = noteList;
        imageLoader = new ImageLoader(mContext);
    }

    @Override
    public View getView(int pos, View view, final ViewGroup parent) {
        ViewHolder viewHolder = null;
        NoteModel noteModel;
        if (view == null) {
            view = View.inflate(getContext(), R.layout.grid_item_note, null);
            viewHolder = ViewHolder.create(view);
            viewHolder.icon_delete_plan.setOnClickListener(this);
            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        noteModel = getItem(pos);

        // A null entry shows the create container and hides the details; the later text setters
        // clear the name and date.
        viewHolder.planDetailsContainer.setVisibility(null != noteModel ? View.VISIBLE : View.GONE);
        viewHolder.createPlanContainer.setVisibility(null != noteModel ? View.GONE : View.VISIBLE);

        // An empty name is replaced on the model itself, so the default name stays with the note.
        if (noteModel != null && noteModel.getName().equals("")) {
            if (mContext != null) {
                noteModel.setName(mContext.getResources().getString(R.string.new_note));
            }
        }
        viewHolder.label_plan_name.setText(null != noteModel ? noteModel.getName() : null);
        viewHolder.planModifiedDate.setText(null != noteModel ? JsonUtils.formatDateForPlanList(noteModel.getModifiedDate()) : null);
        // The listener reads the note to delete from this tag; for a null entry the tag is null.
        viewHolder.icon_delete_plan.setTag(noteModel);

        if (null != noteModel) {
            // The attachment icon is hidden only when the identifier equals "0", ignoring case;
            // for a null entry its visibility is left as the recycled view had it.
            if (noteModel.getAttachedIdentifier().equalsIgnoreCase("0")) {
                viewHolder.img_attached_note.setVisibility(View.GONE);
            } else {
                viewHolder.img_attached_note.setVisibility(View.VISIBLE);
            }
        }
        // These resets clear what a recycled tile showed for its previous note before the new one
        // is bound.
        viewHolder.img_audio_note.setVisibility(View.GONE);
        viewHolder.text_note_preview.setText(null);
        viewHolder.noteImageLayout.setVisibility(View.GONE);
        viewHolder.img_note_preview.setVisibility(View.GONE);
        if (noteModel != null ) {
            if (noteModel.getNoteElements() != null && noteModel.getNoteElements().size() > 0) {
               // Only the first note element decides the audio icon.
               if(noteModel.getNoteElements().get(0).getAudioFilePath() != null && !noteModel.getNoteElements().get(0).getAudioFilePath().isEmpty()) {
                   viewHolder.img_audio_note.setVisibility(View.VISIBLE);
               }else{
                   viewHolder.img_audio_note.setVisibility(View.GONE);
               }
            }
        }

        if (noteModel != null && noteModel.getNoteElements() != null && noteModel.getNoteElements().size() > 0) {
            // With an image, the preview is one line, 6 ems wide and ellipsized, and the image is
            // loaded asynchronously through the shared loader, with R.color.white passed as its
            // last argument.
            if (noteModel.getNoteElements().get(0).hasImage()) {
                if (noteModel.getNoteElements().get(0).getElementText() != null) {
                    viewHolder.text_note_preview.setText(noteModel.getNoteElements().get(0).getElementText());
                    viewHolder.text_note_preview.setSingleLine();
                    viewHolder.text_note_preview.setEms(6);
                    viewHolder.text_note_preview.setEllipsize(TextUtils.TruncateAt.END);
                }
                viewHolder.noteImageLayout.setVisibility(View.VISIBLE);
                viewHolder.img_note_preview.setVisibility(View.VISIBLE);
                imageLoader.DisplayImage(noteModel.getNoteElements().get(0).getImageFile().getAbsolutePath(), viewHolder.img_note_preview, R.color.white);
            } else {
                if (noteModel.getNoteElements().get(0).getElementText() != null) {
                    viewHolder.text_note_preview.setText(noteModel.getNoteElements().get(0).getElementText());
                    // setEms in the image branch fixes both the minimum and the maximum width, so
                    // both are reset here before a recycled tile shows up to 7 lines of text.
                    viewHolder.text_note_preview.setSingleLine(false);
                    viewHolder.text_note_preview.setMinWidth(0);
                    viewHolder.text_note_preview.setMaxWidth(Integer.MAX_VALUE);
                    viewHolder.text_note_preview.setMaxLines(7);
                    viewHolder.text_note_preview.setEllipsize(TextUtils.TruncateAt.END);
                }
                viewHolder.noteImageLayout.setVisibility(View.GONE);
                viewHolder.img_note_preview.setVisibility(View.GONE);
            }
        }

        return view;
    }

    private static class ViewHolder {

        TextView text_note_preview, label_plan_name, planModifiedDate;
        View planDetailsContainer, createPlanContainer, noteImageLayout;
        ImageView img_note_preview, icon_delete_plan, img_attached_note, img_audio_note;

        static ViewHolder create(View root) {
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.noteImageLayout = root.findViewById(R.id.noteImageLayout);
            viewHolder.planDetailsContainer = root.findViewById(R.id.relativeLayoutPlanDetailContainer);
            viewHolder.createPlanContainer = root.findViewById(R.id.relativeLayoutCreatePlanContainer);
            viewHolder.text_note_preview = (TextView) root.findViewById(R.id.text_note_preview);
            viewHolder.icon_delete_plan = (ImageView) root.findViewById(R.id.icon_delete_plan);
            viewHolder.label_plan_name = (TextView) root.findViewById(R.id.label_plan_name);
            viewHolder.planModifiedDate = (TextView) root.findViewById(R.id.modified_plan_date);
            viewHolder.img_note_preview = (ImageView) root.findViewById(R.id.img_note_preview);
            viewHolder.img_attached_note = (ImageView) root.findViewById(R.id.img_attached_note);
            viewHolder.img_audio_note = (ImageView) root.findViewById(R.id.img_audio);
            return viewHolder;
        }
    }

    /**
     * Passes clicks from the delete icon to the outside listener; a null listener ignores them.
     */
    @Override
    public void onClick(View v) {
        if (this.onClickListener != null) {
            this.onClickListener.onClick(v);
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {

        this.onClickListener = listener;
    }

    @Override
    public Filter getFilter() {
        // One filter is created lazily and reused.
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    public int getCount() {
        return noteListPublish.size();
    }

    @Override
    public NoteModel getItem(int i) {
        return noteListPublish.get(i);
    }

    @Override
    public long getItemId(int i) {
        // indexOf returns the first equal entry, so when equal notes sit at positions 2 and 5 both
        // report id 2.
        return noteListPublish.indexOf(getItem(i));
    }

    private class ValueFilter extends Filter {

        /**
         * Runs on the Filter's worker thread. Matching is a case-insensitive substring test in the
         * default locale: "kit" matches "Kitchen" because "KITCHEN" contains "KIT". The loop
         * starts at 1, so the first note is never in a filtered result, although an empty or null
         * constraint returns the whole list.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                List<NoteModel> filterList = new ArrayList<NoteModel>();

                for (int i = 1; i < noteList.size(); i++) {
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
            noteListPublish = null;
            // Unchecked cast: for an empty constraint results.values is noteList itself, which
            // must be an ArrayList or this throws.
            noteListPublish = (ArrayList<NoteModel>) results.values;
            notifyDataSetChanged();
        }
    }

}
