package com.bosch.ptmt.thermal.model;

import android.util.Log;

import com.bosch.ptmt.thermal.enums.NoteType;
import com.bosch.ptmt.thermal.enums.WallSideSelection;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.UndoManager;
import com.pdfjet.Font;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A note or a to-do list, placed at a position on a plan, picture, thermo measurement or wall
 * side, or held by the project itself (attached identifier "0"). A Text note keeps its content in
 * note elements (text, picture, audio), a TextBox in text box elements and a Todos note in its
 * to-do entries. Position and to-do changes are registered at the undo manager.
 */
public class NoteModel implements Comparable<NoteModel> {

    private static final String TAG = "NoteModel";

    /**
     * Note data version number.
     */
    private static final int CONST_NOTE_DATA_VERSION = 1;

    private static final int SORT_BY_NAME = 1;
    private static final int SORT_BY_CREATED = 2;
    private static final int SORT_BY_MODIFIED = 3;

    /**
     * Told after a to-do of the note was added, removed or checked, also through undo.
     */
    public interface OnTodoChangedListener {
        void onTodoUpdate();
    }

    private class UndoEntry implements UndoManager.IUndoEntry {
        static final int setPosition = 1;
        static final int addTodo = 2;
        static final int removeTodo = 3;
        static final int setTodo = 4;
        static final int addNoteElement = 5;
        static final int removeNoteElement = 6;

        private final NoteModel target;
        private final int action;
        private final String actionName;
        private final Object[] data;

        UndoEntry(NoteModel target, String actionName, int action, Object... data) {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        /**
         * Replays the opposite change through the public methods, so each of them registers the
         * redo step in turn.
         */
        @Override
        public void execute() {
            switch (action) {
                case setPosition:
                    target.setPosition((CGPoint) data[0]);
                    break;
                case addTodo:
                    target.addTodo((NoteTodoModel) data[0]);
                    break;
                case removeTodo:
                    target.removeTodo((NoteTodoModel) data[0]);
                    break;
                case setTodo:
                    target.setTodo((NoteTodoModel) data[0], (Boolean) data[1]);
                    break;
                case addNoteElement:
                    target.addNoteElement((NoteElementModel) data[0]);
                    break;
                case removeNoteElement:
                    target.removeNoteElement((NoteElementModel) data[0]);
                    break;
                default:
                    break;
            }
        }

        @Override
        public String getActionName() {
            return actionName;
        }
    }

    /** Set while a note is freshly placed and not yet confirmed by the user. */
    public boolean newlyCreated;
    /** Set while the note is dragged on the drawing. */
    public boolean isDragging;
    /** Set while a project note is being linked to a picture. */
    public boolean linkNote;

    private String identifier;
    private String name;
    private NoteType noteType = NoteType.None;
    private String attachedIdentifier;
    private String projectIdentifier;
    private String wallIdentifier;
    private WallSideSelection wallSide;
    private CGPoint position = new CGPoint();
    private CGPoint previousPosition = new CGPoint();
    /** Offsets on the wall side: x from its start, y down from its top (wall height minus position y). */
    private double xFromWall;
    private double yFromWall;
    private Date createdDate;
    private Date modifiedDate;
    private boolean modified;
    private boolean deleteFlag;
    private File imagesFolder;
    private File audioFolder;
    private UndoManager undoManager;
    private UndoManager todoUndoManager;
    private OnTodoChangedListener todoListener;
    private Font thermalHeader;

    /** Null unless the note is a Text note; a Text note starts with one empty element. */
    private List<NoteElementModel> noteElements;
    private List<NoteTextBoxModel> noteTextBoxElements = new ArrayList<>();
    private List<NoteTodoModel> todos = new ArrayList<>();

    /** Text box corners (left, top, right, bottom) in note coordinates, as last drawn. */
    private float[] bounds;
    private int boundsAngle;
    private int textHeight;

