/*
 * Checks the WeChat sign-in path of LoginActivity. Setup clears the profile, starts the backend,
 * builds the login screen and presses the WeChat button, so each test only has to deliver the
 * WeChat answer through WeChatApp. A granted authorization must reach MainActivity with the
 * profile filled. Cancel, refusal and a failed token exchange must each show their message and
 * start nothing.
 */
package com.jalnolia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.jalnolia.TestSupport;
import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;

import backend.BackendServer;
import device.WeChatApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {

	private BackendServer backend;

	private LoginActivity login;

	@Before
	public void start() throws Exception {
		BaseApplication.clearUserProfile();
		backend = BackendServer.start();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_wechat).performClick();
	}

	@After
	public void stop() {
		backend.stop();
	}

	@Test
	public void aWeChatSignInReachesTheHub() throws Exception {
		WeChatApp.authorize(backend, "demo");
		TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("demo", BaseApplication.userProfile.userName);
	}

	@Test
	public void cancelAndRefusalShowTheirMessages() throws Exception {
		// These answers carry no code, and their toasts are checked without waiting, so they are
		// handled without a backend call.
		WeChatApp.answer(-2, null);
		assertEquals(login.getString(R.string.user_cancel_accredit), TestSupport.latestToast());
		WeChatApp.answer(-4, null);
		assertEquals(login.getString(R.string.user_refuse_accredit), TestSupport.latestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aFailedTokenStepIsShownAndTheScreenStays() throws Exception {
		// The backend never issued this code, so the token step fails; the toast is awaited, and
		// no activity or account code may follow.
		WeChatApp.answer(0, "a-code-never-issued");
		TestSupport.waitUntil(() -> login.getString(R.string.wx_login_fail).equals(TestSupport.latestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(BaseApplication.userProfile.accountCode);
	}
}
