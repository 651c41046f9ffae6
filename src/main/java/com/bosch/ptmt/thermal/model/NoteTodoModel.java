package com.bosch.ptmt.thermal.model;

import android.util.Log;

import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.utils.JsonUtils;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represent a todo entry that is associated to a note
 */
public class NoteTodoModel implements Comparable<NoteTodoModel> {
    /**
     * Todo data version number.
     */
    private static final int CONST_TODO_DATA_VERSION = 1;

    private static final int SORT_BY_NAME     = 1;
    private static final int SORT_BY_CREATED  = 2;
    private static final int SORT_BY_MODIFIED = 3;

    /** Note Todo Identifier. */
    private String identifier;
    /** Note Todo associated project identifier. */
    private String projectIdentifier;
    /** Note Todo associated note identifier. */
    private String noteIdentifier;
    /** Note Todo associated plan identifier. */
    private String planIdentifier;
    /** Note Todo wall identifier. */
    private String wallIdentifier;
    /** Note Todo wall side. */
    private WallSideSelection wallSide;
    /** Note Todo text. */
    private String text;
    /** Note Todo done flag. */
    private boolean done;
    /** Note Todo name. */
    private String name;
    /** Note Todo Updated Date. */
    private Date modifiedDate;
    /** Note Todo created Date. */
    private Date created;
    /** Note Todo data version. */
    private int version;
    /** Modified Todo. */
    private boolean modified;
    /** Removed Todo.*/
    private boolean isDeleted;

    /**
     * Get note todo model from given note todo json object.
     *
     * @param notesTodoJson {@link JSONObject}
     * @return {@link NoteTodoModel} object
     */
    public static NoteTodoModel fromJSON(JSONObject notesTodoJson) {
        NoteTodoModel noteTodoModel = new NoteTodoModel();

        // A missing identifier gets a freshly generated one. The value made by the private
        // constructor is discarded.
        noteTodoModel.identifier = notesTodoJson.optString("identifier", JsonUtils.createIdentifier());
        noteTodoModel.text = notesTodoJson.optString("text");
        noteTodoModel.done = notesTodoJson.optBoolean("done");
        noteTodoModel.created = JsonUtils.dateFromRfc3339(notesTodoJson.optString("created"));
        // Unparsable or absent created dates fall back to the current time, so entries built here
        // always have a created date.
        if (noteTodoModel.created == null) {
            noteTodoModel.created = new Date();
        }
        return noteTodoModel;
    }

    /**
     * The created date stays null with this constructor.
     */
    public NoteTodoModel(String id, String todoText) {
        text = todoText;
        identifier = id;
    }

    /**
     * @param deleted the deleted to set
     */
    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    /**
     * This constructor creates a NoteTodoModel using the given text
     *
     * @param todoText {@link String}
     */
    public NoteTodoModel(String todoText) {
        identifier = JsonUtils.createIdentifier();
        text = todoText;
        done = false;
        created = new Date();
    }


    /**
     * This constructor creates a NoteTodoModel from the given values; the created date is
     * set to the current date.
     *
     * @param identifier  {@link String}
     * @param projectIdentifier {@link String}
     * @param name         {@link String}
     * @param createdDate     {@link Date}
     * @param modifiedDate     {@link Date}
     * @param version       {@link int}
     * @param modified       {@link boolean}
     * @param isDeleted       {@link boolean}
     */
    public NoteTodoModel(String identifier, String projectIdentifier, String name, Date createdDate, Date modifiedDate, int version, boolean modified, boolean isDeleted) {
        this.identifier = identifier;
        this.projectIdentifier = projectIdentifier;
        this.name = name;
        this.created = createdDate;
        this.modifiedDate = modifiedDate;
        this.version = version;
        this.modified = modified;
        this.isDeleted = isDeleted;

    }

    /**
     * Private constructor to create new instance of NoteTodoModel object with unique identifier.
     */
    private NoteTodoModel() {
        // Only the identifier is set. All other fields keep their defaults until the factory
        // methods fill them.
        identifier = JsonUtils.createIdentifier();
    }

    /**
     * Sets the given date as created date of NoteTodoModel.
     *
     * @param createdTime {@link Date}
     */
    private void setCreatedDate(final Date createdTime) {
        created = createdTime;
    }

    /**
     * Returns NoteTodoModel instance with given name. This method sets the NoteTodoModel
     * name, marks it as modified and uses the modified date as created date.
     *
     * @param name {@link String}
     *
     * @return {@link NoteTodoModel}
     */
    public static NoteTodoModel newInstance(final String name) {
        NoteTodoModel noteTodoModel = new NoteTodoModel();
        noteTodoModel.setName(name);
        noteTodoModel.setModified(true);
        // Must follow setModified(true), which is what assigns the modified date. Created and
        // modified then refer to the same Date object.
        noteTodoModel.setCreatedDate(noteTodoModel.getModifiedDate());
        return noteTodoModel;
    }

    /**
     * @return identifier {@link String}
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @return the modifiedDate
     */
    private Date getModifiedDate() {
        return modifiedDate;
    }

    /**
     * This static method creates a NoteTodoModel from a give JSONObject
     *
     * @param jsonObject {@link JSONObject}
     * @return NoteTodoModel
     */
    public static NoteTodoModel fromJSON(JSONObject jsonObject, float jsonVersion) {
        if (jsonObject == null) return null;
        try {
            NoteTodoModel noteTodoModel = new NoteTodoModel();
            // A missing identifier throws JSONException, so the whole entry is rejected and null
            // is returned.
            noteTodoModel.identifier = jsonObject.getString("identifier");
            noteTodoModel.version = jsonObject.optInt("version", CONST_TODO_DATA_VERSION);
            noteTodoModel.name = jsonObject.optString("name");
            // No fallback here: created stays null when parsing fails, and sorting by created date
            // would then throw.
            noteTodoModel.created = JsonUtils.dateFromRfc3339(jsonObject.optString("created"));
            noteTodoModel.setModifiedDate(JsonUtils.dateFromRfc3339(jsonObject.optString("modifiedDate")));
            noteTodoModel.version = CONST_TODO_DATA_VERSION;
            return noteTodoModel;
        } catch (JSONException ex) {
            Log.e("NoteTodoModel ", "JSONException ", ex);
        }
        return null;
    }


