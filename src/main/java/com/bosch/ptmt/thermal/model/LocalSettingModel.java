/*
 * Saves and loads local settings with Gson: toGSON turns a given instance into a JSON string, and
 * getSettingModel reads localSettings.json from the "Settings" project folder back into a
 * LocalSettingModel.
 */
package com.bosch.ptmt.thermal.model;

import android.content.Context;

import com.bosch.ptmt.thermal.utils.FileUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class LocalSettingModel extends SettingsModel implements Serializable {

    /**
     * The argument is serialized, not this, so any instance can write any other.
     */
    public String toGSON(LocalSettingModel settingsModel)
    {
        Gson gson=new Gson();
        return gson.toJson(settingsModel);
    }
    private LocalSettingModel fromJSON(String objectString)
    {
        Gson gson=new Gson();
        return gson.fromJson(objectString, LocalSettingModel.class);
    }
    /**
     * Falls back to a default instance when the file content is null, empty or malformed,
     * or reading throws IOException.
     */
    public LocalSettingModel getSettingModel(Context context)
    {
        File projectFile = FileUtils.getProjectFolder("Settings", context);
        // This default instance is what the method returns when reading or parsing fails, and the
        // private fromJSON is called on it.
        LocalSettingModel localSettingModel = new LocalSettingModel();

        try {

            File file = new File(projectFile+"/localSettings.json");

            String objectString = FileUtils.getStringFromFile(file);

            LocalSettingModel parsed = objectString != null ? localSettingModel.fromJSON(objectString) : null;
            if(parsed!=null)
                localSettingModel = parsed;

        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
        }
        return localSettingModel;
    }
}
