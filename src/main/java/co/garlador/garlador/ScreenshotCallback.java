package co.garlador.garlador;

/** Tracks each screenshot the user takes. */
class ScreenshotCallback {
  private final Garlador garlador;

  ScreenshotCallback(Garlador garlador) {
    this.garlador = garlador;
  }

  void onScreenshot() {
    garlador.tracker.track("screenshot", null);
  }
}
