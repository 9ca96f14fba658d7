package co.garlador.garlador;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Watches the media store for new images named like a screenshot. The session reply can switch
 * it off.
 */
class ScreenshotMonitor extends ContentObserver implements ServerListener {
  private final Context context;
  private final ScreenshotCallback callback;
  private Uri lastImage;

  ScreenshotMonitor(Context context, ScreenshotCallback callback) {
    // No handler: changes arrive on the thread that reports them.
    super(null);
    this.context = context;
    this.callback = callback;
  }

  void start() {
    context.getContentResolver().registerContentObserver(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this);
  }

  @Override
  public void onSession(ServerClient client, JSONObject reply) {
    if (!reply.optBoolean("screenshotMonitor", true)) {
      context.getContentResolver().unregisterContentObserver(this);
    }
  }

  @Override
  public void onChange(boolean selfChange, Uri uri) {
    // One image can be reported several times.
    if (uri == null || uri.equals(lastImage)) {
      return;
    }
    String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME};
    try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
      if (cursor == null || !cursor.moveToFirst()) {
        return;
      }
      String name = cursor.getString(0);
      if (name != null && name.toLowerCase(Locale.ROOT).contains("screenshot")) {
        lastImage = uri;
        callback.onScreenshot();
      }
    } catch (SecurityException e) {
      // The app may not hold the permission to read images.
      DiagnosticsManager.debugFormat("Cannot read %s: %s", uri, e.getMessage());
    }
  }
}
