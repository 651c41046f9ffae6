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
 * project photo, last thermal-image import) and the identifiers of its content. The content itself
 * (pictures, plans, walls, thermo measurements, calculators, notes and to-dos) is loaded into the
 * lists by the project manager, which stores each item in its own file. toJSON holds only the
 * project's own fields and the identifier lists, so the lists of a project that is not loaded
 * stay empty while the counts still come from the identifiers.
 */
public class ProjectModel {

    private static final String TAG = "ProjectModel";

    /**
     * Project data version number.
     */
    private static final int CONST_PROJECT_DATA_VERSION = 1;

    private static final int SORT_BY_NAME = 1;
    private static final int SORT_BY_CREATED = 2;
    private static final int SORT_BY_MODIFIED = 3;

    private String identifier;
    private String name;
    private Date createdDate;
    private Date modifiedDate;
    private boolean modified;
    private boolean isDeleted;
    private int userRole;
    private String pathToPicture;
    private File imagesFolder;
    private File audioFolder;

    /** Customer and address; empty until entered. */
    private String customerName = "";
    private String firstName = "";
    private String lastName = "";
    private String street = "";
    private String streetNo = "";
    private String zipCode = "";
    private String city = "";
    private String country = "";
    private String email = "";
    private String phone = "";

    private boolean checkboxDetailedPlan;
    private boolean checkboxQuickSketch;
    private boolean checkboxThermalImages;
    private boolean checkboxThermoMeasuring;
    private boolean checkboxPicture;
    private boolean checkboxWall;
    private boolean checkboxAreaCalulator;

    private long thermalImageImportedDate;
    private String thermalImageImportedName;

    private final List<PictureModel> pictures = new ArrayList<>();
    private final List<PlanModel> plans = new ArrayList<>();
    private final List<WallModel> walls = new ArrayList<>();
    private final List<ThermoModel> thermoList = new ArrayList<>();
    private final List<CalculatorModel> calculators = new ArrayList<>();
    private final List<NoteModel> notes = new ArrayList<>();
    private final List<NoteModel> todos = new ArrayList<>();

    /** All pictures, thermal ones included. */
    private final List<String> pictureIdentifiers = new ArrayList<>();
    /** The thermal pictures among pictureIdentifiers. */
    private final List<String> thermalIdentifiers = new ArrayList<>();
    private final List<String> planIdentifiers = new ArrayList<>();
    private final List<String> wallIdentifiers = new ArrayList<>();
    private final List<String> thermoIdentifiers = new ArrayList<>();
    private final List<String> calculatorIdentifiers = new ArrayList<>();
    private final List<String> noteIdentifiers = new ArrayList<>();
    private final List<String> todoIdentifiers = new ArrayList<>();

    private ProjectModel() {
        identifier = JsonUtils.createIdentifier();
    }

    /**
     * A new project with the given name; it is marked modified and created now.
     */
    public static ProjectModel newInstance(String name) {
        ProjectModel project = new ProjectModel();
        project.setName(name);
        project.setModified(true);
        project.setCreatedDate(project.getModifiedDate());
        return project;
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
        return pictures;
    }

    public List<PlanModel> getPlans() {
        return plans;
    }

    public List<WallModel> getWalls() {
        return walls;
    }

    public List<ThermoModel> getThermoList() {
        return thermoList;
    }

    public List<CalculatorModel> getCalculator() {
        return calculators;
    }

    public List<NoteModel> getNote() {
        return notes;
    }

    public List<NoteModel> getTodo() {
        return todos;
    }

    //endregion

    //region identifier lists (stored with the project)

    public List<String> getPictureIdentifiers() {
        return pictureIdentifiers;
    }

    public List<String> getThermalIdentifiers() {
        return thermalIdentifiers;
    }

    /**
     * The identifiers of the plans; callers count them with size().
     */
    public List<String> getPlanCount() {
        return planIdentifiers;
    }

    public List<String> getWallIdentifiers() {
        return wallIdentifiers;
    }

    public List<String> getThermoIdentifiers() {
        return thermoIdentifiers;
    }

    public List<String> getCalculatorIdentifiers() {
        return calculatorIdentifiers;
    }

    public List<String> getNoteIdentifiers() {
        return noteIdentifiers;
    }

    public List<String> getTodoIdentifiers() {
        return todoIdentifiers;
    }

    //endregion

    //region add (item and identifier; an item already held is not added twice)

    private static void addIdentifier(List<String> identifiers, String identifier) {
        if (!identifiers.contains(identifier)) {
            identifiers.add(identifier);
        }
    }

