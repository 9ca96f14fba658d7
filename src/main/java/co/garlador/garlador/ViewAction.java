package co.garlador.garlador;

/** On the frame loader: loads the first frames of a new view. */
class ViewAction implements Runnable {
  private final GifImageView view;

  ViewAction(GifImageView view) {
    this.view = view;
  }

  @Override
  public void run() {
    view.preloadFirstFrame();
  }
}
