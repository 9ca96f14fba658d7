/*
 * Holds one SharedPreferences file for the process, built from the application context on the
 * first getInstance(Context) call and shared by every later caller.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's own SharedPreferences. */
class PreferenceStore {
  private static volatile PreferenceStore instance;

  private final SharedPreferences preferences;

  private PreferenceStore(Context context) {
    preferences = context.getSharedPreferences("garlador-prefs", Context.MODE_PRIVATE);
  }

  static synchronized PreferenceStore getInstance(Context context) {
    if (instance == null) {
      // Taking the application context means an Activity passed in isn't kept alive by the
      // singleton.
      instance = new PreferenceStore(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Gives null until getInstance(Context) has run once.
   */
  static PreferenceStore getInstance() {
    return instance;
  }

  SharedPreferences getPreferences() {
    return preferences;
  }
}
