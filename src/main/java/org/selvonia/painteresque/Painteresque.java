/*
 * Runs the app's main flow: it takes an image shared to it or picked by the user, runs an
 * ImageProcessor over it while a progress dialog shows status, and opens the finished result in an
 * external viewer. Control goes from onCreate or onResume through startPickerOrReady and
 * pickImage, then onActivityResult and loadImage, then startProcessing; the processor reports back
 * through onUpdate. The processor, pending and last images and the flags are static, so a
 * recreated activity instance can reattach to work already in progress. lastImage is also read by
 * Settings for its preview.
 */
package org.selvonia.painteresque;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import org.selvonia.painteresque.free.R;

public class Painteresque extends Activity implements BuildInfo, UiCallback {
	static final Runtime runtime = Runtime.getRuntime();
	private ProgressDialog progressDialog = null;
	/**
	 * Updated only after an image opens successfully, so "Again", the restart path and the
	 * Settings preview always use the last good image.
	 */
	static ImageSource lastImage = null;
	/**
	 * When true, the next onResume with nothing pending reprocesses lastImage; onResume clears it
	 * every time, so it applies once at most.
	 */
	static boolean restoreLast = false;
	private static ProcessingSettings prefs = null;
	private static ImageProcessor imageProcessor = null;
	private static ImageSource pendingImage = null;
	/**
	 * True while the system picker is open, so that onResume does not start a second picker or a
	 * processing run before onActivityResult arrives.
	 */
	private static boolean pickingImage = false;
	/**
	 * Set when the dialog shows "Ready."; it stops startPickerOrReady from reopening the picker
	 * and makes id 0 in handleDialogAction finish the activity.
	 */
	private static boolean ready = false;
	private static int instanceCounter = 1; // only used for debug logging
	private int instanceId = instanceCounter++; // only used for debug logging

	/**
	 * Always cancels and drops any running processor and forgets the dialog before it acts. Ids: 1
	 * picks a new image, 2 opens Settings, 0 goes to the picker or ready state, 3 reprocesses
	 * lastImage, and anything else finishes.
	 */
	final void handleDialogAction(final int id) {
		log("CanceledFromProgressDialog()");
		int newId = id;
		// With id 0 while already ready, newId becomes -1, which falls through to finish().
		if (id==0 && ready) {
			newId = -1;
		}
		ready = false;
		if (imageProcessor != null) {
			imageProcessor.cancel();
			imageProcessor = null;
		}
		progressDialog = null;
		if (newId == 1) {
			pendingImage = null;
			pickImage();
		} else if (newId == 2) {
			restoreLast = false;
			startActivity(new Intent(this, Settings.class));
		} else if (newId == 0) {
			pendingImage = null;
			startPickerOrReady();
		} else if (newId == 3) {
			// Restart
			pendingImage = lastImage;
			if (pendingImage  != null) {
				startProcessing(pendingImage);
			} else {
				startPickerOrReady();
			}
		} else {
			finish();
		}
	}

	private static void logStatus(final int instanceId, final String s) {
	}

	private void viewImage(final Uri uri) {
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(uri, "image/*");
		startActivity(view);
	}

	void log(final String s) {
		logStatus(instanceId, s);
	}

	/**
	 * The dialog is built first so the processor's first onUpdate has somewhere to show progress;
	 * this activity is passed as both listener arguments.
	 */
	private void startProcessing(final ImageSource image) {
		if (progressDialog == null) {
			buildProgressDialog();
		}

		imageProcessor = new ImageProcessor(prefs, image, this, this, true, 0).start();
	}

	private void pickImage() {
		pickingImage = true;
		pendingImage=null;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		i.addCategory(Intent.CATEGORY_OPENABLE);
		// EXTRA_LOCAL_ONLY exists only from Honeycomb on, so older devices always allow every
		// source.
		if (sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
			if (!prefs.allowNetworkedImages) {
				i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			}
		}
		// Request code 1 is matched in onActivityResult.
		startActivityForResult(Intent.createChooser(i, "Select Picture to Painteresque"), 1);
	}

