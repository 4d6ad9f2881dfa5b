/*
 * Registers the three native plugins with the Capacitor bridge activity.
 */
package wtf.veya.app.kezun;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(NotificationSettingsPlugin.class);
    registerPlugin(ScreenPlugin.class);
    registerPlugin(StoreReviewPlugin.class);
    // Plugins are registered before this call so the bridge can find them.
    super.onCreate(savedInstanceState);
  }
}
