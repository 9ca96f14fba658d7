package co.garlador.garlador;

import java.util.List;

/** The frames of a preview and the playback position, which starts before the first frame. */
public class PreviewData {
  private final List<PreviewFrame> frames;
  private int index = -1;
  private boolean repeat;

  public PreviewData(List<PreviewFrame> frames) {
    this.frames = frames;
  }

  public int getNumberOfFrames() {
    return frames.size();
  }

  /** Advances; past the last frame it gives null, or the first frame again when repeating. */
  public synchronized PreviewFrame getNextFrame() {
    if (index + 1 >= frames.size()) {
      if (!repeat || frames.isEmpty()) {
        return null;
      }
      index = -1;
    }
    return frames.get(++index);
  }

  /** The frame at the position; the first one before any advance. */
  public synchronized PreviewFrame getCurrentFrame() {
    return frames.get(Math.max(index, 0));
  }

  public synchronized void setRepeat(boolean repeat) {
    this.repeat = repeat;
  }
}
