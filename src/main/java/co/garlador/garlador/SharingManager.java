/*
 * Creates shares: each call merges the caller's config over the default, makes a Share with a
 * fresh random referral code and builds the message text. share then either opens the chooser at
 * once or lets every MediaEncoder encode the recording, opening the chooser with the best media
 * file once they finish. The chooser reports the pick by broadcast, which reaches onShareSelected,
 * where the share listener and the pending one-shot callbacks run. The shares made are kept in a
 * list guarded by its own lock.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts shares of recordings: encodes the media, puts up the chooser and keeps the shares made.
 */
class SharingManager {
  /**
   * 62 characters; newShare draws 8 of them, which gives 62^8, about 2.2 × 10^14, possible codes.
   */
  private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

  private final Context context;
  private final ServerClient client;
  private final RecordingManager recordingManager;
  private final SecureRandom random = new SecureRandom();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Guarded by synchronizing on the list itself, as newShare, getShares and deleteShares can be
   * called from different threads.
   */
  private final List<Share> shares = new ArrayList<>();
  /**
   * Guarded by its own lock and emptied each time a share target is picked.
   */
  private final List<Runnable> callbacks = new ArrayList<>();
  /**
   * Volatile so a default set on one thread is seen by shares started on another; it is never
   * null, since setDefaultShareConfig replaces null with an empty config.
   */
  private volatile ShareConfig defaultShareConfig = new ShareConfig();
  private volatile ShareEventListener listener;

  SharingManager(Context context, ServerClient client, RecordingManager recordingManager) {
    this.context = context;
    this.client = client;
    this.recordingManager = recordingManager;
  }

  void share(final Activity activity, ShareConfig config, Uri baseUrl, final Intent target, final Bundle options) {
    // The share and its code are recorded before any encoding, so the share appears in getShares
    // even if the chooser never opens.
    final ShareConfig cfg = merge(config);
    Recording recording = recordingManager.getRecording(cfg.getRecordingId());
    final Share share = newShare(cfg);
    final String text = text(cfg, baseUrl, share);
    DiagnosticsManager.putAttribute("shareConfig", cfg);
    DiagnosticsManager.putAttribute("referralCode", share.getReferralCode().toString());

    // writeFallback returns null when the config names no image, and startChooser then shares the
    // text alone.
    if (recording == null || recording.getNumberOfFrames() == 0) {
      // Nothing to encode: the text and any fallback image
      final File fallback = Utils.writeFallback(context, cfg);
      mainHandler.post(() -> startChooser(activity, cfg, text, fallback, options));
      return;
    }

    final String recordingId = recording.getRecordingId();
    final String mediaId = recording.getMediaId();
    // Both the barrier action and the last encoder's follow-up task post chooser, so this flag
    // lets only the first of them open it.
    final AtomicBoolean started = new AtomicBoolean();
    // Shares the MP4, else the GIF, else the fallback image, once
    final Runnable chooser = () -> {
      if (!started.compareAndSet(false, true)) {
        return;
      }
      File media = MediaType.MP4.getMediaFile(context, recordingId, mediaId);
      // length() is also 0 for a missing file, so an absent MP4 falls through to the GIF and then
      // to the fallback file.
      if (media.length() == 0) {
        media = MediaType.GIF.getMediaFile(context, recordingId, mediaId);
      }
      if (media.length() == 0) {
        media = new File(MediaFileStore.directory(context), "fallback");
      }
      // When none of the files exists, the chooser gets null and shares the text alone.
      startChooser(activity, cfg, text, media.exists() ? media : null, options);
    };
    final List<MediaEncoder> encoders = MediaEncoder.getEncoders(context);
    // The barrier needs one arrival per encoder; its action runs on the thread that arrives last
    // and only posts to the main thread.
    CyclicBarrier barrier = new CyclicBarrier(encoders.size(), () -> mainHandler.post(chooser));
    // A broken barrier never runs its action: the chooser then follows the last encode task
    final AtomicInteger encoding = new AtomicInteger(encoders.size());
    for (MediaEncoder encoder : encoders) {
      encoder.encodeScheduled(context, recording, cfg, share, client, barrier);
      // Each follow-up counts down from the number of encoders; with 2 encoders, the second one to
      // run takes the count from 1 to 0 and posts chooser.
      encoder.post(() -> {
        if (encoding.decrementAndGet() == 0) {
          mainHandler.post(chooser);
        }
      });
    }
  }

  void shareToMessages(Activity activity, ShareConfig config, Uri baseUrl) {
    ShareConfig cfg = merge(config);
    Share share = newShare(cfg);
    String text = text(cfg, baseUrl, share);
    // Opens a messaging app directly, with no chooser and no media; the text goes under both the
    // sms_body and EXTRA_TEXT keys.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
    intent.putExtra("sms_body", text);
    intent.putExtra(Intent.EXTRA_TEXT, text);
    activity.startActivity(intent);
  }

