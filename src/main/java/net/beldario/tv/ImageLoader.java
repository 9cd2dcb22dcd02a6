/*
 * Loads images into views off the main thread through one shared instance with a four-thread pool
 * and a memory cache. load() tags the view with the URL and clears it, then either serves a cache
 * hit right away or downloads, caches and posts the bitmap to the main thread. There the bitmap is
 * applied only if the view's tag still equals that URL, so a reused view shows only its latest
 * request.
 */
package net.beldario.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Tiny background image loader with an in-memory LRU cache (no third-party deps). */
public final class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> cache;

    public static ImageLoader get() { return INSTANCE; }

    private ImageLoader() {
        // The budget is in kilobytes, one eighth of the maximum heap; for example, a 256 MB heap
        // gives 32768 KB.
        int max = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(max) {
            // Measured in the same kilobyte unit as the budget, so entries are evicted once their
            // total byte size passes it.
            @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount() / 1024; }
        };
    }

    public void load(final ImageView view, final String url) { load(view, url, null); }

    public void load(final ImageView view, final String url, final Runnable onLoaded) {
        // Tagged even for a null URL, so any pending download for an earlier URL is discarded when
        // it finishes.
        view.setTag(url == null ? "" : url);
        view.setImageDrawable(null);
        if (url == null || url.isEmpty()) return;
        Bitmap hit = cache.get(url);
        // On a hit, onLoaded is still posted to the main thread, so it runs later, just as on the
        // download path.
        if (hit != null) { view.setImageBitmap(hit); if (onLoaded != null) main.post(onLoaded); return; }
        pool.execute(() -> {
            Bitmap bm = download(url);
            // A failed download leaves the view cleared and does not call onLoaded.
            if (bm == null) return;
            cache.put(url, bm);
            main.post(() -> {
                Object tag = view.getTag();
                if (tag != null && tag.equals(url)) {
                    view.setImageBitmap(bm);
                    if (onLoaded != null) onLoaded.run();
                }
            });
        });
    }

    private Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            conn.setInstanceFollowRedirects(true);
            try (InputStream in = conn.getInputStream()) {
                // A stream that cannot be decoded yields null, which load() handles the same way
                // as a network failure.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
