package co.garlador.garlador;

/** Deletes the one-frame screenshot recording once its share target is picked. */
class ShareScreenshotCallback implements Runnable {
  private final ScreenshotTask task;

  ShareScreenshotCallback(ScreenshotTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    task.garlador.recordingManager.deleteRecording("co.garlador.garlador.ScreenshotRecordingId");
  }
}
