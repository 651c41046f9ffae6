/*
 * Shows a dialog that reads the device's contacts, lets the user pick one contact, and copies that
 * contact's name, chosen phone numbers, email and postal address into edit fields of the hosting
 * activity. onCreateView binds the views and calls openContactList. That method queries the
 * contacts table on the UI thread and, if it returned rows, starts LoadContact. LoadContact walks
 * the cursor in the background, runs three further queries per contact, fills contactInfos, and
 * then attaches the list adapter and click handler. Tapping a row opens openContactDetail, which
 * swaps the dialog into detail mode, tracks the picks in closure state, and writes them out when
 * OK is pressed.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.ContactPersonAddress;
import com.bosch.ptmt.thermal.model.Contacts;
import com.bosch.ptmt.thermal.ui.adapter.ContactListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog Fragment for Importing contacts from phone book and filling in all
 * required values.
 */
public class ImportContactDialogFragment extends DialogFragment {

    /**
     * Log tag for the exception caught in openContactList.
     */
    private static final String TAG = "ImportContactDialogFragment ";
    /**
     * Stays null until LoadContact.onPostExecute creates it, so the search listener must check for
     * null before filtering.
     */
    private ContactListAdapter adapter;
    /**
     * Created in openContactList and filled by the background task in cursor order, which is
     * display name ascending. The list click handler indexes into it by row position.
     */
    private ArrayList<Contacts> contactInfos;
    /**
     * Opened on the UI thread in openContactList. It is closed there when it has no rows;
     * otherwise the background task iterates it and closes it.
     */
    private Cursor contactsCursor;
    private TextView contactPerson;
    private LinearLayout searchlayout;
    private SearchView search;
    private ListView contactsList;
    private TextView txPhoneHeaderFont;
    private TextView txEmailHeaderFont;
    private TextView txAddressHeaderFont;
    private ImageButton imgBack;
    private ListView listViewAddress;
    private ListView listViewPhone;
    private ListView listViewEmail;
    private Button okBtn;
    private LinearLayout fragmentLayout;
    private LinearLayout linearLayoutContactDetails;
    private ScrollView scrollView;
    /**
     * Kept so the list-mode close button can cancel loading that is still running.
     */
    private LoadContact loadContact;
    private RelativeLayout rlProgressBar;
    private ImageButton imageCloseButton;

    /**
     * Get Import contact dialog instance
     *
     * @param context context
     * @return ImportContactDialogFragment ImportContactDialogFragment
     */
    public static ImportContactDialogFragment newInstance(final Context context) {
        // The context argument is not read and no arguments bundle is set; all setup happens in
        // onCreateView.
        return new ImportContactDialogFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_contacts, container);

