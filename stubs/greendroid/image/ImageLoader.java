// Stand-in for GreenDroid's ImageLoader: own code. Fetches a URL on a background thread,
// decodes it with BitmapFactory and hands the bitmap (null on failure) to the main thread.
package greendroid.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class ImageLoader {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "ImageLoader");
        t.setDaemon(true);
        return t;
    });
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The context is unused and no bitmap is cached; GreenDroid's loader keeps decoded bitmaps in
     * a memory cache.
     */
    public ImageLoader(Context context) {
    }

    public void load(String url, BitmapFactory.Options options, Consumer<Bitmap> done) {
        POOL.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } catch (Exception e) {
                // no picture
            }
            Bitmap result = bitmap;
            main.post(() -> done.accept(result));
        });
    }
}
