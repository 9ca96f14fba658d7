package co.garlador.garlador;

import android.net.Uri;

/** A referral link the app was opened with. */
class LinkClickedEvent {
  final Uri url;
  final ReferralCode referralCode;

  LinkClickedEvent(Uri url, ReferralCode referralCode) {
    this.url = url;
    this.referralCode = referralCode;
  }
}
