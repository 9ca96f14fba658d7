/*
 * Encodes a list of image frame files into an H.264 MP4 file, using a MediaCodec encoder fed
 * through an input surface and a MediaMuxer that writes its output. encode runs one attempt that
 * asks for the highest listed AVC profile the encoder reports, and retries once without profile
 * and level if that attempt yields no file. Each attempt resets the shared per-run fields,
 * configures and starts the codec, then alternates between drawing one decoded bitmap onto the
 * surface and draining encoded output into the muxer. The muxer is created only when the codec
 * first reports its output format. The last frame may get an overlay and extra hold frames before
 * end of input is signalled, and every resource is released in a finally block.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Encodes a series of video frames into an MP4 recording
 */
class Mp4Encoder extends MediaEncoder {

    /**
     * AVC profiles that may be requested explicitly; the initial capacity of 6 and load factor of
     * 1.0 size the set for its six entries.
     */
    private static final Set<Integer> supportedProfiles = new HashSet<Integer>(6, 1.0F);
    private InputSurface inputSurface;

    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;
    private ByteBuffer[] outputBuffers;
    private int trackIndex;
    private MediaMuxer mediaMuxer;
    /**
     * Per-attempt state follows; encodeAttempt resets it before each run, so these fields hold
     * data for only one encoding at a time.
     */
    private volatile Recording recording;
    /**
     * Counts frames that drawFrame accepted; it drives presentation timestamps and decides whether
     * the attempt succeeded.
     */
    private int encodedFrames;
    private long frameLoadTimeMs;
    /**
     * Read by encode after the first attempt; createFormat clears it when no listed profile was
     * found, which suppresses a pointless retry.
     */
    private boolean useCustomProfile;

