/*
 * Exposes file-system and device details to a Cordova JavaScript layer: execute maps an action
 * name to a handler and pulls its arguments from the JSON array by position. Every handler replies
 * through the pluginCallback field, which execute overwrites on each call. Handlers run
 * synchronously inside execute, so each reply goes to the call that triggered it. Paths come
 * straight from the caller and are used as given, without resolving them against any base
 * directory.
 */
package cordova.plugin.scopestorage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.util.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScopeStorage extends CordovaPlugin {

    /**
     * Callback context of the most recent execute call; every handler sends its success or error
     * result through it.
     */
    private CallbackContext pluginCallback;
    private static final String TAG = "ScopeStorage";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored before dispatch so handlers can reply without receiving the context as a
        // parameter.
        pluginCallback = callbackContext;
        if (action.equals("getInfo")) {
            getInfo();
            return true;
        }
        if (action.equals("device")) {
            device();
            return true;
        }
        if (action.equals("readAsText")) {
            // args.getString throws JSONException when the index is missing, and that exception
            // leaves execute before the handler runs.
            readAsText(args.getString(0));
            return true;
        }
        if (action.equals("copy")) {
            copy(args.getString(0), args.getString(1));
            return true;
        }
        if (action.equals("createFile")) {
            // The third argument chooses between Base64-decoding the content and writing it as
            // text.
            createFile(args.getString(0), args.getString(1), args.getBoolean(2));
            return true;
        }
        if (action.equals("deleteFile")) {
            String path = args.getString(0);
            Log.i(TAG, "path " + path);
            deleteFile(path);
            return true;
        }
        if (action.equals("getFiles")) {
            getFiles(args.getString(0));
            return true;
        }
        if (action.equals("openDirectory")) {
            openDirectory(args.getString(0));
            return true;
        }
        // Returning false tells Cordova that the action name is not recognised.
        return false;
    }

    private static String toDirPath(File f) {
        return f.getAbsolutePath();
    }

    private void getInfo() {
        Log.i(TAG, "getInfo hit");
        Context context = cordova.getActivity();

        JSONObject result = new JSONObject();
        try {
            // The parent of the files directory is the app's private data root.
            result.put("internal_app_directory", toDirPath(context.getFilesDir().getParentFile()));
            result.put("internal_app_files_directory", toDirPath(context.getFilesDir()));
            result.put("internal_app_cache_directory", toDirPath(context.getCacheDir()));
            result.put("external_storage", false);
            // getDatabasePath gives a path inside the app's database directory, and that file need
            // not exist. Removing the file name leaves the directory itself.
            result.put("database_directory", toDirPath(context.getDatabasePath("database.db")).replace("/database.db", ""));
            // The external keys are added only while storage is mounted; otherwise
            // external_storage stays false and those keys are absent.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                result.put("external_storage", true);
                result.put("external_root_directory", toDirPath(Environment.getExternalStorageDirectory()));
                result.put("download_directory", toDirPath(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)));
                result.put("document_directory", toDirPath(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)));
                result.put("photo_directory", toDirPath(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)));
                result.put("music_directory", toDirPath(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)));

