/*
 * Keeps the distance measurements reported by the device manager, and the references from project
 * objects to them, in memory and mirrors both to two JSON files. newInstance builds the manager,
 * loads both files and then registers it with the Bluetooth device manager. From then on
 * onMeasurementResult puts each new result at the front with an id one above the highest stored
 * id. The public edit and delete methods change the list or reference map while holding this
 * object's monitor and then rewrite the whole affected file. Listeners are called after the lock
 * is released, on the main thread.
 */
package com.bosch.ptmt.thermal.measurement.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bosch.ptmt.thermal.bluetooth.IBTDeviceManager;
import com.bosch.ptmt.thermal.bluetooth.impl.MTBluetoothDevice;
import com.bosch.ptmt.thermal.enums.SubMeasurementItemType;
import com.bosch.ptmt.thermal.measurement.IMeasurementManager;
import com.bosch.ptmt.thermal.model.measurement.DistanceMeasurement;
import com.bosch.ptmt.thermal.model.measurement.ThermoMeasurement;
import com.bosch.ptmt.thermal.utils.FileUtils;
import com.bosch.ptmt.thermal.utils.OnMeasurementsChangedListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stores the GLM measurement results that the Bluetooth device manager reports (as listener of
 * the device manager) in measurements.json of the files folder, together with the references
 * of project objects to measurements (measurementReferences.json). Listeners are told about
 * every change on the main thread.
 */
public class MeasurementManagerImpl implements IMeasurementManager, IBTDeviceManager.OnBTDeviceListener {

    private static final String TAG = "MeasurementManagerImpl";
    /**
     * Both files sit in FileUtils.getDataDir; read and the two save methods build their paths the
     * same way.
     */
    private static final String MEASUREMENTS_FILE = "measurements.json";
    private static final String REFERENCES_FILE = "measurementReferences.json";

    private final Context mContext;
    /**
     * Used only when a change comes from a thread other than the main one, such as a device
     * callback.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so notifyListeners can iterate while listeners register or unregister, even
     * from inside onMeasurementsChanged, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<OnMeasurementsChangedListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Newest first and guarded by this. The getters hand out copies of the list, but the
     * measurement objects inside are shared, which is why editMeasurementName renames both the
     * caller's object and the stored one.
     */
    private final List<DistanceMeasurement> mMeasurements = new ArrayList<>();
    // projectId -> (objectId -> measurement id)
    private final Map<String, Map<String, Long>> mReferences = new HashMap<>();
    private final Gson mGson = new Gson();

    /**
     * Private so every instance comes through newInstance, which loads the stored state before
     * anything can read it.
     */
    private MeasurementManagerImpl(Context context) {
        mContext = context;
    }

    public static IMeasurementManager newInstance(Context context, IBTDeviceManager btDeviceManager) {
        MeasurementManagerImpl manager = new MeasurementManagerImpl(context);
        // Loading comes before the listener is registered. A result that arrives at once is then
        // put in front of the loaded list and gets an id above the stored ones.
        manager.load();
        // With no device manager the instance only serves and edits stored data; no device feeds
        // it results.
        if (btDeviceManager != null) {
            btDeviceManager.addOnBTDeviceListener(manager);
        }
        return manager;
    }

    @Override
    public void registerChangedNotification(OnMeasurementsChangedListener listener) {
        // addIfAbsent stops a listener that is registered twice from being called twice.
        mListeners.addIfAbsent(listener);
    }