    static {
        supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422);
        supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10);
        supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileExtended);
        supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
        supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
    }

    @Override
    File encode(final Context context, final Recording recording, final List<File> frames) throws EncodeException {

        // A null result means failure, from no encoded frames, no muxer, or a reported
        // EncoderException.
        File recordingFile = encodeAttempt(context, recording, frames, true);

        if (recordingFile == null && useCustomProfile) {
            DiagnosticsManager.putAttribute("retry", true);
            DiagnosticsManager.debug("Failed to encode with custom profile/level combination. " +
                    "Attempting again without these settings");
            recordingFile = encodeAttempt(context, recording, frames, false);
        }

        return recordingFile;
    }

    private File encodeAttempt(final Context context,
                               final Recording recording,
                               final List<File> frames,
                               final boolean useCustomProfile) throws EncodeException {

        this.recording = recording;
        // These resets matter because the retry reuses this instance, and stale counts or a stale
        // muxer from the first attempt would corrupt the second.
        this.trackIndex = 0;
        this.encodedFrames = 0;
        this.frameLoadTimeMs = 0;
        this.mediaMuxer = null;
        this.useCustomProfile = useCustomProfile;

        final int frameRate = recording.getFrameRate();
        final Frame reusableFrame = new Frame(0, 0);

        try {

            final MediaFormat format = createFormat(recording.getWidth(), recording.getHeight(),
                    useCustomProfile);
            // configureCodec also creates bufferInfo, which drainEncoder needs, so it must run
            // before the loop.
            codec = configureCodec(format, frameRate);
            inputSurface = new InputSurface(codec.createInputSurface());
            codec.start();

            File output = getMediaType().getOutputFile(context, recording.getRecordingId(), recording.getMediaId());

            if (!Utils.deleteIfExists(output)) {
                DiagnosticsManager.debug("Unable to delete previous MP4 file.");
            }

            // The surface's context must be current on this thread before any drawFrame call.
            inputSurface.makeCurrent();

            // decode to bitmaps and send to surface
            final BitmapFactory.Options options = createBitmapOptions(recording.getWidth(),
                    recording.getHeight());

            int index = 0;
            boolean finished = false;
            FrameResult frameResult = FrameResult.INCOMPLETE;

            outputBuffers = codec.getOutputBuffers();

            // A frame is encoded only until a COMPLETE result, after which the loop only drains
            // until the codec reports end of stream. After an ERROR (an undecodable non-final
            // frame) the drain is skipped and the next frame is tried at once.
            while (!finished) {

                if (frameResult != FrameResult.COMPLETE) {
                    frameResult = encodeFrame(context, options, frames, frameRate,
                            index, reusableFrame);
                    index++;
                }

                if (frameResult != FrameResult.ERROR) {
                    finished = drainEncoder(context);
                }
            }

            // For example, 40 frames with 37 drawn records 3 failed frames.
            DiagnosticsManager.putAttribute("failedFrames",
                    frames.size() - encodedFrames);
            DiagnosticsManager.putAttribute("frameLoadTimeMs", frameLoadTimeMs);

            // If no frames were successfully encoded, or no muxer was made to write them,
            // consider it a failure and return null.
            if (encodedFrames <= 0 || mediaMuxer == null) {
                return null;
            }

            return output;

        } catch (EncoderException ex) {
            // Reported encoder errors end the attempt with null after cleanup, which lets encode
            // retry. Other runtime failures are wrapped and rethrown instead.
            DiagnosticsManager.reportThrowable(ex);
        } catch (RuntimeException ex) {
            DiagnosticsManager.reportException("Exception during encoding", ex);
            throw new EncodeException("Unknown error", ex);
        } finally {

            reusableFrame.recycle();

            releaseResources();
        }

        return null;
    }

    @Override
    boolean persist(final Context context, String recordingId, String mediaId) {

        File output = getMediaType().getMediaFile(context, recordingId, mediaId);

        // A zero-length file counts as not persisted.
        return output.exists() && output.length() > 0;
    }

    private MediaCodecInfo findAvcEncoder() throws EncoderException {

        final int numCodecs = MediaCodecList.getCodecCount();

        // Returns the first encoder, in MediaCodecList order, whose types include video/avc
        // (case-insensitive), and throws if none does.
        for (int i = 0; i < numCodecs; i++) {

            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            final String[] types = codecInfo.getSupportedTypes();

            for (String type : types) {

                if (type.equalsIgnoreCase("video/avc")) {
                    DiagnosticsManager.putAttribute("codec", codecInfo.getName());
                    return codecInfo;
                }
            }
        }

        throw new EncoderException("encode-h264", "Unable to get MediaCodecInfo");
    }

    MediaFormat createFormat(final int width, final int height,
                             final boolean useCustomProfile)
            throws EncoderException {

        int mp4Profile = -1;
        int mp4Level = -1;

        final MediaCodecInfo codecInfo = findAvcEncoder();
        final MediaCodecInfo.CodecCapabilities caps =
                codecInfo.getCapabilitiesForType("video/avc");

        // pick the highest supported profile/level combination
        if (useCustomProfile) {
            // Keeps the entry with the numerically largest profile constant from the supported
            // set. Because the comparison is strict, the level comes from the first entry listed
            // for that profile.
            for (MediaCodecInfo.CodecProfileLevel profileLevel : caps.profileLevels) {

                if (supportedProfiles.contains(profileLevel.profile)
                        && profileLevel.profile > mp4Profile) {

                    mp4Profile = profileLevel.profile;
                    mp4Level = profileLevel.level;

                    DiagnosticsManager.putAttribute("mp4Profile", mp4Profile);
                    DiagnosticsManager.putAttribute("mp4Level", mp4Level);
                }
            }
        }

        MediaFormat format = MediaFormat.createVideoFormat("video/avc",
                Utils.alignDimension(width), Utils.alignDimension(height));

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Targets 1,000,000 bits per second with a key frame every second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        if (mp4Profile > -1 && mp4Level > -1) {
            format.setInteger(MediaFormat.KEY_PROFILE, mp4Profile);
            format.setInteger(MediaFormat.KEY_LEVEL, mp4Level);
        } else {
            // No usable profile was found, so this attempt is already the plain one and encode
            // must not retry.
            this.useCustomProfile = false;
        }

        return format;
    }

    MediaCodec configureCodec(MediaFormat format, int frameRate) throws EncoderException {

        bufferInfo = new MediaCodec.BufferInfo();
        MediaCodec codec;

        // Look up an encoder for the format, falling back to the default AVC encoder.
        try {
            codec = createCodecForFormat(format);
        } catch (IOException ex) {
            throw new EncoderException("encode-h264", "Unable to create MediaCodec", ex);
        }

        // The frame rate is added only after the encoder lookup, so findEncoderForFormat sees the
        // format without it.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);

        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception ex) {
            EncoderException exception = new EncoderException("encode-h264",
                    "Unable to configure codec", ex);
            if (ex instanceof MediaCodec.CodecException) {
                MediaCodec.CodecException codecException =
                        (MediaCodec.CodecException) ex;
                exception.putExtra("code", codecException.getErrorCode());
                exception.putExtra("diagnostic", codecException.getDiagnosticInfo());
                exception.putExtra("codec", codec.getName());
            }
            // The codec is released here because the caller never receives it on this path.
            codec.release();
            throw exception;
        }

        return codec;
    }

    private MediaCodec createCodecForFormat(MediaFormat format) throws IOException {

        String codecName = new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .findEncoderForFormat(format);

        // Falls back to the default video/avc encoder when no regular codec matches the full
        // format.
        return codecName == null ? createDefaultEncoder()
                : MediaCodec.createByCodecName(codecName);
    }

    private MediaCodec createDefaultEncoder() throws IOException {
        return MediaCodec.createEncoderByType("video/avc");
    }

    private FrameResult encodeFrame(final Context context,
                                    final BitmapFactory.Options options,
                                    final List<File> frames,
                                    final int frameRate,
                                    final int index,
                                    final Frame reusableFrame) {
        Bitmap bitmap;

        // The last list entry triggers end-of-stream handling whether or not it decodes.
        boolean endOfStream = (index == frames.size() - 1);

        final File frame = frames.get(index);

        final long loadFrameBegin = System.nanoTime();
        bitmap = BitmapLoader.getInstance().getFrameDecoder()
                .decode(frame.getAbsolutePath(), options, reusableFrame);
        // Integer division truncates each frame's time to whole milliseconds before it is summed.
        frameLoadTimeMs += (System.nanoTime() - loadFrameBegin) / 1000000;

        if (bitmap == null) {
            DiagnosticsManager.debug("Unable to decode frame to bitmap, skipping");
            if (endOfStream) {
                codec.signalEndOfInputStream();
            }
            // A failed last frame still ends the stream, so the loop can drain to completion.
            return endOfStream ? FrameResult.COMPLETE : FrameResult.ERROR;
        }

        // Timestamps come from the count of encoded frames rather than the index, so skipped
        // frames leave no gap. At 10 fps the fourth drawn frame (count 3) gets 300,000,000 ns.
        long timestamp = computePresentationTime(encodedFrames, frameRate);

        FrameOverlay overlay = recording.getOverlay();

        // The overlay is applied only to the final frame.
        if (endOfStream && overlay != null) {
            bitmap = overlay.apply(context, bitmap);
        }

        boolean encoded = inputSurface.drawFrame(bitmap, timestamp);

        if (encoded) {
            encodedFrames++;
        }

        if (endOfStream) {

            queueTailFrames(context, timestamp);
            codec.signalEndOfInputStream();
        }

        return endOfStream ? FrameResult.COMPLETE : FrameResult.INCOMPLETE;
    }

    private void queueTailFrames(final Context context,
                                 final long lastFrameDeliverTime) {

        if (recording.getLastFrameDelay() < 1) {
            return;
        }

        // Integer division runs first: at 30 fps, 1000 / 30 = 33, times 500000 gives 16,500,000.
        final long frameInterval = 1000 / recording.getFrameRate() * 500000L;

        // The delay is scaled by 1,000,000 onto nanosecond timestamps, so a delay of 2000 places
        // the hold frame 2,000,000,000 ns after the last frame.
        long timestamp = lastFrameDeliverTime + recording.getLastFrameDelay() * 1000000L;

        // frame that begins the hold at end
        drainEncoder(context);
        // Draining before each extra draw frees codec output so the surface draw is not blocked on
        // a full encoder.
        inputSurface.drawFrame(null, timestamp);

        // frame that ends the hold at end
        drainEncoder(context);
        inputSurface.drawFrame(null, timestamp + frameInterval);
        drainEncoder(context);
    }

    // returns true when encoding has ended
    private boolean drainEncoder(Context context) {

        // Waits up to 500,000 microseconds for one output buffer and handles at most one buffer or
        // status per call, apart from the recursion on a buffers-changed status.
        int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 500000L);
        final boolean endOfStream = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                != 0;

        if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

            // get a new set of output buffers
            outputBuffers = codec.getOutputBuffers();
            // The stale buffer array must be replaced before any index from the next dequeue is
            // used.
            return drainEncoder(context);

        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

            File output = getMediaType().getOutputFile(context, recording.getRecordingId(),
                    recording.getMediaId());

            try {
                // The muxer can only start once the codec's real output format is known, which is
                // why it is created here rather than in encodeAttempt.
                mediaMuxer = new MediaMuxer(output.getAbsolutePath(),
                                            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IllegalArgumentException ex) {
                DiagnosticsManager.reportException("MP4 output isn't supported on this device", ex);
                // Returning true stops the encode loop. mediaMuxer stays null, so the attempt
                // reports failure.
                return true;
            } catch (IOException ex) {
                DiagnosticsManager.debugFormat("Error creating MP4 file: %s",
                                               DiagnosticsManager.stackTraceToString(ex));
                return true;
            }

            MediaFormat newFormat = codec.getOutputFormat();
            trackIndex = mediaMuxer.addTrack(newFormat);
            mediaMuxer.start();

            return false;

        } else if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {

            // requeue
            DiagnosticsManager.debug("Timed out waiting for OutputBuffer, requeueing");
            return false;
        }

        if (encoderStatus < 0) {
            // Thrown as a RuntimeException, which encodeAttempt wraps into EncodeException.
            throw new RuntimeException("Unknown error waiting for OutputBuffer");
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // Codec-config data is not written as a sample, since the muxer track was added from
            // the output format.
            bufferInfo.size = 0;
        }

        // The casts to Buffer keep the position and limit calls bound to Buffer's methods, which
        // matters on runtimes without the covariant ByteBuffer overrides. Position and limit
        // restrict the write to the valid bytes.
        if (bufferInfo.size > 0) {

            ((Buffer) outputBuffers[encoderStatus]).position(bufferInfo.offset);
            ((Buffer) outputBuffers[encoderStatus]).limit(bufferInfo.offset + bufferInfo.size);

            mediaMuxer.writeSampleData(trackIndex, outputBuffers[encoderStatus], bufferInfo);
        }

        // Every dequeued buffer must be returned to the codec, written or not, or the encoder runs
        // out of output buffers.
        codec.releaseOutputBuffer(encoderStatus, false);

        return endOfStream;
    }


    /**
     * Releases in a fixed order: surface, then muxer, then codec. Each step is guarded, so one
     * failure does not prevent the later releases, and the release calls sit in finally blocks so
     * they run even if stop or flush throws.
     */
    private void releaseResources() {

        if (inputSurface != null) {

            try {
                inputSurface.release();
            } catch (RuntimeException ex) {
                DiagnosticsManager.reportException("Caught exception trying to release input surface", ex);
            }
        }

        if (mediaMuxer != null) {

            try {
                try {
                    mediaMuxer.stop();
                } finally {
                    mediaMuxer.release();
                }
            } catch (RuntimeException ex) {
                DiagnosticsManager.reportException("Caught exception trying to release media muxer", ex);
            }
        }

        if (codec != null) {

            try {
                try {
                    codec.flush();
                    codec.stop();
                } finally {
                    codec.release();
                }
            } catch (RuntimeException ex) {
                DiagnosticsManager.reportException("Caught exception trying to release codec", ex);
            }
        }
    }

    private static long computePresentationTime(int frameIndex, int frameRate) {

        // Returns nanoseconds, and the long literal keeps the multiplication from overflowing int.
        // Frame 45 at 15 fps gives 3,000,000,000.
        return frameIndex * 1000000000L / frameRate;
    }

    @Override
    MediaType getMediaType() {
        return MediaType.MP4;
    }

    @Override
    Handler createHandler() {
        // Encoding work for this type runs on a background handler labelled MP4Encoder.
        return Utils.createBackgroundHandler("MP4Encoder");
    }
}
