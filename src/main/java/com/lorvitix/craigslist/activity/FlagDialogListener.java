/*
 * Turns a choice in the report dialog into a flag request for the listing the item screen is
 * showing. The chosen index picks a flag code, the listing URL's host becomes the request host,
 * and the built URL is handed to the activity's flagPost.
 */
package com.lorvitix.craigslist.activity;

import android.content.DialogInterface;

import com.lorvitix.craigslist.model.Listing;

import java.net.URL;

final class FlagDialogListener implements DialogInterface.OnClickListener {
    final ItemActivity activity;

    FlagDialogListener(ItemActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialoginterface, int which) {
        // Only indexes below 4 lead to a request; larger indexes return without any effect.
        if (which < 4) {
            // Flag codes matching the four report choices of the dialog
            String flagCodes[] = {"16", "28", "15", "9"};
            Listing listing = (Listing) activity.posts.get(activity.index);
            String postingId = listing.getListingId();
            try {
                String flagUrl = "http://" + new URL(listing.getUrl()).getHost() + "/flag/?flagCode=" + flagCodes[which]
                        + "&postingID=" + postingId;
                activity.flagPost(flagUrl);
            } catch(Exception exception) {}
        }
    }
}
