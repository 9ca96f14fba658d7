/*
 * Inside one low-frequency instrumented action, captures a single frame of the view into a
 * recording with a fixed screenshot id. It then opens the share screen for that recording and
 * registers a callback for its result. A RuntimeException is reported, and the action is ended
 * either way.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.view.View;

/**
 * A self contained task for taking a screenshot of the current view and then
 * putting up the share screen.
 */
class ScreenshotTask implements Runnable {
    final Garlador garlador;
    /**
     * nanoTime when the task was queued, used for queueWaitMs.
     */
    final long startNanos;
    final RecordingConfig recordingConfig;
    final Activity activity;
    final View view;
    final ShareConfig shareConfig;

    ScreenshotTask(Garlador garlador, long startNanos, RecordingConfig recordingConfig, View view, ShareConfig shareConfig, Activity activity) {
        this.garlador = garlador;
        this.startNanos = startNanos;
        this.recordingConfig = recordingConfig;
        this.view = view;
        this.shareConfig = shareConfig;
        this.activity = activity;
    }

    @Override
    public void run() {
        DiagnosticsManager.instrumentLow("share-screenshot.async");
        try {
            DiagnosticsManager.recordQueueWait(this.startNanos);
            RecordingConfig rc = this.recordingConfig;
            if (rc == null) {
                rc = new RecordingConfig();
            }
            // The fixed id ties this recording to the share config below, which names the same id.
            rc.maxFrames(1).id("co.garlador.garlador.ScreenshotRecordingId");
            Recording recording = this.garlador.recordingManager.createRecording(rc);
            this.garlador.recordingManager.pause();

            // Record for only a single tick, we only want a single frame
            boolean finishAfterCapture = false;
            this.garlador.recordingManager.captureFrame(this.view, recording, finishAfterCapture);

            ShareConfig cfg = this.shareConfig;
            if (cfg == null) {
                cfg = new ShareConfig();
            }
            cfg.recordingId("co.garlador.garlador.ScreenshotRecordingId");

            // A default title is set only when neither the sharing manager's default config nor
            // this one has a title, so either of those titles wins over it.
            if (garlador.sharingManager.getDefaultShareConfig().modalTitle == null && cfg.modalTitle == null) {
                cfg.modalTitle("Share screenshot");
            }

            garlador.sharingManager.share(this.activity, cfg, this.garlador.baseUrl, null, null);
            garlador.sharingManager.addCallback(new ShareScreenshotCallback(this));
        } catch (RuntimeException e) {
            DiagnosticsManager.reportThrowable(e);
        } finally {
            // Ends the action in every case, including when a RuntimeException was reported.
            DiagnosticsManager.endAction();
        }
    }
}
