package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/** Handles each link once; a link that opened an activity goes to Garlador.handleDeepLink. */
class DeepLinkHandler {
  private final Uri baseUrl;
  private final Set<String> seen = new HashSet<>();

  DeepLinkHandler(Context context, Uri baseUrl) {
    this.baseUrl = baseUrl;
  }

  /** fromApi: the app called Garlador.handleDeepLink itself, which needs no second call. */
  void handle(Uri url, boolean fromApi) {
    synchronized (seen) {
      if (!seen.add(url.toString())) {
        return;
      }
    }
    if (!fromApi && Utils.parseLink(baseUrl, url) != null) {
      Garlador.handleDeepLink(url);
    }
  }
}
