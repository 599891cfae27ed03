/*
 * A date picker dialog that passes its constructor arguments straight to DatePickerDialog and
 * overrides onStop with an empty body.
 */
package com.jalnolia.view;

import android.app.DatePickerDialog;
import android.content.Context;

public class BloodDatePickerDialog extends DatePickerDialog {

	
	public BloodDatePickerDialog(Context context,
			OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}

	// Intentionally does not call super.onStop()
	@Override
	protected void onStop() {
	}
	
	
}
