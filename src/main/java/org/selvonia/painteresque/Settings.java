/*
 * Edits the image-processing settings and manages named presets. Each preset is a text file
 * holding a header line "Painteresque: 2" followed by "key: value" lines; user presets are .txt
 * files in the app's external "settings" directory, and built-in ones are raw resources. onCreate
 * chooses the simple or advanced screen from the "advanced" flag and wires this class as the
 * change listener. onPreferenceChange then dispatches: export goes to writePreset, import goes to
 * loadPresetFile or readPresetFromRaw, delete goes to deletePreset, and any other edit marks the
 * preset "Custom". When enabled, a small preview of Painteresque.lastImage is re-rendered through
 * ImageProcessor after an import or an edit.
 */
package org.selvonia.painteresque;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.selvonia.libs.BetterListPreference;
import org.selvonia.libs.FileArrayUtils;
import org.selvonia.libs.SeekBarPreference;
import org.selvonia.libs.UsageTracker;
import org.selvonia.painteresque.free.R;

public class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener, BuildInfo, UiCallback {
	private static int instanceCounter = 1;
	private SharedPreferences prefs = null;
	private ListPreference importPref = null;
	private Preference exportPref = null;
	private ListPreference deletePref = null;
	private BetterListPreference precisionPref = null;
	/**
	 * Only user preset file names; the built-in names live in ProcessingSettings.presetNames.
	 */
	private String[] presetNames = null;
	private boolean advancedMode = false;
	private ImageProcessor imageProcessor = null;
	private ImageView previewImage = null;
	private Handler handler = null;
	/**
	 * Stays true from the time a refresh is posted until updatePreview clears it, so a burst of
	 * edits queues only one preview task.
	 */
	private boolean previewPending = false;
	/**
	 * In dp; previewSizePx starts at the density-1 value (150) and is recomputed in onCreate when
	 * a preview is shown.
	 */
	private int previewIconSize = 150;
	private int previewSizePx = (int)(previewIconSize * 1.f + .5f);
	private UsageTracker usageTracker = null;
	/**
	 * Starts empty so the first setCurrentPreset call in onCreate always updates the summary.
	 */
	private String currentPreset = "";
	private int instanceId = instanceCounter++;