    /**
     * @return the createdDate
     */
    public Date getCreatedDate() {
        return created;
    }

    /**
     * @return the modified
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * @return the isDeleted
     */
    public boolean isDeleted() {
        return isDeleted;
    }


    /**
     * @param modifiedDate the modifiedDate of NoteTodoModel to set
     */
    private void setModifiedDate(final Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * @param name the name of NoteTodoModel to set
     */
    private void setName(final String name) {
        this.name = name;
    }

    /**
     * @param modified the modified to set
     */
    private void setModified(final boolean modified) {
        this.modified = modified;
        // Only marking as modified stamps the current time. Clearing the flag keeps the previous
        // modified date.
        if (modified) {
            setModifiedDate(new Date());
        }
    }

    /**
     * @param projectIdentifier the projectIdentifier of NoteTodoModel to set
     */
    public void setProjectIdentifier(String projectIdentifier) {
        this.projectIdentifier = projectIdentifier;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    public String getProjectIdentifier() {
        return projectIdentifier;
    }

    /**
     * @return note todo associated note identifier.
     */
    public String getNoteIdentifier() {
        return noteIdentifier;
    }

    /**
     * @return note todo associated plan identifier.
     */
    public String getPlanIdentifier() {
        return planIdentifier;
    }

    /**
     * @return todo text
     */
    public String getText() {
        return text;
    }

    /**
     * @return note todo associated wall identifier if exist.
     */
    public String getWallIdentifier() {
        return wallIdentifier;
    }

    /**
     * @return note todo associated wall side if exist.
     */
    public WallSideSelection getWallSide() {
        return wallSide;
    }

    /**
     * @return todo is done
     */
    public boolean isDone() {
        return done;
    }

    /**
     * @param isDone to set as Todo state
     */
    public void setDone(boolean isDone) {
        done = isDone;
    }

    public void setNoteIdentifier(String noteIdentifier) {
        this.noteIdentifier = noteIdentifier;
    }

    public void setPlanIdentifier(String planIdentifier) {
        this.planIdentifier = planIdentifier;
    }

    public void setWallIdentifier(String wallIdentifier) {
        this.wallIdentifier = wallIdentifier;
    }

    public void setWallSide(WallSideSelection wallSide) {
        this.wallSide = wallSide;
    }

    /**
     * Returns a JSON object with the keys and values belonging to the current NoteTodoModel
     *
     * @return {@link JSONObject}
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("identifier", identifier);
            jsonObject.put("text", text);
            jsonObject.put("done", done);
            jsonObject.put("created", JsonUtils.dateToRfc3339(created));
            // The written version is always the class constant, not the version field.
            jsonObject.put("version", CONST_TODO_DATA_VERSION);
            // Name and modified date are left out when null, so readers must treat them as
            // optional.
            if (null != name) {
                jsonObject.put("name", name);
            }
            if (null != modifiedDate) {
                jsonObject.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));
            }
        } catch (JSONException ex) {
            // On failure the partially filled object is still returned.
            Log.e("NoteTodoModel ", "JSONException ", ex);
        }

        return jsonObject;
    }

    /**
     * Returns the comparator to sort NoteTodoModel list based on the order
     * 1-name, 2-created date, 3-modified date; the sign of the order flips the direction
     *
     * @param order {@link integer}
     *
     * @return {@link Comparator}
     */
    public static Comparator<NoteTodoModel> getComparator(final int order) {
        // Positive order sorts descending and negative ascending for every key: order 1 puts "b"
        // before "a", order -1 puts "a" before "b", order 2 puts the newest created first. Any
        // other order, including 0, treats all entries as equal.
        return new Comparator<NoteTodoModel>() {
            @Override
            public int compare(NoteTodoModel lhs, NoteTodoModel rhs) {
                int result = 0;
                switch (Math.abs(order)) {
                    case SORT_BY_NAME:
                        // Names must be non-null on both sides or this throws
                        // NullPointerException.
                        result = lhs.name.compareTo(rhs.name);
                        break;
                    case SORT_BY_CREATED:
                        // Operands are swapped here and the sign test below is inverted, which
                        // gives the same direction rule as the other keys.
                        result = rhs.created.compareTo(lhs.created);
                        return (order > 0 ? 1 : -1) * result;
                    case SORT_BY_MODIFIED:
                        // Both modified dates must be set. They are null unless setModified(true)
                        // or the versioned fromJSON assigned one.
                        result = lhs.modifiedDate.compareTo(rhs.modifiedDate);
                        break;
                }
                // Reached by name, modified date and unknown orders. A negative order keeps the
                // natural ascending result and a positive one reverses it.
                return ((order <= 0) ? 1 : -1) * result;
            }
        };
    }

    @Override
    public int compareTo(NoteTodoModel other) {
        if (other != null) {
            // Names must be non-null. A null other sorts this entry after it.
            return this.name.compareTo(other.name);
        }
        return 1;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * @return version
     */
    public int getVersion() {
        return version;
    }

    /**
     * @param version to set.
     */
    public void setVersion(int version) {
        this.version = version;
    }



}
