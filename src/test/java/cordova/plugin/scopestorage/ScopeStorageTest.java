/*
 * Drives the ScopeStorage plugin through Example's PluginManager and reads each answer from the
 * results the proxy web view recorded. getInfo and device return JSON objects that are parsed
 * back. The file actions work on a per-test temporary folder. The Robolectric environment is
 * changed between calls to cover other cases: external storage mounted, a changed SDK level, a
 * registered file manager.
 */
package cordova.plugin.scopestorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;

import cordova.plugin.Example;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScopeStorageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Example app;

    @Before
    public void setUp() throws Exception {
        app = new Example();
    }

    /**
     * Turns the arguments into a JSON array, so exec("copy", "a", "b") sends ["a","b"] with
     * callback id "1". It then removes and returns the last result, so it needs the action to
     * answer before exec returns; with no result, remove(-1) throws IndexOutOfBoundsException.
     */
    private PluginResult exec(String action, Object... args) {
        app.pluginManager.exec("ScopeStorage", action, "1", new JSONArray(Arrays.asList(args)).toString());
        return app.results.remove(app.results.size() - 1);
    }

    /**
     * Plain string messages come back as JSON text, and JSONObject.quote builds the same form,
     * including escapes such as \n for a newline.
     */
    private static void assertResult(Status status, String message, PluginResult result) {
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(JSONObject.quote(message), result.getMessage());
    }

    @Test
    public void getInfoGivesTheAppFoldersAndTheExternalOnesWhenMounted() throws Exception {
        JSONObject info = new JSONObject(exec("getInfo").getMessage());
        assertEquals(app.activity.getFilesDir().getPath(), info.getString("internal_app_files_directory"));
        assertEquals(app.activity.getCacheDir().getPath(), info.getString("internal_app_cache_directory"));
        // Any database name gives the database folder as its parent; "x" only serves to get that
        // path.
        assertEquals(app.activity.getDatabasePath("x").getParent(), info.getString("database_directory"));
        // In this Robolectric setup external storage starts out not mounted, so the external
        // folders are only checked after mounting below.
        assertFalse(info.getBoolean("external_storage"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        info = new JSONObject(exec("getInfo").getMessage());
        assertTrue(info.getBoolean("external_storage"));
        assertEquals(app.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath(), info.getString("download_directory"));
        assertEquals(app.activity.getExternalFilesDir(null).getPath(), info.getString("external_app_files_directory"));
    }

    @Test
    public void deviceNamesTheOsFromTheSdkLevel() throws Exception {
        JSONObject device = new JSONObject(exec("device").getMessage());
        assertEquals("android", device.getString("platform"));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals(Build.MANUFACTURER, device.getString("manufacturer"));
        assertEquals(Build.VERSION.RELEASE, device.getString("os_version"));
        // Under the default SDK level of this run, 35, the name is VANILLA_ICE_CREAM and the level
        // is sent as the string "35".
        assertEquals("VANILLA_ICE_CREAM", device.getString("os_name"));
        assertEquals("35", device.getString("sdk_version"));

        // Overwriting SDK_INT shows the name follows the level: 26 gives "Oreo" and 27 gives
        // "Oreo++".
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        assertEquals("Oreo", new JSONObject(exec("device").getMessage()).getString("os_name"));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        assertEquals("Oreo++", new JSONObject(exec("device").getMessage()).getString("os_name"));
    }

    @Test
    public void fileActionsWriteReadCopyListAndDelete() throws Exception {
        // made.d does not exist yet, so the first createFile has to create the parent folder as
        // well.
        File dir = new File(folder.getRoot(), "made.d");
        File text = new File(dir, "notes.txt");
        File binary = new File(dir, "data");
        File copy = new File(dir, "copy.txt");
        // A false third argument writes the content as text, byte for byte, as the next line
        // checks.
        assertResult(Status.OK, "CREATED", exec("createFile", text.getPath(), "one\ntwo", false));
        assertEquals("one\ntwo", new String(Files.readAllBytes(text.toPath())));
        // A true third argument makes the content decoded instead of written as text, giving the
        // three bytes below; the byte 255 reads back as -1 because Java bytes are signed.
        assertResult(Status.OK, "CREATED", exec("createFile", binary.getPath(), "AAH/", true));
        assertArrayEquals(new byte[] {0, 1, -1}, Files.readAllBytes(binary.toPath()));
        // readAsText ends every line with a newline, so "one\ntwo" comes back as "one\ntwo\n".
        assertResult(Status.OK, "one\ntwo\n", exec("readAsText", text.getPath()));
        // The copy keeps the bytes of the file, without the newline that readAsText added.
        assertResult(Status.OK, "success", exec("copy", text.getPath(), copy.getPath()));
        assertEquals("one\ntwo", new String(Files.readAllBytes(copy.toPath())));

        // Three entries for notes.txt, data and copy.txt; no order is assumed, so each entry is
        // matched to its file by name.
        JSONArray listing = new JSONArray(exec("getFiles", dir.getPath()).getMessage());
        assertEquals(3, listing.length());
        for (int i = 0; i < listing.length(); i++) {
            JSONObject entry = listing.getJSONObject(i);
            File file = new File(dir, entry.getString("name"));
            assertEquals(file.getAbsolutePath(), entry.getString("path"));
            // A name without a dot gives an empty extension, the others ".txt" with the leading
            // dot.
            assertEquals(file.equals(binary) ? "" : ".txt", entry.getString("extension"));
            assertEquals(file.length(), entry.getLong("size"));
        }

        assertResult(Status.OK, "DELETED", exec("deleteFile", copy.getPath()));
        assertFalse(copy.exists());
    }

    @Test
    public void fileActionsReportWhatIsMissing() {
        File missing = new File(folder.getRoot(), "missing");
        // readAsText and copy return the FileNotFoundException message, which is the path followed
        // by this reason; deleteFile and getFiles answer with fixed texts instead.
        String notFound = missing.getPath() + " (No such file or directory)";
        assertResult(Status.ERROR, notFound, exec("readAsText", missing.getPath()));
        assertResult(Status.ERROR, notFound, exec("copy", missing.getPath(), new File(folder.getRoot(), "to").getPath()));
        assertResult(Status.ERROR, "File not found", exec("deleteFile", missing.getPath()));
        assertResult(Status.ERROR, "Directory not found", exec("getFiles", missing.getPath()));
    }

    @Test
    public void openDirectoryStartsAFileManagerWhenOneIsInstalled() throws Exception {
        String path = folder.getRoot().getPath();
        // No activity handles VIEW of resource/folder yet, so the plugin reports that no file
        // manager is installed.
        assertResult(Status.ERROR, "filemanager_not_installed", exec("openDirectory", path));

        ComponentName fileManager = new ComponentName("com.example.files", "com.example.files.Browse");
        // CATEGORY_DEFAULT is needed because Android only resolves implicit intents for
        // startActivity to filters that declare it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "resource/folder");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(fileManager);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(fileManager, filter);
        // Called directly rather than through exec(...) so the result stays in the list and the
        // started intent can be checked first; the list was emptied above, so the result is at
        // index 0.
        app.pluginManager.exec("ScopeStorage", "openDirectory", "2", new JSONArray().put(path).toString());
        Intent started = app.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The data of the intent is the path exactly as it was passed in.
        assertEquals(path, started.getDataString());
        assertEquals("resource/folder", started.getType());
        assertEquals(Status.OK.ordinal(), app.results.get(0).getStatus());
    }

    @Test
    public void unknownActionIsInvalid() {
        assertResult(Status.INVALID_ACTION, "Invalid action", exec("rename", "a", "b"));
    }
}
