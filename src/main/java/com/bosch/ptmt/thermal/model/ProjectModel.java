/*
 * Keeps a project's descriptive fields and its content lists, and moves only the descriptive part
 * and the identifier lists through JSON. fromJSON fills the stored identifier lists and leaves the
 * content lists empty. The first call to any content getter or add method sets contentLoaded, a
 * flag nothing clears; after that the identifier getters build fresh lists from the content, and
 * toJSON writes those. The content lists are final and handed out as they are, so loaders fill
 * them in place. Lookups and has-checks read only the content lists, and getComparator orders
 * projects by name or date.
 */
package com.bosch.ptmt.thermal.model;

import android.util.Log;

import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A project: its own data (name, dates, customer and address, export check boxes, user role,
 * project photo, last thermal-image import) and its content (pictures, plans, walls, thermo
 * measurements, calculators, notes and to-dos), which the project manager loads into the lists and
 * stores item by item in files of their own. toJSON holds only the project's own fields and the
 * identifier lists of the content. The identifier getters answer from the stored lists until the
 * content is loaded (any content list is used or added to), from the content after that.
 */
public class ProjectModel {

    private static final String TAG = "ProjectModel";

    /**
     * Project data version number.
     */
    private static final int CONST_PROJECT_DATA_VERSION = 1;

    /**
     * These are absolute values of the sortOrder passed to getComparator; its sign only picks the
     * direction.
     */
    private static final int SORT_BY_NAME = 1;
    private static final int SORT_BY_CREATED = 2;
    private static final int SORT_BY_MODIFIED = 3;

    /**
     * Replaced by the stored identifier in fromJSON.
     */
    private String identifier;
    private String name;
    private Date createdDate;
    private Date modifiedDate;
    /**
     * Not written by toJSON; only the modifiedDate it stamps survives a save, so a project read
     * back starts unmodified.
     */
    private boolean modified;
    private boolean isDeleted;
    /**
     * Stored as a plain int; fromJSON reads 0 when the key is absent.
     */
    private int userRole;
    private String pathToPicture;
    /**
     * Written to JSON only when set and read back only when the key is present, so an unset folder
     * stays null across a save.
     */
    private File imagesFolder;
    private File audioFolder;

    /** Customer and address; empty until entered. */
    private String customerName = "";
    /**
     * fromJSON reads these with optString, which gives an empty string for an absent key, so they
     * stay non-null after loading as long as the setters get non-null values.
     */
    private String firstName = "";
    private String lastName = "";
    private String street = "";
    private String streetNo = "";
    private String zipCode = "";
    private String city = "";
    private String country = "";
    private String email = "";
    private String phone = "";

    /**
     * All are false in a new project and when absent from the JSON.
     */
    private boolean checkboxDetailedPlan;
    private boolean checkboxQuickSketch;
    private boolean checkboxThermalImages;
    private boolean checkboxThermoMeasuring;
    private boolean checkboxPicture;
    private boolean checkboxWall;
    private boolean checkboxAreaCalulator;

    /**
     * A value of 0 means no import yet; fromJSON uses that value for an absent key.
     */
    private long thermalImageImportedDate;
    private String thermalImageImportedName;

    /**
     * Final lists that the getters hand out as they are, so loaders and callers add and remove
     * items in place.
     */
    private final List<PictureModel> pictures = new ArrayList<>();
    private final List<PlanModel> plans = new ArrayList<>();
    private final List<WallModel> walls = new ArrayList<>();
    private final List<ThermoModel> thermoList = new ArrayList<>();
    private final List<CalculatorModel> calculators = new ArrayList<>();
    private final List<NoteModel> notes = new ArrayList<>();
    private final List<NoteModel> todos = new ArrayList<>();

    /** Identifier lists as read by fromJSON; used until the content is loaded. */
    private final List<String> storedPictureIdentifiers = new ArrayList<>();
    private final List<String> storedThermalIdentifiers = new ArrayList<>();
    private final List<String> storedPlanIdentifiers = new ArrayList<>();
    private final List<String> storedWallIdentifiers = new ArrayList<>();
    private final List<String> storedThermoIdentifiers = new ArrayList<>();
    private final List<String> storedCalculatorIdentifiers = new ArrayList<>();
    private final List<String> storedNoteIdentifiers = new ArrayList<>();
    private final List<String> storedTodoIdentifiers = new ArrayList<>();
    /**
     * Set by every content getter and by addItem, and never cleared. One flag covers all eight
     * identifier getters, so touching any single list switches all of them from the stored lists
     * to the content lists.
     */
    private boolean contentLoaded;

