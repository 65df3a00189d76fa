package com.zenvinex.taxista.utils;

/**
 * Lets a paged list's footer ask its screen to load the failed page again.
 */
public interface PaginationAdapterCallback {

    void retryPageLoad();
}
