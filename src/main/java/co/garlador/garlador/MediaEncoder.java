/*
 * Base for the media encoders: it builds the process-wide encoder list once and gives each encoder
 * its own handler, on which scheduled EncodeTasks run one after another. Subclasses supply the
 * media type, encoding, persistence and the handler. The shared helpers wait on a share's barrier,
 * move encoded or fallback files into place and shut the handler's looper down.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class MediaEncoder {

    /**
     * Built once by getEncoders; it holds either an Mp4Encoder followed by a FallbackEncoder, or
     * just the FallbackEncoder.
     */
    private static volatile List<MediaEncoder> encoders;
    private static volatile EncoderRegistry encoderCache;

    /**
     * createHandler is called while the base class is being constructed, before any subclass field
     * initializers have run, so an implementation cannot rely on its own fields.
     */
    private final Handler handler = createHandler();

    /**
     * Later calls return the cached list and ignore their context.
     */
    static synchronized List<MediaEncoder> getEncoders(Context context) {
        if (encoders != null) {
            return encoders;
        }

        List<MediaEncoder> result = new ArrayList<>(2);
        Mp4Encoder encoder = null;
        boolean added = false;

        // Used as the video size when no WindowManager is available; otherwise the default
        // display's size in pixels is used, e.g. 1080x2340 on a 1080 by 2340 screen.
        int width = 800;
        int height = 640;
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Point screenSize = new Point();
            wm.getDefaultDisplay().getSize(screenSize);
            width = screenSize.x;
            height = screenSize.y;
        }

        try {
            encoder = new Mp4Encoder();

            boolean useCustomProfile = false;
            encoder.configureCodec(encoder.createFormat(width, height, useCustomProfile), 10);
            result.add(encoder);
            added = true;
        } catch (EncoderException e) {
            e.report();
        } catch (RuntimeException e) {
            DiagnosticsManager.reportThrowable(e);
        } finally {
            // Only an encoder that could not be set up is shut down
            if (encoder != null && !added) {
                encoder.shutdown();
            }
        }

        // The fallback encoder is always appended last, so the list is never empty even when the
        // MP4 setup fails.
        result.add(new FallbackEncoder());

        encoders = result;

        return encoders;
    }

    static synchronized EncoderRegistry getEncoderCache() {
        if (encoderCache != null) {
            return encoderCache;
        }

        encoderCache = new EncoderRegistry();

        return encoderCache;
    }

    /**
     * Unlike getEncoderCache, this never creates the registry and returns null until it has been
     * created.
     */
    static EncoderRegistry peekEncoderCache() {
        return encoderCache;
    }

    abstract MediaType getMediaType();

    /**
     * The start time is taken here, at scheduling, so the task's queueWaitMs covers the time spent
     * waiting in the handler's queue.
     */
    void encodeScheduled(Context context, Recording recording, ImmutableShareConfig config, Share share, ServerClient server, CyclicBarrier barrier) {
        final long queueStart = System.nanoTime();
        final EncodeTask task = new EncodeTask(
                this,
                context,
                recording,
                queueStart,
                share,
                config,
                barrier,
                server
        );

        post(task);
    }

    abstract File encode(Context context, Recording recording, List<File> frames) throws EncodeException;

    abstract boolean persist(Context context, String recordingId, String mediaId);

    boolean awaitBarrier(CyclicBarrier barrier) {
        if (barrier == null) {
            return true;
        }

        try {
            // A timeout breaks the barrier for every party still waiting, who then get
            // BrokenBarrierException and a false result, while the party that timed out is told
            // true.
            barrier.await(5, TimeUnit.SECONDS);

            return true;
        } catch (InterruptedException e) {
            DiagnosticsManager.debug("Interrupted while waiting for other encoders to finish");
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        } catch (BrokenBarrierException e) {
            DiagnosticsManager.debug("Barrier was broken while waiting for other encoders to finish");
        } catch (TimeoutException e) {
            DiagnosticsManager.debug("Timed out while waiting for other encoders to finish");
            return true;
        }

        return false;
    }

    void useFallback(Context context, ImmutableShareConfig config) {
        DiagnosticsManager.debug("Failed to add frames or failed to persist. Attempting to use fallback image.");

        // nanoTime start for writeFallbackMs; nothing is recorded when Utils.writeFallback returns
        // null.
        long savingFallback = System.nanoTime();
        File fallback = Utils.writeFallback(context, config);
        if (fallback == null) {
            return;
        }
        DiagnosticsManager.recordElapsed("writeFallbackMs", savingFallback);
        DiagnosticsManager.putAttribute("mediaType", getMediaType());
        DiagnosticsManager.putAttribute("fallbackType", Utils.getFileExtension(fallback.getName()));
        // The fallback ends up as a file named fallback in the directory Utils.writeFallback wrote
        // to.
        File fallbackFile = new File(fallback.getParentFile(), "fallback");
        renameMedia(fallback, fallbackFile);
    }

    void moveToStorage(Context context, File tempMedia, String recordingId, String mediaId) {
        File stored = getMediaType().getMediaFile(context, recordingId, mediaId);
        renameMedia(tempMedia, stored);
    }

    /**
     * A failed rename marks the current action with error failed-rename and tries to remove the
     * temp file so it is not left behind.
     */
    private void renameMedia(File tempMedia, File stored) {
        if (tempMedia.renameTo(stored)) {
            return;
        }

        DiagnosticsManager.debugFormat("Failed to rename temp media: %s", tempMedia.getAbsolutePath());
        DiagnosticsManager.putAttribute("error", "failed-rename");
        // Try to delete it, usually doesn't work, still try it.
        if (!tempMedia.delete()) {
            DiagnosticsManager.debugFormat("Unable to delete temp media at %s", tempMedia.getAbsolutePath());
        }
    }

    /**
     * The ARGB_8888 bitmap of width by height is set as inBitmap, so a decode with these options
     * reuses it instead of allocating; e.g. 800x640 takes 800*640*4 = 2,048,000 bytes.
     */
    BitmapFactory.Options createBitmapOptions(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inBitmap = bitmap;
        return options;
    }

    abstract Handler createHandler();

    void post(Runnable task) {
        this.handler.post(task);
    }

    /**
     * Drops all queued tasks first, so quitSafely leaves nothing to run and the handler's thread
     * stops; tasks posted afterwards do not run.
     */
    void shutdown() {
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quitSafely();
    }
}
