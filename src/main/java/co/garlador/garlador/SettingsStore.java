/*
 * Keeps the opt-in flag in SharedPreferences; it reads as true until false is stored.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;

/** Settings the host app chose, kept across runs. */
class SettingsStore {
  private static final String OPT_IN = "garlador-opt-in";

  private final SharedPreferences prefs;

  SettingsStore(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  void applyOptIn(boolean optIn) {
    // apply writes to disk later, but the new value is read back at once.
    prefs.edit().putBoolean(OPT_IN, optIn).apply();
  }

  boolean isOptedIn() {
    return prefs.getBoolean(OPT_IN, true);
  }
}
