/*
 * Robolectric tests for the guardian list of the account "demo", opened with fromFlag 1 against a
 * local backend, where the list starts with the single member "newbie". Helpers read text from
 * rows the adapter builds on demand and fill either the add-by-mobile form or the add-by-username
 * form. The tests add members both ways and remove one, refuse bad entries, handle a list that
 * fails to load, and add a user by scanning the QR code shown on that user's own page.
 */
package com.jalnolia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnolia.TestSupport;
import com.jalnolia.codescan.CaptureActivity;
import com.jalnolia.llxprofessional.special.R;

import backend.BackendServer;
import device.QrCamera;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuardianActivityTest {

	private BackendServer backend;

	private GuardianActivity activity;

	@Before
	public void open() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		backend = BackendServer.start();
		TestSupport.login("demo");
		activity = Robolectric.buildActivity(GuardianActivity.class, new Intent().putExtra("fromFlag", 1)).setup().get();
		// Setup waits until the single existing member is listed.
		TestSupport.waitUntil(() -> list().getAdapter().getCount() == 1);
	}

	@After
	public void stop() {
		backend.stop();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.guardian_listview);
	}

	private String row(int position, int id) {
		// Builds a fresh row view through the adapter on every call and reads the TextView with
		// the given id.
		return ((TextView) list().getAdapter().getView(position, null, list()).findViewById(id)).getText().toString();
	}

	/**
	 * Collects the username column of every row, in adapter order.
	 */
	private List<String> userNames() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			names.add(row(i, R.id.item_gd_username_tv));
		}
		return names;
	}

	private void addByMobile(String name, String mobile) {
		((EditText) activity.findViewById(R.id.guardian_username)).setText(name);
		((EditText) activity.findViewById(R.id.guardian_phone_nub)).setText(mobile);
		activity.findViewById(R.id.guardian_add_tv).performClick();
	}

	private void addByUserName(String userName) {
		((EditText) activity.findViewById(R.id.guardian_username_exist)).setText(userName);
		activity.findViewById(R.id.guardian_add_exist_tv).performClick();
	}

	@Test
	public void listAddByMobileAddByUserNameAndRemove() throws Exception {
		assertEquals("newbie", row(0, R.id.item_gd_username_tv));

		addByMobile("Wu Fang", "13912345678");
		TestSupport.waitUntil(() -> list().getAdapter().getCount() == 2);
		// A member added by mobile is listed with the mobile number as its username, login number
		// and a six-digit password.
		int added = userNames().indexOf("13912345678");
		assertEquals("13912345678", row(added, R.id.item_gd_loginnub_tv));
		assertTrue(row(added, R.id.item_gd_loginpd_tv).matches("\\d{6}"));

		addByUserName("ward");
		TestSupport.waitUntil(() -> list().getAdapter().getCount() == 3);
		assertTrue(userNames().contains("ward"));

		// The position of "newbie" is looked up because the order after the two additions is not
		// assumed.
		int newbie = userNames().indexOf("newbie");
		list().getAdapter().getView(newbie, null, list()).findViewById(R.id.item_gd_delete_bt).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> list().getAdapter().getCount() == 2);
		assertFalse(userNames().contains("newbie"));
	}

	@Test
	public void aListThatCannotBeLoadedEndsTheLoadingWithTheTimeout() throws Exception {
		backend.stop();
		GuardianActivity again = Robolectric.buildActivity(GuardianActivity.class, new Intent().putExtra("fromFlag", 1)).setup().get();
		// With the backend stopped, loading ends with the timeout toast and the loading dialog
		// dismissed.
		TestSupport.waitUntil(() -> again.getString(R.string.timeout).equals(TestSupport.latestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		backend = BackendServer.start();
	}

	@Test
	public void wrongEntriesAreRefused() throws Exception {
		// Empty names, bad numbers and existing members are checked at once without a wait; "demo"
		// itself and the unknown "nobody" are refused only after a wait.
		addByMobile("", "13912345678");
		assertEquals(activity.getString(R.string.can_not_be_null), TestSupport.latestToast());
		addByMobile("Wu Fang", "12345");
		assertEquals(activity.getString(R.string.wrong_number), TestSupport.latestToast());
		addByUserName("newbie");
		assertEquals(activity.getString(R.string.do_not_add_same_family_member), TestSupport.latestToast());
		addByUserName("demo");
		TestSupport.waitUntil(() -> activity.getString(R.string.self_can_not_be_guardian).equals(TestSupport.latestToast()));
		addByUserName("nobody");
		TestSupport.waitUntil(() -> activity.getString(R.string.user_not_exist).equals(TestSupport.latestToast()));
		// None of the refused entries may reach the list, which keeps its one row.
		assertEquals(1, list().getAdapter().getCount());
	}

	@Test
	public void aScannedQrCodeOfMyPageAddsThatUser() throws Exception {
		// Logging in as "ward" makes the page's QR dialog show ward's code, whose bitmap is kept
		// for scanning.
		TestSupport.login("ward");
		MyMessageActivity page = Robolectric.buildActivity(MyMessageActivity.class).setup().get();
		page.findViewById(R.id.my_message_qrcode).performClick();
		ImageView shown = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_qr_code_view);
		Bitmap code = ((BitmapDrawable) shown.getDrawable()).getBitmap();

		// Switching back to "demo" keeps the guardian screen opened in setup, and its scan icon
		// launches the capture screen.
		TestSupport.login("demo");
		activity.findViewById(R.id.guardian_scan_iv).performClick();
		Intent scan = shadowOf(activity).getNextStartedActivity();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		// Feeding the kept bitmap to the capture screen must close it and put "ward" into the
		// username field, after which the list gains a second row.
		QrCamera.show(capture, code);
		TestSupport.waitUntil(() -> capture.isFinishing());
		assertEquals("ward", ((EditText) activity.findViewById(R.id.guardian_username_exist)).getText().toString());
		TestSupport.waitUntil(() -> list().getAdapter().getCount() == 2);
	}
}
