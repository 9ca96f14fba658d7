/*
 * Tests the SDK's exchanges with the test service: session start, user ids, identity reset,
 * deep-link clicks, the session reply's rates and clock offset, event tracking, opt-out and
 * screenshot detection. Helpers read the SDK's preferences for the install id and the per-kind
 * instrumentation rates, join the recorded events, and count clicks whose referral code and
 * destination match a link built by link(). The Media provider answers display-name queries from
 * the static NAMES map, so a content change can be given a screenshot's file name.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.ServiceStandIn;

public class ServiceTest extends SdkTest {
  static final Map<String, String> NAMES = new HashMap<>();

  /** Answers the screenshot monitor's DISPLAY_NAME query. */
  public static class Media extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
      // Returns a single row holding the name registered for this URI, or null if none is
      // registered.
      MatrixCursor c = new MatrixCursor(p);
      c.addRow(new Object[] {NAMES.get(u.toString())});
      return c;
    }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  SharedPreferences prefs() { return PreferenceStore.getInstance(activity).getPreferences(); }

  String installId() { return prefs().getString("garlador-install-id", null); }

  /**
   * Reads the rate stored under Debugger.<name>InstrumentationRate, or 0 while none is stored.
   */
  int rate(String name) { return prefs().getInt("Debugger." + name + "InstrumentationRate", 0); }

  String events() { return String.join("", service.events()); }

  /**
   * Clears only the SDK instance and keeps preferences, so a new start() reuses the stored install
   * id unless it has been reset.
   */
  static void clearInstance() throws Exception {
    Field f = Garlador.class.getDeclaredField("instance");
    f.setAccessible(true);
    f.set(null, null);
  }

  static Uri link(String code) {
    // The referral code is the path segment and the url query gives the destination, so clicks()
    // can match both.
    return Uri.parse("https://links.example.test/" + code + "?url=https://dest.test/" + code);
  }

  long clicks(String code) throws Exception {
    long n = 0;
    for (String c : service.clicks()) {
      JSONObject j = new JSONObject(c);
      if (j.getString("referralCode").equals(code) && j.getString("url").equals("https://dest.test/" + code)) n++;
    }
    return n;
  }

  @Test
  public void startMakesOneInstanceAndSessionAndReportsABadKey() throws Exception {
    Garlador garlador = start();
    assertNotNull(garlador);
    // A second start() returns the same instance.
    assertSame(garlador, start());
    assertTrue(await(() -> service.sessions().size() == 1));
    JSONObject session = new JSONObject(service.sessions().get(0));
    // The session carries the stored install id and the part of the key after the colon: app-1
    // from links.example.test:app-1.
    assertEquals(installId(), session.getString("installId"));
    assertEquals("app-1", session.getString("appKey"));
    clearInstance();
    // An empty key makes start() return null and sends a debug report saying Malformed app key.
    assertNull(Garlador.start(activity, "", new GarladorConfig().customApiUrl(service.url())));
    assertTrue(await(() -> String.join("", service.debugReports()).contains("Malformed app key")));
  }

  @Test
  public void userIdListenerGetsTheServiceUserId() throws Exception {
    List<String> early = new CopyOnWriteArrayList<>(), late = new CopyOnWriteArrayList<>();
    Garlador garlador = start();
    garlador.setOnUserIdReceivedListener(early::add);
    assertTrue(await(() -> !early.isEmpty()));
    garlador.setOnUserIdReceivedListener(late::add);
    List<String> id = List.of(service.userIdFor(installId()));
    assertEquals(id, early);
    // A listener set after the id is known still receives it, and both listeners got exactly the
    // service's id for this install.
    assertEquals(id, late);
  }

  @Test
  public void resetIdentityGivesANewUserId() throws Exception {
    List<String> ids = new CopyOnWriteArrayList<>();
    start().setOnUserIdReceivedListener(ids::add);
    assertTrue(await(() -> ids.size() == 1));
    String install = installId();
    clearInstance();
    // resetIdentity with no instance running replaces the stored install id, so the next session
    // gets a different user id.
    Garlador.resetIdentity();
    start().setOnUserIdReceivedListener(ids::add);
    assertTrue(await(() -> ids.size() == 2));
    assertNotEquals(install, installId());
    assertNotEquals(ids.get(0), ids.get(1));
    assertEquals(service.userIdFor(installId()), ids.get(1));
  }

  @Test
  public void deepLinksReachTheService() throws Exception {
    // A link handled before start() returns false, yet its click is still sent after start, as
    // clicks("pre") shows.
    assertFalse(Garlador.handleDeepLink(link("pre")));
    start();
    assertTrue(Garlador.handleDeepLink(link("api")));
    // Other hosts and null are rejected, so only two clicks exist.
    assertFalse(Garlador.handleDeepLink(Uri.parse("https://other.test/x?url=https://dest.test/x")));
    assertFalse(Garlador.handleDeepLink(null));
    assertTrue(await(() -> service.clicks().size() >= 2));
    assertEquals(2, service.clicks().size());
    assertEquals(1, clicks("pre"));
    assertEquals(1, clicks("api"));
  }

  @Test
  public void activityOpenedByALinkIsHandledOnce() throws Exception {
    ActivityController<Activity> opened = open(link("opened"));
    Garlador.start(opened.get(), KEY, new GarladorConfig().customApiUrl(service.url()));
    // The link in the launching intent is counted once, even after the activity is recreated with
    // the same intent.
    opened.recreate();
    open(Uri.parse("https://other.test/x"));
    open(link("next"));
    assertTrue(await(() -> service.clicks().size() >= 2));
    assertEquals(1, clicks("opened"));
    assertEquals(1, clicks("next"));
  }

  static ActivityController<Activity> open(Uri uri) {
    return Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
  }

  @Test
  public void sessionReplySetsRatesAndClock() throws Exception {
    service.stop();
    // Rebuilds the service so its session reply carries rates 2, 3 and 4, which are read below as
    // the overall, hf and lf rates.
    service = new ServiceStandIn(0, 2, 3, 4);
    service.start();
    // A stored offset of one day (86400000 ms) must be replaced by the reply's offset, expected to
    // be within a minute of zero.
    prefs().edit().putLong("garlador-local-time-offset", 86400000L).commit();
    start();
    assertTrue(await(() -> rate("lf") == 4
        && Math.abs(prefs().getLong("garlador-local-time-offset", -1)) < 60000));
    assertEquals(2, prefs().getInt("Debugger.instrumentationRate", 0));
    assertEquals(3, rate("hf"));
    // Clock then agrees with the system clock within 60 s.
    assertTrue(Math.abs(Clock.currentTimeMillis() - System.currentTimeMillis()) < 60000);
  }

  @Test
  public void trackerSendsEventsAndActions() throws Exception {
    Garlador garlador = start();
    // Waits for the reply's hf rate so that the next call is recorded as an action.
    assertTrue(await(() -> rate("hf") == 1));
    garlador.getNumberOfFrames("none");
    garlador.tracker.track("evt", Map.of("k", "v"));
    garlador.tracker.flush();
    // The flushed batch must hold the custom event with its property and the action recorded for
    // getNumberOfFrames.
    assertTrue(await(() -> events().contains("\"name\":\"evt\"") && events().contains("\"k\":\"v\"")
        && events().contains("\"action\":\"recording-get-number-of-frames\"")));
  }

  @Test
  public void optOutSendsNoEventsNorClicks() throws Exception {
    List<String> ids = new CopyOnWriteArrayList<>();
    Garlador garlador =
        Garlador.start(activity, KEY, new GarladorConfig().customApiUrl(service.url()).optIn(false));
    garlador.setOnUserIdReceivedListener(ids::add);
    assertTrue(await(() -> !ids.isEmpty() && rate("hf") == 1));
    garlador.getNumberOfFrames("none");
    garlador.tracker.track("evt", null);
    garlador.tracker.flush();
    // Under opt-out, deep links still return true, but no click is sent.
    assertTrue(Garlador.handleDeepLink(link("out")));
    Garlador.submitDebugData("sentinel");
    // Waiting for this report gives earlier sends time to arrive before the checks that events and
    // clicks are empty.
    assertTrue(await(() -> String.join("", service.debugReports()).contains("sentinel")));
    assertEquals(List.of(), service.events());
    assertEquals(List.of(), service.clicks());
  }

  @Test
  public void screenshotIsTrackedOnce() throws Exception {
    Robolectric.setupContentProvider(Media.class, "media");
    Garlador garlador = start();
    Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
    Uri shot = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2");
    NAMES.put(image.toString(), "IMG_1.jpg");
    NAMES.put(shot.toString(), "Screenshot_20240101.png");
    // Notifies the plain image once and the screenshot twice. The repeated notice for the same URI
    // must not add a second event.
    for (Uri u : new Uri[] {image, shot, shot}) activity.getContentResolver().notifyChange(u, null);
    // A later event marks when the batch holding the screenshot events has arrived.
    garlador.tracker.track("done", null);
    assertTrue(await(() -> events().contains("\"name\":\"done\"")));
    // Splitting with limit -1 gives one more piece than there are matches, so 2 means exactly one
    // screenshot event.
    assertEquals(2, events().split("\"name\":\"screenshot\"", -1).length);
  }

  @Test
  public void parseLinkAcceptsOnlyLinksUnderBaseUrl() {
    Uri base = Uri.parse("https://links.example.test/r");
    // Scheme and host compare case-insensitively, the segment after the base path is the referral
    // id, and url is decoded from the query.
    ParsedLink p = Utils.parseLink(base,
        Uri.parse("HTTPS://Links.Example.Test/r/abc?url=https%3A%2F%2Fdest.test%2Fx"));
    assertEquals("abc", p.referralId);
    assertEquals("https://dest.test/x", p.url);
    String plain = "https://links.example.test/r/xyz";
    // Without a url parameter, the link itself is the destination.
    assertEquals(plain, Utils.parseLink(base, Uri.parse(plain)).url);
    // A different scheme, host or base path gives null.
    for (String s : new String[] {"http://links.example.test/r/a", "https://other.test/r/a",
        "https://links.example.test/q/a"}) {
      assertNull(s, Utils.parseLink(base, Uri.parse(s)));
    }
  }

  @Test
  public void malformedKeysAreRejected() {
    // A null key, an empty domain part and an empty app part each throw IllegalArgumentException.
    for (String key : new String[] {null, ":app", "domain:"}) {
      assertThrows(key, IllegalArgumentException.class, () -> AppCredentials.from(key));
    }
  }
}
