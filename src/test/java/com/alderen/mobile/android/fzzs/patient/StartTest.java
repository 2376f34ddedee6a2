/*
 * Robolectric tests of where a start leads. On a first run, the splash leads to the welcome guide,
 * and the enter button on its last page opens the login screen. Once the first-run flag is false,
 * the splash goes straight to login. Each test ends with TestApp.settle.
 */
package com.alderen.mobile.android.fzzs.patient;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void settle() throws Exception {
		TestApp.settle();
	}

	@Test
	public void firstRunShowsTheGuideAndItsLastPageEntersTheLoginScreen() throws Exception {
		Activity guide = TestApp.start();
		assertTrue(guide instanceof WelcomeGuideActivity);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.welcome_guide_viewpage);
		// Moves the pager to index 3, the guide page that shows the enter button.
		pager.setCurrentItem(3);
		View enter = null;
		// The pager holds several page views at once; the loop keeps the child whose enter button
		// is visible, and if none is, enter stays null and the click fails the test.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View button = pager.getChildAt(i).findViewById(R.id.welcome_guide_getinto_btn);
			if (button.getVisibility() == View.VISIBLE) {
				enter = button;
			}
		}
		enter.performClick();
		// next waits for the guide to start an activity, then creates and resumes it.
		assertTrue(TestApp.next(guide) instanceof LoginActivity);
	}

	@Test
	public void aLaterRunWithoutASessionGoesToTheLoginScreen() throws Exception {
		// startSeen writes the first-run flag as false before starting from the splash.
		assertTrue(TestApp.startSeen() instanceof LoginActivity);
	}
}
