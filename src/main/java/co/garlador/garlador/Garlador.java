/*
 * Garlador is a process-wide singleton facade for the SDK. start() builds it once with
 * double-checked locking, and the constructor wires together the server client, storage, recording
 * and sharing managers, the deep-link handler and the activity lifecycle tracking. Two static
 * fields carry requests made before start(): a deep link, which start() replays, and an identity
 * reset, which the next constructor consumes. Almost every public method wraps a delegate call in
 * a DiagnosticsManager instrument/endAction pair, reports any RuntimeException instead of throwing
 * it, and returns a fallback value such as null, -1, 10 or an empty list.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The Garlador sdk.
 */
public class Garlador {
  /**
   * Volatile is needed because start() reads this outside the synchronized block; it makes a
   * thread that sees a non-null value also see the fully built object.
   */
  private static volatile Garlador instance;

  private final Object lock = new Object();

  final Context appContext;
  /**
   * Either the configured custom URL or one built from the key's domain; deep-link parsing and
   * every share call use it as their base.
   */
  final Uri baseUrl;

  final RecordingManager recordingManager;
  final SharingManager sharingManager;

  private final ServerClient client;
  private final ScreenshotMonitor screenshotMonitor;
  private final ReferralNotifier referralNotifier;

  private final UserIdStore userIdStore;

  final Tracker tracker;
  private final DeepLinkHandler deepLinkHandler;

  /**
   * Overwritten on each successful handleDeepLink call, so it holds the referral code of the most
   * recent parsed link.
   */
  private ReferralCode referralCode;
  /**
   * Holds one link only: if handleDeepLink is called twice before start(), the second link
   * replaces the first.
   */
  private static Uri pendingDeepLink;
  /**
   * Read and cleared only in the constructor, so resetIdentity() has effect only if called before
   * start() first creates the instance.
   */
  private static boolean resetIdentityRequested = false;

