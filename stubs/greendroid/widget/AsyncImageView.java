// Stand-in for GreenDroid's AsyncImageView: own code written from the app's calls. setUrl(url)
// loads the picture in the background through the ImageLoader and shows it.
package greendroid.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import greendroid.image.ImageLoader;

public class AsyncImageView extends ImageView {
    /** A context that implements this is called when one of its views has shown its picture. */
    public interface OnImageLoadedListener {
        void onImageLoaded();
    }

    private ImageLoader loader;
    private BitmapFactory.Options options;
    private String url;

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageLoader(ImageLoader imageLoader) {
        loader = imageLoader;
    }

    public void setOptions(BitmapFactory.Options decodeOptions) {
        options = decodeOptions;
    }

    /** Shows the picture at url once loaded; null clears it. */
    public void setUrl(String newUrl) {
        url = newUrl;
        // The view stays empty while loading, after a failure and for a null url, where
        // GreenDroid's view shows its default image.
        setImageDrawable(null);
        if (newUrl == null) return;
        if (loader == null) loader = new ImageLoader(getContext());
        loader.load(newUrl, options, bitmap -> {
            if (bitmap == null || !newUrl.equals(url)) return;
            setImageBitmap(bitmap);
            if (getContext() instanceof OnImageLoadedListener) ((OnImageLoadedListener) getContext()).onImageLoaded();
        });
    }
}
