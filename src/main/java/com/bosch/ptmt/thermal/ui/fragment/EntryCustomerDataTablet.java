/*
 * Collects a new project's name, customer address and contact details plus seven feature
 * checkboxes, and hands the resulting ProjectModel to the host activity through
 * OnFragmentChangedListener before closing. Item selections routed to onItemSelected set the
 * checkbox presets, and entry 9 saves and restores them through the "MMPreferences" shared
 * preferences. openContactList shows a PopupWindow over the device contacts. It is reached after
 * READ_CONTACTS is granted or when saved popup state is restored. LoadContact fills contactInfos
 * off the main thread, and openContactDetail lets the user pick phones, an email and an address
 * that its OK button copies into the form. The popup's open flags, selected position and search
 * text are saved across recreation and used to rebuild it.
 */
package com.bosch.ptmt.thermal.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.model.ContactPersonAddress;
import com.bosch.ptmt.thermal.model.Contacts;
import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.ui.adapter.ContactListAdapter;
import com.bosch.ptmt.thermal.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Dialog Box for creating the new project with customer data details.
 */
public class EntryCustomerDataTablet extends AbstractDialogFragment implements
        AdapterView.OnItemSelectedListener {

    /**
     * Bundle key under which newInstance stores the dialog title, so the title survives the
     * fragment being recreated.
     */
    private static final String KEY_TITLE = "title";
    /**
     * Keys for the contact popup state. onSaveInstanceState writes them only while the popup is
     * showing.
     */
    private static final String STATE_POPUP_OPEN = "POPUP_OPEN";
    private static final String STATE_POSITION = "POSITION";
    private static final String STATE_POPUP_OPEN_DETAIL = "POPUP_DETAIL";
    /**
     * Preferences holding the last checkbox selection for entry 9. nsuserdefaults is its editor,
     * created once in onCreate and reused for each save by the create button.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor nsuserdefaults;
    private Context mContext;
    private EditText textProjectName;
    private EditText streetName;
    private EditText zipCode;
    private EditText city;
    private EditText country;
    private EditText phone;
    private EditText emailAddress;
    private EditText customerName;
    private EditText firstName;
    private EditText lastName;
    private CheckBox detailedPlanCheckBox;
    private CheckBox areaCalculatorCheckBox;
    private CheckBox quickSketchCheckBox;
    private CheckBox wallCheckBox;
    private CheckBox picturesCheckBox;
    private CheckBox thermoMeasuringCheckBox;
    private CheckBox thermalImagesCheckBox;
    private ListView listView;
    private ContactListAdapter adapter;
    private  Cursor contactsCursor;
    /**
     * isPopUpOpen, when restored as true, makes onCreated rebuild the contact list.
     * isDetailPopUpOpen tells LoadContact.onPostExecute to reopen the detail view for position.
     */
    private boolean isPopUpOpen = false;
    private boolean isDetailPopUpOpen = false;
    /**
     * Last index passed to onItemSelected. It starts at 9, so until a selection arrives the create
     * button saves the checkbox choices to preferences, just as it does for entry 9.
     */
    private int userRole = 9;
    /**
     * Contacts read by LoadContact in the main cursor's order, which is display name ascending.
     * openContactList replaces it with a new list each time, and position and list taps index into
     * it.
     */
    private ArrayList<Contacts> contactInfos = null;
    private Contacts contactData = new Contacts();
    private LoadContact loadContact;
    private View contactsView;
    private PopupWindow popupWindowContacts;
    private Button importContact;
    private RelativeLayout rlProgressBar;
    /**
     * Last non-blank query typed in the popup. The dismiss listener and the back button clear it.
     * It is saved so that a restored detail view can reapply the filter.
     */
    private String search_string = "";
    private static final String SEARCH_STRING = "SEARCH_STRING";
    /**
     * Index in contactInfos of the contact whose detail was last opened. Being static, its value
     * is shared by all instances and outlives a single fragment, besides being written to the
     * bundle.
     */
    private static int position;

    private Typeface mFont_boschsans_regular;
    private OnFragmentChangedListener mCallback;
    EditText streetNo;

    /**
     * mContext is set here directly, and onAttach later replaces it with the activity's base
     * context.
     */
    public static EntryCustomerDataTablet newInstance(Context context, String title) {
        EntryCustomerDataTablet frag = new EntryCustomerDataTablet();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        frag.mContext = context;
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps contactInfos non-null before anything reads it, even if no contact list is ever
        // opened.
        if(contactInfos==null) {
            contactInfos = new ArrayList<Contacts>();
        }
        // The keys exist only if the popup was showing at save time. Otherwise both flags read
        // false, position reads 0 and search_string becomes null.
        if (savedInstanceState != null) {
            isPopUpOpen = savedInstanceState.getBoolean(STATE_POPUP_OPEN);
            isDetailPopUpOpen = savedInstanceState.getBoolean(STATE_POPUP_OPEN_DETAIL);
            position = savedInstanceState.getInt(STATE_POSITION, 0);
            search_string = savedInstanceState.getString(SEARCH_STRING);
        }
        // Cancels a contacts loader still referenced by this instance. cancel(true) also
        // interrupts its background thread if it is running.
        if(loadContact != null) {
            loadContact.cancel(true);
        }
        // This file is read in onItemSelected case 9 and written by the create button when
        // userRole is 9.
        preferences = getActivity().getSharedPreferences("MMPreferences", Context.MODE_PRIVATE);
        nsuserdefaults = preferences.edit();
        nsuserdefaults.apply();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is written before dismiss because dismissing fires the OnDismissListener, which
        // resets isPopUpOpen, isDetailPopUpOpen and search_string. Writing afterwards would save
        // cleared values. onCreated rebuilds the popup from the saved flag.
        if (popupWindowContacts != null && popupWindowContacts.isShowing()) {
            outState.putBoolean(STATE_POPUP_OPEN, isPopUpOpen);
            outState.putBoolean(STATE_POPUP_OPEN_DETAIL, isDetailPopUpOpen);
            outState.putInt(STATE_POSITION, position);
            outState.putString(SEARCH_STRING, search_string);
            popupWindowContacts.dismiss();

        }
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean _permissionGranted = false;
        // Request code 40 matches the one passed to requestPermissions in
        // requestContactsPermission. Any other code is left to the superclass.
        switch (requestCode) {
            case 40:
                // An interrupted request can deliver an empty grantResults array, so the length is
                // checked before reading the single READ_CONTACTS result.
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _permissionGranted = true;
                }
                if (_permissionGranted) {
                    openContactList();
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.contacts_permission_denied),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
    }
    @Override
    void onCreated() {
        // The dialog is shown without a title bar.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        textProjectName = (EditText) findViewById(R.id.editText_ProjectName);
        streetName = (EditText) findViewById(R.id.editStreet);
        zipCode = (EditText) findViewById(R.id.editZip);
        city = (EditText) findViewById(R.id.editCity);
        country = (EditText) findViewById(R.id.editCountry);
        phone = (EditText) findViewById(R.id.editPhone);
        emailAddress = (EditText) findViewById(R.id.editEmail);
        customerName = (EditText) findViewById(R.id.editConatctPerson);
        firstName = (EditText) findViewById(R.id.editText_FirstName);
        lastName = (EditText) findViewById(R.id.editTextLastName);
        setCustomFont();
        // Prefills a default project name and moves the cursor to its end, so typing appends to
        // it.
        textProjectName.setText(R.string.new_project_name);
        textProjectName.setSelection(textProjectName.getText().length());

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Trims every form field and creates a project only for a non-empty name. It copies the
        // fields and checked features onto the project, marks it modified, and passes it to the
        // host before closing the dialog.
        findViewById(R.id.btn_create_project).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IProjectManager projectManager = ThermalApp
                        .getProjectManager(getActivity());
                String projectName = textProjectName.getText().toString().trim();
                String streetName = EntryCustomerDataTablet.this.streetName.getText().toString().trim();
                String zipCode = EntryCustomerDataTablet.this.zipCode.getText().toString().trim();
                String city = EntryCustomerDataTablet.this.city.getText().toString().trim();
                String phone = EntryCustomerDataTablet.this.phone.getText().toString().trim();
                String emailAddress = EntryCustomerDataTablet.this.emailAddress.getText().toString().trim();
                String country = EntryCustomerDataTablet.this.country.getText().toString().trim();
                String customerName = EntryCustomerDataTablet.this.customerName.getText().toString().trim();
                String firstName  = EntryCustomerDataTablet.this.firstName.getText().toString().trim();
                String lastName  = EntryCustomerDataTablet.this.lastName.getText().toString().trim();
                // A blank or whitespace-only name creates nothing and shows a required error on
                // the name field. The text watcher below clears that error on the next edit.
                if (!projectName.isEmpty()) {
                    ProjectModel project = projectManager
                            .createProjectWithName(projectName);

                    project.setName(projectName);
                    project.setStreet(streetName);
                    project.setZipCode(zipCode);
                    project.setCity(city);
                    project.setCustomerName(customerName);
                    project.setCountry(country);
                    project.setCreatedDate(new Date());
                    project.setPhone(phone);
                    project.setEmail(emailAddress);
                    project.setFirstName(firstName);
                    project.setLastName(lastName);
                    // Each feature flag is set only to true when its box is checked. Unchecked
                    // boxes leave whatever value the new project already has.
                    if (detailedPlanCheckBox.isChecked()) {
                        project.setCheckboxDetailedPlan(true);
                    }
                    if (areaCalculatorCheckBox.isChecked()) {
                        project.setCheckboxAreaCalulator(true);
                    }
                    if (quickSketchCheckBox.isChecked()) {
                        project.setCheckboxQuickSketch(true);
                    }
                    if (wallCheckBox.isChecked()) {
                        project.setCheckboxWall(true);
                    }
                    if (picturesCheckBox.isChecked()) {
                        project.setCheckboxPicture(true);
                    }
                    if (thermoMeasuringCheckBox.isChecked()) {
                        project.setCheckboxThermoMeasuring(true);
                    }
                    if (thermalImagesCheckBox.isChecked()) {
                        project.setCheckboxThermalImages(true);
                    }

                    // userRole is the index last passed to onItemSelected, or 9 if no selection
                    // came.
                    project.setUserRole(userRole);
                    project.setModified(true);
                    // mCallback is the host activity cast in onAttach. It receives the project
                    // before the dialog is dismissed.
                    mCallback.onProjectCreate(project);

                    dismiss();
                } else {
                    textProjectName.setError(getResources().getString(R.string.required));
                }
                // For entry 9 the current checkbox states are stored so that case 9 of
                // onItemSelected restores them later. This runs whether or not a project was
                // created, and commit writes synchronously.
                if (userRole == 9) { // save selection
                    nsuserdefaults.putBoolean("prefDetailedPlan", detailedPlanCheckBox.isChecked());
                    nsuserdefaults.putBoolean("prefAreaCalc", areaCalculatorCheckBox.isChecked());
                    nsuserdefaults.putBoolean("prefQuickSketch", quickSketchCheckBox.isChecked());
                    nsuserdefaults.putBoolean("prefWall", wallCheckBox.isChecked());
                    nsuserdefaults.putBoolean("prefPictures", picturesCheckBox.isChecked());
                    nsuserdefaults.putBoolean("prefThermoMeasuring", thermoMeasuringCheckBox.isChecked());
                    nsuserdefaults.putBoolean("prefThermalImages", thermalImagesCheckBox.isChecked());
                    nsuserdefaults.commit();
                }
            }
        });

        textProjectName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the name removes the required error set by the create button.
                textProjectName.setError(null);
            }
        });

        // After recreation with the popup open, the keyboard is kept hidden and the popup is
        // rebuilt. LoadContact then reopens the detail view if isDetailPopUpOpen was saved as
        // true.
        if (isPopUpOpen) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            openContactList();
        }
    }

    /**
     * When shouldShowRequestPermissionRationale returns false, an OK/Cancel explanation is shown
     * first and the system request follows only on OK. When it returns true, the request is made
     * at once. Both paths use request code 40.
     */
    private void requestContactsPermission() {
        if (!shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS)) {
            showMessageOKCancel(getString(R.string.request_contacts_permission),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[] {
                                    android.Manifest.permission.READ_CONTACTS},
                                    40);
                        }
                    }
            );
            return;
        }

        requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS},
                40);
    }
    /**
     * The negative button has a null listener, so Cancel only closes the alert and no permission
     * request is made.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show();
    }
/*===============================================================================================
								OPEN CONTACT LIST
 *----------------------------------------------------------------------------------
 * Shows a popup with the device contacts, sorted by display name and loaded in the background.
================================================================================================*/

    @SuppressLint("InflateParams")
    private void openContactList() {
        try {

            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The flag is set before the query. The dismiss listener and the OK button set it back
            // to false.
            isPopUpOpen = true;
            contactsView = inflater.inflate(R.layout.bg_contacts_popup_window,
                    (ViewGroup) findViewById(R.id.contacts_list_popup));
            // A fresh list per opening, so LoadContact does not append the same contacts a second
            // time.
            contactInfos = new ArrayList<Contacts>();
            getActivity().getContentResolver();
            listView = (ListView) contactsView.findViewById(R.id.contacts_list);
            // Queries all contacts sorted by display name ascending. LoadContact reads and closes
            // this cursor, or it is closed just below when it has no rows.
            contactsCursor = getActivity().getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name ASC");
            if (contactsCursor != null) {
                // With zero contacts, a toast is shown, the cursor is closed, and no popup or
                // loader is created.
                if (contactsCursor.getCount() == 0) {
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.no_contacts),
                            Toast.LENGTH_LONG).show();
                    contactsCursor.close();
                } else {
                    // Size comes from integer resources. The popup is focusable and gets a
                    // transparent ColorDrawable background, so only contactsView's own layout is
                    // drawn.
                    popupWindowContacts = new PopupWindow(contactsView,
                            getResources()
                                    .getInteger(R.integer.contacts_width),
                            getResources().getInteger(
                                    R.integer.contacts_height), true);
                    popupWindowContacts.setBackgroundDrawable(new ColorDrawable());

                    // Showing is posted to the main thread's queue instead of being done inline,
                    // so it runs after the current callback returns. The popup drops down from
                    // importContact, shifted by resource offsets.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            popupWindowContacts
                                    .showAsDropDown(
                                            importContact,
                                            getResources()
                                                    .getInteger(
                                                            R.integer.contacts_popup_offset_x),
                                            getResources()
                                                    .getInteger(
                                                            R.integer.contacts_popup_offset_y));
                        }
                    });

                    // Every dismissal, whether from OK, state saving or the popup closing itself,
                    // stops the loader, returns orientation to sensor control after LoadContact's
                    // lock, and clears the popup flags and the search text.
                    popupWindowContacts.setOnDismissListener(
                            new PopupWindow.OnDismissListener() {

                                @Override
                                public void onDismiss() {
                                    if (loadContact != null) {
                                        loadContact.cancel(true);
                                    }
                                    getActivity().setRequestedOrientation(
                                            ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                    isPopUpOpen = false;
                                    isDetailPopUpOpen = false;
                                    search_string = "";
                                }
                            });
                    // Started last because LoadContact uses contactsCursor, contactsView and
                    // listView, which are all set above.
                    loadContact = new LoadContact();
                    loadContact.execute();
                }
            }
            SearchView searchView = (SearchView) contactsView.findViewById(R.id.searchView);
            // Looks up the platform's search plate view by resource name. If no such id resolves,
            // the lookup yields null and the background stays unchanged.
            int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
            View searchPlateView=searchView.findViewById(searchPlateId);
            if (null!=searchPlateView) {
                searchPlateView.setBackgroundColor(Color.WHITE);
            }
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (adapter != null) {
                        if(newText != null && !newText.trim().equals("")){
                            search_string = newText;
                        }
                    }
                    adapter.filter(newText.trim());
                    return false;
                }
            });


        } catch (Exception e) {
            // Any exception while building the popup is only logged, and the dialog itself stays
            // open.
            Log.e("EntryCustomerDataTablet ", "error in opening the contact item e", e);
        }
    }

    /**
     * Switches the inflated popup from list mode to detail mode for one contact. Phone numbers can
     * be multi-selected into phoneList, while email and address are single choices held in
     * contactDetails. The first entry of each list starts checked. OK copies the choices into the
     * form; back returns to list mode.
     */
    private void openContactDetail(final Contacts contactData) {
        isDetailPopUpOpen = true;
        LinearLayout contactItemlayout = (LinearLayout) contactsView.findViewById(R.id.linearLayoutContactDetail);
        LinearLayout searchLayout = (LinearLayout) contactsView.findViewById(R.id.searchLayout);
        ListView cont_list = (ListView)contactsView.findViewById(R.id.contacts_list);
        contactItemlayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        cont_list.setVisibility(View.GONE);
        ((ScrollView)contactsView.findViewById(R.id.scrollContactDetail)).setVisibility(View.VISIBLE);
        DeviceUtils.setListViewHeightBasedOnChildren(null);
        final ListView address = (ListView) contactsView.findViewById(R.id.listviewAddress);
        final ListView email = (ListView) contactsView.findViewById(R.id.listviewEmail);
        final ListView phone = (ListView) contactsView.findViewById(R.id.listviewPhone);
        phone.setVisibility(View.VISIBLE);
        email.setVisibility(View.VISIBLE);
        address.setVisibility(View.VISIBLE);

        // set temporary title of popup
        TextView txtTitle = (TextView) contactsView
                .findViewById(R.id.txt_contacts);
        // The popup title shows the contact's name while in detail mode. The back button restores
        // the generic contacts title.
        txtTitle.setText(contactData.getName());
        txtTitle.setTypeface(mFont_boschsans_regular);
        TextView txt= (TextView) contactsView.findViewById(R.id.detailedPhone);
        txt.setTypeface(mFont_boschsans_regular);
        TextView text1= (TextView) contactsView.findViewById(R.id.detailedEmail);
        text1.setTypeface(mFont_boschsans_regular);
        TextView text2= (TextView) contactsView.findViewById(R.id.detailedAddress);
        text2.setTypeface(mFont_boschsans_regular);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams") View container = inflater.inflate(R.layout.single_select_contact_list, null);
        CheckedTextView items = (CheckedTextView) container.findViewById(R.id.contactDetailItem);
        items.setTypeface(mFont_boschsans_regular);

        contactData.getName();
        Log.d("name of the contact",contactData.getName());

        Log.d("address of the contact", "address" + contactData.getAddressList());
        Log.d("email of the contact", "emails" + contactData.getEmailList());
        // Slots: 0 is set to an empty string on OK, 1 holds the email, 2 the street, 3 the postal
        // code, 4 the city and 5 the country. Slots without a selection stay null.
        final String contactDetails[] = new String[6];
        final List<String> phoneList = new ArrayList<String>();
        // When the contact has numbers, the first is shown checked and preloaded into phoneList,
        // so pressing OK without any taps still imports it. A null or empty list hides the phone
        // list.
        if (contactData.getPhoneList() != null && contactData.getPhoneList().size() != 0) {
            phone.setAdapter(new ArrayAdapter<String>(getActivity().getBaseContext(),
                    R.layout.single_select_contact_list, contactData.getPhoneList()));
            DeviceUtils.setListViewHeightBasedOnChildren(phone);
            phone.setItemChecked(0, true);
            phoneList.add(contactData.getPhoneList().get(0));
            CheckedTextView check = (CheckedTextView) container.findViewById(R.id.contactDetailItem);
            check.setTypeface(mFont_boschsans_regular);

        }else{
            phone.setAdapter(null);
            phone.setVisibility(View.GONE);
        }
        if (contactData.getEmailList() != null && !contactData.getEmailList().isEmpty() &&
                contactData.getEmailList().size() != 0) {
            email.setAdapter(new ArrayAdapter<String>(getActivity().getBaseContext(),
                    R.layout.single_select_contact_list, contactData.getEmailList()));
            DeviceUtils.setListViewHeightBasedOnChildren(email);
            email.setItemChecked(0, true);
            contactDetails[1] = contactData.getEmailList().get(0);
            CheckedTextView check = (CheckedTextView) container.findViewById(R.id.contactDetailItem);
            check.setTypeface(mFont_boschsans_regular);
        }else{
            email.setAdapter(null);
            email.setVisibility(View.GONE);
        }
        if (contactData.getAddressList() != null && !contactData.getAddressList().isEmpty() &&
                contactData.getAddressList().size() != 0) {
            // Each address becomes one display line. For example, street "S", no PO box, postal
            // code "P", city "C" and country "K" give "S  \nP C \nK", with the postal code and the
            // country each starting a new line.
            List<String> addressList = new ArrayList<String>();
            for (ContactPersonAddress csAddress : contactData.getAddressList()) {
                String addressLine;
                if (csAddress.getStreet() != null) {
                    addressLine = csAddress.getStreet() + " ";
                } else {
                    addressLine = " ";
                }
                if (csAddress.getPoBoxNumber() != null) {
                    addressLine += " " + csAddress.getPoBoxNumber();
                }
                if (csAddress.getPostalCode() != null) {
                    addressLine += " \n" + csAddress.getPostalCode();
                }
                if (csAddress.getCity() != null) {
                    addressLine += " " + csAddress.getCity();
                }
                if (csAddress.getCountry() != null) {
                    addressLine += " \n" + csAddress.getCountry();
                }
                addressList.add(addressLine);
            }
            address.setAdapter(new ArrayAdapter<String>(getActivity().getBaseContext(),
                    R.layout.single_select_contact_list, addressList));
            DeviceUtils.setListViewHeightBasedOnChildren(address);
            address.setItemChecked(0, true);
            // Preselects the first address's separate parts rather than its formatted line, so OK
            // fills street, zip, city and country individually.
            contactDetails[2] = contactData.getAddressList().get(0).getStreet();
            contactDetails[3] = contactData.getAddressList().get(0).getPostalCode();
            contactDetails[4] = contactData.getAddressList().get(0).getCity();
            contactDetails[5] = contactData.getAddressList().get(0).getCountry();
            CheckedTextView check = (CheckedTextView) container.findViewById(R.id.contactDetailItem);
            check.setTypeface(mFont_boschsans_regular);
        }else{
            address.setAdapter(null);
            address.setVisibility(View.GONE);
        }

        // Taps toggle a number in phoneList: an absent number is added and a present one removed.
        // For example, tapping the preselected first row leaves the list empty, and tapping row
        // two then adds it. Because removal matches by string, identical numbers on two rows
        // toggle the same entry.
        phone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if(phoneList!=null){
                    if(!phoneList.contains(contactData.getPhoneList().get(arg2))){
                        phoneList.add(contactData.getPhoneList().get(arg2));
                    }else{
                        phoneList.remove(contactData.getPhoneList().get(arg2));
                    }
                }
            }
        });

        email.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // A tap replaces the single chosen email with the tapped row's address.
                contactDetails[1] = contactData.getEmailList().get(arg2);
            }
        });

        address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // A tap replaces all four address parts with those of the tapped row, keeping them
                // from the same address.
                contactDetails[2] = contactData.getAddressList().get(arg2).getStreet();
                contactDetails[3] = contactData.getAddressList().get(arg2).getPostalCode();
                contactDetails[4] = contactData.getAddressList().get(arg2).getCity();
                contactDetails[5] = contactData.getAddressList().get(arg2).getCountry();
            }
        });

        Button btnOk = (Button) contactsView.findViewById(R.id.okBtn);
        btnOk.setVisibility(View.VISIBLE);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing also fires the dismiss listener, which resets the detail flag, the
                // search text and the orientation.
                isPopUpOpen = false;
                popupWindowContacts.dismiss();
                // read data from all the fields and fill them accordingly..

                EditText conatacPerson = (EditText) findViewById(R.id.editConatctPerson);
                conatacPerson.setText(contactData.getName());

                contactDetails[0] = "";
                String phone = "";

                // Joins the selected numbers with commas and no trailing comma: ["111", "222"]
                // gives "111,222", and an empty list gives "".
                for(int index = 0; index<phoneList.size(); index++){
                    if(index == phoneList.size()-1){
                        phone+=phoneList.get(index);
                    }
                    else {
                        phone += phoneList.get(index)+",";
                    }
                }
                EditText projectPhoneNumber = (EditText)findViewById(R.id.editPhone);
                projectPhoneNumber.setText(phone);

                EditText edtEmail = (EditText) findViewById(R.id.editEmail);
                // A slot that is still null sets empty text, replacing whatever the field held
                // before.
                edtEmail.setText(contactDetails[1]);

                EditText edtStreet = (EditText) findViewById(R.id.editStreet);
                edtStreet.setText(contactDetails[2]);

                EditText edtZip = (EditText) findViewById(R.id.editZip);
                edtZip.setText(contactDetails[3]);

                EditText edtCity = (EditText) findViewById(R.id.editCity);
                edtCity.setText(contactDetails[4]);

                EditText edtCountry = (EditText) findViewById(R.id.editCountry);
                edtCountry.setText(contactDetails[5]);
            }
        });

        ImageButton btnDetailsBack = (ImageButton) contactsView.findViewById(R.id.backBtn);
        btnDetailsBack.setVisibility(View.VISIBLE);
        btnDetailsBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to list mode by hiding the detail layout and the OK and back buttons,
                // and showing the search bar and list again. Clearing search_string means a later
                // restore won't reapply the old filter.
                LinearLayout contactItem = (LinearLayout) contactsView
                        .findViewById(R.id.linearLayoutContactDetail);
                LinearLayout searchViewLayout = (LinearLayout) contactsView
                        .findViewById(R.id.searchLayout);
                ListView cont_list = (ListView) contactsView
                        .findViewById(R.id.contacts_list);
                View ok = contactsView.findViewById(R.id.okBtn);
                View back = contactsView.findViewById(R.id.backBtn);
                // set old title of popup
                TextView txtTitle = (TextView) contactsView
                        .findViewById(R.id.txt_contacts);
                txtTitle.setText(getResources().getString(R.string.contacts));
                ok.setVisibility(View.GONE);
                back.setVisibility(View.GONE);
                contactItem.setVisibility(View.GONE);
                searchViewLayout.setVisibility(View.VISIBLE);
                cont_list.setVisibility(View.VISIBLE);
                isDetailPopUpOpen = false;
                search_string ="";

            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // Keeps the soft keyboard hidden each time the dialog resumes, so no field opens it on its
        // own.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @SuppressLint("NewApi")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Replaces the context given to newInstance with the attaching activity's base context.
        mContext = activity.getBaseContext();
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host must implement OnFragmentChangedListener. Otherwise the ClassCastException
            // is logged and rethrown with the activity named in its message, which fails the
            // attach.
            mCallback = (OnFragmentChangedListener) activity;
        } catch (ClassCastException e) {
            Log.e("EntryCustomerDataTablet ", "ClassCastException ", e);
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");

        }
    }

    private void setCustomFont() {
        // The font is loaded from assets here, in onCreated, and openContactDetail reuses it for
        // the popup's texts.
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/boschsans_regular.ttf");
        getResources().getString(R.string.project_name);
        TextView text=(TextView) findViewById(R.id.textStreet);
        text.setTypeface(mFont_boschsans_regular);
        TextView text1=(TextView) findViewById(R.id.textCountry);
        text1.setTypeface(mFont_boschsans_regular);
        TextView text2=(TextView) findViewById(R.id.email);
        text2.setTypeface(mFont_boschsans_regular);
        TextView text3=(TextView) findViewById(R.id.editText_FirstName);
        text3.setTypeface(mFont_boschsans_regular);
        TextView text4=(TextView) findViewById(R.id.editTextLastName);
        text4.setTypeface(mFont_boschsans_regular);
        TextView text5=(TextView) findViewById(R.id.numberPhone);
        text5.setTypeface(mFont_boschsans_regular);


    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // The index is kept as userRole for the create button. Positions 0 to 8 apply fixed
        // presets, 9 restores the saved ones, and any other index leaves the boxes as they are.
        // For example, case 4 clears detailed plan, wall and area calculator and checks the other
        // four.
        userRole = position;
        switch (position) {
            case 0:
                setSelectedRoles(true, false, true, true, true, true, true);
                break;
            case 1:
                setSelectedRoles(true, true, true, true, false, false, true);
                break;
            case 2:
                setSelectedRoles(false, true, true, true, true, true, true);
                break;
            case 3:
                setSelectedRoles(false, true, true, true, true, true, true);
                break;
            case 4:
                setSelectedRoles(false, true, false, false, true, true, true);
                break;
            case 5:
                setSelectedRoles(false, true, true, true, true, true, true);
                break;
            case 6:
                setSelectedRoles(true, true, false, true, true, true, true);
                break;
            case 7:
                setSelectedRoles(true, true, true, true, false, true, true);
                break;
            case 8:
                setSelectedRoles(false, false, false, true, false, false, true);
                break;
            // Each key defaults to true when no selection has been saved yet, so the first use has
            // every box checked.
            case 9:
                // restore the last saved selection
                setSelectedRoles(preferences.getBoolean("prefDetailedPlan", true)
                        , preferences.getBoolean("prefQuickSketch", true)
                        , preferences.getBoolean("prefWall", true)
                        , preferences.getBoolean("prefAreaCalc", true)
                        , preferences.getBoolean("prefThermoMeasuring", true)
                        , preferences.getBoolean("prefThermalImages", true)
                        , preferences.getBoolean("prefPictures", true));
                break;
            default:
                break;
        }
    }

    /**
     * Parameter order differs from checkbox order. For example, case 8 checks only
     * areaCalculatorCheckBox and picturesCheckBox.
     */
    private void setSelectedRoles(boolean detailedPlan, boolean quickQketch,
                                  boolean wall, boolean areaCalculator, boolean thermoMeasuring,
                                  boolean thermalImages, boolean pictures) {
        detailedPlanCheckBox.setChecked(detailedPlan);
        areaCalculatorCheckBox.setChecked(areaCalculator);
        quickSketchCheckBox.setChecked(quickQketch);
        wallCheckBox.setChecked(wall);
        picturesCheckBox.setChecked(pictures);
        thermoMeasuringCheckBox.setChecked(thermoMeasuring);
        thermalImagesCheckBox.setChecked(thermalImages);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //not using this methoad.
    }

    /**
     * Implemented by the host activity. onProjectCreate receives the filled project when create is
     * tapped with a non-empty name.
     */
    public interface OnFragmentChangedListener {
        void onProjectCreate(ProjectModel project);
    }

    /**
     * Reads phones, emails and postal addresses for every row of contactsCursor into
     * contactInfos. A progress layout is shown and orientation is locked while it runs.
     */
    class LoadContact extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // The search bar is hidden and the progress layout shown until onPostExecute reverses
            // both.
            rlProgressBar = (RelativeLayout) contactsView.findViewById(R.id.progressLayoutId);
            super.onPreExecute();
            ((LinearLayout) contactsView.findViewById(R.id.searchLayout)).setVisibility(View.GONE);
            rlProgressBar.setVisibility(View.VISIBLE);

        }

        protected Void doInBackground(Void... unused) {
            // lock the orientation while the contacts are loading
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }else {
                // Before API 18 the lock is approximated by choosing the sensor variant of
                // whichever orientation is current.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }else{
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            }
            if (contactsCursor != null) {
                // For each contact row, three provider queries by contact id collect phone
                // numbers, email addresses and postal addresses. Each sub-cursor is closed after
                // reading, and each contact is appended to contactInfos in cursor order.
                while (contactsCursor.moveToNext()) {

                    List<String> phone = new ArrayList<String>();
                    List<String> email = new ArrayList<String>();
                    List<ContactPersonAddress> address = new ArrayList<ContactPersonAddress>();
                    // The id is read as a string because it is passed as the selection argument
                    // for each of the three queries.
                    String id = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    ContentResolver cr = getActivity().getContentResolver();
                    final Cursor ph = cr.query(
                            Phone.CONTENT_URI,
                            null,
                            Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    while (ph.moveToNext()) {
                        String No = ph.getString(ph.getColumnIndex(Phone.NUMBER));
                        phone.add(No);

                    }
                    ph.close();
                    final Cursor em = cr.query(
                            Email.CONTENT_URI,
                            null,
                            Email.CONTACT_ID + " = ?",
                            new String[]{id}, null);

                    while (em.moveToNext()) {
                        String emailid = em.getString(em.getColumnIndex(Email.DATA));
                        email.add(emailid);
                    }

                    em.close();

                    // GET Address
                    final Cursor addressCursor = getActivity().getContentResolver().query(
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?",
                            new String[]{id},
                            null);

                    while (addressCursor.moveToNext()) {
                        String street = addressCursor.getString(addressCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        String poBox = addressCursor
                                .getString(addressCursor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                        String city = addressCursor
                                .getString(addressCursor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                        String country = addressCursor
                                .getString(addressCursor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                        String postalCode = addressCursor
                                .getString(addressCursor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                        ContactPersonAddress addobject = new ContactPersonAddress();
                        addobject.setCountry(country);
                        addobject.setCity(city);
                        addobject.setStreet(street);
                        addobject.setPostalCode(postalCode);
                        addobject.setPoBoxNumber(poBox);
                        address.add(addobject);

                    }
                    addressCursor.close();

                    final Contacts obj = new Contacts();
                    obj.setName(name);
                    obj.setPhoneList(phone);
                    obj.setEmailList(email);
                    obj.setAddressList(address);
                    contactInfos.add(obj);
                }
                // The main cursor is closed only after every row has been read.
                contactsCursor.close();
            }
            return null;
        }

        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            rlProgressBar.setVisibility(View.GONE);
            ((LinearLayout) contactsView.findViewById(R.id.searchLayout)).setVisibility(View.VISIBLE);
            // The adapter is built on the main thread from the completed list.
            adapter = new ContactListAdapter(contactInfos, getActivity());
            listView.setAdapter(adapter);
            try {
                // When restoring a detail view, the saved search is reapplied first, then the
                // contact at the static position is reopened. Any failure is logged and the list
                // stays shown.
                if (isDetailPopUpOpen) {
                    if(search_string != null) {
                        adapter.filter(search_string);
                    }
                    openContactDetail(contactInfos.get(position));
                }
            }catch (Exception e){
                Log.e("Exception ", "error in opening the contact item e", e);
            }

            // Listener for the list [On ItemSelected]
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                        long arg3) {
                    // The tapped row index selects from contactInfos and is remembered in position
                    // so a recreated popup can reopen this contact.
                    contactData = contactInfos.get(arg2);
                    position = arg2;
                    openContactDetail(contactData);
                }
            });

            listView.setFastScrollEnabled(true);
            // Loading is finished, so orientation is handed back to the sensor.
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }


}
