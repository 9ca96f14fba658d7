/*
 * Checks the GIF that share() produces. Frames are captured from a 20x10 view, encoded, uploaded
 * to the test service and read back with ImageIO, which checks the frame count, per-frame delays,
 * palette and pixels. share() sets the g and view fields, which the cache test reuses afterwards
 * for a second recording. Other tests cover a custom colour table, the last-frame overlay, reuse
 * of cached media, the fallback PNG when encoding fails, and the barrier rules of MediaEncoder.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.Test;
import org.w3c.dom.NodeList;

public class EncodingTest extends SdkTest {
  Garlador g;
  View view;

  /** Captures a frame per colour into the default recording, shares it, returns its GIF read back. */
  ImageReader share(RecordingConfig config, int... colors) throws Exception {
    // Stores the instance and the view in fields so callers can capture more frames into the same
    // SDK.
    g = start();
    view = new View(activity);
    // The 20x10 layout fixes the size of every frame and so of every GIF image, which assertFrame
    // relies on.
    view.layout(0, 0, 20, 10);
    for (int c : colors) {
      view.setBackgroundColor(c);
      g.captureFrame(view, config, true);
    }
    g.share(activity);
    // Waiting until the service holds media means encoding has finished before the file is read.
    assertTrue(await(() -> !service.media().isEmpty()));
    File gif = MediaType.GIF.getMediaFile(activity, "", g.recordingManager.getRecording("").getMediaId());
    ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
    reader.setInput(ImageIO.createImageInputStream(gif));
    // getNumImages(true) scans the whole stream, so this checks one GIF image per captured colour.
    assertEquals(colors.length, reader.getNumImages(true));
    return reader;
  }

  /** Every pixel of the 20x10 frame within tolerance of rgb, per channel. */
  static void assertFrame(BufferedImage image, int rgb, int tolerance) {
    assertEquals(20, image.getWidth());
    assertEquals(10, image.getHeight());
    // getRGB returns packed ARGB, and shifts 0, 8 and 16 compare blue, green and red while
    // ignoring alpha. For example, 0xFF336699 gives 0x99, 0x66 and 0x33.
    for (int p : image.getRGB(0, 0, 20, 10, null, 0, 20)) {
      for (int shift = 0; shift < 24; shift += 8) {
        assertEquals(rgb >> shift & 0xFF, p >> shift & 0xFF, tolerance);
      }
    }
  }

  /**
   * Waits for the activity's next started intent and consumes it, so the next call sees the intent
   * after it.
   */
  Intent chooser() throws InterruptedException {
    Intent[] started = {null};
    assertTrue(await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
    return started[0];
  }

  @Test
  public void shareLeavesGifOfTheFramesWithDelays() throws Exception {
    int[] colors = {0xFFFF0000, 0xFF336699, 0xFF00FF00, 0xFFFFFFFF};
    // At playback rate 5, each frame lasts 200 ms, stored in the GIF as 20 hundredths. The last
    // frame adds the 500 ms lastFrameDelay, so 700 ms, or 70.
    ImageReader gif = share(new RecordingConfig().playbackFrameRate(5).lastFrameDelay(500), colors);
    for (int i = 0; i < 4; i++) {
      IIOMetadataNode meta = (IIOMetadataNode) gif.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
      assertEquals(i == 3 ? "70" : "20", ((IIOMetadataNode) meta.getElementsByTagName("GraphicControlExtension")
          .item(0)).getAttribute("delayTime"));
      // The default palette has 8 red, 8 green and 4 blue levels
      assertFrame(gif.read(i), colors[i], 43);
    }
  }

  @Test
  public void gifUsesTheColorTableSet() throws Exception {
    int[] table = {0x000000, 0xFF0000, 0x00FF00, 0x0000FF};
    // Sets the table on a first start(). share() calls start() again and gets the same instance
    // back.
    start().setGifColorTable(new GifColorTable(table));
    try {
      ImageReader gif = share(new RecordingConfig(), 0xFFE01010, 0xFF1010E0, 0xFF202020);
      NodeList entries = ((IIOMetadataNode) gif.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"))
          .getElementsByTagName("ColorTableEntry");
      assertEquals(4, entries.getLength());
      for (int i = 0; i < 4; i++) {
        IIOMetadataNode e = (IIOMetadataNode) entries.item(i);
        assertEquals(table[i], Integer.parseInt(e.getAttribute("red")) << 16
            | Integer.parseInt(e.getAttribute("green")) << 8 | Integer.parseInt(e.getAttribute("blue")));
      }
      // Each colour maps exactly to its nearest table entry, with tolerance 0: E01010 to red,
      // 1010E0 to blue and 202020 to black.
      assertFrame(gif.read(0), table[1], 0);
      assertFrame(gif.read(1), table[3], 0);
      assertFrame(gif.read(2), table[0], 0);
    } finally {
      // The table is held in a static field, so it is cleared for later tests.
      GifSettings.colorTable = null;
    }
  }

  @Test
  public void overlayIsDrawnOverTheLastFrameOnly() throws Exception {
    // The overlay colour is black, so the last frame reads back as 0 while the first stays red.
    ImageReader gif = share(new RecordingConfig().lastFrameOverlay(android.R.color.black), 0xFFFF0000, 0xFF00FF00);
    assertFrame(gif.read(0), 0xFF0000, 0);
    assertFrame(gif.read(1), 0, 0);
  }

  @Test
  public void cachedMediaIsReusedAndFallbackWrittenWhenNothingEncodes() throws Exception {
    share(new RecordingConfig(), 0xFFFF0000);
    chooser();
    File gif = MediaType.GIF.getMediaFile(activity, "", g.recordingManager.getRecording("").getMediaId());
    // Overwrites the cached GIF with one byte. The second share must send this file as it is, with
    // no new encoding or upload.
    Files.write(gif.toPath(), new byte[] {'x'});
    g.share(activity);
    chooser();
    // Once the encoder's and then the client's queue have run, any upload would have arrived
    CountDownLatch done = new CountDownLatch(1);
    List<MediaEncoder> encoders = MediaEncoder.getEncoders(activity);
    // A latch posted to the last encoder's handler completes only once the work queued before it
    // has run.
    encoders.get(encoders.size() - 1).post(done::countDown);
    assertTrue(done.await(10, TimeUnit.SECONDS));
    // The arrival of this report shows that the client's queue has drained.
    Garlador.submitDebugData("flushed");
    assertTrue(await(() -> service.debugReports().stream().anyMatch(r -> r.contains("flushed"))));
    assertEquals(1, service.media().size());
    assertEquals("x", new String(Files.readAllBytes(gif.toPath())));

    // Captures into a new recording named bad, reusing the view that share() left.
    g.captureFrame(view, new RecordingConfig().id("bad"), true);
    // A directory where the GIF would be written: encoding fails
    assertTrue(MediaType.GIF.getOutputFile(activity, "bad", g.recordingManager.getRecording("bad").getMediaId()).mkdirs());
    // With encoding failed, the chooser must carry the fallback drawable as a PNG named fallback,
    // and no second upload may occur.
    g.share(activity, new ShareConfig().recordingId("bad").fallbackImage(android.R.drawable.ic_menu_camera));
    Intent send = chooser().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/png", send.getType());
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("fallback", stream.getLastPathSegment());
    assertNotNull(ImageIO.read(new File(MediaFileStore.directory(activity), "fallback")));
    assertEquals(1, service.media().size());
  }

  @Test
  public void barrierTimeoutCountsAsSuccessButBrokenBarrierDoesNot() {
    // Uses a two-party barrier that no other party reaches. The first wait times out, which counts
    // as success but breaks the barrier. The second wait then fails at once.
    MediaEncoder encoder = new FallbackEncoder();
    CyclicBarrier barrier = new CyclicBarrier(2);
    assertTrue(encoder.awaitBarrier(barrier));
    assertFalse(encoder.awaitBarrier(barrier));
    encoder.shutdown();
  }
}
