/*
 * Holds the link, data and referral code of one share; the data map is kept as the reference
 * passed in, so later changes to it show through getData.
 */
package co.garlador.garlador;

import android.net.Uri;

import java.util.Map;

/** One share the user started. */
public class Share {
  private final Uri url;
  private final Map<String, Object> data;
  private final ReferralCode referralCode;

  Share(Uri url, Map<String, Object> data, ReferralCode referralCode) {
    this.url = url;
    this.data = data;
    this.referralCode = referralCode;
  }

  public Uri getUrl() {
    return url;
  }

  public Map<String, Object> getData() {
    return data;
  }

  public ReferralCode getReferralCode() {
    return referralCode;
  }
}
