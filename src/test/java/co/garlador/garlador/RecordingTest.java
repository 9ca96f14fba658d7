/*
 * Tests how recordings collect, limit, time and delete frames, and how previews play them back.
 * setUp starts the SDK and lays out a 100x60 view; shoot() sets a colour and forces one capture
 * per colour into the current recording, and frames() lists its files. Time moves only by idling
 * the Robolectric main looper, so throttled and timed captures depend on idle() calls. The
 * preview's frame loader runs on its own thread and is synchronised by posting a latch to it.
 */
package co.garlador.garlador;

import static android.graphics.Color.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RecordingTest extends SdkTest {
  static final Garlador.CaptureMethod VIEW = Garlador.CaptureMethod.VIEW;
  Garlador g;
  View v;

  @Before
  public void setUp() {
    g = start();
    v = new View(activity);
    // Measure and layout give the view the 100x60 size that the scale test checks.
    v.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
    v.layout(0, 0, 100, 60);
  }

  @After
  public void resetScale() {
    // The capture method is static, so each test ends with VIEW at scale 0.
    RecordingManager.setCaptureMethod(VIEW, 0);
  }

  static RecordingConfig cfg(String id) {
    return new RecordingConfig().id(id);
  }

  static void idle(long ms) {
    // Advances the main looper's clock by ms and runs whatever becomes due, which is what drives
    // timed captures.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  void shoot(int... colours) {
    for (int c : colours) {
      v.setBackgroundColor(c);
      // A null config sends the frame to the current recording, and the true flag forces the
      // capture past throttling.
      g.captureFrame(v, null, true);
    }
  }

  List<File> frames(String id) {
    return g.recordingManager.getRecording(id).getFrames(2000);
  }

  static Bitmap decode(File f) {
    return BitmapFactory.decodeFile(f.getPath());
  }

  @Test
  public void maxFramesKeepsTheLatest() {
    // With maxFrames 3, five captures leave the newest three in order: red, green, blue. The older
    // files are deleted from the directory, not just dropped from the list.
    g.startRecording(v, cfg("a").maxFrames(3));
    shoot(BLACK, WHITE, RED, GREEN, BLUE);
    assertEquals(3, g.getNumberOfFrames("a"));
    List<Integer> kept = new ArrayList<>();
    for (File f : frames("a")) {
      kept.add(decode(f).getPixel(0, 0));
    }
    assertEquals(List.of(RED, GREEN, BLUE), kept);
    assertEquals(3, frames("a").get(0).getParentFile().list().length);
  }

  @Test
  public void captureIsThrottledPausedAndStopped() {
    RecordingConfig c = cfg("a").frameRate(10);
    g.captureFrame(v, c);
    g.captureFrame(v, c);
    // frameRate 10 means 100 ms between captures, so the second immediate capture is dropped.
    // After 100 ms one more is taken, and the forced one always counts: 3.
    assertEquals(1, g.getNumberOfFrames("a"));
    idle(100);
    g.captureFrame(v, c);
    g.captureFrame(v, c, true);
    assertEquals(3, g.getNumberOfFrames("a"));
    g.startRecording(v, c);
    idle(1000);
    // Recording at 10 fps for 1000 ms adds 10 timed frames, taking the count from 3 to 13.
    assertEquals(13, g.getNumberOfFrames("a"));
    g.pauseRecording();
    idle(1000);
    g.captureFrame(v);
    // While paused, timed captures stop and an unforced captureFrame is ignored.
    assertEquals(13, g.getNumberOfFrames("a"));
    g.captureFrame(v, null, true);
    g.startRecording(v, c);
    idle(100);
    // The forced capture still adds frame 14 while paused. Restarting and idling 100 ms adds one
    // more frame, giving 15.
    assertEquals(15, g.getNumberOfFrames("a"));
    g.stopRecording();
    idle(1000);
    assertEquals(15, g.getNumberOfFrames("a"));
    // After stopRecording no frames arrive, and the recording is marked complete.
    assertTrue(g.recordingManager.getRecording("a").isComplete());
  }

  @Test
  public void scoreSumsAndUnknownIdGivesMinusOne() {
    g.startRecording(v, cfg("a"));
    g.registerScoreChange(5);
    g.registerScoreChange();
    // registerScoreChange() without an argument adds 1, so 5 + 1 = 6. An unknown id gives -1 for
    // both score and frame count.
    assertEquals(6, g.getRecordingScore("a"));
    assertEquals(-1, g.getRecordingScore("x"));
    assertEquals(-1, g.getNumberOfFrames("x"));
  }

  @Test
  public void frameRateIsTheConfigs() {
    g.startRecording(v, cfg("a").frameRate(7));
    assertEquals(7, g.getFrameRate("a"));
  }

  @Test
  public void previewDataHasFramesAndDelays() {
    g.startRecording(v, cfg("a").playbackFrameRate(10).lastFrameDelay(500));
    shoot(RED, GREEN);
    List<File> f = frames("a");
    PreviewData p = g.getPreviewDataForRecording("a");
    assertEquals(2, p.getNumberOfFrames());
    PreviewFrame a = p.getNextFrame();
    PreviewFrame b = p.getNextFrame();
    assertEquals(f.get(0).getAbsolutePath(), a.path);
    assertEquals(f.get(1).getAbsolutePath(), b.path);
    // playbackFrameRate 10 gives 100 ms per frame, and the last frame adds lastFrameDelay: 100 +
    // 500 = 600.
    assertEquals(100, a.delayMs);
    assertEquals(600, b.delayMs);
    // Past the last frame, getNextFrame returns null rather than looping.
    assertNull(p.getNextFrame());
  }

  static int shown(GifImageView p) {
    return ((BitmapDrawable) p.getDrawable()).getBitmap().getPixel(0, 0);
  }

  // Runs the main looper, then waits for the frame loader's work
  static String play(GifImageView p, int steps) throws InterruptedException {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < steps; i++) {
      idle(50);
      CountDownLatch done = new CountDownLatch(1);
      // Completes once the frame loader has run everything posted before the latch.
      p.frameLoader.post(done::countDown);
      assertTrue(done.await(5, TimeUnit.SECONDS));
      // Maps the shown colour to R, G or B. Any other colour makes indexOf return -1, and charAt
      // then throws.
      s.append("RGB".charAt(List.of(RED, GREEN, BLUE).indexOf(shown(p))));
    }
    return s.toString();
  }

  @Test
  public void previewViewPlaysTheFrames() throws Exception {
    g.startRecording(v, new RecordingConfig().playbackFrameRate(10).lastFrameDelay(1000));
    // With no frames yet, there is no preview.
    assertNull(g.renderPreviewOfGif());
    shoot(RED, GREEN, BLUE);
    GifImageView p = g.renderPreviewOfGif();
    p.setRepeat(true);
    assertTrue(await(() -> p.getDrawable() != null));
    assertEquals(RED, shown(p));
    p.start();
    // Focus lost and regained before the first frame runs: still one display loop
    p.onWindowFocusChanged(false);
    p.onWindowFocusChanged(true);
    String s = play(p, 60);
    // Sixty 50 ms steps cover 3 s. One cycle takes 100 + 100 + 1100 ms, so with repeat on, the
    // collapsed sequence must show R, G, B twice.
    assertTrue(s, s.replaceAll("(.)\\1+", "$1").startsWith("RGBRGB"));
    p.stop();
    // After stop, the last colour shown must stay for all 20 further steps.
    String still = s.substring(59).repeat(20);
    assertEquals(still, play(p, 20));
    p.destroy();
    // destroy ends the frame loader's thread.
    assertTrue(await(() -> !p.frameLoader.getLooper().getThread().isAlive()));
  }

  @Test
  public void defaultConfigFillsUnsetFields() {
    RecordingConfig d = cfg("d").frameRate(5).maxFrames(2);
    g.setDefaultRecordingConfig(d);
    assertSame(d, g.getDefaultRecordingConfig());
    // startRecording(v) takes its id and rate from the default. Recording e keeps its own rate of
    // 8 but inherits maxFrames 2. An unknown id reports the default rate of 5, not -1.
    g.startRecording(v);
    assertEquals(5, g.getFrameRate("d"));
    g.startRecording(v, cfg("e").frameRate(8));
    shoot(RED, GREEN, BLUE);
    assertEquals(2, g.getNumberOfFrames("e"));
    assertEquals(8, g.getFrameRate("e"));
    assertEquals(5, g.getFrameRate("x"));
  }

  @Test
  public void completedRecordingsAreDeletedUnlessKept() {
    g.startRecording(v, cfg("a"));
    shoot(RED);
    File dir = frames("a").get(0).getParentFile();
    g.stopRecording();
    g.setKeepCompletedRecordings(true);
    g.startRecording(v, cfg("b"));
    g.stopRecording();
    // Stopping does not delete a recording at once. Completed recordings a and b are removed only
    // when c starts with keeping off, and a's frame directory goes with them.
    assertEquals(1, g.getNumberOfFrames("a"));
    g.setKeepCompletedRecordings(false);
    g.startRecording(v, cfg("c"));
    assertEquals(-1, g.getNumberOfFrames("a"));
    assertEquals(-1, g.getNumberOfFrames("b"));
    assertFalse(dir.exists());
  }

  @Test
  public void deleteRecordingRemovesFrames() {
    g.startRecording(v, cfg("a"));
    shoot(RED, GREEN);
    List<File> f = frames("a");
    g.deleteRecording("a");
    assertEquals(-1, g.getNumberOfFrames("a"));
    // deleteRecording removes the frame files and their directory, and the id becomes unknown.
    assertFalse(f.get(0).exists() || f.get(1).exists() || f.get(0).getParentFile().exists());
  }

  @Test
  public void captureMethodScalesFrames() {
    g.startRecording(v, cfg("a"));
    g.setCaptureMethod(VIEW, 0.5);
    shoot(RED);
    g.setCaptureMethod(VIEW);
    shoot(GREEN);
    Bitmap half = decode(frames("a").get(0));
    Bitmap full = decode(frames("a").get(1));
    // Scale 0.5 halves the 100x60 view to 50x30. setCaptureMethod without a scale returns to full
    // size.
    assertEquals(List.of(50, 30, 100, 60),
        List.of(half.getWidth(), half.getHeight(), full.getWidth(), full.getHeight()));
  }
}
