/*
 * Draws a drawable resource over a recording frame with its bounds set to the whole frame, so it
 * stretches to fit. An immutable frame is copied first and the drawable goes onto the mutable
 * copy.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/** An overlay from a drawable resource, stretched over the frame. */
class FrameOverlayByIndex extends FrameOverlay {
  private final int drawableResId;

  FrameOverlayByIndex(int drawableResId) {
    this.drawableResId = drawableResId;
  }

  @Override
  Bitmap apply(Context context, Bitmap frame) {
    Bitmap result = mutable(frame);
    // getDrawable throws when the resource id does not exist.
    Drawable overlay = context.getDrawable(drawableResId);
    overlay.setBounds(0, 0, result.getWidth(), result.getHeight());
    overlay.draw(new Canvas(result));
    return result;
  }

  @Override
  public String toString() {
    return "lastFrameOverlay=" + drawableResId;
  }
}
