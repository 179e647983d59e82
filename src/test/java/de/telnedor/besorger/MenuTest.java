/*
 * Robolectric tests for the menu screen: its list rows, its options menu, the search key and the
 * header. Before every test the app is reset and started, and a MenuActivity is opened on the
 * host. A typical test taps a row, picks items in the dialogs that follow, confirms with the
 * positive button, and then checks the next started intent, the preferences or the database. The
 * static helpers for tapping a row, picking a dialog item, confirming and adding list entries are
 * also used by other test classes.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.telnedor.models.ShoppingList;
import de.telnedor.persistence.DatabaseAccess;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	Application app = RuntimeEnvironment.getApplication();
	AppHost host = new AppHost();
	MenuActivity menu;

	@Before
	public void setUp() {
		AppHost.reset();
		host.startApp();
		menu = host.start(new Intent(app, MenuActivity.class));
	}

	static void tap(ListView list, int row) {
		// The row view is built by the adapter with no view to reuse. The row index is passed as
		// both the position and the id, so a listener that reads either one sees the same value.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	Intent tapRow(int row) {
		tap(menu.getListView(), row);
		// Robolectric removes each intent from its queue when it is read here, so every call
		// returns the next activity started after the earlier ones.
		return shadowOf(app).getNextStartedActivity();
	}

	static void choose(int item) {
		// Acts on the alert dialog shown most recently, so the previous tap must already have
		// opened it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the button press, the looper runs for 10 ms so that work posted by the click has
		// run before the test checks anything.
		AppHost.idle(10);
	}

	static void onList(String name, int inCart) {
		ShoppingList item = new ShoppingList();
		item.setName(name);
		// inCart 0 puts the entry on the list and 1 puts it in the cart, as the clear test shows.
		item.setInCart(inCart);
		item.insert(RuntimeEnvironment.getApplication());
	}

	@Test
	public void rowsOpenTheirScreens() {
		// The menu has 14 rows, and the array covers rows 0 to 9. Row 1 is null because it opens a
		// dialog instead of a screen. Rows 10 and 12 open web addresses, row 11 opens the feedback
		// dialog, and row 13 opens the settings screen with the "buyadfree" extra set.
		assertEquals(14, menu.getListView().getAdapter().getCount());
		Class<?>[] screens = { ShoppingListNewActivity.class, null, ArticleActivity.class, ArticleActivity.class,
				ShoppingListNewActivity.class, SyncSettingsActivity.class, RecipeListActivity.class, RezepteNewActivity.class,
				SettingsNewActivity.class, MemoryActivity.class };
		for (int row = 0; row < screens.length; row++)
			if (screens[row] != null)
				assertEquals(screens[row].getName(), tapRow(row).getComponent().getClassName());
		assertEquals("http://m.facebook.com/examplepage/", tapRow(10).getDataString());
		assertEquals("http://api.shoplist.example/support.php", tapRow(12).getDataString());
		Intent adFree = tapRow(13);
		assertEquals(SettingsNewActivity.class.getName(), adFree.getComponent().getClassName());
		assertTrue(adFree.getBooleanExtra("buyadfree", false));
	}

	@Test
	public void favouritesThemesAndCartOpenOnTheirPagesAndTheTabDoesNotStick() {
		// Each pair is a menu row and the pager page it must open on: row 2 opens page 1, row 3
		// opens page 2, row 4 opens page 1 and row 0 opens page 0. Afterwards a plain
		// ArticleActivity opens on page 0, so the page chosen through the menu does not carry
		// over.
		int[][] rowPage = { { 2, 1 }, { 3, 2 }, { 4, 1 }, { 0, 0 } };
		for (int[] rp : rowPage) {
			tap(menu.getListView(), rp[0]);
			ViewPager pager = (ViewPager) host.follow().findViewById(R.id.viewpager);
			assertEquals(rp[1], pager.getCurrentItem());
			host.top().finish();
			host.top();
		}
		ArticleActivity articles = host.start(new Intent(app, ArticleActivity.class));
		assertEquals(0, ((ViewPager) articles.findViewById(R.id.viewpager)).getCurrentItem());
	}

	@Test
	public void sortStoresTheChoiceAndShowsTheList() {
		// In the dialog of row 1, item 0 leads to the sort choice, and item 2 is then saved as
		// "sortmode" 2. The read uses 1 as its default, so the check fails if nothing was saved.
		// The list screen is started afterwards.
		tap(menu.getListView(), 1);
		choose(0);
		choose(2);
		assertEquals(2, app.getSharedPreferences(SettingsHelper.PREFS_FILE, 0).getInt("sortmode", 1));
		assertEquals(ShoppingListNewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void alphabetSortsTheListItOpensByName() throws Exception {
		String[] names = { "Milch", "Eier", "Brot" };
		// After the inserts, updateId forces the ids to 1, 2 and 3. Sort choice 0 then shows the
		// entries by name as Brot, Eier, Milch, which is names[2 - i] for rows i = 0, 1, 2.
		Dao<ShoppingList, Integer> dao = DatabaseHelper.createDatabaseHelper(app).getDao(ShoppingList.class);
		for (int i = 0; i < names.length; i++) { // the database's own order is by id: Milch, Eier, Brot
			ShoppingList e = new ShoppingList();
			e.setName(names[i]);
			e.insert(app);
			dao.updateId(e, i + 1);
		}
		tap(menu.getListView(), 1);
		choose(0);
		choose(0);
		// host.follow() gives the list screen that the sort choice started.
		ListView list = ((ShoppingListNewActivity) host.follow()).shlFragment.getListView();
		for (int i = 0; i < 3; i++) // below the pull-to-refresh header and the status row
			assertEquals(names[2 - i], ((TextView) list.getChildAt(i + 2).findViewById(R.id.articlenameview)).getText().toString());
	}

	@Test
	public void clearEmptiesTheListAndKeepsTheCart() {
		// Two entries go on the list and one goes in the cart. Item 2 of the row 1 dialog, once
		// confirmed, empties the list (the false query) and leaves the cart (the true query) with
		// its one entry.
		onList("Milch", 0);
		onList("Brot", 0);
		onList("Eier", 1);
		tap(menu.getListView(), 1);
		choose(2);
		confirm();
		assertEquals(0, DatabaseAccess.getShoppingList(app, -1, false).size());
		assertEquals(1, DatabaseAccess.getShoppingList(app, -1, true).size());
	}

	@Test
	public void sendWithoutItemsOrAccountOpensNothingButTheLogin() {
		// With an empty list, the send item only shows a toast. With one entry and no username,
		// picking the first send option and confirming opens AccountActivity.
		tap(menu.getListView(), 1);
		choose(1);
		assertEquals("Keine Artikel auf der Einkaufsliste", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		onList("Milch", 0);
		tap(menu.getListView(), 1);
		choose(1);
		choose(0);
		confirm();
		assertEquals(AccountActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sendThroughBesorgerAsksForTheRecipientAndAnswers() throws Exception {
		SettingsHelper.setting_sUsername = "anna@example.org";
		// The username is written to the preferences with setSettings before sending, so the send
		// takes the account path.
		SettingsHelper.setSettings(app);
		onList("Milch", 0);
		tap(menu.getListView(), 1);
		choose(1);
		choose(0);
		confirm();
		// Polls up to 100 times, 50 ms each, which is about 5 s of real time, while the progress
		// dialog is showing. Each pass also runs the looper so the answer can arrive.
		for (int i = 0; i < 100 && MenuActivity.progressDialog.isShowing(); i++) {
			Thread.sleep(50);
			AppHost.idle(10);
		}
		AppHost.idle(30000);
		assertFalse(MenuActivity.progressDialog.isShowing());
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		// The latest alert dialog must be a different one from the progress dialog, and it must be
		// showing.
		assertTrue(answer != MenuActivity.progressDialog && answer.isShowing());
	}

	@Test
	public void feedbackMailsTheText() {
		tap(menu.getListView(), 11);
		Dialog feedback = ShadowDialog.getLatestDialog();
		((EditText) feedback.findViewById(R.id.feedback_edittext_text)).setText("Gut");
		feedback.findViewById(R.id.feedback_sendenbutton).performClick();
		// The started activity is a chooser whose EXTRA_INTENT carries the mail intent. The mail
		// text ends with the text typed into the dialog, and the dialog is closed after sending.
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Gut"));
		assertFalse(feedback.isShowing());
	}

	@Test
	public void searchKeyHeaderAndMenuOpenSearchAndImprintAndQuitEndsTheApp() {
		// The search key opens the article search. The header text and options item MENU1 both
		// open the imprint screen.
		menu.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
		assertEquals(ArticleSearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.header_text).performClick();
		assertEquals(ImpressumActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(menu).clickMenuItem(MenuActivity.MENU1);
		assertEquals(ImpressumActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		ArticleSearchActivity search = host.start(new Intent(app, ArticleSearchActivity.class));
		MenuActivity second = host.start(new Intent(app, MenuActivity.class));
		// With a search screen and a second menu on the stack, MENU2 finishes all three screens
		// and empties the host's stack. StartActivity.shouldFinish is false afterwards, so a new
		// start goes on to the list screen.
		shadowOf(second).clickMenuItem(MenuActivity.MENU2);
		assertNull(host.top());
		assertTrue(second.isFinishing() && search.isFinishing() && menu.isFinishing());
		assertFalse(StartActivity.shouldFinish);
		assertTrue(host.startApp() instanceof ShoppingListNewActivity);
	}
}
