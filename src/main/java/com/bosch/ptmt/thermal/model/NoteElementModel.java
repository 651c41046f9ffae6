package com.bosch.ptmt.thermal.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bosch.ptmt.thermal.ui.formatter.ImageFormatter;
import com.bosch.ptmt.thermal.utils.BitmapUtils;
import com.bosch.ptmt.thermal.utils.JsonUtils;
import com.bosch.ptmt.thermal.utils.UndoManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Note element with text, possible image (picture note) and audio file (audio note).
 */
public class NoteElementModel {

    private static final String TAG = "NoteElementModel";

    /**
     * Undo step that holds the value a setter is about to replace. For ADD_PICTURE_NOTE, data is
     * {folder, identifier}; the other actions hold one String.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {
        private final NoteElementModel target;
        private final int action;
        private final String actionName;
        private final Object[] data;

        private static final int ADD_TEXT_NOTE = 1;
        private static final int ADD_PICTURE_NOTE = 2;
        private static final int ADD_AUDIO_NOTE = 3;

        UndoEntry(NoteElementModel target, String actionName, int action, Object... data) {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        /**
         * Restores the captured value through the normal setters. Each setter records its own
         * entry when registration is enabled, so undoing also records the value it replaces.
         */
        @Override
        public void execute() {
            switch (action) {
                case ADD_TEXT_NOTE:
                    target.setElementText((String) data[0]);
                    break;
                case ADD_PICTURE_NOTE:
                    target.setImageFile((File) data[0], (String) data[1]);
                    break;
                case ADD_AUDIO_NOTE:
                    target.setAudioFilePath((String) data[0]);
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

    String elementText = "";
    private String audioFilePath;
    private UndoManager undoManager;
    private String noteUndoText = "";
    private CGSize imageSize;
    File imageFolder = new File("");
    String imageIdentifier = "";
    private File audioFolder = new File("");
    private boolean inFocus;
    String identifier;
    public Date created;

    /**
     * Default constructor
     *
     * @param noteElementUndoManager The {@link UndoManager} used to register undo steps.
     */
    public NoteElementModel(UndoManager noteElementUndoManager) {
        this.identifier = JsonUtils.createIdentifier();
        this.inFocus = false;
        this.created = new Date();
        this.undoManager = noteElementUndoManager;
    }

    /**
     * Custom Complete constructor
     *
     * @param pElementText   Text in the note
     * @param pImageLocation Identifier of the image (picture note) for the note.
     * @param pAudioLocation Not used.
     * @param pUndoManager   The {@link UndoManager} used to register undo steps.
     * @param pImageFolder   The folder containing the image.
     */
    public NoteElementModel(String pElementText, String pImageLocation, String pAudioLocation, UndoManager pUndoManager, File pImageFolder) {
        super();
        this.identifier = JsonUtils.createIdentifier();
        this.inFocus = false;
        this.created = new Date();
        this.elementText = pElementText;
        this.imageIdentifier = pImageLocation;
        undoManager = pUndoManager;
        imageFolder = pImageFolder;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    // Methods
    public void setNoteElementUndoManager(UndoManager pUndo) {
        this.undoManager = pUndo;
    }

    public String getAudioFilePath() {
        return audioFilePath;
    }

    /**
     * Sets the Audio file for the note, for audio note.
     *
     * @param pAudioFilePath Path to audio file.
     */
    public void setAudioFilePath(String pAudioFilePath) {
        if (undoManager.isUndoRegistrationEnabled()) {
            // Records the previous path, which may be null, so that undo can remove an audio note
            // again.
            undoManager.registerUndoWithTarget(new UndoEntry(this, "add audio note", UndoEntry.ADD_AUDIO_NOTE, audioFilePath));
        }
        audioFilePath = pAudioFilePath;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * To retrieve the text for the text note.
     *
     * @return The text in the note.
     */
    public String getElementText() {
        return elementText;
    }

    public String getNoteUndoText() {
        return noteUndoText;
    }

    public void setNoteUndoText(String pNoteUndoText) {
        this.noteUndoText = pNoteUndoText;
    }

    /**
     * To set/edit the content of text for the text note.
     *
     * @param pNoteText The text to be set/edited in the note.
     */
    public void setElementText(String pNoteText) {
        // Setting equal text does nothing and records no undo step. A null current text always
        // falls through, even when the new text is also null.
        if (elementText != null && elementText.equals(pNoteText)) return;

        if (undoManager != null && undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "add note text", UndoEntry.ADD_TEXT_NOTE, elementText));
        }

        elementText = pNoteText;
    }

    /**
     * To retrieve the identifier used as the image file name.
     *
     * @return String that identifies the image file.
     */
    public String getImageIdentifier() {
        return imageIdentifier;
    }

    /**
     * To access the created Date of the note.
     *
     * @return A {@link Date} Object that describes creation date of note.
     */
    public Date getCreated() {
        return created;
    }

    /**
     * To check whether the note is in focus (has focus)
     *
     * @return True / False depending on the selection of the note.
     */
    public boolean isInFocus() {
        return inFocus;
    }

    /**
     * To set whether the note is in focus (has focus)
     *
     * @param state True / False depending on the selection of the note.
     */
    public void setInFocus(boolean state) {
        inFocus = state;
    }

    /**
     * To set the image for the picture note.
     *
     * @param pImageFolderContainer The folder location in which image needs to be saved in.
     * @param pImageSourceFile      The Uri where the source image is located
     */
    public void setImage(Context context, File pImageFolderContainer, Uri pImageSourceFile) {
        if (null == pImageSourceFile) {
            return;
        }
        // Records the current folder and identifier as the undo step before the identifier is
        // cleared below. Swapping these two calls would record a null identifier, so undo could
        // not bring the old picture back.
        setImageFile(pImageFolderContainer, imageIdentifier);
        int orientation = 0;
        // Clears the identifier without an undo step and without touching storage. getImageFile()
        // below then assigns a fresh identifier, so the copy lands in a new file while the old
        // file stays on disk for undo.
        deleteImageFile(false);
        File destinationFile = getImageFile();
        InputStream is = null;
        FileOutputStream os = null;
        try {

            is = context.getContentResolver().openInputStream(pImageSourceFile);
            os = new FileOutputStream(destinationFile);
            IOUtils.copy(is, os);

            // On devices reporting the manufacturer "motorola" the EXIF rotation step is skipped
            // and the copied bytes are kept as they are.
            if (!Build.MANUFACTURER.equals("motorola")) {
                ExifInterface exif = new ExifInterface(destinationFile.getAbsolutePath());
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                // Only the three pure rotations are mapped; mirrored or transposed EXIF
                // orientations fall to the default and count as 0 degrees.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientation = 270;
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        orientation = 0;
                        break;
                }
                // This also runs for 0 degrees, so the file is always decoded and written again as
                // JPEG. It has to follow the copy, because it reads the pixels back from
                // destinationFile.
                rotateImage(context, destinationFile, orientation);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
    }

    public void setImage(Context context, File pImageFolderContainer, String pImageSourceFile) {
        if (TextUtils.isEmpty(pImageSourceFile)) {
            return;
        }
        setImageFile(pImageFolderContainer, imageIdentifier);
        int orientation = 0;
        deleteImageFile(false);
        File imageFile = getImageFile();
        FileInputStream is = null;
        FileOutputStream os = null;
        File sourceFile = new File(pImageSourceFile);
        try {
            if (imageFile.exists()) {
                FileUtils.deleteQuietly(imageFile);
            }

            is = new FileInputStream(sourceFile);
            os = new FileOutputStream(imageFile);

            IOUtils.copy(is, os);

            // This line is reached only after the copy succeeded; an IOException before it leaves
            // the source file in place.
            BitmapUtils.deleteImageFiles(sourceFile);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    orientation = 0;
                    break;
            }
            rotateImage(context, imageFile, orientation);

        } catch (IOException e) {
            Log.e(TAG, "IOException ", e);
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * To set the audio file for the audio note.
     *
     * @param pAudioFileFolderContainer The folder location where the audio file needs to be saved at.
     */
    public void setAudioFile(File pAudioFileFolderContainer) {
        audioFolder = pAudioFileFolderContainer;
    }

    /**
     * Set the image file to the note.
     *
     * @param pImageFileContainer The folder location where the file is being saved at.
     * @param pImageIdentifier    The file name to be assigned to the image file.
     */
    public void setImageFile(File pImageFileContainer, String pImageIdentifier) {
        // Records the previous folder and identifier before replacing them; undo calls this method
        // again with those values.
        if (undoManager != null && undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "add picture note", UndoEntry.ADD_PICTURE_NOTE, imageFolder, imageIdentifier));
        }
        imageSize = null;
        imageFolder = pImageFileContainer;
        imageIdentifier = pImageIdentifier;
    }

    /**
     * To get the image file for the note.
     *
     * @return The image file for the note.
     */
    public File getImageFile() {
        // This getter has side effects: an empty or null identifier is replaced by a new one here,
        // so even hasImage() and getImageSize() can assign the picture's file name. After fromJSON
        // a missing "imageIdentifier" reads as "" and is replaced on first access.
        if (TextUtils.isEmpty(imageIdentifier)) {
            imageIdentifier = JsonUtils.createIdentifier();
        }

        if (imageFolder != null) {
            imageFolder.mkdirs();
        }

        // The file name is the identifier plus ".jpg", e.g. identifier "abc" in folder f gives
        // f/abc.jpg.
        return new File(imageFolder, imageIdentifier + ".jpg");
    }

    /**
     * Access to the folder of the image.
     *
     * @return The {@link File} Object of the image folder.
     */
    public File getImageFolder() {
        return imageFolder;
    }

    /**
     * To get the audio folder for the note.
     *
     * @return The audio folder for the note.
     */
    public File getAudioFile() {
        // Creates the audio folder on demand and returns the folder itself, not a file inside it.
        if (audioFolder != null) {
            audioFolder.mkdirs();
        }

        return audioFolder;
    }

    public void displayImage(ImageView imageView) {
        ImageFormatter.displayImage(imageFolder, imageIdentifier, imageView, null);
    }

    /**
     * Removes the picture from the note; registers an undo step when requested.
     */
    public void deleteImageFile(boolean pDeleteFromStorage) {
        // Only a removal meant for storage records an undo step; setImage() passes false because
        // setImageFile() has already recorded one. Only the identifier is cleared here, and the
        // file itself stays on disk.
        if (pDeleteFromStorage && undoManager != null && undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "add picture note", UndoEntry.ADD_PICTURE_NOTE, imageFolder, imageIdentifier));
        }

        imageIdentifier = null;
    }

