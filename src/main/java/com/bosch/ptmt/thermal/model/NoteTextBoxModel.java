/*
 * Holds a text-box note that is built in one of two ways: with text, a done flag and an undo
 * manager, or as metadata with name, dates, version and flags. Edits to the text go through
 * setText, which first registers the previous text with the undo manager; replaying that entry
 * calls setText again with the old value. toJSON writes both sets of fields, and each fromJSON
 * overload reads back only its own set. getComparator and compareTo order notes by name or by
 * date.
 */
package com.bosch.ptmt.thermal.model;

import android.util.Log;

import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.UndoManager;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteTextBoxModel implements Comparable<NoteTextBoxModel> {

    /**
     * Always written as "version" by toJSON, and it replaces whatever version the metadata
     * fromJSON parsed.
     */
    private static final int CONST_TEXT_BOX_NOTE_DATA_VERSION = 1;


    /**
     * Undo step for a text edit: data[0] holds the text from before the edit, and execute restores
     * it through setText.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {
        static final int setNote = 1;
        private final NoteTextBoxModel target;
        private final int action;
        private final Object[] data;
        private final String actionName;

        UndoEntry(NoteTextBoxModel target, String actionName, int pSetNote, Object... data) {
            this.target = target;
            this.actionName = actionName;
            this.action = pSetNote;
            this.data = data;
        }

        @Override
        public void execute() {
            if (action == setNote) {
                target.setText((String) data[0]);
            }
        }

        @Override
        public String getActionName() {
            return actionName;
        }
    }

    //region Member
    private String identifier;
    private String noteIdentifier;
    private String planIdentifier;
    private String projectIdentifier;
    private String wallIdentifier;
    private WallSideSelection wallSide;
    private String text;
    private boolean done;
    private Date created;
    private UndoManager undoManager;
    private String name;
    private boolean modified;
    private boolean isDeleted;
    private Date modifiedDate;
    private int version;


    //endregion Member

    /***************************
     * Constructors
     ***************************/
    public NoteTextBoxModel(String pText, UndoManager um) {
        // Name, modifiedDate and version keep their defaults (null, null, 0), so this instance
        // cannot be sorted by name or by modified date.
        identifier = JsonUtils.createIdentifier();
        undoManager = um;
        text = pText;
        done = false;
        created = new Date();
    }

    /**
     * No undo manager is assigned here, and setText reads undoManager without a null check, so
     * text edits need an instance that has a manager.
     */
    public NoteTextBoxModel(String identifier, String projectIdentifier, String name, Date createdDate, Date pModifiedDate, int pVersion, boolean modified, boolean deleted) {
        this.identifier = identifier;
        this.projectIdentifier = projectIdentifier;
        this.name = name;
        this.created = createdDate;
        this.modifiedDate = pModifiedDate;
        this.version = pVersion;
        this.modified = modified;
        this.isDeleted = deleted;
    }

    private void setCreatedDate(Date created) {
        this.created = created;
    }


    /**
     * setModified(true) stamps modifiedDate with the current time, and only then is created copied
     * from it, so both dates are equal. Swapping these two calls would leave created null.
     */
    public static NoteTextBoxModel newInstance(String name) {

        NoteTextBoxModel textBox = new NoteTextBoxModel();
        textBox.setName(name);
        textBox.setModified(true);
        textBox.setCreatedDate(textBox.getModifiedDate());
        return textBox;

    }

    /**
     * A missing identifier gets a fresh one, missing text becomes an empty string, and a missing
     * done becomes false. A created date that cannot be read falls back to the current time. Name,
     * modifiedDate and version are not read.
     */
    public static NoteTextBoxModel fromJSON(JSONObject obj, UndoManager um) {
        NoteTextBoxModel element = new NoteTextBoxModel();

        element.identifier = obj.optString("identifier", JsonUtils.createIdentifier());
        element.text = obj.optString("text");
        element.done = obj.optBoolean("done");
        element.undoManager = um;
        element.created = JsonUtils.dateFromRfc3339(obj.optString("created"));
        if (element.created == null) {
            element.created = new Date(); // Fall back to now when no date is stored
        }

        return element;
    }

    /**
     * Returns null for a null object, or when "identifier" is absent, because getString then
     * throws JSONException. Text and done are not read.
     */
    public static NoteTextBoxModel fromJSON(JSONObject jsonObject, float version) {

        if (jsonObject != null) {
            try {
                NoteTextBoxModel noteTextBoxModel = new NoteTextBoxModel();
                noteTextBoxModel.identifier = jsonObject.getString("identifier");
                noteTextBoxModel.version = jsonObject.optInt("version", 1);
                noteTextBoxModel.name = jsonObject.optString("name");
                noteTextBoxModel.created = JsonUtils.dateFromRfc3339(jsonObject.optString("created"));
                noteTextBoxModel.modifiedDate = JsonUtils.dateFromRfc3339(jsonObject.optString("modifiedDate"));
                noteTextBoxModel.setModifiedDate(noteTextBoxModel.modifiedDate);

                // Replaces the version parsed from "version" above, so every instance loaded here
                // reports CONST_TEXT_BOX_NOTE_DATA_VERSION.
                noteTextBoxModel.version = CONST_TEXT_BOX_NOTE_DATA_VERSION;
                return noteTextBoxModel;
            } catch (JSONException e) {

                Log.e("NoteTodoModel ", "JSONException ", e);
            }
        }

        return null;
    }

    public String getIdentifier() {
        return identifier;
    }

    private Date getModifiedDate() {
        return modifiedDate;
    }

    public String getName() {
        return name;
    }

    public Date getCreatedDate() {
        return created;
    }


    public boolean isModified() {
        return modified;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    private void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    private void setName(String name) {
        this.name = name;
    }

    /**
     * Only a true value stamps a new modifiedDate; false clears the flag but keeps the old date.
     */
    private void setModified(boolean modified) {
        this.modified = modified;
        if (modified) {
            this.modifiedDate = new Date();

        }
    }



    public void setProjectIdentifier(String projectId) {
        this.projectIdentifier = projectId;
    }

    public String getProjectIdentifier() {
        return projectIdentifier;
    }


    public String getNoteIdentifier() {
        return noteIdentifier;
    }

    public String getPlanIdentifier() {
        return planIdentifier;
    }

    public String getText() {
        return text;
    }

    public String getWallIdentifier() {
        return wallIdentifier;
    }

    public WallSideSelection getWallSide() {
        return wallSide;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setText(String text) {
        // The entry captures this.text before the assignment below, so undo returns the previous
        // value. Reordering these steps would record the new text instead.
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Edit note", UndoEntry.setNote, this.text));
        }
        this.text = text;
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
     * Identifier, text, done, created and version are always written. Name and modifiedDate are
     * written only when non-null. Project, note, plan and wall identifiers, wallSide and the
     * modified and deleted flags are not written.
     */
    public JSONObject toJSON() {
        JSONObject todoObject = new JSONObject();

        try {
            todoObject.put("identifier", identifier);
            todoObject.put("text", text);
            todoObject.put("done", done);
            todoObject.put("created", JsonUtils.dateToRfc3339(created));
            todoObject.put("version", CONST_TEXT_BOX_NOTE_DATA_VERSION);

            if (this.name != null)
                todoObject.put("name", this.name);

            if (this.modifiedDate != null)
                todoObject.put("modifiedDate", JsonUtils.dateToRfc3339(this.modifiedDate));

        } catch (JSONException e) {
            Log.e("NoteTodoModel ", "JSONException ", e);
        }

        return todoObject;
    }

    public void setDeleted(boolean deleted) {
        this.isDeleted = deleted;
    }


    /**
     * Used by the factories; its generated identifier is kept only when the parsed JSON provides
     * none.
     */
    private NoteTextBoxModel() {
        this.identifier = JsonUtils.createIdentifier();
    }


    /**
     * Sort Constants
     */
    private static final int SORT_BY_NAME = 1;
    private static final int SORT_BY_CREATED = 2;
    private static final int SORT_BY_MODIFIED = 3;

    /**
     * The absolute value of sortOrder picks the key and its sign picks the direction. For example,
     * 2 compares created and negates the result, so the newest note comes first, while -2 puts the
     * oldest first. Any other key, such as 0 or 4, leaves num at 0 and treats all notes as equal.
     * The field of the chosen key must be non-null on both sides.
     */
    public static Comparator<NoteTextBoxModel> getComparator(final int sortOrder) {
        return new Comparator<NoteTextBoxModel>() {
            @Override
            public int compare(NoteTextBoxModel lhs, NoteTextBoxModel rhs) {
                int num = 0;
                switch (Math.abs(sortOrder)) {
                    case SORT_BY_NAME:
                        num = lhs.name.compareTo(rhs.name);
                        break;
                    case SORT_BY_CREATED:
                        num = lhs.created.compareTo(rhs.created);
                        break;
                    case SORT_BY_MODIFIED:
                        num = lhs.modifiedDate.compareTo(rhs.modifiedDate);
                        break;
                }
                // A positive sort order sorts descending
                return num * (sortOrder > 0 ? -1 : 1);
            }
        };
    }

    @Override
    public int compareTo(NoteTextBoxModel another) {

        // A null argument sorts before this note, because 1 is returned. The name of this note
        // must be non-null.
        return another != null ? this.name.compareTo(another.name) : 1;
    }

    @Override
    public String toString() {
        // Returns the raw text, which is null for instances built from metadata.
        return text;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
