/*
 * Reads the default SharedPreferences into ProcessingSettings and checks the fields that result.
 * It then runs ImageProcessor's private applyColorAdjustments on a single pixel, by reflection, to
 * check channel swaps, colour rotation and level curves. Array index 0, 1 or 2 follows the key
 * suffix L, C or D, so slopeL maps to slopes[0], swapC to swaps[1] and shiftD to shifts[2].
 */
package org.selvonia.painteresque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** How stored values become processing settings, and the colour adjustments made from them. */
@RunWith(RobolectricTestRunner.class)
public class ProcessingTest {
    private static SharedPreferences.Editor edit() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    private static ProcessingSettings settings() {
        return new ProcessingSettings(RuntimeEnvironment.getApplication());
    }

    @Test
    public void defaultsAndValuesOfTheWrongTypeGiveThePlainPainting() {
        // Both values are stored with the wrong type and must be ignored in favour of the defaults
        // rather than cause an error.
        edit().putString("slopeL", "50").putInt("retinalModel", 3).commit();
        ProcessingSettings s = settings();
        assertEquals(0, s.previewSize);
        assertTrue(s.autoBrowse);
        assertFalse(s.allowNetworkedImages);
        assertTrue(s.normalModel);
        assertEquals(1f, s.slopes[0], 0f);
        // By default smags[0] is 0.2 while smags[1] is 1.
        assertEquals(0.2f, s.smags[0], 1e-6f);
        assertEquals(1f, s.smags[1], 0f);
        assertEquals(1, s.activeChannels);
    }

    @Test
    public void storedValuesAreConverted() {
        // Stored ints are converted as follows: slope 50 and -50 become 1.5 and 0.5, shift 20
        // becomes 0.2, and smag 0, 100 and 40 become 1, 0.01 and 0.6.
        edit().putString("previewSize", "512").putString("retinalModel", "lowpass").putBoolean("swapC", true)
                .putInt("rot", 30).putInt("blacktrim", 9).putInt("slopeL", 50).putInt("slopeC", -50)
                .putInt("shiftD", 20).putInt("smagL", 0).putInt("smagC", 100).putInt("smagD", 40).commit();
        ProcessingSettings s = settings();
        assertEquals(512, s.previewSize);
        assertFalse(s.normalModel);
        assertTrue(s.swaps[1]);
        assertFalse(s.swaps[0]);
        assertEquals(30f, s.rotation, 0f);
        assertEquals(9, s.blackTrim);
        assertEquals(1.5f, s.slopes[0], 1e-6f);
        assertEquals(0.5f, s.slopes[1], 1e-6f);
        assertEquals(0.2f, s.shifts[2], 1e-6f);
        assertEquals(1f, s.smags[0], 0f);
        assertEquals(0.01f, s.smags[1], 0f);
        assertEquals(0.6f, s.smags[2], 1e-6f);
        assertEquals(2, s.activeChannels);
    }

    private static float[][][] adjust(float l, float a, float b) throws Exception {
        float[][][] chans = {{{l}}, {{a}}, {{b}}};
        // Only the settings matter to the adjustment; they are read here, after the test has
        // committed its values.
        ImageProcessor processor = new ImageProcessor(settings(), null, null, null, false, 0);
        Method method = ImageProcessor.class.getDeclaredMethod("applyColorAdjustments", float[][][].class);
        method.setAccessible(true);
        // The cast to Object passes the 3-D array as one argument; otherwise invoke would spread
        // it as the argument list.
        method.invoke(processor, (Object) chans);
        return chans;
    }

    @Test
    public void swapsFlipAboutTheMean() throws Exception {
        edit().putBoolean("swapL", true).putBoolean("swapD", true).commit();
        float[][][] chans = adjust(0.2f, 0.3f, 0.5f);
        // L flips about 0.5, so 0.2 becomes 0.8. C is left alone, and D flips about its mean,
        // 0.506734, giving 2m - 0.5.
        assertEquals(0.8f, chans[0][0][0], 1e-6f);
        assertEquals(0.3f, chans[1][0][0], 0f);
        assertEquals(2 * 0.506734f - 0.5f, chans[2][0][0], 1e-6f);
    }

    @Test
    public void rotationTurnsTheColourPairAboutItsMeans() throws Exception {
        edit().putInt("rot", 90).commit();
        // A 90-degree rotation turns the offset (0.1, 0.2) from the channel means into (0.2,
        // -0.1), and L is left unchanged.
        float[][][] chans = adjust(0.4f, 0.34187f + 0.1f, 0.506734f + 0.2f);
        assertEquals(0.4f, chans[0][0][0], 0f);
        assertEquals(0.34187f + 0.2f, chans[1][0][0], 1e-5f);
        assertEquals(0.506734f - 0.1f, chans[2][0][0], 1e-5f);
    }

    @Test
    public void levelsContractOrCurveAboutTheCentre() throws Exception {
        edit().putInt("slopeL", -50).putInt("shiftL", 10).commit();
        // With slope 0.5 and shift 0.1: 0.5 + 0.5 * (0.9 - 0.5) + 0.1 = 0.8.
        assertEquals(0.8f, adjust(0.9f, 0.3f, 0.5f)[0][0][0], 1e-5f);
        edit().putInt("slopeL", 50).putInt("shiftL", 0).commit();
        // With slope 1.5, the values 0.25 and 0.75 move evenly away from 0.5, to 0.125 and 0.875.
        assertEquals(0.125f, adjust(0.25f, 0.3f, 0.5f)[0][0][0], 1e-5f);
        assertEquals(0.875f, adjust(0.75f, 0.3f, 0.5f)[0][0][0], 1e-5f);
        edit().putInt("shiftL", 25).commit();
        // Adding shift 25 lifts 0.25 to 0.5, not the 0.375 that a plain offset of 0.25 added to
        // 0.125 would give.
        assertEquals(0.5f, adjust(0.25f, 0.3f, 0.5f)[0][0][0], 1e-5f);
    }
}
