/*
 * Four kinds of action that can follow a scan result, where NONE means no action.
 */
package com.jalnolia.codescan;

enum ResultAction {
    NATIVE_APP_INTENT,

    PRODUCT_SEARCH_LINK,

    ZXING_LINK,

    NONE
};
