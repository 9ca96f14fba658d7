package co.garlador.garlador;

/** Settings every GIF encode reads. */
class GifSettings {
  /** The palette set through Garlador.setGifColorTable, null for the default one. */
  static volatile GifColorTable colorTable;
}
