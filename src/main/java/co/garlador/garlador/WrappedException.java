package co.garlador.garlador;

/** A failure that DiagnosticsManager records and then throws on to the caller. */
class WrappedException extends RuntimeException {
  WrappedException(Throwable cause) {
    super(cause);
  }
}