    @Override
    public void unregisterChangedNotification(OnMeasurementsChangedListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public synchronized List<DistanceMeasurement> getMeasurements() {
        // A copy taken under the lock, so the caller can index and remove from it while results
        // arrive. deleteMeasurement and editMeasurementName take positions into such a list.
        return new ArrayList<>(mMeasurements);
    }

    /**
     * Measurements are not kept per project, so this is the same list as getMeasurements.
     */
    @Override
    public synchronized List<DistanceMeasurement> getGlobalMeasurementsList() {
        return new ArrayList<>(mMeasurements);
    }

    @Override
    public synchronized void addObjectReference(String projectId, String objectId, DistanceMeasurement measurement) {
        // Any null argument is ignored, and nothing is saved.
        if (projectId == null || objectId == null || measurement == null) {
            return;
        }
        Map<String, Long> references = mReferences.get(projectId);
        if (references == null) {
            references = new HashMap<>();
            mReferences.put(projectId, references);
        }
        // An object holds at most one reference, so a second call for the same objectId replaces
        // the earlier measurement id. No listener is notified here.
        references.put(objectId, measurement.getId());
        saveReferences();
    }

    @Override
    public void deleteObjectReference(String projectId, String objectId, boolean notify) {
        // Only the map change and the file write are done under the lock. Listeners are called
        // after it is released.
        synchronized (this) {
            Map<String, Long> references = mReferences.get(projectId);
            // An unknown project or object changes nothing, so there is no save and no
            // notification, even when notify is true.
            if (references == null || references.remove(objectId) == null) {
                return;
            }
            // An empty project map is dropped, so it is not written to the file.
            if (references.isEmpty()) {
                mReferences.remove(projectId);
            }
            saveReferences();
        }
        if (notify) {
            notifyListeners();
        }
    }

    @Override
    public void deleteMeasurement(List<DistanceMeasurement> measurements, int position) {
        // The position indexes the caller's list, not the stored one; the stored entry is found by
        // id.
        if (measurements == null || position < 0 || position >= measurements.size()) {
            return;
        }
        DistanceMeasurement measurement = measurements.get(position);
        synchronized (this) {
            removeById(measurement.getId());
            for (Map<String, Long> references : mReferences.values()) {
                // Removing through values() takes out every entry, in every project, that points
                // at the deleted id. A project map that becomes empty here is kept.
                references.values().removeAll(Collections.singleton(measurement.getId()));
            }
            saveMeasurements();
            saveReferences();
        }
        // The caller's list shrinks too, outside the lock, so a view built on it matches the
        // store.
        measurements.remove(position);
        notifyListeners();
    }

    @Override
    public void editMeasurementName(List<DistanceMeasurement> measurements, SubMeasurementItemType type,
                                    int groupPosition, int childPosition, String name) {
        if (measurements == null || groupPosition < 0 || groupPosition >= measurements.size()) {
            return;
        }
        DistanceMeasurement edited = measurements.get(groupPosition);
        synchronized (this) {
            // stored is null when no stored measurement has this id. Then only the caller's object
            // is renamed, and the save writes the store unchanged.
            DistanceMeasurement stored = findById(edited.getId());
            // When edited and stored are the same instance, the name is simply set twice.
            for (DistanceMeasurement measurement : new DistanceMeasurement[]{edited, stored}) {
                if (measurement == null) {
                    continue;
                }
                // NONE, and any type not listed, renames the measurement itself. No listener is
                // notified for a rename.
                switch (type) {
                    case SUB_MEASUREMENT_1:
                        measurement.setName1(name);
                        break;
                    case SUB_MEASUREMENT_2:
                        measurement.setName2(name);
                        break;
                    case SUB_MEASUREMENT_3:
                        measurement.setName3(name);
                        break;
                    case NONE:
                    default:
                        measurement.setResultName(name);
                        break;
                }
                measurement.setModifiedDate(new Date());
            }
            saveMeasurements();
        }
    }

    // --- IBTDeviceManager.OnBTDeviceListener: a GLM result becomes a stored measurement ------

    @Override
    public void onMeasurementResult(DistanceMeasurement distanceMeasurement) {
        if (distanceMeasurement == null) {
            return;
        }
        synchronized (this) {
            // A created date already set by the device is kept; the modified date and the id are
            // always replaced.
            if (distanceMeasurement.getCreatedDate() == null) {
                distanceMeasurement.setCreatedDate(new Date());
            }
            distanceMeasurement.setModifiedDate(new Date());
            // nextId scans the list under the same lock that adds to it, so two results cannot get
            // the same id. For example, stored ids 3, 7 and 5 give 8, and an empty list gives 1.
            distanceMeasurement.setId(nextId());
            // Newest first.
            mMeasurements.add(0, distanceMeasurement);
            saveMeasurements();
        }
        notifyListeners();
    }

    @Override
    public void onDeviceConnected(MTBluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnected() {
    }

    @Override
    public void onDeviceListChanged(ArrayList<MTBluetoothDevice> deviceList) {
    }

    @Override
    public void syncStarted() {
    }

    @Override
    public void syncFinished() {
    }

    @Override
    public void connectivityStatusChanged(int reason) {
    }

    @Override
    public void didReceiveGISPicture(ThermoMeasurement thermoMeasurement, byte[] data) {
    }

    @Override
    public void onGISPictureProgress(int count) {
    }

    @Override
    public void didReceiveGISMeasurement(ThermoMeasurement thermoMeasurement) {
    }

    @Override
    public void didReceiveGLMMeasurement(DistanceMeasurement distanceMeasurement, boolean status) {
    }

    // --- helpers ------------------------------------------------------------------------------

    private void notifyListeners() {
        Runnable notification = new Runnable() {
            @Override
            public void run() {
                for (OnMeasurementsChangedListener listener : mListeners) {
                    listener.onMeasurementsChanged(MeasurementManagerImpl.this);
                }
            }
        };
        // On the main thread the listeners run at once, before the calling method returns;
        // otherwise they run later through the handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notification.run();
        } else {
            mMainHandler.post(notification);
        }
    }

    /**
     * Deleting the measurement with the highest id frees that id again. For example, with ids 7
     * and 8, deleting 8 makes the next result get 8.
     */
    private long nextId() {
        long max = 0;
        for (DistanceMeasurement measurement : mMeasurements) {
            max = Math.max(max, measurement.getId());
        }
        return max + 1;
    }

    private DistanceMeasurement findById(long id) {
        for (DistanceMeasurement measurement : mMeasurements) {
            if (measurement.getId() == id) {
                return measurement;
            }
        }
        return null;
    }

    private void removeById(long id) {
        DistanceMeasurement measurement = findById(id);
        if (measurement != null) {
            mMeasurements.remove(measurement);
        }
    }

    /**
     * Runs once, from newInstance. A missing or unreadable file leaves its part empty.
     */
    private void load() {
        List<DistanceMeasurement> measurements = read(MEASUREMENTS_FILE,
                new TypeToken<List<DistanceMeasurement>>() { }.getType());
        if (measurements != null) {
            mMeasurements.addAll(measurements);
        }
        Map<String, Map<String, Long>> references = read(REFERENCES_FILE,
                new TypeToken<Map<String, Map<String, Long>>>() { }.getType());
        if (references != null) {
            mReferences.putAll(references);
        }
    }

    /**
     * Returns null for a missing file and for any IO or parse failure, which is logged. Gson also
     * returns null for an empty file.
     */
    private <T> T read(String fileName, java.lang.reflect.Type type) {
        File file = new File(FileUtils.getDataDir(mContext), fileName);
        if (!file.exists()) {
            return null;
        }
        try {
            return mGson.fromJson(FileUtils.getStringFromFile(file), type);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not read " + fileName, e);
            return null;
        }
    }

    /**
     * The whole list is written each time, always by callers that hold the lock, so the file
     * matches one state of the list.
     */
    private void saveMeasurements() {
        FileUtils.jsonToFile(mGson.toJson(mMeasurements), new File(FileUtils.getDataDir(mContext), MEASUREMENTS_FILE));
    }

    private void saveReferences() {
        FileUtils.jsonToFile(mGson.toJson(mReferences), new File(FileUtils.getDataDir(mContext), REFERENCES_FILE));
    }
}