    private static <T> void addItem(List<T> items, T item) {
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    public void addPictureModel(PictureModel picture) {
        addItem(pictures, picture);
        addIdentifier(pictureIdentifiers, picture.getIdentifier());
        if (picture.isThermalPicture()) {
            addIdentifier(thermalIdentifiers, picture.getIdentifier());
        }
    }

    public void addPlan(PlanModel plan) {
        addItem(plans, plan);
        addIdentifier(planIdentifiers, plan.getIdentifier());
    }

    /**
     * A quick sketch turned into a plan keeps its identifier, so it stays one entry of the plans.
     */
    public void addQuickSketchAsPlan(PlanModel plan) {
        addPlan(plan);
    }

    public void addWall(WallModel wall) {
        addItem(walls, wall);
        addIdentifier(wallIdentifiers, wall.getIdentifier());
    }

    public void addThermoModel(ThermoModel thermoModel) {
        addItem(thermoList, thermoModel);
        addIdentifier(thermoIdentifiers, thermoModel.getIdentifier());
    }

    public void addCalculator(CalculatorModel calculator) {
        addItem(calculators, calculator);
        addIdentifier(calculatorIdentifiers, calculator.getIdentifier());
    }

    public void addNote(NoteModel note) {
        addItem(notes, note);
        addIdentifier(noteIdentifiers, note.getIdentifier());
    }

    public void addTodo(NoteModel todo) {
        addItem(todos, todo);
        addIdentifier(todoIdentifiers, todo.getIdentifier());
    }

    //endregion

    //region has (true when the loaded list holds such items)

    public boolean hasPictureList() {
        return !pictures.isEmpty();
    }

    /**
     * @return true when a loaded picture is not a thermal image
     */
    public boolean hasPictures() {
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
        for (PictureModel picture : pictures) {
            if (picture.getIdentifier().equals(id)) {
                return picture;
            }
        }
        return null;
    }

    public PictureModel getThermalImageById(String id) {
        PictureModel picture = getPictureModelById(id);
        return picture != null && picture.isThermalPicture() ? picture : null;
    }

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
        JSONArray array = new JSONArray();
        for (String identifier : identifiers) {
            array.put(identifier);
        }
        return array;
    }

    private static void fromJSONArray(JSONArray array, List<String> identifiers) {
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
            json.put("name", name);
            json.put("createdDate", JsonUtils.dateToRfc3339(createdDate));
            json.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));
            json.put("isDeleted", isDeleted);
            json.put("userRole", userRole);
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
            json.put("pictureIdentifiers", toJSONArray(pictureIdentifiers));
            json.put("thermalIdentifiers", toJSONArray(thermalIdentifiers));
            json.put("planIdentifiers", toJSONArray(planIdentifiers));
            json.put("wallIdentifiers", toJSONArray(wallIdentifiers));
            json.put("thermoIdentifiers", toJSONArray(thermoIdentifiers));
            json.put("calculatorIdentifiers", toJSONArray(calculatorIdentifiers));
            json.put("noteIdentifiers", toJSONArray(noteIdentifiers));
            json.put("todoIdentifiers", toJSONArray(todoIdentifiers));
        } catch (JSONException e) {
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
        ProjectModel project = new ProjectModel();
        try {
            project.identifier = json.getString("identifier");
            project.name = json.optString("name");
            Date created = JsonUtils.dateFromRfc3339(json.optString("createdDate"));
            project.createdDate = created != null ? created : new Date();
            Date modified = JsonUtils.dateFromRfc3339(json.optString("modifiedDate"));
            project.modifiedDate = modified != null ? modified : project.createdDate;
            project.isDeleted = json.optBoolean("isDeleted", false);
            project.userRole = json.optInt("userRole", 0);
            project.pathToPicture = json.optString("pathToPicture", null);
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
            project.thermalImageImportedName = json.optString("thermalImageImportedName", null);
            fromJSONArray(json.optJSONArray("pictureIdentifiers"), project.pictureIdentifiers);
            fromJSONArray(json.optJSONArray("thermalIdentifiers"), project.thermalIdentifiers);
            fromJSONArray(json.optJSONArray("planIdentifiers"), project.planIdentifiers);
            fromJSONArray(json.optJSONArray("wallIdentifiers"), project.wallIdentifiers);
            fromJSONArray(json.optJSONArray("thermoIdentifiers"), project.thermoIdentifiers);
            fromJSONArray(json.optJSONArray("calculatorIdentifiers"), project.calculatorIdentifiers);
            fromJSONArray(json.optJSONArray("noteIdentifiers"), project.noteIdentifiers);
            fromJSONArray(json.optJSONArray("todoIdentifiers"), project.todoIdentifiers);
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
                switch (Math.abs(sortOrder)) {
                    case SORT_BY_NAME:
                        result = lhs.name.compareTo(rhs.name);
                        break;
                    case SORT_BY_CREATED:
                        result = lhs.createdDate.compareTo(rhs.createdDate);
                        break;
                    case SORT_BY_MODIFIED:
                        result = lhs.modifiedDate.compareTo(rhs.modifiedDate);
                        break;
                    default:
                        break;
                }
                return result * (sortOrder > 0 ? -1 : 1);
            }
        };
    }
}
