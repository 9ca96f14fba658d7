/*
 * Checks the diagnostics recorder through the public SDK calls and through reflection on its
 * private submitter field. Robolectric's ShadowLog captures log lines, and logged() searches them
 * by type, tag and substrings. DiagnosticsManager.instance is static and SdkTest does not reset
 * it. So each test that swaps the submitter or changes debug mode puts it back in a finally block.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;

import android.net.Uri;
import android.util.Log;
import java.lang.reflect.Field;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import server.ServiceStandIn;

public class DiagnosticsTest extends SdkTest {
  /**
   * True when some captured line has exactly this type and tag and its message contains every one
   * of parts. With no parts, allMatch on an empty stream is true, so only type and tag count.
   */
  static boolean logged(int type, String tag, String... parts) {
    return ShadowLog.getLogs().stream().anyMatch(l -> l.type == type && l.tag.equals(tag)
        && Arrays.stream(parts).allMatch(l.msg::contains));
  }

  /**
   * Opens the private submitter field so tests can null it or save and restore it. With it null,
   * reports cannot be sent at once.
   */
  static Field submitter() throws Exception {
    Field f = DiagnosticsManager.class.getDeclaredField("submitter");
    f.setAccessible(true);
    return f;
  }

  @Test
  public void setDebugLogsAndRecordsEveryAction() throws Exception {
    // Restarts the test service with all-zero constructor arguments before start(), so the session
    // reply comes from this configuration.
    service.stop();
    service = new ServiceStandIn(0, 0, 0, 0);
    service.start();
    Garlador g = start();
    // Waits for the session so its reply has been applied before debug logging is checked.
    assertTrue(await(() -> service.sessions().size() == 1));
    Garlador.setDebug(true);
    try {
      g.setCaptureMethod(Garlador.CaptureMethod.VIEW);
      // This host is outside the app key's domain, so the canonical line is expected to show
      // successfulParse=false.
      Garlador.handleDeepLink(Uri.parse("https://elsewhere.example/x"));
      Garlador.initRenderThread();
      Garlador.notifyRenderComplete();
      assertTrue(logged(Log.DEBUG, "GarladorCanonical", "set-capture-method ", "instrumentationRate=1",
          "method=\"VIEW\"", "scaleFactor=0.0"));
      assertTrue(logged(Log.DEBUG, "GarladorCanonical", "handle-deep-link ", "instrumentationRate=1",
          "successfulParse=false"));
      // Without a native renderer, the render-thread calls only log that absence.
      assertTrue(logged(Log.DEBUG, "Garlador", "initThread: no native renderer"));
      assertTrue(logged(Log.DEBUG, "Garlador", "notifyComplete: no native renderer"));
      // Empties the recorded actions so the final check sees only actions recorded after debug is
      // turned off.
      DiagnosticsManager.instance.drainActions();
      Garlador.setDebug(false);
      ShadowLog.clear();
      g.setCaptureMethod(Garlador.CaptureMethod.VIEW);
      Garlador.handleDeepLink(Uri.parse("https://elsewhere.example/x"));
      Garlador.initRenderThread();
      assertFalse(ShadowLog.getLogs().stream().anyMatch(
          l -> l.type == Log.DEBUG && l.tag.startsWith("Garlador")));
      // With debug off, set-capture-method is no longer recorded as an action either.
      assertFalse(DiagnosticsManager.instance.drainActions().stream()
          .anyMatch(e -> e.action.equals("set-capture-method")));
    } finally {
      // setDebug is static, so it is reset here even when an assertion fails, keeping later tests
      // quiet.
      Garlador.setDebug(false);
    }
  }

  @Test
  public void submitDebugDataReachesServiceOnlyAfterStart() throws Exception {
    // With no submitter, a debug report is not sent and only a warning is logged.
    submitter().set(DiagnosticsManager.instance, null);
    Garlador.submitDebugData("early-text");
    assertTrue(logged(Log.WARN, "Garlador", "Not submitting debug data"));
    start();
    Garlador.submitDebugData("hello-text");
    assertTrue(await(() -> service.debugReports().toString().contains("hello-text")));
    String report = service.debugReports().stream().filter(r -> r.contains("hello-text")).findFirst().get();
    JSONObject data = new JSONObject(report).getJSONObject("data");
    assertEquals("Android", data.getString("platform"));
    for (String key : new String[] {"callTrace", "logTrace", "diskProperties", "availableHeapSpace"}) {
      assertTrue(key, data.has(key));
    }
    // The early text was dropped rather than queued, unlike the throwable in the next test.
    assertFalse(service.debugReports().toString().contains("early-text"));
  }

  @Test
  public void pendingSamplingOverflowAndFormatRules() throws Exception {
    DiagnosticsManager dm = DiagnosticsManager.instance;
    List<Map<String, Object>> got = new ArrayList<>();
    // Saves the real submitter to restore in finally, since the instance is shared across tests.
    Object old = submitter().get(dm);
    try {
      submitter().set(dm, null);
      DiagnosticsManager.reportThrowable(new IllegalStateException("pending-x"));
      // Installing a submitter delivers the throwable reported while none was set, as a single
      // map.
      DiagnosticsManager.setSubmitter(got::add);
      assertEquals(1, got.size());
      assertTrue(got.toString().contains("pending-x"));
      got.clear();
      // A rate of 0 samples this call out, so no current action is opened.
      dm.recordInstrumentation("off", 0, "medium");
      assertNull(DiagnosticsManager.currentAction());
      // Eight calls at rate 1 fit without any report. The ninth, a8, overflows, is reported by
      // name, and marks the current action with instrumentation-error=overflow.
      for (int i = 0; i < 8; i++) {
        dm.recordInstrumentation("a" + i, 1, "medium");
      }
      assertTrue(got.isEmpty());
      dm.recordInstrumentation("a8", 1, "medium");
      assertTrue(got.toString().contains("caused overflow: a8"));
      assertEquals("overflow", DiagnosticsManager.currentAction().attributes.get("instrumentation-error"));
      DiagnosticsManager.endAction();
      assertNull(DiagnosticsManager.currentAction());
      got.clear();
      // %d with a String argument makes formatting fail. The raw pattern is still logged as a
      // warning, and the IllegalFormatConversionException is submitted.
      DiagnosticsManager.warn("bad %d", "x");
      assertTrue(logged(Log.WARN, "Garlador", "bad %d"));
      assertTrue(got.toString().contains("IllegalFormatConversion"));
    } finally {
      submitter().set(dm, old);
    }
  }
}
