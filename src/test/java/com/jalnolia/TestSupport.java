package com.jalnolia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.jalnolia.activity.AgreementActivity;
import com.jalnolia.activity.LoginActivity;
import com.jalnolia.llxprofessional.special.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Helpers the tests share. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Takes the phone's network away, or gives it back as wifi. */
	public static void network(boolean on) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection at all.
		shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * Pulls the history list down without network, which must end with the network message, then
	 * with the network back, which must load the list again.
	 */
	public static void pullWithoutAndWithNetwork(Activity screen, int listId) throws InterruptedException {
		PullToRefreshListView list = (PullToRefreshListView) screen.findViewById(listId);
		network(false);
		pull(list, PullToRefreshBase.Mode.PULL_FROM_START);
		waitUntil(() -> screen.getString(R.string.network_err).equals(latestToast()));
		network(true);
		// An array is used so the observer can count changes from inside the lambda.
		int[] changes = { 0 };
		// The observer is registered after the offline pull, so only the online pull counts.
		rows(screen, listId).registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		pull(list, PullToRefreshBase.Mode.PULL_FROM_START);
		waitUntil(() -> changes[0] > 0);
	}

	/** Pulls the list down (PULL_FROM_START) or up (PULL_FROM_END), as a finger would. */
	public static void pull(PullToRefreshListView list, PullToRefreshBase.Mode mode) {
		// Sets the mode field the refresh listener reads for the direction, then calls the
		// listener directly, with no gesture.
		ReflectionHelpers.setField(list, "mCurrentMode", mode);
		ReflectionHelpers.<PullToRefreshBase.OnRefreshListener<ListView>>getField(list, "mOnRefreshListener").onRefresh(list);
	}

	/**
	 * Runs the main looper until the condition holds, for at most twenty seconds; the looper's
	 * clock moves on with the time that passes, so delayed messages come due.
	 */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Waits for at most 20 seconds; the assertion below fails after that.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each pass runs the looper for 20 ms, so delayed messages come due.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** The text of the screen's TextView with that id. */
	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The rows of the screen's pull-to-refresh list, without its header and footer; null before it has any. */
	public static ListAdapter rows(Activity screen, int listId) {
		PullToRefreshListView list = (PullToRefreshListView) screen.findViewById(listId);
		// The cast assumes the list wraps its adapter for headers and footers.
		return list == null || list.getRefreshableView().getAdapter() == null ? null
				: ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	/** The text of the view with that id in the row at that position. */
	public static String row(ListAdapter rows, int position, int id) {
		// A new row view is built each time; no recycled view is passed.
		return ((TextView) rows.getView(position, null, null).findViewById(id)).getText().toString();
	}

	public static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Fills the start screen and taps "log in"; with agree set, accepts the agreement it opens. */
	public static void submitLogin(LoginActivity login, String account, String password, Boolean agree) {
		((EditText) login.findViewById(R.id.login_account)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		// With agree null, the agreement screen is not handled. False taps "no".
		if (agree != null) {
			// This call consumes the started intent.
			Intent opened = shadowOf(login).getNextStartedActivity();
			Activity agreement = Robolectric.buildActivity(AgreementActivity.class, opened).setup().get();
			agreement.findViewById(agree ? R.id.agreement_yes : R.id.agreement_no).performClick();
			ShadowLooper.idleMainLooper();
		}
	}

	/** Creates and starts every service that the app asked to start, as the system would. */
	public static List<Service> runStartedServices() {
		List<Service> services = new ArrayList<>();
		Intent intent;
		// Loops until no started service is left, including services started while others were
		// being created.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// The flags are 0 and the start id is 1, as for a first start.
				services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return services;
	}

	/** Logs in through the start screen and returns the intent of the screen it opened. */
	public static Intent login(String account) throws InterruptedException {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		// Every account logs in with the same password, and the agreement is accepted.
		submitLogin(login, account, "123456", true);
		// peek leaves the intent in place, so the line below can still take it.
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		// The screen finished itself; the system destroys it.
		controller.pause().stop().destroy();
		return shadowOf(login).getNextStartedActivity();
	}
}