  void shareToMail(Activity activity, ShareConfig config, Uri baseUrl) {
    ShareConfig cfg = merge(config);
    Share share = newShare(cfg);
    // The modal title becomes the mail subject, and no attachment is added.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    intent.putExtra(Intent.EXTRA_SUBJECT, cfg.getModalTitle());
    intent.putExtra(Intent.EXTRA_TEXT, text(cfg, baseUrl, share));
    activity.startActivity(intent);
  }

  /** The shares that match (null filter = all); the callback gets the same list on its own thread. */
  List<Share> getShares(final Garlador.ShareCallback callback, Garlador.ShareFilter filter) {
    // The copy is built under the lock, so later shares do not change it; the callback and the
    // caller get the same list object.
    final List<Share> result = new ArrayList<>();
    synchronized (shares) {
      for (Share share : shares) {
        if (filter == null || filter.matches(share)) {
          result.add(share);
        }
      }
    }
    if (callback != null) {
      // The callback runs on a new thread, so it may run before or after this method returns.
      new Thread(() -> callback.onShares(result), Garlador.ShareCallback.threadName.get()).start();
    }
    return result;
  }

  /** Drops the matching shares (null filter = all). */
  void deleteShares(Garlador.ShareFilter filter) {
    synchronized (shares) {
      // Removing through the iterator avoids a ConcurrentModificationException while walking the
      // list.
      for (Iterator<Share> it = shares.iterator(); it.hasNext(); ) {
        Share share = it.next();
        if (filter == null || filter.matches(share)) {
          it.remove();
        }
      }
    }
  }

  /** Deletes all encoded media. */
  void clearCache() {
    // Only the files MediaFileLookup lists are removed; the shares list is left as it is.
    for (File file : MediaFileLookup.listMediaFiles(context)) {
      Utils.deleteIfExists(file);
    }
  }

  /** Null resets it: callers such as ScreenshotTask read the default's fields. */
  void setDefaultShareConfig(ShareConfig config) {
    defaultShareConfig = config == null ? new ShareConfig() : config;
  }

  ShareConfig getDefaultShareConfig() {
    return defaultShareConfig;
  }

  void setShareEventListener(ShareEventListener listener) {
    this.listener = listener;
  }

  /** Runs once, when the user next picks a share target. */
  void addCallback(ShareScreenshotCallback callback) {
    synchronized (callbacks) {
      callbacks.add(callback);
    }
  }

  void onShareSelected(ComponentName target) {
    // Read once into a local, so a concurrent setShareEventListener cannot change it between the
    // null check and the call.
    ShareEventListener listener = this.listener;
    if (listener != null) {
      listener.onShareSelected(target);
    }
    List<Runnable> pending;
    // Callbacks are copied and cleared under the lock but run outside it, so each runs once, and
    // one added while they run waits for the next pick.
    synchronized (callbacks) {
      pending = new ArrayList<>(callbacks);
      callbacks.clear();
    }
    for (Runnable callback : pending) {
      callback.run();
    }
  }

  private ShareConfig merge(ShareConfig config) {
    return (config == null ? new ShareConfig() : config).mergedOver(defaultShareConfig);
  }

  /** The message and the share's link, baseUrl/code. */
  private static String text(ImmutableShareConfig cfg, Uri baseUrl, Share share) {
    // For message "Look", baseUrl B and code Ab3dE9xZ, this gives "Look B/Ab3dE9xZ".
    return cfg.getMessage() + " " + baseUrl + "/" + share.getReferralCode();
  }

  private Share newShare(ShareConfig cfg) {
    StringBuilder code = new StringBuilder();
    for (int i = 0; i < 8; i++) {
      code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
    }
    Share share = cfg.createShare(new ReferralCode(code.toString()));
    synchronized (shares) {
      shares.add(share);
    }
    return share;
  }

  /** ACTION_SEND with the text and the stream (when any), in a chooser. */
  private void startChooser(Activity activity, ImmutableShareConfig cfg, String text, File stream, Bundle options) {
    Intent send = new Intent(Intent.ACTION_SEND);
    send.putExtra(Intent.EXTRA_TEXT, text);
    if (stream == null) {
      send.setType("text/plain");
    } else {
      // The type comes from the file, and the read-grant flag lets the receiving app open the
      // content Uri.
      send.setType(MediaFileStore.mimeType(stream));
      send.putExtra(Intent.EXTRA_STREAM, MediaFileStore.getUri(context, stream));
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    // setPackage keeps the broadcast within this app.
    Intent selected = new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED")
        .setPackage(context.getPackageName());
    // FLAG_MUTABLE lets the system add the chosen component as EXTRA_CHOSEN_COMPONENT; with
    // request code 0 and FLAG_UPDATE_CURRENT, every share reuses and updates one PendingIntent.
    PendingIntent pending = PendingIntent.getBroadcast(context, 0, selected,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    // After a pick, the chooser sends the broadcast above with the chosen component added.
    activity.startActivity(Intent.createChooser(send, cfg.getModalTitle(), pending.getIntentSender()), options);
  }
}