    /**
     * An empty note (type None) with a new identifier, used as a buffer for PDF pages.
     */
    public NoteModel() {
        identifier = JsonUtils.createIdentifier();
        createdDate = new Date();
        modifiedDate = createdDate;
    }

    /**
     * @param text               the name of the note
     * @param pos                position on the owner
     * @param type               note type
     * @param um                 undo manager of the owner
     * @param imagesFolder       folder of the picture elements
     * @param audioFolder        folder of the audio elements, null for text boxes
     * @param attachedIdentifier identifier of the owning plan, picture, thermo or wall, "0" for the
     *                           project
     */
    public NoteModel(String text, CGPoint pos, NoteType type, UndoManager um, File imagesFolder, File audioFolder,
                     String attachedIdentifier) {
        this();
        this.name = text;
        if (pos != null) {
            this.position = new CGPoint(pos);
        }
        this.previousPosition = new CGPoint(this.position);
        this.noteType = type;
        this.undoManager = um;
        this.imagesFolder = imagesFolder;
        this.audioFolder = audioFolder;
        this.attachedIdentifier = attachedIdentifier;
        if (type == NoteType.Text) {
            noteElements = new ArrayList<>();
            noteElements.add(newNoteElement());
        }
    }

    private NoteElementModel newNoteElement() {
        NoteElementModel element = new NoteElementModel("", null, null, undoManager, imagesFolder);
        if (audioFolder != null) {
            element.setAudioFile(audioFolder);
        }
        return element;
    }

    //region identity

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public NoteType getNoteType() {
        return noteType;
    }

    public String getAttachedIdentifier() {
        return attachedIdentifier;
    }

    public String getProjectIdentifier() {
        return projectIdentifier;
    }