    /**
     * A new project with a new identifier, created and modified now.
     */
    public ProjectModel() {
        // fromJSON also runs this constructor and then overwrites the identifier and both dates
        // with stored values.
        identifier = JsonUtils.createIdentifier();
        createdDate = new Date();
        modifiedDate = createdDate;
    }

    //region identity

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Marking the project modified stamps the modified date; clearing the flag keeps it.
     */
    public void setModified(boolean modified) {
        this.modified = modified;
        if (modified) {
            modifiedDate = new Date();
        }
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public int getUserRole() {
        return userRole;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    /**
     * @return path of the project photo, or null
     */
    public String getPathToPicture() {
        return pathToPicture;
    }

    public void setPathToPicture(String pathToPicture) {
        this.pathToPicture = pathToPicture;
    }

    /**
     * Folder of the pictures of the project's own notes.
     */
    public File getImagesFolder() {
        return imagesFolder;
    }

    public void setImagesFolder(File imagesFolder) {
        this.imagesFolder = imagesFolder;
    }

    /**
     * Folder of the audio files of the project's own notes.
     */
    public File getAudioFolder() {
        return audioFolder;
    }

    public void setAudioFolder(File audioFolder) {
        this.audioFolder = audioFolder;
    }

    //endregion

    //region customer

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreetNo() {
        return streetNo;
    }

    public void setStreetNo(String streetNo) {
        this.streetNo = streetNo;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    //endregion

    //region export check boxes (which sections the project shows and exports)

    public boolean isCheckboxDetailedPlan() {
        return checkboxDetailedPlan;
    }

    public void setCheckboxDetailedPlan(boolean checkboxDetailedPlan) {
        this.checkboxDetailedPlan = checkboxDetailedPlan;
    }

    public boolean isCheckboxQuickSketch() {
        return checkboxQuickSketch;
    }

    public void setCheckboxQuickSketch(boolean checkboxQuickSketch) {
        this.checkboxQuickSketch = checkboxQuickSketch;
    }

    public boolean isCheckboxThermalImages() {
        return checkboxThermalImages;
    }

    public void setCheckboxThermalImages(boolean checkboxThermalImages) {
        this.checkboxThermalImages = checkboxThermalImages;
    }

    public boolean isCheckboxThermoMeasuring() {
        return checkboxThermoMeasuring;
    }

    public void setCheckboxThermoMeasuring(boolean checkboxThermoMeasuring) {
        this.checkboxThermoMeasuring = checkboxThermoMeasuring;
    }

    public boolean isCheckboxPicture() {
        return checkboxPicture;
    }

    public void setCheckboxPicture(boolean checkboxPicture) {
        this.checkboxPicture = checkboxPicture;
    }

    public boolean isCheckboxWall() {
        return checkboxWall;
    }

    public void setCheckboxWall(boolean checkboxWall) {
        this.checkboxWall = checkboxWall;
    }

    public boolean isCheckboxAreaCalulator() {
        return checkboxAreaCalulator;
    }

    public void setCheckboxAreaCalulator(boolean checkboxAreaCalulator) {
        this.checkboxAreaCalulator = checkboxAreaCalulator;
    }

    //endregion

    //region thermal import

    /**
     * @return camera time (epoch milliseconds) of the newest thermal image imported so far, 0 if
     * none
     */
    public long getThermalImageImportedDate() {
        return thermalImageImportedDate;
    }

    public void setThermalImageImportedDate(long thermalImageImportedDate) {
        this.thermalImageImportedDate = thermalImageImportedDate;
    }

    public String getThermalImageImportedName() {
        return thermalImageImportedName;
    }

    public void setThermalImageImportedName(String thermalImageImportedName) {
        this.thermalImageImportedName = thermalImageImportedName;
    }

    //endregion

    //region content lists (filled by the project manager)

    public List<PictureModel> getPictures() {
        // Even a read sets the flag. From then on toJSON writes the identifiers of what the
        // content lists hold, which is nothing for kinds not yet added.
        contentLoaded = true;
        return pictures;
    }

    public List<PlanModel> getPlans() {
        contentLoaded = true;
        return plans;
    }

    public List<WallModel> getWalls() {
        contentLoaded = true;
        return walls;
    }

    public List<ThermoModel> getThermoList() {
        contentLoaded = true;
        return thermoList;
    }

    public List<CalculatorModel> getCalculator() {
        contentLoaded = true;
        return calculators;
    }

    public List<NoteModel> getNote() {
        contentLoaded = true;
        return notes;
    }

    public List<NoteModel> getTodo() {
        contentLoaded = true;
        return todos;
    }

    //endregion

    //region identifier lists (stored with the project)

    /**
     * All pictures, thermal ones included.
     */
    public List<String> getPictureIdentifiers() {
        // Before loading this returns the stored list itself, so changes to the result change what
        // toJSON writes. After loading, each call builds a new list in content order.
        if (!contentLoaded) {
            return storedPictureIdentifiers;
        }
        List<String> identifiers = new ArrayList<>();
        for (PictureModel picture : pictures) {
            identifiers.add(picture.getIdentifier());
        }
        return identifiers;
    }

    /**
     * The thermal images among the pictures.
     */
    public List<String> getThermalIdentifiers() {
        // A thermal picture appears both here and in getPictureIdentifiers. Example: pictures A
        // (thermal) and B give [A, B] there and [A] here.
        if (!contentLoaded) {
            return storedThermalIdentifiers;
        }
        List<String> identifiers = new ArrayList<>();
        for (PictureModel picture : pictures) {
            if (picture.isThermalPicture()) {
                identifiers.add(picture.getIdentifier());
            }
        }
        return identifiers;
    }

    /**
     * The identifiers of the plans; callers count them with size().
     */
    public List<String> getPlanCount() {
        // Built like the other identifier getters; toJSON writes it under planIdentifiers.
        if (!contentLoaded) {
            return storedPlanIdentifiers;
        }
        List<String> identifiers = new ArrayList<>();
        for (PlanModel plan : plans) {
            identifiers.add(plan.getIdentifier());
        }
        return identifiers;
    }

    public List<String> getWallIdentifiers() {
        if (!contentLoaded) {
            return storedWallIdentifiers;
        }
        List<String> identifiers = new ArrayList<>();
        for (WallModel wall : walls) {
            identifiers.add(wall.getIdentifier());
        }
        return identifiers;
    }

    public List<String> getThermoIdentifiers() {
        if (!contentLoaded) {
            return storedThermoIdentifiers;
        }
        List<String> identifiers = new ArrayList<>();
        for (ThermoModel thermo : thermoList) {
            identifiers.add(thermo.getIdentifier());
        }
        return identifiers;
    }

    public List<String> getCalculatorIdentifiers() {
        if (!contentLoaded) {
            return storedCalculatorIdentifiers;
        }
        List<String> identifiers = new ArrayList<>();
        for (CalculatorModel calculator : calculators) {
            identifiers.add(calculator.getIdentifier());
        }
        return identifiers;
    }

    public List<String> getNoteIdentifiers() {
        // Notes and to-dos share NoteModel and noteIdentifiersOf but are kept in separate lists.
        return contentLoaded ? noteIdentifiersOf(notes) : storedNoteIdentifiers;
    }

    public List<String> getTodoIdentifiers() {
        return contentLoaded ? noteIdentifiersOf(todos) : storedTodoIdentifiers;
    }

    /**
     * Keeps the order of the given list and returns a new list on each call.
     */
    private static List<String> noteIdentifiersOf(List<NoteModel> notes) {
        List<String> identifiers = new ArrayList<>();
        for (NoteModel note : notes) {
            identifiers.add(note.getIdentifier());
        }
        return identifiers;
    }

    //endregion

    //region add (an item already held is not added twice)

    private <T> void addItem(List<T> items, T item) {
        // The flag is set before the duplicate check, so adding an item already held still
        // switches the identifier getters to the content lists.
        contentLoaded = true;
        // Duplicates are found by contains, which compares with the model's equals; a new item
        // goes to the end of the list.
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    public void addPictureModel(PictureModel picture) {
        addItem(pictures, picture);
    }

    public void addPlan(PlanModel plan) {
        addItem(plans, plan);
    }

    /**
     * A quick sketch turned into a plan keeps its identifier, so it stays one entry of the plans.
     */
    public void addQuickSketchAsPlan(PlanModel plan) {
        addPlan(plan);
    }

    public void addWall(WallModel wall) {
        addItem(walls, wall);
    }

    public void addThermoModel(ThermoModel thermoModel) {
        addItem(thermoList, thermoModel);
    }

    public void addCalculator(CalculatorModel calculator) {
        addItem(calculators, calculator);
    }

    public void addNote(NoteModel note) {
        addItem(notes, note);
    }

    public void addTodo(NoteModel todo) {
        addItem(todos, todo);
    }

    //endregion

    //region has (true when the loaded list holds such items)

    public boolean hasPictureList() {
        // True for any loaded picture, thermal or not; hasPictures and hasThermalList split the
        // same list by isThermalPicture.
        return !pictures.isEmpty();
    }

    /**
     * @return true when a loaded picture is not a thermal image
     */
    public boolean hasPictures() {
        // Example: with only thermal images loaded this returns false, while hasThermalList and
        // hasPictureList return true.
        for (PictureModel picture : pictures) {
            if (!picture.isThermalPicture()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when a loaded picture is a thermal image
     */
    public boolean hasThermalList() {
        for (PictureModel picture : pictures) {
            if (picture.isThermalPicture()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasThermoMeasuring() {
        // Like the other has-checks this reads only the content list, so before loading it returns
        // false even when stored identifiers exist.
        return !thermoList.isEmpty();
    }

    public boolean hasPlans() {
        return !plans.isEmpty();
    }

    public boolean hasWalls() {
        return !walls.isEmpty();
    }

    public boolean hasCalculators() {
        return !calculators.isEmpty();
    }

    public boolean hasNote() {
        return !notes.isEmpty();
    }

    public boolean hasTodo() {
        return !todos.isEmpty();
    }

    //endregion

    //region lookups (in the loaded lists; null when not found)

    public PictureModel getPictureModelById(String id) {
        // A linear scan that returns the first match; a null id never matches because equals(null)
        // is false.
        for (PictureModel picture : pictures) {
            if (picture.getIdentifier().equals(id)) {
                return picture;
            }
        }
        return null;
    }

    public PictureModel getThermalImageById(String id) {
        // A picture that is found but is not thermal gives null, the same as an unknown id.
        PictureModel picture = getPictureModelById(id);
        return picture != null && picture.isThermalPicture() ? picture : null;
    }

    /**
     * Same scan as getPictureModelById; the stored identifier lists are not consulted, so an
     * unloaded project finds nothing.
     */
    public PlanModel getPlanById(String id) {
        for (PlanModel plan : plans) {
            if (plan.getIdentifier().equals(id)) {
                return plan;
            }
        }
        return null;
    }

    public WallModel getWallById(String id) {
        for (WallModel wall : walls) {
            if (wall.getIdentifier().equals(id)) {
                return wall;
            }
        }
        return null;
    }

    public ThermoModel getThermoById(String id) {
        for (ThermoModel thermo : thermoList) {
            if (thermo.getIdentifier().equals(id)) {
                return thermo;
            }
        }
        return null;
    }

    public CalculatorModel getCalculatorById(String id) {
        for (CalculatorModel calculator : calculators) {
            if (calculator.getIdentifier().equals(id)) {
                return calculator;
            }
        }
        return null;
    }

    public NoteModel getNoteById(String id) {
        for (NoteModel note : notes) {
            if (note.getIdentifier().equals(id)) {
                return note;
            }
        }
        return null;
    }

    public NoteModel getTodoById(String id) {
        for (NoteModel todo : todos) {
            if (todo.getIdentifier().equals(id)) {
                return todo;
            }
        }
        return null;
    }

    //endregion

    //region persistence

    private static JSONArray toJSONArray(List<String> identifiers) {
        // Keeps the order of the list.
        JSONArray array = new JSONArray();
        for (String identifier : identifiers) {
            array.put(identifier);
        }
        return array;
    }

    private static void fromJSONArray(JSONArray array, List<String> identifiers) {
        // An absent array leaves the list as it is, and entries for which optString gives null are
        // skipped. Values are appended, and fromJSON only passes lists of a new project, which
        // start empty.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String identifier = array.optString(i, null);
                if (identifier != null) {
                    identifiers.add(identifier);
                }
            }
        }
    }

    /**
     * The project's own fields and its identifier lists; the content items are not included.
     * Dates are RFC 3339.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("version", CONST_PROJECT_DATA_VERSION);
            json.put("identifier", identifier);
            // Android's JSONObject drops a key whose value is put as null, so a null name is left
            // out of the output and fromJSON's optString reads it back as an empty string.
            json.put("name", name);
            json.put("createdDate", JsonUtils.dateToRfc3339(createdDate));
            json.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));
            json.put("isDeleted", isDeleted);
            json.put("userRole", userRole);
            // A null path also drops the key; fromJSON reads it with a null fallback, so it comes
            // back null.
            json.put("pathToPicture", pathToPicture);
            if (imagesFolder != null) {
                json.put("imagesFolder", imagesFolder.getPath());
            }
            if (audioFolder != null) {
                json.put("audioFolder", audioFolder.getPath());
            }
            json.put("customerName", customerName);
            json.put("firstName", firstName);
            json.put("lastName", lastName);
            json.put("street", street);
            json.put("streetNo", streetNo);
            json.put("zipCode", zipCode);
            json.put("city", city);
            json.put("country", country);
            json.put("email", email);
            json.put("phone", phone);
            json.put("checkboxDetailedPlan", checkboxDetailedPlan);
            json.put("checkboxQuickSketch", checkboxQuickSketch);
            json.put("checkboxThermalImages", checkboxThermalImages);
            json.put("checkboxThermoMeasuring", checkboxThermoMeasuring);
            json.put("checkboxPicture", checkboxPicture);
            json.put("checkboxWall", checkboxWall);
            json.put("checkboxAreaCalulator", checkboxAreaCalulator);
            json.put("thermalImageImportedDate", thermalImageImportedDate);
            json.put("thermalImageImportedName", thermalImageImportedName);
            // The identifier lists go through the getters. An unloaded project therefore writes
            // back its stored identifiers unchanged, and a loaded one writes those of its content
            // lists.
            json.put("pictureIdentifiers", toJSONArray(getPictureIdentifiers()));
            json.put("thermalIdentifiers", toJSONArray(getThermalIdentifiers()));
            json.put("planIdentifiers", toJSONArray(getPlanCount()));
            json.put("wallIdentifiers", toJSONArray(getWallIdentifiers()));
            json.put("thermoIdentifiers", toJSONArray(getThermoIdentifiers()));
            json.put("calculatorIdentifiers", toJSONArray(getCalculatorIdentifiers()));
            json.put("noteIdentifiers", toJSONArray(getNoteIdentifiers()));
            json.put("todoIdentifiers", toJSONArray(getTodoIdentifiers()));
        } catch (JSONException e) {
            // The error is logged and the object built up to that point is still returned.
            Log.e(TAG, "JSONException ", e);
        }
        return json;
    }

    /**
     * Reads a project written by toJSON, with empty content lists. A missing identifier rejects
     * the project (null); a missing modified date becomes the created date, a missing created
     * date the current time.
     */
    public static ProjectModel fromJSON(JSONObject json) {
        if (json == null) {
            return null;
        }
        // The new identifier and dates from the constructor are overwritten below.
        ProjectModel project = new ProjectModel();
        try {
            project.identifier = json.getString("identifier");
            // optString without a fallback gives an empty string for an absent name, so a loaded
            // project has a non-null name until setName changes it.
            project.name = json.optString("name");
            Date created = JsonUtils.dateFromRfc3339(json.optString("createdDate"));
            project.createdDate = created != null ? created : new Date();
            Date modified = JsonUtils.dateFromRfc3339(json.optString("modifiedDate"));
            project.modifiedDate = modified != null ? modified : project.createdDate;
            project.isDeleted = json.optBoolean("isDeleted", false);
            project.userRole = json.optInt("userRole", 0);
            project.pathToPicture = json.optString("pathToPicture", null);
            // has() guards the File creation, so an absent key leaves the folder null instead of a
            // File for an empty path.
            if (json.has("imagesFolder")) {
                project.imagesFolder = new File(json.optString("imagesFolder"));
            }
            if (json.has("audioFolder")) {
                project.audioFolder = new File(json.optString("audioFolder"));
            }
            project.customerName = json.optString("customerName");
            project.firstName = json.optString("firstName");
            project.lastName = json.optString("lastName");
            project.street = json.optString("street");
            project.streetNo = json.optString("streetNo");
            project.zipCode = json.optString("zipCode");
            project.city = json.optString("city");
            project.country = json.optString("country");
            project.email = json.optString("email");
            project.phone = json.optString("phone");
            project.checkboxDetailedPlan = json.optBoolean("checkboxDetailedPlan", false);
            project.checkboxQuickSketch = json.optBoolean("checkboxQuickSketch", false);
            project.checkboxThermalImages = json.optBoolean("checkboxThermalImages", false);
            project.checkboxThermoMeasuring = json.optBoolean("checkboxThermoMeasuring", false);
            project.checkboxPicture = json.optBoolean("checkboxPicture", false);
            project.checkboxWall = json.optBoolean("checkboxWall", false);
            project.checkboxAreaCalulator = json.optBoolean("checkboxAreaCalulator", false);
            project.thermalImageImportedDate = json.optLong("thermalImageImportedDate", 0);
            // The null fallback keeps an absent name null, matching toJSON, which drops the key
            // when the name is null.
            project.thermalImageImportedName = json.optString("thermalImageImportedName", null);
            // Only the stored lists are filled and contentLoaded stays false, so the content lists
            // stay empty until the project manager loads them.
            fromJSONArray(json.optJSONArray("pictureIdentifiers"), project.storedPictureIdentifiers);
            fromJSONArray(json.optJSONArray("thermalIdentifiers"), project.storedThermalIdentifiers);
            fromJSONArray(json.optJSONArray("planIdentifiers"), project.storedPlanIdentifiers);
            fromJSONArray(json.optJSONArray("wallIdentifiers"), project.storedWallIdentifiers);
            fromJSONArray(json.optJSONArray("thermoIdentifiers"), project.storedThermoIdentifiers);
            fromJSONArray(json.optJSONArray("calculatorIdentifiers"), project.storedCalculatorIdentifiers);
            fromJSONArray(json.optJSONArray("noteIdentifiers"), project.storedNoteIdentifiers);
            fromJSONArray(json.optJSONArray("todoIdentifiers"), project.storedTodoIdentifiers);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException ", e);
            return null;
        }
        return project;
    }

    //endregion

    /**
     * Returns the comparator to sort projects by the order 1 name, 2 created date, 3 modified
     * date. A positive order puts names Z to A and dates newest first; a negative order reverses
     * that. Any other order leaves all projects equal.
     */
    public static Comparator<ProjectModel> getComparator(final int sortOrder) {
        return new Comparator<ProjectModel>() {
            @Override
            public int compare(ProjectModel lhs, ProjectModel rhs) {
                int result = 0;
                // The sign is removed here and applied at the end. An order of 0, or any value
                // other than 1, 2 or 3, reaches the default case and returns 0 for every pair.
                switch (Math.abs(sortOrder)) {
                    case SORT_BY_NAME:
                        // Both names must be non-null; the constructor leaves the name null until
                        // setName or fromJSON sets it.
                        result = lhs.name.compareTo(rhs.name);
                        break;
                    case SORT_BY_CREATED:
                        // The constructor and fromJSON always set both dates, so a null date can
                        // only come from setCreatedDate, and compareTo does not accept null.
                        result = lhs.createdDate.compareTo(rhs.createdDate);
                        break;
                    case SORT_BY_MODIFIED:
                        result = lhs.modifiedDate.compareTo(rhs.modifiedDate);
                        break;
                    default:
                        break;
                }
                // Example: order 1 with names Alpha and Beta gives a negative compareTo result.
                // Multiplied by -1 it becomes positive, so Beta sorts before Alpha; with order -1
                // the sign stays and Alpha comes first.
                return result * (sortOrder > 0 ? -1 : 1);
            }
        };
    }
}
