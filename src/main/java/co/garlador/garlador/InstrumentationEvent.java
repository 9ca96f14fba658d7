package co.garlador.garlador;

import java.util.LinkedHashMap;
import java.util.Map;

/** One instrumented action: its name, thread, duration and the attributes put on it. */
class InstrumentationEvent {
  final String action;
  final String frequency;
  final String threadName = Thread.currentThread().getName();
  final Map<String, Object> attributes = new LinkedHashMap<>();
  private final long startNanos = System.nanoTime();
  private long durationMs;

  InstrumentationEvent(String action, String frequency) {
    this.action = action;
    this.frequency = frequency;
  }

  /** Stamps the time since the event was created. */
  void finish() {
    durationMs = (System.nanoTime() - startNanos) / 1000000L;
  }

  /** Writes "action key=value key2=\"text\" ..." for the log. */
  void appendTo(StringBuilder s) {
    s.append(action);
    for (Map.Entry<String, Object> e : attributes.entrySet()) {
      s.append(' ');
      Object value = e.getValue();
      if (value instanceof DebugValue) {
        ((DebugValue) value).appendTo(s, e.getKey());
        continue;
      }
      s.append(e.getKey()).append('=');
      if (value instanceof String) {
        appendValue(s, (String) value);
      } else {
        s.append(value);
      }
    }
  }

  /** Appends the value in double quotes, or null. */
  static void appendValue(StringBuilder s, String value) {
    if (value == null) {
      s.append("null");
    } else {
      s.append('"').append(value).append('"');
    }
  }

  /** Writes the event's fields and attributes, as a submission carries them. */
  void writeTo(ParameterSink sink) {
    sink.put("action", action);
    sink.put("frequency", frequency);
    sink.put("thread", threadName);
    sink.put("durationMs", durationMs);
    for (Map.Entry<String, Object> e : attributes.entrySet()) {
      if (e.getValue() instanceof DebugValue) {
        ((DebugValue) e.getValue()).writeTo(sink, e.getKey());
      } else {
        sink.put(e.getKey(), e.getValue());
      }
    }
  }
}
