/*
 * Tests the numeric pieces under the painting: ARGB to Lab and back, the black-trim threshold, the
 * eight EXIF orientations applied on the way back to pixels, ResamplingFilter decimation and
 * modulo, and a PyramidSolver round trip. Pixel arrays are packed row by row, so pixel (x, y) sits
 * at index y * w + x. Channel arrays are indexed as channel, then row, then column.
 */
package org.selvonia.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

/** The colour conversion, the filters and the pyramid that the painting rests on. */
@RunWith(RobolectricTestRunner.class)
public class ImageMathTest {
    /**
     * w and h only size the buffer; argbToLabImage reads the pixels from pix and writes them into
     * chans.
     */
    private static float[][][] lab(int[] pix, int w, int h, int blackTrim) {
        float[][][] chans = FileArrayUtils.newFloat3D(3, h, w);
        ColorConverter.argbToLabImage(pix, chans, blackTrim);
        return chans;
    }

    @Test
    public void colourRoundTripKeepsTheColours() {
        // The colours cover black, white, grey and saturated tones; each must come back within 3
        // per byte.
        int[] colours = {0xff000000, 0xffffffff, 0xff808080, 0xffe0c080, 0xff203060, 0xff40a040, 0xffc03020};
        int[] back = new int[colours.length];
        // The colours are treated as an image 7 wide and 1 tall, and direction 1 leaves the layout
        // as it is.
        ColorConverter.labImageToArgb(back, lab(colours, colours.length, 1, 0), 1);
        for (int i = 0; i < colours.length; i++) {
            for (int shift = 0; shift < 32; shift += 8) {
                // Shifts 0, 8, 16 and 24 pick the blue, green, red and alpha bytes; the failure
                // message names the colour in hex.
                assertEquals(Integer.toHexString(colours[i]), (colours[i] >>> shift) & 0xff, (back[i] >>> shift) & 0xff, 3);
            }
        }
    }

    @Test
    public void blackTrimBlackensPixelsAtOrBelowTheSum() {
        // With blackTrim 6, 0x020202 (byte sum 2+2+2 = 6) is at the limit and is blackened, while
        // 0x030303 (sum 9) is kept.
        float[][][] chans = lab(new int[] {0xff020202, 0xff030303}, 2, 1, 6);
        assertEquals(0f, chans[0][0][0], 0f);
        // A blackened pixel gets exactly this channel-1 value.
        assertEquals(0.34187f, chans[1][0][0], 0f);
        // The pixel just above the limit keeps a lightness above zero.
        assertEquals(true, chans[0][0][1] > 0f);
    }

    @Test
    public void orientationsPutThePixelWhereExifSays() {
        // A 3x2 image, white at (x 0, y 0); each case gives the white pixel's place as (x, y).
        int w = 3, h = 2;
        // These are the white pixel's expected places for EXIF orientations 1 to 8. For example, 2
        // mirrors it to (2, 0), 3 turns it by 180 degrees to (2, 1), and 6 turns the image by 90
        // degrees clockwise to (1, 0) in a 2-wide output.
        int[][] expected = {{0, 0}, {2, 0}, {2, 1}, {0, 1}, {0, 0}, {1, 0}, {1, 2}, {0, 2}};
        for (int direction = 1; direction <= 8; direction++) {
            int[] pix = new int[w * h];
            java.util.Arrays.fill(pix, 0xff000000);
            pix[0] = 0xffffffff;
            int[] out = new int[w * h];
            ColorConverter.labImageToArgb(out, lab(pix, w, h, 0), direction);
            // Orientations 5 to 8 swap the sides, so the output row is as wide as the input is
            // tall.
            int outWidth = direction > 4 ? h : w;
            // For orientation 6, the place (1, 0) in a 2-wide output gives index 0 * 2 + 1 = 1.
            int at = expected[direction - 1][1] * outWidth + expected[direction - 1][0];
            for (int i = 0; i < out.length; i++) {
                // Every other pixel must stay exactly black, so the white one is neither copied
                // twice nor smeared.
                assertEquals("direction " + direction + " index " + i, i == at ? 0xffffffff : 0xff000000, out[i]);
            }
        }
    }

    @Test
    public void filtersKeepAConstantSignal() {
        // Decimating 25 samples by 2 fills 13 outputs, one for each even position from 0 to 24.
        float[] constant = new float[25];
        java.util.Arrays.fill(constant, 0.7f);
        for (ResamplingFilter filter : new ResamplingFilter[] {ResamplingFilter.createLowPass(), ResamplingFilter.createGaussian()}) {
            float[] half = new float[13];
            // Every output, the edge ones included, must keep the constant value for both filters.
            filter.decimate(constant, half, 2);
            for (float value : half) {
                assertEquals(0.7f, value, 1e-5f);
            }
        }
    }

    @Test
    public void positiveModStaysInRange() {
        // Unlike Java's % operator, which gives -1 here, the result always falls in 0 to 3.
        assertEquals(3, ResamplingFilter.positiveMod(-1, 4));
        assertEquals(0, ResamplingFilter.positiveMod(-4, 4));
        assertEquals(2, ResamplingFilter.positiveMod(-6, 4));
        assertEquals(1, ResamplingFilter.positiveMod(5, 4));
    }

    @Test
    public void pyramidWithUnitCurveGivesTheChannelBack() {
        // A fixed seed makes any failure repeat.
        Random random = new Random(7);
        for (ResamplingFilter filter : new ResamplingFilter[] {ResamplingFilter.createLowPass(), ResamplingFilter.createGaussian()}) {
            // The sizes are odd (13 rows by 9 columns); only channel 1 is filled, and channels 0
            // and 2 stay zero.
            float[][][] chans = FileArrayUtils.newFloat3D(3, 13, 9);
            float[][] original = new float[13][];
            for (int y = 0; y < 13; y++) {
                for (int x = 0; x < 9; x++) {
                    chans[1][y][x] = random.nextFloat();
                }
                // Rows are copied first because the check after the solver reads its result back
                // out of chans itself.
                original[y] = chans[1][y].clone();
            }
            // The steps run in this order: solve channel 1, apply the curve with both values set
            // to 1, then run a V-cycle. The result must match the input within 1e-4.
            PyramidSolver solver = new PyramidSolver(chans, filter);
            solver.solveChannel(1);
            solver.applyCurve(1f, 1f);
            solver.vCycle();
            for (int y = 0; y < 13; y++) {
                assertArrayEquals(original[y], chans[1][y], 1e-4f);
            }
        }
    }
}
