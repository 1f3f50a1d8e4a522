/*
 * Receives the media scanner's result for a saved image and stores its Uri on the processor. A
 * null Uri sets a failure status; otherwise final progress 1 is reported, which also releases the
 * processor's listener.
 */
package org.selvonia.painteresque;

import android.media.MediaScannerConnection;
import android.net.Uri;

class ScanCompletionListener implements MediaScannerConnection.OnScanCompletedListener {
    final ImageProcessor processor;
    ScanCompletionListener(ImageProcessor processor) {
        this.processor = processor;
    }

    public void onScanCompleted(String path, Uri uri) {
        processor.scannedUri = uri;
        if (processor.scannedUri == null) {
            processor.setStatus("Image saved, but indexing failed.");
        } else {
            try {
                processor.reportProgress(1.0f, "Complete");
            } catch (InterruptedException e) {}
        }
    }
}
