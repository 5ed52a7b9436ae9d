/*
 * Checks which screen Splash opens, driven through Robolectric against the stub server started
 * once for the class. launch() builds Splash and steps the main looper until Splash starts another
 * activity. The credentials saved in Config decide the branch: none leads through Welcome to
 * Login, accepted ones lead to MainFrame, and refused ones lead to Login.
 */
package com.talvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.lanvibex.util.Config;
import com.talvedex.activity.Login;
import com.talvedex.activity.MainFrame;
import com.talvedex.activity.Splash;
import com.talvedex.activity.Welcome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The app's start: Splash, then Welcome on the first launch, Login, or MainFrame with a saved account. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void server() throws Exception {
		StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	/** Launches Splash and returns the screen it opens once its timer or the login reply is done. */
	private Intent launch() throws Exception {
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		// A one-slot array, because the lambda may only write to an effectively final local.
		Intent[] next = new Intent[1];
		StubServer.await(() -> {
			// Each poll advances the clock by 500 ms so Splash's timer can fire and replies posted
			// by network threads run; await gives up after 15 seconds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return (next[0] = shadowOf(splash).getNextStartedActivity()) != null;
		});
		return next[0];
	}

	@Test
	public void firstLaunchShowsTheIntroThenLogin() throws Exception {
		Intent next = launch();
		assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
		Welcome welcome = Robolectric.buildActivity(Welcome.class, next).setup().get();
		ViewPager pager = welcome.findViewById(R.id.welcome_pager);
		// Steps through pages 1 to 4, idling after each so the pager settles before the last
		// page's button is clicked.
		for (int page = 1; page < 5; page++) {
			pager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idle();
		}
		welcome.findViewById(R.id.welcome_index_4_btn).performClick();
		assertEquals(Login.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		// A second launch goes straight to Login, so the first launch has been recorded.
		assertEquals(Login.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void savedAccountOpensMainFrameWithFourTabs() throws Exception {
		Config.getInstance().set("username", "13800000001");
		Config.getInstance().set("password", "123456");
		Intent next = launch();
		assertEquals(MainFrame.class.getName(), next.getComponent().getClassName());
		// Splash's login reply sets Global.uid to the id the stub server returns for this account.
		assertEquals("10001", Global.uid);
		MainFrame main = Robolectric.buildActivity(MainFrame.class, next).setup().get();
		assertEquals(4, ((RadioGroup) main.findViewById(R.id.tab_group)).getChildCount());
		assertFalse(main.isFinishing());
	}

	@Test
	public void savedAccountTheServerRefusesLandsOnLogin() throws Exception {
		Config.getInstance().set("username", "13800000001");
		// This password differs from the one accepted above, so the server refuses the login.
		Config.getInstance().set("password", "old-password");
		assertEquals(Login.class.getName(), launch().getComponent().getClassName());
	}
}
