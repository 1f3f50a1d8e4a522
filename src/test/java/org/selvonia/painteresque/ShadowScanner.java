package org.selvonia.painteresque;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's media scanner, which Robolectric plays without ever calling back. Like
 * Android, it indexes each path under a new content Uri and hands that Uri to the listener.
 */
@Implements(MediaScannerConnection.class)
public class ShadowScanner {
    static final List<String> scannedPaths = new ArrayList<String>();

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            scannedPaths.add(path);
            if (callback != null) {
                callback.onScanCompleted(path, ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, scannedPaths.size()));
            }
        }
    }
}
