/*
 * Checks that the app under Robolectric runs BaseApplication. It then resolves the manifest's
 * launcher activity and checks that the activity puts its own layout into the content frame.
 */
package com.jalnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.jalnolia.base.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherActivityShowsItsScreen() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
		assertNotNull(BaseApplication.appContext);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(BaseApplication.appContext.getPackageName());
		// The launcher is looked up within this package only; get(0) takes the first match and
		// throws when the manifest declares none.
		ResolveInfo info = BaseApplication.appContext.getPackageManager().queryIntentActivities(launch, 0).get(0);
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume, so its layout is inflated
		// before the checks.
		Activity activity = Robolectric.buildActivity(type).setup().get();
		assertNotNull(activity.getWindow().getDecorView().findViewById(android.R.id.content));
		// Exactly one child means the activity set one content view.
		assertEquals(1, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
	}
}
