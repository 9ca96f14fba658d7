package co.garlador.garlador;

/** A preview frame's file and how long it is shown. */
public class PreviewFrame {
  public final String path;
  public final int delayMs;

  public PreviewFrame(String path, int delayMs) {
    this.path = path;
    this.delayMs = delayMs;
  }
}
