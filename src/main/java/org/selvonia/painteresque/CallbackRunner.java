/*
 * Runnable that ImageProcessor.notifyUi posts to the UI thread; running it calls the captured
 * callback's onUpdate.
 */
package org.selvonia.painteresque;

class CallbackRunner implements Runnable {
    final ImageProcessor processor;
    final UiCallback callback;

    CallbackRunner(ImageProcessor processor, UiCallback callback) {
        this.processor = processor;
        this.callback = callback;
    }

    public void run() {
        callback.onUpdate();
    }
}
