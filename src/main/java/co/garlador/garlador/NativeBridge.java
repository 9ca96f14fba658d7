package co.garlador.garlador;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** The plain Java bridge, used when the native library is absent. */
class NativeBridge {
  void setDebugEnabled(boolean enabled) {
    // No native side to sync.
  }

  /** The "flags" (x86) or "Features" (Arm) line of /proc/cpuinfo, null when none. */
  String getCpuFlags() {
    try (BufferedReader in = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
      String line;
      while ((line = in.readLine()) != null) {
        if (line.startsWith("flags") || line.startsWith("Features")) {
          return line.substring(line.indexOf(':') + 1).trim();
        }
      }
    } catch (IOException e) {
      DiagnosticsManager.debugFormat("Can't read /proc/cpuinfo: %s", e);
    }
    return null;
  }

  // Render-thread hooks of the native capture; without it they only log.
  void initThread() {
    if (DiagnosticsManager.isDebugEnabled()) {
      JNI.log("initThread: no native renderer");
    }
  }

  void notifyComplete() {
    if (DiagnosticsManager.isDebugEnabled()) {
      JNI.log("notifyComplete: no native renderer");
    }
  }
}
