package co.garlador.garlador;

/** On the frame loader: ends its thread once the work queued before it is done. */
class DestroyTask implements Runnable {
  private final GifImageView view;

  DestroyTask(GifImageView view) {
    this.view = view;
  }

  @Override
  public void run() {
    view.frameLoader.getLooper().quit();
  }
}
