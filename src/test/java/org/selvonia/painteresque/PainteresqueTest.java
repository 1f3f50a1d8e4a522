package org.selvonia.painteresque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;

/** The main screen's jobs, run as the user runs them. */
@RunWith(RobolectricTestRunner.class)
public class PainteresqueTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File photo;

    /**
     * Plays the gallery: one photo that MediaStore says is turned by 90 degrees. It knows only the
     * first known columns asked for, and with none it has no row.
     */
    public static class Gallery extends ContentProvider {
        /**
         * These are static so a test can set them before Robolectric builds the provider.
         */
        static File photo;
        static int known;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            // Only the first `known` requested columns are kept, so known = 1 gives only the first
            // column.
            MatrixCursor cursor = new MatrixCursor(Arrays.copyOf(columns, known));
            if (known > 0) {
                // Values are matched to columns by position: name, type, then a 90-degree
                // orientation.
                cursor.addRow(Arrays.copyOf(new Object[] {"gallery.png", "image/png", 90}, known));
            }
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same photo, read-only.
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        // 64x48, with a bright left half and a dark right half.
        photo = Harness.photo(tmp.newFile("photo.png"), 64, 48);
    }

    private static File pictures() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Waits for the viewer, then checks that the viewed URI ends in the number of scans so far,
     * which ties it to the newest saved file.
     */
    private static Bitmap painted(Activity activity, String name) throws Exception {
        Intent view = Harness.awaitStarted(activity, Intent.ACTION_VIEW);
        int last = ShadowScanner.scannedPaths.size();
        assertEquals(view.getData().getLastPathSegment(), String.valueOf(last));
        // The newest scan must be the expected name in Pictures, numbered as createUniqueFile
        // numbers taken names.
        assertEquals(new File(pictures(), name).getPath(), ShadowScanner.scannedPaths.get(last - 1));
        return BitmapFactory.decodeFile(ShadowScanner.scannedPaths.get(last - 1));
    }

    /** Launches the app, picks the image and checks the painted result's size. */
    private static Bitmap paint(Uri image, String name, int width, int height) throws Exception {
        // The launch opens the picker on its own, because auto-browse is on by default.
        Painteresque activity = Harness.launch().get();
        Harness.pick(activity, image);
        Bitmap out = painted(activity, name);
        assertEquals(width, out.getWidth());
        assertEquals(height, out.getHeight());
        return out;
    }

    /**
     * Values other than Boolean must be Strings. commit writes at once, so the next launch reads
     * the new value.
     */
    private static void setPref(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    private static String negativeLabel() {
        // The negative button's label tells the state: "Quit", "Again" or "Cancel".
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString();
    }

    /** Waits for the running worker to end, then lets the main thread catch up. */
    private static void settle() throws Exception {
        // Sleeping lets the worker thread finish; idling then runs whatever it posted to the main
        // thread.
        while (Harness.working()) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchOpensLocalPicker() {
        Painteresque activity = Harness.launch().get();
        // The launch asks for any openable image through a titled chooser, limited by default to
        // local content.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Select Picture to Painteresque", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        assertTrue(get.hasCategory(Intent.CATEGORY_OPENABLE));
        assertTrue(get.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false));

        setPref("allowNetworkedIms", true);
        activity = Harness.launch().get();
        get = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // With networked images allowed, the local-only extra is left out entirely rather than set
        // to false.
        assertFalse(get.hasExtra(Intent.EXTRA_LOCAL_ONLY));
    }

    @Test
    public void withoutAutoBrowseShowsReady() {
        setPref("autoBrowse", false);
        Painteresque activity = Harness.launch().get();
        // With auto-browse off, no picker opens and the "Ready." dialog offers "Quit" instead.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("Ready.", Harness.message());
        assertEquals("Quit", negativeLabel());
    }

    @Test
    public void paintsPickedFile() throws Exception {
        // The output keeps the photo's size and is named after it with ".ptrsq.jpg".
        paint(Uri.fromFile(photo), "photo.ptrsq.jpg", 64, 48);
    }

    @Test
    public void exifOrientationTurnsPickedFile() throws Exception {
        File jpeg = Harness.photo(tmp.newFile("turned.jpg"), 64, 48);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // A 270-degree orientation is written into the JPEG, so the painting comes out 48x64.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();
        Bitmap out = paint(Uri.fromFile(jpeg), "turned.ptrsq.jpg", 48, 64);
        // The bright left half of the photo ends up at the bottom.
        assertTrue(Color.red(out.getPixel(24, 60)) > 150);
        // The top of the output is dark.
        assertTrue(Color.red(out.getPixel(24, 4)) < 100);
    }

    @Test
    public void paintsGalleryImageTurnedByItsOrientation() throws Exception {
        Gallery.photo = photo;
        // With all three columns, the name comes from the provider and the 90-degree turn swaps
        // the sides to 48x64.
        Gallery.known = 3;
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        paint(Uri.parse("content://gallery/images/7"), "gallery.ptrsq.jpg", 48, 64);
        // Shared as a file (name only), then with no row: painted unturned.
        Gallery.known = 1;
        // Clears the static state from the previous painting before the next run.
        Harness.reset();
        // With the name only, there is no turn. The name gets ".2" because the first run's file is
        // still in Pictures.
        paint(Uri.parse("content://gallery/images/7"), "gallery.ptrsq.2.jpg", 64, 48);
        Gallery.known = 0;
        Harness.reset();
        // With no row there is no name, so the file is called "unnamed.ptrsq.jpg".
        paint(Uri.parse("content://gallery/images/7"), "unnamed.ptrsq.jpg", 64, 48);
    }

    @Test
    public void previewSizeScalesTheWorkDown() throws Exception {
        setPref("previewSize", "32");
        // The 64x48 photo is painted at 32x24, keeping its proportions.
        Bitmap out = paint(Uri.fromFile(photo), "photo.ptrsq.jpg", 32, 24);
        // The whole photo, scaled down: bright left half, dark right half.
        assertTrue(Color.red(out.getPixel(4, 12)) > 150);
        assertTrue(Color.red(out.getPixel(28, 12)) < 100);
    }

    @Test
    public void paintsSharedImage() throws Exception {
        // A shared image is painted straight away, with no picker.
        Painteresque activity = Harness.launch(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))).get();
        assertEquals(64, painted(activity, "photo.ptrsq.jpg").getWidth());
    }

    @Test
    public void mistakesToastAndShowReady() throws Exception {
        Painteresque activity = Harness.launch().get();
        // Empty result data gives a toast and returns to "Ready.".
        Harness.pick(activity, null);
        assertEquals("Nil (bogus) image provided", ShadowToast.getTextOfLatestToast());
        assertEquals("Ready.", Harness.message());
        // A web URI and a content URI that no provider serves both fail to open.
        for (String uri : new String[] {"http://example.org/photo.png", "content://nobody/images/1"}) {
            ShadowToast.reset();
            // The positive button opens the picker again before each new pick.
            Harness.click(AlertDialog.BUTTON_POSITIVE);
            Harness.pick(activity, Uri.parse(uri));
            assertEquals("Sorry, unable to open that image", ShadowToast.getTextOfLatestToast());
            assertEquals("Ready.", Harness.message());
        }
        // None of these failures started a worker.
        assertFalse(Harness.working());
        File notes = tmp.newFile("notes.png");
        // A file named .png that holds text opens but cannot be painted: it gives "Utter Failure."
        // and leaves nothing saved or scanned.
        Files.write(notes.toPath(), "not an image".getBytes());
        Harness.click(AlertDialog.BUTTON_POSITIVE);
        Harness.pick(activity, Uri.fromFile(notes));
        settle();
        assertEquals("Utter Failure.", Harness.message());
        assertTrue(ShadowScanner.scannedPaths.isEmpty());
        assertEquals(0, pictures().list().length);
    }

    @Test
    public void cancelledPickShowsReady() throws Exception {
        Painteresque activity = Harness.launch().get();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick returns to "Ready." and starts no work.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals("Ready.", Harness.message());
        assertFalse(Harness.working());
    }

    @Test
    public void newImageOpensPickerAgain() {
        setPref("autoBrowse", false);
        Painteresque activity = Harness.launch().get();
        // In the "Ready." dialog, the positive button reopens the chooser.
        Harness.click(AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void settingsButtonOpensSettings() {
        setPref("autoBrowse", false);
        Painteresque activity = Harness.launch().get();
        // The neutral button opens Settings.
        Harness.click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void againRepaintsLastImageUnderNextFreeName() throws Exception {
        // The controller is kept so the lifecycle can be driven after the first painting.
        ActivityController<Painteresque> controller = Harness.launch();
        Harness.pick(controller.get(), Uri.fromFile(photo));
        painted(controller.get(), "photo.ptrsq.jpg");
        // Back from the viewer.
        controller.pause().stop().restart().start().resume();
        assertEquals("Ready.", Harness.message());
        // After a painting, the negative button offers "Again" in place of "Quit".
        assertEquals("Again", negativeLabel());
        Harness.click(AlertDialog.BUTTON_NEGATIVE);
        // The repaint is saved under the next free name.
        painted(controller.get(), "photo.ptrsq.2.jpg");
    }

    @Test
    public void cancelStopsRunningWork() throws Exception {
        // The image is large so the work is still running when Cancel is tapped.
        File big = Harness.photo(tmp.newFile("big.png"), 1200, 900);
        Painteresque activity = Harness.launch().get();
        Harness.pick(activity, Uri.fromFile(big));
        assertEquals("Cancel", negativeLabel());
        Harness.click(AlertDialog.BUTTON_NEGATIVE);
        settle();
        assertEquals("Ready.", Harness.message());
        // Cancelling returns to "Ready." without finishing the activity or saving anything.
        assertFalse(activity.isFinishing());
        assertTrue(ShadowScanner.scannedPaths.isEmpty());
    }

    @Test
    public void quitAndBackFinish() {
        setPref("autoBrowse", false);
        Painteresque activity = Harness.launch().get();
        // "Quit", cancelling the dialog and the back key each finish the activity.
        Harness.click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        activity = Harness.launch().get();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        activity = Harness.launch().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedActivityPicksUpTheWork() throws Exception {
        File big = Harness.photo(tmp.newFile("big.png"), 1200, 900);
        ActivityController<Painteresque> controller = Harness.launch();
        Harness.pick(controller.get(), Uri.fromFile(big));
        // The work lives in the app's static state, so the activity built by recreate still
        // receives the full-size result.
        assertTrue(Harness.working());
        controller.recreate();
        Bitmap out = painted(controller.get(), "big.ptrsq.jpg");
        assertEquals(1200, out.getWidth());
    }
}
