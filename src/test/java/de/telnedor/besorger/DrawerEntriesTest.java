/*
 * Checks the screens the navigation drawer reaches: help, imprint, the twins game, the feedback
 * dialog, every screen by drawer index, and the action bar while the drawer is open. Each test
 * resets AppHost and builds its own host. host.drawer(screen, index) returns the screen the entry
 * opens. Entry 8 opens a dialog rather than a screen, and entry 11 ends the app.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerEntriesTest {

	@Before
	public void setUp() {
		AppHost.reset();
	}

	/**
	 * Throws ClassCastException if the id does not name a TextView.
	 */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void helpShowsItsTextWithItsPictures() {
		AppHost host = new AppHost();
		Activity help = host.drawer(host.startApp(), 9);
		assertTrue(help instanceof HilfeActivity);
		Spanned text = (Spanned) ((TextView) help.findViewById(R.id.hilfetext)).getText();
		assertTrue(text.toString().startsWith("Einkaufsliste"));
		// The help text must carry two ImageSpans, and the first one's drawable must have a
		// non-zero width.
		ImageSpan[] pictures = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(2, pictures.length);
		assertTrue(pictures[0].getDrawable().getBounds().width() > 0);
	}

	@Test
	public void theImprintOpensFromTheDrawerAndFromTheSettings() {
		AppHost host = new AppHost();
		Activity list = host.startApp();
		Activity imprint = host.drawer(list, 10);
		assertTrue(imprint instanceof ImpressumActivity);
		assertTrue(text(imprint, R.id.hilfetext).startsWith("Besorger"));

		// From the imprint, drawer entry 6 opens the settings, whose imprint button must start the
		// imprint again.
		Activity settings = host.drawer(imprint, 6);
		settings.findViewById(R.id.settings_impressum).performClick();
		assertTrue(host.follow() instanceof ImpressumActivity);
	}

	@Test
	public void theTwinsGameCountsMovesUntilAllPairsAreFound() {
		AppHost host = new AppHost();
		ZwillingsspielActivity game = (ZwillingsspielActivity) host.drawer(host.startApp(), 7);
		ZwillingsspielFragment f = (ZwillingsspielFragment) game.fragments.get(0);
		assertEquals(16, f.buttonList.size());

		// a wrong pair stays turned up and counts as a move
		Button a = f.buttonList.get(0), b = f.buttonList.get(1);
		// Moves b forward until its tag differs from a's, so a and b make a wrong pair. The 16
		// buttons hold tags "0" to "7", two of each.
		for (int i = 2; a.getTag().equals(b.getTag()); i++)
			b = f.buttonList.get(i);
		a.performClick();
		b.performClick();
		assertTrue(a.isSelected() && b.isSelected());
		assertEquals(1, f.versuche);
		// Every tag is visited once, with the wrong pair's tags last, and both buttons of each tag
		// are clicked. That is 1 wrong move plus 8 pairs, which gives the 9 moves in the message.
		List<Object> order = new ArrayList<Object>(Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7"));
		order.removeAll(Arrays.asList(a.getTag(), b.getTag()));
		order.add(a.getTag());
		order.add(b.getTag());
		for (Object pair : order)
			for (Button c : f.buttonList)
				if (c.getTag().equals(pair))
					c.performClick();
		// a found pair leaves the board
		assertFalse(a.getVisibility() == View.VISIBLE || a.isClickable());
		AlertDialog won = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Gewonnen!", shadowOf(won).getTitle());
		assertEquals("Du hast 9 Versuche benötigt.", shadowOf(won).getMessage());

		// The 6x6 menu item rebuilds the same fragment with 36 buttons and resets the move count
		// to 0.
		shadowOf(game).clickMenuItem(R.id.action_newgame_6x6);
		assertEquals(36, f.buttonList.size());
		assertEquals(0, f.versuche);
	}

	@Test
	public void feedbackGoesIntoAMailUnlessCancelled() {
		// The shadow records started activities; getNextStartedActivity returns null when nothing
		// has been started.
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		AppHost host = new AppHost();
		Activity list = host.startApp();
		host.drawer(list, 8);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.feedback_abbrechenbutton).performClick();
		assertFalse(dialog.isShowing());
		assertNull(app.getNextStartedActivity());

		host.drawer(list, 8);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.feedback_edittext_text)).setText("Bitte mehr Rezepte");
		dialog.findViewById(R.id.feedback_sendenbutton).performClick();
		Intent chooser = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail body is "Feedback: ", then two newlines, then the typed text.
		assertEquals("Feedback: \n\nBitte mehr Rezepte", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theHomeButtonOpensTheDrawerOnEveryScreenAndExitEndsTheApp() {
		AppHost host = new AppHost();
		Activity screen = host.startApp();
		// Indexed by drawer position. Slot 8 is null because that entry opens the feedback dialog,
		// and entry 11 then leaves no top activity.
		Class<?>[] screens = { ShoppingListNewActivity.class, ArticleActivity.class, CategoryActivity.class, RezepteNewActivity.class,
				AccountActivity.class, SyncsettingsNewActivity.class, SettingsNewActivity.class, ZwillingsspielActivity.class, null,
				HilfeActivity.class, ImpressumActivity.class };
		for (int i = 0; i < screens.length; i++)
			if (screens[i] != null) {
				screen = host.drawer(screen, i);
				assertEquals(screens[i], screen.getClass());
			}
		host.drawer(screen, 11);
		assertNull(host.top());
	}

	@Test
	public void theOpenDrawerShowsThePlainTitleAndClosingGivesTheScreenItsBarBack() {
		AppHost host = new AppHost();
		Activity list = host.startApp();
		assertEquals(R.drawable.ic_drawer, shadowOf(AppHost.homeButton(list).getDrawable()).getCreatedFromResId());
		openAndClose((AbstractBesorgerActivity) list);
		openAndClose((AbstractBesorgerActivity) host.drawer(list, 1));
	}

	static void openAndClose(AbstractBesorgerActivity screen) {
		ActionBar bar = screen.getSupportActionBar();
		// Mode, options and title are kept before the drawer opens, to compare once it is closed.
		int mode = bar.getNavigationMode(), options = bar.getDisplayOptions();
		CharSequence title = bar.getTitle();
		AppHost.openDrawer(screen);
		// While the drawer is open, the bar shows "  Besorger" with two leading spaces in standard
		// navigation mode. After the home button closes it and 500 ms of frames pass, the saved
		// values must all return.
		assertEquals("  Besorger", bar.getTitle());
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, bar.getNavigationMode());
		AppHost.homeButton(screen).performClick();
		AppHost.frames(screen, 500);
		assertEquals(mode, bar.getNavigationMode());
		assertEquals(options, bar.getDisplayOptions());
		assertEquals(title, bar.getTitle());
	}

	@Test
	public void aTapOnAFoundPairOnlyClearsItAndLeavingANewGameAtOnceIsNoCrash() throws Exception {
		AppHost host = new AppHost();
		ZwillingsspielActivity game = (ZwillingsspielActivity) host.drawer(host.startApp(), 7);
		ZwillingsspielFragment f = (ZwillingsspielFragment) game.fragments.get(0);
		Thread.sleep(400);
		AppHost.idle(10);
		List<Button> a = new ArrayList<Button>(), b = new ArrayList<Button>();
		// Collects the two buttons tagged "0" and the two tagged "1".
		for (Button c : f.buttonList)
			if (c.getTag().equals("0"))
				a.add(c);
			else if (c.getTag().equals("1"))
				b.add(c);
		a.get(0).performClick();
		a.get(1).performClick();
		// the found pair is still shown and is tapped once more
		a.get(0).performClick();
		// The extra tap on a found button hides it and counts no move: pair "0" and pair "1"
		// together give versuche 2.
		assertFalse(a.get(0).getVisibility() == View.VISIBLE);
		b.get(0).performClick();
		b.get(1).performClick();
		assertTrue(b.get(0).isSelected() && b.get(1).isSelected());
		assertEquals(2, f.versuche);

		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on any thread are collected while a new game starts and the screen is
		// left at once. The handler is restored in finally, so later tests keep the original.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			shadowOf(game).clickMenuItem(R.id.action_newgame_4x4);
			game.onBackPressed();
			host.top();
			Thread.sleep(500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Comparing with an empty list prints any collected exceptions if the assertion fails.
		assertEquals(new ArrayList<Throwable>(), crashes);
	}
}
