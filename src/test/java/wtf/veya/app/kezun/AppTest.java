/*
 * Starts MainActivity under Robolectric and posts plugin calls to its bridge as the web layer does.
 * AppTest#start is also the README's start command.
 */
package wtf.veya.app.kezun;

import static android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
import static android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The runner gives each test its own instance of this class, so every test gets a freshly built
 * activity and bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

  private final MainActivity activity;
  /**
   * Raised before every post, so the first call in a test is sent as "1", the next as "2", and a
   * stale answer cannot be mistaken for the current one.
   */
  private int callbackId;

  public AppTest() {
    // The device's WebView provider, which Robolectric leaves unset and the bridge checks at start.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "140.0";
    // This has to be in place before buildActivity below, because setup() runs onCreate, where the
    // bridge performs that check.
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup() carries the activity through create, start and resume, so the bridge and its plugins
    // are ready before any test body runs.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void start() throws Exception {
    // Takes the form "pluginId methodName options", and the options part may be omitted.
    String call = System.getProperty("call", "");
    if (!call.isEmpty()) {
      // A limit of 3 keeps spaces inside the JSON, so "Screen hold {\"bright\": true}" splits into
      // "Screen", "hold" and "{\"bright\": true}".
      String[] parts = call.split(" ", 3);
      JSObject answer = post(parts[0], parts[1], parts.length > 2 ? parts[2] : "{}");
      // A resolved call prints its data, or an empty object if the call carried none; a rejected
      // call prints only the error message.
      System.out.println(answer.getBool("success")
          ? "resolve " + answer.getJSObject("data", new JSObject())
          : "reject " + answer.getJSObject("error").getString("message"));
      // Returning here skips the checks below, so a command-line call only prints its answer.
      return;
    }
    assertNull(activity.getSupportActionBar());
    // Prints the class registered under each plugin name, confirming that all three are loaded.
    for (String name : new String[] {"NotificationSettings", "Screen", "StoreReview"}) {
      Object plugin = activity.getBridge().getPlugin(name).getInstance();
      System.out.println(name + " " + plugin.getClass().getName());
    }
  }

  @Test
  public void notificationSettingsOpensTheAppNotificationScreen() throws Exception {
    assertEquals(true, post("NotificationSettings", "open", "{}").getBool("success"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
    assertEquals(activity.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void notificationSettingsFallsBackToAppDetailsAndRejectsWithoutEither() throws Exception {
    // With activity checking on, startActivity fails for any intent that nothing resolves, and no
    // intent is registered yet, so the call rejects.
    shadowOf(activity.getApplication()).checkActivities(true);
    JSObject error = post("NotificationSettings", "open", "{}").getJSObject("error");
    assertEquals("settings unavailable", error.getString("message"));

    // The registration below is matched on both action and data, so this must be the same
    // "package:<name>" URI.
    Uri details = Uri.fromParts("package", activity.getPackageName(), null);
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details), new ResolveInfo());
    assertEquals(true, post("NotificationSettings", "open", "{}").getBool("success"));
    // A data URI on the started intent shows the app-details fallback ran, not the notification
    // screen.
    assertEquals(details, shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void screenHoldSetsKeepOnAndBrightnessAndReleaseClearsBoth() throws Exception {
    post("Screen", "hold", "{\"bright\":true}");
    assertWindow(FLAG_KEEP_SCREEN_ON, BRIGHTNESS_OVERRIDE_FULL);
    // A second hold with bright false keeps the screen on but resets the brightness override.
    post("Screen", "hold", "{\"bright\":false}");
    assertWindow(FLAG_KEEP_SCREEN_ON, BRIGHTNESS_OVERRIDE_NONE);
    post("Screen", "hold", "{\"bright\":true}");
    // Release is called after a bright hold to show it clears both the flag and the brightness.
    assertEquals(true, post("Screen", "release", "{}").getBool("success"));
    assertWindow(0, BRIGHTNESS_OVERRIDE_NONE);
  }

  private void assertWindow(int keepOn, float brightness) {
    WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
    // Masking out the other bits means only the keep-on flag is compared, and 0 means it is
    // cleared.
    assertEquals(keepOn, attributes.flags & FLAG_KEEP_SCREEN_ON);
    // A delta of 0 requires the brightness constant to match exactly.
    assertEquals(brightness, attributes.screenBrightness, 0f);
  }

  @Test
  public void storeReviewResolvesFalseWithoutThePlayStore() throws Exception {
    // Without the store the call still resolves, and reports false instead of rejecting.
    assertEquals(false, post("StoreReview", "request", "{}").getJSObject("data").getBool("requested"));
  }

  /** A Play service that answers, for this test only: the review library's own fake manager. */
  @Implements(ReviewManagerFactory.class)
  public static class PlayAnswers {
    /**
     * Robolectric runs this in place of the factory method, so the plugin receives the fake
     * manager.
     */
    @Implementation
    protected static ReviewManager create(Context context) {
      return new FakeReviewManager(context);
    }
  }

  /**
   * The review package must be listed as instrumented, or the shadow above would never be applied
   * to its classes.
   */
  @Test
  @Config(shadows = PlayAnswers.class, instrumentedPackages = "com.google.android.play.core.review")
  public void storeReviewResolvesTrueOnceTheFlowIsLaunched() throws Exception {
    assertEquals(true, post("StoreReview", "request", "{}").getJSObject("data").getBool("requested"));
  }

  /** Posts one call through the bridge's JavaScript interface and waits for its answer. */
  private JSObject post(String pluginId, String methodName, String options) throws Exception {
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    String id = String.valueOf(++callbackId);
    JSObject message = new JSObject().put("callbackId", id).put("pluginId", pluginId)
        .put("methodName", methodName).put("options", new JSObject(options));
    ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message.toString());
    String prefix = "window.Capacitor.fromNative(";
    // The loop tries up to 500 times with a 10 ms sleep each pass, which gives roughly five
    // seconds for work the plugin does off the main thread.
    for (int i = 0; i < 500; i++) {
      // Answers reach the web view through tasks posted to the main looper, so those tasks must
      // run before the script is read.
      shadowOf(Looper.getMainLooper()).idle();
      String script = webView.getLastEvaluatedJavascript();
      if (script != null && script.startsWith(prefix)) {
        // Removing the prefix and the closing parenthesis leaves only the JSON argument.
        JSObject answer = new JSObject(script.substring(prefix.length(), script.length() - 1));
        // Only the most recent script is checked, and an answer for another callback id is
        // skipped.
        if (id.equals(answer.getString("callbackId"))) {
          return answer;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no answer from " + pluginId + "." + methodName);
  }
}
