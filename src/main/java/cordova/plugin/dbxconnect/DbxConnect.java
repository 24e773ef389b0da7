/*
 * Starts Dropbox OAuth2 sign-in for a Cordova JavaScript call and reports the result when the
 * activity resumes. The execute method handles "dbxAuth" by launching the flow and keeping the
 * callback in a static field. The onResume method answers that callback once, with the token or an
 * error, then clears it.
 */
package cordova.plugin.dbxconnect;

import android.content.Context;

import com.dropbox.core.android.Auth;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DbxConnect extends CordovaPlugin {

    /**
     * Static, so it outlives this instance between execute and onResume; null means no sign-in is
     * pending.
     */
    private static CallbackContext myCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean validAction = false;

        if(action.equals("dbxAuth")) {
            validAction = true;
            String APP_KEY = args.getString(0);
            dbxAuth(APP_KEY, callbackContext);
            myCallbackContext = callbackContext;
        }
        // Any other action returns false, which Cordova reports as an invalid action.
        return validAction;
    }

    private void dbxAuth(String APP_KEY, CallbackContext callbackContext) {
        Context context = this.cordova.getActivity().getApplicationContext();
        Auth.startOAuth2Authentication(context, APP_KEY);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        // No authentication is waiting for its result
        if (myCallbackContext == null) {
            return;
        }

        try {
            // A null token and an IllegalStateException both produce the same error message.
            String accessToken = Auth.getOAuth2Token(); //get Access Token
            if (accessToken != null)
                myCallbackContext.success(accessToken);
            else
                myCallbackContext.error("Drobox login fail");
        } catch (IllegalStateException ise) {
            myCallbackContext.error("Drobox login fail");
        }
        // Cleared after each answer so later resumes send nothing.
        myCallbackContext = null;
    }
}
