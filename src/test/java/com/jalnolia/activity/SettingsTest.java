/*
 * Covers the account and settings screens around the hub: password change, update check and
 * download, report access, switching the viewed user, and the upload, about and subscribe screens.
 * Each test starts a BackendServer with external storage mounted and logs in as demo first.
 * Several tests chain screens by reading the intent the previous activity started through its
 * shadow and building the next activity from it. Some tests then check what reached the backend or
 * the disk, not only what the screen shows.
 */
package com.jalnolia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnolia.TestSupport;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;
import com.jalnolia.util.DateFormatCache;
import com.jalnolia.util.PacketParser;

import backend.BackendServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private BackendServer backend;

	@Before
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		backend = BackendServer.start();
		TestSupport.login("demo");
	}

	@After
	public void stop() {
		backend.stop();
	}

	/**
	 * All calls reuse the same screen, so the toast checked after each call is the newest one.
	 */
	private static void changePassword(SetPasswordActivity screen, String old, String password, String confirm) {
		((EditText) screen.findViewById(R.id.spd_old_password)).setText(old);
		((EditText) screen.findViewById(R.id.spd_new_password)).setText(password);
		((EditText) screen.findViewById(R.id.spd_sure_password)).setText(confirm);
		screen.findViewById(R.id.spd_sure_button).performClick();
	}

	@Test
	public void aPasswordChangeIsCheckedAndTheNextLoginNeedsIt() throws Exception {
		SetPasswordActivity screen = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
		// The empty, mismatched and too-short cases are checked with no wait, so the screen
		// refuses them before asking the backend; only the wrong old password needs to wait for
		// the server's reply.
		changePassword(screen, "123456", "", "");
		assertEquals(screen.getString(R.string.can_not_be_null), TestSupport.latestToast());
		changePassword(screen, "123456", "abcdef", "abcdeg");
		assertEquals(screen.getString(R.string.different_password), TestSupport.latestToast());
		// Three characters fail the length check, while the six characters of abcdef pass below.
		changePassword(screen, "123456", "abc", "abc");
		assertEquals(screen.getString(R.string.password_length), TestSupport.latestToast());
		changePassword(screen, "654321", "abcdef", "abcdef");
		TestSupport.waitUntil(() -> "The old password is wrong".equals(TestSupport.latestToast()));
		changePassword(screen, "123456", "abcdef", "abcdef");
		// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
		// still read it.
		TestSupport.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(SetActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals(screen.getString(R.string.reset_pwd_success), TestSupport.latestToast());

		// The change is enforced by the backend: the old password now fails, and abcdef logs in.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestSupport.submitLogin(login, "demo", "123456", true);
		TestSupport.waitUntil(() -> "Wrong account or password".equals(TestSupport.latestToast()));
		TestSupport.submitLogin(login, "demo", "abcdef", null);
		TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
	}

	@Test
	public void anUpdateIsOfferedOnlyForANewerVersionAndDownloaded() throws Exception {
		// With no newer version published, the not-found message is visible.
		UpdateVersionActivity same = Robolectric.buildActivity(UpdateVersionActivity.class).setup().get();
		assertEquals(View.VISIBLE, same.findViewById(R.id.atupdateversion_not_found_tw).getVisibility());

		// Version 2 is published and demo logs in again before the second screen is built, which
		// must then hide the not-found message and offer the update dialog.
		backend.publishVersion(2);
		TestSupport.login("demo");
		UpdateVersionActivity newer = Robolectric.buildActivity(UpdateVersionActivity.class).setup().get();
		assertEquals(View.GONE, newer.findViewById(R.id.atupdateversion_not_found_tw).getVisibility());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] install = new Intent[1];
		// Other activities may be started before the install view, so the loop drains started
		// intents until one with ACTION_VIEW turns up and keeps it in the array, which the lambda
		// can write to because only the array reference has to stay fixed.
		TestSupport.waitUntil(() -> {
			Intent started = shadowOf(newer).getNextStartedActivity();
			install[0] = started != null && Intent.ACTION_VIEW.equals(started.getAction()) ? started : install[0];
			return install[0] != null;
		});
		// The view intent must carry the package-archive MIME type and point to the downloaded
		// file on disk.
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertTrue(new String(java.nio.file.Files.readAllBytes(new File(install[0].getData().getPath()).toPath()),
				StandardCharsets.UTF_8).startsWith("Stand-in for the installable package"));
	}

	private static void commitReportOfToday(MainActivity hub) throws InterruptedException {
		hub.findViewById(R.id.main_report).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		// The two waits and the 300 ms sleep give the picker's pending main-looper and background
		// work time to finish before commit is pressed.
		TestSupport.waitUntil(() -> true);
		Thread.sleep(300);
		TestSupport.waitUntil(() -> true);
		picker.findViewById(R.id.report_date_picker_commit_tv).performClick();
	}

	@Test
	public void aReportIsRefusedWithoutAPackageAndShownWithOne() throws Exception {
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		commitReportOfToday(hub);
		// Without a paid package the report is refused with a toast.
		assertEquals(hub.getString(R.string.do_not_get_report), TestSupport.latestToast());

		long now = System.currentTimeMillis();
		// A payment running from one day ago to 29 days ahead gives demo a current package.
		backend.recordPayment("demo", "1", "Basic", "30.00", now - 86400000L, now + 29 * 86400000L);
		commitReportOfToday(hub);
		Intent report = shadowOf(hub).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
		ReportActivity page = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
		// The URL the WebView last loaded is fetched over HTTP, so the report content itself is
		// checked.
		String url = shadowOf((WebView) page.findViewById(R.id.report_webview)).getLastLoadedUrl();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		String html;
		try (InputStream in = connection.getInputStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		String today = DateFormatCache.formatDate(new Date(), "yyyy-MM-dd");
		assertTrue(html, html.contains(today + " 07:30:00 blood pressure 128/82 mmHg"));
	}

	@Test
	public void pickingAWardMakesItTheViewedUser() throws Exception {
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		hub.findViewById(R.id.main_select_user).performClick();
		ListView names = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.selectuser_listview);
		// Position 1 of the user list is the ward account, and picking it sets both the profile's
		// username and the hub's viewed-user label.
		names.performItemClick(null, 1, 1);
		assertEquals("ward", BaseApplication.userProfile.username);
		assertEquals(hub.getString(R.string.viewing) + "ward", ((TextView) hub.findViewById(R.id.main_viewed_user)).getText().toString());
	}

	@Test
	public void theOtherSettingsScreensShowWhatTheyAreGiven() throws Exception {
		// A single Filter_ file in a per-user minute folder under the base directory should count
		// as one file waiting to upload.
		File waiting = new File(PacketParser.getBaseDir() + "/.data/demo/20260101/202601010800");
		waiting.mkdirs();
		new File(waiting, "Filter_202601010800.edx").createNewFile();
		UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).setup().get();
		// The check only asks that the count text contains 1.
		assertTrue(((TextView) upload.findViewById(R.id.need_upload_local_file_tv)).getText().toString().contains("1"));

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(BaseApplication.appContext.getPackageManager().getPackageInfo(BaseApplication.appContext.getPackageName(), 0).versionName,
				((TextView) about.findViewById(R.id.about_version_tw)).getText().toString());

		SetActivity settings = Robolectric.buildActivity(SetActivity.class).setup().get();
		// The subscribe item starts WebViewActivity, which the test builds from the started intent
		// to read the URL it loaded.
		settings.findViewById(R.id.set_subscribe).performClick();
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals("https://127.0.0.1:18443/mobile/subscribe.html",
				shadowOf((WebView) web.findViewById(R.id.webview_wv)).getLastLoadedUrl());
	}
}
