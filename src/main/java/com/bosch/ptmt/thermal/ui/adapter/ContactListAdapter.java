package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.Contacts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows contacts with a letter heading above the first name of each initial, and filters them by
 * name.
 */
public class ContactListAdapter extends BaseAdapter {
    private List<Contacts> contactInfos;
    private Context context;
    private ArrayList<Contacts> arraylist;

    public ContactListAdapter(List<Contacts> infos, Context context) {

        contactInfos = infos;
        this.context = context;
        // This snapshot is the source for filter; filter clears and refills the list that was
        // passed in, so the caller's list holds the filtered contents.
        this.arraylist = new ArrayList<Contacts>();
        this.arraylist.addAll(contactInfos);
    }

    public int getCount() {
        return contactInfos.size();
    }

    public Object getItem(int pos) {
        return contactInfos.get(pos);
    }

    public long getItemId(int pos) {
        return pos;
    }

    //create a new View for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and loads the typeface from assets; convertView is never
        // reused.
        String preCharacter = null, chr = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View nv = inflater.inflate(R.layout.contact_list_item, null);
        LinearLayout lay = (LinearLayout) nv.findViewById(R.id.section);
        TextView head = (TextView) nv.findViewById(R.id.contactName);
        Typeface typeFaceSpan = Typeface.createFromAsset(context.getAssets(), "fonts/boschsans_regular.ttf");
        head.setTypeface(typeFaceSpan);

        TextView header = (TextView) nv.findViewById(R.id.sectionTextView);
        header.setTypeface(typeFaceSpan);
        {
            if (contactInfos != null && !contactInfos.isEmpty() && contactInfos.get(position) != null && contactInfos.get(position).getName() != null
                    && contactInfos.get(position).getName().trim().length() > 0) {
                chr = contactInfos.get(position).getName().trim();
            }
            // Uppercased first character of the trimmed name, or 0 when the name is missing or
            // empty.
            char first = chr != null ? chr.toUpperCase().charAt(0) : 0;

            // The first row always gets a heading. Later rows compare their initial with the
            // previous row's.
            if (position == 0) {
                setSection(lay, chr);
            } else {
                if (contactInfos != null && !contactInfos.isEmpty() && contactInfos.get(position) != null) {
                    if (contactInfos.get(position - 1).getName() != null && contactInfos.get(position - 1).getName().trim().length() > 0) {
                        preCharacter = contactInfos.get(position - 1).getName();
                    }
                }
                if (preCharacter != null && preCharacter.length() > 0) {
                    preCharacter = preCharacter.trim();
                    char pre1 = preCharacter != null ? preCharacter.toUpperCase().charAt(0) : 0;
                    // Same initial as the row above, so the heading is hidden. Example: "Adam"
                    // then "Anna" shows one "A" heading; "Ben" next adds "B".
                    if (first == pre1) {
                        header.setVisibility(View.GONE);
                        lay.setVisibility(View.GONE);
                    } else {
                        setSection(lay, chr);
                    }
                }
            }

            ViewHolder viewHolder;
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) nv.findViewById(R.id.contactName);

            final Contacts device = contactInfos.get(position);
            viewHolder.title.setText(device.getName());
            nv.setTag(device);

        }
        return nv;
    }

    private void setSection(LinearLayout lay, String chr) {
        TextView tv = new TextView(context);
        lay.setBackgroundColor(context.getResources().getColor(R.color.contactlist_header));
        // One uppercased letter, or an empty heading when there is no name.
        tv.setText(chr != null ? chr.substring(0, 1).toUpperCase() : "");

        tv.setGravity(Gravity.CENTER_VERTICAL);
        lay.addView(tv);
    }

    /**
     * Case-insensitive substring match in the default locale. An empty query restores every
     * contact from the snapshot.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        contactInfos.clear();
        if (charText.length() == 0) {
            contactInfos.addAll(arraylist);
        } else {
            for (Contacts wp : arraylist) {
                if (wp.getName() != null && wp.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    contactInfos.add(wp);
                }
            }
        }
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView title;
        TextView phone;
        CheckBox check;
        ImageView imageView;
    }
}
