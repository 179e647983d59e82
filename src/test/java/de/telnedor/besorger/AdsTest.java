/*
 * Checks which banner the screens show: banner returns the first child of adLayout while it is
 * visible and has children, else null. One test flips the SettingsHelper banner switch and opens
 * drawer screens; the other sees an unrecorded purchase refused, then records one and reopens the
 * settings with buyadfree.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.telnedor.persistence.SettingsHelper;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	@Before
	public void setUp() {
		AppHost.reset();
	}

	static View banner(Activity screen) {
		ViewGroup ads = (ViewGroup) screen.findViewById(R.id.adLayout);
		return ads.getVisibility() == View.VISIBLE && ads.getChildCount() > 0 ? ads.getChildAt(0) : null;
	}

	@Test
	public void theScreensShowTheBannerTheSwitchFromTheStartPicks() {
		AppHost host = new AppHost();
		Activity list = host.startApp();
		assertTrue(banner(list) instanceof AdView);

		// StartActivity.run() sets this when the server answers '1'
		SettingsHelper.setShowTappX(list, true);
		assertTrue(banner(host.drawer(list, 9)) instanceof PublisherAdView);
		// Drawer entry 10, opened from the top screen, shows no banner at all.
		assertEquals(null, banner(host.drawer(host.top(), 10)));
	}

	@Test
	public void theStoreRefusesTheUnpaidPurchaseAndARecordedOneHidesTheAds() {
		AppHost host = new AppHost();
		Activity settings = host.drawer(host.startApp(), 6);
		settings.findViewById(R.id.settings_werbefrei).performClick();
		assertEquals("Inapp Purchase auf diesem Gerät zur Zeit nicht möglich", ShadowToast.getTextOfLatestToast());
		// The refused purchase leaves ads on: getWithOutAds stays false and the banner remains an
		// AdView.
		assertFalse(SettingsHelper.getWithOutAds(settings));
		assertTrue(banner(settings) instanceof AdView);

		// MenuActivity's "Werbung entfernen" opens the settings with "buyadfree"
		IInAppBillingService.Stub.recordPurchase("besorger_werbefrei_alltime");
		Activity again = host.start(new Intent(settings, SettingsNewActivity.class).putExtra("buyadfree", true));
		assertEquals("Werbung erfolgreich deaktiviert", ShadowToast.getTextOfLatestToast());
		// The ad layout becomes INVISIBLE rather than GONE, and a screen opened afterwards from
		// the drawer shows no banner.
		assertEquals(View.INVISIBLE, again.findViewById(R.id.adLayout).getVisibility());
		assertEquals(null, banner(host.drawer(again, 0)));
	}
}
