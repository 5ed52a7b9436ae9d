/*
 * Walks the app from its launcher activity through each screen it goes on to start, under
 * Robolectric with native graphics, and writes a PNG of every screen reached. The stub server is
 * started once before the test and stopped after it. The loop alternates between building any
 * newly started activity and moving the main looper's clock on, so timers such as a start-up delay
 * can fire and start the next screen. When a screen whose class is named Welcome comes up, its
 * pages are swiped through and its final button is tapped so that the walk can go on.
 */
package com.talvedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric (README): launches the manifest's launcher activity against the
 * stub server as a phone would, lets the timers run, and saves a screenshot of each screen reached
 * under target/screens/. On the intro pages it swipes to the end and taps the button, as a user does.
 * Not part of the test suite; run with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Takes the first activity that resolves for MAIN with LAUNCHER in this package; an empty
		// result would throw here.
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(app, info.activityInfo.name);
		Activity current = null;
		int screen = 0;
		// Sixty rounds of at least 500 ms of looper time bound the walk. A screen that starts
		// nothing does not end the loop; the loop only stops when its rounds run out.
		for (int i = 0; i < 60; i++) {
			// Round 0 uses the launch intent. Later rounds pop whatever was started since the last
			// round, so null just means nothing new yet.
			Intent next = i == 0 ? launch : shadowOf(app).getNextStartedActivity();
			if (next != null) {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				current = Robolectric.buildActivity(type, next).setup().get();
				System.out.println("screen " + (++screen) + ": " + type.getSimpleName());
				idle(Duration.ofMillis(300));
				shot(current, String.format("target/screens/%02d-%s.png", screen, type.getSimpleName()));
				if (current.getClass().getSimpleName().equals("Welcome")) {
					userSwipesThrough(current);
				}
			}
			idle(Duration.ofMillis(500));
		}
	}

	private static void userSwipesThrough(Activity welcome) throws Exception {
		ViewPager pager = welcome.findViewById(R.id.welcome_pager);
		// Starts at 1 because page 0 is already showing; each page gets 400 ms for its scroll.
		for (int page = 1; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page);
			idle(Duration.ofMillis(400));
		}
		idle(Duration.ofMillis(1500));
		shot(welcome, "target/screens/welcome-last-page.png");
		// The activity this tap starts is picked up by getNextStartedActivity in the caller's next
		// round.
		welcome.findViewById(R.id.welcome_index_4_btn).performClick();
	}

	private static void idle(Duration time) throws Exception {
		// The real sleep lets threads off the main looper run before the looper's clock is moved
		// on.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	public static void shot(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Clamped to at least 1 because createBitmap rejects a zero width or height, which a view
		// that has not been laid out would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
