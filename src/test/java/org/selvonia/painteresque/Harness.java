package org.selvonia.painteresque;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/**
 * Plays the user and Android around Painteresque under Robolectric; shared by the tests and the
 * Launcher. Android drops the app's static state when its process exits; one test JVM keeps it,
 * so reset() clears it before each run.
 */
final class Harness {
    static final long TIMEOUT_MS = 60000;

    private static Field field(String name) throws Exception {
        Field f = Painteresque.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void reset() throws Exception {
        for (String name : new String[] {"imageProcessor", "pendingImage", "lastImage"}) {
            Field f = field(name);
            Object old = f.get(null);
            if (old instanceof ImageProcessor) {
                ((ImageProcessor) old).cancel();
            }
            f.set(null, null);
        }
        for (String name : new String[] {"pickingImage", "ready", "restoreLast"}) {
            field(name).setBoolean(null, false);
        }
        ShadowScanner.scannedPaths.clear();
    }

    /** True while Painteresque holds a processor whose worker has not ended. */
    static boolean working() throws Exception {
        ImageProcessor processor = (ImageProcessor) field("imageProcessor").get(null);
        return processor != null && (processor.worker == null || processor.worker.isAlive());
    }

    /** A photo with a bright left half and a dark right half, written by the JDK as png or jpg. */
    static File photo(File file, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, x < width / 2 ? 0xE0C080 : 0x203060);
            }
        }
        String name = file.getName();
        ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), file);
        return file;
    }

    static ActivityController<Painteresque> launch(Intent intent) {
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), Painteresque.class);
        return Robolectric.buildActivity(Painteresque.class, intent).setup();
    }

    static ActivityController<Painteresque> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The picker that the app asked for, answered with the given image. */
    static void pick(Activity activity, Uri image) {
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
    }

    /** Taps a button of the latest dialog. */
    static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing()
                ? String.valueOf(shadowOf((ProgressDialog) dialog).getMessage()) : null;
    }

    /** Lets the work run until an activity with this action starts, and returns its intent. */
    static Intent awaitStarted(Activity activity, String action) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).peekNextStartedActivity();
            if (started != null && action.equals(started.getAction())) {
                return shadowOf(activity).getNextStartedActivity();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " within " + TIMEOUT_MS + " ms; shown: " + message());
    }
}
