package co.garlador.garlador;

/** What a recording does with a frame beyond its maxFrames. */
public enum OverflowStrategy {
  // Drops the oldest frame
  LATEST
}
