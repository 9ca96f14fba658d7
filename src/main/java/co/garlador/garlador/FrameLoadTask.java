package co.garlador.garlador;

/** On the main thread: shows the next frame and schedules the one after. */
class FrameLoadTask implements Runnable {
  private final GifImageView view;

  FrameLoadTask(GifImageView view) {
    this.view = view;
  }

  @Override
  public void run() {
    view.showNextFrame();
  }
}
