/*
 * Lists contacts under alphabetical section headers and filters them by a name substring. The
 * constructor keeps the caller's list as the displayed list and takes a separate copy as the full
 * source; filter rebuilds the displayed list from that copy and notifies the view. getView
 * inflates a fresh row on each call and shows a header only when the current name's initial
 * differs from the previous row's.
 */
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

public class ContactListAdapter extends BaseAdapter {
    private List<Contacts> contactInfos;
    private Context context;
    /**
     * Full unfiltered copy taken at construction; filter always rebuilds from it, so contacts
     * added to the caller's list afterwards are dropped by the next filter call.
     */
    private ArrayList<Contacts> arraylist;

    public ContactListAdapter(List<Contacts> infos, Context context) {

        contactInfos = infos;
        this.context = context;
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
        String previousName = null, name = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored and a new row is inflated each time, so the section layout starts
        // empty and setSection's added TextView never piles up on a reused row.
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
                name = contactInfos.get(position).getName().trim();
            }
            // A missing or blank name gives initial 0.
            char first = name != null ? name.toUpperCase().charAt(0) : 0;

            // The first row always gets a header. Example: for Anna, Alex, Bob, row 0 shows A, row
            // 1 hides its header because A equals A, and row 2 adds B.
            if (position == 0) {
                setSection(lay, name);
            } else {
                if (contactInfos != null && !contactInfos.isEmpty() && contactInfos.get(position) != null) {
                    if (contactInfos.get(position - 1).getName() != null && contactInfos.get(position - 1).getName().trim().length() > 0) {
                        previousName = contactInfos.get(position - 1).getName();
                    }
                }
                // If the previous name is missing or blank, neither branch runs and the row keeps
                // its layout as inflated, with no letter added.
                if (previousName != null && previousName.length() > 0) {
                    previousName = previousName.trim();
                    char previousInitial = previousName != null ? previousName.toUpperCase().charAt(0) : 0;
                    if (first == previousInitial) {
                        header.setVisibility(View.GONE);
                        lay.setVisibility(View.GONE);
                    } else {
                        setSection(lay, name);
                    }
                }
            }

            ViewHolder viewHolder;
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) nv.findViewById(R.id.contactName);

            final Contacts contact = contactInfos.get(position);
            viewHolder.title.setText(contact.getName());
            // The tag holds the contact itself; the ViewHolder is discarded once the name is set.
            nv.setTag(contact);

        }
        return nv;
    }

    private void setSection(LinearLayout lay, String name) {
        TextView tv = new TextView(context);
        lay.setBackgroundColor(context.getResources().getColor(R.color.contactlist_header));
        // The letter comes from the trimmed name; a null name gives an empty header.
        tv.setText(name != null ? name.substring(0, 1).toUpperCase() : "");

        tv.setGravity(Gravity.CENTER_VERTICAL);
        lay.addView(tv);
    }

    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        // This empties the caller's own list, since contactInfos is the list passed in; an empty
        // query refills it with every contact from the copy.
        contactInfos.clear();
        if (charText.length() == 0) {
            contactInfos.addAll(arraylist);
        } else {
            for (Contacts contact : arraylist) {
                // Both sides are lowercased with the default locale; a contact without a name
                // never matches a non-empty query.
                if (contact.getName() != null && contact.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    contactInfos.add(contact);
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
