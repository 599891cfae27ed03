/*
 * Checks LoginActivity against a local BackendServer, with the shared user profile cleared before
 * each test so that no earlier login leaks in. One test follows a full login through TestSupport
 * and checks the started MainActivity and the profile fields the backend fills. The other tests
 * submit bad input or decline the agreement, and expect a toast, no started activity and an
 * account code that stays null.
 */
package com.jalnolia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalnolia.TestSupport;
import com.jalnolia.base.BaseApplication;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private BackendServer backend;

	@Before
	public void startBackend() throws Exception {
		// The profile is cleared before the backend starts, so the null checks on accountCode
		// reflect only this test.
		BaseApplication.clearUserProfile();
		backend = BackendServer.start();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	@Test
	public void loginReachesTheHubWithTheProfileFilled() throws Exception {
		Intent next = TestSupport.login("demo");
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("demo", BaseApplication.userProfile.userName);
		assertEquals("demo", BaseApplication.userProfile.username);
		assertEquals("1001", BaseApplication.userProfile.accountCode);
		assertEquals("Li Ming", BaseApplication.userProfile.name);
		assertEquals("user", BaseApplication.userProfile.role);
		assertEquals("C0FFEE000001", BaseApplication.userProfile.deviceAddress);
		// The demo account comes back with one linked record, whose third value is ward.
		assertEquals(1, BaseApplication.userProfile.records.size());
		assertEquals("ward", BaseApplication.userProfile.records.get(0).getThird());
		// startTime stays null for an account with no paid package.
		assertNull("no paid package", BaseApplication.userProfile.startTime);
	}

	@Test
	public void wrongPasswordAndEmptyFieldsAreRefused() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The empty password is refused at once, since the toast is checked with no wait.
		TestSupport.submitLogin(login, "demo", "", null);
		assertEquals("Please fill in every field", TestSupport.latestToast());
		assertNull(shadowOf(login).getNextStartedActivity());

		TestSupport.submitLogin(login, "demo", "654321", true);
		// The wrong password has to go to the backend, so its toast is awaited.
		TestSupport.waitUntil(() -> "Wrong account or password".equals(TestSupport.latestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(BaseApplication.userProfile.accountCode);
	}

	@Test
	public void decliningTheAgreementStopsTheLogin() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Passing false declines the agreement, and the toast is checked without waiting, so the
		// refusal comes before any request.
		TestSupport.submitLogin(login, "demo", "123456", false);
		assertEquals("The user agreement was declined", TestSupport.latestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(BaseApplication.userProfile.accountCode);
	}
}
