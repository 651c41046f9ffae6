/*
 * Static helpers for a thermal-image import screen: they decide which remote images still need
 * importing, record the newest imported file on the project, group image items into day sections,
 * check that a local file is a complete JPEG, and copy project fields into a Bundle. The remote
 * file dates come from the FTP manager's name-to-date map. formThermalImageMap writes those dates
 * onto the items, sorts them newest first and then groups them by a locale-formatted day string,
 * so the section map and the title map built from its keys list days from newest to oldest. The
 * last imported date and name stored by saveDownloadDateAndName are what
 * checkForRemainingThermalImages later compares against.
 */
package com.bosch.ptmt.thermal.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.bosch.ptmt.thermal.model.ProjectModel;
import com.bosch.ptmt.thermal.model.ThermalImageAdapterItem;
import com.bosch.ptmt.thermal.project.IProjectManager;
import com.bosch.ptmt.thermal.wifi.FTPClientMgr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Thermal Images Utilities
 */
public class ThermalImageUtils {

    /**
     * Checks for remaining thermal images.
     */
    public static List<String> checkForRemainingThermalImages(
            List<String> imagesToBeImported,
            HashMap<String, Date> fileListHashMap,
            ProjectModel projectModel) {
        // Removes names from the list in place and returns that same list: a name is dropped when
        // its remote date is no later than the stored import date and its number is no higher than
        // the last imported number. For example, with last number 42, a file dated at or before
        // the stored date and numbered 40 is dropped, one numbered 43 stays, and any file dated
        // after the stored date stays whatever its number.
        long thermalImageImportedDate = projectModel.getThermalImageImportedDate();
        int lastThermalImageNumber = getLastImportedImageNumber(projectModel.getThermalImageImportedName());
        for (Map.Entry<String, Date> entry : fileListHashMap.entrySet()) {
            if (entry.getValue().getTime() <= thermalImageImportedDate) {
                /*
                 * Check for image name. If image name is greater than already
                 * imported image then consider it as image to be imported.
                 */
                if (getLastImportedImageNumber(entry.getKey()) <= lastThermalImageNumber) {
                    imagesToBeImported.remove(entry.getKey());
                }
            }
        }

        return imagesToBeImported;
    }

    /**
     * Reads characters 2 to 6 of the name as a decimal number, so RB00042.JPG gives 42, while null
     * or empty names give 0. Any other name needs at least seven characters with digits in those
     * places, or substring or parseInt throws.
     */
    private static int getLastImportedImageNumber(String lastImportedImageName) {
        int lastThermalImageNumber = 0;
        if (lastImportedImageName != null && !lastImportedImageName.isEmpty() && !lastImportedImageName.equals("")) {
            String substring = lastImportedImageName.substring(2, 7);
            lastThermalImageNumber = Integer.parseInt(substring);
        }
        return lastThermalImageNumber;
    }

    /**
     * Saves download date and name.
     */
    public static void saveDownloadDateAndName(
            ProjectModel mProjectModel, TreeMap<Date, String> importedFileList,
            IProjectManager projectManager, Context context) {
        // The import is only recorded when the app's .GTC_TEMP directory can be listed; listFiles
        // returns null when the path is missing or is not a directory.
        File startDir = new File(context.getFilesDir().getAbsolutePath(), ".GTC_TEMP");
        File[] filearray = startDir.listFiles();
        if (filearray != null && mProjectModel != null) {
            // TreeMap keys are sorted dates, so lastKey and lastEntry give the newest file and its
            // name. The map must not be empty, because lastKey throws on an empty map.
            mProjectModel.setThermalImageImportedDate(importedFileList.lastKey().getTime());
            mProjectModel.setThermalImageImportedName(importedFileList.lastEntry().getValue());
            mProjectModel.setModified(true);
            //Save ProjectModel
            projectManager.savePictureProject(mProjectModel);
        }
    }

