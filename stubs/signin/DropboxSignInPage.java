/*
 * Stand-in for the Dropbox sign-in page and the Dropbox servers behind it: a sign-in service is not
 * rebuilt here. It lets the SDK's AuthActivity, that the app started, open its page, reads the page's
 * address and answers as the page does once the user has signed in: the redirect to db-<key>://
 * carrying the access token given to it and the page's own state. The SDK checks it and hands it on.
 */
package signin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dropbox.core.android.AuthActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DropboxSignInPage {

    /** The Dropbox account that this stand-in signs in. */
    private static final String ACCOUNT_ID = "1";

    /**
     * Unlike the real page, nothing is asked of a user: it always signs in ACCOUNT_ID and passes
     * on whatever token the caller hands it.
     */
    public static void signIn(Intent authActivity, String accessToken) {
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class, authActivity).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Uri page = shadowOf(controller.get()).getNextStartedActivity().getData();
        Uri redirect = new Uri.Builder().scheme("db-" + page.getQueryParameter("k")).authority("1").path("connect")
                .appendQueryParameter("oauth_token", "oauth2:")
                .appendQueryParameter("oauth_token_secret", accessToken)
                .appendQueryParameter("uid", ACCOUNT_ID)
                .appendQueryParameter("state", page.getQueryParameter("state"))
                .build();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
    }
}
