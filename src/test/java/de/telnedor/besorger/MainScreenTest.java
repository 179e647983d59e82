/*
 * Drives the main shopping-list screen with its list and cart pages, the search it opens, the
 * detail levels and the help boxes. start() opens the app and dismisses the first help box. put()
 * writes default-data articles straight to the database and empties the history table, so
 * history() shows only what a test does itself. Rows are reached through row(), which maps adapter
 * positions to visible children; on the list page, entries begin at position 2. History is
 * compared as "type:entryId" strings.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.telnedor.models.Article;
import de.telnedor.models.History;
import de.telnedor.models.ShoppingList;
import de.telnedor.persistence.DatabaseAccess;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

/** The main screen as the start reaches it: list and cart, the search, detail levels, help. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	AppHost host = new AppHost();
	ShoppingListNewActivity main;

	@Before
	public void setUp() {
		AppHost.reset();
	}

	/** Starts the app and closes the list's help box. */
	ShoppingListNewActivity start() {
		main = (ShoppingListNewActivity) host.startApp();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		return main;
	}

	/** Puts an article of the default data on the list, as already sent to the server. */
	ShoppingList put(int articleId, double price, double amount) {
		ShoppingList e = Article.getArticle(main, articleId).toShlEntry();
		e.price = price;
		e.amount = amount;
		e.insert(main);
		DatabaseAccess.HistoryToXml(main);
		// Clearing the history after the export leaves history() empty, so an assertion like
		// "[3:id]" sees only the test's own action.
		DatabaseAccess.clearHistory(main);
		main.reloadAll();
		AppHost.idle(100);
		return e;
	}

	ListView list() {
		return main.shlFragment.getListView();
	}

	ListView cart() {
		return main.cartFragment.getListView();
	}

	/** The row at a list position; the list page counts its sync status line and add row too. */
	static View row(ListView list, int position) {
		// getChildAt counts only the visible children, so the first visible position is
		// subtracted; a row scrolled out of view gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, 0);
		AppHost.idle(600);
	}

	/** Holds a finger on a row until the long press and lifts it, as a device reports it. */
	static void longPress(ListView list, int position) {
		View row = row(list, position);
		// The finger goes down at x 40, centred on the row, and stays for twice the long-press
		// timeout so the long press fires before ACTION_UP. Both events share one downTime, so
		// they form one gesture.
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 40, y, 0));
		AppHost.idle(2 * ViewConfiguration.getLongPressTimeout());
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 40, y, 0));
		AppHost.idle(600);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	List<ShoppingList> entries() throws Exception {
		Dao<ShoppingList, Integer> dao = DatabaseHelper.createDatabaseHelper(main).getDao(ShoppingList.class);
		return dao.queryForAll();
	}

	ShoppingList stored(ShoppingList e) throws Exception {
		Dao<ShoppingList, Integer> dao = DatabaseHelper.createDatabaseHelper(main).getDao(ShoppingList.class);
		return dao.queryForId(e.id);
	}

	List<String> history() throws Exception {
		List<String> rows = new ArrayList<String>();
		for (History h : DatabaseHelper.createDatabaseHelper(main).getDao(History.class).queryForAll())
			rows.add(h.type + ":" + h.entryId);
		return rows;
	}

	SearchActivity openSearch() {
		// Position 1 of the list page is the row that opens the search.
		tap(list(), 1);
		return (SearchActivity) host.follow();
	}

	static ListView found(SearchActivity search, String typed) {
		((EditText) search.findViewById(R.id.sucheEditText)).setText(typed);
		AppHost.idle(100);
		return ((SearchFragment) search.fragments.get(0)).getListView();
	}

	@Test
	public void articlesFromTheSearchGoOnTheListWithAmountsAndSuggestions() throws Exception {
		start();
		SearchActivity search = openSearch();
		View spaghetti = row(found(search, "Spag"), 0);
		spaghetti.findViewById(R.id.listclick).performClick();
		// A tap puts Spaghetti on the list, and two steps up show "2 Packung".
		spaghetti.findViewById(R.id.articlelist_up).performClick();
		spaghetti.findViewById(R.id.articlelist_up).performClick();
		assertEquals("2 Packung", text(spaghetti, R.id.articlemengeview));

		spaghetti.findViewById(R.id.showVorschlag).performClick();
		AppHost.idle(2000);
		assertEquals("Käse", text(search.getWindow().getDecorView(), R.id.vorschlag3));
		// The first suggestion is added. The touch area then closes the suggestion panel, so both
		// the panel and the other suggestions end up GONE.
		search.findViewById(R.id.vorschlag1).performClick();
		AppHost.idle(1000);
		search.findViewById(R.id.touchThingy).performClick();
		AppHost.idle(2000);
		assertEquals(View.GONE, search.findViewById(R.id.auchbenoetigt).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.vorschlag2).getVisibility());

		search.getSupportActionBar().getCustomView().findViewById(R.id.fertigbutton).performClick();
		assertSame(main, host.top());
		AppHost.idle(100);
		// The tab counts both entries, Spaghetti and the chosen Tomatensoße, and each has a
		// history row of type 1.
		assertEquals("Liste (2)", text(main.getWindow().getDecorView(), R.id.fragment1text));
		assertEquals("Spaghetti", text(row(list(), 2), R.id.articlenameview));
		assertEquals("2 Packung", text(row(list(), 2), R.id.articlemengeview));
		assertEquals("Tomatensoße", text(row(list(), 3), R.id.articlenameview));
		List<ShoppingList> entries = entries();
		assertEquals(2, entries.size());
		List<String> history = history();
		for (ShoppingList e : entries)
			assertTrue(history.contains("1:" + e.id));
	}

	@Test
	public void theButtonBesideTheSearchFieldAddsATypedNameButNoEmptyOne() throws Exception {
		start();
		SearchActivity search = openSearch();
		// A name with no match shows the not-found row. The button beside the field opens the
		// details with the typed name, and back saves it so the search finds it.
		assertEquals(View.VISIBLE, row(found(search, "Zuckerwatte"), 0).findViewById(R.id.nichgefunden).getVisibility());
		search.findViewById(R.id.sucheEditImg).performClick();
		AppHost.idle(2000);
		assertEquals("Zuckerwatte", text(search.getWindow().getDecorView(), R.id.articledetails_text_name));
		search.onBackPressed();
		AppHost.idle(2000);
		assertEquals(1, DatabaseAccess.searchArticles(main, "Zuckerwatte").size());
		ListView found = ((SearchFragment) search.fragments.get(0)).getListView();
		assertEquals("Zuckerwatte", text(row(found, 0), R.id.articlenameview));

		int articles = DatabaseAccess.getArticles(main).size();
		List<String> history = history();
		// With an empty field, the button must add no article and no history.
		found(search, "");
		search.findViewById(R.id.sucheEditImg).performClick();
		AppHost.idle(2000);
		search.onBackPressed();
		AppHost.idle(2000);
		assertEquals(articles, DatabaseAccess.getArticles(main).size());
		assertEquals(history, history());
	}

	@Test
	public void theRowBelowTheEntriesOpensTheSearchToo() {
		start();
		row(list(), 2).findViewById(R.id.artikel_hinzu_layout).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappedEntriesGoIntoTheCartAndBack() throws Exception {
		start();
		// Hackfleisch (21) costs 4 with no amount, and Spaghetti (31) costs 1.5 with amount 2.
		ShoppingList hack = put(21, 4, 0);
		put(31, 1.5, 2);
		// The tap moves Hackfleisch into the cart with history "3:id", and Spaghetti moves up to
		// position 2.
		tap(list(), 2);
		assertEquals(1, stored(hack).isInCart);
		assertEquals("[3:" + hack.id + "]", history().toString());
		View tabs = main.findViewById(R.id.tabbar);
		assertEquals("Liste (1)", text(tabs, R.id.fragment1text));
		assertEquals("Korb (1)", text(tabs, R.id.fragment2text));
		assertEquals("Spaghetti", text(row(list(), 2), R.id.articlenameview));
		// The deposit line in row 1 stays hidden while the list has entries and appears once it is
		// empty.
		assertEquals(View.GONE, row(list(), 1).findViewById(R.id.tv_pfandbon).getVisibility());
		tap(list(), 2);
		assertEquals(View.VISIBLE, row(list(), 1).findViewById(R.id.tv_pfandbon).getVisibility());

		main.findViewById(R.id.fragment2text).performClick();
		AppHost.idle(1000);
		assertEquals("Hackfleisch", text(row(cart(), 0), R.id.articlenameview));
		// A tap in the cart moves Hackfleisch back with history type 2. The tabs then read 1 and
		// 1, with Spaghetti alone in the cart.
		tap(cart(), 0);
		assertEquals(0, stored(hack).isInCart);
		assertTrue(history().contains("2:" + hack.id));
		assertEquals("Liste (1)", text(tabs, R.id.fragment1text));
		assertEquals("Korb (1)", text(tabs, R.id.fragment2text));
		assertEquals("Spaghetti", text(row(cart(), 0), R.id.articlenameview));
	}

	AlertDialog answer(int button) {
		// Asserts the latest dialog is showing before its button is pressed.
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(question.isShowing());
		question.getButton(button).performClick();
		AppHost.idle(100);
		return question;
	}

	@Test
	public void aLongPressAsksAndThenDeletesTheEntry() throws Exception {
		start();
		ShoppingList hack = put(21, 4, 0);
		ShoppingList spaghetti = put(31, 1.5, 2);
		longPress(list(), 2);
		// The long press must not move the entry to the cart. Negative keeps both entries, and
		// positive deletes Hackfleisch, leaving history "3:id".
		assertEquals("the press is no tap", 0, stored(hack).isInCart);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, entries().size());
		longPress(list(), 2);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(stored(hack));
		assertEquals("[3:" + hack.id + "]", history().toString());
		assertEquals("Liste (1)", text(main.findViewById(R.id.tabbar), R.id.fragment1text));

		tap(list(), 2);
		main.findViewById(R.id.fragment2text).performClick();
		AppHost.idle(1000);
		longPress(cart(), 0);
		assertEquals("the press is no tap", 1, stored(spaghetti).isInCart);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(stored(spaghetti));
		assertEquals(0, cart().getCount());
	}

	@Test
	public void theDetailLevelSwitchesBothPagesAndIsKept() throws Exception {
		start();
		put(11, 0, 0);
		put(21, 4, 0);
		put(31, 1.5, 2);
		// The two taps at 3 move Hackfleisch, then Spaghetti, which moves up to 3, into the cart;
		// Milch stays on the list.
		tap(list(), 3);
		tap(list(), 3);
		// At level 0 the rows have no vendor-price view and the amount text is empty.
		main.getSupportActionBar().setSelectedNavigationItem(0);
		AppHost.idle(100);
		assertNull(row(list(), 2).findViewById(R.id.articlevendorprice));
		assertEquals("", text(row(cart(), 1), R.id.articlemengeview));
		assertEquals(2, cart().getCount());

		// At level 2, Spaghetti shows 1.5 × 2 = 3,00 € and the total row shows 4 + 3 = 7,00 €.
		main.getSupportActionBar().setSelectedNavigationItem(2);
		AppHost.idle(100);
		assertEquals("Kein Händler - kein Preis", text(row(list(), 2), R.id.articlevendorprice));
		assertEquals("Kein Händler - 3,00 €", text(row(cart(), 1), R.id.articlevendorprice));
		assertEquals("7,00 €   ", text(row(cart(), 2), R.id.gesamtpreis));

		// Resetting the static level to 1 and starting the screen anew must still show level 2, so
		// the level is kept beyond the static field.
		SettingsHelper.listLod = 1; // what a new process starts with
		main = host.start(new Intent(main, ShoppingListNewActivity.class));
		AppHost.idle(100);
		assertEquals("Kein Händler - kein Preis", text(row(list(), 2), R.id.articlevendorprice));
	}

	static Dialog helpBox(String caption) {
		Dialog box = ShadowDialog.getLatestDialog();
		assertTrue(box.isShowing());
		assertEquals(caption, text(box.getWindow().getDecorView(), R.id.infobox_caption));
		return box;
	}

	@Test
	public void eachPageShowsItsHelpOnItsFirstVisitUntilItIsTurnedOff() {
		main = (ShoppingListNewActivity) host.startApp();
		Dialog box = helpBox("Einkaufen");
		box.findViewById(R.id.button_ok).performClick();
		assertFalse(box.isShowing());
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		main.findViewById(R.id.fragment2text).performClick();
		AppHost.idle(1000);
		box = helpBox("Korb");
		// After showNever on the cart help, coming back to the cart opens no new dialog: the
		// latest dialog is still the same object.
		box.findViewById(R.id.button_showNever).performClick();
		assertFalse(box.isShowing());
		main.findViewById(R.id.fragment1text).performClick();
		AppHost.idle(1000);
		main.findViewById(R.id.fragment2text).performClick();
		AppHost.idle(1000);
		assertEquals(1, pager.getCurrentItem());
		assertSame(box, ShadowDialog.getLatestDialog());

		main = host.start(new Intent(main, ShoppingListNewActivity.class));
		box = helpBox("Einkaufen");
		// After showNothing, a further restart opens no new dialog either.
		box.findViewById(R.id.button_showNothing).performClick();
		host.start(new Intent(main, ShoppingListNewActivity.class));
		assertSame(box, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aLongPressOnAFoundArticleOnlyAsksToDeleteIt() throws Exception {
		start();
		SearchActivity search = openSearch();
		longPress(found(search, "Spag"), 0);
		// The long press on a search result adds nothing to the list, and confirming deletes the
		// article.
		assertEquals("the press is no tap", 0, entries().size());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, DatabaseAccess.searchArticles(main, "Spag").size());
	}

	@Test
	public void theAmountButtonsOfTheSearchStepPastAThousandAndStopAtZero() throws Exception {
		start();
		SearchActivity search = openSearch();
		View spaghetti = row(found(search, "Spag"), 0);
		spaghetti.findViewById(R.id.listclick).performClick();
		EditText amount = (EditText) spaghetti.findViewById(R.id.articlelist_amount);
		amount.setText("999");
		// 999 plus two steps gives 1001, and the label uses a German thousands separator: "1.001
		// Packung".
		spaghetti.findViewById(R.id.articlelist_up).performClick();
		spaghetti.findViewById(R.id.articlelist_up).performClick();
		assertEquals("1001", amount.getText().toString());
		assertEquals("1.001 Packung", text(spaghetti, R.id.articlemengeview));

		amount.setText("0.5");
		// One step down from 0.5 would go below zero, so both the field and the label become
		// empty.
		spaghetti.findViewById(R.id.articlelist_down).performClick();
		assertEquals("", amount.getText().toString());
		assertEquals("", text(spaghetti, R.id.articlemengeview));
	}

	@Test
	public void anEntryScrolledAwayDuringItsSlideIsTheOneThatGoesIntoTheCart() throws Exception {
		start();
		// Fifteen entries let the list scroll.
		for (int id = 1; id <= 15; id++)
			put(id, 0, 0);
		String tapped = text(row(list(), 2), R.id.articlenameview);
		// The tap starts the slide. A swipe then runs from near the bottom up to y 10 in 30 px
		// steps, all with one downTime, and only the tapped entry may end up in the cart.
		list().performItemClick(row(list(), 2), 2, 0);
		// a quick swipe up while the entry slides out
		long down = SystemClock.uptimeMillis();
		int bottom = list().getHeight() - 10;
		for (int y = bottom; y >= 10; y -= 30)
			list().dispatchTouchEvent(MotionEvent.obtain(down, down, y == bottom ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
		list().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 100, 10, 0));
		AppHost.idle(600);
		List<String> inCart = new ArrayList<String>();
		for (ShoppingList e : entries())
			if (e.isInCart == 1)
				inCart.add(e.name);
		assertEquals("[" + tapped + "]", inCart.toString());
	}
}
