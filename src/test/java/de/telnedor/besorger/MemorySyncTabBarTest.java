/*
 * Robolectric tests for the memory game, the sync settings screen and the tab bar that leads to
 * the shopping list. Before every test, setUp resets AppHost and starts the app, and the test then
 * opens its own screen on the same host. After a tap, host.follow() returns the screen that tap
 * started, and host.top() returns the topmost screen. The memory test gathers the cards with the
 * static cards helper and groups them by tag. The sync test sets a static settings field between
 * two taps on the same checkbox.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.telnedor.persistence.SettingsHelper;

@RunWith(RobolectricTestRunner.class)
public class MemorySyncTabBarTest {

	/**
	 * The Robolectric application, used to build intents and to read the shared preferences the
	 * screens write.
	 */
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so every test gets its own host and screen stack.
	 */
	AppHost host = new AppHost();

	@Before
	public void setUp() {
		// The reset runs before startApp, so each test starts the app from the reset state and not
		// from the state an earlier test left.
		AppHost.reset();
		host.startApp();
	}

	/**
	 * Collects the cards in row order from the six row layouts. The count depends on the board: 16
	 * for the board the screen opens with, and 36 after choosing the first item of the toolbar
	 * dialog.
	 */
	static List<View> cards(MemoryActivity memory) {
		List<View> cards = new ArrayList<View>();
		int[] rows = { R.id.button_layout1, R.id.button_layout2, R.id.button_layout3, R.id.button_layout4, R.id.button_layout5, R.id.button_layout6 };
		for (int row : rows)
			for (int i = 0; i < ((ViewGroup) memory.findViewById(row)).getChildCount(); i++)
				cards.add(((ViewGroup) memory.findViewById(row)).getChildAt(i));
		return cards;
	}

	@Test
	public void memoryIsWonWhenEveryPairIsFound() throws Exception {
		MemoryActivity memory = host.start(new Intent(app, MemoryActivity.class));
		List<View> cards = cards(memory);
		assertEquals(16, cards.size());
		// Real time passes and then the main looper runs, so the cards are visible before any of
		// them is clicked.
		Thread.sleep(400);
		AppHost.idle(10);
		assertEquals(View.VISIBLE, cards.get(0).getVisibility());

		// other ends up as the last card whose tag differs from the first card's tag, so this
		// first pair of clicks is a miss.
		View first = cards.get(0), other = null;
		for (View card : cards)
			if (!card.getTag().equals(first.getTag()))
				other = card;
		first.performClick();
		other.performClick();
		// Groups the cards by tag, which gives 8 lists of two cards for 16 cards. Those 8 matching
		// pairs plus the one miss make the 9 attempts named in the win dialog.
		Map<Object, List<View>> pairs = new HashMap<Object, List<View>>();
		for (View card : cards) {
			if (!pairs.containsKey(card.getTag()))
				pairs.put(card.getTag(), new ArrayList<View>());
			pairs.get(card.getTag()).add(card);
		}
		for (List<View> pair : pairs.values()) {
			pair.get(0).performClick();
			pair.get(1).performClick();
		}
		assertEquals("Du hast 9 Versuche benötigt.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The toolbar's first dialog item starts a new, larger board of 36 cards.
		memory.findViewById(R.id.toolbar_element_1).performClick();
		MenuTest.choose(0);
		assertEquals(36, cards(memory).size());
	}

	@Test
	public void syncSettingsOpenTheAccountAndNeedOneForSync() {
		SyncSettingsActivity sync = host.start(new Intent(app, SyncSettingsActivity.class));
		// With no username set, the screen says the account is not yet configured, and tapping the
		// sync checkbox leaves it unchecked.
		assertEquals("Kundenkonto noch nicht konfiguriert", ((TextView) sync.findViewById(R.id.settings_text_account)).getText().toString());
		CheckBox active = (CheckBox) sync.findViewById(R.id.settings_activate_sync);
		active.performClick();
		assertFalse(active.isChecked());

		// Setting the static username field is enough: the same tap now checks the box and enables
		// the automatic sync option.
		SettingsHelper.setting_sUsername = "anna@example.org";
		active.performClick();
		assertTrue(active.isChecked());
		assertTrue(sync.findViewById(R.id.settings_autosync).isEnabled());

		// Tapping the view with the account text opens AccountActivity. The checked state was
		// already saved under "enablesync" in the preferences file.
		ArticledetailTest.withText(sync.getWindow().getDecorView(), sync.getString(R.string.konto)).performClick();
		assertTrue(host.follow() instanceof AccountActivity);
		assertTrue(app.getSharedPreferences(SettingsHelper.PREFS_FILE, 0).getBoolean("enablesync", false));
	}

	@Test
	public void tabBarSwitchesBetweenListAndCart() {
		SyncSettingsActivity sync = host.start(new Intent(app, SyncSettingsActivity.class));
		((View) sync.findViewById(R.id.tabbar_element_2).getParent()).performClick();
		ShoppingListNewActivity cart = (ShoppingListNewActivity) host.follow();
		assertEquals(1, ((ViewPager) cart.findViewById(R.id.viewpager)).getCurrentItem());
		// The list screen is finished and host.top() is read before the next tap goes to the tab
		// bar of the settings screen.
		cart.finish();
		host.top();
		((View) sync.findViewById(R.id.tabbar_element_1).getParent()).performClick();
		ShoppingListNewActivity list = (ShoppingListNewActivity) host.follow();
		assertEquals(0, ((ViewPager) list.findViewById(R.id.viewpager)).getCurrentItem());
	}
}
