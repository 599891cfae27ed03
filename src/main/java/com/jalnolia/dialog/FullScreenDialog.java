/*
 * A title-less, full-screen dialog that shows the dialog_data layout.
 */
package com.jalnolia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.jalnolia.llxprofessional.special.R;

public class FullScreenDialog extends Dialog {
	private Context context;

	public FullScreenDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so setFullScreen runs
		// before super.onCreate and setContentView; calling it later would throw.
		setFullScreen();
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_data);
		
	}
	
	public void setFullScreen(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
	}

}
