package co.garlador.garlador;

import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the user id the session gave and reports link clicks to the service. Clicks that come
 * before the session are held until it is there.
 */
class ReferralNotifier implements ServerListener {
  private final UserIdStore userIdStore;
  private final boolean optIn;
  private final List<LinkClickedEvent> pendingClicks = new ArrayList<>();
  private ServerClient client;
  private Garlador.OnUserIdReceivedListener listener;

  ReferralNotifier(UserIdStore userIdStore, SharedPreferences prefs, boolean optIn) {
    this.userIdStore = userIdStore;
    this.optIn = optIn;
  }

  @Override
  public synchronized void onSession(ServerClient client, JSONObject reply) {
    this.client = client;
    String userId = reply.optString("userId", null);
    if (userId != null) {
      userIdStore.setUserId(userId);
      if (listener != null) {
        listener.onUserIdReceived(userId);
      }
    }
    for (LinkClickedEvent event : pendingClicks) {
      client.linkClicked(event.referralCode, event.url);
    }
    pendingClicks.clear();
  }

  /** The listener is told at once when the user id is already known. */
  synchronized void setOnUserIdReceivedListener(Garlador.OnUserIdReceivedListener listener) {
    this.listener = listener;
    String userId = userIdStore.getUserId();
    if (listener != null && userId != null) {
      listener.onUserIdReceived(userId);
    }
  }

  synchronized void handleLinkClicked(LinkClickedEvent event) {
    if (!optIn) {
      return;
    }
    if (client == null) {
      pendingClicks.add(event);
    } else {
      client.linkClicked(event.referralCode, event.url);
    }
  }
}
