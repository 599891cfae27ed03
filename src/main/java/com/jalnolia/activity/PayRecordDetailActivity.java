/*
 * Fills the detail fields from string extras of the opening intent, one extra per field. The
 * status extra becomes a label: "1" gives finished, and any other value, a missing one included,
 * gives waiting.
 */
package com.jalnolia.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.jalnolia.base.BaseActivity;
import com.jalnolia.llxprofessional.special.R;

/**
 * One payment record, as the payment list hands it over.
 */
public class PayRecordDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_record_detail);
		show(R.id.pay_detail_type, "PayRecordType");
		((TextView) findViewById(R.id.pay_detail_status)).setText(getString(
				"1".equals(getIntent().getStringExtra("PayRecordStatus")) ? R.string.pay_finished : R.string.pay_waiting));
		show(R.id.pay_detail_time, "PayRecordTime");
		show(R.id.pay_detail_amount, "PayRecordAmount");
		show(R.id.pay_detail_way, "PayRecordPayWay");
		show(R.id.pay_detail_start, "PayRecordStartTime");
		show(R.id.pay_detail_end, "PayRecordEndTime");
		show(R.id.pay_detail_alipay_no, "PayRecordAlipayNo");
	}

	/**
	 * Copies one extra into one TextView; a missing extra gives null, which a TextView shows as
	 * empty text.
	 */
	private void show(int id, String extra) {
		((TextView) findViewById(id)).setText(getIntent().getStringExtra(extra));
	}
}
