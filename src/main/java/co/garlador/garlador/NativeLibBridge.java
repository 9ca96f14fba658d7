package co.garlador.garlador;

/** The bridge used when libgarlador loaded: forwards to its native methods. */
class NativeLibBridge extends NativeBridge {
  @Override
  void setDebugEnabled(boolean enabled) {
    JNI.native_setDebug(enabled);
  }

  @Override
  String getCpuFlags() {
    return JNI.native_getCpuFlags();
  }

  @Override
  void initThread() {
    JNI.native_initRenderThread();
  }

  @Override
  void notifyComplete() {
    JNI.native_notifyRenderComplete();
  }
}
