package co.garlador.garlador;

/** Puts the host app's version on the current action. */
class HostVersionReporter {
  static void report(String version) {
    DiagnosticsManager.putAttribute("hostVersion", version);
  }
}