	/**
	 * Returns readPreset's message, or the generic error text if the resource id does not exist.
	 */
	private String readPresetFromRaw(final int resourceId, final String presetName) {
		String out = "ERROR while reading settings";
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(getResources().openRawResource(resourceId)));
			out = readPreset(in, presetName);
		} catch (Resources.NotFoundException e) {
		}
		return out;
	}
	
	private String formatMegabytes(long bytes) {
		// Uses the default locale. For example, 3145728 bytes gives "3.00 MB".
		return String.format("%.2f MB", (float)bytes/(1024*1024));
	}
	
	/**
	 * Lines are imported only when the first line, trimmed, is exactly "Painteresque: 2"; an
	 * empty file is rejected. Errors in single lines do not fail the load. A failed close returns
	 * the error text even after a successful load, because the return in finally wins.
	 */
	private String readPreset(final BufferedReader in, final String presetName) {
		String out = "ERROR while reading settings";
		try {
			if (!isInvalidHeader(in.readLine())) {
				String line;
				while ((line = in.readLine()) != null) {
					// Bad lines are logged and skipped inside importLine, so one unknown key does
					// not abort the rest.
					importLine(line);
				}
				return presetName + " loaded";
			}
		} catch (IOException e) {
			// Ignore.
			return out;
		} finally {
			if (in!=null) {
				try { in.close(); } catch (IOException e) { return out; }
			}
		}
		return out;
	}

	/**
	 * Writes the header, then one exportLine per key. If any key cannot be exported, the partial
	 * file is closed and deleted and an error is returned, so no half-written preset is left
	 * behind.
	 */
	private String writePreset(final String[] prefKeys, final String presetName) {
		File file = presetFile(presetName);
		if (file == null) {
			return "ERROR: No external storage available.";
		}

		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(file));
			out.write(fileHeader());
			for (final String prefKey : prefKeys) {
				String line = exportLine(prefKey);
				if (line == null) {
					out.close();
					// Nulling out keeps the finally block from closing the writer a second time.
					out = null;
					file.delete();
					return "ERROR: Trouble fetching settings.";
				}
				out.write(line);
			}
			out.flush();
		} catch (IOException e) {
			return "ERROR: Unable to write file.";
		}
		finally {
			if (out!=null) {
				try { out.close(); } catch (IOException e) { return "ERROR: Unable to write file."; }
			}
		}
		return "Created Preset \"" + presetName + "\"";
	}

	private void importLine(final String line) {
		// The split limit of 2 keeps colons inside the value; for example, "style : a:b" gives key
		// "style" and value "a:b". A line with no colon yields one element and is ignored
		// silently.
		String[] kv = line.trim().split("\\s*:\\s*", 2);
		if (kv.length==2) {
			String key = kv[0].trim();
			String value = kv[1].trim();
			// Judging by the branches below, the types are 1 for boolean, 2 for int and 3 for
			// string; anything below 1 is an unknown key and is skipped.
			int prefType = ProcessingSettings.lookupKeyMode(key);
			if (prefType < 1 ) {
				showError("ERROR: can't find type for pref " + (key == null ? "<NULL>" : key));
				return;
			}
			Preference p = findPreference(key);
			// The key has no widget on the current screen (for example, an advanced key while in
			// simple mode), so the value is written straight to SharedPreferences.
			if (p == null) {
				SharedPreferences.Editor editor = this.prefs.edit();
				if (prefType == 1) {
					// Only the exact text "true" gives true; any other value stores false.
					editor.putBoolean(key, value.equals("true"));
				} else if (prefType == 2) {
					try {
						editor.putInt(key, Integer.parseInt(value));
					} catch (NumberFormatException e) {
						return;
					}
				} else if (prefType == 3) {
					editor.putString(key, value);
				} else {
					showError(String.format("ERROR: pref %s has bogus type: %d", key, prefType));
					return;
				}
				editor.apply();
			} else if (p instanceof CheckBoxPreference) {
				CheckBoxPreference cb = (CheckBoxPreference)p;
				// A type mismatch is only logged; the value is still applied to the widget.
				// Setting it through the widget both refreshes the screen and persists the value.
				if (prefType != 1) {
					showError(String.format("ERROR: pref %s has type %d but should have type %d", key, prefType, 1));
				}
				cb.setChecked(value.equals("true"));
			} else if (p instanceof ListPreference) {
				ListPreference lp = (ListPreference)p;
				if (prefType != 3) {
					showError(String.format("ERROR: pref %s has type %d but should have type %d", key, prefType, 3));
				}
				lp.setValue(value);
			} else if (p instanceof SeekBarPreference) {
				SeekBarPreference sbp = (SeekBarPreference)p;
				if (prefType != 2) {
					showError(String.format("ERROR: pref %s has type %d but should have type %d", key, prefType, 2));
				}
				try {
					sbp.setValue( Integer.parseInt(value) );
				} catch (NumberFormatException e) {
					// Do nothing.
				}
			} else {
				showError("Unhandled preference type.  Can't import.");
			}
		}
	}

	/**
	 * Does nothing when the name is unchanged. Otherwise it updates the import summary and, when a
	 * preference is given, saves the name under "currentPreset" through that preference's editor.
	 * onCreate passes null because it has just read that value.
	 */
	private void setCurrentPreset(String newPreset, Preference prefToSave) {
		if (newPreset.equals(this.currentPreset)) {
			return;
		}
		this.currentPreset = newPreset;
		this.importPref.setSummary(String.format("currently: %s", newPreset));

		// Save the new preset immediately
		if (prefToSave != null) {
			SharedPreferences.Editor editor = prefToSave.getEditor();
			editor.putString("currentPreset", newPreset);
			editor.apply();
		}
	}
	
	private void logError(String msg, Throwable t) {
		// Prefixes each log message with the native heap in use and the Java heap's total and
		// maximum, each in MB.
		msg = "[" + formatMegabytes(Debug.getNativeHeapAllocatedSize()) + "; " + formatMegabytes(Runtime.getRuntime().totalMemory()) + "/" + formatMegabytes(Runtime.getRuntime().maxMemory()) + "] " + msg; 
		Log.d(String.format("Pntrsq.S(%d)", this.instanceId), msg, t);
	}
	
	/**
	 * Renders one "key: value\n" line according to the widget type; for example, a seek bar at 40
	 * gives "key: 40\n". Returns null for a missing key or an unhandled widget, which makes
	 * writePreset abort.
	 */
	private String exportLine(final String prefKey) {
		Preference p = findPreference(prefKey);
		if (p == null) {
			return null;
		} else if (p instanceof CheckBoxPreference) {
			CheckBoxPreference cb = (CheckBoxPreference)p;
			return String.format("%s: %b\n", prefKey, cb.isChecked());
		} else if (p instanceof ListPreference) {
			ListPreference lp = (ListPreference)p;
			return String.format("%s: %s\n", prefKey, lp.getValue());
		} else if (p instanceof SeekBarPreference) {
			SeekBarPreference sbp = (SeekBarPreference)p;
			return String.format("%s: %d\n", prefKey, sbp.getValue());
		}
		showError("Unhandled preference type.  Can't export.");
		return null;
	}
	
	private void refreshPresetList() {
		presetNames = listPresetNames();
		// The import list offers user and built-in presets together, reordered by recorded use
		// when a tracker exists. The delete list offers only user files, and it exists only in
		// advanced mode.
		String[] allNames = FileArrayUtils.mergeNames(presetNames, ProcessingSettings.presetNames);
		if (usageTracker != null) {
			allNames = usageTracker.sortByUsage(allNames);
		}
		importPref.setEntries(allNames);
		importPref.setEntryValues(allNames);
		if (advancedMode) {
			deletePref.setEntries(presetNames);
			deletePref.setEntryValues(presetNames);
		}
	}

	private String fileHeader() {
		return "Painteresque: 2\n";
	}
	
	private boolean isInvalidHeader(String header) {
		// A null first line means the file or resource was empty.
		if (header == null) {
			return true;
		}
		return !header.trim().equals("Painteresque: 2");
	}
	
	private String loadPresetFile(String name) {
		File file = presetFile(name);
		if (file == null) {
			return "ERROR: Can't find external storage.";
		}
		String out = "ERROR while reading settings";
		try {
			// A missing file raises FileNotFoundException, an IOException, so the generic error
			// text is returned.
			BufferedReader in = new BufferedReader(new FileReader(file));
			out = readPreset(in, name);
		} catch (IOException e) {
			// Ignore.
		}
		return out;
	}

	private String[] listPresetNames() {
		File dir = getPresetDir();
		if (dir == null) {
			return new String[0];
		}
		// list() gives null when the directory cannot be read.
		String[] files = dir.list();
		if (files == null || files.length < 1) {
			return new String[0];
		}
		String[] nameArr = new String[files.length];
		int j = 0;
		for (final String file : files) {
			// Keeps only .txt files with a non-empty stem; "Soft.txt" becomes "Soft", while ".txt"
			// is skipped. copyOf then trims the unused slots.
			if (file.length() > 4 && file.endsWith(".txt")) {
				nameArr[j++] = file.substring(0, file.length()-4);
			}
		}
		return Arrays.copyOf(nameArr, j);  
	}

	private File getPresetDir() {
		// getExternalFilesDir returns null when external storage is unavailable, and every caller
		// turns that into an error or an empty list.
		return getExternalFilesDir("settings");
	}
	
	private String deletePreset(String name) {
		File file = presetFile(name);
		if (file == null) {
			return "ERROR: Can't find external storage.";
		}
		if (file.delete()) {
			return String.format("%s deleted.", name);
		} else {
			return "ERROR: Couldn't delete file.";
		}
	}

	private File presetFile(final String name) {
		File dir = getPresetDir();
		if (dir == null) {
			return null;
		}
		// The name is used as given; export strips separators and control characters before it
		// gets here.
		return new File(dir, name + ".txt");
	}

	/**
	 * Cancels any render still running and starts a new one from Painteresque.lastImage, with
	 * freshly read ProcessingSettings so that just-stored values are used. Nothing happens when
	 * the preview is off or no image has been processed.
	 */
	final void updatePreview() {
		previewPending = false;
		if (imageProcessor != null) {
			imageProcessor.cancel();
		}
		if (previewImage != null) {
			ImageSource image = Painteresque.lastImage;
			if (image != null) {
				imageProcessor = new ImageProcessor(
						new ProcessingSettings(this),
						image, this, this, false, previewSizePx).start();
			}
		}
	}

	private void showError(final String msg) {
		logError(msg, null);
	}
	
	@Override
	public void onUpdate() {
		if (imageProcessor == null) {
			showError("updateState: imProc==null -- nothing to do.");
			return;
		}

		final float progress = imageProcessor.progress;
		// A negative value means canceled or failed, and the processor is dropped. Values from 0
		// up to 1 mean it is still running. Otherwise the finished bitmap replaces the preview
		// image.
		if (progress < 0f) {
			// Here we have been canceled or we have crashed.  Either way, bail.
			showError("updateState: imProc has died or been canceled.  What should we do?");
			imageProcessor = null;
		} else if (progress < 1.0f) {
			// Still running; nothing to do yet.
		} else {
			if (imageProcessor.result != null) {
				previewImage.setImageBitmap(imageProcessor.result);
			} else {
				showError("WARNING!!! imProc progress=100% but no bitmap present.");
			}
			imageProcessor = null;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The "advanced" flag chooses the full or reduced preference screen. The export, delete
		// and precision preferences are looked up only in advanced mode.
		if (prefs.getBoolean("advanced", false)) {
			addPreferencesFromResource(R.xml.settings);
			advancedMode = true;
		} else {
			addPreferencesFromResource(R.xml.settingss);
			advancedMode = false;
		}
		
		// A preview appears only when enabled and when an image was already processed in this
		// process, since lastImage is static.
		if (prefs.getBoolean("preview", true) && Painteresque.lastImage != null) {
			previewIconSize = prefs.getInt("previewIconSize", 150);
			
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int w = metrics.widthPixels;
			int h = metrics.heightPixels;
			float logicalDensity = metrics.density;
			// Converts dp to pixels with rounding; for example, 150 at density 2.0 gives 300.
			previewSizePx = (int)(previewIconSize * logicalDensity + 0.5f);
			int largerDim = w > h ? w : h;
			// Caps the preview at three quarters of the larger screen side; for example, on
			// 1280x720 the cap is 960.
			if (previewSizePx > largerDim * 3 / 4) {
				previewSizePx = largerDim * 3 / 4;
			}
			
			System.gc();
			setContentView(R.layout.prefs);
			previewImage = findViewById(R.id.preview_image);
			// Only a non-default size rewrites the view's layout parameters.
			if (previewIconSize!=150) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) previewImage.getLayoutParams();
				params.width = params.height = previewSizePx;
				previewImage.setLayoutParams(params);
			}
			previewImage.setOnClickListener(new SettingsDoneClickListener(this));
			updatePreview();
		}
		
		importPref = (ListPreference) findPreference("import");
		importPref.setOnPreferenceChangeListener(this);
		if (advancedMode) {
			exportPref = findPreference("export");
			exportPref.setOnPreferenceChangeListener(this);
			deletePref = (ListPreference) findPreference("delete");
			deletePref.setOnPreferenceChangeListener(this);
			precisionPref = (BetterListPreference)findPreference("precision");
			precisionPref.setOnPreferenceChangeListener(this);
			// The static multiplier is set from the saved precision before any seek bar is shown.
			SeekBarPreference.multiplier = Integer.parseInt(precisionPref.getValue());
			
			String[] prefKeys = ProcessingSettings.preferenceKeys;
			// In advanced mode every processing key reports to this listener, so an edit marks the
			// preset "Custom" and refreshes the preview.
			for (final String prefKey : prefKeys) {
				Preference p = findPreference(prefKey);
				p.setOnPreferenceChangeListener(this);
			}
		}
		
		// Matches pickImage, which can restrict to local images only from Honeycomb on, so the
		// option is disabled below it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Preference allowNetworked = findPreference("allowNetworkedIms");
			allowNetworked.setEnabled(false);
		}
		
		if (prefs.getBoolean("autosort", false)) {
			this.usageTracker = new UsageTracker(this, "trackprefs", 0, 50);
			if (this.usageTracker == null) {
				logError("Couldn't create UsageTracker.", null);
			}
		} else {
			this.usageTracker = null;
		}
		
		this.refreshPresetList();
		// "Painteresque 2" is assumed when no preset name has been saved.
		this.setCurrentPreset(prefs.getString("currentPreset", "Painteresque 2"), null);

		Preference goWeb = findPreference("website");
		goWeb.setOnPreferenceClickListener(new WebsiteOpenClickListener(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (imageProcessor != null) {
			imageProcessor.cancel();
			imageProcessor = null;
		}
		if (usageTracker != null) {
			// save() returns an error string, or null on success.
			String err = usageTracker.save();
			if (err != null) {
				logError("  ERR: " + err, null);
			}
			usageTracker = null;
		}
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newVal) {
		String msg = null;
		boolean prefChanged = true;
		if (advancedMode && pref == this.exportPref) {
			// Turns path and path-list separators and runs of tab, form feed and newline into
			// spaces, then halves double spaces once; for example, "a/b" becomes "a b". The result
			// names the file.
			String name = ((String)newVal).trim().replaceAll(File.separator, " ").replaceAll(File.pathSeparator, " ").replaceAll("[\t\f\r\n]+", " ").replaceAll("  ", " ");
			if (name.isEmpty()) {
				msg = "Invalid name.  Not saved.";
			} else {
				msg = this.writePreset(ProcessingSettings.preferenceKeys, name);
				this.refreshPresetList();
				this.setCurrentPreset(name, pref);
			}
		} else if (pref == this.importPref) {
			String name = (String)newVal;
			// A user file takes precedence over a built-in preset of the same name; otherwise the
			// built-in's resource is found by its index in presetNames.
			if (FileArrayUtils.containsString(presetNames, name)) {
				msg = loadPresetFile(name);
			} else {
				msg = readPresetFromRaw(ProcessingSettings.presetResources[FileArrayUtils.indexOfString(ProcessingSettings.presetNames, name)], name);
			}
			this.setCurrentPreset(name, pref);
			this.updatePreview();
			if (this.usageTracker != null) {
				this.usageTracker.recordUse(name);
			}
		} else if (advancedMode && pref == this.deletePref) {
			// Deleting custom presets
			msg = deletePreset((String)newVal);
			this.refreshPresetList();
		} else if (advancedMode && pref == this.precisionPref) {
			SeekBarPreference.multiplier = Integer.parseInt((String)newVal);
			prefChanged = false;
		} else {
			// Any other change besides a mode/pref change.
			this.setCurrentPreset("Custom", pref);
			if (this.previewImage != null && !this.previewPending) {
				this.previewPending = true;
				if (this.handler == null) {
					this.handler = new Handler();
				}
				this.handler.post(new SettingsTaskRunnable(this));
			}
			prefChanged = false;
		}
		if (msg != null) {
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		// Returning true lets the framework store the new value. Export, import and delete return
		// false, so their widgets keep no value of their own, while precision and ordinary
		// settings are stored.
		return !prefChanged;
	}
}