	/**
	 * A null uri, or one that ImageSource.open cannot open, shows a centred toast and falls back
	 * to the ready state instead of processing.
	 */
	final private void loadImage(final Uri uri) {
		String err;
		if (uri == null) {
			err = "Nil (bogus) image provided";
			log("Bogus: startNewImage(null)");
			Toast toast = Toast.makeText(this, err, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			showReadyState();
		} else {
			final ImageSource imageSrc = ImageSource.open(uri, this);
			pendingImage = imageSrc;
			if (imageSrc != null) {
				lastImage = pendingImage;
				startProcessing(pendingImage);
			} else {
				err = "Sorry, unable to open that image";
				log("ImageInfo.get() returned NULL!  Giving up.");
				Toast toast = Toast.makeText(this, err, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				showReadyState();
			}
		}
	}

	private void showReadyState() {
		if (progressDialog == null) {
			buildProgressDialog();
		}
		progressDialog.setMessage("Ready.");
		progressDialog.setProgress(0);
		ready = true;
	}

	/** Bring up file picker UI, unless preferences say not to.  If not, then
	 * show "Ready" UI.
	 */
	private void startPickerOrReady() {
		// The picker opens automatically only when autoBrowse is on, the dialog is not already
		// ready and no image has been processed yet in this process.
		if (!prefs.autoBrowse || ready || lastImage != null) {
			showReadyState();
		} else {
			pickImage();
		}
	}

	/**
	 * The negative button is fixed when the dialog is built: "Again" when nothing is pending but a
	 * last image exists, "Cancel" while an image is pending, and "Quit" otherwise. For the button
	 * to change, the dialog has to be dropped and rebuilt.
	 */
	private void buildProgressDialog() {
		if (progressDialog != null) {
			log("WARNING!!! buildProgressDialog() called when we already have one!??");
			return;
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("Loading...");

		progressDialog.setCancelable(true);
		// Back still cancels the dialog through the cancel listener, but stray taps outside it are
		// ignored.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Settings", new SettingsDialogClickListener(this));
		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "New Image", new SelectImageClickListener(this));
		if (pendingImage == null && lastImage != null) {
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Again", new RedoClickListener(this));
		} else if (pendingImage != null) {
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new QuitClickListener(this));
		} else {
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Quit", new NegativeQuitClickListener(this));
		}
		progressDialog.setOnCancelListener(new DialogCancelListener(this));
		progressDialog.show();
	}

	// Callback from imageProcessor
	@Override
	public void onUpdate() {
		// Reads the processor's progress: below 0 means canceled or failed and finishes the
		// activity; below 1 updates the bar, for example 0.42 gives 42; 1 or more dismisses the
		// dialog, opens the result and clears the run state.
		if (imageProcessor == null) {
			log("updateState: imProc==null -- nothing to do.");
			return;
		}
		final float progress = imageProcessor.progress;

		// The dialog can be null here after a previous run dismissed it, or after a recreated
		// instance reattached in onCreate.
		if (progressDialog == null) {
			System.gc();
			buildProgressDialog();
		}
		progressDialog.setMessage(imageProcessor.status);
		if (progress < 0f) {
			// Here we have been canceled or we have crashed.  Either way, bail.
			log("updateState: imProc has died or been canceled.  Bailing.");
			this.finish();
		} else if (progress < 1.0f) {
			progressDialog.setProgress((int)(progress * 100f));
		} else {
			// We're done; show the resulting image.
			progressDialog.dismiss();
			progressDialog = null;
			if (imageProcessor.scannedUri!=null) {
				viewImage(imageProcessor.scannedUri);
			} else {
				log("WARNING!!! imProc progress=100% but no URI present.");
			}
			imageProcessor = null;
			pendingImage = null;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request 1 is the image picker. Any result other than RESULT_OK leaves the user at the
        // ready state.
        if (requestCode == 1) {
			pickingImage = false;
            if (resultCode == RESULT_OK) {
				final Uri uri = data.getData();
				loadImage(uri);
            } else {
				showReadyState();
			}
        } else if (requestCode == 2) {
			pickingImage = false;
        	if (resultCode == RESULT_OK) {
        		Bundle extras = data.getExtras();
        		Bitmap mImageBitmap = (Bitmap) extras.get("data");
        	} else {
            	finish();
        	}
        }
    }

	@Override
	public void onBackPressed() {
		log("!!!! onBackPressed() !!!!");
		// The processor is canceled after super handles Back.
		super.onBackPressed();
		if (imageProcessor != null) {
			imageProcessor.cancel();
		}
	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		// If we've got an event from the Android Framework, handle it.
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		// With readAgain false, the XML defaults are written only on the first call ever, so
		// values the user has stored are kept.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);

		prefs = new ProcessingSettings(this);
		// A null icicle means a fresh launch: a shared image (ACTION_SEND with an image type) is
		// processed at once. Otherwise this is a recreated instance, and a still-running static
		// processor is pointed at it and the dialog is refreshed immediately.
		if (icicle == null) {
			if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
				loadImage(intent.getParcelableExtra(Intent.EXTRA_STREAM));
			} else {
				// Open the file picker, or show the "Ready" UI
				startPickerOrReady();
			}

		} else {
			if (imageProcessor != null) {
				imageProcessor.setListener(this, this);
				onUpdate();
			}
		}
	}

	@Override
	public void onDestroy() {
		log("!!!! onDestroy() !!!!");
		super.onDestroy();
		// The dialog belongs to this instance's window, so it is dismissed here. The processor's
		// listener is detached so it does not call into a destroyed instance while it keeps
		// running for the next one.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (imageProcessor != null) {
			imageProcessor.setListener(null, null);
		}
		// isFinishing separates a real exit from a recreation. Only on a real exit is the work
		// canceled and the process ended.
		if (isFinishing()) {
			// Kill all computation
			if (imageProcessor != null) {
				imageProcessor.cancel();
			}
			System.runFinalizersOnExit(true);
			System.exit(0);
		}
	}
	@Override
	public void onPause() {
		log("!!!! onPause() !!!!");
		super.onPause();
	}
	@Override
	public void onRestart() {
		log("!!!! onRestart() !!!!");
		super.onRestart();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Nothing is started while the picker is open or a run is active. Otherwise a pending
		// image, or lastImage when restoreLast is set, is processed; failing both, the picker or
		// ready state is shown.
		if (!pickingImage) {
			if (imageProcessor == null) {
				// Here we're not picking an image, and we're not active.
				if (pendingImage == null && restoreLast && lastImage != null) {
					pendingImage = lastImage;
				}
				if (pendingImage != null) {
					startProcessing(pendingImage);
				} else {
					startPickerOrReady();
				}
			}
		}
		restoreLast = false;
	}
	@Override
	public void onStart() {
		log("!!!! onStart() !!!!");
		super.onStart();
		// Settings are reloaded on each start, so edits made in the Settings screen apply to the
		// next run after returning.
		prefs = new ProcessingSettings(this);
	}
	@Override
	public void onStop() {
		log("!!!! onStop() !!!!");
		super.onStop();
	}
}
