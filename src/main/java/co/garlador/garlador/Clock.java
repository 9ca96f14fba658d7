package co.garlador.garlador;

/** The service's time: the system clock plus the offset the service reported. */
class Clock {
  private static volatile long offset;

  static void setOffset(long offsetMillis) {
    offset = offsetMillis;
  }

  static long currentTimeMillis() {
    return System.currentTimeMillis() + offset;
  }
}
