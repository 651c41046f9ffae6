/*
 * Lists to-do attachments by name, inflating a new row for each call and attaching the model to
 * the row as its tag. The font is loaded from assets on every bind.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.ToDoAttachModel;

import java.util.List;

public class NotesTodoAttachmentListAdapter extends BaseAdapter {

    private List<ToDoAttachModel> pictureList;
    private Context context;

    public NotesTodoAttachmentListAdapter(List<ToDoAttachModel> pictureList, Context context) {
        super();
        this.pictureList = pictureList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return pictureList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the model; callers get the model from the row's tag instead.
        return position;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {

        // Recycled views are not reused; every call inflates a fresh row.
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = mInflater.inflate(R.layout.todo_attach_list_item, null);

        TextView pictureNumber = ((TextView) view.findViewById(R.id.text_name));
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/boschsans_regular.ttf");
        pictureNumber.setTypeface(typeface);

        ViewHolder viewHolder = new ViewHolder();


        // Same view as pictureNumber above; the holder is not stored, so it is never reused.
        viewHolder.pictureName = (TextView) view.findViewById(R.id.text_name);


        ToDoAttachModel toDoAttachModel = pictureList.get(pos);
        viewHolder.pictureName.setText(toDoAttachModel.getName());
        view.setTag(toDoAttachModel);
        return view;
    }


    static class ViewHolder {
        TextView pictureName;

    }
}
