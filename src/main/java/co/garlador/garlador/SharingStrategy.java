package co.garlador.garlador;

/** How a share points back to the app. */
public enum SharingStrategy {
  /** The share carries the link. */
  LINK
}
