/*
 * A stand-in for Procore's server, not the real service: a small HTTP server on this machine that
 * holds the companies, projects and folders its caller gives it and answers the requests the app
 * sends (the system property thermal.procore.url points the app at getUrl()). It lists companies
 * (GET /vapid/companies) and a company's projects (GET /vapid/projects?company_id=) as JSON arrays,
 * a project's top folders (GET /vapid/folders?project_id=) and a folder's sub-folders
 * (GET /vapid/folders/<id>?project_id=) as an object with a "folders" array, and stores the file of
 * a multipart upload (POST /vapid/files?project_id=, parts file[parent_id], file[name], file[data])
 * under its folder, where getFileNames and getFile read it back. A request without a bearer token
 * gets 401.
 */
package com.bosch.ptmt.thermal.procore.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves in-memory maps: the setup calls and the routing of each request take the same lock on the
 * server object, so data added with addCompany, addProject and addFolder is what the handler
 * reads, and uploads land in mFiles, where getFileNames and getFile see them. Callers construct it
 * (which already starts listening), add data, point the app at getUrl, then stop it. handle reads
 * the whole body first, then picks one route by method and path; unknown ids or paths give 404, an
 * upload whose folder is outside the project or which lacks a name or data gives 422, and a JSON
 * failure gives 500. Any non-empty token after Bearer is accepted, whereas the real service checks
 * the token.
 */
public class StandInProcoreServer implements HttpHandler {

    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final HttpServer mServer;
    private final Map<String, String> mCompanies = new LinkedHashMap<>();
    /** project id -> {company id, name} */
    private final Map<String, String[]> mProjects = new LinkedHashMap<>();
    /** folder id -> {project id, parent folder id or null, name} */
    private final Map<String, String[]> mFolders = new LinkedHashMap<>();
    /** folder id -> file name -> content */
    private final Map<String, Map<String, byte[]>> mFiles = new HashMap<>();
    private int mLastFileId;

    /** Starts serving on a free port of 127.0.0.1. */
    public StandInProcoreServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/vapid/", this);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized void addCompany(String id, String name) {
        mCompanies.put(id, name);
    }

    public synchronized void addProject(String companyId, String id, String name) {
        mProjects.put(id, new String[]{companyId, name});
    }

    /** A folder of the project; parentId null puts it at the project's top. */
    public synchronized void addFolder(String projectId, String parentId, String id, String name) {
        mFolders.put(id, new String[]{projectId, parentId, name});
    }

    public synchronized List<String> getFileNames(String folderId) {
        Map<String, byte[]> files = mFiles.get(folderId);
        return files == null ? new ArrayList<String>() : new ArrayList<>(files.keySet());
    }

    public synchronized byte[] getFile(String folderId, String name) {
        Map<String, byte[]> files = mFiles.get(folderId);
        return files == null ? null : files.get(name);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = read(exchange.getRequestBody());
        int status;
        String answer = "";
        try {
            synchronized (this) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String path = exchange.getRequestURI().getPath();
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                boolean get = "GET".equals(exchange.getRequestMethod());
                if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
                    status = 401;
                } else if (get && path.equals("/vapid/companies")) {
                    JSONArray companies = new JSONArray();
                    for (Map.Entry<String, String> company : mCompanies.entrySet()) {
                        companies.put(entry(company.getKey(), company.getValue()));
                    }
                    status = 200;
                    answer = companies.toString();
                } else if (get && path.equals("/vapid/projects") && mCompanies.containsKey(query.get("company_id"))) {
                    JSONArray projects = new JSONArray();
                    for (Map.Entry<String, String[]> project : mProjects.entrySet()) {
                        if (project.getValue()[0].equals(query.get("company_id"))) {
                            projects.put(entry(project.getKey(), project.getValue()[1]));
                        }
                    }
                    status = 200;
                    answer = projects.toString();
                } else if (get && path.equals("/vapid/folders") && mProjects.containsKey(query.get("project_id"))) {
                    status = 200;
                    answer = folder(query.get("project_id"), null).toString();
                } else if (get && path.startsWith("/vapid/folders/") && inProject(path.substring(15), query.get("project_id"))) {
                    status = 200;
                    answer = folder(query.get("project_id"), path.substring(15)).toString();
                } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/vapid/files")) {
                    Map<String, byte[]> parts = parts(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                    String folderId = text(parts.get("file[parent_id]"));
                    String name = text(parts.get("file[name]"));
                    if (inProject(folderId, query.get("project_id")) && name != null && !name.isEmpty() && parts.get("file[data]") != null) {
                        if (!mFiles.containsKey(folderId)) {
                            mFiles.put(folderId, new LinkedHashMap<String, byte[]>());
                        }
                        mFiles.get(folderId).put(name, parts.get("file[data]"));
                        status = 201;
                        answer = entry(String.valueOf(++mLastFileId), name).put("parent_id", folderId).toString();
                    } else {
                        status = 422;
                    }
                } else {
                    status = 404;
                }
            }
        } catch (JSONException e) {
            status = 500;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean inProject(String folderId, String projectId) {
        return mFolders.containsKey(folderId) && mFolders.get(folderId)[0].equals(projectId);
    }

    /** The folder (null: the project's top) with its sub-folders and the names of its files. */
    private JSONObject folder(String projectId, String folderId) throws JSONException {
        JSONArray folders = new JSONArray();
        for (Map.Entry<String, String[]> folder : mFolders.entrySet()) {
            String[] value = folder.getValue();
            if (value[0].equals(projectId) && (folderId == null ? value[1] == null : folderId.equals(value[1]))) {
                folders.put(entry(folder.getKey(), value[2]));
            }
        }
        JSONObject answer = entry(folderId, folderId == null ? null : mFolders.get(folderId)[2]);
        return answer.put("folders", folders).put("files", new JSONArray(getFileNames(folderId)));
    }

    private static JSONObject entry(String id, String name) throws JSONException {
        return new JSONObject().put("id", id).put("name", name);
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    /** The parts of a multipart/form-data body by their names. */
    private static Map<String, byte[]> parts(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String delimiter = "--" + contentType.substring(at + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so indexes in the text are indexes in the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length() + 2;
            int next = text.indexOf("\r\n" + delimiter, headersStart);
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            Matcher name = PART_NAME.matcher(text.substring(headersStart, headersEnd));
            if (name.find()) {
                parts.put(name.group(1), text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            }
            start = next + 2;
        }
        return parts;
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
