/*
 * Paints one image, named by -Dimage, from start to finish and prints each visible step. With
 * -Dshared=true the app starts from an ACTION_SEND of that image; otherwise it launches normally,
 * prints the picker it starts and answers it with the image. It then drives the main looper until
 * the looper is idle and no worker is running, and prints the paths recorded as saved.
 */
package org.selvonia.painteresque;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start: runs Painteresque as Android's launcher would, with Robolectric as the host, and
 * prints what the user would see. Kept out of the test run; start it with
 * mvn -q test -Dtest=Launcher -Dimage=photo.jpg [-Dshared=true]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        // Without -Dimage the property is null and creating the File throws at once.
        File image = new File(System.getProperty("image")).getAbsoluteFile();
        // Saved pictures land in target/storage, which outlives the run.
        ShadowEnvironment.setExternalStoragePublicDirectory(new File("target/storage").getAbsoluteFile().toPath());
        Painteresque activity;
        if (Boolean.getBoolean("shared")) {
            activity = Harness.launch(new Intent(Intent.ACTION_SEND).setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))).get();
            System.out.println("Shared: " + image);
        } else {
            activity = Harness.launch().get();
            // This is the chooser that the normal launch opens, printed with its extras before it
            // is answered.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            System.out.println("Started: " + chooser + " " + chooser.getExtras());
            Harness.pick(activity, Uri.fromFile(image));
            System.out.println("Picked: " + image);
        }
        String shown = null;
        // The toast count seen so far, so only new toasts are printed.
        int toasts = 0;
        while (true) {
            String message = Harness.message();
            if (message != null && !message.equals(shown)) {
                System.out.println("Progress: " + message);
            }
            // The last message shown is remembered, so a message is printed once per change rather
            // than on every pass.
            shown = message;
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("Started: " + started);
            }
            // Tasks run one at a time rather than all at once, so each progress message in between
            // gets printed.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else if (Harness.working()) {
                // The looper is idle but the worker is still busy, so the loop waits briefly and
                // checks again.
                Thread.sleep(1);
            } else {
                // Stops once there is neither queued main-thread work nor a running worker.
                break;
            }
        }
        // Each path ShadowScanner recorded is printed as a saved picture.
        for (String path : ShadowScanner.scannedPaths) {
            System.out.println("Saved: " + path);
        }
    }
}
