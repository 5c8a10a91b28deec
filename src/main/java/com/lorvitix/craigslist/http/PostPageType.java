/*
 * Steps of the posting flow a loaded page can be; PostPage.getPageType returns every value except
 * POST_PAGE_MAIN.
 */
package com.lorvitix.craigslist.http;

public enum PostPageType {
   POST_PAGE_MAIN,
   POST_PAGE_SECTION,
   POST_PAGE_CATEGORY,
   POST_PAGE_SUBURB,
   POST_PAGE_AREA,
   POST_PAGE_COMPOSE,
   POST_PAGE_VERIFICATION,
   POST_PAGE_PHONE_VERIFICATION,
   POST_PAGE_CONFIRM,
   POST_PAGE_TERM_OF_USE,
   POST_PAGE_EMAIL_IN_BODY,
   POST_PAGE_ADD_IMAGE,
   POST_PAGE_UNKNOWN;
    
}
