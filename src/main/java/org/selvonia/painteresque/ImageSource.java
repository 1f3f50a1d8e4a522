/*
 * Wraps an image location given as a content or file Uri, recording a display name, MIME type and
 * EXIF orientation value, and reopens a stream for each decode. For content Uris, one provider
 * query supplies the name, type and rotation in degrees; for file Uris, the name comes from the
 * path and the orientation from the file's EXIF tag. An unsupported scheme or a failed query
 * leaves uri null, which open turns into a null return. width and height are filled lazily by a
 * bounds or full-size decode and then cached.
 */
package org.selvonia.painteresque;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class ImageSource implements BuildInfo {

	public final Uri uri;
    public final File file;
	public final String displayName;
	public final String mimeType;
	/**
	 * Always an ExifInterface constant from NORMAL (1) to ROTATE_270 (8); content Uris yield only
	 * 1, 3, 6 or 8.
	 */
	public final int orientation;
	public final ContentResolver resolver;


	/**
	 * Full-size pixel dimensions, 0 until a decode at scale 0 or 1 reports them.
	 */
	public int width = 0;
	public int height = 0;


	/**
	 * Returns null instead of an object whose uri is null.
	 */
	public static ImageSource open(Uri uri, Activity activity) {
		ImageSource source = new ImageSource(uri, activity);
		if (source.uri == null) {
			return null;
		} else {
			return source;
		}
	}



	public ImageSource(Uri uri, Activity activity) {
		String scheme = uri.getScheme();
		if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            this.file = null;
			// The List of Columns to pull from the cursor.
			String[] columnList = new String[] {
									OpenableColumns.DISPLAY_NAME,  // String
									MediaStore.MediaColumns.MIME_TYPE,  // String

									MediaStore.MediaColumns.ORIENTATION //Int
			};

			ContentResolver resolver = activity.getContentResolver();

			Cursor cursor = resolver.query(uri, columnList, null, null, null);

			if (cursor == null) {
				this.uri = null;
				this.displayName = null;
				this.mimeType = null;
				this.resolver = null;
				this.orientation = ExifInterface.ORIENTATION_NORMAL;

				return;
			}

			// A provider may hold no row, or leave out the columns it does not know.
			boolean found = cursor.moveToFirst();
			int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			int mimeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
			int orientationColumn = cursor.getColumnIndex(MediaStore.MediaColumns.ORIENTATION);
			this.displayName = found && nameColumn >= 0 ? cursor.getString(nameColumn) : null;
			this.mimeType    = found && mimeColumn >= 0 ? cursor.getString(mimeColumn) : null;
			// A missing row or column counts as 0 degrees, which maps to ORIENTATION_NORMAL.
			this.orientation = orientationFromDegrees(found && orientationColumn >= 0 ? cursor.getInt(orientationColumn) : 0);
			cursor.close();

			this.uri = uri;
			this.resolver = resolver;

		} else if (scheme.equals("file")) {
            this.resolver = null;
            File imfile = new File(uri.getPath());
            this.file = imfile;

            String fileName = imfile.getName();
            // An empty last path segment leaves displayName null, so saveBitmap falls back to its
            // default name.
            if (fileName.equals("")) {
                this.displayName = null;
            } else {
                this.displayName = fileName;
            }

            int orientationHint = ExifInterface.ORIENTATION_NORMAL;

            // An unreadable EXIF block keeps the normal orientation rather than failing the
            // constructor.
            try {
                orientationHint = new ExifInterface(imfile.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // EXIF values outside 1 to 8, including 0 for undefined, are treated as normal.
                if (orientationHint < ExifInterface.ORIENTATION_NORMAL || orientationHint > ExifInterface.ORIENTATION_ROTATE_270) {
                    orientationHint = ExifInterface.ORIENTATION_NORMAL;
                }
            } catch (IOException e) {}

            this.orientation = orientationHint;

            this.mimeType = null;

            this.uri = uri;


		} else {
			// Unsupported image source.
			this.uri = null;
			this.file = null;
			this.displayName = null;
			this.mimeType = null;
			this.resolver = null;
			this.orientation = ExifInterface.ORIENTATION_NORMAL;

		}

	}

	//Turns degrees into orientation hints.
	int orientationFromDegrees(int degrees) {
		// Only exact multiples 90, 180 and 270 rotate; every other angle, including 0 and
		// negatives, maps to normal.
		switch (degrees) {
			case 90:
				return ExifInterface.ORIENTATION_ROTATE_90;
			case 180:
				return ExifInterface.ORIENTATION_ROTATE_180;
			case 270:
				return ExifInterface.ORIENTATION_ROTATE_270;
			default:
				return ExifInterface.ORIENTATION_NORMAL;
		}
	}

    /**
     * Returns a new stream on each call, because decodeBitmap closes each one; a file takes
     * precedence, otherwise the content resolver opens the Uri.
     */
    public InputStream openStream() throws FileNotFoundException {
        if (file != null) {
            return new FileInputStream(file);
        } else {
            return resolver.openInputStream(uri);
        }
    }

    /**
     * Scale 0 means bounds only: the decoder reads the header, returns null and fills outWidth and
     * outHeight. A positive scale is passed as inSampleSize.
     */
    public Bitmap decodeBitmap(int scale) throws FileNotFoundException {
        BitmapFactory.Options loadOptions = new BitmapFactory.Options();
        if (scale == 0) {
            loadOptions.inJustDecodeBounds = true;
        } else {
            loadOptions.inSampleSize = scale;
        }

        Bitmap bitmap = null;
        InputStream stream = openStream();
        try {
            bitmap = BitmapFactory.decodeStream(stream, null, loadOptions);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {}
        }

        // Only scale 0 or 1 gives full-size dimensions; a subsampled decode would report reduced
        // ones, and a decode without dimensions keeps the earlier values.
        if (scale < 2 && loadOptions.outWidth > 0) {
            width = loadOptions.outWidth;
            height = loadOptions.outHeight;
        }
        return bitmap;
    }

    /**
     * Reads the header at most until a size is known, then answers from the cache; false leaves
     * the processor at scale 1.
     */
    public boolean loadBounds() throws FileNotFoundException {
        if (width <= 0) {
            decodeBitmap(0);
            if (width <= 0) {
                return false;
            }
        }

        return true;
    }

}
