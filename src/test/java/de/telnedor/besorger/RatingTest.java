/*
 * Tests for the rating prompt at app start, reached with the counter "bcounter" that the second
 * test presets. asks starts the app and is true when the start stops at StartActivity. answer taps
 * a button in the rating dialog, runs the looper for 2 s and returns the screen the start goes on
 * to.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

	@Before
	public void setUp() {
		AppHost.reset();
	}

	/** Starts the app; true when it stops at the splash screen to ask for a rating. */
	static boolean asks(AppHost host) {
		return host.startApp() instanceof StartActivity;
	}

	/** Taps a button of the rating dialog and lets the start go on. */
	static Activity answer(AppHost host, int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		AppHost.idle(2000);
		return host.follow();
	}

	@Test
	public void fromTheFifthStartTheAppAsksUntilItIsRated() {
		// Starts one to four do not ask, and the fifth does. After the button_layout2 answer, the
		// next start does not ask, but the one after it does.
		for (int i = 1; i <= 4; i++)
			assertEquals(false, asks(new AppHost()));
		AppHost host = new AppHost();
		assertTrue(asks(host));
		assertTrue(answer(host, R.id.button_layout2) instanceof ShoppingListNewActivity);
		assertEquals(false, asks(new AppHost()));
		assertTrue(asks(host = new AppHost()));

		// button_layout1 opens the store page, and no later start asks again.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_layout1).performClick();
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=de.telnedor.besorger", store.getDataString());
		assertEquals(false, asks(new AppHost()));
	}

	@Test
	public void nieFragenStopsTheAsking() {
		// The counter is preset to 4 so that the very next start asks. The button_layout3 answer
		// stops all later asking.
		RuntimeEnvironment.getApplication().getSharedPreferences("de.telnedor.besorger", 0).edit().putInt("bcounter", 4).commit();
		AppHost host = new AppHost();
		assertTrue(asks(host));
		assertTrue(answer(host, R.id.button_layout3) instanceof ShoppingListNewActivity);
		assertEquals(false, asks(new AppHost()));
	}
}
