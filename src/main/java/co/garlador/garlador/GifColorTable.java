package co.garlador.garlador;

/** The palette of shared GIFs: 1 to 256 colours as 0xRRGGBB. */
public class GifColorTable {
  private final int[] colors;

  public GifColorTable(int... rgbColors) {
    if (rgbColors.length < 1 || rgbColors.length > 256) {
      throw new IllegalArgumentException("A GIF color table holds 1 to 256 colors");
    }
    colors = rgbColors.clone();
  }

  int[] getColors() {
    return colors;
  }
}
