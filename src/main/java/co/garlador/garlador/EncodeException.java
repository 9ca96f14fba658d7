package co.garlador.garlador;

/** An encoder could not produce its media. */
class EncodeException extends Exception {
  EncodeException(String message, Throwable cause) {
    super(message, cause);
  }
}
