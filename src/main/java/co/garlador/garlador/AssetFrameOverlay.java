package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

/** An overlay from an image in the app's assets, scaled to the frame. */
class AssetFrameOverlay extends FrameOverlay {
  private final String assetPath;

  AssetFrameOverlay(String assetPath) {
    this.assetPath = assetPath;
  }

  @Override
  Bitmap apply(Context context, Bitmap frame) {
    Bitmap overlay;
    try (InputStream in = context.getAssets().open(assetPath)) {
      overlay = BitmapFactory.decodeStream(in);
    } catch (IOException e) {
      DiagnosticsManager.warn("Unable to read overlay asset %s: %s", assetPath, e.getMessage());
      return frame;
    }
    // An asset that is not an image leaves the frame as it is
    if (overlay == null) {
      return frame;
    }
    Bitmap result = mutable(frame);
    new Canvas(result).drawBitmap(overlay, null, new Rect(0, 0, result.getWidth(), result.getHeight()),
        new Paint(Paint.FILTER_BITMAP_FLAG));
    return result;
  }

  @Override
  public String toString() {
    return "lastFrameOverlayAsset=" + assetPath;
  }
}
