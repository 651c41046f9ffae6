package com.bosch.ptmt.thermal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.bosch.ptmt.thermal.app.ThermalApp;
import com.bosch.ptmt.thermal.enums.AppLanguage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used for creation and retrieval of application package directories
 */
public class FileUtils {
    public static String TAG = FileUtils.class.getCanonicalName();

    /**
     * delete file and folder
     * @param folder file folder to delete
     */
    public static void deleteFolder(File folder) {
        // Removes the tree bottom-up: files and subfolders go before the folder itself, because
        // File.delete fails on a non-empty directory. A path that is not a directory is left in
        // place, and failed deletes are ignored.
        if (folder.isDirectory()) {
            String[] children = folder.list();
            // noinspection ConstantConditions
            for (String child : children) {
                File childFile = new File(folder, child);
                if (childFile.isDirectory()) {
                    deleteFolder(childFile);
                } else {
                    childFile.delete();
                }
            }
            folder.delete();
        }
    }

    /**
     * getProjectFolder
     * @param filename filename
     * @return File Object
     */
    public static File getProjectFolder(String filename, Context context) {
        // getDirectory already creates the folder under the app's files directory and ensures the
        // .nomedia marker at that root.
        File file = getDirectory(filename, context);
        if (file.mkdirs()) {
            Log.e(TAG, "Folder creation successful");
        }
        return file;
    }

    /**
     * get directory by file name
     * @param fileName file name
     * @return file
     */
    public static File getDirectory(String fileName, Context context) {
        // ensures the root data directory and its .nomedia file exist
        getRootDataDir(context);
        // The folder is resolved under internal files storage. fileName may contain subfolders,
        // since mkdirs creates every missing parent.
        File file = new File(context.getFilesDir().getAbsolutePath(), fileName);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Checks if the external storages are writable
     * @return boolean indicating external storage writable or not
     */
    public static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts as writable; a read-only mount returns false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static File getRootDataDir(String rootFolder, Context context) {
        return new File(context.getFilesDir().getAbsolutePath());
    }

    public static File getNewProjectDir(String rootFolder, Context context) {
        // This only builds the path <filesDir>/projects and does not create the folder, so callers
        // must create it before writing into it.
        final File rootDataDir =
                new File(context.getFilesDir().getAbsolutePath());
        return new File(rootDataDir.getAbsolutePath(),
                "projects");
    }

    /**
     * Returns the app data directory.
     * @return File
     */
    public static File getDataDir(Context context) {
        // Same directory as getRootDataDir, with the same .nomedia side effect. The .nomedia file
        // keeps the Android media scanner from indexing images stored here.
        File file = new File(context.getFilesDir().getAbsolutePath());
        if (!file.exists()) {
            file.mkdirs();
        }

        try {
            File noMediaFile =
                    new File(file.getAbsolutePath() + File.separatorChar + ConstantsUtils.NO_MEDIA_FILE_NAME);
            if (!noMediaFile.exists()) {
                // A failure to create the marker is only logged, and the directory is still
                // returned.
                noMediaFile.createNewFile();
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }

        return file;
    }

    /**
     * Returns the app data directory.
     * @return File
     */
    public static File getRootDataDir(Context context) {
        File dataDir = null;

        try {
            // Resolves to context.getFilesDir(). The directory is created if absent, and an empty
            // .nomedia marker is added the first time.
            dataDir = new File(context.getFilesDir().getAbsolutePath());
            if (!dataDir.exists()) {
                dataDir.mkdirs();
            }
            File noMediaFile =
                    new File(dataDir.getAbsolutePath() + File.separatorChar + ConstantsUtils.NO_MEDIA_FILE_NAME);
            if (!noMediaFile.exists()) {
                noMediaFile.createNewFile();
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }

        return dataDir;
    }

    /**
     * Checks the accessibility of external storage.
     *
     * @return boolean - true, if successfully available, false otherwise.
     */
    public static boolean isExternalStorageAccessible() {
        boolean result = false;

        String state = Environment.getExternalStorageState();
        // Returns true only for MEDIA_MOUNTED. MEDIA_MOUNTED_READ_ONLY and every other state give
        // false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Yes, we can read/write
            result = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // No, we only have read access
        } else {
            // No, we have no access
        }

        return result;
    }

    /**
     * Copy file
     * @param src Source file
     * @param dst Destination file
     * @throws IOException IO Exception
     */
    public static void copyFile(File src, File dst) throws IOException {
        // A missing source is a silent no-op, and dst is neither created nor changed.
        if (!src.exists()) {
            return;
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            if (outChannel != null && inChannel != null) {
                // Opening dst with FileOutputStream truncates it first, so an existing destination
                // is fully replaced by the source bytes.
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            }
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        } catch (IOException e) {
            // I/O failures end here with a log entry, and the declared IOException is not raised
            // from this block.
            Log.e(TAG, "IO Exception", e);
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Returns a FileFilter than can be used to filter directories.
     *
     * @return FileFilter
     */
    public static FileFilter getDirFilter() {
        // define the FileFilter
        FileFilter directoryFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Accepts null input and can be passed to File.listFiles to list only
                // subdirectories.
                return file != null && file.isDirectory();
            }
        };

        return directoryFilter;
    }

    /**
     * Returns a FilenameFilter that can be used for JSON files.
     *
     * @return FilenameFilter
     */
    public static FilenameFilter getJsonFilenameFilter() {
        FilenameFilter jsonFilter = new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                // Matches the name only and is case-sensitive, so "DATA.JSON" is not accepted.
                return name != null && name.endsWith(".json");
            }
        };

        return jsonFilter;
    }

