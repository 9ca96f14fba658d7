package co.garlador.garlador;

/** On the frame loader: the loaded frame becomes the one shown next, then the following is loaded. */
class FrameAdvanceTask implements Runnable {
  private final GifImageView view;

  FrameAdvanceTask(GifImageView view) {
    this.view = view;
  }

  @Override
  public void run() {
    synchronized (view.drawableLock) {
      view.readyDrawable = view.loadedDrawable;
    }
    view.loadFrame();
  }
}
