package co.garlador.garlador;

import java.util.LinkedHashMap;
import java.util.Map;

/** An encoder could not be set up or run; carries a category and extras for diagnostics. */
class EncoderException extends Exception {
  private final String category;
  private final Map<String, Object> extras = new LinkedHashMap<>();

  EncoderException(String category, String message) {
    super(message);
    this.category = category;
  }

  EncoderException(String category, String message, Throwable cause) {
    super(message, cause);
    this.category = category;
  }

  void putExtra(String name, Object value) {
    extras.put(name, value);
  }

  /** Puts the category and extras on the current action, then reports this exception. */
  void report() {
    DiagnosticsManager.putAttribute("category", category);
    for (Map.Entry<String, Object> extra : extras.entrySet()) {
      DiagnosticsManager.putAttribute(extra.getKey(), extra.getValue());
    }
    DiagnosticsManager.reportThrowable(this);
  }
}
