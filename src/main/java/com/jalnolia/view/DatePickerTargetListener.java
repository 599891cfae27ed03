package com.jalnolia.view;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.jalnolia.dialog.PraiseTimeRangeDialog;
import com.jalnolia.util.DateFormatCache;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

/**
 * Listener that updates the start and end time views of the target dialog with the
 * selected date
 *
 */
public class DatePickerTargetListener implements DatePickerDialog.OnDateSetListener{
	
	/**
	 * Holds a strong reference to the target, so the target stays reachable as long as this
	 * listener does.
	 */
	PraiseTimeRangeDialog dateTarget = null;
	
	public DatePickerTargetListener(PraiseTimeRangeDialog pickerTarget){
		WeakReference<PraiseTimeRangeDialog> pickerRef = new WeakReference<PraiseTimeRangeDialog>(pickerTarget);
		dateTarget = pickerRef.get();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// start time is the selected date followed by the start clock
		dateTarget.startTimeView.setText(new StringBuilder().append(year)
								 .append("-").append((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1))
								 .append("-").append((dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth).append(" " + dateTarget.startClock));
		// Only the date fields are set; the time of day is the current time, which formatting to a
		// date drops.
		Calendar temp = Calendar.getInstance();
		temp.set(year, monthOfYear, dayOfMonth);
		Date tempDate = temp.getTime();
		// a 00:00:00 - 23:59:59 range ends on the same day, any other range on the following day
		if(dateTarget.endClock.equals("23:59:59") && dateTarget.startClock.equals("00:00:00")){
			dateTarget.endTimeView.setText(DateFormatCache.formatDate(tempDate, "yyyy-MM-dd") + " " + dateTarget.endClock);
		}
		else {
			// 86400000 ms is 24 hours, so a start of 2023-03-05 gives an end date of 2023-03-06.
			dateTarget.endTimeView.setText(DateFormatCache.formatDate(new Date(tempDate.getTime() + 86400000), "yyyy-MM-dd") + " " + dateTarget.endClock);
		}
	}

}
