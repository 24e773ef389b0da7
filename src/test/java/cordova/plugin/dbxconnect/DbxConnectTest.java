/*
 * Checks the DbxConnect plugin end to end through Example: dbxAuth starts the SDK's AuthActivity,
 * DropboxSignInPage answers it, and the later onResume sends either the token or an error. The
 * result only arrives on onResume, so each step runs exec, then sign-in or none, then onResume,
 * and reads what the proxy web view recorded. A second test covers a key with no manifest entry
 * and an unknown action.
 */
package cordova.plugin.dbxconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cordova.plugin.Example;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import signin.DropboxSignInPage;

@RunWith(RobolectricTestRunner.class)
public class DbxConnectTest {

    private Example app;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new Example, so the results list and the queue of started activities
        // never carry over from another test.
        app = new Example();
        // The key must match the one passed to dbxAuth below; the second test shows what happens
        // for a key without this entry.
        app.addAuthActivity("appkey1");
    }

    private static void assertResult(Status status, String message, PluginResult result) {
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getMessage());
    }

    @Test
    public void onResumeSendsTheTokenOfTheSignInThatDbxAuthStarted() {
        // Creating the plugin before any exec lets the following onResume reach it, which proves
        // it sends nothing while no sign-in was started.
        app.pluginManager.getPlugin("DbxConnect");
        app.pluginManager.onResume(false);
        assertTrue(app.results.isEmpty());

        app.pluginManager.exec("DbxConnect", "dbxAuth", "0", "[\"appkey1\"]");
        // The AuthActivity intent is taken from the queue but never signed in, so the next
        // onResume reports a failed login.
        app.nextStartedActivity();
        app.pluginManager.onResume(false);
        // getMessage gives JSON text, so the expected string keeps its quotes and is compared
        // exactly as the plugin spells it.
        assertResult(Status.ERROR, "\"Drobox login fail\"", app.results.remove(0));

        app.pluginManager.exec("DbxConnect", "dbxAuth", "1", "[\"appkey1\"]");
        DropboxSignInPage.signIn(app.nextStartedActivity(), "token-of-the-user");
        // Signing in alone sends nothing; the token only goes out on the onResume below.
        assertTrue(app.results.isEmpty());
        app.pluginManager.onResume(false);
        assertEquals(1, app.results.size());
        assertResult(Status.OK, "\"token-of-the-user\"", app.results.get(0));
    }

    @Test
    public void dbxAuthFailsWithoutTheManifestEntryAndOtherActionsAreInvalid() {
        // No intent filter exists for "db-otherkey", so dbxAuth fails at once and its error names
        // that scheme.
        app.pluginManager.exec("DbxConnect", "dbxAuth", "1", "[\"otherkey\"]");
        assertEquals(Status.ERROR.ordinal(), app.results.get(0).getStatus());
        assertTrue(app.results.get(0).getMessage().contains("db-otherkey"));

        app.pluginManager.exec("DbxConnect", "upload", "2", "[]");
        // Index 1 because the first error is still in the list.
        assertResult(Status.INVALID_ACTION, "\"Invalid action\"", app.results.get(1));
    }
}
