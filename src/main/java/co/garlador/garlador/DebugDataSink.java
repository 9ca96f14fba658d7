package co.garlador.garlador;

import java.util.Map;

/** Takes diagnostics reports to the service. */
interface DebugDataSink {
  void submit(Map<String, Object> data);
}
