/*
 * Lets the web layer keep the screen awake, optionally at full brightness, and undo that. The hold
 * method sets the keep-on flag and a brightness override, and the release method clears both.
 */
package wtf.veya.app.kezun;

import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Screen")
public class ScreenPlugin extends Plugin {

  @PluginMethod
  public void hold(PluginCall call) {
    // getBoolean can return null, and comparing against Boolean.TRUE turns that into false instead
    // of failing on unboxing.
    boolean bright = Boolean.TRUE.equals(call.getBoolean("bright", false));
    // Window changes must run on the UI thread, so the call resolves later, inside the runnable.
    getActivity().runOnUiThread(
        () -> {
          Window window = getActivity().getWindow();
          window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          WindowManager.LayoutParams attributes = window.getAttributes();
          // BRIGHTNESS_OVERRIDE_NONE returns to the user's brightness, so holding with bright
          // false also undoes an earlier full-brightness hold.
          attributes.screenBrightness =
              bright
                  ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                  : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
          // Edited attributes take effect only once they are set back on the window.
          window.setAttributes(attributes);
          call.resolve();
        });
  }

  @PluginMethod
  public void release(PluginCall call) {
    getActivity().runOnUiThread(
        () -> {
          Window window = getActivity().getWindow();
          window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          WindowManager.LayoutParams attributes = window.getAttributes();
          attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
          window.setAttributes(attributes);
          call.resolve();
        });
  }
}
