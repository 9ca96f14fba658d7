/*
 * Delegates media file listing to MediaFileStore, either filtered by a search pattern or
 * unfiltered.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;

class MediaFileLookup {
    static File[] listMediaFiles(Context context, String searchPattern) {
        return MediaFileStore.listFiles(context, searchPattern);
    }

    static File[] listMediaFiles(Context context) {
        return MediaFileStore.listFiles(context);
    }
}
