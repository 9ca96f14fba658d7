/*
 * Stores the service's user id in SharedPreferences; getUserId returns null before any set and
 * after reset.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;

/** The user id the service gave. */
class UserIdStore {
  private static final String KEY = "garlador-user-id";

  private final SharedPreferences prefs;

  UserIdStore(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  String getUserId() {
    return prefs.getString(KEY, null);
  }

  void setUserId(String userId) {
    prefs.edit().putString(KEY, userId).apply();
  }

  void reset() {
    prefs.edit().remove(KEY).apply();
  }

  ReferralCode getReferralCode(String referralId) {
    // Only wraps the given id; no preference is read.
    return new ReferralCode(referralId);
  }
}