    /**
     * Gets a file and returns the text content of the file as a String.
     *
     * @param file
     *            File - File containing text.
     * @return String - null if the file does not exist or the file cannot be
     *         read, other wise a string containing the text of the file.
     * @throws IOException
     */
    public static String getStringFromFile(File file) throws IOException {
        InputStream is = null;
        String result = null;

        // Returns null for a null or missing file and for read errors, which are logged. Only an
        // error while closing the stream propagates.
        if (file != null && file.exists()) {
            try {
                is = new FileInputStream(file);
                result = getStringFromStream(is);
            } catch (FileNotFoundException fnfe) {
                Log.e("FileUtils", "FileNotFoundException", fnfe);
            } catch (IOException ioe) {
                Log.e("FileUtils", "IOException", ioe);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }

        return result;
    }

    /**
     * Gets a file and returns the text content of the file as a String.
     *
     * @return String containing the text of the file.
     * @throws IOException
     */
    private static String getStringFromStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        // Lines are appended without separators, so newlines are dropped. Text is decoded with the
        // platform default charset.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Returns JSONObject from file.
     *
     * @param file
     * @return JSONObject - null if file cannot be read.
     */
    public static JSONObject jsonObjectFromFile(File file) {
        String jsonStr = null;
        JSONObject obj = null;
        try {
            jsonStr = getStringFromFile(file);
            // An empty or unreadable file yields null rather than an empty object. Malformed JSON
            // is logged and also yields null.
            if (jsonStr != null && jsonStr.length() > 0) {
                obj = new JSONObject(jsonStr);
            }
        } catch (IOException ioe) {
            Log.e("FileUtils", "FileNotFoundException", ioe);
        } catch (JSONException jsone) {
            Log.e("FileUtils", "JSONException", jsone);
        }

        return obj;
    }

    /**
     * Saves JSON object to a file.
     *
     * @param jsonObject
     *            JSONObject - object for serialization.
     * @param file
     *            File - file to write to.
     * @return boolean - true if successful, false otherwise.
     */
    public static boolean jsonToFile(JSONObject jsonObject, File file) {
        boolean result = false;
        // A null object writes nothing and leaves any existing file and backup untouched.
        if (jsonObject != null) {
            result = jsonToFile(jsonObject.toString(), file);
        }
        return result;
    }

    /**
     * Saves JSON string to a file.
     *
     * @param jsonString
     *            String - JSON string that contains the object data that need
     *            to be saved.
     * @param file
     *            File - file to write to.
     * @return boolean - true if successful, false otherwise.
     */
    public static boolean jsonToFile(String jsonString, File file) {
        boolean result = false;

        // keep the previous version of the file as a .bak backup
        if (file != null && file.exists()) {
            // Only one backup is kept: an older .bak is deleted before the current file is renamed
            // onto it.
            File backupFile = new File(file.getAbsolutePath() + ".bak");
            if (backupFile.exists()) {
                backupFile.delete();
            }
            file.renameTo(backupFile);
        }

        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        if (file != null) {
            try {
                fos = new FileOutputStream(file);
                // The text is encoded with the platform default charset.
                osw = new OutputStreamWriter(fos);
                osw.write(jsonString);
                result = true;
            } catch (FileNotFoundException fnfe) {
                Log.e("FileUtils", "FileNotFoundException", fnfe);
            } catch (IOException ioe) {
                Log.e("FileUtils", "IOException", ioe);
            }
        }
        // ensure streams are closed
        if (osw != null) {
            try {
                osw.close();
            } catch (IOException ioe) {
                result = false;
                Log.e("FileUtils", "IOException", ioe);
            }
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                Log.e("FileUtils", "IOException", e);
            }
        }

        return result;
    }

