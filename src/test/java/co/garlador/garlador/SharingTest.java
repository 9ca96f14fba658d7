/*
 * Tests the share flows: GIF shares with a referral link, fallback images, screenshot shares, SMS
 * and mail intents, share filtering and cache cleanup. startWithView puts a TextView in the
 * activity and waits for layout so captures have a size. next() and chooser() consume started
 * intents in order, so each share must be matched by one call. text() rebuilds the expected
 * message from the base URL and the referral code of the share at a given index in creation order.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import org.junit.Test;

public class SharingTest extends SdkTest {
  static final String SHOT = "co.garlador.garlador.ScreenshotRecordingId";
  Garlador g;
  TextView view;

  void startWithView() throws Exception {
    g = start();
    view = new TextView(activity);
    view.setText("Score 1");
    activity.setContentView(view);
    // Until layout runs, the view's width is 0, and a capture would have no size.
    assertTrue(await(() -> view.getWidth() > 0));
  }

  Intent next() throws Exception {
    Intent[] i = new Intent[1];
    assertTrue(await(() -> (i[0] = shadowOf(activity).getNextStartedActivity()) != null));
    return i[0];
  }

  Intent chooser(String title) throws Exception {
    Intent c = next();
    assertEquals(Intent.ACTION_CHOOSER, c.getAction());
    assertEquals(title, c.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = c.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send;
  }

  byte[] read(Uri uri) throws Exception {
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      return in.readAllBytes();
    }
  }

  String text(String message, int share) {
    // The message, a space, then baseUrl/code, where share is the index of the share in creation
    // order.
    return message + " " + g.baseUrl + "/" + g.getShares(null).get(share).getReferralCode();
  }

  File[] media() {
    return MediaFileStore.listFiles(activity);
  }

  @Test
  public void shareSendsGifAndLinkInOneChooser() throws Exception {
    startWithView();
    for (int i = 0; i < 3; i++) {
      view.setText("Score " + i);
      g.captureFrame(view, null, true);
    }
    g.share(activity);
    // One chooser carries both the text with the referral link and the GIF stream.
    Intent send = chooser("Share GIF");
    assertEquals(text("Check out this game I'm playing!", 0), send.getStringExtra(Intent.EXTRA_TEXT));
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", uri.getScheme());
    byte[] gif = read(uri);
    // The stream is a content URI whose bytes start with the GIF89a header.
    assertEquals("GIF89a", new String(gif, 0, 6));
    String code = g.getShares(null).get(0).getReferralCode().toString();
    assertTrue(await(() -> service.media().containsKey(code)));
    // The service holds the same bytes under the share's referral code.
    assertArrayEquals(gif, service.media().get(code));
    shadowOf(Looper.getMainLooper()).idle();
    // After idling, no second chooser has been started.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void shareWhoseBarrierBreaksStillStartsOneChooser() throws Exception {
    startWithView();
    g.captureFrame(view, null, true);
    Field encoders = MediaEncoder.class.getDeclaredField("encoders");
    encoders.setAccessible(true);
    Object old = encoders.get(null);
    // An encoder whose wait at the barrier is interrupted, which breaks the barrier
    MediaEncoder broken = new MediaEncoder() {
      MediaType getMediaType() { return MediaType.MP4; }
      File encode(android.content.Context c, Recording r, List<File> f) {
        // Setting the interrupt flag makes this thread's barrier wait throw at once, which breaks
        // the barrier for the other encoder as well.
        Thread.currentThread().interrupt();
        return null;
      }
      boolean persist(android.content.Context c, String r, String m) { return false; }
      android.os.Handler createHandler() { return Utils.createBackgroundHandler("Broken"); }
    };
    // Replaces the static encoder list; the original list is restored in finally.
    encoders.set(null, List.of(broken, new FallbackEncoder()));
    try {
      g.share(activity);
      // Even with the barrier broken, exactly one chooser with a stream is started.
      assertNotNull(chooser("Share GIF").getParcelableExtra(Intent.EXTRA_STREAM));
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(shadowOf(activity).getNextStartedActivity());
    } finally {
      encoders.set(null, old);
    }
  }

  @Test
  public void shareWithoutFramesMergesConfigOverDefault() throws Exception {
    startWithView();
    ShareConfig defaults = new ShareConfig().message("Beat me").fallbackImage(android.R.drawable.ic_menu_camera);
    g.setDefaultShareConfig(defaults);
    assertSame(defaults, g.getDefaultShareConfig());
    Uri url = Uri.parse("https://game.test/level/3");
    Map<String, Object> data = Map.of("level", 3);
    // Fields this config leaves unset, here the message and fallback image, come from the
    // defaults.
    g.share(activity, new ShareConfig().modalTitle("Title").url(url).data(data));
    Intent send = chooser("Title");
    assertEquals(text("Beat me", 0), send.getStringExtra(Intent.EXTRA_TEXT));
    byte[] png = read(send.getParcelableExtra(Intent.EXTRA_STREAM));
    // With no frames captured, the stream is the fallback image, and it decodes as a bitmap.
    assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
    assertEquals(url, g.getShares(null).get(0).getUrl());
    assertEquals(data, g.getShares(null).get(0).getData());
    // With empty defaults and no frames, there is no fallback, so the intent has no stream, and
    // the built-in title and message apply.
    g.setDefaultShareConfig(new ShareConfig());
    g.share(activity);
    send = chooser("Share GIF");
    assertEquals(text("Check out this game I'm playing!", 1), send.getStringExtra(Intent.EXTRA_TEXT));
    assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void screenshotShareIsDeletedAndTrackedOnPick() throws Exception {
    startWithView();
    // A screenshot share stores one frame under the fixed SHOT recording id.
    g.shareScreenshot(activity, view);
    assertNotNull(chooser("Share screenshot").getParcelableExtra(Intent.EXTRA_STREAM));
    assertEquals(1, g.getNumberOfFrames(SHOT));
    // Broadcasting the chooser's selection with the picked component deletes that recording and
    // tracks the component as an event.
    activity.getApplicationContext().sendBroadcast(
        new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED")
            .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.chat", "com.chat.Send")));
    assertTrue(await(() -> g.getNumberOfFrames(SHOT) == -1));
    g.tracker.flush();
    // The test expects the component's flattened name in the events with its slash escaped as \/.
    assertTrue(await(() -> service.events().toString().contains("com.chat\\/com.chat.Send")));
    // A default modal title also applies to screenshot shares. With the defaults set to null, the
    // built-in title returns.
    g.setDefaultShareConfig(new ShareConfig().modalTitle("Mine"));
    g.shareScreenshot(activity, view);
    chooser("Mine");
    g.setDefaultShareConfig(null);
    g.shareScreenshot(activity, view);
    chooser("Share screenshot");
  }

  @Test
  public void shareToMessagesAndMail() throws Exception {
    startWithView();
    // Messages go out as an smsto: SENDTO intent and mail as a mailto: one, each with the text and
    // a new share's referral link.
    g.shareToMessages(activity);
    sendTo("smsto:", text("Check out this game I'm playing!", 0));
    g.shareToMail(activity, new ShareConfig().message("Hi"));
    sendTo("mailto:", text("Hi", 1));
  }

  @Test
  public void getSharesFiltersAndDeleteSharesDropsThem() throws Exception {
    startWithView();
    for (String id : new String[] {"a", "b", "c"}) {
      g.share(activity, new ShareConfig().data(Map.of("id", id)));
    }
    Garlador.ShareFilter a = s -> s.getData().get("id").equals("a");
    List<Object> got = new Vector<>();
    // Returns the filtered list at once and also hands the same list to the callback on a thread
    // whose name ends in ShareCallback-N.
    List<Share> shares = g.getShares(list -> got.add(List.of(Thread.currentThread().getName(), list)), a);
    assertEquals(1, shares.size());
    assertTrue(await(() -> !got.isEmpty()));
    assertTrue(((String) ((List<?>) got.get(0)).get(0)).matches("Garlador-ShareCallback-\\d+"));
    assertEquals(shares, ((List<?>) got.get(0)).get(1));
    // Removes the matching shares and keeps the rest in creation order; a null filter then removes
    // all of them.
    g.deleteShares(a);
    assertEquals(2, g.getShares(null).size());
    assertEquals("b", g.getShares(null).get(0).getData().get("id"));
    g.deleteShares(null);
    assertEquals(List.of(), g.getShares(null));
  }

  @Test
  public void pauseAndStopClearTheMediaCache() throws Exception {
    startWithView();
    g.captureFrame(view, null, true);
    for (int i = 0; i < 2; i++) {
      g.share(activity);
      next();
      // Each share leaves exactly one cached media file, and pausing, then stopping, must empty
      // the cache.
      assertTrue(await(() -> media().length == 1));
      if (i == 0) g.pauseRecording(); else g.stopRecording();
      assertEquals(0, media().length);
    }
  }

  void sendTo(String uri, String text) throws Exception {
    Intent i = next();
    assertEquals(Intent.ACTION_SENDTO, i.getAction());
    assertEquals(uri, i.getDataString());
    assertEquals(text, i.getStringExtra(Intent.EXTRA_TEXT));
  }
}
