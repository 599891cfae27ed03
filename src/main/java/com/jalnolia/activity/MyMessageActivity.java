/*
 * Shows the account's name and user name and offers two taps: one opens GuardianActivity with
 * fromFlag 0 and closes this page, the other draws the QR code into a file and shows it in a
 * dialog.
 */
package com.jalnolia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalnolia.base.BaseActivity;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.PacketParser;
import com.jalnolia.util.QrCodeUtil;
import com.jalnolia.view.QrCodeDialog;

import java.io.File;

/**
 * The user's own page: the account, the family members (guardians), and the QR code that others
 * scan to add this user ("userName=<name>").
 */
public class MyMessageActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_message);
		((TextView) findViewById(R.id.my_message_name)).setText(
				BaseApplication.userProfile.name + " (" + BaseApplication.userProfile.userName + ")");
		findViewById(R.id.my_message_guardians).setOnClickListener(this);
		findViewById(R.id.my_message_qrcode).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.my_message_guardians) {
			startActivity(new Intent(this, GuardianActivity.class).putExtra("fromFlag", 0));
			// Finishing here means back from the guardian list skips this page.
			finish();
		} else {
			String path = PacketParser.getImageDir() + File.separator + "my_qr.png";
			// Creates the image directory first, so the QR writer has a place to save the file.
			new File(path).getParentFile().mkdirs();
			// The code is 400 by 400; the dialog opens only when the save reports success, and
			// otherwise the tap does nothing.
			if (QrCodeUtil.saveQrCode("userName=" + BaseApplication.userProfile.userName, 400, 400, null, path)) {
				new QrCodeDialog(this, path, 1).show();
			}
		}
	}
}
