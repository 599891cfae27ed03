/*
 * Callback that reports which item position the user chose.
 */
package com.jalnolia.callback;

public interface SelectionListener {
  void onItemSelected(int position);
}
