package co.garlador.garlador;

/** Receives named values, for example the fields of a submission. */
interface ParameterSink {
  void put(String name, Object value);
}