    public void setProjectIdentifier(String projectIdentifier) {
        this.projectIdentifier = projectIdentifier;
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
     * Marking the note modified stamps the modified date; clearing the flag keeps it.
     */
    public void setModified(boolean modified) {
        this.modified = modified;
        if (modified) {
            modifiedDate = new Date();
        }
    }

    public boolean isDeleted() {
        return deleteFlag;
    }

    public void setDeleteFlag(boolean deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    //endregion

    //region geometry

    public CGPoint getPosition() {
        return position;
    }

    public void setPosition(CGPoint point) {
        setPosition(point.x, point.y);
    }

    /**
     * An unchanged position records no undo step; otherwise the old position is registered.
     */
    public void setPosition(float x, float y) {
        if (position.x == x && position.y == y) {
            return;
        }
        if (undoManager != null && undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Move note", UndoEntry.setPosition, position.copy()));
        }
        position.set(x, y);
    }

    public CGPoint getPreviousPosition() {
        return previousPosition;
    }

    public void setPreviousPosition(CGPoint previousPosition) {
        this.previousPosition = previousPosition;
    }

    public void setPreviousPosition(float x, float y) {
        this.previousPosition = new CGPoint(x, y);
    }

    public void moveWithoutUndoRegistration(float x, float y) {
        undoManager.disableUndoRegistration();
        setPosition(x, y);
        undoManager.enableUndoRegistration();
    }

    /**
     * The move gets its own undo group.
     */
    public void moveWithUndoGrouping(float x, float y) {
        undoManager.beginUndoGrouping();
        setPosition(x, y);
        undoManager.endUndoGrouping();
    }

    /**
     * Stores the text box as drawn: the corners left, top, right, bottom in note coordinates, the
     * angle it was drawn at and the height of its text.
     */
    public void setBounds(float[] bounds, int angle, int textHeight) {
        this.bounds = bounds;
        this.boundsAngle = angle;
        this.textHeight = textHeight;
    }

    /**
     * A text box that has been drawn is hit inside its box; every other note is hit within
     * radius of its position (the edge counts).
     */
    public boolean hitTest(CGPoint point, float radius) {
        if (noteType == NoteType.TextBox && bounds != null && bounds.length >= 4) {
            float left = Math.min(bounds[0], bounds[2]);
            float right = Math.max(bounds[0], bounds[2]);
            float top = Math.min(bounds[1], bounds[3]);
            float bottom = Math.max(bounds[1], bounds[3]);
            return point.x >= left && point.x <= right && point.y >= top && point.y <= bottom;
        }
        float dx = position.x - point.x;
        float dy = position.y - point.y;
        return dx * dx + dy * dy <= radius * radius;
    }

    //endregion

    //region wall placement

    public WallSideSelection getWallSide() {
        return wallSide;
    }

    public void setWallSide(WallSideSelection wallSide) {
        this.wallSide = wallSide;
    }

    public void setWallIdentifier(String wallIdentifier) {
        this.wallIdentifier = wallIdentifier;
    }

    public double getxFromWall() {
        return xFromWall;
    }

    public void setxFromWall(double xFromWall) {
        this.xFromWall = xFromWall;
    }

    public double getyFromWall() {
        return yFromWall;
    }

    public void setyFromWall(double yFromWall) {
        this.yFromWall = yFromWall;
    }

    //endregion

    //region content

    public List<NoteElementModel> getNoteElements() {
        return noteElements;
    }

    public void setNoteElements(ArrayList<NoteElementModel> noteElements) {
        this.noteElements = noteElements;
    }

    public void addNoteElement(NoteElementModel element) {
        if (noteElements == null) {
            noteElements = new ArrayList<>();
        }
        if (undoManager != null && undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Add note element", UndoEntry.removeNoteElement, element));
        }
        noteElements.add(element);
    }

    private void removeNoteElement(NoteElementModel element) {
        if (noteElements == null || !noteElements.remove(element)) {
            return;
        }
        if (undoManager != null && undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Remove note element", UndoEntry.addNoteElement, element));
        }
    }

    /**
     * Empties the element list, without undo.
     */
    public void resetNoteElements() {
        noteElements = new ArrayList<>();
    }

    /**
     * Takes the picture off the element; the element registers the undo step and the file stays.
     */
    public void removeNoteElementImage(NoteElementModel element) {
        if (element != null) {
            element.deleteImageFile(true);
        }
    }

    public List<NoteTextBoxModel> getNoteTextBoxElements() {
        return noteTextBoxElements;
    }

    public void addNoteTextBoxElement(NoteTextBoxModel textBox) {
        noteTextBoxElements.add(textBox);
    }

    //endregion

    //region todos

    public List<NoteTodoModel> getTodos() {
        return todos;
    }

    /**
     * @return a new list of the entries not done, in list order
     */
    public List<NoteTodoModel> getAllOpenTodos() {
        List<NoteTodoModel> open = new ArrayList<>();
        for (NoteTodoModel todo : todos) {
            if (!todo.isDone()) {
                open.add(todo);
            }
        }
        return open;
    }

    /**
     * @return a new list of the entries done, in list order
     */
    public List<NoteTodoModel> getAllDoneTodos() {
        List<NoteTodoModel> done = new ArrayList<>();
        for (NoteTodoModel todo : todos) {
            if (todo.isDone()) {
                done.add(todo);
            }
        }
        return done;
    }

    private UndoManager getTodoUndoManager() {
        return todoUndoManager != null ? todoUndoManager : undoManager;
    }

    private void registerTodoUndo(String actionName, int action, Object... data) {
        UndoManager um = getTodoUndoManager();
        if (um != null && um.isUndoRegistrationEnabled()) {
            um.registerUndoWithTarget(new UndoEntry(this, actionName, action, data));
        }
    }

    private void notifyTodoChanged() {
        if (todoListener != null) {
            todoListener.onTodoUpdate();
        }
    }

    public void addTodo(NoteTodoModel todo) {
        if (todos.contains(todo)) {
            return;
        }
        registerTodoUndo("Add todo", UndoEntry.removeTodo, todo);
        todos.add(todo);
        notifyTodoChanged();
    }

    public void addTodoWithoutUndo(NoteTodoModel todo) {
        todos.add(todo);
    }

    public void removeTodo(NoteTodoModel todo) {
        if (!todos.contains(todo)) {
            return;
        }
        registerTodoUndo("Remove todo", UndoEntry.addTodo, todo);
        todos.remove(todo);
        notifyTodoChanged();
    }

    /**
     * Checks or unchecks the entry; the old state is registered for undo.
     */
    public void setTodo(NoteTodoModel todo, boolean done) {
        if (todo.isDone() == done) {
            return;
        }
        registerTodoUndo("Check todo", UndoEntry.setTodo, todo, todo.isDone());
        todo.setDone(done);
        notifyTodoChanged();
    }

    public void setTodoListener(OnTodoChangedListener listener) {
        this.todoListener = listener;
    }

    //endregion

    //region folders and undo

    public File getImagesFolder() {
        return imagesFolder;
    }

    public void setImagesFolder(File imagesFolder) {
        this.imagesFolder = imagesFolder;
    }

    public File getAudioFolder() {
        return audioFolder;
    }

    public void setAudioFolder(File audioFolder) {
        this.audioFolder = audioFolder;
    }

    public UndoManager getUndoManager() {
        return undoManager;
    }

    /**
     * The elements of the note register their undo steps at the same manager.
     */
    public void setUndoManager(UndoManager undoManager) {
        this.undoManager = undoManager;
        if (noteElements != null) {
            for (NoteElementModel element : noteElements) {
                element.setNoteElementUndoManager(undoManager);
            }
        }
    }

    /**
     * The undo manager for to-do changes; without one they go to the note's undo manager.
     */
    public void setToDoUndoManager(UndoManager undoManager) {
        this.todoUndoManager = undoManager;
    }

    public Font getThermalHeader() {
        return thermalHeader;
    }

    public void setThermalHeader(Font thermalHeader) {
        this.thermalHeader = thermalHeader;
    }

    //endregion

    //region persistence

    /**
     * Writes the note with its elements, text boxes and to-dos. Dates are RFC 3339, the type is
     * its ordinal and the wall side its value. Previous position, bounds, undo managers and the
     * listener are not stored.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("version", CONST_NOTE_DATA_VERSION);
            json.put("identifier", identifier);
            json.put("name", name);
            json.put("noteType", noteType.ordinal());
            json.put("position", JsonUtils.pointToJson(position));
            json.put("attachedIdentifier", attachedIdentifier);
            json.put("projectIdentifier", projectIdentifier);
            json.put("wallIdentifier", wallIdentifier);
            if (wallSide != null) {
                json.put("wallSide", wallSide.getValue());
            }
            json.put("xFromWall", xFromWall);
            json.put("yFromWall", yFromWall);
            json.put("createdDate", JsonUtils.dateToRfc3339(createdDate));
            json.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));
            json.put("isDeleted", deleteFlag);
            if (imagesFolder != null) {
                json.put("imagesFolder", imagesFolder.getPath());
            }
            if (audioFolder != null) {
                json.put("audioFolder", audioFolder.getPath());
            }
            if (noteElements != null) {
                JSONArray elements = new JSONArray();
                for (NoteElementModel element : noteElements) {
                    elements.put(element.toJSON());
                }
                json.put("noteElements", elements);
            }
            JSONArray textBoxes = new JSONArray();
            for (NoteTextBoxModel textBox : noteTextBoxElements) {
                textBoxes.put(textBox.toJSON());
            }
            json.put("textBoxElements", textBoxes);
            JSONArray todoArray = new JSONArray();
            for (NoteTodoModel todo : todos) {
                todoArray.put(todo.toJSON());
            }
            json.put("todos", todoArray);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException ", e);
        }
        return json;
    }

    /**
     * Reads a note written by toJSON. Elements, text boxes and to-dos share the given undo manager.
     * A missing identifier rejects the note (null); missing dates become the current time.
     *
     * @param version data version of the owner; this format reads all versions alike
     */
    public static NoteModel fromJSON(JSONObject json, UndoManager undoManager, int version) {
        if (json == null) {
            return null;
        }
        NoteModel note = new NoteModel();
        try {
            note.identifier = json.getString("identifier");
            note.name = json.optString("name");
            note.noteType = NoteType.fromOrdinal(json.optInt("noteType", NoteType.None.ordinal()));
            note.undoManager = undoManager;
            note.position = JsonUtils.CGPointFromJson(json.optJSONObject("position"));
            note.previousPosition = new CGPoint(note.position);
            note.attachedIdentifier = json.optString("attachedIdentifier", null);
            note.projectIdentifier = json.optString("projectIdentifier", null);
            note.wallIdentifier = json.optString("wallIdentifier", null);
            if (json.has("wallSide")) {
                note.wallSide = WallSideSelection.fromValue(json.optInt("wallSide"));
            }
            note.xFromWall = json.optDouble("xFromWall", 0);
            note.yFromWall = json.optDouble("yFromWall", 0);
            Date created = JsonUtils.dateFromRfc3339(json.optString("createdDate"));
            note.createdDate = created != null ? created : new Date();
            Date modified = JsonUtils.dateFromRfc3339(json.optString("modifiedDate"));
            note.modifiedDate = modified != null ? modified : note.createdDate;
            note.deleteFlag = json.optBoolean("isDeleted", false);
            if (json.has("imagesFolder")) {
                note.imagesFolder = new File(json.optString("imagesFolder"));
            }
            if (json.has("audioFolder")) {
                note.audioFolder = new File(json.optString("audioFolder"));
            }
            JSONArray elements = json.optJSONArray("noteElements");
            if (elements != null) {
                note.noteElements = new ArrayList<>();
                for (int i = 0; i < elements.length(); i++) {
                    JSONObject element = elements.optJSONObject(i);
                    if (element != null) {
                        note.noteElements.add(NoteElementModel.fromJSON(element, undoManager));
                    }
                }
            }
            JSONArray textBoxes = json.optJSONArray("textBoxElements");
            if (textBoxes != null) {
                for (int i = 0; i < textBoxes.length(); i++) {
                    JSONObject textBox = textBoxes.optJSONObject(i);
                    if (textBox != null) {
                        note.noteTextBoxElements.add(NoteTextBoxModel.fromJSON(textBox, undoManager));
                    }
                }
            }
            JSONArray todoArray = json.optJSONArray("todos");
            if (todoArray != null) {
                for (int i = 0; i < todoArray.length(); i++) {
                    JSONObject todo = todoArray.optJSONObject(i);
                    if (todo != null) {
                        note.todos.add(NoteTodoModel.fromJSON(todo));
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException ", e);
            return null;
        }
        return note;
    }

    /**
     * Reads a note of a plan imported from the floor plan app. The note and its picture elements
     * are moved to the images folder of the importing plan, because the stored folders belong to
     * the other app.
     */
    public static NoteModel fromFloorPlanJSON(JSONObject json, UndoManager undoManager, File imagesFolder) {
        NoteModel note = fromJSON(json, undoManager, 0);
        if (note != null) {
            note.imagesFolder = imagesFolder;
            if (note.noteElements != null) {
                for (NoteElementModel element : note.noteElements) {
                    element.imageFolder = imagesFolder;
                }
            }
        }
        return note;
    }

    //endregion

    /**
     * Returns the comparator to sort notes by the order 1 name, 2 created date, 3 modified date.
     * A positive order puts names Z to A and dates newest first; a negative order reverses that.
     * Any other order leaves all notes equal.
     */
    public static Comparator<NoteModel> getComparator(final int sortOrder) {
        return new Comparator<NoteModel>() {
            @Override
            public int compare(NoteModel lhs, NoteModel rhs) {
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

    /**
     * Natural order is by name, as the other models; a null other sorts this note after it.
     */
    @Override
    public int compareTo(NoteModel other) {
        return other != null ? name.compareTo(other.name) : 1;
    }
}
