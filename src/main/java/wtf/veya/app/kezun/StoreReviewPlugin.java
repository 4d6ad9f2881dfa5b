/*
 * Asks Google Play for in-app review info and, if that works and an activity is attached, launches
 * the review flow. Every path resolves with a requested flag, and the call is never rejected.
 */
package wtf.veya.app.kezun;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

@CapacitorPlugin(name = "StoreReview")
public class StoreReviewPlugin extends Plugin {

  @PluginMethod
  public void request(PluginCall call) {
    ReviewManager manager = ReviewManagerFactory.create(getContext());
    manager
        .requestReviewFlow()
        .addOnCompleteListener(
            (Task<ReviewInfo> task) -> {
              // A failed info request or a detached activity gives requested false, because the
              // flow cannot be launched.
              if (!task.isSuccessful() || getActivity() == null) {
                resolve(call, false);
                return;
              }

              ReviewInfo info = task.getResult();
              // The completion listener resolves true whatever the launch task's outcome, so true
              // means the flow was started, not that a review was left.
              manager.launchReviewFlow(getActivity(), info)
                  .addOnCompleteListener(
                      (Task<Void> ignored) -> resolve(call, true));
            });
  }

  /**
   * Both outcomes use this helper, so the web side always gets an object with a boolean requested
   * key.
   */
  private static void resolve(PluginCall call, boolean requested) {
    JSObject result = new JSObject();
    result.put("requested", requested);
    call.resolve(result);
  }
}
