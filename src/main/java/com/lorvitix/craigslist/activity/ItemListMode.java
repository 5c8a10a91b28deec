/*
 * Chooses between search results and favorites, which decides the footer row's text and tap
 * action.
 */
package com.lorvitix.craigslist.activity;

enum ItemListMode {
    SEARCH,
    FAVORITE
}
