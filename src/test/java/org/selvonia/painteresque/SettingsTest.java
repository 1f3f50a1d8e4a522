/*
 * Drives the Settings activity under Robolectric the way a user would, by tapping list rows,
 * choosing dialog items, dragging sliders and typing names, then checks the stored preferences,
 * toasts, summaries and preset files. The static helpers all work on the live preference list. Tap
 * finds a row, and choose, slide and export each start from tap and then act on the dialog it
 * opens. Each action ends by idling the main looper so that posted clicks and dialogs have run
 * before anything is asserted. Tests share the default SharedPreferences and the external
 * "settings" folder where presets are stored as text files.
 */
package org.selvonia.painteresque;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.selvonia.libs.SeekBarPreference;
import org.selvonia.painteresque.free.R;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

/** The Settings screen's jobs, run as the user runs them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Gives each test a fresh folder, deleted afterwards; only the preview test uses it, for its
     * source photo.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    static SharedPreferences prefs() {
        // Reads the same default store the Settings screen writes, so tests can check values after
        // a tap without going through the widgets.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static Settings open(boolean advanced) {
        // commit is synchronous, so the flag is stored before setup runs onCreate and decides
        // whether the advanced keys are shown.
        prefs().edit().putBoolean("advanced", advanced).commit();
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    /** Taps the preference's row in the list. */
    static void tap(Settings settings, String key) {
        // The adapter is matched by identity against this exact Preference object, so a key hidden
        // on the simple screen is never found.
        Preference pref = settings.findPreference(key);
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                // The row view is built by the adapter itself, so the click reaches the list as if
                // a finger had touched that row.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails loudly instead of passing silently when the screen does not show the key, for
        // example swapL with advanced off.
        throw new AssertionError(key + " is not listed");
    }

    static void choose(Settings settings, String key, String entry) {
        tap(settings, key);
        // The entry label must match exactly; the dialog item at that label's position is the one
        // clicked.
        int index = Arrays.asList(((ListPreference) settings.findPreference(key)).getEntries()).indexOf(entry);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void slide(Settings settings, String key, int value) {
        tap(settings, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Progress is an offset from the dialog's minimum. If the minimum reads -180, sliding to
        // 45 sets progress 225.
        int min = Integer.parseInt(((TextView) dialog.findViewById(R.id.min_value)).getText().toString());
        ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(value - min);
        Harness.click(AlertDialog.BUTTON_POSITIVE);
    }

    static void export(Settings settings, String name) {
        tap(settings, "export");
        ((EditTextPreference) settings.findPreference("export")).getEditText().setText(name);
        // The name goes into the EditText before OK, so the dialog saves whatever was typed.
        Harness.click(AlertDialog.BUTTON_POSITIVE);
    }

    static String[] entries(Settings settings, String key) {
        CharSequence[] entries = ((ListPreference) settings.findPreference(key)).getEntries();
        // copyOf into String[] needs every entry to be a String at runtime, or it throws
        // ArrayStoreException.
        return Arrays.copyOf(entries, entries.length, String[].class);
    }

    static String summary(Settings settings) {
        return settings.findPreference("import").getSummary().toString();
    }

    static File presetFile(String name) {
        // Presets live as name.txt under the app's external "settings" directory, the same place
        // export writes to and writePreset fills.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir("settings"), name + ".txt");
    }

    @Test
    public void simpleAndAdvancedScreensSetWhatTheNextPaintingReads() {
        Settings settings = open(false);
        assertNotNull(settings.findPreference("import"));
        assertNull(settings.findPreference("swapL"));
        // A fresh screen reports the built-in "Painteresque 2" preset as current.
        assertEquals("currently: Painteresque 2", summary(settings));
        choose(settings, "previewSize", "512 pixels");
        assertEquals(512, new ProcessingSettings(settings).previewSize);

        settings = open(true);
        for (String key : ProcessingSettings.preferenceKeys) {
            assertNotNull(key, settings.findPreference(key));
        }
        tap(settings, "swapL");
        // The test expects slider value 20 to reach ProcessingSettings as 0.2 in shifts[2].
        slide(settings, "shiftD", 20);
        ProcessingSettings next = new ProcessingSettings(settings);
        assertTrue(next.swaps[0]);
        assertEquals(0.2f, next.shifts[2], 1e-6f);
    }

    @Test
    public void importingBuiltInPresetSetsItsValues() {
        Settings settings = open(true);
        choose(settings, "import", "Mars");
        assertEquals("currently: Mars", summary(settings));
        assertTrue(((CheckBoxPreference) settings.findPreference("swapC")).isChecked());
        assertEquals(30, prefs().getInt("rot", 0));
        assertEquals(70, ((SeekBarPreference) settings.findPreference("smagL")).getValue());
        assertEquals("Mars loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportedPresetIsListedAndImportsBack() {
        Settings settings = open(true);
        slide(settings, "rot", 45);
        tap(settings, "swapD");
        // The surrounding spaces and slash are expected to be cleaned, so the file and list entry
        // read "my look".
        export(settings, " my/look ");
        assertTrue(presetFile("my look").isFile());
        assertEquals("my look", entries(settings, "import")[0]);
        assertArrayEquals(new String[] {"my look"}, entries(settings, "delete"));
        assertEquals("currently: my look", summary(settings));

        // Importing "Do Nothing" must store rot 0; the fallback of 1 makes a missing key fail the
        // check.
        choose(settings, "import", "Do Nothing");
        assertEquals(0, prefs().getInt("rot", 1));
        choose(settings, "import", "my look");
        assertEquals("currently: my look", summary(settings));
        assertEquals(45, prefs().getInt("rot", 0));
        assertTrue(prefs().getBoolean("swapD", false));
        // smagL was never slid in this test, yet the reimported preset must carry 80 for it.
        assertEquals(80, prefs().getInt("smagL", 0));
    }

    @Test
    public void blankNameIsRefused() {
        Settings settings = open(true);
        export(settings, " \t ");
        // A name of only whitespace is refused with a toast, and no file appears in the delete
        // list.
        assertEquals("Invalid name.  Not saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, entries(settings, "delete").length);
    }

    @Test
    public void deleteRemovesSavedPreset() {
        Settings settings = open(true);
        export(settings, "gone");
        choose(settings, "delete", "gone");
        assertFalse(presetFile("gone").exists());
        assertEquals(0, entries(settings, "delete").length);
        assertFalse(Arrays.asList(entries(settings, "import")).contains("gone"));
    }

    @Test
    public void changingAValueMakesThePresetCustom() {
        Settings settings = open(true);
        choose(settings, "import", "Charcoal");
        choose(settings, "retinalModel", "Normal");
        // Editing any value after an import turns the label to Custom, both in the summary and in
        // the stored currentPreset string.
        assertEquals("currently: Custom", summary(settings));
        assertEquals("Custom", prefs().getString("currentPreset", null));
    }

    private static Bitmap preview(Settings settings, Bitmap old) throws InterruptedException {
        ImageView view = (ImageView) settings.findViewById(R.id.preview_image);
        // Polls up to 6000 times at 10 ms, about a minute, idling the looper each time so the
        // posted drawable update can land.
        for (int i = 0; i < 6000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Compares by identity with old, so only a newly set bitmap counts as a redraw.
            if (view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != old) {
                return ((BitmapDrawable) view.getDrawable()).getBitmap();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no preview");
    }

    private static boolean grey(int colour) {
        int r = (colour >> 16) & 0xff, g = (colour >> 8) & 0xff, b = colour & 0xff;
        // Grey means all three channels lie within 8 of each other. For 0xFF808080 each is 128, so
        // it is grey; 0xFFC08040 gives 192, 128 and 64, so it is not.
        return Math.abs(r - g) < 8 && Math.abs(g - b) < 8;
    }

    @Test
    public void previewRedrawsAndTappingItRepaintsTheLastImage() throws Exception {
        File photo = Harness.photo(tmp.newFile("photo.png"), 64, 48);
        ActivityController<Painteresque> main = Harness.launch();
        Harness.pick(main.get(), Uri.fromFile(photo));
        Harness.awaitStarted(main.get(), Intent.ACTION_VIEW);
        // The first painted output, read back from the first scanned path, must be in colour.
        assertFalse(grey(BitmapFactory.decodeFile(ShadowScanner.scannedPaths.get(0)).getPixel(8, 8)));
        // Cycles the main activity through stop and resume before the neutral click opens the
        // Settings intent.
        main.pause().stop().restart().start().resume();
        Harness.click(AlertDialog.BUTTON_NEUTRAL);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();

        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        Bitmap first = preview(settings, null);
        assertFalse(grey(first.getPixel(8, 8)));
        choose(settings, "import", "Lithograph");
        // Passing first makes preview wait for a new bitmap rather than return the old one, and
        // Lithograph must turn it grey.
        assertTrue(grey(preview(settings, first).getPixel(8, 8)));

        settings.findViewById(R.id.preview_image).performClick();
        // Tapping the preview closes Settings; the resumed main activity is then expected to paint
        // the photo again.
        assertTrue(settings.isFinishing());
        main.restart().start().resume();
        Harness.awaitStarted(main.get(), Intent.ACTION_VIEW);
        // The repaint becomes the second scanned file, named with a .2 suffix, and must be grey
        // like the new preview.
        assertTrue(ShadowScanner.scannedPaths.get(1).endsWith("photo.ptrsq.2.jpg"));
        assertTrue(grey(BitmapFactory.decodeFile(ShadowScanner.scannedPaths.get(1)).getPixel(8, 8)));
    }

    @Test
    public void autosortPutsTheMostImportedPresetFirst() {
        prefs().edit().putBoolean("autosort", true).commit();
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        assertEquals("Painteresque 2", entries(controller.get(), "import")[0]);
        choose(controller.get(), "import", "Mars");
        controller.pause().stop().destroy();
        // Destroying the screen must write the import counts to the private "trackprefs" file,
        // which the next screen reads to order the list.
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("trackprefs").isFile());

        controller = Robolectric.buildActivity(Settings.class).setup();
        assertEquals("Mars", entries(controller.get(), "import")[0]);
    }

    @Test
    public void precisionSetsTheSliderStep() {
        Settings settings = open(true);
        slide(settings, "slopeL", 47);
        // At the default step the stored value stays exactly 47.
        assertEquals(47, prefs().getInt("slopeL", 0));
        choose(settings, "precision", "Medium (5)");
        slide(settings, "slopeL", 48);
        // With a step of 5, sliding to 48 is expected to store 45.
        assertEquals(45, prefs().getInt("slopeL", 0));
    }

    @Test
    public void websiteOpensTheProjectPage() {
        Settings settings = open(false);
        tap(settings, "website");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The website row must start an ACTION_VIEW intent carrying the project page as its data.
        assertEquals("http://painteresque.example/android/", intent.getDataString());
    }

    private static void writePreset(String name, String text) throws Exception {
        File file = presetFile(name);
        // Creates the settings directory first, since it need not exist before any export.
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }

    @Test
    public void presetNeedsItsHeader() throws Exception {
        writePreset("old", "Painteresque: 1\nrot: 90\n");
        writePreset("empty", "");
        writePreset("spaced", "  Painteresque: 2 \nrot: 90\n");
        Settings settings = open(true);
        for (String name : new String[] {"old", "empty"}) {
            choose(settings, "import", name);
            // A header with version 1 and an empty file are both rejected with the error toast,
            // leaving rot at its default 0.
            assertEquals("ERROR while reading settings", ShadowToast.getTextOfLatestToast());
            assertEquals(0, prefs().getInt("rot", 0));
        }
        choose(settings, "import", "spaced");
        // Spaces around the header are tolerated, so the "spaced" preset loads and sets rot to 90.
        assertEquals("spaced loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(90, prefs().getInt("rot", 0));
    }

    @Test
    public void presetLinesSplitAtTheFirstColonAndSkipWhatDoesNotFit() throws Exception {
        writePreset("lines", "Painteresque: 2\nretinalModel : low:pass\nbogus: 3\nswapL: yes\n"
                + "rot: ninety\nrot 45\nsmagC: 30\nsmagD: 130\n");
        for (boolean advanced : new boolean[] {true, false}) {
            // Resets the five keys before each pass so both passes start from the same known
            // values.
            prefs().edit().putString("retinalModel", "norm").putBoolean("swapL", true).putInt("rot", 10)
                    .putInt("smagC", 0).putInt("smagD", 0).commit();
            Settings settings = open(advanced);
            choose(settings, "import", "lines");
            assertEquals("lines loaded", ShadowToast.getTextOfLatestToast());
            // Only the first colon splits a line, and the key is trimmed, so "retinalModel :
            // low:pass" stores "low:pass".
            assertEquals("low:pass", prefs().getString("retinalModel", null));
            assertFalse(prefs().getBoolean("swapL", true));
            // "rot: ninety" is not a number and "rot 45" has no colon, so both are skipped and rot
            // keeps 10.
            assertEquals(10, prefs().getInt("rot", 0));
            assertEquals(30, prefs().getInt("smagC", 0));
            // 130 is clamped to 100 when the advanced screen is shown but stored unchanged on the
            // simple screen.
            assertEquals(advanced ? 100 : 130, prefs().getInt("smagD", 0));
        }
    }

    @Test
    public void seekBarPreferenceClampsAndSnaps() {
        Settings settings = open(true);
        SeekBarPreference rot = (SeekBarPreference) settings.findPreference("rot");
        rot.setValue(500);
        // Values past the range are clamped: 500 becomes 180, and -999 is stored as -180.
        assertEquals(180, rot.getValue());
        rot.setValue(-999);
        assertEquals(-180, prefs().getInt("rot", 0));
        // multiplier is static, so it changes the step for every later slide until it is set
        // again. Here -177 is expected to give -170 and 47 to give 40.
        SeekBarPreference.multiplier = 2;
        slide(settings, "rot", -177);
        assertEquals(-170, rot.getValue());
        slide(settings, "rot", 47);
        assertEquals(40, rot.getValue());
        SeekBarPreference.multiplier = 0;
        // With multiplier 0 the test expects no snapping, so 48 is kept.
        slide(settings, "rot", 48);
        assertEquals(48, rot.getValue());
    }

    @Test
    public void betterListPreferenceIgnoresUnknownValues() {
        Settings settings = open(true);
        ListPreference precision = (ListPreference) settings.findPreference("precision");
        precision.setValue("7");
        // "7" is not one of the list's values, so it is ignored and the value stays "1".
        assertEquals("1", precision.getValue());
        precision.setValue("10");
        assertEquals("10", prefs().getString("precision", null));
        // The summary shows the chosen entry's label after a "Step: " prefix.
        assertEquals("Step: Coarse (10)", precision.getSummary().toString());
    }
}