  /**
   * Any RuntimeException thrown here, such as a failed cast below, reaches start()'s catch block,
   * leaving instance null and making start() return null.
   */
  Garlador(final Context context, String publicAppKey, GarladorConfig config) {
    AppCredentials appCredentials = AppCredentials.from(publicAppKey);

    this.appContext = context.getApplicationContext();

    BitmapLoader bitmapLoader = BitmapLoader.create(appContext);

    SharedPreferences prefs = bitmapLoader.getPreferences();

    this.userIdStore = bitmapLoader.getUserIdStore();

    final Resources resources = appContext.getResources();

    LocalStorage localStorage = new LocalStorage(context);

    // The reset runs before localStorage is handed to the server client and userIdStore to the
    // ReferralNotifier, so both begin from cleared state.
    if (resetIdentityRequested) {
      DiagnosticsManager.putAttribute("resetId", true);
      localStorage.reset();
      userIdStore.reset();
      resetIdentityRequested = false;
    }

    // A non-null custom base URL wins; otherwise the URL is built from the domain carried in the
    // app credentials plus app resources.
    Uri customBaseUrl = config.getCustomBaseUrl();
    if (customBaseUrl != null) {
      baseUrl = customBaseUrl;
    } else {
      baseUrl = Utils.buildBaseUrl(appCredentials.getDomain(), resources);
    }

    // 0 means the offset is not known
    long timeOffset = prefs.getLong("garlador-local-time-offset", 0);
    Clock.setOffset(timeOffset);

    String packageName = appContext.getPackageName();
    // Stays "NA" only if the package lookup throws NameNotFoundException.
    String versionName = "NA";

    try {
      PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(packageName, 0);
      versionName = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // Ignore
    }

    // Falls back to the default API URL when the config leaves the custom API URL null.
    client =
        bitmapLoader.createServerClient(
            appCredentials,
            localStorage,
            config.getCustomApiUrl() != null ? config.getCustomApiUrl() : "https://api.service.example",
            packageName,
            versionName,
            config.getClientName(),
            config.getClientVersion());
    // The notifier is also registered as a server event listener, so it receives server events as
    // well as link clicks from handleDeepLink.
    this.referralNotifier = new ReferralNotifier(userIdStore, prefs, config.getOptIn());
    client.addServerEventListener(this.referralNotifier);

    // Diagnostics reports are submitted through the same server client.
    DiagnosticsManager.setSubmitter(client);

    this.tracker = bitmapLoader.getTracker();

    bitmapLoader.startServices();

    this.recordingManager = bitmapLoader.getRecordingManager();
    this.sharingManager = bitmapLoader.getSharingManager();

    // The callback gets this instance, and the monitor is also registered for server events; it
    // starts only later, in registerListeners.
    this.screenshotMonitor =
        new ScreenshotMonitor(
            appContext,
            new ScreenshotCallback(this));
    client.addServerEventListener(screenshotMonitor);

    this.deepLinkHandler = bitmapLoader.createDeepLinkHandler(appContext, this.baseUrl);

    // The tracker only sees lifecycle events after registration, which is why the current activity
    // is replayed by hand below.
    ActivityLifecycleTracker activityLifecycleTracker =
        new ActivityLifecycleTracker(deepLinkHandler);
    ((Application)appContext).registerActivityLifecycleCallbacks(activityLifecycleTracker);

    if (context instanceof Activity) {
      Activity activity = (Activity) context;
      // Manually trigger the lifecycle callbacks for the activity that is already running
      activityLifecycleTracker.onActivityCreated(activity, null);
      activityLifecycleTracker.onActivityStarted(activity);
      activityLifecycleTracker.onActivityResumed(activity);
    }

    // Same package lookup as above, but null on failure rather than "NA"; the report is skipped in
    // that case.
    final String hostVersion = getHostVersion(context);
    if (hostVersion != null) {
      HostVersionReporter.report(hostVersion);
    }

    // Broadcasts with this action are delivered to the sharing manager.
    appContext.registerReceiver(
        new ShareSelectedReceiver(sharingManager),
        new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED"));

    // Opt-in is applied last, after every component above exists.
    bitmapLoader.getSettingsStore().applyOptIn(config.getOptIn());
  }

  /**
   * Called once, by the start() call that created the instance, after the class lock is released.
   */
  private void registerListeners() {
    this.screenshotMonitor.start();

    // ServerEventListener:
    client.addServerEventListener(new ServerEventListener(this));

    // ShareEventListener:
    sharingManager.setShareEventListener(new ShareEventListener(this));

    // Delete the screenshot recording
    recordingManager.deleteRecording("co.garlador.garlador.ScreenshotRecordingId");
  }

  /**
   * Returns the host app's versionName, or null after logging a warning if the package is not
   * found.
   */
  private String getHostVersion(Context context) {
    final PackageManager pm = context.getPackageManager();
    try {
      PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
      return pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.w("Garlador", "Could not retrieve host application version: %s", e);
      return null;
    }
  }

  /**
   * Uses a fresh default GarladorConfig.
   */
  public static Garlador start(Context context, String publicAppKey) {
    return start(context, publicAppKey, new GarladorConfig());
  }

  /**
   * Safe to call repeatedly: later calls skip construction but still replay a pending deep link.
   * Returns null if construction failed.
   */
  public static Garlador start(Context context, String publicAppKey, GarladorConfig config) {
    DiagnosticsManager.initialize(context);
    DiagnosticsManager.instrumentMedium("start");
    try {
      // Double-checked: the unlocked check avoids taking the lock once an instance exists, and the
      // locked check stops two racing threads from both constructing one.
      if (instance == null) {
        boolean shouldRegisterListeners = false;
        synchronized (Garlador.class) {
          if (instance == null) {
            // A null config is replaced with defaults so the constructor never sees null.
            if (config == null) {
              config = new GarladorConfig();
            }
            instance = new Garlador(context, publicAppKey, config);
            shouldRegisterListeners = true;
          }
        }
        // Only the thread whose call created the instance sees true here, so listeners are
        // registered exactly once.
        if (shouldRegisterListeners) {
          instance.registerListeners();
        }
      }
      // Replays a link that handleDeepLink saved before start(); it is cleared afterwards so it is
      // not handled twice.
      if (pendingDeepLink != null) {
        DiagnosticsManager.putAttribute("preStartupUrl", true);
        handleDeepLink(pendingDeepLink);
        pendingDeepLink = null;
      }
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
    return instance;
  }

  /**
   * Returns true only when the link parses against baseUrl and is handed on; null links, pre-start
   * links, non-matching links and runtime failures return false.
   */
  public static boolean handleDeepLink(Uri url) {
    DiagnosticsManager.instrumentLow("handle-deep-link");
    try {
      if (url == null) {
        DiagnosticsManager.putAttribute("url", (String) null);
        return false;
      }
      Garlador instance = Garlador.getInstance();
      // Before start() the link is stored in pendingDeepLink and false is returned, even though
      // start() will handle it later.
      if (instance == null) {
        Garlador.pendingDeepLink = url;
        DiagnosticsManager.putAttribute("preStart", true);
        DiagnosticsManager.debug("Saving pre-start() url for later");
        return false;
      }
      DiagnosticsManager.putAttribute("baseUrl", instance.baseUrl);
      // A null result means the link does not match the base URL and is logged and ignored.
      ParsedLink parsed = Utils.parseLink(instance.baseUrl, url);
      DiagnosticsManager.putAttribute("successfulParse", parsed != null);
      if (parsed == null) {
        Log.i("Garlador", String
            .format(Locale.ENGLISH, "Ignoring apparently non-Garlador Uri: %s", url.toString()));
        return false;
      }

      ReferralCode referralCode = instance.userIdStore.getReferralCode(parsed.referralId);
      // The event is built from the parsed URL, while the deep-link handler below receives the
      // original url.
      LinkClickedEvent linkClickedEvent = new LinkClickedEvent(Uri.parse(parsed.url), referralCode);

      instance.referralCode = referralCode;

      instance.deepLinkHandler.handle(url, true);
      instance.referralNotifier.handleLinkClicked(linkClickedEvent);
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
      return false;
    } finally {
      DiagnosticsManager.endAction();
    }
    return true;
  }

  /**
   * Uses a null config, leaving the recording manager to choose its settings.
   */
  public void startRecording(View renderTarget) {
    startRecording(renderTarget, null);
  }

  public void startRecording(View renderTarget, RecordingConfig config) {
    DiagnosticsManager.instrumentMedium("recording-start");
    try {
      recordingManager.start(renderTarget, config);
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
  }

  /**
   * Stops before clearing the cache; on API 25 and below the cache is left alone.
   */
  public void stopRecording() {
    DiagnosticsManager.instrumentMedium("recording-stop");
    try {
      recordingManager.stop();
      // SDK_INT above N_MR1 (25) means API 26 (Android 8.0) or later. Older versions keep the
      // sharing cache.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
        this.sharingManager.clearCache();
      }
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
  }

  public void registerScoreChange() {
    registerScoreChange(1);
  }

  /**
   * Registers a change in score.
   *
   * @param points The change to add to the score
   */
  public void registerScoreChange(int points) {
    DiagnosticsManager.instrumentHighFrequency("register-score-change");
    try {
      DiagnosticsManager.putAttribute("delta", points);
      recordingManager.registerScoreChange(points);
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
  }

  /**
   * An empty debug tag is passed on to getPreviewData.
   */
  public GifImageView renderPreviewOfGif() {
    return renderPreviewOfGif("");
  }

  /**
   * Pauses recording before reading preview data; null means no preview data or a runtime failure.
   */
  public GifImageView renderPreviewOfGif(String debugTag) {
    DiagnosticsManager.instrumentMedium("preview-view");
    try {
      pauseRecording();
      PreviewData previewData = recordingManager.getPreviewData(debugTag);
      if (previewData == null) {
        return null;
      }
      return GifImageView.create(appContext, previewData);
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
    return null;
  }

  /**
   * -1 covers both an unknown recording id and a runtime failure, so callers cannot tell them
   * apart.
   */
  public int getNumberOfFrames(String recordingId) {
    DiagnosticsManager.instrumentMedium("recording-get-number-of-frames");
    try {
      Recording recording = recordingManager.getRecording(recordingId);
      if (recording == null) {
        DiagnosticsManager.putAttribute("recordingId", recordingId);
        return -1;
      }
      DiagnosticsManager.putAttribute("recording", recording);
      return recording.getNumberOfFrames();
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
    return -1;
  }

  /**
   * Same -1 convention as getNumberOfFrames.
   */
  public int getRecordingScore(String recordingId) {
    DiagnosticsManager.instrumentMedium("recording-get-score");
    try {
      Recording recording = recordingManager.getRecording(recordingId);
      if (recording == null) {
        DiagnosticsManager.putAttribute("recordingId", recordingId);
        return -1;
      }
      DiagnosticsManager.putAttribute("recording", recording);
      return recording.getScore();
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
    return -1;
  }

  /**
   * The value 10 is returned only when the recording manager throws; otherwise its own result is
   * passed through.
   */
  public int getFrameRate(String recordingId) {
    DiagnosticsManager.instrumentMedium("get-frame-rate");
    try {
      return this.recordingManager.getFrameRate(recordingId);
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
    return 10;
  }

  /**
   * Null when the manager has no data or throws.
   */
  public PreviewData getPreviewDataForRecording(String recordingId) {
    DiagnosticsManager.instrumentMedium("preview");
    try {
      return recordingManager.getPreviewData(recordingId);
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
    return null;
  }

  /**
   * Not wrapped in diagnostics, so exceptions from the manager reach the caller.
   */
  public void setDefaultRecordingConfig(RecordingConfig config) {
    recordingManager.setDefaultRecordingConfig(config);
  }

  public RecordingConfig getDefaultRecordingConfig() {
    return recordingManager.getDefaultRecordingConfig();
  }

  public void setDefaultShareConfig(ShareConfig config) {
    sharingManager.setDefaultShareConfig(config);
  }

  public ShareConfig getDefaultShareConfig() {
    return sharingManager.getDefaultShareConfig();
  }

  /**
   * Passed straight to the recording manager; not instrumented.
   */
  public void setKeepCompletedRecordings(boolean keepCompletedRecordings) {
    this.recordingManager.setKeepCompletedRecordings(keepCompletedRecordings);
  }

  /**
   * Captures a single frame of the view.
   */
  public void captureFrame(View view) {
    // Defaults to a null config and no forced capture.
    captureFrame(view, null, false);
  }

  public void captureFrame(View view, RecordingConfig config) {
    captureFrame(view, config, false);
  }

  /**
   * Uses high-frequency instrumentation because it may be called for every frame.
   */
  public void captureFrame(View view, RecordingConfig config, boolean forceCapture) {
    DiagnosticsManager.instrumentHighFrequency("capture-frame");
    try {
      recordingManager.captureFrame(view, config, forceCapture);
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
  }

  /**
   * Like stopRecording, it also clears the sharing cache on API 26 and later.
   */
  public void pauseRecording() {
    DiagnosticsManager.instrumentMedium("recording-pause");
    try {
      recordingManager.pause();
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
        this.sharingManager.clearCache();
      }
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
  }

  public void deleteRecording(String recordingId) {
    DiagnosticsManager.instrumentMedium("recording-delete");
    try {
      recordingManager.deleteRecording(recordingId);
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
  }

  /**
   * Changes the gif color table.
   *
   * @param table The color table
   */
  public void setGifColorTable(GifColorTable table) {
    // A static setting, so it applies to all GIF work in the process, not just this instance.
    GifSettings.colorTable = table;
  }

  public void share(Activity activity) {
    shareWithBundle(activity, null, null);
  }

  public void share(Activity activity, ShareConfig shareConfig) {
    shareWithBundle(activity, shareConfig, null);
  }

  /**
   * Pauses recording before sharing; the bundle is passed through to the sharing manager with a
   * null fourth argument.
   */
  void shareWithBundle(Activity activity, ShareConfig shareConfig, Bundle bundle) {
    DiagnosticsManager.instrumentMedium("share");
    try {
      recordingManager.pause();
      sharingManager.share(activity, shareConfig, baseUrl, null, bundle);
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
  }

  public void shareScreenshot(Activity activity, View view) {
    shareScreenshot(activity, view, null, null);
  }

  public void shareScreenshot(
      Activity activity, View view, RecordingConfig config, ShareConfig shareConfig) {
    DiagnosticsManager.instrumentLow("share-screenshot");
    try {
      // nanoTime is monotonic and only useful relative to other nanoTime values, not as a
      // wall-clock time.
      long requestTimestamp = System.nanoTime();
      recordingManager.captureScreenshot(
          new ScreenshotTask(this, requestTimestamp, config, view, shareConfig, activity));
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
  }

  public void shareToMessages(Activity activity) {
    shareToMessages(activity, null);
  }

  public void shareToMail(Activity activity) {
    shareToMail(activity, null);
  }

  /**
   * Pauses recording first, then shares using baseUrl, like shareWithBundle.
   */
  public void shareToMessages(Activity activity, ShareConfig shareConfig) {
    DiagnosticsManager.instrumentMedium("share");
    try {
      recordingManager.pause();
      sharingManager.shareToMessages(activity, shareConfig, baseUrl);
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
  }

  /**
   * Same pause-then-share order as shareToMessages.
   */
  public void shareToMail(Activity activity, ShareConfig shareConfig) {
    DiagnosticsManager.instrumentMedium("share");
    try {
      recordingManager.pause();
      sharingManager.shareToMail(activity, shareConfig, baseUrl);
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
  }

  public List<Share> getShares(ShareCallback callback) {
    return getShares(callback, null);
  }

  /**
   * Returns an empty list if the sharing manager throws.
   */
  public List<Share> getShares(ShareCallback callback, ShareFilter shareFilter) {
    DiagnosticsManager.instrumentMedium("shares-get");
    try {
      if (callback != null) {
        // The ThreadLocal is set on the calling thread, so only code running on that same thread
        // reads this label.
        ShareCallback.threadName.set(Utils.threadLabel("ShareCallback"));
      }
      return sharingManager.getShares(callback, shareFilter);
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
    return Collections.emptyList();
  }

  public void deleteShares(ShareFilter shareFilter) {
    DiagnosticsManager.instrumentMedium("shares-delete");
    try {
      sharingManager.deleteShares(shareFilter);
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
  }

  /**
   * Only sets a flag; the reset happens in the next constructor run.
   */
  public static void resetIdentity() {
    resetIdentityRequested = true;
  }

  Context getContext() {
    return appContext;
  }

  public void setCaptureMethod(CaptureMethod method) {
    // Passes a scale factor of 0.0.
    setCaptureMethod(method, 0.0);
  }

  public void setCaptureMethod(CaptureMethod method, double scaleFactor) {
    DiagnosticsManager.instrumentMedium("set-capture-method");
    try {
      // A null method throws here; the exception is reported, and the capture method is not
      // changed.
      DiagnosticsManager.putAttribute("method", method.name());
      DiagnosticsManager.putAttribute("scaleFactor", scaleFactor);
      // Static on RecordingManager, so the choice is process-wide.
      RecordingManager.setCaptureMethod(method, scaleFactor);
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
  }

  /**
   * @return The current Garlador instance, or null if start() has not created one yet.
   */
  public static Garlador getInstance() {
    return instance;
  }

  public void setOnUserIdReceivedListener(
      OnUserIdReceivedListener onUserIdReceivedListener) {
    DiagnosticsManager.instrumentMedium("get-user-id");
    try {
      this.referralNotifier.setOnUserIdReceivedListener(onUserIdReceivedListener);
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      DiagnosticsManager.endAction();
    }
  }

  /** Enables or disables debugging. */
  public static void setDebug(boolean shouldDebug) {
    // Static, so it can be called before start().
    DiagnosticsManager.setDebugEnabled(shouldDebug);
  }

  public static void submitDebugData(String description) {
    DiagnosticsManager.submitDebugData(description);
  }

  /**
   * Both render-thread hooks delegate to JNI.getImplementation(); neither needs an instance.
   */
  public static void initRenderThread() {
    JNI.getImplementation().initThread();
  }

  public static void notifyRenderComplete() {
    JNI.getImplementation().notifyComplete();
  }

  /** Receives the shares made; runs on a thread named by threadName's value. */
  public interface ShareCallback {
    /**
     * Interface fields are implicitly public static final, so a single ThreadLocal is shared by
     * all ShareCallback implementations.
     */
    ThreadLocal<String> threadName = new ThreadLocal<>();

    void onShares(List<Share> shares);
  }

  public interface ShareFilter {
    boolean matches(Share share);
  }

  /**
   * VIEW is the only capture method.
   */
  public enum CaptureMethod {
    VIEW
  }

  public interface OnUserIdReceivedListener {
    void onUserIdReceived(String userId);
  }
}
