package co.garlador.garlador;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/** Serves the files of the media directory read-only, for the share intent's stream. */
public class MediaFileStore extends ContentProvider {
  public MediaFileStore() {
  }

  static String authority(Context context) {
    // getUri builds every URI on this authority, so a URI made here names this provider.
    return context.getPackageName() + ".garlador.media";
  }

  /** filesDir/Garlador/media, created when missing. */
  static File directory(Context context) {
    File dir = new File(new File(context.getFilesDir(), "Garlador"), "media");
    // mkdirs does nothing when the directory already exists, so every call can run it; its result
    // is not checked and the File is returned either way.
    dir.mkdirs();
    return dir;
  }

  static Uri getUri(Context context, File file) {
    // Only the file name goes into the URI, and fileOf resolves it back under directory(); a file
    // outside that directory would map to a different path.
    return new Uri.Builder().scheme("content").authority(authority(context)).appendPath(file.getName()).build();
  }

  static File[] listFiles(Context context) {
    // File.listFiles gives null, not an empty array, when the directory can't be listed.
    return directory(context).listFiles();
  }

  /** The media files whose names match the regex. */
  static File[] listFiles(Context context, String regex) {
    return directory(context).listFiles((dir, name) -> name.matches(regex));
  }

  /** The mime type of a media file: by its extension, else the image type read from the file. */
  static String mimeType(File file) {
    String extension = Utils.getFileExtension(file.getName());
    // A match by extension needs no file read: "a-b.gif" gives image/gif even when the file is
    // empty or missing.
    for (MediaType type : MediaType.values()) {
      if (type.getExtension().equals(extension)) {
        return type.getMimeType();
      }
    }
    String type = null;
    // guessContentTypeFromStream needs a stream that supports mark and reset, which the
    // BufferedInputStream provides.
    try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
      type = URLConnection.guessContentTypeFromStream(in);
    } catch (IOException e) {
      DiagnosticsManager.debugFormat("Unable to read media type: %s", e.getMessage());
    }
    // Used when no image header is recognized or the read failed.
    return type != null ? type : "application/octet-stream";
  }

  private File fileOf(Uri uri) {
    // Only the URI's last segment is used, so any other path segments are ignored.
    return new File(directory(getContext()), uri.getLastPathSegment());
  }

  @Override
  public boolean onCreate() {
    // Nothing to set up, because the directory is resolved again on each call.
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The requested mode is ignored: the file is opened read-only.
    return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    return mimeType(fileOf(uri));
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    File file = fileOf(uri);
    // Holds only name and size, in a single row, whatever projection the caller asked for.
    MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    cursor.addRow(new Object[] {file.getName(), file.length()});
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("Read-only");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Read-only");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Read-only");
  }
}
