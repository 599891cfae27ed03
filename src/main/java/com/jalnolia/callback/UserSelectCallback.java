/*
 * Callback pair that signals whether a user selection succeeded or failed.
 */
package com.jalnolia.callback;

public interface UserSelectCallback {
   void onSuccess();
   void onFailure();
}
