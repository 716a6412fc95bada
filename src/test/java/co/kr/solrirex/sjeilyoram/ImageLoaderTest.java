/*
 * Checks how ImageLoader resizes images and handles failures. Each test writes PNGs or other bytes
 * to temporary files, loads them by file: URI into a fresh ImageView with an 80x60 limit, and
 * reads back the bitmap the view ends up showing.
 */
package co.kr.solrirex.sjeilyoram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Loads a PNG of the given size from a file: URL and returns the size that the view shows. */
    private String show(int width, int height) throws Exception {
        File png = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap shown = load(png);
        return shown.getWidth() + "x" + shown.getHeight();
    }

    /** Runs ImageLoader on the file's URL with an 80x60 limit and returns the bitmap that the view shows. */
    private Bitmap load(File file) throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        new ImageLoader(file.toURI(), view, 80, 60).execute().get();
        // execute().get() only waits for the background work; idling the main looper lets the
        // result reach the view before its drawable is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Where a test expects null, this line passes only if the view holds a BitmapDrawable
        // without a bitmap, since a view with no drawable at all would throw here.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void largerImageIsShrunkSmallerKeepsItsSize() throws Exception {
        // 200x100 comes back as exactly 80x60, with both sides at the limit, while 50x100 keeps
        // its size even though its height is above 60.
        assertEquals("80x60", show(200, 100));
        assertEquals("50x100", show(50, 100));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unreachableOrUndecodableImageClearsTheView() throws Exception {
        File text = folder.newFile();
        Files.write(text.toPath(), "not an image".getBytes());
        assertNull(load(new File(folder.getRoot(), "missing.png")));
        assertNull(load(text));
    }
}