//                root/Android/data/myapppackage/files
                result.put("external_app_directory", toDirPath(context.getExternalFilesDir(null).getParentFile()));
                result.put("external_app_files_directory", toDirPath(context.getExternalFilesDir(null)));
                result.put("external_app_cache_directory", toDirPath(context.getExternalCacheDir()));
            } else
                Log.i(TAG, "External storage unavailable");

        } catch (JSONException e) {
            // A failure part-way still sends the partially filled object as a success below.
            Log.i(TAG, e.getMessage());
            e.printStackTrace();
        }
        pluginCallback.success(result);
    }

    public void readAsText(String path) {
        File file = new File(path);

        StringBuilder text = new StringBuilder();

        // readLine drops line terminators, and each line gets a single '\n' back. For example,
        // "a\r\nb" becomes "a\nb\n", so a file without a final newline gains one.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            // Any open or read failure, such as a missing file, is reported with the exception
            // message, and no success follows.
            pluginCallback.error(e.getMessage());
            return;
        }

        pluginCallback.success(text.toString());
    }

    public void copy(String oldPath, String newPath) {
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            inStream = new FileInputStream(new File(oldPath));
            // FileOutputStream creates the target or truncates an existing one; the target's
            // parent directory must already exist.
            outStream = new FileOutputStream(new File(newPath));
            IOUtils.copyStream(inStream, outStream);
            pluginCallback.success("success");
        } catch (IOException e) {
            Log.i(TAG, "IOException: " + e.getMessage());
            pluginCallback.error(e.getMessage());
        } finally {
            // closeQuietly ignores null and close errors, which covers the case where opening the
            // input failed and outStream was never assigned.
            IOUtils.closeQuietly(outStream);
            IOUtils.closeQuietly(inStream);
        }
    }

    public void deleteFile(String path) {

        File file = new File(path);

        // A missing path reports "File not found"; delete also returns false for a non-empty
        // directory, which gives the error branch.
        if (file.exists()) {
            if (file.delete())
                pluginCallback.success("DELETED");
            else
                pluginCallback.error("DELETED not possible");
            return;
        }
        pluginCallback.error("File not found");
    }

    public void createFile(String path, String content, boolean isBinary) {
        Log.i(TAG, "IsBinary: " + isBinary);

        try {
            File file = new File(path);

            // For a bare file name getParent is null, and new File(null) throws a
            // NullPointerException that the catch below reports.
            String dirPath = file.getParent();
            File dir = new File(dirPath);
            if (!dir.exists()) {
                // The mkdirs result is not checked; if creation fails, opening the output stream
                // fails and the error is reported.
                dir.mkdirs();
                Log.i(TAG, "DIR created");
            }

            // Binary content arrives as Base64 and is decoded to raw bytes, and malformed input
            // throws IllegalArgumentException into the catch below. Text is encoded with the
            // platform default charset.
            byte[] bytesArray = isBinary ? Base64.decode(content, Base64.DEFAULT) : content.getBytes(Charset.defaultCharset());

            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytesArray);
            }

            Log.i(TAG, "created file " + path);
            pluginCallback.success("CREATED");

        } catch (Exception e) {
            Log.i(TAG, "problem file create" + e.getMessage());
            pluginCallback.error(e.getMessage());
        }

    }

    public void getFiles(String path) {
        JSONArray jsonArray = new JSONArray();

        File f = new File(path);
        File files[] = f.listFiles();

        // listFiles() returns null when the path is not a readable directory
        if (files == null) {
            // An error here ends the call before any listing is sent.
            pluginCallback.error("Directory not found");
            return;
        }

        Log.i(TAG, "Size: " + files.length);

        for (int i = 0; i < files.length; i++) {
            JSONObject jsonObj = new JSONObject();
            try {
                File file = files[i];
                String filePath = file.getAbsolutePath();
                // The extension keeps its dot and starts at the last one: "notes.tar.gz" gives
                // ".gz", a name with no dot gives "", and ".hidden" gives ".hidden".
                int dotIndex = file.getName().lastIndexOf(".");
                String ext = dotIndex >= 0 ? file.getName().substring(dotIndex) : "";
                jsonObj.put("name", file.getName());
                jsonObj.put("path", filePath);
                jsonObj.put("extension", ext);
                // The size is in bytes; for a directory File.length is not meaningful.
                jsonObj.put("size", file.length());
                jsonArray.put(jsonObj);
            } catch (JSONException e) {
                Log.i(TAG, e.getMessage());
                pluginCallback.error(e.getMessage());
            }
        }

        pluginCallback.success(jsonArray);

    }

    public String getOsName() {
        String fieldName = "UNKNOWN";

        // Checks each public constant of VERSION_CODES against the running SDK_INT and keeps the
        // name of the last match found in getFields order.
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                if (field.getInt(Build.VERSION_CODES.class) == Build.VERSION.SDK_INT) {
                    fieldName = field.getName();
                }
            } catch (IllegalAccessException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // Single-letter code names become readable names, so API level 28 matches field P and
        // returns "Pie". Any name not handled below is returned unchanged.
        if (fieldName.equals("O"))
            fieldName = "Oreo";

        if (fieldName.equals("N"))
            fieldName = "Nougat";

        if (fieldName.equals("M"))
            fieldName = "Marshmallow";

        if (fieldName.equals("P"))
            fieldName = "Pie";

        // The prefix checks turn maintenance releases such as O_MR1 and N_MR1 into "Oreo++" and
        // "Nougat++".
        if (fieldName.startsWith("O_"))
            fieldName = "Oreo++";

        if (fieldName.startsWith("N_"))
            fieldName = "Nougat++";

        return fieldName;
    }

    private void device() throws JSONException {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        // Build.VERSION.SDK is the API level in string form.
        String sdkVersion = android.os.Build.VERSION.SDK;
        String release = android.os.Build.VERSION.RELEASE;

        JSONObject result = new JSONObject();
        result.put("platform", "android");
        result.put("model", model);
        result.put("manufacturer", manufacturer);
        result.put("os_version", release);
        result.put("os_name", getOsName());
        result.put("sdk_version", sdkVersion);

        pluginCallback.success(result);
    }

    private void openDirectory(String path) {

        // Starting an activity from the application context instead of an activity requires
        // FLAG_ACTIVITY_NEW_TASK, which is added below.
        Context context = cordova.getActivity().getApplicationContext();
        Uri selectedUri = Uri.parse(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The "resource/folder" type resolves only if some installed app registers a handler for
        // it.
        intent.setDataAndType(selectedUri, "resource/folder");
        // No extras were added to this new intent, so this is null and the activity starts with no
        // options bundle.
        Bundle extras = intent.getExtras();
        // An unresolved intent is reported as "filemanager_not_installed" instead of being
        // launched.
        if (intent.resolveActivityInfo(context.getPackageManager(), 0) != null) {
            try {
                ContextCompat.startActivity(context, intent, extras);
                pluginCallback.success();
            } catch (ActivityNotFoundException e) {
                System.out.println(e.getMessage());
                pluginCallback.error(e.getMessage());
            }
        } else {
            pluginCallback.error("filemanager_not_installed");
        }
    }
}
