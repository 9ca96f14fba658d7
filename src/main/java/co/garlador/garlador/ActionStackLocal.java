package co.garlador.garlador;

import java.util.Stack;

/** Each thread's stack of instrumented actions in progress, empty at first. */
class ActionStackLocal extends ThreadLocal<Stack<InstrumentationEvent>> {
  // The manager whose actions these are; the stacks need nothing from it.
  ActionStackLocal(DiagnosticsManager manager) {
  }

  @Override
  protected Stack<InstrumentationEvent> initialValue() {
    return new Stack<>();
  }
}
