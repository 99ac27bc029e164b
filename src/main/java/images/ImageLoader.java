/*
 * Fetches one URL asynchronously through the shared API client. In the callback, it turns the file
 * of the loaded entry into a Drawable and posts that Drawable to the target view. A failure ends
 * the callback early without touching the view.
 */
package images;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.api.ApiClient;
import app.api.ApiFailure;
import app.api.AppLogger;
import app.api.BitmapLoader;
import app.api.CacheEntry;
import app.api.ResultCallback;

/**
 * Shows a remote image in an ImageView: loaded through ApiClient as a File entry, so the cache
 * applies, and decoded off the UI thread.
 */
public abstract class ImageLoader {

    /**
     * A failed load is only logged and leaves the view as it is.
     */
    public static void load(final ImageView imageView, final String url) {
        ApiClient.loadAsync(new CacheEntry(url, CacheEntry.CacheType.File), new ResultCallback() {
            @Override
            public Object onResult(ApiFailure failure, CacheEntry[] entries) {
                if (failure != null) {
                    AppLogger.logWarning("SST-IML", "Image not loaded: " + url);
                    return null;
                }
                // Exactly one entry was requested, so its file sits at index 0. Decoding it here,
                // before posting, leaves only a single setter call to run on the UI thread.
                final Drawable drawable = BitmapLoader.loadDrawable(entries[0].getFilePath());
                // Views may only be touched on the UI thread.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageDrawable(drawable);
                    }
                });
                return null;
            }
        });
    }
}
