/*
 * Runnable wrapper that calls the settings screen's updatePreview when run.
 */
package org.selvonia.painteresque;

class SettingsTaskRunnable implements Runnable {

    final Settings settings;
    SettingsTaskRunnable(Settings settings) {
        this.settings = settings;
    }

    public void run() {
        settings.updatePreview();
    }
}
