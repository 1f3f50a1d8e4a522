/*
 * Snapshots the user's shared preferences into per-channel arrays, indexed 0 to 2 for the L, C and
 * D keys, plus a few global options. Slider integers become floats by dividing by 100: a slope of
 * 50 gives 1.5, a shift of 20 gives 0.2, and an s-mag p gives (100 - p)/100. A value stored with
 * the wrong type falls back to its default. The static key and preset tables are looked up by
 * index, so each pair of parallel arrays must keep the same length and order.
 */
package org.selvonia.painteresque;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.selvonia.painteresque.free.R;

/**
 * Cluster together the settings of an image processing instance.
 *
 */
class ProcessingSettings {

    /**
     * Used only by the get*Pref helpers during construction.
     */
    private SharedPreferences prefs;


    /**
     * Longest side for processing; the default of 0 disables downscaling unless ImageProcessor is
     * given its own size.
     */
    public int previewSize;
	public final boolean autoBrowse;
	public final boolean allowNetworkedImages;

    // "retinalModel" == "norm"
    public final boolean normalModel;

    // "swap[LCD]" (flip over mean)
    public final boolean[] swaps;

    // "rot" -- rotation in the color planes, in degrees.
    public final float rotation;

    // "black trim" slider
    public final int blackTrim;

    // "slope[LCD]" (levels center+/-)
    public final float[] slopes;

    // "shift[LCD]" (levels +/-)
    public final float[] shifts;

    // "s-mag[LCD]"
    public final float[] smags;

    /**
     * Number of channels whose smag differs from 1.0; ImageProcessor skips the solver when it is 0
     * and splits its progress range by it.
     */
    public final int activeChannels;

    /**
     * Reads the current settings from a SharedPreferences object.
     */
    public ProcessingSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int active = 0;

        swaps = new boolean[3];
        slopes = new float[3];
        shifts = new float[3];
        smags = new float[3];

        // The preview size is stored as a string preference, so it is parsed here.
        previewSize = Integer.parseInt(getStringPref(prefKeyPreview, "0"));
        autoBrowse = getBooleanPref(prefKeyAutoBrowse, true);
        allowNetworkedImages = getBooleanPref(prefKeyAllowInternet, false);
        // Any model value other than "norm" selects the low-pass filter in ImageProcessor.
        normalModel = getStringPref(prefKeyModel, "norm").equals("norm");

        swaps[0] = getBooleanPref(prefKeySwapLum, false);
        swaps[1] = getBooleanPref(prefKeySwapCa,  false);
        swaps[2] = getBooleanPref(prefKeySwapDb, false);

        rotation = getIntPref(prefKeyRotation, 0);

        blackTrim = getIntPref(prefKeyBlackTrim, 0);

        slopes[0] = 1.0f + getIntPref(prefKeyLumSlope, 0) * (1.0f / 100.0f);
        slopes[1] = 1.0f + getIntPref(prefKeyCaSlope, 0)  * (1.0f / 100.0f);
        slopes[2] = 1.0f + getIntPref(prefKeyDbSlope, 0)  * (1.0f / 100.0f);

        shifts[0] = getIntPref(prefKeyLumShift, 0) * (1.0f / 100.0f);
        shifts[1] = getIntPref(prefKeyCaShift, 0)  * (1.0f / 100.0f);
        shifts[2] = getIntPref(prefKeyDbShift, 0)  * (1.0f / 100.0f);

        // With the defaults, smags are 0.2, 1.0 and 1.0, so only channel 0 is active.
        smags[0] = (100 - getIntPref(prefKeyLumSMag, 80)) * (1.0f / 100.0f);
        smags[1] = (100 - getIntPref(prefKeyCaSMag, 0))  * (1.0f / 100.0f);
        smags[2] = (100 - getIntPref(prefKeyDbSMag, 0))  * (1.0f / 100.0f);

        for (int ix = 0; ix < 3; ix++) {
            // An s-mag preference of 100 or more would give 0 or less, so it is raised to 0.01.
            if (smags[ix] <= 0) {
                smags[ix] = 0.010f;
            }
            
            if (smags[ix] != 1.0f) {
                active++;
            }
        }

