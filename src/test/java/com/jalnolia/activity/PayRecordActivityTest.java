/*
 * Tests the payment list in PayRecordActivity: its three tabs, its paging, and its empty and
 * no-answer cases. Each test starts a BackendServer and logs in as demo before building the
 * screen. Payments are seeded through recordPayment, with start and end times set relative to the
 * current time. The helpers read the PullToRefreshListView and its adapter, so the tests can wait
 * for the row count after each asynchronous load.
 */
package com.jalnolia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolia.TestSupport;
import com.jalnolia.llxprofessional.special.R;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PayRecordActivityTest {

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
	 */
	private static final long DAY = 86400000L;

	private BackendServer backend;

	@Before
	public void start() throws Exception {
		backend = BackendServer.start();
		TestSupport.login("demo");
	}

	@After
	public void stop() {
		backend.stop();
	}

	private static PullToRefreshListView list(PayRecordActivity activity) {
		return (PullToRefreshListView) activity.findViewById(R.id.pay_record_lv);
	}

	private static ListAdapter rows(PayRecordActivity activity) {
		return TestSupport.rows(activity, R.id.pay_record_lv);
	}

	@Test
	public void theTabsShowTheirPaymentsAndARowOpensItsDetail() throws Exception {
		long now = System.currentTimeMillis();
		// The first payment ended ten days ago; the second started a day ago and the third ten
		// days ago, and both run past now.
		backend.recordPayment("demo", "1", "Basic", "30.00", now - 40 * DAY, now - 10 * DAY);
		backend.recordPayment("demo", "2", "Plus", "60.00", now - DAY, now + 29 * DAY);
		backend.recordPayment("demo", "1", "Basic", "30.00", now - 10 * DAY, now + 20 * DAY);
		PayRecordActivity activity = Robolectric.buildActivity(PayRecordActivity.class).setup().get();
		// The expected counts below are 3 on the all tab, 1 on the waiting tab (the Plus payment)
		// and 2 on the finished tab.
		TestSupport.waitUntil(() -> rows(activity).getCount() == 3);

		activity.findViewById(R.id.pay_record_wait_pay_btn).performClick();
		TestSupport.waitUntil(() -> rows(activity).getCount() == 1);
		assertEquals("Plus", TestSupport.row(rows(activity), 0, R.id.item_pay_record_type));
		activity.findViewById(R.id.pay_record_finish_btn).performClick();
		TestSupport.waitUntil(() -> rows(activity).getCount() == 2);
		activity.findViewById(R.id.pay_record_all_btn).performClick();
		TestSupport.waitUntil(() -> rows(activity).getCount() == 3);

		// The row clicked at position 2 is expected to be the Plus payment, and the detail screen
		// built from the started intent must show its type, amount and waiting status.
		list(activity).getRefreshableView().performItemClick(null, 2, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		PayRecordDetailActivity shown = Robolectric.buildActivity(PayRecordDetailActivity.class, detail).setup().get();
		assertEquals("Plus", ((TextView) shown.findViewById(R.id.pay_detail_type)).getText().toString());
		assertEquals("60.00", ((TextView) shown.findViewById(R.id.pay_detail_amount)).getText().toString());
		assertEquals(activity.getString(R.string.pay_waiting), ((TextView) shown.findViewById(R.id.pay_detail_status)).getText().toString());
	}

	@Test
	public void theNextPageIsAddedToAllPaymentsAfterATabFilteredTheList() throws Exception {
		long now = System.currentTimeMillis();
		// Eleven Basic payments plus one Plus payment make twelve, more than the first page of ten
		// that the first wait expects.
		for (int i = 0; i < 11; i++) {
			backend.recordPayment("demo", "1", "Basic", "30.00", now - 40 * DAY, now - 10 * DAY);
		}
		backend.recordPayment("demo", "2", "Plus", "60.00", now - DAY, now + 29 * DAY);
		PayRecordActivity activity = Robolectric.buildActivity(PayRecordActivity.class).setup().get();
		TestSupport.waitUntil(() -> rows(activity).getCount() == 10);
		activity.findViewById(R.id.pay_record_finish_btn).performClick();
		// The finished tab filters the ten loaded rows down to nine, and the pull from the end
		// must then leave all twelve payments in the list, so the next page joins the full list
		// rather than the filtered one.
		TestSupport.waitUntil(() -> rows(activity).getCount() == 9);
		TestSupport.pull(list(activity), PullToRefreshBase.Mode.PULL_FROM_END);
		TestSupport.waitUntil(() -> rows(activity).getCount() != 9);
		assertEquals(12, rows(activity).getCount());
	}

	@Test
	public void noPaymentsShowTheEmptyMessage() throws Exception {
		PayRecordActivity activity = Robolectric.buildActivity(PayRecordActivity.class).setup().get();
		// With no payments seeded, the empty-data toast shows that loading has finished.
		TestSupport.waitUntil(() -> activity.getString(R.string.no_pay_data).equals(TestSupport.latestToast()));
		assertEquals(0, rows(activity).getCount());
	}

	@Test
	public void aServerThatDoesNotAnswerEndsTheLoading() throws Exception {
		// Stopping the backend before the screen is built makes the load fail, and the loading
		// dialog must be dismissed by the time the no-response toast shows.
		backend.stop();
		PayRecordActivity activity = Robolectric.buildActivity(PayRecordActivity.class).setup().get();
		TestSupport.waitUntil(() -> activity.getString(R.string.server_do_not_response).equals(TestSupport.latestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A fresh backend is started because the teardown calls stop on this field.
		backend = BackendServer.start();
	}
}
