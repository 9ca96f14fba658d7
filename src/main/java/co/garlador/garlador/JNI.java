/*
 * Loads the native library and exposes its entry points as static native methods. The static
 * initializer picks the bridge once, when the class is initialized. It uses a NativeLibBridge if
 * loading succeeds, and otherwise a plain NativeBridge, reporting the failure only after the
 * fallback is in place. getImplementation returns that bridge and marks diagnostics with
 * native=false on every call while the fallback is active.
 */
package co.garlador.garlador;

import java.nio.ByteBuffer;

class JNI {
    private static NativeBridge impl;

    static {
        // Catching Error as well as Exception also covers UnsatisfiedLinkError, which loadLibrary
        // throws when the library cannot be found or linked. Class initialization therefore still
        // completes.
        Throwable error = null;
        try {
            System.loadLibrary("garlador");
            impl = new NativeLibBridge();
        } catch (Exception|Error e) {
            impl = new NativeBridge();
            error = e;
        }

        if (error != null) {
            DiagnosticsManager.reportThrowable(error);
        }
    }

    static NativeBridge getImplementation() {
        if (!(impl instanceof NativeLibBridge)) {
            DiagnosticsManager.putAttribute("native", false);
        }
        return impl;
    }

    static void log(String message) {
        DiagnosticsManager.debug(message);
    }

    /**
     * These methods bind to the library loaded above. Calling one after loading failed throws
     * UnsatisfiedLinkError.
     */
    static native long native_writeOpenGLFrameToDisk(String path, int width, int height, boolean flip);

    static native void native_setUnscaledDimensions(int width, int height);

    static native void native_resetCaptureBuffers();

    static native void native_signalCaptureSemaphore();

    static native boolean native_initialize();

    static native void native_initializeGif(int width, int height, String outputDirectory, int firstFrameIndex);

    static native void native_addGifFrame(byte[] bytes, int size);

    static native void native_notifyRenderComplete();

    static native long native_persistGif();

    static native void native_setRenderThreadInitMethod(Object object, String className);

    static native void native_initRenderThread();

    static native void native_initBackgroundCaptureThread();

    static native void native_analyzeGifFrame(byte[] data);

    static native int[] native_getSize();

    static native Frame native_readFrame(String path, Frame inOutDimensions);

    static native void native_freeFrame(Frame frame);

    static native void native_initCapture(double scaleFactor, String outputDirectory);

    static native void native_initializeScreenCapture(double scaleFactor);

    static native int native_saveFrameFlip(ByteBuffer buffer, String path, int quality, boolean alpha, int framesToSkip);

    static native void native_setDebug(boolean flag);

    static native String native_getCpuFlags();
}
