package org.selvonia.painteresque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PainteresqueTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    @Test
    public void launchOpensPicker() {
        Painteresque activity = Harness.launch().get();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        assertTrue(get.hasCategory(Intent.CATEGORY_OPENABLE));
        assertTrue(get.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false));
        assertEquals("Select Picture to Painteresque", chooser.getStringExtra(Intent.EXTRA_TITLE).toString());
    }

    @Test
    public void paintsPickedFile() throws Exception {
        File photo = Harness.photo(tmp.newFile("photo.png"), 64, 48);
        Painteresque activity = Harness.launch().get();
        Harness.pick(activity, Uri.fromFile(photo));
        Intent view = Harness.awaitStarted(activity, Intent.ACTION_VIEW);
        File saved = new File(ShadowScanner.scannedPaths.get(0));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photo.ptrsq.jpg"), saved);
        Bitmap out = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(64, out.getWidth());
        assertEquals(48, out.getHeight());
        assertEquals("image/*", view.getType());
    }
}
