/*
 * Hook run on the UI thread after each processor progress update.
 */
package org.selvonia.painteresque;

interface UiCallback {
    public void onUpdate();
}
