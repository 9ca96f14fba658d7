/*
 * Runs one encoder's part of a share: it reuses the stored media file if one already exists,
 * otherwise it encodes the recording's frames to a temporary file and moves that into storage, or
 * writes the fallback image when encoding yields nothing. Tasks of the encoders taking part in one
 * share meet at the shared barrier before they go on. Only freshly encoded media that persist
 * accepts is uploaded; cached media never is.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

class EncodeTask implements Runnable {
    final MediaEncoder encoder;
    final Context context;
    final Recording recording;
    /**
     * System.nanoTime() taken when the task was queued; the queueWaitMs attribute is measured from
     * it.
     */
    final long startNanos;
    final Share share;
    final ImmutableShareConfig config;
    final CyclicBarrier barrier;
    final ServerClient server;

    EncodeTask(MediaEncoder encoder, Context context, Recording recording, long startNanos, Share share, ImmutableShareConfig config, CyclicBarrier barrier, ServerClient server) {
        this.encoder = encoder;
        this.context = context;
        this.recording = recording;
        this.startNanos = startNanos;
        this.share = share;
        this.config = config;
        this.barrier = barrier;
        this.server = server;
    }

    @Override
    public void run() {
        File mediaFile = this.encoder.getMediaType().getMediaFile(this.context, this.recording.getRecordingId(), this.recording.getMediaId());

        // Decided once, before anything is written, so the later branches know whether the file
        // came from an earlier run; a cached file skips encoding, fallback and upload.
        final boolean cached = mediaFile.exists();
        if (!cached) {
            DiagnosticsManager.instrumentLow("encode");

            DiagnosticsManager.recordQueueWait(this.startNanos);

            File tempMedia = null;
            try {
                if (!Utils.deleteIfExists(mediaFile)) {
                    DiagnosticsManager.warn("Unable to delete existing media file at %s. This may result in a stale version of the media being shared", mediaFile.getAbsolutePath());
                }

                final List<File> frames = this.recording.getFrames(2000L);

                DiagnosticsManager.putAttribute("referralCode", this.share.getReferralCode());
                DiagnosticsManager.putAttribute("recording", this.recording);
                DiagnosticsManager.putAttribute("format", this.encoder.getMediaType());

                // An EncodeException only records the error on the current action and leaves
                // tempMedia null, which sends the task down the fallback path below.
                try {
                    tempMedia = this.encoder.encode(this.context, this.recording, frames);
                } catch (EncodeException e) {
                    DiagnosticsManager.submitThrowable(e);
                    DiagnosticsManager.warn("Failed to encode media: %s", e.getMessage());
                }
            } catch (RuntimeException e) {
                DiagnosticsManager.reportThrowable(e);
            } finally {
                // Closes the action started above even when encoding throws, so the thread's
                // action stack does not keep growing.
                DiagnosticsManager.endAction();
            }

            // On the fallback path the task still takes part in the barrier, whatever the wait
            // returns, so the other encoders waiting on it can proceed.
            if (tempMedia == null) {
                this.encoder.useFallback(this.context, this.config);
                this.encoder.awaitBarrier(this.barrier);
                return;
            }

            this.encoder.moveToStorage(this.context, tempMedia, this.recording.getRecordingId(), this.recording.getMediaId());
        } else {
            DiagnosticsManager.debugFormat("Found cached media file for media id %s, reusing", this.recording.getMediaId());
        }

        // Encoders other than Mp4Encoder wait for the others before uploading and give up if the
        // wait is interrupted or the barrier breaks; a timeout still counts as success.
        if (!(this.encoder instanceof Mp4Encoder) && !this.encoder.awaitBarrier(this.barrier)) {
            return;
        }

        if (cached) {
            DiagnosticsManager.debug("Not uploading media since a cached version was found");
        } else {
            if (this.encoder.persist(this.context, this.recording.getRecordingId(), this.recording.getMediaId())) {
                server.upload(this.context, this.encoder.getMediaType(), mediaFile, this.share);
            }
        }

        // Mp4Encoder reaches the barrier only after its upload, so the other encoders' waits end
        // once the MP4 has been handled.
        if (this.encoder instanceof Mp4Encoder) {
            this.encoder.awaitBarrier(this.barrier);
        }
    }
}
