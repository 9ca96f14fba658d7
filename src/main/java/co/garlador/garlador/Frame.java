package co.garlador.garlador;

import android.graphics.Bitmap;

/** A decoded frame: its size and the bitmap it was decoded into. */
class Frame {
  int width;
  int height;
  Bitmap bitmap;

  Frame(int width, int height) {
    this.width = width;
    this.height = height;
  }

  void recycle() {
    bitmap = null;
  }
}
