/*
 * Tests four FileArrayUtils helpers on fixed inputs: creating files under unused names in a
 * directory that does not exist yet, swapping a file name's extension, merging two name lists, and
 * ordering array positions by value. Only the first test writes to disk, inside a JUnit temporary
 * folder.
 */
package org.selvonia.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileArrayUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createUniqueFileNumbersTakenNames() throws Exception {
        // The folder does not exist yet, so createUniqueFile is expected to create it before the
        // first file.
        File dir = new File(tmp.getRoot(), "new/folder");
        // A repeated name gets ".2", ".3" inserted before its last extension ("photo.ptrsq.jpg"
        // becomes "photo.ptrsq.2.jpg"), while a name with no dot gets "2." in front ("a" becomes
        // "2.a").
        String[] expected = {"photo.ptrsq.jpg", "photo.ptrsq.2.jpg", "photo.ptrsq.3.jpg", "a.png", "a.2.png", "a", "2.a"};
        String[] names = {"photo.ptrsq.jpg", "photo.ptrsq.jpg", "photo.ptrsq.jpg", "a.png", "a.png", "a", "a"};
        // The calls must run in order, because each call sees the files the earlier calls created.
        for (int i = 0; i < names.length; i++) {
            File file = FileArrayUtils.createUniqueFile(names[i], dir);
            assertEquals(new File(dir, expected[i]), file);
            // The name is reserved by a real file on disk, not just returned.
            assertEquals(true, file.isFile());
        }
        // A plain file passed as the directory yields null rather than an exception.
        assertEquals(null, FileArrayUtils.createUniqueFile("x.png", tmp.newFile("plain")));
    }

    @Test
    public void replaceExtensionSwapsOnlyTheLastPart() {
        assertEquals("a.b.png", FileArrayUtils.replaceExtension("a.b.jpg", "png"));
        // A name with no dot gets the extension appended after a dot.
        assertEquals("photo.ptrsq.jpg", FileArrayUtils.replaceExtension("photo", "ptrsq.jpg"));
        // A name made only of dots falls back to "unnamed".
        assertEquals("unnamed.jpg", FileArrayUtils.replaceExtension("...", "jpg"));
    }

    @Test
    public void mergeNamesDropsRepeatsInOrder() {
        // The first list keeps its order, and entries from the second list that are new are
        // appended in their own order: {b, a} plus {a, c, b} gives b, a, c.
        assertArrayEquals(new String[] {"b", "a", "c"},
                FileArrayUtils.mergeNames(new String[] {"b", "a"}, new String[] {"a", "c", "b"}));
        String[] many = {"1", "2", "3", "4", "5", "6"};
        // Only "7" is new in the second list, so it alone is appended after the six.
        assertArrayEquals(new String[] {"1", "2", "3", "4", "5", "6", "7"},
                FileArrayUtils.mergeNames(many, new String[] {"6", "5", "7", "1", "2", "3"}));
    }

    @Test
    public void sortedIndicesOrdersPositionsByValue() {
        double[] values = {1, 3, 2};
        // Ascending by value: 1 sits at position 0, 2 at position 2 and 3 at position 1, giving 0,
        // 2, 1; with true the order is descending, giving 1, 2, 0.
        assertArrayEquals(new int[] {0, 2, 1}, FileArrayUtils.sortedIndices(values, false));
        assertArrayEquals(new int[] {1, 2, 0}, FileArrayUtils.sortedIndices(values, true));
        // The input array must come back unchanged.
        assertArrayEquals(new double[] {1, 3, 2}, values, 0);
    }
}
