/*
 * Base class for the SDK tests. Before each test it clears the static singletons and starts a
 * fresh test service and an activity with the media content provider; after each test it stops the
 * service. start() points the SDK at that service. await() is the polling helper the tests use for
 * asynchronous results.
 */
package co.garlador.garlador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ServiceStandIn;

/** Each test gets its own service stand-in, a fresh SDK and an activity to run it in. */
@RunWith(RobolectricTestRunner.class)
abstract class SdkTest {
  static final String KEY = "links.example.test:app-1";
  ServiceStandIn service;
  Activity activity;

  @Before
  public void setUpSdk() throws Exception {
    // Resetting both singletons by reflection makes each start() build a new instance instead of
    // returning the previous test's.
    for (Field field : new Field[] {Garlador.class.getDeclaredField("instance"),
        PreferenceStore.class.getDeclaredField("instance")}) {
      field.setAccessible(true);
      field.set(null, null);
    }
    service = new ServiceStandIn(0, 1, 1, 1);
    service.start();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Registers the provider under the authority the SDK computes, so content URIs for shared
    // media resolve.
    Robolectric.setupContentProvider(MediaFileStore.class, MediaFileStore.authority(activity));
  }

  @After
  public void stopService() {
    service.stop();
  }

  Garlador start() {
    return Garlador.start(activity, KEY, new GarladorConfig().customApiUrl(service.url()));
  }

  /** Runs the main looper and waits, up to 10 s, until the condition holds. */
  static boolean await(BooleanSupplier condition) throws InterruptedException {
    // 500 rounds of 10 ms looper time plus a 20 ms real sleep give the 10 s bound in real time,
    // letting background threads progress.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      if (condition.getAsBoolean()) {
        return true;
      }
      Thread.sleep(20);
    }
    return false;
  }
}
