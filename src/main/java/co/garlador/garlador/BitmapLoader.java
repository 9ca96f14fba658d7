/*
 * Keeps one lazily built instance of each SDK part behind synchronized getters, all sharing the
 * application context and preferences. create replaces the static instance that getInstance
 * returns, which is null before the first create. The server client is set only by
 * createServerClient, and getTracker, getSharingManager and startServices hand it on, so it must
 * be created before those run.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/** Holds the SDK's parts, each made on first use. */
class BitmapLoader {
  private static volatile BitmapLoader instance;

  final Context context;

  private ServerClient client;
  private UserIdStore userIdStore;
  private Tracker tracker;
  private RecordingManager recordingManager;
  private SharingManager sharingManager;
  private SettingsStore settingsStore;
  private FrameDecoder frameDecoder;

  private BitmapLoader(Context context) {
    this.context = context.getApplicationContext();
  }

  static BitmapLoader create(Context context) {
    // Each call starts over with a fresh holder; parts built by the previous one are not carried
    // across.
    instance = new BitmapLoader(context);
    return instance;
  }

  static BitmapLoader getInstance() {
    return instance;
  }

  SharedPreferences getPreferences() {
    return PreferenceStore.getInstance(context).getPreferences();
  }

  synchronized UserIdStore getUserIdStore() {
    if (userIdStore == null) {
      userIdStore = new UserIdStore(getPreferences());
    }
    return userIdStore;
  }

  synchronized ServerClient createServerClient(AppCredentials credentials, LocalStorage localStorage,
      String apiUrl, String packageName, String version, String clientName, String clientVersion) {
    // Replaces any earlier client; a Tracker or SharingManager already built keeps the client it
    // was given.
    client = new ServerClient(credentials, localStorage, apiUrl, packageName, version, clientName,
        clientVersion);
    return client;
  }

  synchronized Tracker getTracker() {
    if (tracker == null) {
      tracker = new Tracker(client, getSettingsStore());
    }
    return tracker;
  }

  /** Reports uncaught exceptions, then starts the session and the tracker. */
  void startServices() {
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    // Chains onto the handler installed before, which runs even if reporting throws, so the app's
    // own crash handling still happens.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
      try {
        DiagnosticsManager.reportUncaught(e, thread);
      } finally {
        if (previous != null) {
          previous.uncaughtException(thread, e);
        }
      }
    });
    client.startSession();
    getTracker().start();
  }

  synchronized RecordingManager getRecordingManager() {
    if (recordingManager == null) {
      recordingManager = new RecordingManager(context);
    }
    return recordingManager;
  }

  synchronized SharingManager getSharingManager() {
    if (sharingManager == null) {
      sharingManager = new SharingManager(context, client, getRecordingManager());
    }
    return sharingManager;
  }

  /**
   * Uses the context passed in, not the stored application context.
   */
  DeepLinkHandler createDeepLinkHandler(Context context, Uri baseUrl) {
    return new DeepLinkHandler(context, baseUrl);
  }

  synchronized SettingsStore getSettingsStore() {
    if (settingsStore == null) {
      settingsStore = new SettingsStore(getPreferences());
    }
    return settingsStore;
  }

  synchronized FrameDecoder getFrameDecoder() {
    if (frameDecoder == null) {
      frameDecoder = new FrameDecoder();
    }
    return frameDecoder;
  }
}
