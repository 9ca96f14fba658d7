/*
 * Collects events in a locked queue and sends them from one background thread, both right after
 * each track call and every 30 seconds once start is called. flush empties the queue first and
 * only then checks opt-in, so events tracked while opted out are dropped rather than held.
 */
package co.garlador.garlador;

import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Queues events and sends them, with the diagnostics gathered so far, to the service. */
class Tracker {
  private static final long FLUSH_INTERVAL_MS = 30000;

  private final ServerClient client;
  private final SettingsStore settingsStore;
  private final Handler handler = Utils.createBackgroundHandler("Garlador-Tracker");
  private final List<Map<String, Object>> queue = new ArrayList<>();

  private final Runnable periodicFlush = new Runnable() {
    @Override
    public void run() {
      flush();
      // Rescheduled after each run, so flushes keep coming at 30 s intervals from start on.
      handler.postDelayed(this, FLUSH_INTERVAL_MS);
    }
  };

  Tracker(ServerClient client, SettingsStore settingsStore) {
    this.client = client;
    this.settingsStore = settingsStore;
  }

  void track(String name, Map<String, Object> properties) {
    Map<String, Object> event = new LinkedHashMap<>();
    event.put("name", name);
    event.put("time", Clock.currentTimeMillis());
    event.put("properties", properties);
    synchronized (queue) {
      queue.add(event);
    }
    handler.post(this::flush);
  }

  void start() {
    handler.postDelayed(periodicFlush, FLUSH_INTERVAL_MS);
  }

  /** Sends what is queued when opted in; otherwise drops it. */
  void flush() {
    List<Map<String, Object>> events;
    synchronized (queue) {
      events = new ArrayList<>(queue);
      queue.clear();
    }
    if (!settingsStore.isOptedIn()) {
      return;
    }
    Map<String, Object> debugData = DiagnosticsManager.getDebugData();
    // Diagnostics alone are enough to send, so a periodic flush with no events still posts them.
    if (!events.isEmpty() || debugData != null) {
      client.sendEvents(events, debugData);
    }
  }
}