        // The no-title feature is requested here because the returned view has not yet been set as
        // the dialog's content, and requestFeature must be called before content is added.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        linearLayoutContactDetails = (LinearLayout) view.findViewById(R.id.linearLayoutContactDetail);
        searchlayout = (LinearLayout) view.findViewById(R.id.searchLayout);
        contactsList = (ListView) view.findViewById(R.id.contacts_list);
        txPhoneHeaderFont = (TextView) view.findViewById(R.id.detailedPhone);
        txEmailHeaderFont = (TextView) view.findViewById(R.id.detailedEmail);
        txAddressHeaderFont = (TextView) view.findViewById(R.id.detailedAddress);
        listViewAddress = (ListView) view.findViewById(R.id.listviewAddress);
        listViewEmail = (ListView) view.findViewById(R.id.listviewEmail);
        listViewPhone = (ListView) view.findViewById(R.id.listviewPhone);
        okBtn = (Button) view.findViewById(R.id.okBtn);
        imageCloseButton = (ImageButton) view.findViewById(R.id.closeButton);
        imgBack = (ImageButton) view.findViewById(R.id.fragment_back);
        fragmentLayout = (LinearLayout) view.findViewById(R.id.dialog_content);
        search = (SearchView) view.findViewById(R.id.searchView);
        scrollView = (ScrollView) view.findViewById(R.id.scrollContactDetail);
        contactPerson = (TextView) view.findViewById(R.id.dialog_title_text);
        rlProgressBar = (RelativeLayout) view.findViewById(R.id.progressLayoutId);
        // Must run after the findViewById calls above, because it registers listeners on the
        // search and close views and starts a task whose onPreExecute toggles the search and
        // progress layouts.
        openContactList();
        // Clears the window background so only the inflated layout's own drawing is visible around
        // the dialog.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return view;
    }

    /**
     * Queries every contact sorted by display name, starts background loading only when at least
     * one row exists, and wires search filtering and the close button. Any exception is logged and
     * swallowed, so listeners registered after the failing step stay unset.
     */
    private void openContactList() {

        try {
            contactInfos = new ArrayList<>();
            getActivity().getContentResolver();
            // A null projection returns all columns, and a null selection returns every contact
            // row.
            contactsCursor = getActivity().getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    null,
                    null,
                    null,
                    ContactsContract.Contacts.DISPLAY_NAME + " ASC"
            );

            if (contactsCursor != null) {

                // With zero contacts the cursor is closed at once and no task starts, so adapter
                // stays null and typing in the search box has no effect.
                if (contactsCursor.getCount() == 0) {

                    contactsCursor.close();
                    Toast toast = Toast.makeText(getActivity(),
                            getResources().getString(R.string.no_contacts),
                            Toast.LENGTH_LONG);
                    toast.show();
                } else {

                    loadContact = new LoadContact();
                    // execute is called on the UI thread, so onPreExecute runs before this
                    // returns; doInBackground then runs on a worker thread.
                    loadContact.execute();
                }

            }
            // Looks up the platform's internal search plate view by name. getIdentifier returns 0
            // when the name is unknown, which makes findViewById return null, and the check below
            // covers that case.
            int id = search.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
            View searchPlate = search.findViewById(id);
            if (searchPlate != null) {
                searchPlate.setBackgroundColor(Color.WHITE);
            }
            search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the SearchView's default
                    // behaviour; filtering happens only on text change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Text typed before loading finishes is ignored and is not replayed once the
                    // adapter exists. For example, "  Ann " is passed as "Ann", while "   " or
                    // null is passed as "".
                    if (adapter != null) {
                        // A blank or whitespace-only query shows all contacts again; others are
                        // trimmed first.
                        if ((newText != null) && (!newText.trim().equals(""))) {

                            adapter.filter(newText.trim());
                        } else {
                            adapter.filter("");
                        }

                    }
                    return false;
                }
            });

            imageCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loadContact != null) {
                        // Cancelling with interrupt makes AsyncTask skip onPostExecute, so the
                        // list is never populated after the dialog closes.
                        loadContact.cancel(true);

                    }
                    dismiss();

                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception ", e);

        }
    }

    /**
     * Switches the dialog from list mode to detail mode for one contact. It fills the phone, email
     * and address lists, preselects the first entry of each, and on OK copies the picks into the
     * activity. Phones are multi-select, held in phoneNums; email and address are single-select,
     * held in selected.
     */
    private void openContactDetail(final Contacts data) {
        scrollView.setVisibility(View.VISIBLE);
        setListViewHeightBasedOnChildren(null);
        imgBack.setVisibility(View.VISIBLE);
        linearLayoutContactDetails.setVisibility(View.VISIBLE);
        searchlayout.setVisibility(View.GONE);
        contactsList.setVisibility(View.GONE);
        listViewPhone.setVisibility(View.VISIBLE);
        listViewEmail.setVisibility(View.VISIBLE);
        listViewAddress.setVisibility(View.VISIBLE);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_regular.ttf");

        contactPerson.setText(data.getName());
        // Only names longer than five characters are forced onto one line. For example, "Anna" (4)
        // keeps the layout's default, while "Johanna" (7) becomes single-line.
        if (data.getName().length() > 5) {
            contactPerson.setSingleLine(true);
        }
        txPhoneHeaderFont.setTypeface(font);
        txEmailHeaderFont.setTypeface(font);
        txAddressHeaderFont.setTypeface(font);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View checkBoxRowView = inflater.inflate(R.layout.single_select_contact_list, null);

        CheckedTextView rbPhone = (CheckedTextView) checkBoxRowView.findViewById(R.id.contactDetailItem);

        rbPhone.setTypeface(font);

        // Slot 1 holds the email; slots 2 to 5 hold street, postal code, city and country. A slot
        // stays null when the contact has no such data, and setText(null) then leaves the target
        // field empty.
        final String[] selected = new String[6];

        // Starts with the first number and records toggles in tap order, which is also the order
        // of the comma-joined output.
        final List<String> phoneNums = new ArrayList<>();

        if ((data.getPhoneList() != null) && (data.getPhoneList().size() != 0)) {

            ArrayAdapter adapterPhone = new ArrayAdapter<>(getActivity(),
                    R.layout.single_select_contact_list,
                    data.getPhoneList());

            listViewPhone.setAdapter(adapterPhone);
            // Called after setAdapter so the rows can be measured. The list is then tall enough to
            // show every row inside the enclosing ScrollView.
            setListViewHeightBasedOnChildren(listViewPhone);

            // The first row is checked and its number added to phoneNums, so the visible check
            // state and the collected numbers start out consistent.
            listViewPhone.setItemChecked(0, true);
            phoneNums.add(data.getPhoneList().get(0));
            TextView sTextView = (TextView) checkBoxRowView.findViewById(R.id.contactDetailItem);
            sTextView.setTypeface(font);

        } else {
            listViewPhone.setAdapter(null);
            listViewPhone.setVisibility(View.GONE);
        }
        if ((data.getEmailList() != null) && (!data.getEmailList().isEmpty()) && (data.getEmailList().size() != 0)) {

            ArrayAdapter adapterEmail = new ArrayAdapter<>(getActivity(),
                    R.layout.single_select_contact_list,
                    data.getEmailList());

            listViewEmail.setAdapter(adapterEmail);
            setListViewHeightBasedOnChildren(listViewEmail);

            listViewEmail.setItemChecked(0, true);
            selected[1] = data.getEmailList().get(0);
            TextView sTextView = (TextView) checkBoxRowView.findViewById(R.id.contactDetailItem);
            sTextView.setTypeface(font);
        } else {
            listViewEmail.setAdapter(null);
            listViewEmail.setVisibility(View.GONE);

        }
        if ((data.getAddressList() != null) && (!data.getAddressList().isEmpty()) && (data.getAddressList().size() != 0)) {

            List<String> addressList = new ArrayList<>();

            // Builds one display string per address, skipping null parts. For example, street
            // "Main 5", no PO box, postal "12345", city "Town", country "Land" gives "Main 5
            // \n12345 Town \nLand". A null street starts the line with a single space.
            for (ContactPersonAddress address : data.getAddressList()) {

                String addrsLine;

                if (address.getStreet() != null) {
                    addrsLine = address.getStreet() + " ";
                } else {
                    addrsLine = " ";
                }
                if (address.getPoBoxNumber() != null) {
                    addrsLine += " " + address.getPoBoxNumber();
                }
                if (address.getPostalCode() != null) {
                    addrsLine += " \n" + address.getPostalCode();
                }
                if (address.getCity() != null) {
                    addrsLine += " " + address.getCity();
                }
                if (address.getCountry() != null) {
                    addrsLine += " \n" + address.getCountry();
                }
                addressList.add(addrsLine);
            }

            ArrayAdapter adapterAddress = new ArrayAdapter<>(getActivity(),
                    R.layout.single_select_contact_list, addressList);

            listViewAddress.setAdapter(adapterAddress);
            setListViewHeightBasedOnChildren(listViewAddress);

            listViewAddress.setItemChecked(0, true);
            // Copies only four fields of the first address. The PO box appears in the list text
            // but is never written to the activity.
            selected[2] = data.getAddressList().get(0).getStreet();
            selected[3] = data.getAddressList().get(0).getPostalCode();
            selected[4] = data.getAddressList().get(0).getCity();
            selected[5] = data.getAddressList().get(0).getCountry();
            TextView sTextView = (TextView) checkBoxRowView.findViewById(R.id.contactDetailItem);
            sTextView.setTypeface(font);
        } else {
            listViewAddress.setAdapter(null);
            listViewAddress.setVisibility(View.GONE);

        }

        listViewPhone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (phoneNums != null) {
                    // Each tap toggles a number: it is added if absent and removed if present.
                    // Equal strings in two rows therefore share one entry.
                    if (!phoneNums.contains(data.getPhoneList().get(position))) {
                        phoneNums.add(data.getPhoneList().get(position));
                    } else {
                        phoneNums.remove(data.getPhoneList().get(position));
                    }
                }
            }
        });

        listViewEmail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Single choice: the most recently tapped email wins.
                selected[1] = data.getEmailList().get(position);
            }
        });

        listViewAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The four fields are replaced together from the tapped address, so they always
                // come from the same entry.
                selected[2] = data.getAddressList().get(position).getStreet();
                selected[3] = data.getAddressList().get(position).getPostalCode();
                selected[4] = data.getAddressList().get(position).getCity();
                selected[5] = data.getAddressList().get(position).getCountry();
            }
        });

        okBtn.setVisibility(View.VISIBLE);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target EditTexts are looked up by id in the hosting activity's layout, not
                // in this dialog's view.
                dismiss();
                EditText editContactPerson = (EditText) getActivity().findViewById(R.id.editConatctPerson);
                editContactPerson.setText(data.getName());
                EditText editPhone = (EditText) getActivity().findViewById(R.id.editPhone);
                String phone = "";
                // Joins the numbers with commas and no trailing comma. For example, ["111","222"]
                // gives "111,222"; one number gives just that number; none gives "", which clears
                // the field.
                for (int index = 0; index < phoneNums.size(); ++index) {

                    if (index == phoneNums.size() - 1) {
                        phone += phoneNums.get(index);
                    } else {
                        phone += phoneNums.get(index) + ",";
                    }
                }
                editPhone.setText(phone);
                EditText editEmail = (EditText) getActivity().findViewById(R.id.editEmail);
                editEmail.setText(selected[1]);
                EditText editStreet = (EditText) getActivity().findViewById(R.id.editStreet);
                editStreet.setText(selected[2]);
                EditText editZipcode = (EditText) getActivity().findViewById(R.id.editZip);
                editZipcode.setText(selected[3]);
                EditText editCity = (EditText) getActivity().findViewById(R.id.editCity);
                editCity.setText(selected[4]);
                EditText editCountry = (EditText) getActivity().findViewById(R.id.editCountry);
                editCountry.setText(selected[5]);

            }
        });

        imageCloseButton.setVisibility(View.VISIBLE);
        // Replaces the list-mode listener without cancelling the task. This view is reachable only
        // from the click handler set in onPostExecute, so loading has already finished.
        imageCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }

        });

        // Returns to list mode. The detail lists keep their old adapters until the next
        // openContactDetail call overwrites them.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactPerson.setText(getResources().getString(R.string.contacts));
                fragmentLayout.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.VISIBLE);
                okBtn.setVisibility(View.GONE);
                imgBack.setVisibility(View.GONE);
                linearLayoutContactDetails.setVisibility(View.GONE);
                searchlayout.setVisibility(View.VISIBLE);
                contactsList.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Measures every adapter row and sets the ListView's height to their sum plus the dividers
     * between rows. The list then needs no scrolling of its own. It returns early when the list or
     * its adapter is null.
     */
    private static void setListViewHeightBasedOnChildren(final ListView listView) {

        if (listView == null) return;
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {

            return;
        }

        // UNSPECIFIED lets each row take its natural width. The height spec 0 passed to measure
        // below also means size 0 with UNSPECIFIED mode, because that mode's constant is 0.
        int listViewWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

        int totalHeight = 0;
        int adapterCount = listAdapter.getCount();
        View listItem = null;
        for (int size = 0; size < adapterCount; size++) {
            // Passing the previous row back as the convert view lets the adapter reuse one view
            // for all measurements instead of creating one per row.
            listItem = listAdapter.getView(size, listItem, listView);
            if (size == 0) { // If it is the first item in list.
                // Only the first row gets explicit layout params; the later iterations reuse that
                // same view when the adapter honours the convert view.
                listItem.setLayoutParams(new ViewGroup.LayoutParams(listViewWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(listViewWidth, 0);
            totalHeight += listItem.getMeasuredHeight();

        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers are counted between rows only. For example, 3 rows of 48 px with a 2 px divider
        // give 144 + 2 × 2 = 148. Math.max keeps an empty adapter at 0 instead of a negative
        // divider count.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, adapterCount - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();

    }

    /**
     * Loads all contact details off the UI thread. onPreExecute and onPostExecute run on the UI
     * thread and swap the progress layout with the search layout.
     */
    class LoadContact extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            searchlayout.setVisibility(View.GONE);
            rlProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each contact row triggers three more content-provider queries (phones, emails,
            // postal addresses), so loading time grows with the number of contacts.
            if (contactsCursor != null) {
                while (contactsCursor.moveToNext()) {
                    List<String> phoneNumbers = new ArrayList<>();
                    List<String> emails = new ArrayList<>();
                    List<ContactPersonAddress> addressArrayList = new ArrayList<>();

                    String id = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));


                    // Uses the application context rather than the activity, so the queries do not
                    // depend on the fragment still being attached.
                    Cursor phoneCursor = ThermalApp.getMMAppContext().getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);

                    while (phoneCursor.moveToNext()) {
                        String phnNumber = phoneCursor.getString(phoneCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        phoneNumbers.add(phnNumber);
                    }
                    phoneCursor.close();

                    Cursor emailCursor = ThermalApp.getMMAppContext().getContentResolver().query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);


                    while (emailCursor.moveToNext()) {
                        String emailAddress = emailCursor.getString(emailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        emails.add(emailAddress);
                    }
                    emailCursor.close();
                    // Unlike the phone and email queries, the postal selection concatenates the
                    // contact id into the SQL text instead of passing it as a bound argument.
                    Cursor cursor = ThermalApp.getMMAppContext().getContentResolver().query(
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=" + id, null, null);
                    while (cursor.moveToNext()) {
                        String address = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        String poBox = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                        String city = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                        String country = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                        String postCode = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));

                        ContactPersonAddress contactPersonAddress = new ContactPersonAddress();
                        contactPersonAddress.setCountry(country);
                        contactPersonAddress.setCity(city);
                        contactPersonAddress.setStreet(address);
                        contactPersonAddress.setPostalCode(postCode);
                        contactPersonAddress.setPoBoxNumber(poBox);

                        addressArrayList.add(contactPersonAddress);
                    }

                    cursor.close();
                    // Contacts with no phones, emails or addresses are still added with empty
                    // lists; openContactDetail hides the matching list views for those.
                    Contacts contacts = new Contacts();
                    contacts.setName(name);
                    contacts.setPhoneList(phoneNumbers);
                    contacts.setEmailList(emails);
                    contacts.setAddressList(addressArrayList);
                    contactInfos.add(contacts);

                }
                // Closing here, after the loop, is the only place a non-empty contacts cursor is
                // closed.
                contactsCursor.close();
            } else {

                // Reached only with a null cursor, and openContactList starts the task only with a
                // non-null one.
                Log.e("Cursor close 1", "----------------");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            rlProgressBar.setVisibility(View.GONE);
            searchlayout.setVisibility(View.VISIBLE);
            // Built only after doInBackground has finished filling contactInfos, so the adapter
            // never sees the list while the worker thread is still adding to it.
            adapter = new ContactListAdapter(contactInfos, getActivity());
            contactsList.setAdapter(adapter);
            contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                    // The row position is used directly as an index into contactInfos, in the
                    // order the background loop added the contacts.
                    Contacts contacts = contactInfos.get(position);

                    openContactDetail(contacts);

                }
            });
            // Fast scrolling adds a draggable thumb, which helps with long, name-sorted contact
            // lists.
            contactsList.setFastScrollEnabled(true);
        }

        /**
         * The task never publishes progress, so this override only delegates to the superclass.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }
}
