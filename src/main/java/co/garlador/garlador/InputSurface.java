/*
 * Feeds bitmaps to a video encoder's input Surface through OpenGL ES 2. The constructor sets up an
 * EGL display, a recordable config, a context and a window surface on the codec's Surface.
 * makeCurrent binds them to the calling thread and builds the shader program once. drawFrame
 * uploads the bitmap to one reused texture, stretches it over the viewport, stamps the
 * presentation time and swaps. release tears everything down, including the Surface, which this
 * object owns. GL calls go to the thread's current context, so makeCurrent must run on the drawing
 * thread before drawFrame.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * An EGL window surface on a codec's input Surface; each frame is a bitmap drawn as a full-screen
 * textured quad. Needs a GPU, so it only runs on devices.
 */
class InputSurface {
  /**
   * Attribute for EGL_ANDROID_recordable, which asks for a config whose surfaces a video encoder
   * can take.
   */
  private static final int EGL_RECORDABLE_ANDROID = 0x3142;

  private static final String VERTEX_SHADER =
      "attribute vec4 aPosition;\n"
          + "attribute vec2 aTexCoord;\n"
          + "varying vec2 vTexCoord;\n"
          + "void main() {\n"
          + "  gl_Position = aPosition;\n"
          + "  vTexCoord = aTexCoord;\n"
          + "}\n";

  private static final String FRAGMENT_SHADER =
      "precision mediump float;\n"
          + "varying vec2 vTexCoord;\n"
          + "uniform sampler2D uTexture;\n"
          + "void main() {\n"
          + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
          + "}\n";

  // x, y, s, t per corner of a triangle strip; the bitmap's top row goes to the top
  private static final float[] QUAD = {
      -1f, -1f, 0f, 1f,
      1f, -1f, 1f, 1f,
      -1f, 1f, 0f, 0f,
      1f, 1f, 1f, 0f,
  };

  private final Surface surface;
  private final EGLDisplay display;
  private final EGLContext context;
  private final EGLSurface eglSurface;
  private final FloatBuffer quad;
  private int program;
  private int texture;

  InputSurface(Surface surface) {
    this.surface = surface;
    display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    int[] version = new int[2];
    // Fills version[0] and version[1] with EGL's major and minor version.
    if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
      throw new RuntimeException("Unable to initialize EGL");
    }

    int[] attributes = {
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL_RECORDABLE_ANDROID, 1,
        EGL14.EGL_NONE
    };
    EGLConfig[] configs = new EGLConfig[1];
    int[] count = new int[1];
    // Only the first matching config is asked for; count 0 means none matched.
    if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
      throw new RuntimeException("Unable to find a recordable EGL config");
    }

    int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
    // OpenGL ES 2 context, not shared with any other.
    context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
    eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[] {EGL14.EGL_NONE}, 0);
    if (context == EGL14.EGL_NO_CONTEXT || eglSurface == EGL14.EGL_NO_SURFACE) {
      throw new RuntimeException("Unable to create EGL context or surface: " + EGL14.eglGetError());
    }

    // Direct buffer in native byte order for the client-side vertex pointers; 4 bytes per float.
    quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    quad.put(QUAD);
  }

  /** Makes the surface current on this thread; the shader program is built the first time. */
  void makeCurrent() {
    if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
      throw new RuntimeException("eglMakeCurrent failed");
    }
    // program stays 0 until the first makeCurrent, then is reused on every later call.
    if (program == 0) {
      program = GLES20.glCreateProgram();
      GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
      GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
      GLES20.glLinkProgram(program);
    }
  }

  /**
   * Draws the bitmap, or the last one when null, stamped with the presentation time. False when
   * no bitmap was ever given.
   */
  boolean drawFrame(Bitmap bitmap, long ptsNanos) {
    if (bitmap != null) {
      // The texture is created on the first non-null bitmap and then reused, with each later
      // bitmap replacing its contents.
      if (texture == 0) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        texture = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
      }
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
      GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }
    // A null bitmap before any real one leaves nothing to repeat.
    if (texture == 0) {
      return false;
    }

    int[] size = new int[2];
    EGL14.eglQuerySurface(display, eglSurface, EGL14.EGL_WIDTH, size, 0);
    EGL14.eglQuerySurface(display, eglSurface, EGL14.EGL_HEIGHT, size, 1);
    // The viewport matches the surface's own size, so the bitmap is stretched to fill it whatever
    // their sizes.
    GLES20.glViewport(0, 0, size[0], size[1]);

    GLES20.glUseProgram(program);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
    int position = GLES20.glGetAttribLocation(program, "aPosition");
    int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
    quad.position(0);
    // Both attributes read the same interleaved buffer with a 16-byte stride (four floats per
    // corner): positions from float 0, texture coordinates from float 2.
    GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
    GLES20.glEnableVertexAttribArray(position);
    quad.position(2);
    GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
    GLES20.glEnableVertexAttribArray(texCoord);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

    // Must precede the swap; the encoder takes this timestamp for the frame.
    EGLExt.eglPresentationTimeANDROID(display, eglSurface, ptsNanos);
    return EGL14.eglSwapBuffers(display, eglSurface);
  }

  /** Frees the EGL objects (with them the texture and program) and the codec's Surface. */
  void release() {
    // The context and surface are released from the thread before they are destroyed.
    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
    EGL14.eglDestroySurface(display, eglSurface);
    EGL14.eglDestroyContext(display, context);
    EGL14.eglReleaseThread();
    EGL14.eglTerminate(display);
    // The codec's Surface is released last, after EGL no longer draws into it.
    surface.release();
  }

  private static int compile(int type, String source) {
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    return shader;
  }
}
