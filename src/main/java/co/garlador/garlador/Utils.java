package co.garlador.garlador;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers shared by the SDK's parts.
 */
final class Utils {
  private static final AtomicInteger threadCount = new AtomicInteger();

  private Utils() {
  }

  /** Bytes of every file below the given file or directory, 0 when it does not exist. */
  static long directorySize(File file) {
    File[] children = file.listFiles();
    if (children == null) {
      return file.length();
    }
    long size = 0;
    for (File child : children) {
      size += directorySize(child);
    }
    return size;
  }

  /** ISO-8601 in UTC, for example "2026-12-16T17:01:38.123Z". */
  static String formatDate(Date date) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(date);
  }

  /** Rounds up to a multiple of 16, which video encoders expect. */
  static int alignDimension(int dimension) {
    return (dimension + 15) & ~15;
  }

  /** True when the file is gone afterwards. */
  static boolean deleteIfExists(File file) {
    return !file.exists() || file.delete();
  }

  static Handler createBackgroundHandler(String name) {
    HandlerThread thread = new HandlerThread(name);
    thread.start();
    return new Handler(thread.getLooper());
  }

  /**
   * Writes the config's fallback image (a resource wins over an asset) into the media directory.
   * Returns null when the config names none or it cannot be written.
   */
  static File writeFallback(Context context, ImmutableShareConfig config) {
    String asset = config.getFallbackImageAsset();
    if (config.getFallbackImage() == 0 && asset == null) {
      return null;
    }
    try {
      if (config.getFallbackImage() != 0) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), config.getFallbackImage());
        if (bitmap == null) {
          return null;
        }
        File file = File.createTempFile("fallback", ".png", MediaFileStore.directory(context));
        try (OutputStream out = new FileOutputStream(file)) {
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
      }
      String extension = getFileExtension(asset);
      File file = File.createTempFile("fallback", extension == null ? null : "." + extension,
          MediaFileStore.directory(context));
      try (InputStream in = context.getAssets().open(asset); OutputStream out = new FileOutputStream(file)) {
        copy(in, out);
      }
      return file;
    } catch (IOException e) {
      DiagnosticsManager.warn("Unable to write fallback image: %s", e.getMessage());
      return null;
    }
  }

  static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
  }

  /** "gif" for "a/b.gif", null when the name has no extension. */
  static String getFileExtension(String name) {
    int dot = name.lastIndexOf('.');
    return dot < 0 || dot < name.lastIndexOf('/') ? null : name.substring(dot + 1);
  }

  static Uri buildBaseUrl(String domain, Resources resources) {
    return Uri.parse("https://" + domain);
  }

  /**
   * Parses "<baseUrl>/<referralId>[?url=<destination>]". The destination is the link itself
   * when it has no url parameter. Any other link gives null.
   */
  static ParsedLink parseLink(Uri baseUrl, Uri url) {
    List<String> base = baseUrl.getPathSegments();
    List<String> path = url.getPathSegments();
    if (!baseUrl.getScheme().equalsIgnoreCase(url.getScheme())
        || !baseUrl.getEncodedAuthority().equalsIgnoreCase(url.getEncodedAuthority())
        || path.size() != base.size() + 1 || !path.subList(0, base.size()).equals(base)) {
      return null;
    }
    String destination = url.getQueryParameter("url");
    return new ParsedLink(path.get(base.size()), destination != null ? destination : url.toString());
  }

  /** A thread name such as "Garlador-ShareCallback-3". */
  static String threadLabel(String name) {
    return "Garlador-" + name + "-" + threadCount.incrementAndGet();
  }
}
