package co.garlador.garlador;

import org.json.JSONObject;

/** Hears the service's reply to the session that starts with the SDK. */
interface ServerListener {
  void onSession(ServerClient client, JSONObject reply);
}
