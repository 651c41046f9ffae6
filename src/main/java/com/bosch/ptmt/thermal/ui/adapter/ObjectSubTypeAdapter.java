/*
 * Offers a grid of opening subtypes for the current object model and highlights the selected one.
 * setObjectModel() rebuilds the subtype list from the object's type, and setSelectedSubtype()
 * marks one subtype; both redraw only when the value changes. getView() binds each icon from the
 * object model and reports clicks with the holder's current position to the item click listener.
 */
package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.enums.ObjectSubType;
import com.bosch.ptmt.thermal.model.ObjectModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Class ObjectSubTypeAdapter.
 */
public class ObjectSubTypeAdapter extends ArrayAdapter<ObjectSubType> {

    /**
     * Filled only by setObjectModel, so a non-null item implies obj is set; getView relies on this
     * when it calls obj.
     */
    private final List<ObjectSubType> types = new ArrayList<ObjectSubType>();
    private ObjectModel obj;
    private ObjectSubType selectedSubtype;
    private AdapterView.OnItemClickListener onItemClickListener;

    /**
     * Instantiates a new object sub type adapter.
     *
     * @param context the context
     */
    public ObjectSubTypeAdapter(Context context) {
        super(context, 0);
    }

    private ObjectSubType[] getSubTypes(ObjectModel obj) {
        // Doors and windows get seven subtypes in a fixed order; every other type gets none. A
        // null model throws here.
        switch (obj.getObjectType()) {
            case Door:
            case Window:
                return new ObjectSubType[]{ObjectSubType.LeftUp, ObjectSubType.WingUp, ObjectSubType.RightUp, ObjectSubType.LeftDown, ObjectSubType.WingDown, ObjectSubType.RightDown, ObjectSubType.Breakthrough};
            default:
                return new ObjectSubType[0];
        }
    }

    public int getCount() {
        return this.types.size();
    }

    @Override
    public ObjectSubType getItem(int i) {
        // Null only when there are no subtypes; an out-of-range position still throws.
        if (getCount() > 0) {
            return this.types.get(i);
        } else {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // A view without a holder tag is treated as unusable and inflated again.
        if (view == null || view.getTag() == null) {
            view = View.inflate(getContext(), R.layout.grid_item_object_subtype, null);
            viewHolder = new ViewHolder(this);
            viewHolder.icon = (ImageView) view.findViewById(R.id.object_subtype_icon);
            view.setOnClickListener(viewHolder);
            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Refreshed on every bind so the click handler reports the position now shown.
        viewHolder.position = pos;

        ObjectSubType objectSubType = getItem(pos);

        if (objectSubType != null) {
            int icon = this.obj.getImageForObjectSubType(objectSubType);
            viewHolder.icon.setImageResource(icon);
            // The selected subtype's tile is drawn as activated; with no selection none is.
            view.setActivated(objectSubType == this.selectedSubtype);
        }
        return view;
    }

    /**
     * Sets the object model.
     *
     * @param obj the new object model
     */
    public void setObjectModel(ObjectModel obj) {
        // Compares by identity, so passing the same object again does not rebuild the list even if
        // its type has changed.
        if (obj != this.obj) {
            this.obj = obj;
            List<ObjectSubType> subs = Arrays.asList(getSubTypes(obj));
            this.types.clear();
            this.types.addAll(subs);
            notifyDataSetChanged();
        }
    }

    /**
     * Sets the selected subtype.
     *
     * @param selectedSubtype the new selected subtype
     */

    public void setSelectedSubtype(ObjectSubType selectedSubtype) {
        // Passing null clears the highlight.
        if (selectedSubtype != this.selectedSubtype) {
            this.selectedSubtype = selectedSubtype;
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {

        this.onItemClickListener = onItemClickListener;
    }

    /**
     * The Class ViewHolder.
     */
    private static class ViewHolder implements View.OnClickListener {

        ImageView icon;
        private final ObjectSubTypeAdapter adapter;
        private int position;


        ViewHolder(ObjectSubTypeAdapter adapter) {

            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {

            if (this.adapter.onItemClickListener != null) {
                // No AdapterView is passed; the listener gets null as the parent and the tile's
                // view id as the row id.
                this.adapter.onItemClickListener.onItemClick(null, v, this.position, v.getId());
            }
        }
    }
}
