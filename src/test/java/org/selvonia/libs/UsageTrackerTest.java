/*
 * Tests UsageTracker's file in the app's private file area: how recorded uses turn into saved
 * weights, how a reloaded file orders names, and how malformed files are turned away. The second
 * constructor argument names the file, so each test writes and reads its own file.
 */
package org.selvonia.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UsageTrackerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void usesDecayAndAreSavedOneLineEach() throws Exception {
        // Saved the same way where the decimal separator is a comma.
        Locale.setDefault(Locale.GERMANY);
        UsageTracker tracker = new UsageTracker(context, "uses", 0, 4);
        tracker.recordUse("a");
        tracker.recordUse("b");
        tracker.recordUse("a");
        // A null return means the save worked.
        assertNull(tracker.save());
        List<String> lines = Files.readAllLines(context.getFileStreamPath("uses").toPath(), StandardCharsets.UTF_8);
        // The header's second number matches the two item lines that follow.
        assertEquals("UsageTracker: 1 2", lines.get(0));
        // The lines are compared as a set, so the order of the item lines is not fixed. After the
        // uses a, b, a, "a" ends up weighted above "b".
        assertEquals(new HashSet<String>(Arrays.asList("3.25000: a", "3.00000: b")), new HashSet<String>(lines.subList(1, 3)));

        UsageTracker reloaded = new UsageTracker(context, "uses", 0, 4);
        // Higher weight comes first, so "a" moves ahead of "b" even though the input lists "b"
        // first.
        assertArrayEquals(new String[] {"a", "b"}, reloaded.sortByUsage(new String[] {"b", "a"}));
        // A name not seen before starts at the initial weight.
        assertArrayEquals(new String[] {"new", "a", "b"}, reloaded.sortByUsage(new String[] {"b", "a", "new"}));
    }

    @Test
    public void badFilesAreRefusedAndLeaveTheOrderAlone() throws Exception {
        // Each case pairs a file's text with the load error it must cause: a negative count, a
        // header without the expected prefix, a line with no colon, a weight that is not a number,
        // and a repeated name that leaves fewer items than the header states.
        String[][] cases = {
            {"UsageTracker: 1 -1\n", "Error parsing UsageTracker header."},
            {"Tracker 1 1\n1.0: a\n", "Wrong number of items in UsageTracker file."},
            {"UsageTracker: 1 1\nno colon\n", "Badly formatted line in UsageTracker file."},
            {"UsageTracker: 1 1\nlots: a\n", "Cannot parse Double in UsageTracker file."},
            {"UsageTracker: 1 2\n1.0: a\n2.0: a\n", "Wrong number of items in UsageTracker file."},
        };
        // loadError is private, so it is read by reflection.
        Field loadError = UsageTracker.class.getDeclaredField("loadError");
        loadError.setAccessible(true);
        for (String[] c : cases) {
            File file = context.getFileStreamPath("bad");
            // The same file is overwritten for each case, so the cases do not mix.
            Files.write(file.toPath(), c[0].getBytes(StandardCharsets.UTF_8));
            UsageTracker tracker = new UsageTracker(context, "bad", 0, 4);
            assertEquals(c[0], c[1], loadError.get(tracker));
            // After a failed load, rank gives null and sortByUsage returns the names in their
            // input order.
            assertNull(tracker.rank(new String[] {"a"}));
            assertArrayEquals(new String[] {"b", "a"}, tracker.sortByUsage(new String[] {"b", "a"}));
        }
    }
}
