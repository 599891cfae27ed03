/*
 * Robolectric tests for the find-doctor list and the doctor detail screen, run against a local
 * backend. Pages of doctors load by pulling from the end of a pull-to-refresh list. The first page
 * holds 10 rows and the next adds 2; after that a pull brings the "no more data" toast. The tests
 * also check the first doctor's photo, the detail opened from a row, and the "server does not
 * respond" toast both when the network drops and when the server is down.
 */
package com.jalnolia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalnolia.TestSupport;
import com.jalnolia.llxprofessional.special.R;

import backend.BackendServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FindDoctorActivityTest {

	private BackendServer backend;

	@Before
	public void startBackend() throws Exception {
		backend = BackendServer.start();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/**
	 * The wrapper view is needed for pulls; its inner ListView is reached through
	 * getRefreshableView.
	 */
	private static PullToRefreshListView list(FindDoctorActivity activity) {
		return (PullToRefreshListView) activity.findViewById(R.id.find_doc_infomation_lv);
	}

	private static ListAdapter rows(FindDoctorActivity activity) {
		return TestSupport.rows(activity, R.id.find_doc_infomation_lv);
	}

	@Test
	public void pagesOfDoctorsWithTheirPhotosAndTheDetailOfOne() throws Exception {
		FindDoctorActivity activity = Robolectric.buildActivity(FindDoctorActivity.class).setup().get();
		// The first page is expected to hold exactly 10 doctors.
		TestSupport.waitUntil(() -> rows(activity).getCount() == 10);
		TextView name = (TextView) rows(activity).getView(0, null, null).findViewById(R.id.find_doc_name_tv);
		assertEquals("Zhang Wei", name.getText().toString());
		ImageView photo = (ImageView) rows(activity).getView(0, null, null).findViewById(R.id.find_doc_photo);
		TestSupport.waitUntil(() -> {
			Drawable image = photo.getDrawable();
			// The first doctor's photo: 64 pixels wide, its ground blue (the placeholder is 48 wide).
			return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap().getWidth() == 64
					&& Color.blue(((BitmapDrawable) image).getBitmap().getPixel(0, 0)) > 150;
		});

		Thread.sleep(1100);
		TestSupport.pull(list(activity), PullToRefreshBase.Mode.PULL_FROM_END);
		// The second pull adds 2 doctors, for 12; the third finds nothing more and leaves the
		// count at 12.
		TestSupport.waitUntil(() -> rows(activity).getCount() == 12);
		Thread.sleep(1100);
		TestSupport.pull(list(activity), PullToRefreshBase.Mode.PULL_FROM_END);
		TestSupport.waitUntil(() -> activity.getString(R.string.no_more_data).equals(TestSupport.latestToast()));
		assertEquals(12, rows(activity).getCount());

		// The click goes to the inner ListView at position 12, and the detail screen is built from
		// the intent it starts.
		list(activity).getRefreshableView().performItemClick(null, 12, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		DoctorDetailActivity doctor = Robolectric.buildActivity(DoctorDetailActivity.class, detail).setup().get();
		assertEquals("Sun Lei", ((TextView) doctor.findViewById(R.id.doc_detail_name_tv)).getText().toString());
		assertEquals("Zhongshan Hospital", ((TextView) doctor.findViewById(R.id.doc_detail_hospital_tv)).getText().toString());
		assertEquals("19 years in cardiology", ((TextView) doctor.findViewById(R.id.doc_detail_expirence_tv)).getText().toString());
	}

	@Test
	public void aPullWithoutNetworkEndsWithTheMessageAndTheNextPullLoadsThePage() throws Exception {
		FindDoctorActivity activity = Robolectric.buildActivity(FindDoctorActivity.class).setup().get();
		TestSupport.waitUntil(() -> rows(activity).getCount() == 10);
		// With the network off, the pull ends with the no-response toast; once it is back on and a
		// second of looper time has run, the next pull loads more than 10 rows.
		TestSupport.network(false);
		TestSupport.pull(list(activity), PullToRefreshBase.Mode.PULL_FROM_END);
		TestSupport.waitUntil(() -> activity.getString(R.string.server_do_not_response).equals(TestSupport.latestToast()));
		TestSupport.network(true);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		TestSupport.pull(list(activity), PullToRefreshBase.Mode.PULL_FROM_END);
		TestSupport.waitUntil(() -> rows(activity).getCount() > 10);
	}

	@Test
	public void aFailingServerEndsTheLoadingWithItsMessage() throws Exception {
		backend.stop();
		FindDoctorActivity activity = Robolectric.buildActivity(FindDoctorActivity.class).setup().get();
		TestSupport.waitUntil(() -> activity.getString(R.string.server_do_not_response).equals(TestSupport.latestToast()));
		// A dialog still showing would make the value "dialog up" and fail the assertion, with
		// that text in the message.
		assertNull(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing() ? null : "dialog up");
		// Restarted so the @After stop acts on a running server.
		backend = BackendServer.start();
	}
}
