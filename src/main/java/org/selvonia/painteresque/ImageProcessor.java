/*
 * Runs an image filter on a background thread. It decodes the source at a power-of-two subsample
 * and converts the pixels to three float channels. Each selected channel can go through a pyramid
 * solver with a curve, and swaps, rotation, levels and shifts follow. It then renders a new ARGB
 * bitmap, which is either kept in result or saved as a JPEG and passed to the media scanner. The
 * UI thread builds the processor, calls start, and polls progress, status, result and scannedUri;
 * each progress step posts a CallbackRunner to the registered activity. cancel sets a flag and
 * interrupts the worker, and every progress step checks both, so cancellation takes effect at the
 * next step. When memory runs out, the whole pipeline restarts at half the resolution.
 */
package org.selvonia.painteresque;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.selvonia.libs.ColorConverter;
import org.selvonia.libs.FileArrayUtils;
import org.selvonia.libs.PyramidSolver;
import org.selvonia.libs.ResamplingFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class ImageProcessor implements Runnable, BuildInfo {

    /**
     * Class-wide counter; each constructor takes its current value as instanceId and then
     * increments it, so ids start at 1.
     */
    private static int instanceCount = 1;
    private int instanceId;
    /**
     * When true, run saves the bitmap to storage and has it indexed instead of keeping it in
     * result.
     */
    private boolean shouldSave;
    /**
     * Largest side, in pixels, that the decoded image may have; 0 or less disables downscaling in
     * processImage.
     */
    private int maxDimension;

    final Runtime runtime = Runtime.getRuntime();

	// The fields below are set once by the constructor (in the UI thread), and
	// should be considered immutable in the sub-threads.
	ImageSource source;
	ProcessingSettings settings;

	// These fields are short-lived, and set/unset by setListener.
	volatile Activity activity;
	volatile UiCallback callback;

	// These fields represent the engine state, and are updated by the engine
	// thread, and read back by whatever is using this Object (by pulling,
	// not having the ImageProcessor push the data).
	volatile float progress;
	volatile String status;
    /**
     * Set by ScanCompletionListener once the media scanner has indexed the saved file; it stays
     * null until then or when indexing fails.
     */
    volatile Uri scannedUri;
    /**
     * Holds the finished bitmap only when shouldSave is false; run recycles any other bitmap it
     * produced.
     */
    volatile Bitmap result;
	/**
	 * Once true it stays true: checkInterrupted throws on it and notifyUi stops posting.
	 */
	volatile boolean cancelled;

	// The working thread.
	Thread worker;


	public ImageProcessor(ProcessingSettings settings,  ImageSource source, Activity activity, UiCallback callback, boolean shouldSave, int previewSize) {

		// Represents the engine state, and is updated by the engine thread.
		this.progress = 0.0F;
		this.status = "Ready";
        this.scannedUri = null;
        this.result = null;
		this.cancelled = false;

		// User settings.
		this.source = source;
		this.settings = settings;
        // Each processor takes the next id from the shared counter.
        this.instanceId = instanceCount++;
        this.shouldSave = shouldSave;
        // A positive previewSize argument overrides the preference; when both are 0 the image is
        // processed at full size.
        if (previewSize > 0) {
            this.maxDimension = previewSize;
        } else {
            this.maxDimension = settings.previewSize;
        }

		// Listens for progress changes and pass them to the Activity in a thread-safe manner.
		this.setListener(activity, callback);
	}

	/**
	 * Progress hook for callers outside the retry loop, such as run and ScanCompletionListener; it
	 * never adds the out-of-memory prefix.
	 */
	void reportProgress(float progress, String status) throws InterruptedException {
	    updateProgress(progress, status, 1);
	}

	private void updateProgress(float progress, String status, int scale) throws InterruptedException {
		// Throws before any state changes, so a cancelled or interrupted run stops at its next
		// report and no further status reaches the UI.
		checkInterrupted();
		
		if (scale == 1) {
		    this.status = status;
		} else {
		    // Here scale is the ratio of the retry scale to the preview scale; after one
		    // out-of-memory retry it is 2, which gives the prefix "(Out of Mem. Trying 1/2 size)".
		    this.status = String.format("(Out of Mem. Trying 1/%d size)\n%s", scale, status);
		}
		
		// Because of this clamp, only run's direct assignment of -1 can make progress negative;
		// through this path the terminal value that notifyUi looks for is 1.
		if (progress < 0) {
			this.progress = 0.0F;
		} else if (progress > 1) {
			this.progress = 1.0F;
		} else {
			this.progress = progress;
		}
		
		notifyUi();	
	}

    /**
     * Reports the message with progress reset to 0 and swallows the InterruptedException, so on a
     * cancelled or interrupted processor the message is dropped.
     */
    void setStatus(String newStatus) {
        try {
            reportProgress(0.0f, newStatus);
        } catch (InterruptedException e) {}
    }
	


	private void logMessage(String msg, Throwable exception) {
	}

    /**
     * Edits the three channel planes in place, in a fixed order: mirror the swapped channels,
     * rotate channels 1 and 2 together, then apply levels and shift to each channel. Channel i of
     * chans pairs with index i of the settings arrays.
     */
    private void applyColorAdjustments(float[][][] chans) {
        logDebug("Color mangling...");

        // TODO: - mag slider.  (shrinks towards the CPP)
        // TODO: - group swapped sliders together?  reorder sliders?

        // Flipflop
        float[] means = {0.5f, 0.34187f, 0.506734f};
        // Each swapped channel is mirrored about its centre in means, so v becomes 2m - v; with m
        // = 0.5, a value of 0.2 becomes 0.8.
        for (int ix = 0; ix < 3; ix++) {
            if (settings.swaps[ix] == false) {
               continue;
            }

            final float[][] chan = chans[ix];
            final float mirror = 2 * means[ix];

            for (int y = 0; y < chan.length; y++) {
                float[] row  = chan[y];
                for (int x = 0; x < row.length; x++) {
                    row[x] = mirror - row[x];
                }
            }
        }

        // Rotation
        if (settings.rotation != 0) {
            double rad = settings.rotation * java.lang.Math.PI / 180.0;
            float cos = (float) java.lang.Math.cos(rad);
            float sin = (float) java.lang.Math.sin(rad);

            // Only channels 1 and 2 rotate, as a 2-D vector of offsets from their centres; channel
            // 0 is untouched. At 90 degrees (cos 0, sin 1), the new offset in channel 1 is the old
            // offset in channel 2, and channel 2 gets the negated old offset of channel 1.
            final float[][] chanA = chans[1];
            final float[][] chanB = chans[2];

            for (int y = 0; y < chanA.length; y++) {
                float[] rowA  = chanA[y];
                float[] rowB  = chanB[y];

                for (int x = 0; x < rowA.length; x++) {
                    // Both offsets are read before either row is written, so each output uses the
                    // original pair.
                    float a = rowA[x] - means[1];
                    float b = rowB[x] - means[2];

                    rowA[x] = cos * a + means[1] + sin * b;
                    rowB[x] = cos * b + means[2] - sin * a;

                }
            }
        }

        // levels:
        // mag < 1: out = (in - center) * mag + center
        // gamma = log( 1 - mag/2 ) / -log(2)
        // out = center * ( in / center ) ^ gamma
        // out = 1 - ( 1 - center ) * (( 1 - in ) / ( 1 - center )) ^ gamma
        // in = center --> out = center...
        for (int ix = 0; ix < 3; ix++) {
            // With a slope above 1, the shift is added before the curve, so the curve bends the
            // shifted values; for slopes of 1 or less, the shift is added after the linear shrink
            // instead.
            if (settings.shifts[ix] != 0 && settings.slopes[ix] > 1) {
                float add = settings.shifts[ix];
                float[][] chan = chans[ix];
                for (int y = 0; y < chan.length; y++) {
                    float[] row = chan[y];
                    for (int x = 0; x < row.length; x++) {
                        row[x] += add;
                    }
                }
            }
            
            if (settings.slopes[ix] != 1) {
                float mag = settings.slopes[ix];
                // A mag of 2 would make log(1 - mag/2) the log of 0; capping it at 1.98 keeps
                // gamma finite, at about 6.6.
                if (mag >= 2) {
                    mag = 1.98f;
                }

                // gamma is 1 at mag 1 and grows with mag; for example, mag 1.5 gives log(0.25) /
                // -log(2) = 2.
                float gamma = (float) (java.lang.Math.log(1 - mag / 2.0) / (-java.lang.Math.log(2)));

                float center = means[ix];
                float center_inv = 1 / center;
                float right = 1 - center;
                float right_inv = 1 / right;

                float[][] chan = chans[ix];

                for (int y = 0; y < chan.length; y++) {
                    float[] row = chan[y];
                    for (int x = 0; x < row.length; x++) {
                        float val = row[x];
                        // Below 1 the slope is a straight shrink toward the centre: with centre
                        // 0.5 and mag 0.5, 0.9 becomes 0.7.
                        if (mag < 1) {
                            row[x] = center + (val - center) * mag;

                        } else if (val < 0.001f) {
                            row[x] = 0;

                        } else if (val > 0.999f) {
                           row[x] = 1;

                        } else {

                            // Each side of the centre is scaled on its own, so the centre maps to
                            // itself and the ends stay at 0 and 1. With gamma 2 and centre 0.5,
                            // 0.25 becomes 0.125 and 0.75 becomes 1 - 0.5*0.25 = 0.875, which
                            // raises contrast.
                            if (val < center) {
                                float left = center * ((float) java.lang.Math.pow(val * center_inv, gamma));
                                row[x] = left;
                            } else {
                                float right_part = (right * ((float) java.lang.Math.pow((1.0f - val) * right_inv, gamma)));
                                row[x] = 1.0f - right_part;
                            }
                        }
                    }
                }
            } 

            
            // Shift channel with slope <= 1
            if (settings.shifts[ix] != 0 && settings.slopes[ix] <= 1) {
                // The shift is added after the linear shrink, so mag does not scale the offset.
                float add = settings.shifts[ix];
                float[][] chan = chans[ix];
                for (int y = 0; y < chan.length; y++) {
                    float[] row = chan[y];
                    for (int x = 0; x < row.length; x++) {
                        row[x] += add;
                    }
                }
            }
        }
    }

    private void logDebug(String message) {
		logMessage(message, null);
	}

	/**
	 * Reads the worker thread's interrupt flag rather than the caller's, so the check also stops
	 * reports made from the scanner callback. isInterrupted leaves the flag set, so later checks
	 * throw too. worker must already have been set by run.
	 */
	private void checkInterrupted() throws InterruptedException {
		if (cancelled || worker.isInterrupted()) {
			throw new InterruptedException();
		}
	}

	/**
	 * System.gc is only a hint to the runtime; the pipeline calls it between large allocations.
	 */
	void collectGarbage(String message) {
			System.gc();
	}


	private void notifyUi() {
	    if (!cancelled) {
            // Copies the volatile listener fields into locals, so a concurrent setListener(null,
            // null) cannot null them between the check and the post.
            Activity currentActivity = activity;
            UiCallback currentCallback = callback;
            if (currentActivity != null && currentCallback != null) {
                currentActivity.runOnUiThread(new CallbackRunner(this, currentCallback));
            }
            
            // Terminal progress (1 on success, -1 set by run on interruption) releases the
            // activity and callback, so a finished processor holds no UI objects; the last update
            // is posted first.
            if (progress < 0 || progress >= 1) {
                // Release the activity and callback references.
                setListener(null,  null);
            }
        }
	}

	/**
	 * Starts processing on a new thread and returns this for chaining. worker is set only once
	 * that thread reaches run, so a cancel issued right after start may find worker null and rely
	 * on the cancelled flag alone.
	 */
	public ImageProcessor start() {
		System.gc();
		new Thread(this).start();
		logDebug("ImageProcessing Thread Started (in background).");
		return this;
	}


	/**
	 * Lets a recreated activity reattach, or detach with nulls; both fields are volatile, so the
	 * worker sees the change at its next notifyUi.
	 */
	public void setListener(Activity activity, UiCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}


    /**
     * Writes the bitmap as a quality-95 JPEG named from nameHint, with the extension swapped by
     * replaceExtension, then asks the media scanner to index it. Completion arrives through
     * completionListener, while each failure only sets status.
     */
    public void saveBitmap(Bitmap result, String nameHint, MediaScannerConnection.OnScanCompletedListener completionListener) {
        if (nameHint == null) {
            nameHint = "unnamed";
        }

        // Keeps only the part after the last slash, so "dir/cat.jpg" becomes "cat.jpg".
        int lastSlash = nameHint.lastIndexOf('/');
        if (lastSlash >= 0) {
            nameHint = nameHint.substring(lastSlash + 1);
        }

        File file = FileArrayUtils.getStorageFile(FileArrayUtils.replaceExtension(nameHint, "ptrsq.jpg"));
        if (file == null) {
            // Unable to create file, likely because external storage is not currently mounted.
            setStatus("Unable to save.  Sdcard full or missing?");
            return;
        } else {
            // Write the file.
            try {
                FileOutputStream out = new FileOutputStream(file);
                // compress writes the whole JPEG before returning, so run can recycle the bitmap
                // as soon as saveBitmap returns.
                result.compress(Bitmap.CompressFormat.JPEG, 95, out);
                out.close();
            } catch (IOException e) {
                String message = e.getMessage();
                setStatus(String.format("Failed to Save (%s).  Sorry!!!", message));
                return;
            }

            // Notify disk galleries.
            Activity currentActivity = activity;
            // Scanning needs a Context; if the activity was already released, the file stays on
            // disk unindexed and scannedUri stays null.
            if (currentActivity != null) {
                    MediaScannerConnection.scanFile(currentActivity, new String[] {file.getPath()}, null, completionListener);
            } else {
                setStatus("Image saved, but could not index.");
            }
        }
    }

    // Cancelling and cleanup.
    public void cancel() {
            // A repeated cancel only logs and returns.
            if (cancelled) {
                logDebug("Warning: dead ImageProcessor re-killed.");
                return;
            } else {
                logDebug("Cancelling ImageProcessor via cancel() call.");
            }
        // The flag is set first because notifyUi and checkInterrupted read it, so UI posts stop
        // even before the worker notices the interrupt.
        cancelled = true;

        // Immediately drop any references to Views and Activities
        setListener(null, null);

        // worker is null until run starts; in that case the flag alone stops the run at its first
        // progress report.
        if (worker != null) {
            worker.interrupt();
        }
    }

    /**
     * Returns the rendered bitmap, or null when interrupted or when every allowed scale ran out of
     * memory. Other checked exceptions, such as FileNotFoundException from decoding, propagate to
     * run.
     */
    private Bitmap processImage(ImageSource source) throws FileNotFoundException, InterruptedException {
        int scale = 1;

        // Picks the smallest power-of-two subsample whose longest side fits. A 3000x2000 image
        // with maxDimension 800 tests 3000 and then 1500 (both over 800), stops at 750, and gives
        // scale 4. If the bounds cannot be read, scale stays 1.
        if (maxDimension > 0) {
            reportProgress(0.0f, "Getting image size...");
            if (source.loadBounds()) {     // Get width and height ASAP.
                int size = source.width;
                if (source.height > size) {
                    size = source.height;
                }
                while ((size / scale) > maxDimension) {
                    scale = scale * 2;
                }
            }
        }

        // Scale chosen for the preview size; the loop retries at smaller scales on OutOfMemoryError.
        int baseScale = scale;

        // Each retry doubles scale, which must stay below 65: from baseScale 1 at most seven
        // attempts run (1 to 64), and a baseScale of 128 or more skips decoding entirely.
        while (scale < 65) {
            Bitmap result = null;
            try {
                // scale / baseScale is 1 on the first attempt and doubles with each retry;
                // updateProgress uses it only for the status prefix.
                updateProgress(0.0f, "Loading Image...", scale / baseScale);
                result = source.decodeBitmap(scale);

                updateProgress(0.10f, "Gebberizing...", scale / baseScale);
                int width = result.getWidth();
                int height = result.getHeight();
                // Allocations from here on can throw OutOfMemoryError, which the catch below turns
                // into a retry at half the resolution.
                int[] ar = new int[width * height];

                result.getPixels(ar, 0, width, 0, 0, width, height);
                updateProgress(0.15f, "Allocating Wimblebutts...", scale / baseScale);

                float[][][] chans = FileArrayUtils.newFloat3D(3, height, width);
                updateProgress(0.20f, "Narrying the Gwembits...", scale / baseScale);

                logDebug("PixLCD.toMatrix()");
                ColorConverter.argbToLabImage(ar, chans, settings.blackTrim);
                // The packed pixels are dropped as soon as they are converted, so the collector
                // can reclaim them before the solver allocates.
                ar = null;
                collectGarbage("Free allocated pix");

                // activeChannels counts the channels whose smag is not 1.0, which is the same test
                // the loop below uses; 0 skips the solver entirely.
                if (settings.activeChannels > 0) { // Skip if no smags set.
                    updateProgress(0.30f, "Allocating Trees...", scale / baseScale);

                    ResamplingFilter filter;
                    if (settings.normalModel) {
                        filter = ResamplingFilter.createGaussian();
                    } else {
                        filter = ResamplingFilter.createLowPass();
                    }

                    PyramidSolver solver = new PyramidSolver(chans, filter);

                    // Spreads 0.35 of progress over the active channels: with two of them each
                    // gets 0.175, reporting 0.35, about 0.41 and 0.47 for the first, and ending
                    // the solver stage at 0.70.
                    float percentPerIter = 0.35f / settings.activeChannels;
                    float percent = 0.35f;
                    for (int ix = 0; ix < 3; ix++) {
                        // A smag of exactly 1.0 leaves the channel alone; ProcessingSettings keeps
                        // the other values at 0.01 or more.
                        if (settings.smags[ix] != 1.0f) {
                            updateProgress(percent, "Looking Forward...", scale / baseScale);
                            logDebug("forward()...");
                            solver.solveChannel(ix);

                            updateProgress(0.33f * percentPerIter + percent, "Magic Scrooberizing...", scale / baseScale);
                            logDebug("Painter Effect...");
                            solver.applyCurve(settings.smags[ix], 1.0f);

                            updateProgress(0.66f * percentPerIter + percent, "Looking Backward...", scale / baseScale);
                            logDebug("reverse()...");
                            solver.vCycle();
                            percent += percentPerIter;
                        }
                    }
                    collectGarbage("Free Lanclet--lower layers");
                }

                updateProgress(0.70f, "Color mangling...", scale / baseScale);
                applyColorAdjustments(chans);

                updateProgress(0.75f, "Quick Nip...", scale / baseScale);
                logDebug("Allocate int pixels....");
                ar = new int[height * width];

                updateProgress(0.80f, "Final Render...", scale / baseScale);
                ColorConverter.labImageToArgb(ar, chans, source.orientation);

                chans = null;
                collectGarbage("Free upper layers--lcd");

                // EXIF orientations 5 to 8 transpose rows and columns, so the output bitmap is
                // created with width and height exchanged.
                if (source.orientation > 4) {
                    int tmp;
                    tmp = width;
                    width = height;
                    height = tmp;
                }

                updateProgress(0.90f, "Allocating Image...", scale / baseScale);
                logDebug("Create new Bitmap....");
                // The decoded bitmap is recycled before the output is allocated, which frees its
                // memory for createBitmap; nulling result keeps the catch from recycling it again
                // if createBitmap fails.
                if (result != null) {
                    result.recycle();
                    result = null;
                    collectGarbage("(Belated) Free loaded Bitmap");
                }

                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                updateProgress(0.92f, "Almost Done...", scale / baseScale);
                logDebug("Set pixels...");

                result.setPixels(ar, 0, width, 0, 0, width, height);
                ar = null;
                collectGarbage("Free pix again");

                return result;
            } catch (OutOfMemoryError e) {
                logDebug("!!! Ran out of memory.  Trying with smaller scaling. !!!");
                if (result != null) {
                    result.recycle();
                }
                collectGarbage("Catch of OutOfMemoryError");
                scale = scale * 2;
                // Loop and run with the next bigger size.

            } catch (InterruptedException e) {
                // The interrupt comes from updateProgress; it is swallowed here and shows up as a
                // null return, which run treats as failure.
                logDebug("!!! ImageProcessing thread Interrupted !!!");
                if (result != null) {
                    result.recycle();
                }
                collectGarbage("Catch of ThreadInterrupted");
                return null;
            }
        }

        // Reached only when every allowed scale ran out of memory, or when the starting scale was
        // already 65 or more.
        return null;
    }


	// runs on sub thread -- kicks off the actual processing.
	@Override public void run() {

		// Recorded here so checkInterrupted and cancel can reach this thread.
		worker = Thread.currentThread();
        // A local copy, so finally can tell a bitmap this run still owns from one handed over
        // through this.result.
        Bitmap result = null;
		
		try {
			// After a cancel, processImage returns null, and the setStatus below swallows the
			// InterruptedException from checkInterrupted, so status keeps its previous value.
			result = processImage(source);

            if (result == null) {
                setStatus("Sorry, unable to process this image.");
                return;
            }

            // On the saving path the JPEG is written inside saveBitmap, and final progress 1 comes
            // later from ScanCompletionListener, not from here.
            if (shouldSave) {
                reportProgress(0.95f, "Saving and Indexing...");
                saveBitmap(result, source.displayName, new ScanCompletionListener(this));
            } else {
                // Publishes result before reporting 1.0, so a UI woken by the final callback finds
                // it set.
                this.result = result;
                reportProgress(1.0f, "Complete");
            }

        } catch (InterruptedException e) {
                logDebug("Background Thread Interrupted. Quitting early.");
                // Reached when checkInterrupted throws in run's own reports. Progress -1 marks the
                // run as ended so notifyUi releases the listener, although notifyUi posts nothing
                // if cancelled is set.
                progress = -1;
                status = "Aborting...";
                notifyUi();
            return;
        } catch (Exception e) {
				logDebug("Background Thread had uncaught Exception. Quitting early.");
				// Any other exception, such as a missing file, ends with a status at progress 0.
				setStatus("Utter Failure.");
			return;
		} finally {
            // Recycles the bitmap unless it was published; on the saving path this.result stays
            // null, so the saved bitmap is always recycled here.
            if (result != null && result != this.result) {
                result.recycle();
            }
        }
	}
}
