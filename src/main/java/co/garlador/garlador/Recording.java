package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A recording's frames, PNG files under filesDir/Garlador/<id>/, oldest first. A frame is counted
 * as soon as it is added; its file is written on the shared writer thread.
 */
class Recording {
  private static final Handler writer = Utils.createBackgroundHandler("FrameWriter");
  // Counts up from the wall clock in microseconds, so a media id never repeats, even across runs
  private static final AtomicLong mediaIds = new AtomicLong(System.currentTimeMillis() * 1000);

  private final ImmutableRecordingConfig config;
  private final File dir;
  private final List<File> frames = new ArrayList<>();
  private int nextFrame;
  private int pendingWrites;
  private int score;
  private int width;
  private int height;
  private boolean complete;
  private String mediaId = newMediaId();

  Recording(ImmutableRecordingConfig config) {
    this.config = config;
    dir = new File(new File(BitmapLoader.getInstance().context.getFilesDir(), "Garlador"), config.getRecordingId());
  }

  private static String newMediaId() {
    return Long.toHexString(mediaIds.incrementAndGet());
  }

  String getRecordingId() {
    return config.getRecordingId();
  }

  /** Changes whenever the frames do, so media encoded from other frames is never reused. */
  synchronized String getMediaId() {
    return mediaId;
  }

  /** Takes the bitmap over: it is written, then recycled, on the writer thread. */
  void addFrame(final Bitmap bitmap) {
    final File file;
    synchronized (this) {
      if (frames.size() >= config.getMaxFrames()) {
        config.overflowHandler.makeRoom(frames);
      }
      file = new File(dir, "frame-" + nextFrame++ + ".png");
      frames.add(file);
      width = bitmap.getWidth();
      height = bitmap.getHeight();
      pendingWrites++;
      mediaId = newMediaId();
    }
    writer.post(() -> write(file, bitmap));
  }

  private void write(File file, Bitmap bitmap) {
    boolean written = false;
    try {
      dir.mkdirs();
      try (OutputStream out = new FileOutputStream(file)) {
        written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
    } catch (IOException e) {
      DiagnosticsManager.warn("Unable to write frame %s: %s", file, e.getMessage());
    } catch (RuntimeException e) {
      DiagnosticsManager.reportThrowable(e);
    } finally {
      bitmap.recycle();
      synchronized (this) {
        if (!written && frames.remove(file)) {
          mediaId = newMediaId();
        }
        // A frame dropped while it was being written must not stay on disk
        if (!frames.contains(file)) {
          Utils.deleteIfExists(file);
        }
        pendingWrites--;
        notifyAll();
      }
    }
  }

  /** Waits up to the timeout for frames still being written, then returns the frame files. */
  synchronized List<File> getFrames(long timeoutMs) {
    waitForWrites(timeoutMs);
    return new ArrayList<>(frames);
  }

  // Called holding the lock; real time, since the main looper's clock may stand still in tests
  private void waitForWrites(long timeoutMs) {
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
    long remaining;
    while (pendingWrites > 0 && (remaining = deadline - System.nanoTime()) > 0) {
      try {
        TimeUnit.NANOSECONDS.timedWait(this, remaining);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  synchronized int getNumberOfFrames() {
    return frames.size();
  }

  synchronized int getScore() {
    return score;
  }

  synchronized void addScore(int points) {
    score += points;
  }

  int getFrameRate() {
    return config.getFrameRate();
  }

  int getPlaybackFrameRate() {
    return config.getPlaybackFrameRate();
  }

  int getLastFrameDelay() {
    return config.getLastFrameDelay();
  }

  Rect getBounds() {
    return config.getBounds();
  }

  synchronized int getWidth() {
    return width;
  }

  synchronized int getHeight() {
    return height;
  }

  FrameOverlay getOverlay() {
    return config.resolveFrameOverlay();
  }

  synchronized boolean isComplete() {
    return complete;
  }

  synchronized void complete() {
    complete = true;
  }

  synchronized void resume() {
    complete = false;
  }

  /** Deletes the frame files (after the writes under way, up to 2 s) and the directory. */
  synchronized void delete() {
    waitForWrites(2000);
    for (File frame : frames) {
      Utils.deleteIfExists(frame);
    }
    frames.clear();
    mediaId = newMediaId();
    dir.delete();
  }

  @Override
  public synchronized String toString() {
    return String.format(Locale.ENGLISH, "Recording(id=\"%s\", frames=%d, score=%d, mediaId=%s)",
        getRecordingId(), frames.size(), score, mediaId);
  }
}
