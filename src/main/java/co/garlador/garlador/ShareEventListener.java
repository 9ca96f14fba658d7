/*
 * Turns the component the user picked in the chooser into a share-selected event for the tracker.
 */
package co.garlador.garlador;

import android.content.ComponentName;

import java.util.HashMap;
import java.util.Map;

/** Tracks the share target the user picked. */
class ShareEventListener {
  private final Garlador garlador;

  ShareEventListener(Garlador garlador) {
    this.garlador = garlador;
  }

  void onShareSelected(ComponentName target) {
    Map<String, Object> properties = new HashMap<>();
    // A missing target is sent as null; otherwise the component is flattened into package/class
    // form.
    properties.put("target", target == null ? null : target.flattenToString());
    garlador.tracker.track("share-selected", properties);
  }
}
