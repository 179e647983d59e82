/*
 * Robolectric tests for the two recipe screens, run against the test server started in setUp. The
 * newer screen, RezepteNewActivity, is opened from drawer item 3; its pager holds the search
 * results on page 0, the user's own recipes on page 1 and the favourites on page 2. The older
 * screen, RecipeListActivity, is opened from row 6 of the menu. Results arrive asynchronously, so
 * the helpers type a search, click the search button and then poll with waitFor until the list has
 * enough rows. details reads whichever fragment the pager currently shows, which is a recipe's
 * detail page after a tap.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.telnedor.interfaces.Recipe;
import de.telnedor.models.ShoppingList;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;
import example.Servers;

@RunWith(RobolectricTestRunner.class)
public class RezepteTest {

	/**
	 * A new host is made in setUp for every test.
	 */
	AppHost host;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		Servers.start();
		host = new AppHost();
	}

	static RezeptListeFragment page(RezepteNewActivity screen, int i) {
		// Casts the pager's fragment at that index. Only the first three are result lists, because
		// opening a recipe adds a detail fragment after them.
		return (RezeptListeFragment) screen.fragments.get(i);
	}

	/** The recipe names the list shows, once it has at least the given number. */
	static List<String> names(ListView list, int atLeast) throws Exception {
		// Returns every item in the list, which may be more than atLeast. With atLeast 0 it
		// returns at once.
		AppHost.waitFor(() -> list.getCount() >= atLeast);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(((Recipe) list.getItemAtPosition(i)).namerezept);
		return names;
	}

	static List<String> search(RezepteNewActivity screen, String text, int atLeast) throws Exception {
		((EditText) screen.findViewById(R.id.rezeptesuchfeld)).setText(text);
		screen.findViewById(R.id.rezeptesuchbutton).performClick();
		// Always reads page 0, the search results. The overload further down does the same for the
		// older screen.
		return names(page(screen, 0).getListView(), atLeast);
	}

	static void searchIn(RezepteNewActivity screen, int choice) {
		// Item 0 of the search-in dialog limits the search to names and item 1 to ingredients.
		// "apfel" then finds Apfelkuchen only, or Rotkohl only, while the default search finds
		// both.
		shadowOf(screen).clickMenuItem(R.id.action_durchsuchen);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
	}

	@Test
	public void searchesByNameByIngredientAndByBoth() throws Exception {
		RezepteNewActivity screen = (RezepteNewActivity) host.drawer(3);
		assertEquals("[Rotkohl, Apfelkuchen]", search(screen, "apfel", 2).toString());
		searchIn(screen, 0);
		assertEquals("[Apfelkuchen]", names(page(screen, 0).getListView(), 1).toString());
		searchIn(screen, 1);
		assertEquals("[Rotkohl]", names(page(screen, 0).getListView(), 1).toString());
	}

	@Test
	public void theNextPageLoadsWhenTheEndOfTheListShows() throws Exception {
		RezepteNewActivity screen = (RezepteNewActivity) host.drawer(3);
		ListView list = page(screen, 0).getListView();
		// The first page holds 10 results. After a second of idling there are still 10 and the
		// loading bar is gone, so nothing more loads until the last row is selected. Selecting row
		// 9 then brings the list to 13.
		assertEquals(10, search(screen, "zwiebel", 10).size());
		AppHost.idle(1000);
		assertEquals(10, list.getCount());
		assertEquals(View.GONE, screen.findViewById(R.id.loadingbar).getVisibility());
		list.setSelection(9);
		AppHost.idle(1000);
		assertEquals(13, names(list, 13).size());
	}

	@Test
	public void aSearchThatFindsNothingOrHasNoConnectionSaysSo() throws Exception {
		RezepteNewActivity screen = (RezepteNewActivity) host.drawer(3);
		// With atLeast 0 the search helper returns at once, so the test polls for the "nothing
		// found" text instead.
		search(screen, "Sushi", 0);
		AppHost.waitFor(() -> AppHost.visibleTexts(page(screen, 0).getView()).contains("Keine Rezepte gefunden"));

		// With no active network the search returns no rows, and the connection error text shows.
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(0, search(screen, "apfel", 0).size());
		assertTrue(AppHost.visibleTexts(page(screen, 0).getView()).contains("Verbindungsfehler - Bitte erneut versuchen"));
	}

	@Test
	public void ownRecipesAndFavouritesOfTheLoggedInUser() throws Exception {
		// The account is on the server and in the preferences with no sync flags, and that is
		// enough to list the user's own recipes on page 1.
		Servers.start().accounts.put("koch@mail.example", EncryptPassword.SHA512("pw" + SettingsHelper.SALT));
		RuntimeEnvironment.getApplication().getSharedPreferences(SettingsHelper.PREFS_FILE, 0).edit()
				.putString("user", "koch@mail.example").putString("password", "pw").commit();
		RezepteNewActivity screen = (RezepteNewActivity) host.drawer(3);
		AppHost.click(screen.getWindow().getDecorView(), "Meine Rezepte");
		assertEquals("[Kartoffelsuppe, Zwiebelkuchen]", names(page(screen, 1).getListView(), 2).toString());

		// the old menu's "Rezept-Favoriten"
		ListView menu = (ListView) host.start(new Intent(screen, MenuActivity.class)).findViewById(android.R.id.list);
		// Row 7 of the menu opens the recipe screen on page 2, where the favourites show.
		menu.performItemClick(null, 7, 0);
		RezepteNewActivity favourites = (RezepteNewActivity) host.follow();
		assertEquals(2, ((ViewPager) favourites.findViewById(R.id.viewpager)).getCurrentItem());
		assertEquals("[Gulasch, Apfelkuchen]", names(page(favourites, 2).getListView(), 2).toString());
	}

	/** Searches the text and taps the first recipe found; returns the texts of its detail page. */
	static List<String> open(RezepteNewActivity screen, String text) throws Exception {
		ListView list = page(screen, 0).getListView();
		search(screen, text, 1);
		AppHost.idle(1000);
		// The idle steps let the rows lay out before the tap and the detail page load after it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppHost.idle(1000);
		return details(screen);
	}

	static List<String> details(RezepteNewActivity screen) {
		int shown = ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem();
		return AppHost.visibleTexts(((RezeptDetailFragment) screen.fragments.get(shown)).getView());
	}

	static void portions(RezepteNewActivity screen, int portions) {
		// The dialog item is portions - 1, so 2 portions taps item 1.
		shadowOf(screen).clickMenuItem(R.id.action_portionen);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(portions - 1);
		AppHost.idle(1000);
	}

	@Test
	public void aRecipeShowsItsDetailsForTheChosenPortions() throws Exception {
		RezepteNewActivity screen = (RezepteNewActivity) host.drawer(3);
		// The recipe opens for 4 portions. Choosing 2 halves every amount: 1.000 g becomes 500 g,
		// 1 Stück becomes 0,50 Stück and 200 ml becomes 100 ml.
		assertEquals("[Kartoffelsuppe, 25 Minuten, Schwierigkeit:, leicht, Preisklasse:, günstig, Zutaten für 4 Personen, "
				+ "Kartoffeln, , 1.000 g , Zwiebel, , 1 Stück , Sahne, , 200 ml , Zubereitung, "
				+ "Kartoffeln und Zwiebel würfeln und in Brühe weich kochen.\nPürieren, die Sahne einrühren.]",
				open(screen, "kartoffelsuppe").toString());
		portions(screen, 2);
		assertEquals("[Zutaten für 2 Personen, Kartoffeln, , 500 g , Zwiebel, , 0,50 Stück , Sahne, , 100 ml ]",
				details(screen).subList(6, 13).toString());

		// back to the results
		screen.onBackPressed();
		// the frames of the slide back, as the screen draws them
		for (int frame = 0; frame < 60; frame++) {
			AppHost.idle(16);
			screen.findViewById(R.id.viewpager).computeScroll();
		}
		// After the slide back, three fragments remain, page 0 shows, and it still holds the one
		// earlier result.
		assertEquals(3, screen.fragments.size());
		assertEquals(0, ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());
		assertEquals("[Kartoffelsuppe]", names(page(screen, 0).getListView(), 1).toString());
	}

	/** Leaving the app and coming back, and drawer "Einkaufsliste" and the back key, return to the recipe screen as it was. */
	@Test
	public void comingBackShowsTheRecipeScreenAsItWasLeft() throws Exception {
		RezepteNewActivity screen = (RezepteNewActivity) host.drawer(3);
		search(screen, "apfel", 2);
		AppHost.click(screen.getWindow().getDecorView(), "Favoriten");
		AppHost.frames(screen, 1000);
		// The last controller on the host's stack belongs to the recipe screen. Pausing, stopping,
		// restarting and resuming it is leaving the app and coming back.
		ActivityController<? extends Activity> leave = host.stack.get(host.stack.size() - 1);
		leave.pause().stop();
		leave.restart().resume();
		AppHost.click(screen.getWindow().getDecorView(), "Suche");
		AppHost.frames(screen, 1000);
		ListView list = page(screen, 0).getListView();
		// After switching back to the search tab, the earlier "apfel" results are still shown.
		assertEquals("[Rotkohl, Apfelkuchen]", names(list, 2).toString());

		list.performItemClick(list.getChildAt(0), 0, 0);
		AppHost.idle(1000);
		List<String> recipe = details(screen);
		assertEquals("Rotkohl", recipe.get(0));
		// Drawer item 0 opens the list, and the back key returns to the recipe screen with the
		// same detail page.
		host.drawer(screen, 0).onBackPressed();
		assertEquals(screen, host.top());
		assertEquals(recipe, details(screen));
	}

	@Test
	public void theIngredientsGoOntoTheListForThePortions() throws Exception {
		RezepteNewActivity screen = (RezepteNewActivity) host.drawer(3);
		open(screen, "zwiebelkuchen");
		portions(screen, 4);
		shadowOf(screen).clickMenuItem(R.id.action_auf_einkaufsliste);

		List<String> rows = new ArrayList<String>();
		// Each row is name, amount, unitId, categoryId and note. Sorting makes the check
		// independent of the order the query returns.
		for (ShoppingList e : DatabaseHelper.createDatabaseHelper(screen).getDao(ShoppingList.class).queryForEq("recipeId", 5))
			rows.add(e.name + " " + e.amount + " " + e.unitId + " " + e.categoryId + " " + e.note);
		Collections.sort(rows);
		assertEquals("[Mehl 150.0 7 13 für Zwiebelkuchen, Speck 75.0 7 15 für Zwiebelkuchen, Zwiebeln 500.0 7 11 für Zwiebelkuchen]",
				rows.toString());

		// Drawer item 0 shows the list, and the Speck entry must appear once there.
		ShoppingListNewActivity list = (ShoppingListNewActivity) host.drawer(screen, 0);
		ArrayList<View> found = new ArrayList<View>();
		list.shlFragment.getListView().findViewsWithText(found, "Speck", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		// the recipe icon after the name
		assertTrue(((TextView) found.get(0)).getCompoundDrawables()[2] != null);
	}

	@Test
	public void theOlderRecipeScreenSearchesPagesAndOpensTheRecipe() throws Exception {
		host.startApp();
		ListView menu = (ListView) host.start(new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)).findViewById(android.R.id.list);
		// Row 6 of the menu opens the older screen. Its first page holds 10 results, and selecting
		// the last row loads more until there are 13.
		menu.performItemClick(null, 6, 0);
		RecipeListActivity old = (RecipeListActivity) host.follow();
		((EditText) old.findViewById(R.id.rezeptesuchfeld)).setText("zwiebel");
		old.findViewById(R.id.rezeptesuchbutton).performClick();
		ListView list = old.getListView();
		AppHost.waitFor(() -> list.getCount() == 10);
		AppHost.idle(1000);
		list.setSelection(9);
		AppHost.idle(1000);
		AppHost.waitFor(() -> list.getCount() == 13);

		// Position 12 is the thirteenth result, and tapping it opens the newer screen on its
		// detail page.
		list.performItemClick(null, 12, 0);
		RezepteNewActivity screen = (RezepteNewActivity) host.follow();
		AppHost.idle(1000);
		assertEquals("Rotkohl", details(screen).get(0));
	}

	/** Opens the older recipe screen from the older menu. */
	RecipeListActivity oldScreen() {
		ListView menu = (ListView) host.start(new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)).findViewById(android.R.id.list);
		menu.performItemClick(null, 6, 0);
		return (RecipeListActivity) host.follow();
	}

	/** Searches on the older screen; returns the names it shows once it shows that many. */
	static List<String> search(RecipeListActivity screen, String text, int count) throws Exception {
		((EditText) screen.findViewById(R.id.rezeptesuchfeld)).setText(text);
		screen.findViewById(R.id.rezeptesuchbutton).performClick();
		return shown(screen.getListView(), count);
	}

	static List<String> shown(ListView list, int count) throws Exception {
		// Waits for exactly that many rows, then idles so the rows are laid out before their texts
		// are read.
		AppHost.waitFor(() -> list.getCount() == count);
		AppHost.idle(1000);
		return AppHost.visibleTexts(list);
	}

	@Test
	public void aNewSearchOnTheOlderScreenShowsOnlyItsOwnResults() throws Exception {
		host.startApp();
		RecipeListActivity old = oldScreen();
		ListView list = old.getListView();
		search(old, "zwiebel", 10);
		// the server answers the next page and the new search only once both are asked for
		synchronized (Servers.start()) {
			list.setSelection(9);
			AppHost.idle(1000);
			((EditText) old.findViewById(R.id.rezeptesuchfeld)).setText("apfel");
			old.findViewById(R.id.rezeptesuchbutton).performClick();
		}
		// The sleep lets the held requests finish in real time once the lock is released. The list
		// must then show only the "apfel" results, with no rows from the "zwiebel" next page.
		Thread.sleep(1000);
		assertEquals("[Rotkohl, Apfelkuchen]", shown(list, 2).toString());
	}

	@Test
	public void theOlderScreenStillSearchesAfterASecondOneWasOpenedAndClosed() throws Exception {
		host.startApp();
		RecipeListActivity old = oldScreen();
		search(old, "zwiebel", 10);
		// The old screen's header back button leads to the menu, where a second old screen is
		// opened and then closed, and the back key brings the old screen back to the top.
		old.findViewById(R.id.header_button_back).performClick();
		ListView menu = (ListView) host.follow().findViewById(android.R.id.list);
		menu.performItemClick(null, 6, 0);
		host.follow().onBackPressed();
		host.top().onBackPressed();
		assertEquals(old, host.top());
		// The old screen still searches and still opens a tapped result: row 1 of the "apfel"
		// results is Apfelkuchen.
		assertEquals("[Rotkohl, Apfelkuchen]", search(old, "apfel", 2).toString());
		old.getListView().performItemClick(null, 1, 0);
		RezepteNewActivity screen = (RezepteNewActivity) host.follow();
		AppHost.idle(1000);
		assertEquals("Apfelkuchen", details(screen).get(0));
	}
}
