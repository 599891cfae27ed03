package com.jalnolia.callback;

public interface SelectionListener {
  void onProgress(int size);
}
