/*
 * Fills the rows of the scan-history list. Each row shows an item's decoded text as its title and
 * the item's display text as its detail. An item with no result shows placeholder strings instead.
 */
package com.jalnolia.history;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.jalnolia.llxprofessional.special.R;

import java.util.ArrayList;

/**
 * This class is the ArrayAdapter which is used to visualize HistoryItem elements.
 *
 */
final class HistoryAdapter extends ArrayAdapter<HistoryItem> {

  private final Context context;

  /**
   * Starts with an empty list, so rows appear only after items are added through the ArrayAdapter
   * methods.
   */
  HistoryAdapter(Context context) {
    super(context, R.layout.history_list_item, new ArrayList<HistoryItem>());
    this.context = context;
  }


  @Override
  public View getView(int position, View existingView, ViewGroup parent) {
    // A recycled row is reused only when it is a LinearLayout; anything else, including null, gets
    // a freshly inflated row.
    View view = !(existingView instanceof LinearLayout) ?
        LayoutInflater.from(context).inflate(R.layout.history_list_item, parent, false) :
        existingView;
    HistoryItem item = getItem(position);
    Result rawResult = item.getPayload();
    String titleDisplay;
    String detailDisplay;
    // Checking the payload first also keeps toDisplayText from calling getText on a null result.
    if (rawResult != null) {
      titleDisplay = rawResult.getText();
      detailDisplay = item.toDisplayText();
    } else {
      Resources res = getContext().getResources();
      titleDisplay = res.getString(R.string.history_empty);
      detailDisplay = res.getString(R.string.history_empty_detail);
    }
    TextView title = (TextView) view.findViewById(R.id.history_title);
    title.setText(titleDisplay);
    TextView detail = (TextView) view.findViewById(R.id.history_detail);
    detail.setText(detailDisplay);
    return view;
  }
  
}
