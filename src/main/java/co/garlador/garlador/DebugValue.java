package co.garlador.garlador;

/** An attribute value that writes its own fields under the attribute's name. */
interface DebugValue {
  void writeTo(ParameterSink sink, String name);

  void appendTo(StringBuilder s, String name);
}
