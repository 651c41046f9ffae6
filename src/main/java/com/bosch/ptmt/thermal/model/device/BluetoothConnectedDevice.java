/*
 * Holds one device's name, MAC address and display name. On a registry instance it also keeps a
 * list of known devices, mirrored to disk as one JSON file named Device under Devices/<MAC>, in
 * the external files directory when accessible and internal storage otherwise. init must run
 * first, because it creates the list that the add, remove and rename methods walk. Entries are
 * matched by MAC address, and toJSON and fromJSON convert between an instance and its file.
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

public class BluetoothConnectedDevice implements Serializable {

	private static final long serialVersionUID = 1L;
    private String name;
    private String macAddress;
    private String displayName;
    
    /**
     * Null until init runs. Devices loaded from disk keep it null, so only the instance that ran
     * init works as the registry.
     */
    private ArrayList<BluetoothConnectedDevice> btDevices = null;

    private String getDisplayName() {
        if( displayName == null && name != null )
            return name;
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    public String getMacAddress() {
        return macAddress;
    }

    public String getName() {
        return name;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<BluetoothConnectedDevice> getBtDevices() {
        return btDevices;
    }

	/**
	 * For a known MAC, only the display name of the stored entry is replaced, in memory;
	 * getDisplayName falls back to name, and nothing is written. A new MAC is appended and its
	 * file is written. The contains check compares by reference, because equals is not overridden
	 * here.
	 */
	public void addBtDevice(Context context, BluetoothConnectedDevice device) {

		Boolean exists = false;
		// check if exists
		for (int i = 0; i < this.btDevices.size(); i++) {
			if (this.btDevices.get(i).getMacAddress().equals(device.getMacAddress())) {
				// exists
				// perform rename
				this.btDevices.get(i).setDisplayName(device.getDisplayName());
				exists = true;
			}
		}

		if (!exists) {
			// not exists ==> add object
			if (this.btDevices.contains(device)) {
				return;
			}
			this.btDevices.add(device);
			this.saveBtDeviceList(context, device);
		}
	}

	/**
	 * Deletes the device folder first; getDeviceFolder creates it if it is missing. Then removes
	 * only the first list entry with the same MAC.
	 */
	public void removeBtDevice(Context context, BluetoothConnectedDevice device) {
		
		File folderDevice = getDeviceFolder(context, device);
		FileUtils.deleteFolder(folderDevice);
		
		for (int i = 0; i < this.btDevices.size(); i++) {
			if (this.btDevices.get(i).getMacAddress().equals(device.getMacAddress())) {
				this.btDevices.remove(i);
				break;
			}
		}
	}

	/**
	 * Overwrites the device's file with the passed object, then copies only its name, not its
	 * display name, into every list entry with that MAC.
	 */
	public void renameBtDevice(Context context, BluetoothConnectedDevice device) {

		File folderDevice = getDeviceFolder(context, device);
        File fileDevices = new File(folderDevice, "Device");
        FileUtils.jsonToFile(device.toJSON(), fileDevices);
        
		for (int i = 0; i < this.btDevices.size(); i++) {
			if (this.btDevices.get(i).getMacAddress().equals(device.getMacAddress())) {
				// found
				this.btDevices.get(i).setName(device.getName());
			}
		}
	}
	
    private void saveBtDeviceList(Context context, BluetoothConnectedDevice device){

        File folderDevice = getDeviceFolder(context, device);
        File fileDevices = new File(folderDevice, "Device");
        FileUtils.jsonToFile(device.toJSON(), fileDevices);
    }
    
    @Override
    public String toString() {
        return "BTDevice [name=" + name + ", macAddress=" + macAddress + "]";
    }
    
    /**
     * Starts from an empty list and loads each subfolder of Devices. A missing folder makes
     * listFiles return null and leaves the list empty. An entry is skipped when
     * FileUtils.jsonObjectFromFile returns null or fromJSON rejects it.
     */
    public void init(Context context) {
    	
    	this.btDevices = new ArrayList<BluetoothConnectedDevice>();
    	
        File extFolder = FileUtils.isExternalStorageAccessible() ? context.getExternalFilesDir(null) : context.getFilesDir();
        // Get List of Devices
        File btDevicesFolder = new File(extFolder, "Devices");
        File[] devices = btDevicesFolder.listFiles( FileUtils.getDirFilter() );
        if( devices != null ){
            for( File folder: devices ){
                File f = new File(folder, "Device");
                JSONObject json = FileUtils.jsonObjectFromFile(f);
                BluetoothConnectedDevice device = fromJSON(json);
                if( device != null ){
                	btDevices.add(device);
                }
            }
        }
    }
    
    /**
     * device_address is required: getString throws when it is absent, and the device is dropped.
     * The other keys use optString, so {"device_name":"A","device_address":"B"} yields displayName
     * "A" through the fallback below.
     */
    private static BluetoothConnectedDevice fromJSON(JSONObject json){
        
        BluetoothConnectedDevice bd = null;
        if( json == null ){
            return null;
        }
        
        try {
            bd = new BluetoothConnectedDevice();
            bd.name = json.optString("device_name");
            bd.macAddress = json.getString("device_address");
            bd.displayName = json.optString("display_name");
            if( bd.displayName.equals("") ){
                bd.setDisplayName(bd.getName());
            }
        } catch (JSONException e) {
            Log.e("BluetoothConnectedDevice ", "JSONException ", e);
            return null;
        }
        
        return bd;
    }
    
    /**
     * Null fields are left out, so a device saved without a name reads back through optString with
     * an empty name.
     */
    private JSONObject toJSON(){
        
        JSONObject json = new JSONObject();

        try {
            if( name != null ){
                json.put("device_name", this.name);
            }
            if( macAddress != null ) {
                json.put("device_address", this.macAddress);
            }
            if( displayName != null ){
                json.put("display_name", this.displayName);
            }
        } catch (JSONException e) {
            Log.e("BluetoothConnectedDevice ", "JSONException ", e);
        }
        
        return json;
    }
    
    /**
     * mkdirs creates Devices/<MAC> on every call, including the call made just before
     * removeBtDevice deletes it.
     */
    private File getDeviceFolder(Context context, BluetoothConnectedDevice device){
        
        File extFolder = FileUtils.isExternalStorageAccessible() ? context.getExternalFilesDir(null) : context.getFilesDir();
        File folderDevices = new File(extFolder, "Devices/"+device.getMacAddress());
        folderDevices.mkdirs();
        
        return folderDevices;
    }
}