    /**
     * Removes the audio note from the note.
     */
    public void deleteAudioFile() {
        // An undo step is recorded only when there was a path to restore; removing an absent audio
        // note records nothing.
        if (audioFolder != null && !TextUtils.isEmpty(audioFilePath) && undoManager != null && undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "add audio note", UndoEntry.ADD_AUDIO_NOTE, audioFilePath));
        }

        audioFilePath = null;
    }

    public CGSize getImageSize() {
        // The size is read once and then cached. inJustDecodeBounds reads only the dimensions,
        // without allocating pixels. While the file cannot be decoded (outWidth not positive)
        // nothing is cached, and the next call tries again.
        if (hasImage() && imageSize == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getImageFile().getAbsolutePath(), options);

            if (options.outWidth > 0) {
                imageSize = new CGSize(options.outWidth, options.outHeight);
            }
        }

        return imageSize;
    }

    /**
     * To check whether the note has a picture note.
     *
     * @return Return true if the note has a picture note, else false.
     */
    public boolean hasImage() {
        // Calls getImageFile(), which may assign an identifier and creates the image folder as a
        // side effect.
        return getImageFile().exists();
    }

    public JSONObject toJSON() {
        JSONObject noteObject = new JSONObject();
        try {
            noteObject.put("identifier", identifier);
            noteObject.put("elementText", elementText);
            // JSONObject.put with a null value removes the key, so a cleared image identifier or
            // audio path is absent from the output.
            noteObject.put("imageIdentifier", imageIdentifier);

            if (imageFolder != null && imageFolder.getPath() != null) {
                noteObject.put("imageFolder", imageFolder.getPath());
            }

            noteObject.put("audioFilePath", audioFilePath);
            // Relies on audioFolder being non-null; it starts as an empty path and only
            // setAudioFile() replaces it.
            noteObject.put("audioFolder", audioFolder.getPath());
            noteObject.put("created", JsonUtils.dateToRfc3339(created));

        } catch (JSONException e) {
            Log.e(TAG, "JSONException ", e);
        }
        return noteObject;
    }

    public static NoteElementModel fromJSON(JSONObject obj, UndoManager manager) {
        NoteElementModel element = new NoteElementModel(manager);

        // optString returns "" for missing keys, so absent folders become new File("") and absent
        // paths become "" rather than null.
        element.identifier = obj.optString("identifier", JsonUtils.createIdentifier());
        element.elementText = obj.optString("elementText");
        element.imageIdentifier = obj.optString("imageIdentifier");
        element.imageFolder = new File(obj.optString("imageFolder"));
        element.audioFilePath = obj.optString("audioFilePath");
        element.audioFolder = new File(obj.optString("audioFolder"));
        element.created = JsonUtils.dateFromRfc3339(obj.optString("created"));
        if (element.created == null) {
            element.created = new Date(); // Fall back to now when no date is stored
        }

        return element;
    }

    private void rotateImage(Context context, File f, int rotation) {
        Bitmap source = BitmapFactory.decodeFile(f.getAbsolutePath());
        if (source == null) return;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // Rotation is applied with filtering, and saveBitmap writes the result over the same file
        // f.
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (rotatedBitmap != null) {
            saveBitmap(rotatedBitmap, f);
        }

    }

    /**
     * Writes imageFile as JPEG at quality 80. Every failure, including OutOfMemoryError, is
     * swallowed so the caller carries on.
     */
    private static void saveBitmap(Bitmap rotatedBitmap, File imageFile) {
        File tempFile = new File(imageFile.getPath() + ".tmp");
        boolean saved = false;
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(tempFile);
            if (rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os)) {
                os.close();
                saved = true;
            }
        } catch (FileNotFoundException e) {
            // The image is left as it is
        } catch (OutOfMemoryError e) {
            // The image is left as it is
        } catch (Exception e) {
            // The image is left as it is
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
        if (!saved || !tempFile.renameTo(imageFile)) {
            FileUtils.deleteQuietly(tempFile);
        }
    }
}
