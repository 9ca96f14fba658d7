package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;

/** An image drawn over the whole of a recording's last frame when it is encoded. */
abstract class FrameOverlay {
  /** The frame with the overlay drawn over it; an immutable frame is copied first. */
  abstract Bitmap apply(Context context, Bitmap frame);

  static Bitmap mutable(Bitmap frame) {
    return frame.isMutable() ? frame : frame.copy(Bitmap.Config.ARGB_8888, true);
  }
}
