package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The install id the client identifies itself with. */
class LocalStorage {
  private static final String KEY = "garlador-install-id";

  private final SharedPreferences prefs;

  LocalStorage(Context context) {
    prefs = PreferenceStore.getInstance(context).getPreferences();
  }

  /** Made on first use and kept. */
  synchronized String getInstallId() {
    String id = prefs.getString(KEY, null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      prefs.edit().putString(KEY, id).apply();
    }
    return id;
  }

  /** Replaces the install id with a new one. */
  synchronized void reset() {
    prefs.edit().putString(KEY, UUID.randomUUID().toString()).apply();
  }
}
