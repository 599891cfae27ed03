/*
 * Immutable history entry that pairs a ZXing result with optional title and detail text for
 * display.
 */
package com.jalnolia.history;

import com.google.zxing.Result;

/**
 * History entry holding a result with an optional title and detail.
 */
public final class HistoryItem {

  private final Result payload;
  private final String title;
  private final String detail;
  
  HistoryItem(Result result, String title, String details) {
    super();
    this.payload = result;
    this.title = title;
    this.detail = details;
  }

  public Result getPayload() {
    return payload;
  }

  /**
   * Uses the title, or the result's text when the title is null or empty, then appends " : detail"
   * if there is one. Title "", detail "x" and text "abc" give "abc : x".
   */
  public String toDisplayText() {
    StringBuilder res = new StringBuilder();
    if (title != null && !title.isEmpty()) {
      res.append(title);
    } else {
      res.append(payload.getText());
    }
    if (detail != null && !detail.isEmpty()) {
      res.append(" : ");
      res.append(detail);
    }
    return res.toString();
  }

}
