/*
 * Forwards the data URI of every created activity's intent to the deep link handler, marked as not
 * coming from the API; the other callbacks do nothing.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

/** Hands the link each activity was opened with to the deep link handler. */
class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
  private final DeepLinkHandler deepLinkHandler;

  ActivityLifecycleTracker(DeepLinkHandler deepLinkHandler) {
    this.deepLinkHandler = deepLinkHandler;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    Uri data = activity.getIntent().getData();
    // An activity recreated from saved state passes the same link again; the handler's seen set
    // turns the repeat into a no-op.
    if (data != null) {
      deepLinkHandler.handle(data, false);
    }
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }
}
