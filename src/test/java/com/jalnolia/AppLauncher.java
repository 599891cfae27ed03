package com.jalnolia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnolia.base.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;
import device.BleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric, its host here, with the backend stand-in: the manifest's
 * application and launcher activity, or, with -Dlogin=<account>, logs that account in through the
 * start screen and shows the screen it opens; -Dactivity=<class> names another screen, opened on
 * top of it. The ECG device stand-in is in reach, and sends 6 s of ECG once the app has connected
 * to it. Prints the texts on the screen and writes it to target/screen.png. Run by the README's
 * start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		// Marks external storage as mounted so code that checks for it finds it present.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BackendServer backend = BackendServer.start();
		BleDevice device = BleDevice.install(BleDevice.ADDRESS);
		String name = System.getProperty("activity");
		if (System.getProperty("login") != null) {
			Intent opened = TestSupport.login(System.getProperty("login"));
			if (name == null) {
				// Without -Dactivity, the screen opened by login is the one built and shown.
				name = opened.getComponent().getClassName();
			} else {
				// The screen that login opened (the hub) stays beneath, as when a user opens the
				// named screen from there.
				Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
			}
		} else if (name == null) {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(BaseApplication.appContext.getPackageName());
			// Uses the first launcher activity the package manager lists for this package.
			name = BaseApplication.appContext.getPackageManager().queryIntentActivities(launch, 0)
					.get(0).activityInfo.name;
		}
		Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, new Intent()).setup().get();
		// Robolectric does not create started services by itself, so they are run here.
		TestSupport.runStartedServices();
		// A condition that is always true runs the main looper for one 20 ms slice.
		TestSupport.waitUntil(() -> true);
		if (device.isConnected()) {
			// ECG is sent only once the app has connected; otherwise the screen shows none.
			device.sendEcg(150);
		}
		// The sleep gives other threads time to post; the idle then runs what they posted.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		System.out.println("screen: " + name);
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// A fixed layout of 480 by 800 gives the same image whatever the default display is.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and target/ must already exist, since
		// FileOutputStream does not create it.
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to " + png.getAbsolutePath());
		backend.stop();
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
