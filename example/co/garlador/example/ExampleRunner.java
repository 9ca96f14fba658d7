/*
 * Runs the example Activity under Robolectric against a locally started service. It pumps the main
 * looper until the share chooser has been launched and the service holds uploaded media. It then
 * prints the frame count, score, preview state, the chooser's extras, the shared stream's size and
 * what the service received.
 */
package co.garlador.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.garlador.garlador.MediaFileStore;
import server.ServiceStandIn;

/** Starts the service stand-in, runs the example Activity and prints what came back. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
  @Test
  public void run() throws Exception {
    ServiceStandIn service = new ServiceStandIn(0, 1, 1, 1);
    service.start();
    // Must come before the Activity is built, because onCreate reads apiUrl when it starts
    // Garlador.
    ExampleActivity.apiUrl = service.url();
    ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    // The host registers the SDK's provider from its manifest
    Robolectric.setupContentProvider(MediaFileStore.class, activity.getPackageName() + ".garlador.media");

    Intent chooser = null;
    // At most 100 rounds; each advances the main looper's clock by 100 ms so posted work such as
    // play() runs, then sleeps 100 ms of real time for background threads. The loop ends early
    // once the chooser and some media have both arrived.
    for (int i = 0; i < 100 && (chooser == null || service.media().isEmpty()); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(100);
      if (chooser == null) {
        chooser = shadowOf(activity).getNextStartedActivity();
      }
    }
    System.out.println("frames: " + activity.garlador.getNumberOfFrames("")
        + ", score: " + activity.garlador.getRecordingScore(""));
    System.out.println("preview frames: " + activity.preview.getNumberOfFrames()
        + ", playing: " + activity.preview.isRunning());
    // The chooser carries the send intent in EXTRA_INTENT; its stream URI is read back through the
    // provider registered above.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    System.out.println("chooser: \"" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "\", text: \""
        + send.getStringExtra(Intent.EXTRA_TEXT) + "\", type: " + send.getType());
    try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
      System.out.println("stream: " + stream + " (" + in.readAllBytes().length + " bytes)");
    }
    System.out.println("service sessions: " + service.sessions());
    System.out.println("user id from the service: " + activity.userId);
    service.media().forEach((code, bytes) ->
        System.out.println("service media: " + code + " (" + bytes.length + " bytes)"));
    service.stop();
  }
}
