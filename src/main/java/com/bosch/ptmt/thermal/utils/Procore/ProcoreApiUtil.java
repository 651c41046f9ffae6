/*
 * Calls Procore's REST API on worker threads, using the access token stored under "accessToken" in
 * the "procore_authtoken" preferences. get reads a text answer and hands it to a listener on the
 * main thread. uploadFile posts a file as a multipart form into a project folder and reports the
 * outcome with a broadcast rather than a callback. Both methods read the token on the calling
 * thread before starting the worker, and both open their connection through open, which adds the
 * bearer header.
 */
package com.bosch.ptmt.thermal.utils.Procore;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bosch.ptmt.thermal.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class ProcoreApiUtil {

    /**
     * Gets the body of a successful GET on the main thread; it is never called on failure.
     */
    public interface OnResponseListener {
        void onResponse(String response);
    }

    /**
     * Procore's API base. The system property thermal.procore.url points it elsewhere.
     */
    public static String getBaseUrl() {
        return System.getProperty("thermal.procore.url", "https://api.procore.com");
    }

    /**
     * Sends the GET with the stored access token on a worker thread and hands a 200 answer to the
     * listener on the UI thread; any other answer is only logged.
     */
    public static void get(Context context, final String url, final OnResponseListener listener) {
        final String accessToken = getAccessToken(context);
        // Bound to the main looper, so the listener runs on the UI thread whichever thread called
        // get.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = open(url, accessToken);
                    // Any status other than 200, including other 2xx codes, ends the request here
                    // and the listener is not called.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.e("ProcoreApiUtil", "GET " + url + ": " + connection.getResponseCode());
                        return;
                    }
                    final String response;
                    InputStream in = connection.getInputStream();
                    try {
                        // Reads the whole body into one UTF-8 string; the inner finally closes the
                        // stream even if reading fails.
                        response = IOUtils.toString(in, StandardCharsets.UTF_8);
                    } finally {
                        in.close();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(response);
                        }
                    });
                } catch (IOException e) {
                    Log.e("ProcoreApiUtil", "GET " + url, e);
                } finally {
                    // connection stays null if open threw, so only a connection that was created
                    // gets disconnected.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Uploads the file as fileName into targetFolder's folderId of its projectId (Procore's files
     * endpoint, multipart, typed after the file's extension) on a worker thread, then sends the PROCORE_UPLOAD_RESULT broadcast.
     */
    public static void uploadFile(final Context context, final File file, final String fileName, JSONObject targetFolder) {
        final String accessToken = getAccessToken(context);
        // optString returns an empty string for a missing key, so a missing projectId gives an
        // empty project_id rather than an exception.
        final String url = getBaseUrl() + "/vapid/files?project_id=" + targetFolder.optString("projectId");
        final String folderId = targetFolder.optString("folderId");
        final String folderName = targetFolder.optString("folderName");
        new Thread(new Runnable() {
            @Override
            public void run() {
                int responseCode = 0;
                HttpURLConnection connection = null;
                OutputStream out = null;
                try {
                    // Built from the current time in milliseconds, so each upload gets its own
                    // separator.
                    String boundary = "procore" + System.currentTimeMillis();
                    connection = open(url, accessToken);
                    // setDoOutput(true) makes HttpURLConnection send a POST instead of its default
                    // GET.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    out = connection.getOutputStream();
                    // Three form parts in order: the folder id, the display name, then the file
                    // bytes under fileName with a type guessed from the local file's extension;
                    // the blank line closes the last part's headers so the raw bytes follow
                    // directly.
                    String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file[parent_id]\"\r\n\r\n" + folderId
                            + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file[name]\"\r\n\r\n" + fileName
                            + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file[data]\"; filename=\"" + fileName
                            + "\"\r\nContent-Type: " + URLConnection.guessContentTypeFromName(file.getName()) + "\r\n\r\n";
                    out.write(head.getBytes(StandardCharsets.UTF_8));
                    FileUtils.copyFile(file, out);
                    out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                    // Closing finishes the request body before the status is read; closeQuietly in
                    // finally covers the paths where an exception skipped this close.
                    out.close();
                    responseCode = connection.getResponseCode();
                } catch (IOException e) {
                    Log.e("ProcoreApiUtil", "upload " + url, e);
                } finally {
                    IOUtils.closeQuietly(out);
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Integer division maps any 2xx status to true, e.g. 201 / 100 == 2; a 0 left by
                // an IOException, or 404 / 100 == 4, gives false.
                boolean uploaded = responseCode / 100 == 2;
                // The action and its first extra share the name PROCORE_UPLOAD_RESULT: that extra
                // carries the short done or failed text, while the message extra carries the
                // longer text naming the folder.
                Intent result = new Intent("PROCORE_UPLOAD_RESULT");
                result.putExtra("PROCORE_UPLOAD_RESULT", context.getString(uploaded ? R.string.procore_upload_done : R.string.procore_upload_failed));
                result.putExtra("PROCORE_UPLOAD_RESULT_MESSAGE", uploaded ? context.getString(R.string.procore_uploaded_to, folderName) : context.getString(R.string.procore_not_uploaded));
                context.sendBroadcast(result);
            }
        }).start();
    }

    /**
     * Returns null when no token has been stored.
     */
    private static String getAccessToken(Context context) {
        return context.getSharedPreferences("procore_authtoken", Context.MODE_PRIVATE).getString("accessToken", null);
    }

    /**
     * Only prepares the connection; HttpURLConnection sends the request once the caller asks for
     * the output stream or the response code.
     */
    private static HttpURLConnection open(String url, String accessToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        return connection;
    }
}
