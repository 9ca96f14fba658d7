/*
 * Receives the broadcast the chooser fires after a pick and passes the chosen component on to
 * SharingManager.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Told by the chooser which target the user picked. */
class ShareSelectedReceiver extends BroadcastReceiver {
  private final SharingManager sharingManager;

  ShareSelectedReceiver(SharingManager sharingManager) {
    this.sharingManager = sharingManager;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The chooser fills in this extra; when it is absent the value is null and is passed on as
    // null.
    ComponentName target = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
    sharingManager.onShareSelected(target);
  }
}
