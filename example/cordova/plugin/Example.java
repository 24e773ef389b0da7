/*
 * The example: Cordova's part under Robolectric. A Robolectric activity in Cordova's
 * CordovaInterfaceImpl, a PluginManager with the entries that ConfigXmlParser reads from plugin.xml,
 * and a CordovaWebView that keeps the results. run() execs one action, calls onResume, and prints the
 * activities the app was asked to start and the results. -DAPP_KEY registers plugin.xml's manifest
 * entry for Dropbox; -Dtoken has the sign-in stand-in (stubs/) sign in with that token.
 */
package cordova.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Xml;

import com.dropbox.core.android.AuthActivity;

import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

import signin.DropboxSignInPage;

/**
 * Runs under Robolectric, so the activity, the package manager and the queue of started activities
 * are all simulated in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Field initializers run before the constructor body, so the activity already exists when the
     * constructor passes it to CordovaInterfaceImpl.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The web view proxy fills this list, and sendPluginResult is the only way a result reaches
     * it.
     */
    public final List<PluginResult> results = new ArrayList<>();
    public final PluginManager pluginManager;

    public Example() throws Exception {
        // The proxy returns null for every call, so only sendPluginResult has an effect: it
        // appends its first argument to results.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        results.add((PluginResult) args[0]);
                    }
                    return null;
                });
        // Reads plugin.xml from the working directory, and ConfigXmlParser turns it into the
        // plugin entries the manager is built with.
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(xml);
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), config.getPluginEntries());
    }

    /**
     * Gives AuthActivity a VIEW filter with the DEFAULT and BROWSABLE categories and the scheme
     * "db-" plus the key, so key abc yields db-abc and intents with that scheme resolve to it.
     */
    public void addAuthActivity(String appKey) {
        ComponentName authActivity = new ComponentName(activity, AuthActivity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("db-" + appKey);
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // The activity has to be registered before a filter can be attached to it.
        packageManager.addActivityIfNotPresent(authActivity);
        packageManager.addIntentFilterForActivity(authActivity, filter);
    }

    /**
     * Takes the oldest intent the app started off the queue and returns null once the queue is
     * empty.
     */
    public Intent nextStartedActivity() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void run() throws Exception {
        // With no APP_KEY set, the scheme is just "db-".
        addAuthActivity(System.getProperty("APP_KEY", ""));
        // Callback id "1" tags the results, and args defaults to an empty JSON array.
        pluginManager.exec(System.getProperty("service"), System.getProperty("action"), "1", System.getProperty("args", "[]"));
        // Polls until the queue is empty, so intents queued while the loop runs are printed too.
        for (Intent started; (started = nextStartedActivity()) != null; ) {
            System.out.println("started activity: " + started.toUri(0));
            // An intent goes to sign-in only when a token is set and it explicitly names
            // AuthActivity.
            if (System.getProperty("token") != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(AuthActivity.class.getName())) {
                DropboxSignInPage.signIn(started, System.getProperty("token"));
            }
        }
        // Results that plugins send on resume are collected before the printing below.
        pluginManager.onResume(false);
        for (PluginResult result : results) {
            // The status code indexes StatusMessages to give a readable label.
            System.out.println("result " + PluginResult.StatusMessages[result.getStatus()] + ": " + result.getMessage());
        }
    }
}
