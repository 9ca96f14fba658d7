package co.garlador.garlador;

/**
 * On the frame loader: the loaded frame becomes the one shown next. A new frame is loaded only
 * once the loaded one has been made ready, so a decode never goes into the bitmap on screen.
 */
class FrameAdvanceTask implements Runnable {
  private final GifImageView view;

  FrameAdvanceTask(GifImageView view) {
    this.view = view;
  }

  @Override
  public void run() {
    if (view.readyDrawable == view.loadedDrawable) {
      view.loadFrame();
    }
    synchronized (view.drawableLock) {
      view.readyDrawable = view.loadedDrawable;
    }
  }
}
