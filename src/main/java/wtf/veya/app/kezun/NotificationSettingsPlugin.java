/*
 * Exposes one bridge method that tries the per-app notification settings screen and then the app
 * details screen. It resolves the call if either launch succeeds and rejects it only when both
 * fail.
 */
package wtf.veya.app.kezun;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Opens the system notification settings screen for this app, falling back to
 * the app details screen.
 */
@CapacitorPlugin(name = "NotificationSettings")
public class NotificationSettingsPlugin extends Plugin {

  @PluginMethod
  public void open(PluginCall call) {
    String packageName = getContext().getPackageName();
    // NEW_TASK is set because the launch goes through the plugin context, which need not be an
    // activity.
    Intent appNotifySettings =
        new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Intent fallback =
        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    try {
      getContext().startActivity(appNotifySettings);
      call.resolve();
    } catch (ActivityNotFoundException e) {
      // Reached when nothing handles the notification-settings action. The details screen names
      // the app through a package: URI instead of an extra.
      try {
        getContext().startActivity(fallback);
        call.resolve();
      } catch (ActivityNotFoundException e2) {
        call.reject("settings unavailable");
      }
    }
  }
}
