package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the recordings by id and captures views into them. start() makes the current recording,
 * which the view is captured into every 1000/frameRate ms on the main thread until stop() or pause().
 */
class RecordingManager {
  // Scale of captured frames; 0 means full size
  private static volatile double captureScale;

  private final Context context;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Map<String, Recording> recordings = new HashMap<>();
  // Uptime of each recording's last capture
  private final Map<Recording, Long> lastCaptures = new WeakHashMap<>();
  private RecordingConfig defaultConfig = new RecordingConfig();
  private boolean keepCompletedRecordings;
  private Recording current;
  private boolean paused;
  private Runnable captureTask;

  RecordingManager(Context context) {
    this.context = context;
  }

  /** VIEW is the only method: the view drawn on a Canvas. */
  static void setCaptureMethod(Garlador.CaptureMethod method, double scale) {
    captureScale = scale;
  }

  synchronized void start(final View view, RecordingConfig config) {
    RecordingConfig merged = (config == null ? new RecordingConfig() : config).mergedOver(defaultConfig);
    if (!keepCompletedRecordings) {
      for (Iterator<Recording> it = recordings.values().iterator(); it.hasNext(); ) {
        Recording recording = it.next();
        if (recording.isComplete() && !recording.getRecordingId().equals(merged.getRecordingId())) {
          recording.delete();
          it.remove();
        }
      }
    }
    final Recording recording = obtain(merged);
    recording.resume();
    current = recording;
    paused = false;
    stopCapture();
    captureTask = new Runnable() {
      @Override
      public void run() {
        if (isDue(recording)) {
          captureFrame(view, recording, false);
        }
        mainHandler.postDelayed(this, 1000 / recording.getFrameRate());
      }
    };
    mainHandler.post(captureTask);
  }

  /** A null config means the current recording, or the default config's when there is none. */
  synchronized void captureFrame(View view, RecordingConfig config, boolean force) {
    Recording recording = current;
    if (config != null || recording == null) {
      recording = obtain((config == null ? new RecordingConfig() : config).mergedOver(defaultConfig));
    }
    if (!force && (paused || !isDue(recording))) {
      DiagnosticsManager.debug("Skipping frame: paused or too soon after the last one");
      return;
    }
    captureFrame(view, recording, false);
  }

  /** Draws the view (cropped to the config's bounds, scaled) into a new frame of the recording. */
  synchronized void captureFrame(View view, Recording recording, boolean finishAfterCapture) {
    if (view.getWidth() == 0 || view.getHeight() == 0) {
      DiagnosticsManager.debug("View has no size, skipping frame");
      return;
    }
    Rect bounds = recording.getBounds();
    int width = bounds == null ? view.getWidth() : bounds.width();
    int height = bounds == null ? view.getHeight() : bounds.height();
    double scale = captureScale == 0 ? 1 : captureScale;
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)),
        Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.scale((float) scale, (float) scale);
    if (bounds != null) {
      canvas.translate(-bounds.left, -bounds.top);
    }
    view.draw(canvas);
    recording.addFrame(bitmap);
    lastCaptures.put(recording, SystemClock.uptimeMillis());
    if (finishAfterCapture) {
      recording.complete();
    }
  }

  /** A new recording, replacing any with that id; it does not become the current one. */
  synchronized Recording createRecording(RecordingConfig config) {
    RecordingConfig merged = config.mergedOver(defaultConfig);
    deleteRecording(merged.getRecordingId());
    return obtain(merged);
  }

  synchronized void stop() {
    if (current != null) {
      current.complete();
    }
    stopCapture();
    current = null;
  }

  synchronized void pause() {
    paused = true;
    stopCapture();
  }

  synchronized void registerScoreChange(int points) {
    if (current != null) {
      current.addScore(points);
    }
  }

  synchronized Recording getRecording(String recordingId) {
    return recordings.get(recordingId);
  }

  /** Null when there is no such recording or it has no frames. */
  PreviewData getPreviewData(String recordingId) {
    Recording recording = getRecording(recordingId);
    if (recording == null) {
      return null;
    }
    List<File> files = recording.getFrames(2000);
    if (files.isEmpty()) {
      return null;
    }
    int delayMs = 1000 / recording.getPlaybackFrameRate();
    List<PreviewFrame> frames = new ArrayList<>();
    for (int i = 0; i < files.size(); i++) {
      // The last frame stays longer
      int delay = i == files.size() - 1 ? delayMs + recording.getLastFrameDelay() : delayMs;
      frames.add(new PreviewFrame(files.get(i).getAbsolutePath(), delay));
    }
    return new PreviewData(frames);
  }

  synchronized int getFrameRate(String recordingId) {
    Recording recording = recordings.get(recordingId);
    return recording == null ? defaultConfig.getFrameRate() : recording.getFrameRate();
  }

  synchronized void deleteRecording(String recordingId) {
    Recording recording = recordings.remove(recordingId);
    if (recording == null) {
      return;
    }
    recording.delete();
    if (recording == current) {
      stopCapture();
      current = null;
    }
  }

  synchronized void setDefaultRecordingConfig(RecordingConfig config) {
    defaultConfig = config;
  }

  synchronized RecordingConfig getDefaultRecordingConfig() {
    return defaultConfig;
  }

  synchronized void setKeepCompletedRecordings(boolean keepCompletedRecordings) {
    this.keepCompletedRecordings = keepCompletedRecordings;
  }

  void captureScreenshot(ScreenshotTask task) {
    mainHandler.post(task);
  }

  // The recording with the merged config's id, made and registered when new
  private Recording obtain(RecordingConfig merged) {
    Recording recording = recordings.get(merged.getRecordingId());
    if (recording == null) {
      recording = merged.prepareRecording(context);
      recordings.put(merged.getRecordingId(), recording);
    }
    return recording;
  }

  private boolean isDue(Recording recording) {
    Long last = lastCaptures.get(recording);
    return last == null || SystemClock.uptimeMillis() - last >= 1000 / recording.getFrameRate();
  }

  private void stopCapture() {
    if (captureTask != null) {
      mainHandler.removeCallbacks(captureTask);
      captureTask = null;
    }
  }
}
