/*
 * Contract for an FTP session with a device: connect and log in, move between and list remote
 * folders, download named files, and expose the file-to-date maps built by listing. In the
 * implementation shown, listing fills those maps, and a download ends by closing the session. A
 * new connection is therefore needed before the next listing or download.
 */
package com.bosch.ptmt.thermal.wifi;

import com.bosch.ptmt.thermal.wifi.impl.FTPClientMgrImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public interface FTPClientMgr {

    public boolean createFtpConnection(String server, String username, String password, int port);

    public boolean disconnectFtpConnection();

    public String getCurrentWorkingDirectoryFromServer();

    public boolean changeWorkingDirectoryFromServer(String remoteDir);

    public String[] ftpPrintFilesList();

    /**
     * Returns a single success flag for the whole list, not one per file.
     */
    public boolean ftpDownload(List<String> files, String destinationFolderPath);

    public TreeMap<Date, String> getThermalImageDateMap();

    public ArrayList<String> getAlreadyDownloadedItems();

    public void setDownloadingCount(int downloadingCount);

    public HashMap<String, Date> getFileListHashMap();

    public void setFileListHashMap(HashMap<String, Date> fileListHashMap);

    /**
     * The callback receives progress counts and the request to drop Wi-Fi when a transfer stalls.
     */
    void setDownloadProgressDialog(FTPClientMgrImpl.DownloadProgress downloadProgress);

    public String getConnectedDevice();

    public void setConnectedDevice(String connectedDevice);
}
