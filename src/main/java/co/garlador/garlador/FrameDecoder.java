package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Decodes frame files, reusing the bitmap left in the options when it has the image's size. */
class FrameDecoder {
  /**
   * Leaves the bitmap it decoded into in options.inBitmap and fills in the frame. Null when the
   * file can't be decoded.
   */
  Bitmap decode(String path, BitmapFactory.Options options, Frame frame) {
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    options.inJustDecodeBounds = false;
    if (options.outWidth <= 0 || options.outHeight <= 0) {
      return null;
    }

    Bitmap reusable = options.inBitmap;
    if (reusable != null && (reusable.getWidth() != options.outWidth || reusable.getHeight() != options.outHeight)) {
      options.inBitmap = null;
    }
    // Mutable, so that the bitmap can be reused by the next decode
    options.inMutable = true;
    Bitmap bitmap = BitmapFactory.decodeFile(path, options);
    if (bitmap == null) {
      return null;
    }

    options.inBitmap = bitmap;
    frame.width = bitmap.getWidth();
    frame.height = bitmap.getHeight();
    frame.bitmap = bitmap;
    return bitmap;
  }
}
