package co.garlador.garlador;

import android.graphics.drawable.Drawable;

import java.util.concurrent.CountDownLatch;

/** On the main thread: shows the first loaded frame, then releases the loader waiting on the latch. */
class FirstFrameTask implements Runnable {
  private final GifImageView view;
  private final CountDownLatch latch;

  FirstFrameTask(GifImageView view, CountDownLatch latch) {
    this.view = view;
    this.latch = latch;
  }

  @Override
  public void run() {
    try {
      Drawable drawable;
      synchronized (view.drawableLock) {
        drawable = view.loadedDrawable;
      }
      if (drawable != null) {
        view.setImageDrawable(drawable);
      }
    } finally {
      latch.countDown();
    }
  }
}