        this.activeChannels = active;
	}


    // Classifies a preference key.
    public static int lookupKeyMode(String key) {
        // Returns 0 for a null or unknown key; otherwise returns the keyModes entry at the key's
        // index, so "swapC" gives 1, "rot" gives 2 and "retinalModel" gives 3.
        int result = 0;
        if (key == null) {
            return result;
        }

        for (int idx = 0; idx < preferenceKeys.length; idx++) {
            if (key.equals(preferenceKeys[idx])) {
                result = keyModes[idx];
                break;
            }
        }

        return result;
    }
    

    /**
     * Parallel to keyModes: entry i of one describes entry i of the other, with 15 entries each.
     */
    public static final String[] preferenceKeys = new String[] {
        "retinalModel",
        "swapL", "swapC", "swapD",
        "rot",
        "slopeL", "slopeC", "slopeD",
        "shiftL", "shiftC", "shiftD",
        "smagL", "smagC", "smagD",
        "blacktrim"};

	// Mode bits of the preference keys.
	private static final int HISTCURVE_BIT = 1;
	private static final int COLORSHIFT_BIT = 2;

    // Values 0, 1, 2, and 3.  (3 = both, 1 = hist.curve, 2 = color shift, 0 = neither)
    public static final int[] keyModes = new int[] {
        3,
        HISTCURVE_BIT, HISTCURVE_BIT, HISTCURVE_BIT,
        COLORSHIFT_BIT,
        COLORSHIFT_BIT, COLORSHIFT_BIT, COLORSHIFT_BIT,
        COLORSHIFT_BIT, COLORSHIFT_BIT, COLORSHIFT_BIT,
        COLORSHIFT_BIT, COLORSHIFT_BIT, COLORSHIFT_BIT,
        COLORSHIFT_BIT};

    // Key names for mapping raw data to preferences.
    private static final String prefKeyPreview = "previewSize";
    private static final String prefKeyAutoBrowse = "autoBrowse";
    private static final String prefKeyAllowInternet = "allowNetworkedIms";
    private static final String prefKeyModel = "retinalModel";
    private static final String prefKeySwapLum = "swapL";
    private static final String prefKeySwapCa = "swapC";
    private static final String prefKeySwapDb = "swapD";
    private static final String prefKeyRotation = "rot";
    private static final String prefKeyBlackTrim = "blacktrim";
    private static final String prefKeyLumSlope = "slopeL";
    private static final String prefKeyCaSlope = "slopeC";
    private static final String prefKeyDbSlope = "slopeD";
    private static final String prefKeyLumShift = "shiftL";
    private static final String prefKeyCaShift = "shiftC";
    private static final String prefKeyDbShift = "shiftD";
    private static final String prefKeyLumSMag = "smagL";
    private static final String prefKeyCaSMag = "smagC";
    private static final String prefKeyDbSMag = "smagD";


    // Paired lists of names/values of available high-level presets.
    public static final String[] presetNames = new String[] {
		"Painteresque 2",
		"Lithograph",
		"Colored Pencil",
		"Charcoal",
		"Rainbow",
		"Mars",
		"Portrait",
		"Painteresque 1",
		"Do Nothing"
	};

    /**
     * Raw resource for the presetNames entry at the same index; each list holds nine entries.
     */
    public static final int[] presetResources = new int[] {
    		R.raw.v2,
    		R.raw.lithograph,
    		R.raw.colpencil,
    		R.raw.charcoal,
    		R.raw.rainbow,
    		R.raw.mars,
    		R.raw.portrait,
    		R.raw.orig,
    		R.raw.noop
    };



    /**
     * Returns the default when the key holds another type, which getInt reports with
     * ClassCastException; the string and boolean helpers do the same.
     */
    private int getIntPref(String key, int defaultValue) {
        int value = defaultValue;
        try {
            value = prefs.getInt(key, defaultValue);
        } catch (ClassCastException e) {}
        return value;
    }

    private String getStringPref(String key, String defaultValue) {
        String value = defaultValue;
        try {
            value = prefs.getString(key, defaultValue);
        } catch (ClassCastException e) {}
        return value;
    }

    private boolean getBooleanPref(String key, boolean defaultValue) {
        boolean value = defaultValue;
        try {
            value = prefs.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {}
        return value;
    }

}
