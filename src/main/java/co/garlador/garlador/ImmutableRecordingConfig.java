/*
 * Holds recording settings in nullable fields and returns a default for each unset one: 10 fps
 * capture, 12 fps playback, 50 frames, a 1000 ms last-frame delay, a peak location of 0.7 and the
 * LATEST overflow strategy. The frame overlay is built on first request and cached.
 * prepareRecording creates the overflow handler before handing the config to a new Recording.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;

import java.lang.ref.Reference;
import java.util.Locale;

class ImmutableRecordingConfig {
    private static final OverflowStrategy DEFAULT_OVERFLOW_STRATEGY = OverflowStrategy.LATEST;
    String recordingId;
    Integer maxFrames;
    Rect bounds;
    Integer lastFrameOverlay;
    String lastFrameOverlayAsset;
    Reference<OverflowStrategy> overflowStrategy;
    Integer frameRate;
    BaseOverflowStrategy overflowHandler;
    Integer playbackFrameRate;
    FrameOverlay frameOverlay;
    Integer lastFrameDelay;
    Double peakLocation;

    public String getRecordingId() {
        return recordingId == null ? "" : recordingId;
    }

    Rect getBounds() {
        return bounds;
    }

    public int getFrameRate() {
        return frameRate == null ? 10 : frameRate;
    }

    public int getPlaybackFrameRate() {
        return playbackFrameRate == null ? 12 : playbackFrameRate;
    }

    public int getLastFrameDelay() {
        return lastFrameDelay == null ? 1000 : lastFrameDelay;
    }

    public double getPeakLocation() {
        return peakLocation == null ? 0.7 : peakLocation;
    }

    public OverflowStrategy getOverflowStrategy() {
        // An unset reference yields LATEST. A set reference returns whatever get() gives, which is
        // null once the Reference has been cleared.
        return overflowStrategy == null ? DEFAULT_OVERFLOW_STRATEGY : overflowStrategy.get();
    }

    public int getMaxFrames() {
        return maxFrames == null ? 50 : maxFrames;
    }

    public int getLastFrameOverlay() {
        // Valid only once lastFrameOverlay is set, because unboxing a null Integer throws
        // NullPointerException.
        return lastFrameOverlay;
    }

    public String getLastFrameOverlayAsset() {
        return lastFrameOverlayAsset;
    }

    // Builds the overlay from the resource or the asset on first use and caches it
    FrameOverlay resolveFrameOverlay() {
        FrameOverlay frameOverlay = this.frameOverlay;
        if (frameOverlay != null) {
            return frameOverlay;
        }

        // The resource index wins when both sources are set. With neither set the result is null,
        // so nothing is cached and every call repeats these checks.
        FrameOverlay result = null;
        if (lastFrameOverlay != null) {
            result = new FrameOverlayByIndex(lastFrameOverlay);
        } else if (lastFrameOverlayAsset != null) {
            result = new AssetFrameOverlay(lastFrameOverlayAsset);
        }

        this.frameOverlay = result;
        return result;
    }

    @Override
    public String toString() {
        // resolveFrameOverlay is called twice here, and both calls return the same cached object
        // once an overlay exists.
        return String.format(Locale.ENGLISH, "RecordingConfig(id=\"%s\", maxFrames=%d, lastFrameDelay=%dms, frameRate=%dfps, playbackFrameRate=%dfps, " +
                        "overflowStrategy=\"%s\", %s)",
                getRecordingId(), getMaxFrames(), getLastFrameDelay(), getFrameRate(), getPlaybackFrameRate(), getOverflowStrategy(),
                resolveFrameOverlay() == null ? "lastFrameOverlay=null" : resolveFrameOverlay().toString());
    }

    Recording prepareRecording(Context context) {
        // The handler is stored on this config before the Recording is built from it. Each call
        // replaces the previous handler.
        overflowHandler = BaseOverflowStrategy.create(context, getOverflowStrategy());
        return new Recording(this);
    }
}