    /**
     * Forms an ordered Map Thermal Image from List.
     */
    public static LinkedHashMap<String, List<ThermalImageAdapterItem>>
    formThermalImageMap(
            List<ThermalImageAdapterItem> thermalImageAdapterItemList, FTPClientMgr mFTPMgr,
            Context context) {
        // Each item takes the date stored for its name. The sort below calls compareTo on these
        // dates, so every item name is expected to be a key of this map.
        HashMap<String, Date> fileListHashMap = mFTPMgr.getFileListHashMap();
        for (ThermalImageAdapterItem item : thermalImageAdapterItemList) {

            item.setDate(fileListHashMap.get(item.getName()));
        }
        /*
         * Sort the ThermalImageAdapterItem using Thermal Image localDate
		 * Entries Are sort from latest date to oldest date
		 */
        Collections.sort(
                thermalImageAdapterItemList, new Comparator<ThermalImageAdapterItem>() {
                    @Override
                    public int compare(ThermalImageAdapterItem lhs, ThermalImageAdapterItem rhs) {
                        // The arguments are compared as rhs against lhs, which reverses natural
                        // order so later dates sort first.
                        return rhs.getDate().compareTo(lhs.getDate());

                    }

                });
        return createThermalImageMap(thermalImageAdapterItemList, context);
    }

