package co.garlador.garlador;

import android.content.Context;

import java.io.File;

/** The formats a recording is encoded to. */
enum MediaType {
  MP4("video/mp4", "mp4"),
  GIF("image/gif", "gif");

  private final String mimeType;
  private final String extension;

  MediaType(String mimeType, String extension) {
    this.mimeType = mimeType;
    this.extension = extension;
  }

  String getMimeType() {
    return mimeType;
  }

  String getExtension() {
    return extension;
  }

  /** Where an encoder writes, in the cache directory. */
  File getOutputFile(Context context, String recordingId, String mediaId) {
    return new File(context.getCacheDir(), recordingId + "-" + mediaId + "." + extension);
  }

  /** Where finished media is kept and shared from. */
  File getMediaFile(Context context, String recordingId, String mediaId) {
    return new File(MediaFileStore.directory(context), recordingId + "-" + mediaId + "." + extension);
  }
}
