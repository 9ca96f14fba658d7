/*
 * Plays a sequence of decoded preview frames as an animation inside an ImageView. Frames are shown
 * from the main-thread handler, while decode and cleanup work is queued on the frameLoader
 * handler. showNextFrame shows the prepared drawable, reschedules loadFrameTask after the current
 * frame's delay and queues advanceTask on frameLoader. The running flag is read by both threads
 * and gates that loop: start sets it, and stop or a missing next frame clears it. Decoded
 * drawables pass between threads through loadedDrawable, written under drawableLock, and
 * readyDrawable, read by showNextFrame.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class GifImageView extends ImageView implements Animatable {
    private final PreviewData previewData;
    private final Handler mainHandler;

    private Bitmap altBitmap;
    private Bitmap primaryBitmap;

    /**
     * Reused for every decode. inSampleSize 1 keeps full resolution and ARGB_8888 uses 4 bytes per
     * pixel. loadFrame swaps inBitmap between altBitmap and primaryBitmap.
     */
    private final BitmapFactory.Options decodeOptions;

    Drawable loadedDrawable;
    Drawable readyDrawable;

    private final Runnable advanceTask = new FrameAdvanceTask(this);
    private final Runnable loadFrameTask = new FrameLoadTask(this);

    private final AtomicBoolean running = new AtomicBoolean(false);

    final AtomicLong startTimeNanos = new AtomicLong();

    final Frame frameInfo;

    final Handler frameLoader = Utils.createBackgroundHandler("GifImageViewFrameLoader");
    // Alternates between the two reusable decode bitmaps
    private boolean usingAltBitmap = true;

    final Object drawableLock = new Object();

    /**
     * Holds whether playback was running when window focus was last lost, so that regaining focus
     * restarts only a loop that was playing.
     */
    private boolean resumeOnFocus = false;

    private GifImageView(Context context, PreviewData previewData) {
        super(context);
        this.previewData = previewData;
        mainHandler = new Handler(context.getMainLooper());
        this.frameInfo = new Frame(0, 0);

        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = 1;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    static GifImageView create(Context context, PreviewData previewData) {
        GifImageView ret = new GifImageView(context, previewData);
        ret.postToFrameLoader(new ViewAction(ret));
        return ret;
    }

    @Override
    public void start() {
        DiagnosticsManager.instrumentMedium("preview-start");
        try {
            // With zero frames nothing is scheduled, and running keeps its previous value.
            if (getNumberOfFrames() == 0) {
                DiagnosticsManager.debug("No frames to show");
                return;
            }

            startTimeNanos.set(System.nanoTime());
            running.set(true);
            // A display task still queued from an earlier start is dropped, so only one loop runs.
            mainHandler.removeCallbacks(loadFrameTask);
            mainHandler.post(loadFrameTask);
        } catch (RuntimeException e) {
            DiagnosticsManager.reportThrowable(e);
        } finally {
            DiagnosticsManager.endAction();
        }
    }

    @Override
    public void stop() {
        DiagnosticsManager.instrumentMedium("preview-stop");
        try {
            if (!running.get()) {
                return;
            }

            running.set(false);
        } catch (RuntimeException e) {
            DiagnosticsManager.reportThrowable(e);
        } finally {
            DiagnosticsManager.endAction();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // start also records a new startTimeNanos, so a resumed loop counts from the moment focus
        // returned.
        if (hasWindowFocus) {
            if (resumeOnFocus) {
                start();
            }
        } else {
            resumeOnFocus = running.get();
            stop();
        }
    }

    public int getNumberOfFrames() {
        return previewData.getNumberOfFrames();
    }

    public void destroy() {
        DiagnosticsManager.instrumentMedium("preview-destroy");
        try {
            stop();
            // stop runs first so showNextFrame stops rescheduling. DestroyTask then runs on
            // frameLoader after any work already queued there.
            frameLoader.post(new DestroyTask(this));
        } catch (RuntimeException e) {
            DiagnosticsManager.reportThrowable(e);
        } finally {
            DiagnosticsManager.endAction();
        }
    }

    final void showNextFrame() {
        if (!running.get()) {
            return;
        }

        // Read once into a local so the null check and setImageDrawable see the same object even
        // if another thread replaces the field. A null keeps the image already shown.
        Drawable readyDrawable = this.readyDrawable;
        if (readyDrawable != null) {
            setImageDrawable(readyDrawable);
        }

        // The next display step waits for the current frame's delayMs, for example 80 ms when
        // delayMs is 80. advanceTask is queued on frameLoader at the same moment, so it runs
        // during that wait.
        mainHandler.postDelayed(loadFrameTask, previewData.getCurrentFrame().delayMs);
        postToFrameLoader(advanceTask);
    }

    final void loadFrame() {
        DiagnosticsManager.instrumentHighFrequency("preview-load-frame");
        try {
            PreviewFrame frame = previewData.getNextFrame();
            // Clearing running here makes the next showNextFrame return without rescheduling,
            // which ends playback.
            if (frame == null) {
                running.set(false);
                DiagnosticsManager.putAttribute("noFrame", true);
                return;
            }

            Bitmap bitmap = BitmapLoader.getInstance().getFrameDecoder().decode(frame.path, decodeOptions, frameInfo);
            // A failed decode leaves the slots as they are, so the next decode does not go into
            // the bitmap still on screen. loadedDrawable then keeps the previous frame.
            if (bitmap == null) {
                DiagnosticsManager.putAttribute("error", "decode-frame");
                DiagnosticsManager.warn("Unable to decode frame, skipping");
                return;
            } else {
                DiagnosticsManager.putAttribute("width", bitmap.getWidth());
                DiagnosticsManager.putAttribute("height", bitmap.getHeight());
            }

            // A slot captures inBitmap the first time it is non-null while that slot is current,
            // then the flag flips and inBitmap becomes the other slot. For example, with
            // usingAltBitmap true and inBitmap B1, altBitmap becomes B1, the flag turns false, and
            // the next decode gets primaryBitmap, still null at first.
            if (usingAltBitmap && altBitmap == null && decodeOptions.inBitmap != null) {
                altBitmap = decodeOptions.inBitmap;
            } else if (!usingAltBitmap && primaryBitmap == null && decodeOptions.inBitmap != null) {
                primaryBitmap = decodeOptions.inBitmap;
            }
            usingAltBitmap = !usingAltBitmap;
            decodeOptions.inBitmap = usingAltBitmap ? altBitmap : primaryBitmap;

            DiagnosticsManager.putAttribute("duration", frame.delayMs);

            Drawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);

            synchronized (drawableLock) {
                loadedDrawable = drawable;
            }
        } catch (RuntimeException e) {
            DiagnosticsManager.reportThrowable(e);
        } finally {
            DiagnosticsManager.endAction();
        }
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    public void setRepeat(boolean repeat) {
        previewData.setRepeat(repeat);
    }

    final void preloadFirstFrame() {
        loadFrame();

        // FirstFrameTask receives the latch on the main handler while this thread blocks. With
        // more than one frame, the second decode waits up to 2 seconds for the count-down and
        // proceeds anyway once that times out.
        CountDownLatch countDown = new CountDownLatch(1);
        mainHandler.post(new FirstFrameTask(this, countDown));
        if (getNumberOfFrames() > 1) {
            try {
                countDown.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                DiagnosticsManager.debug("Interrupted while waiting for first frame to be displayed");
                // The interrupt flag is restored for the caller, and the second frame is not
                // loaded.
                Thread.currentThread().interrupt();
                return;
            }

            loadFrame();
        }
    }

    void postToFrameLoader(Runnable task) {
        frameLoader.post(task);
    }
}
