/*
 * Lets callers set recording settings in a chain, where a field nobody set stays null. mergedOver
 * then builds a new config from this one, filling each null field from the defaults. Neither this
 * config nor the defaults is changed by the merge.
 */
package co.garlador.garlador;

import android.graphics.Rect;

import java.lang.ref.WeakReference;

/** The public builder of a recording's settings; fields left unset take the default config's. */
public class RecordingConfig extends ImmutableRecordingConfig {
  public RecordingConfig() {
  }

  public RecordingConfig id(String id) {
    this.recordingId = id;
    return this;
  }

  public RecordingConfig maxFrames(int maxFrames) {
    this.maxFrames = maxFrames;
    return this;
  }

  public RecordingConfig bounds(Rect bounds) {
    this.bounds = bounds;
    return this;
  }

  public RecordingConfig frameRate(int frameRate) {
    this.frameRate = frameRate;
    return this;
  }

  public RecordingConfig playbackFrameRate(int playbackFrameRate) {
    this.playbackFrameRate = playbackFrameRate;
    return this;
  }

  public RecordingConfig lastFrameDelay(int lastFrameDelay) {
    this.lastFrameDelay = lastFrameDelay;
    return this;
  }

  public RecordingConfig lastFrameOverlay(int drawableResId) {
    this.lastFrameOverlay = drawableResId;
    return this;
  }

  public RecordingConfig lastFrameOverlayAsset(String assetPath) {
    this.lastFrameOverlayAsset = assetPath;
    return this;
  }

  public RecordingConfig overflowStrategy(OverflowStrategy strategy) {
    // The strategy is held only weakly, so this config does not keep it alive.
    this.overflowStrategy = new WeakReference<>(strategy);
    return this;
  }

  /** A new config: this one's fields, the unset ones taken from the defaults (which may be null). */
  RecordingConfig mergedOver(ImmutableRecordingConfig defaults) {
    // With null defaults, the unset fields get whatever a new ImmutableRecordingConfig holds.
    ImmutableRecordingConfig d = defaults == null ? new ImmutableRecordingConfig() : defaults;
    RecordingConfig merged = new RecordingConfig();
    // Each field is merged on its own: if maxFrames was never set and the defaults hold 30, the
    // merged config gets 30.
    merged.recordingId = or(recordingId, d.recordingId);
    merged.maxFrames = or(maxFrames, d.maxFrames);
    merged.bounds = or(bounds, d.bounds);
    merged.lastFrameOverlay = or(lastFrameOverlay, d.lastFrameOverlay);
    merged.lastFrameOverlayAsset = or(lastFrameOverlayAsset, d.lastFrameOverlayAsset);
    merged.overflowStrategy = or(overflowStrategy, d.overflowStrategy);
    merged.frameRate = or(frameRate, d.frameRate);
    merged.playbackFrameRate = or(playbackFrameRate, d.playbackFrameRate);
    merged.lastFrameDelay = or(lastFrameDelay, d.lastFrameDelay);
    // peakLocation has no setter in this class but is merged like the other fields.
    merged.peakLocation = or(peakLocation, d.peakLocation);
    return merged;
  }

  private static <T> T or(T value, T fallback) {
    // Only null counts as unset, so maxFrames(0) stays 0 and does not take the default.
    return value != null ? value : fallback;
  }
}
