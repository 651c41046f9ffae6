/*
 * Binds each note element to an editable row that holds its text, a picture or camera icon, and
 * audio record and play icons. set() supplies the backing list, and getView() fills each recycled
 * row from it. Typing writes back into the element through a TextWatcher that is swapped out on
 * every bind. Touches record which element has focus, so focus comes back after rows are rebound.
 * Picture and camera clicks either open the camera dialog, which calls back into this adapter, or
 * ask the NoteActivity context to show the stored image. Audio and play clicks go to the item
 * click listener.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.NoteElementModel;
import com.bosch.ptmt.thermal.ui.activity.EditNotePictureActivity;
import com.bosch.ptmt.thermal.ui.activity.NoteActivity;
import com.bosch.ptmt.thermal.ui.interfaces.CameraDialogListener;
import com.bosch.ptmt.thermal.ui.view.NotePictureCustomView;
import com.bosch.ptmt.thermal.utils.DeviceUtils;
import com.bosch.ptmt.thermal.utils.DialogUtil;

import java.util.List;

/**
 * The Class NoteAdapter.
 */
public class NoteAdapter extends ArrayAdapter<NoteElementModel> implements CameraDialogListener {

    /**
     * Layout resource inflated for every new row.
     */
    private final int resourceId;
    /**
     * Caller's list from set(), held by reference rather than copied; while it is null the adapter
     * behaves as empty.
     */
    private List<NoteElementModel> elements;
    private AdapterView.OnItemClickListener onItemClickListener;
    private Context mContext;
    /**
     * Static, so it is shared by every NoteAdapter instance and holds the parent from the most
     * recent getView call of any of them; ViewHolder.onClick passes it to the item click listener.
     */
    private static AdapterView<?> mParent;
    private OnTextChangedListener mCallback;
    private OnAudioChangedListener mAudioCallback;
    /**
     * Set to this adapter in getView and handed to the camera dialog, so the dialog's choices come
     * back to onCameraCapture and onGalleryClick.
     */
    private CameraDialogListener cameraDialogListener;

    public NoteAdapter(Context context, int resourceId) {

        super(context, resourceId);

        this.resourceId = resourceId;
        this.mContext = context;
        // The context must implement OnTextChangedListener, or this cast throws
        // ClassCastException.
        this.mCallback = (OnTextChangedListener) context;
        // Any context other than these two activities must also implement OnAudioChangedListener;
        // for these two the audio callback stays null and is skipped in getView.
        if (!(context instanceof NoteActivity) && !(context instanceof EditNotePictureActivity)) {
            this.mAudioCallback = (OnAudioChangedListener) context;
        }
    }

    /**
     * Replaces the backing list and redraws; later changes to the caller's list show up on the
     * next redraw because the reference is shared.
     */
    public void set(List<NoteElementModel> sections) {

        this.elements = sections;
        notifyDataSetChanged();
    }

    /**
     * The Class NoteTextWatcher.
     */
    class NoteTextWatcher implements TextWatcher {

        /**
         * The empty implementations let the anonymous subclass in getView override only
         * afterTextChanged.
         */
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Both camera dialog callbacks assume the context is a NoteActivity; any other context makes
     * the cast throw.
     */
    @Override
    public void onCameraCapture() {
        ((NoteActivity) mContext).addPhoto();
    }

    @Override
    public void onGalleryClick() {
        ((NoteActivity) mContext).addImageFromGallery();
    }

    @Override
    public void onRetake() {

    }

    @Override
    public void onDeletePic() {

    }

    /**
     * Empties the shared list in place, so the list given to set() is emptied as well.
     */
    @Override
    public void clear() {
        if (this.elements != null) {
            this.elements.clear();
        }
    }

    @Override
    public int getCount() {
        if (this.elements != null) {
            return this.elements.size();
        }
        return 0;
    }

    @Override
    public boolean isEmpty() {
        if (this.elements != null) {
            return this.elements.isEmpty();
        }
        return true;
    }

    /**
     * Returns null only when no list has been set; an out-of-range position throws from List.get.
     */
    @Override
    public NoteElementModel getItem(int position) {
        if (this.elements != null) {
            return this.elements.get(position);
        }
        return null;
    }

