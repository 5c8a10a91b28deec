/*
 * Adapts the activity's listings into rows for a list view, with one footer row after the last
 * listing. getCount decides whether the footer exists from the activity's mode and page state.
 * getView draws either that footer or a listing cell, reusing a recycled view when it is a listing
 * cell. Thumbnails load asynchronously through one image loader and one set of decode options,
 * both built once in the constructor. getView indexes activity.items rather than the adapter's own
 * list, so the two are expected to hold the same entries.
 */
package com.lorvitix.craigslist.activity;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvitix.craigslist.model.Listing;
import com.lorvitix.craigslistfree.R;

import greendroid.image.ImageLoader;
import greendroid.widget.AsyncImageView;

import java.util.List;

final class ItemListAdapter extends ArrayAdapter {
    final ItemListActivity activity;
    ImageLoader imageLoader;
    BitmapFactory.Options decodeOptions;

    public ItemListAdapter(ItemListActivity activity, Context context, List list) {
        super(context, 0, list);
        this.activity = activity;
        imageLoader = new ImageLoader(activity);
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inDither = true;
        decodeOptions.inScaled = true;
        // Bitmaps are treated as drawn for the default density and scaled to the screen's density.
        decodeOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        decodeOptions.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        // inSampleSize 2 decodes at half width and half height, a quarter of the pixels; for
        // example, a 400x300 image decodes to 200x150 before density scaling.
        decodeOptions.inSampleSize = 2;
    }

    // One extra footer row for "clear favorites" or "load more"
    public final int getCount() {
        int count = super.getCount();
        int result;
        // In favorite mode the footer shows only when there is at least one favorite, so 3
        // favorites give 4 rows and 0 give 0. In search mode it shows when the activity reports
        // more pages.
        if (activity.listMode == ItemListMode.FAVORITE) {
            result = count;
            if (count > 0) {
                result = count + 1;
            }
        } else {
            result = count;
            if (activity.isMorePagesAvailable()) {
                return count + 1;
            }
        } 
        return result;
    }

    public final View getView(int position, View view, ViewGroup viewgroup) {
        View rowView = null;
        // Positions at or past the item count are the footer row, which is inflated fresh each
        // time instead of being recycled.
        if(position >= activity.items.size()) {
            rowView = activity.getLayoutInflater().inflate(R.layout.footer_view, viewgroup, false);
            TextView footerText = (TextView)rowView.findViewById(R.id.footer_view_item);
            if(activity.listMode == ItemListMode.FAVORITE)
                footerText.setText("Clear All Favorites");
            else
                footerText.setText("Load More Items ...");
            return rowView;
        }
        // A recycled view is reused only if it is a listing cell. A footer has a different root
        // id, so a new cell is inflated in its place.
        if(view != null && view.getId() == R.id.row_item_root)
            rowView = view;
        if(rowView == null)
            rowView = activity.getLayoutInflater().inflate(R.layout.item_list_cell, viewgroup, false);
        TextView titleView = (TextView)rowView.findViewById(R.id.row_title);
        TextView subtitle1View = (TextView)rowView.findViewById(R.id.row_subtitle1);
        TextView subtitle2View = (TextView)rowView.findViewById(R.id.row_subtitle2);
        TextView priceView = (TextView)rowView.findViewById(R.id.row_price);
        TextView descriptionView = (TextView)rowView.findViewById(R.id.row_description);
        AsyncImageView imageView = (AsyncImageView)rowView.findViewById(R.id.row_web_image);
        imageView.setImageLoader(imageLoader);
        imageView.setOptions(decodeOptions);
        Listing listing = (Listing) activity.items.get(position);
        String title = listing.getTitle();
        String dateLine = listing.getDateLine();
        String age = listing.getAge();
        String price = listing.getPrice();
        String body = listing.getBody();
        String imageUrl = listing.getImageUrl();
        titleView.setShadowLayer(0.0F, 0.0F, 0.0F, Color.parseColor("#444444"));
        titleView.setText(title);
        subtitle1View.setText(dateLine);
        subtitle2View.setText(age);
        // Prices shorter than two characters hide the price view. GONE also removes the space the
        // view would take.
        if(price != null && price.length() >= 2) {
            priceView.setVisibility(View.VISIBLE);
            priceView.setText(price);
        } else {
            priceView.setVisibility(View.GONE);
        }
        descriptionView.setText(body);
        // Clearing the URL on rows without an image drops any URL left over from the listing this
        // recycled cell showed before.
        if(imageView != null)
            if(imageUrl != null && imageUrl.length() > 0) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setUrl(imageUrl);
            } else {
                imageView.setVisibility(View.GONE);
                imageView.setUrl(null);
            }
        return rowView;
    }
}
