/*
 * Sends the SDK's JSON and media to the service by HTTP POST, each request run in turn on one
 * background handler thread, so requests go out in the order they were posted. startSession posts
 * the opening request, hands its reply to every registered ServerListener and keeps it so
 * listeners added later get it too; the other senders only post and ignore the reply. Each request
 * body starts from the install id and is turned into JSON by toJson, which recurses through maps,
 * collections and the SDK's event and debug types.
 */
package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to the service: JSON over HTTP, every request on the client's own background thread.
 * A failed request is only logged; reporting it would submit again and loop.
 */
class ServerClient implements DebugDataSink {
  private static final String SDK_VERSION = "5.0.4";
  private static final int TIMEOUT_MS = 10000;

  /**
   * One thread serves every request, so a request waiting on its timeouts delays all those queued
   * behind it.
   */
  private final Handler handler = Utils.createBackgroundHandler("Garlador-Server");
  private final AppCredentials credentials;
  private final LocalStorage localStorage;
  private final String apiUrl;
  private final String packageName;
  private final String version;
  private final String clientName;
  private final String clientVersion;

  // Touched on the handler thread only.
  private final List<ServerListener> listeners = new ArrayList<>();
  /**
   * Stays null until a session reply parses; when that request fails it stays null and no listener
   * is ever called.
   */
  private JSONObject session;

  ServerClient(AppCredentials credentials, LocalStorage localStorage, String apiUrl,
      String packageName, String version, String clientName, String clientVersion) {
    this.credentials = credentials;
    this.localStorage = localStorage;
    this.apiUrl = apiUrl;
    this.packageName = packageName;
    this.version = version;
    this.clientName = clientName;
    this.clientVersion = clientVersion;
  }

  /** The listener hears the session reply; at once when it is already known. */
  void addServerEventListener(final ServerListener listener) {
    // Registration is posted rather than done here, so it cannot race with startSession's loop: a
    // listener added before the reply is in the list when the loop runs, and one added after gets
    // the stored reply.
    handler.post(() -> {
      listeners.add(listener);
      if (session != null) {
        listener.onSession(this, session);
      }
    });
  }

  void startSession() {
    handler.post(() -> {
      // The body is built on the handler thread, so the install id is read when the request runs,
      // not when startSession is called.
      Map<String, Object> body = request();
      body.put("appKey", credentials.getAppId());
      body.put("domain", credentials.getDomain());
      body.put("package", packageName);
      body.put("version", version);
      body.put("clientName", clientName);
      body.put("clientVersion", clientVersion);
      body.put("sdkVersion", SDK_VERSION);
      JSONObject reply = post("/session", body);
      if (reply == null) {
        return;
      }
      session = reply;
      for (ServerListener listener : listeners) {
        listener.onSession(this, reply);
      }
    });
  }

  void linkClicked(ReferralCode referralCode, Uri url) {
    // Unlike startSession, the body and both toString calls run on the caller's thread; only the
    // network call is posted.
    Map<String, Object> body = request();
    body.put("referralCode", referralCode.toString());
    body.put("url", url.toString());
    handler.post(() -> post("/clicks", body));
  }

  /** Posts the file's bytes under the share's referral code. */
  void upload(Context context, MediaType type, File file, Share share) {
    byte[] bytes;
    // The whole file is read into memory on the caller's thread before anything is posted; a read
    // failure is logged and nothing is sent.
    try (InputStream in = new FileInputStream(file)) {
      bytes = readAll(in);
    } catch (IOException e) {
      DiagnosticsManager.warn("Unable to read media %s: %s", file, e);
      return;
    }
    // Uri.encode escapes the referral code and install id for the query string; the extension is
    // added unescaped.
    String path = "/media?referralCode=" + Uri.encode(share.getReferralCode().toString())
        + "&type=" + type.getExtension() + "&installId=" + Uri.encode(localStorage.getInstallId());
    handler.post(() -> post(path, type.getMimeType(), bytes));
  }

  @Override
  public void submit(Map<String, Object> data) {
    // The data is added after installId, so a data key named installId replaces it.
    Map<String, Object> body = request();
    body.putAll(data);
    handler.post(() -> post("/debug", body));
  }

  void sendEvents(List<Map<String, Object>> events, Map<String, Object> debugData) {
    Map<String, Object> body = request();
    body.put("events", events);
    body.put("debugData", debugData);
    handler.post(() -> post("/events", body));
  }

  /** A request body holding the install id. */
  private Map<String, Object> request() {
    // A fresh map per request, since each caller adds its own fields and the map is then handed to
    // the handler thread.
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("installId", localStorage.getInstallId());
    return body;
  }

  private JSONObject post(String path, Map<String, Object> body) {
    byte[] json = toJson(body).toString().getBytes(StandardCharsets.UTF_8);
    return post(path, "application/json", json);
  }

  /** Returns the parsed reply, or null when the request failed. */
  private JSONObject post(String path, String contentType, byte[] body) {
    HttpURLConnection connection = null;
    try {
      // apiUrl and path are joined by plain concatenation, with no slash added between them.
      connection = (HttpURLConnection) new URL(apiUrl + path).openConnection();
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", contentType);
      // Fixed-length mode sends the Content-Length up front and streams the body rather than
      // buffering it in the connection.
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
      // getInputStream throws IOException on an HTTP error status, so an error reply gives null
      // just like a network failure; a body that is not a JSON object throws JSONException and
      // also gives null.
      try (InputStream in = connection.getInputStream()) {
        return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
      }
    } catch (IOException | JSONException e) {
      DiagnosticsManager.warn("Request %s failed: %s", path, e);
      return null;
    } finally {
      // Null only when the URL was malformed or openConnection failed.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Utils.copy(in, out);
    return out.toByteArray();
  }

  /** Maps, collections, events and debug values as JSON; anything else as JSONObject.wrap gives it. */
  static Object toJson(Object value) {
    // Keys become strings through String.valueOf, so a null key is written as "null"; each value
    // is converted recursively through put.
    if (value instanceof Map) {
      JSONObject json = new JSONObject();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        put(json, String.valueOf(e.getKey()), e.getValue());
      }
      return json;
    }
    if (value instanceof Collection) {
      JSONArray json = new JSONArray();
      // Elements are converted recursively, so maps and lists nested inside a list also become
      // JSON.
      for (Object item : (Collection<?>) value) {
        json.put(toJson(item));
      }
      return json;
    }
    // Events and debug values write their own name/value pairs, and each pair goes through put,
    // and so through toJson, into a new object.
    if (value instanceof InstrumentationEvent) {
      JSONObject json = new JSONObject();
      ((InstrumentationEvent) value).writeTo((name, v) -> put(json, name, v));
      return json;
    }
    if (value instanceof DebugValue) {
      JSONObject json = new JSONObject();
      ((DebugValue) value).writeTo((name, v) -> put(json, name, v), "");
      return json;
    }
    // JSONObject.wrap turns null into JSONObject.NULL, so a null map value stays in the JSON as
    // null.
    return JSONObject.wrap(value);
  }

  private static void put(JSONObject json, String name, Object value) {
    try {
      json.put(name, toJson(value));
    } catch (JSONException e) {
      // A non-finite number; the field is left out.
      DiagnosticsManager.warn("Dropping %s: %s", name, e.getMessage());
    }
  }
}
