/*
 * Fetches an image from a URL on a background thread, shrinks it when needed, and shows it in an
 * ImageView on the UI thread. The URI and target size come from the constructor, and the arguments
 * passed to execute are ignored.
 */
package co.kr.solrirex.sjeilyoram;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

public class ImageLoader extends AsyncTask<URI, Integer, Bitmap> {
    private URI imageUri;
    private int preferredWidth = 80;
    private int preferredHeight = 80;
    private ImageView imageView;

    public ImageLoader(URI imageUri, ImageView imageView, int width, int height) {
        this.imageUri = imageUri;
        this.imageView = imageView;
        this.preferredWidth = width;
        this.preferredHeight = height;
    }

    @Override
    public Bitmap doInBackground(URI... params) {
        Bitmap bitmap = null;
        // A null or empty URI skips loading, so the view receives null.
        if (imageUri != null) {
            String url = imageUri.toString();

            if (url.length() != 0) {
                InputStream is = null;
                try {
                    is = new BufferedInputStream(new URL(url).openStream());

                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // If opening the stream failed, is is still null here. Example with 80 by 80:
                    // a 200 by 100 image becomes 80 by 80 without keeping its aspect ratio, while
                    // 200 by 60 stays as is since 60 is not above 80.
                    bitmap = BitmapFactory.decodeStream(is);
                    // 너비와 높이가 모두 지정 크기보다 클 때만 축소
                    if (bitmap != null && preferredWidth > 0 && preferredHeight > 0
                            && (bitmap.getWidth() > preferredWidth && bitmap.getHeight() > preferredHeight))
                        bitmap = Bitmap.createScaledBitmap(bitmap, preferredWidth, preferredHeight, false);
                } finally {
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return bitmap;
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        // Runs on the UI thread, so the view may be touched here; a null bitmap is passed on
        // unchanged.
        imageView.setImageBitmap(bitmap);
    }

}
