/*
 * Copies the three instrumentation rates from the session reply into DiagnosticsManager and, when
 * the reply has serverTime, sets the clock offset and keeps it in preferences.
 */
package co.garlador.garlador;

import org.json.JSONObject;

/** Applies the session reply's instrumentation rates and clock offset. */
class ServerEventListener implements ServerListener {
  private final Garlador garlador;

  ServerEventListener(Garlador garlador) {
    this.garlador = garlador;
  }

  @Override
  public void onSession(ServerClient client, JSONObject reply) {
    // optInt gives 0 for a missing key, so a reply without a rate sets it to 0.
    DiagnosticsManager.setInstrumentationRate(reply.optInt("instrumentationRate"));
    DiagnosticsManager.setHighFreqRate(reply.optInt("hfInstrumentationRate"));
    DiagnosticsManager.setLowFreqRate(reply.optInt("lfInstrumentationRate"));
    if (reply.has("serverTime")) {
      long offset = reply.optLong("serverTime") - System.currentTimeMillis();
      Clock.setOffset(offset);
      PreferenceStore.getInstance(garlador.appContext).getPreferences().edit()
          .putLong("garlador-local-time-offset", offset).apply();
    }
  }
}
