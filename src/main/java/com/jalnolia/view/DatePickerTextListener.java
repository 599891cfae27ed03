package com.jalnolia.view;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

/**
 * Listener for allowing a DatePickerDialog source TextView to be updated with the given date
 * after selection
 *
 */
public class DatePickerTextListener implements DatePickerDialog.OnDateSetListener{
	
	/**
	 * Shows the chosen date on a TextView as "yyyy-MM-dd" with a 1-based, zero-padded month.
	 */
	TextView textView = null;
	
	public DatePickerTextListener(TextView textView){
		this.textView = textView;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// monthOfYear is 0-based, so 0 and day 7 become "01-07".
		textView.setText(new StringBuilder().append(year)
								 .append("-").append((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1))
								 .append("-").append((dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth));
	}

}