    /**
     * Checks if is all item in group selected.
     */
    public static boolean isAllItemInGroupSelected(List<ThermalImageAdapterItem> list) {
        // An empty list yields true.
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isSelected())
                return false;
        }
        return true;
    }

    private static LinkedHashMap<String, List<ThermalImageAdapterItem>>
    createThermalImageMap(List<ThermalImageAdapterItem> list, Context context) {
        // LinkedHashMap keeps keys in first-insertion order, so with the input sorted newest first
        // the sections run from the newest day to the oldest.
        LinkedHashMap<String, List<ThermalImageAdapterItem>> thermalImageMap =
                new LinkedHashMap<String, List<ThermalImageAdapterItem>>();
        for (int i = 0; i < list.size(); i++) {
            String date = formatTimestamp(context, list.get(i).getDate());
            // Items of the same day share one key. A later put replaces the value with an equal
            // list rebuilt from the whole input, while the key keeps its original position.
            thermalImageMap.put(date, addToThermalList(list, list.get(i).getDate(), context));

        }
        return thermalImageMap;
    }

    /**
     * Adds the to thermal list.
     */
    private static List<ThermalImageAdapterItem>
    addToThermalList(List<ThermalImageAdapterItem> items, Date thermalImageLocalDate, Context context) {
        // Items are matched on the formatted day string rather than on the Date, so items with
        // different times on the same calendar day land in one section, kept in the input's order.
        List<ThermalImageAdapterItem> listOfSectionItem = new ArrayList<>();
        for (ThermalImageAdapterItem item : items) {
            String itemLocalDate = formatTimestamp(context, item.getDate());
            String sectionLocalDate = formatTimestamp(context, thermalImageLocalDate);
            if (itemLocalDate.equals(sectionLocalDate)) {
                listOfSectionItem.add(item);
            }
        }
        return listOfSectionItem;
    }

    /**
     * Gets the list of title.
     */
    public static LinkedHashMap<String, Boolean>
    getListOfTitle(LinkedHashMap<String, List<ThermalImageAdapterItem>> sections) {
        // Section titles keep the section order and start out unselected (false).
        LinkedHashMap<String, Boolean> mListSection = new LinkedHashMap<String, Boolean>();
        for (String key : sections.keySet()) {
            mListSection.put(key, false);
        }
        return mListSection;
    }

    /**
     * If selected thermal item exists.
     */
    public static boolean ifSelectedThermalItemExists(String dateSection, ArrayList<String> selectedSectionList) {
        // Compares each stored section title with the given one by exact string match.
        for (String section : selectedSectionList) {
            if (section.equals(dateSection)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Format timestamp.
     */
    private static String formatTimestamp(Context context, Date date) {
        //Converting date to String
        Locale locale = null;
        // Only the language of the configured locale is used, so the country part is dropped; an
        // empty language falls back to English.
        String language = context.getResources().getConfiguration().locale.getLanguage();
        if (language != null && !language.equals(""))
            locale = new Locale(language);
        else
            locale = new Locale("en");

        // The dd/MM/yy pattern gives a two-digit day, month and year joined by slashes, and that
        // string is the section key used above.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy", locale);
        return (df.format(date));
    }

    /**
     * Checks if is valid GTC file.
     */
    public static boolean validGTCFile(File file) {
        boolean valid = false;
        // Only files with at least two bytes and a name that starts with RB and ends in .JPG
        // (case-sensitive) are read; anything else returns false without opening the file.
        if (file != null && file.length() >= 2 && file.getName().startsWith("RB") && file.getName().endsWith(".JPG")) {
            InputStream inputStream = null;
            long fileLength = file.length();
            byte[] byteArray;
            ByteArrayOutputStream byteArrayOutputStream = null;
            try {
                // If opening fails, the error is only printed and the stream stays null. The read
                // below then throws into the catch, which returns false.
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                // The whole file is copied into memory in 1 KB chunks so that both its first and
                // last bytes can be indexed.
                while ((len = inputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, len);
                }
                byteArray = byteArrayOutputStream.toByteArray();

                // Requires the JPEG start-of-image marker FF D8 at the start and the end-of-image
                // marker FF D9 at the end. %02X prints a negative byte as its unsigned value, so
                // byte -1 gives FF. The end indexes use the length read before the copy.
                if (String.format("%02X", byteArray[0]).equals("FF") &&
                        String.format("%02X", byteArray[1]).equals("D8") &&
                        String.format("%02X", byteArray[(int) fileLength - 2]).equals("FF") &&
                        String.format("%02X", byteArray[(int) fileLength - 1]).equals("D9")) {
                    valid = true;
                }
            } catch (Exception e) {
                // Any read or indexing error makes the file count as invalid.
                e.printStackTrace();
                return false;
            } finally {
                // Both streams are closed here whatever the outcome; a close failure is only
                // logged and does not change the result.
                try {
                    if (byteArrayOutputStream != null)
                        byteArrayOutputStream.close();
                } catch (Exception e) {
                    Log.e("Thermal Activity ", " Exception in closing the Byte Array Output stream ", e);
                }
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (Exception e) {
                    Log.e("Thermal Activity ", " Exception in closing the Input stream ", e);
                }
            }

            return valid;
        }
        return false;
    }

    /**
     * Populate project details for plan.
     */
    public static Bundle populateProjectDetailsForPlan(Bundle mBundle, ProjectModel projectModel) {
        // A null project leaves the bundle untouched. In both cases the same bundle that was
        // passed in is returned.
        if (projectModel != null) {
            mBundle.putString("project_identifier", projectModel.getIdentifier());
            mBundle.putString("project_name", projectModel.getName());
            mBundle.putString("street", projectModel.getStreet());
            mBundle.putString("street_num", projectModel.getStreetNo());
            mBundle.putString("city", projectModel.getCity());
            mBundle.putString("zip_code", projectModel.getZipCode());
            mBundle.putString("country", projectModel.getCountry());
            mBundle.putString("customer_name", projectModel.getCustomerName());
            mBundle.putString("phone", projectModel.getPhone());
            mBundle.putString("email", projectModel.getEmail());
            mBundle.putString("modified_date",
                    JsonUtils.formatPlanDate(projectModel.getModifiedDate()));
            // The picture key is only written when a path exists, so readers must allow it to be
            // absent.
            if (projectModel.getPathToPicture() != null)
                mBundle.putString("project_image", projectModel.getPathToPicture());
            return mBundle;
        }
        return mBundle;
    }
}