    /**
     * The row id is simply its position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        cameraDialogListener = this;
        // The cast assumes the adapter is attached to an AdapterView such as a ListView.
        mParent = (AdapterView<?>) parent;
        ViewHolder holder = null;
        // A new row is inflated only when there is no recycled view; otherwise the holder stored
        // in its tag is reused.
        if (convertView == null) {
            convertView = View.inflate(getContext(), this.resourceId, null);

            holder = new ViewHolder(this);
            holder.text = (EditText) convertView.findViewById(R.id.note_edit_text);
            holder.text.setMovementMethod(new ScrollingMovementMethod());
            final ViewHolder finalHolder = holder;
            // The listener set at the later bind step replaces this one every time a row is bound,
            // so that later listener is the one that handles touches.
            holder.text.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    // Allow the scrollable EditText view to scroll. Otherwise
                    // the parent view will scroll,
                    // along with the embedded EditText.
                    if (finalHolder.text.hasFocus() ) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);

                        // Scroll the EditText.
                        switch (e.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_SCROLL:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                return true;
                        }
                    }

                    return false;
                }
            });

            holder.pictureImage = (NotePictureCustomView) convertView.findViewById(R.id.imgNoteCamera);

            holder.position = position;
            final NoteElementModel element = getItem(position);

            holder.cameraIcon = (ImageView) convertView.findViewById(R.id.imgCamera);
            final ViewHolder finalHolder1 = holder;
            holder.pictureImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // A click on an element that has no image opens the camera dialog; otherwise the
            // element's identifier is passed to NoteActivity so it can show the image. Reading the
            // position from the holder follows recycling, because the position is updated on every
            // bind.
            holder.pictureImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!(getItem(finalHolder1.position).hasImage())) {
                        DialogUtil.showCameraDialog(mContext, cameraDialogListener);

                    } else {
                        NoteElementModel notElementModel = getItem(finalHolder1.position);
                        ((NoteActivity) mContext).showNoteImage(notElementModel.getIdentifier());
                    }
                }
            });


            // The camera icon behaves exactly like the picture view.
            holder.cameraIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!(getItem(finalHolder1.position).hasImage())) {
                        DialogUtil.showCameraDialog(mContext, cameraDialogListener);
                    } else {
                        NoteElementModel notElementModel = getItem(finalHolder1.position);
                        ((NoteActivity) mContext).showNoteImage(notElementModel.getIdentifier());
                    }
                }
            });
            holder.audioImage = (ImageView) convertView.findViewById(R.id.note_audio_view);
            // The holder forwards audio and play clicks, with its current position and the clicked
            // view's id, to the item click listener.
            holder.audioImage.setOnClickListener(holder);
            holder.playImage = (ImageView) convertView.findViewById(R.id.note_playing_view);
            holder.playImage.setOnClickListener(holder);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Updated on every bind so the click listeners created at inflation act on the element now
        // shown, not the one the row first held.
        holder.position = position;
        final NoteElementModel element = getItem(position);

        // The previous element's watcher is removed before the text is replaced; otherwise
        // setTextKeepState would fire it and write this element's text into the element previously
        // bound here.
        if (holder.text.getTag() instanceof TextWatcher) {
            holder.text.removeTextChangedListener((TextWatcher) holder.text.getTag());
        }

        // Both branches put the cursor at the end of the text; empty or null text becomes "" with
        // the cursor at 0.
        if (TextUtils.isEmpty(element.getElementText())) {
            holder.text.setTextKeepState("");
            holder.text.setSelection(holder.text.getText().length());
        } else {

            holder.text.setTextKeepState(element.getElementText());
            holder.text.setSelection(holder.text.getText().length());
        }

        // Focus is restored from the model, because a recycled EditText keeps no focus state of
        // its own.
        if (element.isInFocus()) {
            holder.text.requestFocus();
            holder.text.setSelection(holder.text.length());
        } else {
            holder.text.clearFocus();
        }

        holder.text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger lift this element becomes the only one marked in focus, so the next
                // bind restores focus to it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setFocusStatusToModel(position);
                }
                // Allow the focused EditText to scroll instead of the parent view.
                if (v.hasFocus()) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_SCROLL) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        return true;
                    }
                }
                return false;
            }
        });
        // The new watcher is added only after the text has been set, so binding itself does not
        // trigger it.
        TextWatcher textWatcher = new NoteTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Outside the two note activities, text is stored only once it is empty or ends in
                // a space or newline; typing "abc" stores nothing, while "abc " stores "abc ". The
                // undo text is updated on every change.
                if (TextUtils.isEmpty(s)) {
                    element.setElementText("");
                }
                else if (String.valueOf(s).endsWith(" ") || String.valueOf(s).endsWith("\n")) {
                    element.setElementText(String.valueOf(s));
                }
                element.setNoteUndoText(!TextUtils.isEmpty(s) ? String.valueOf(s) : "");
                // In these two activities every change is stored, which makes the branches above
                // redundant there.
                if (mContext instanceof NoteActivity || mContext instanceof EditNotePictureActivity) {
                    element.setElementText(String.valueOf(s));
                }
                if (mCallback != null) {
                    mCallback.onNoteTextChanged();
                }
            }
        };
        holder.text.addTextChangedListener(textWatcher);
        // The tag keeps the watcher so the next bind of this row can remove it.
        holder.text.setTag(textWatcher);


        // With a non-empty audio path the picture and play views show and the record icon hides.
        // Without one, the record icon shows and the play view hides.
        if (element.getAudioFilePath() != null && !element.getAudioFilePath().isEmpty()) {
            holder.pictureImage.setVisibility(View.VISIBLE);
            holder.playImage.setVisibility(View.VISIBLE);
            holder.audioImage.setVisibility(View.GONE);

        } else {
            holder.audioImage.setVisibility(View.VISIBLE);
            holder.playImage.setVisibility(View.GONE);
        }


        // This block sets the picture view's visibility again, so its choice overrides the audio
        // block above.
        if (element.hasImage()) {
            holder.pictureImage.setVisibility(View.VISIBLE);
            holder.cameraIcon.setVisibility(View.INVISIBLE);
            // The full image file is decoded on each bind, and then the element's own displayImage
            // is also called with the view.
            Bitmap myBitmap = BitmapFactory.decodeFile(element.getImageFile().getAbsolutePath());
            holder.pictureImage.setImageBitmap(myBitmap);
            element.displayImage(holder.pictureImage);
            // The picture is forced to a square 57 dp on each side, converted to pixels for the
            // current device.
            int imageHeightandWidth = (int) DeviceUtils.dpToPixel(getContext(), 57);
            holder.pictureImage.getLayoutParams().height = imageHeightandWidth;
            holder.pictureImage.getLayoutParams().width = imageHeightandWidth;
            holder.pictureImage.requestLayout();
        } else {
            holder.pictureImage.setVisibility(View.INVISIBLE);
            holder.cameraIcon.setVisibility(View.VISIBLE);
        }

        // The audio callback runs once for every bound row, not once per data change.
        if (mAudioCallback != null) {
            mAudioCallback.onNoteAudioChanged();
        }

        return convertView;
    }


    /**
     * Sets the on item click listener.
     *
     * @param onItemClickListener the new on item click listener
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {

        this.onItemClickListener = onItemClickListener;
    }

    public interface OnTextChangedListener {
        void onNoteTextChanged();
    }

    public interface OnAudioChangedListener {
        void onNoteAudioChanged();
    }

    /**
     * Leaves exactly one element marked in focus; it needs a non-null list and a valid position.
     */
    private void setFocusStatusToModel(int position) {
        for (NoteElementModel model : elements) {
            model.setInFocus(false);
        }
        elements.get(position).setInFocus(true);
    }

    /**
     * The Class ViewHolder.
     */
    private static class ViewHolder implements View.OnClickListener {

        NotePictureCustomView pictureImage;
        ImageView cameraIcon, audioImage, playImage;
        EditText text;
        /**
         * The holder reaches the adapter's item click listener through this reference, because the
         * class is static.
         */
        private final NoteAdapter adapter;
        private int position;


        ViewHolder(NoteAdapter adapter) {

            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {

            if (this.adapter.onItemClickListener != null) {
                // The clicked view's id is passed as the row id, so the listener can tell the
                // audio view from the play view.
                this.adapter.onItemClickListener.onItemClick(NoteAdapter.mParent, v, this.position, v.getId());
            }
        }
    }
}
