package co.garlador.garlador;

/** What feeding one frame to an encoder gave. */
enum FrameResult {
  COMPLETE,
  INCOMPLETE,
  ERROR
}