    /**
     * Instantiates a new FileUtils.
     */
    private FileUtils() {
    }

    /**
     * Create file after choosing the image from gallery
     *
     * @param applicationContext Application Context instance
     * @param data               Image data
     * @return file resource file
     */
    public static File chooseImageFromGallery(Context applicationContext, Intent data,
                                              String fileName) {
        String[] filePathColumn = {"_data"};
        Uri uri = null;

        try {
            uri = data.getData();
            if (uri != null) {
                Cursor cursor = applicationContext.getContentResolver().query(uri, filePathColumn, null,
                        null, null);
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (NullPointerException nullPointerException) {
        }

        File resource = null;
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            // Decodes the picked image from its content URI and stores it as fileName in the app
            // data directory. Returns null when there is no URI, the URI cannot be opened, or no
            // bitmap is decoded.
            inputStream = uri != null ? applicationContext.getContentResolver()
                    .openInputStream(uri) : null;
            bitmap = BitmapFactory
                    .decodeStream(inputStream);
            if (bitmap != null) {
                resource = FileUtils
                        .getDataDir(applicationContext);
                if (!resource.exists()) {
                    resource.mkdir();
                }
                resource = new File(resource, fileName);
                BitmapUtils.saveBitmapAsImage(resource, bitmap);

            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException", e);
                }
            }
        }

        return resource;
    }

