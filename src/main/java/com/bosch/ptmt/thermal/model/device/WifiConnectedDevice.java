/*
 * Represents a device identified by its SSID. On a registry instance it also keeps a list of known
 * devices, persisted as one JSON file named WifiDevice per device under .WifiDevices, in the
 * external files directory when accessible and internal storage otherwise. The list is null until
 * init, the two-argument constructor or the setter supplies it. Saving and renaming name the
 * folder after the SSID minus its first and last characters. Removal uses the SSID as given and
 * compares it with stored SSIDs trimmed the same way.
 */
package com.bosch.ptmt.thermal.model.device;

import android.content.Context;
import android.util.Log;

import com.bosch.ptmt.thermal.utils.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiConnectedDevice implements Serializable {

	private static final long serialVersionUID = 1L;
    private String ssid;

    private ArrayList<WifiConnectedDevice> wifiDevices = null;

	/**
	 * Used by fromJSON, and leaves the list null.
	 */
	public WifiConnectedDevice(){
		}

	public WifiConnectedDevice(String ssid, ArrayList<WifiConnectedDevice> wifiDevices) {
		this.ssid = ssid;
		this.wifiDevices = wifiDevices;
	}

	public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public ArrayList<WifiConnectedDevice> getWifiDevices() {
        return wifiDevices;
    }

    public void setWifiDevices(ArrayList<WifiConnectedDevice> wifiDevices) {
        this.wifiDevices = wifiDevices;
    }

    /**
     * Matching is exact SSID equality, and a known SSID leaves both the list and the disk
     * unchanged. A new SSID is appended and its file is written in the trimmed-SSID folder. The
     * contains check compares by reference.
     */
    public void addWifiDevice(Context context, WifiConnectedDevice wifiDevice) {

		Boolean exists = false;
		// check if exists
		for (int i = 0; i < this.wifiDevices.size(); i++) {
			if (this.wifiDevices.get(i).getSsid().equals(wifiDevice.getSsid())) {
				// exists
				exists = true;
			}
		}

		if (!exists) {
			// not exists ==> add object
			if (this.wifiDevices.contains(wifiDevice)) {
				return;
			}
			this.wifiDevices.add(wifiDevice);
			this.saveWifiDeviceList(context, wifiDevice);
		}
	}

	/**
	 * Deletes the folder named by the untrimmed argument, then drops entries whose stored SSID,
	 * trimmed, equals it. Example: a stored "[Lab]" was saved under .WifiDevices/Lab. A call with
	 * "Lab" deletes that folder and removes the entry, because "[Lab]" trimmed is "Lab".
	 */
	public void removeWifiDevice(Context context, WifiConnectedDevice wifiDevice) {
		
		File folderDevice = getDeviceFolder(context, wifiDevice, true);
		FileUtils.deleteFolder(folderDevice);
		
		for (int i = 0; i < this.wifiDevices.size(); i++) {
			if (this.wifiDevices.get(i).getSsid().substring(1, this.wifiDevices.get(i).getSsid().length() - 1).equals(wifiDevice.getSsid())) {
				this.wifiDevices.remove(i);
			}
		}
	}

	/**
	 * Writes the passed SSID's JSON into its trimmed-SSID folder, overwriting the existing file.
	 * An SSID shorter than two characters makes the substring in getDeviceFolder throw.
	 */
	public void renameWifiDevice(Context context, WifiConnectedDevice wifiDevice) {

		File folderDevice = getDeviceFolder(context, wifiDevice, false);
        File fileDevices = new File(folderDevice, "WifiDevice");
        FileUtils.jsonToFile(wifiDevice.toJSON(), fileDevices);
        
		for (int i = 0; i < this.wifiDevices.size(); i++) {
			this.wifiDevices.get(i).getSsid().equals(wifiDevice.getSsid());
		}
	}
	
    private void saveWifiDeviceList(Context context, WifiConnectedDevice device) {

        File folderDevice = getDeviceFolder(context, device, false);
        File fileDevices = new File(folderDevice, "WifiDevice");
        FileUtils.jsonToFile(device.toJSON(), fileDevices);
    }
    
    @Override
    public String toString() {
		return "WifiConnectedDevice{" +
				"ssid='" + this.ssid + '\'' +
				", wifiDevices=" + this.wifiDevices +
				'}';
    }
    
    /**
     * Starts from an empty list and reads each subfolder of .WifiDevices. A missing folder leaves
     * the list empty, and entries that jsonObjectFromFile or fromJSON return as null are skipped.
     */
    public void init(Context context) {
    	
    	this.wifiDevices = new ArrayList<WifiConnectedDevice>();

        File extFolder = FileUtils.isExternalStorageAccessible() ? context.getExternalFilesDir(null) : context.getFilesDir();
        // Get List of Devices
        File wifiDevicesFolder = new File(extFolder, ".WifiDevices");
        File[] devices = wifiDevicesFolder.listFiles( FileUtils.getDirFilter() );
        if( devices != null ){
            for( File folder: devices ){
                File f = new File(folder, "WifiDevice");
                JSONObject json = FileUtils.jsonObjectFromFile(f);
                WifiConnectedDevice wd = fromJSON(json);
                if( wd != null ){
                	this.wifiDevices.add(wd);
                }
            }
        }
    }

    /**
     * device_ssid is required; without it null is returned and init skips the entry. Loaded
     * devices carry no list.
     */
    private static WifiConnectedDevice fromJSON(JSONObject json){
        
        if( json == null ){
            return null;
        }
        WifiConnectedDevice wd;
        try {
            wd = new WifiConnectedDevice();
            wd.ssid = json.getString("device_ssid");
        } catch (JSONException e) {
            Log.e("WifiConnectedDevice ", "JSONException ", e);
            return null;
        }
        
        return wd;
    }

    /**
     * A null SSID is left out, and such a file later fails fromJSON.
     */
    private JSONObject toJSON(){
        
        JSONObject json = new JSONObject();

        try {
            if( this.ssid != null ){
                json.put("device_ssid", this.ssid);
            }
        } catch (JSONException e) {
            Log.e("WifiConnectedDevice ", "JSONException ", e);
        }
        
        return json;
    }
    
    private File getDeviceFolder(Context context, WifiConnectedDevice wifiDevice, boolean includeBrazidsFlag){
        
        File extFolder = FileUtils.isExternalStorageAccessible() ? context.getExternalFilesDir(null) : context.getFilesDir();

        // without the flag the first and last character of the SSID are dropped
        String ssid = wifiDevice.getSsid();
        if( !includeBrazidsFlag ){
        	ssid = wifiDevice.getSsid().substring(1, wifiDevice.getSsid().length() - 1);
        }

        // mkdirs runs on every call, so removal also creates the folder just before deleting it.
        File folderDevices = new File(extFolder, ".WifiDevices/"+ssid);
        folderDevices.mkdirs();
        
        return folderDevices;
    }

}
