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
import java.util.regex.Pattern;

/**
 * Starts shares of recordings: encodes the media, puts up the chooser and keeps the shares made.
 */
class SharingManager {
  private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

  private final Context context;
  private final ServerClient client;
  private final RecordingManager recordingManager;
  private final SecureRandom random = new SecureRandom();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final List<Share> shares = new ArrayList<>();
  private final List<Runnable> callbacks = new ArrayList<>();
  private volatile ShareConfig defaultShareConfig = new ShareConfig();
  private volatile ShareEventListener listener;

  SharingManager(Context context, ServerClient client, RecordingManager recordingManager) {
    this.context = context;
    this.client = client;
    this.recordingManager = recordingManager;
  }

  void share(final Activity activity, ShareConfig config, Uri baseUrl, final Intent target, final Bundle options) {
    final ShareConfig cfg = merge(config);
    Recording recording = recordingManager.getRecording(cfg.getRecordingId());
    final Share share = newShare(cfg, recording);
    final String text = text(cfg, baseUrl, share);
    DiagnosticsManager.putAttribute("shareConfig", cfg);
    DiagnosticsManager.putAttribute("referralCode", share.getReferralCode().toString());

    if (recording == null || recording.getNumberOfFrames() == 0) {
      // Nothing to encode: the text and any fallback image
      final File fallback = Utils.writeFallback(context, cfg);
      mainHandler.post(() -> startChooser(activity, cfg, text, fallback, target, options));
      return;
    }

    List<MediaEncoder> encoders = MediaEncoder.getEncoders(context);
    // Runs once every encoder is done: shares the MP4, else the GIF, else the fallback image
    CyclicBarrier barrier = new CyclicBarrier(encoders.size(), () -> mainHandler.post(() -> {
      File media = MediaType.MP4.getMediaFile(context, share.recordingId, share.mediaId);
      if (media.length() == 0) {
        media = MediaType.GIF.getMediaFile(context, share.recordingId, share.mediaId);
      }
      if (media.length() == 0) {
        media = new File(MediaFileStore.directory(context), "fallback");
      }
      startChooser(activity, cfg, text, media.exists() ? media : null, target, options);
    }));
    for (MediaEncoder encoder : encoders) {
      encoder.encodeScheduled(context, recording, cfg, share, client, barrier);
    }
  }

  void shareToMessages(Activity activity, ShareConfig config, Uri baseUrl) {
    ShareConfig cfg = merge(config);
    Share share = newShare(cfg, recordingManager.getRecording(cfg.getRecordingId()));
    String text = text(cfg, baseUrl, share);
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
    intent.putExtra("sms_body", text);
    intent.putExtra(Intent.EXTRA_TEXT, text);
    activity.startActivity(intent);
  }

  void shareToMail(Activity activity, ShareConfig config, Uri baseUrl) {
    ShareConfig cfg = merge(config);
    Share share = newShare(cfg, recordingManager.getRecording(cfg.getRecordingId()));
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    intent.putExtra(Intent.EXTRA_SUBJECT, cfg.getModalTitle());
    intent.putExtra(Intent.EXTRA_TEXT, text(cfg, baseUrl, share));
    activity.startActivity(intent);
  }

  /** The shares that match (null filter = all); the callback gets the same list on its own thread. */
  List<Share> getShares(final Garlador.ShareCallback callback, Garlador.ShareFilter filter) {
    final List<Share> result = new ArrayList<>();
    synchronized (shares) {
      for (Share share : shares) {
        if (filter == null || filter.matches(share)) {
          result.add(share);
        }
      }
    }
    if (callback != null) {
      new Thread(() -> callback.onShares(result), Garlador.ShareCallback.threadName.get()).start();
    }
    return result;
  }

  /** Drops the matching shares (null filter = all) and deletes their media. */
  void deleteShares(Garlador.ShareFilter filter) {
    List<Share> removed = new ArrayList<>();
    synchronized (shares) {
      for (Iterator<Share> it = shares.iterator(); it.hasNext(); ) {
        Share share = it.next();
        if (filter == null || filter.matches(share)) {
          it.remove();
          removed.add(share);
        }
      }
    }
    for (Share share : removed) {
      // Media a remaining share still uses is kept
      if (share.recordingId == null || usesMedia(share)) {
        continue;
      }
      String regex = Pattern.quote(share.recordingId + "-" + share.mediaId) + "\\..*";
      for (File file : MediaFileLookup.listMediaFiles(context, regex)) {
        Utils.deleteIfExists(file);
      }
    }
  }

  private boolean usesMedia(Share removed) {
    synchronized (shares) {
      for (Share share : shares) {
        if (removed.recordingId.equals(share.recordingId) && removed.mediaId.equals(share.mediaId)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Deletes all encoded media. */
  void clearCache() {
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
    ShareEventListener listener = this.listener;
    if (listener != null) {
      listener.onShareSelected(target);
    }
    List<Runnable> pending;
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
    return cfg.getMessage() + " " + baseUrl + "/" + share.getReferralCode();
  }

  private Share newShare(ShareConfig cfg, Recording recording) {
    StringBuilder code = new StringBuilder();
    for (int i = 0; i < 8; i++) {
      code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
    }
    Share share = cfg.createShare(new ReferralCode(code.toString()));
    if (recording != null) {
      share.recordingId = recording.getRecordingId();
      share.mediaId = recording.getMediaId();
    }
    synchronized (shares) {
      shares.add(share);
    }
    return share;
  }

  /** ACTION_SEND with the text and the stream (when any), in a chooser or the given target. */
  private void startChooser(Activity activity, ImmutableShareConfig cfg, String text, File stream, Intent target, Bundle options) {
    Intent intent = target;
    if (intent == null) {
      Intent send = new Intent(Intent.ACTION_SEND);
      send.putExtra(Intent.EXTRA_TEXT, text);
      if (stream == null) {
        send.setType("text/plain");
      } else {
        send.setType(MediaFileStore.mimeType(stream.getName()));
        send.putExtra(Intent.EXTRA_STREAM, MediaFileStore.getUri(context, stream));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      Intent selected = new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED")
          .setPackage(context.getPackageName());
      PendingIntent pending = PendingIntent.getBroadcast(context, 0, selected,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
      intent = Intent.createChooser(send, cfg.getModalTitle(), pending.getIntentSender());
    }
    activity.startActivity(intent, options);
  }
}
