/*
 * Runs an FTP session against a device with an Apache Commons Net client held in mClient.
 * createFtpConnection connects and logs in using binary type and active mode. ftpPrintFilesList
 * moves into IMAGE and builds a name-to-timestamp map and a timestamp-to-name map. ftpDownload
 * copies each named file into a hidden .GTC_TEMP folder and reports image counts through
 * DownloadProgress. A main-looper timeout drops Wi-Fi and the connection whenever a single
 * transfer runs too long, and every ftpDownload call ends by disconnecting.
 */
package com.bosch.ptmt.thermal.wifi.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bosch.ptmt.thermal.wifi.FTPClientMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClientMgrImpl implements FTPClientMgr {
    private static final String TAG = "FTPClientMgrImpl";
    /**
     * Must be set before ftpDownload gets a non-empty list: a null value raises
     * NullPointerException, which the download's catch turns into a false result.
     */
    public String connectedDevice;
    /**
     * Must be set before downloading; both the timeout runnable and the image counter call it.
     */
    private DownloadProgress downloadProgress;
    /**
     * Holds the last successful listing; a failed listing returns this older array, or null.
     */
    private String[] fileList = null;
    private FTPClient mClient = null;
    private HashMap<String, Date> thermalImageMap;
    private boolean status = false;
    private int downloadingCount;
    /**
     * Sorted by timestamp; if two files share a timestamp, only the name listed last is kept.
     */
    private TreeMap<Date, String> thermalImageDateMap;
    /**
     * Grows across calls; nothing in this class clears it.
     */
    private ArrayList<String> alreadyDownloadedItems = new ArrayList<>();
    /**
     * Bound to the main looper, so the timeout runs on the main thread while the download runs on
     * the calling thread.
     */
    private Handler timeOutHandler = new Handler(Looper.getMainLooper());
    // Aborts a stalled transfer by dropping Wi-Fi and the FTP connection
    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            downloadProgress.disconnectWifi();
            disconnectFtpConnection();
        }
    };

    public FTPClientMgrImpl() {

    }

    @Override
    public void setDownloadProgressDialog(DownloadProgress downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    @Override
    public String getConnectedDevice() {
        return connectedDevice;
    }

    @Override
    public void setConnectedDevice(String connectedDevice) {
        this.connectedDevice = connectedDevice;
    }

    @Override
    public TreeMap<Date, String> getThermalImageDateMap() {
        return thermalImageDateMap;
    }

    private void setThermalImageDateMap(TreeMap<Date, String> timeStampThermalImageMap) {
        this.thermalImageDateMap = timeStampThermalImageMap;
    }

    @Override
    public ArrayList<String> getAlreadyDownloadedItems() {
        return alreadyDownloadedItems;
    }

    private void addAlreadyDownloadedItem(String alreadyDownloadedItems) {
        this.alreadyDownloadedItems.add(alreadyDownloadedItems);
    }

    private int getDownloadingCount() {
        return downloadingCount;
    }

    @Override
    public void setDownloadingCount(int downloadingCount) {
        // Seeds the image counter; ftpDownload increments a local copy, so this field keeps the
        // seed.
        this.downloadingCount = downloadingCount;
    }

    @Override
    public HashMap<String, Date> getFileListHashMap() {
        return thermalImageMap;
    }

    @Override
    public void setFileListHashMap(HashMap<String, Date> fileListHashMap) {
        this.thermalImageMap = fileListHashMap;
    }

    @Override
    public boolean createFtpConnection(String server, String username,
                                       String password, int port) {
        // Stays false unless login succeeds.
        boolean result = false;
        // The camera's address is a setting: the system properties thermal.ftp.host and
        // thermal.ftp.port replace the host and port the caller names, which stay the defaults.
        server = System.getProperty("thermal.ftp.host", server);
        // Integer.getInteger falls back to the given port when the property is absent or not a
        // valid integer.
        port = Integer.getInteger("thermal.ftp.port", port);
        try {
            mClient = new FTPClient();
            // 7000 ms to connect; a control keep-alive every 7 seconds during transfers, with 7000
            // ms to wait for its reply.
            mClient.setConnectTimeout(7000);
            mClient.setControlKeepAliveTimeout(7);
            mClient.setControlKeepAliveReplyTimeout(7000);
            mClient.connect(server, port);

            // Checks the server's greeting reply; a non-2xx greeting closes the connection.
            if (FTPReply.isPositiveCompletion(mClient.getReplyCode())) {
                mClient.setConnectTimeout(7000);
                mClient.setControlKeepAliveTimeout(7);
                mClient.setControlKeepAliveReplyTimeout(7000);
                result = mClient.login(username, password);
                // Binary type keeps image bytes free of line-ending translation, and active mode
                // has the server open the data connection back to this client. Both run even when
                // login returned false.
                mClient.setFileType(FTP.BINARY_FILE_TYPE);
                mClient.enterLocalActiveMode();
            } else {
                disconnectFtpConnection();
            }

        } catch (Exception e) {
            // Closes a partly opened client; result stays false.
            disconnectFtpConnection();
            Log.e("FTPClientManagerImpl", "Unable to create FTP connection " + e.getMessage());
        }

        return result;
    }

    private boolean isStatus() {
        return status;
    }

    private void setStatus(boolean status) {
        this.status = status;
    }

    @Override
    public boolean disconnectFtpConnection() {
        boolean result = false;
        try {
            if (mClient != null) {
                // Returns true only when both logout and disconnect succeed. If logout throws, the
                // disconnect still runs.
                try {
                    mClient.logout();
                } finally {
                    mClient.disconnect();
                }
                result = true;
            }
        } catch (Exception e) {
            Log.d(TAG, "Error occurred while disconnecting from ftp server.");
        }
        return result;
    }

    @Override
    public String getCurrentWorkingDirectoryFromServer() {
        // Returns null on any failure, including when no client exists yet.
        String currentServerWorkingDirect = null;

        try {
            currentServerWorkingDirect = mClient.printWorkingDirectory();
        } catch (Exception e) {
            Log.d(TAG, "Error: Unable to get Current Working Directory.");
        }

        return currentServerWorkingDirect;
    }

    @Override
    public boolean changeWorkingDirectoryFromServer(String remoteDir) {
        try {
            return mClient.changeWorkingDirectory(remoteDir);
        } catch (Exception e) {
            Log.d(TAG, "Error: Unable to change directory " + remoteDir);
        }
        return false;
    }

    @Override
    public String[] ftpPrintFilesList() {
        try {
            // A 5000 ms data timeout applies to the listing transfer.
            mClient.setDataTimeout(5000);
            // The result is ignored, so if IMAGE cannot be entered, the current folder is listed
            // instead.
            mClient.changeWorkingDirectory("IMAGE");
            FTPFile[] ftpFiles = mClient.listFiles();
            if (FTPReply.isPositiveCompletion(mClient.getReplyCode())) {
                int length = ftpFiles.length;
                fileList = new String[length];
                thermalImageMap = new HashMap<>();
                thermalImageDateMap = new TreeMap<>();
                // Array slots line up with ftpFiles; directories keep their slot with a prefix and
                // also go into both maps.
                for (int i = 0; i < length; i++) {
                    String name = ftpFiles[i].getName();
                    if (ftpFiles[i].isFile()) {
                        fileList[i] = "" + name;
                    } else {
                        fileList[i] = "Directory :: " + name;
                    }
                    thermalImageMap.put(name, ftpFiles[i].getTimestamp().getTime());
                    thermalImageDateMap.put(ftpFiles[i].getTimestamp().getTime(), name);
                }
                setFileListHashMap(thermalImageMap);
                setThermalImageDateMap(thermalImageDateMap);
            } else {
                // A failed LIST reply closes the session and returns the previous fileList.
                disconnectFtpConnection();
            }
        } catch (Exception e) {
            disconnectFtpConnection();
            Log.e("FTPClientManagerImpl", "Unable to list files from FTP server " + e.getMessage());
        }

        return fileList;
    }

    @Override
    public boolean ftpDownload(List<String> assetsName, String imgDownloadLocation) {
    int timeoutMillis;
        try {
            File newDir = new File(imgDownloadLocation, ".GTC_TEMP");
            File targetFile;
            // Example: a seed of 2 followed by two X.JPG files reports 3, then 4.
            int imgDownloadCount=getDownloadingCount();
            try {
                newDir.mkdir();
            } catch (SecurityException e) {
                Log.e("", "" + e.getMessage());
            }
            for (String assetName : assetsName) {
                // Only a 600C device fetching a name ending in Z.WAV gets 15000 ms; everything
                // else gets 5000 ms.
                if (getConnectedDevice().contains("600C") && assetName.endsWith("Z.WAV")) {
                    timeoutMillis = 15000;
                } else {
                    timeoutMillis = 5000;
                }
                boolean status=false;

                targetFile = new File(newDir, assetName);
                // A name such as "../x" resolves outside newDir and is skipped without creating
                // any file.
                if (!isInsideDirectory(newDir, targetFile)) {
                    Log.e("FTPClientManagerImpl", "Skipping file outside download folder " + assetName);
                    continue;
                }

                // Returns false if the file already exists; the FileOutputStream below truncates
                // it anyway.
                targetFile.createNewFile();

                OutputStream os = new FileOutputStream(targetFile);
                try {
                    mClient.setBufferSize(timeoutMillis);
                    mClient.setDataTimeout(timeoutMillis);
                    mClient.setControlKeepAliveTimeout(5);
                    mClient.setControlKeepAliveReplyTimeout(timeoutMillis);
                    // The timer spans the whole retrieve, not idle time: a file that takes longer
                    // than timeoutMillis has Wi-Fi and the session torn down under it.
                    timeOutHandler.postDelayed(timeOutRunnable, timeoutMillis);
                    // Absolute path: ftpPrintFilesList has already changed into IMAGE in this session.
                    status = mClient.retrieveFile("/IMAGE/" + assetName, os);
                    timeOutHandler.removeCallbacks(timeOutRunnable);
                    // Recorded whenever retrieveFile returns, whether it returned true or false.
                    addAlreadyDownloadedItem(assetName);
                    // Only names containing X.JPG advance the count: with a seed of 0, A_X.JPG,
                    // A_Z.WAV and B_X.JPG report 1, then 2.
                    if(assetName.contains("X.JPG")) {
                        imgDownloadCount++;
                        downloadProgress.setDownloadCount(imgDownloadCount);
                    }
                    if (!FTPReply.isPositiveCompletion(mClient.getReplyCode())) {
                        disconnectFtpConnection();
                    }
                    // status holds only the most recent file's outcome. It is a field, and a
                    // failure that throws sets it to false.
                    setStatus(status);
                } finally {
                    // Runs even when the retrieve throws, so no timeout stays pending and the
                    // local file is always closed.
                    timeOutHandler.removeCallbacks(timeOutRunnable);
                    os.close();
                }
            }
        } catch (IOException | NullPointerException e) {
            disconnectFtpConnection();
            Log.e("FTPClientManagerImpl", "Unable to download files from FTP server " + e.getMessage());
            setStatus(false);
        } finally {
            // Closes every session still connected, so each call ends the connection.
            if (mClient != null && mClient.isConnected()) {
                disconnectFtpConnection();
            }
        }

        // With an empty list, or when every file is skipped, this returns the status left by an
        // earlier call.
        return isStatus();
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Appending the separator stops a sibling from passing: for /d/.GTC_TEMP the prefix is
        // "/d/.GTC_TEMP/", so /d/.GTC_TEMP2/a fails.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * setDownloadCount is called on the downloading thread; disconnectWifi is called on the main
     * thread by the timeout.
     */
    public interface DownloadProgress {

        public void setDownloadCount(int val);
        public void disconnectWifi();
    }
}