    /**
     * delete file reference
     *
     * @param filePath file path
     */
    public static boolean deleteFile(String filePath) {
        // Returns true only if the path is non-null, the file exists and the delete succeeds.
        // Directories are removed only when they are empty.
        if (filePath != null && !filePath.equalsIgnoreCase(null)) {
            // case not null
            File fileObj = new File(filePath);
            if (fileObj.exists()) {
                return fileObj.delete();
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * This method is used to get File object to Uri
     *
     * @param file file path
     * @return Uri
     */
    public static Uri getFileURI(File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            uri = FileProvider.getUriForFile(ThermalApp.getMMAppContext(),
                    "com.bosch.ptmt.thermal.provider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    /**
     * get file name for the respective page(Imprint/Privacy Policy/Eula)
     *
     * @param locale language locale
     * @param key    page key (eula/imprint, anything else for privacy)
     * @return file name
     */
    public static String getFilename(Locale locale, String key) {
        //For Eula language-code is in lowercase and for other pages language-code is in uppercase
        String languageCode = key.equals("eula") ? "en" : "EN";
        String keyName;
        String keyHTML;

        // key must be non-null, because it is dereferenced before any check.
        if (locale != null) {
            languageCode = key.equals("eula") ? locale.getLanguage()
                    .toLowerCase(Locale.US)
                    : locale.getLanguage().toUpperCase(Locale.US);
        }

        switch (key) {
            case "imprint":
                keyName = "Imprint";
                break;
            case "eula":
                keyName = "eula";
                break;
            default:
                keyName = "Privacy";
                break;
        }

        // With a German locale, this gives MT1_MT2_Imprint_DE.html for "imprint",
        // ThermalApp_AppleStore_DE.html for "eula", and "thermalappHTML de.html" for any other
        // key. A null locale uses EN/en instead.
        switch (key) {
            case "imprint":
                keyHTML = String.format("MT1_MT2_%s_%s.html", keyName, languageCode);
                break;
            case "eula":
                keyHTML = String.format("ThermalApp_AppleStore_%s.html", languageCode.toUpperCase());
                break;
            default:
                keyHTML = String.format("thermalappHTML %s.html", languageCode.toLowerCase());
                break;
        }

        return keyHTML;
    }

    /**
     * This method is used to get the FAQ file based on locale
     *
     * @param locale user selected language eg. En_US
     * @return FAQ file path
     */
    public static String getFAQFilename(Locale locale) {
        String languageCode = "en";

        if (locale != null) {
            // Only the two Chinese app languages keep the country part. For example, language zh
            // with country TW gives "zh_tw/FAQ_ThermalApp.html", French gives
            // "fr/FAQ_ThermalApp.html", and null gives "en/…".
            languageCode = (locale == AppLanguage.SIMPLIFIED_CHINESE.getLocale()
                    || locale == AppLanguage.TRADITIONAL_CHINESE.getLocale())
                    ? locale.toString().toLowerCase(Locale.US)
                    : locale.getLanguage().toLowerCase(Locale.US);
        }

        return String.format("%s/FAQ_ThermalApp.html", languageCode);
    }

    /**
     * This method is used for reading the data from the file
     *
     * @param filename file name
     * @return file content
     */
    public static String readFAQFile(final String filename, Activity activity) {
        StringBuilder content = new StringBuilder();

        try {
            // filename is a path relative to the assets root, as built by getFAQFilename. The file
            // is read as UTF-8 and its lines are joined without newlines. On failure, whatever was
            // read so far (possibly an empty string) is returned.
            AssetManager assetManager = activity.getAssets();
            InputStream is = assetManager.open(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "IOException ", e);
        }

        return content.toString();
    }

    /**
     * formatting file size
     *
     * @param size file size
     * @return formatted file size
     */

    public static String formatFileSize(long size) {

        // Uses binary units (1 KB = 1024 B) and strict ">" checks. 1536 gives "1.50 KB" and
        // 3,145,728 gives "3.00 MB", but exactly 1024 gives "1024.00 B" because 1024 / 1024 is not
        // greater than 1.
        float sizeKB = 1024.0f;
        float sizeMB = sizeKB * sizeKB;
        float sizeGB = sizeMB * sizeKB;
        float sizeTB = sizeGB * sizeKB;
        double currentSizeKb = size / sizeKB;
        double currentSizeMb = size / sizeMB;
        double currentSizeGb = size / sizeGB;
        double currentSizeTb = size / sizeTB;

        DecimalFormat dec = new DecimalFormat("0.00");
        if (currentSizeTb > 1) {
            return dec.format(currentSizeTb).concat(" TB");
        } else if (currentSizeGb > 1) {
            return dec.format(currentSizeGb).concat(" GB");
        } else if (currentSizeMb > 1) {
            return dec.format(currentSizeMb).concat(" MB");
        } else if (currentSizeKb > 1) {
            return dec.format(currentSizeKb).concat(" KB");
        } else {
            return dec.format(size).concat(" B");
        }

    }

    /**
     * Is difference of file size acceptable boolean.
     *
     * @param currentFileSize  the current file size
     * @param previousFileSize the previous file size
     * @return the boolean
     */
    public static boolean isDifferenceOfFileSizeAcceptable(long currentFileSize, long previousFileSize) {
        // diff is positive when the file shrank. Returns true when it shrank by at least 30 KB
        // (30,720 bytes), e.g. from 100 KB to 60 KB. Growth or a smaller drop gives false.
        float diff = (previousFileSize - currentFileSize) / 1024.0f;
        return !(diff < 30.0f);
    }

    /**
     * Is size less than acceptable size boolean.
     *
     * @param fileSize the file size
     * @return the boolean
     */
    public static boolean isSizeLessThanAcceptableSize(long fileSize) {
        // Returns true below 30 KB: 30,719 bytes passes, while 30,720 bytes (exactly 30.0) does
        // not.
        float fileSizeFloat = fileSize / 1024.0f;
        return fileSizeFloat < 30.0;
    }
}
