/*
 * Tests the category screen opened from the drawer: its drag-sortable list, reorder mode, the
 * create and edit page, and hiding and restoring categories. shown() reads the list as displayed,
 * while stored() reads the non-deleted categories from the database in their ordering. Most tests
 * check that the two agree. Rows are driven through clickRow, which picks an entry of the row's
 * menu by index, dialogs through confirm, and edits end with the action bar's fertig button. A
 * ViewPager holds the list on page 0 and the edit page on page 1, which page() reports.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import de.telnedor.models.Article;
import de.telnedor.models.Category;
import de.telnedor.models.History;
import de.telnedor.models.ShoppingList;
import de.telnedor.persistence.DatabaseAccess;
import de.telnedor.persistence.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

	AppHost host;
	/**
	 * Replaced when a test reopens the screen from the drawer; dh and cats keep the database
	 * handles made in setUp.
	 */
	CategoryActivity screen;
	DatabaseHelper dh;
	Dao<Category, Integer> cats;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		host = new AppHost();
		host.startApp();
		screen = openFromDrawer();
		dh = DatabaseHelper.createDatabaseHelper(screen);
		cats = dh.getDao(Category.class);
	}

	CategoryActivity openFromDrawer() {
		// Drawer entry 2 is the category screen; the cast fails if it opens anything else.
		return (CategoryActivity) host.drawer(host.top(), 2);
	}

	DragSortListView list() {
		return (DragSortListView) screen.findViewById(android.R.id.list);
	}

	List<String> shown() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getCount(); i++) {
			Category cat = (Category) list().getItemAtPosition(i);
			// The list holds a null item between the visible and the hidden categories; it becomes
			// "-" so the positions in compared lists stay aligned.
			names.add(cat == null ? "-" : cat.getName());
		}
		return names;
	}

	List<String> stored() throws Exception {
		List<String> names = new ArrayList<String>();
		// Matches the screen's visible part: only non-deleted categories, sorted by ordering
		// ascending.
		for (Category cat : cats.queryBuilder().orderBy("ordering", true).where().eq("isDeleted", false).query())
			names.add(cat.getName());
		return names;
	}

	Category byName(String name) throws Exception {
		// Throws if no category has the name; with duplicates, the first one returned is used.
		return cats.queryForEq("name", name).get(0);
	}

	List<History> history(Category cat) throws Exception {
		return dh.getDao(History.class).queryForEq("entryId", cat.getId());
	}

	void fertig() {
		screen.getSupportActionBar().getCustomView().findViewById(R.id.fertigbutton).performClick();
	}

	/** Taps a row and picks the given entry of its menu, if any. */
	void clickRow(int position, int item) {
		// The row is clicked with a null view. An item of -1 skips the menu, for rows whose tap
		// opens no menu, such as a hidden category.
		list().performItemClick(null, position, position);
		if (item >= 0)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	void confirm() {
		// Presses the positive button of the latest dialog, then idles 100 ms before the caller
		// asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
	}

	int page() {
		return ((ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem();
	}

	@Test
	public void listShowsTheCategoriesInOrderWithTheirColour() throws Exception {
		// For each of the first three rows, the arrow's filter multiplies the category colour with
		// full alpha OR-ed in, e.g. 0x0099FF becomes 0xFF0099FF.
		assertEquals(stored(), shown());
		for (int i = 0; i < 3; i++) {
			View row = list().getChildAt(i);
			Category cat = byName(stored().get(i));
			assertEquals(cat.getName(), ((TextView) row.findViewById(R.id.articlenameview)).getText().toString());
			assertEquals(new PorterDuffColorFilter(cat.color | 0xFF000000, PorterDuff.Mode.MULTIPLY),
					((ImageView) row.findViewById(R.id.detailsArrow)).getColorFilter());
		}
	}

	@Test
	public void reorderSavesTheDroppedOrderAndTheShoppingListGroupsByIt() throws Exception {
		List<String> expected = stored();
		shadowOf(screen).clickMenuItem(R.id.action_reorder);
		assertTrue(list().isDragEnabled());
		// moveItem(3, 1) drops the fourth category into second place; remove(3) followed by add(1)
		// mirrors that in the expected list.
		list().moveItem(3, 1);
		fertig();
		assertFalse(list().isDragEnabled());
		expected.add(1, expected.remove(3));
		assertEquals(expected, stored());
		assertEquals(expected, shown());
		Category moved = byName(expected.get(1));
		// The moved category gets a history row, and the newest one has type 14.
		assertEquals(14, history(moved).get(0).type);

		// Entries are inserted for the categories now at positions 2 and then 1. getShoppingList
		// must still return the moved category's entry first, so grouping follows ordering and not
		// insertion order.
		for (String name : new String[] { expected.get(2), expected.get(1) }) {
			ShoppingList entry = new ShoppingList();
			entry.name = name;
			entry.categoryId = byName(name).getId();
			entry.insert(screen);
		}
		List<ShoppingList> shl = DatabaseAccess.getShoppingList(screen, 1, false);
		assertEquals(moved.getId(), shl.get(0).categoryId);
	}

	@Test
	public void orderNumbersFollowThePositionsAfterMovesAroundAHiddenCategory() throws Exception {
		// Menu item 3 on the first row hides that category, so a hidden one lies beyond the
		// visible rows while they are moved.
		clickRow(0, 3);
		confirm();
		List<String> expected = stored();
		shadowOf(screen).clickMenuItem(R.id.action_reorder);
		list().moveItem(1, 2);
		list().moveItem(5, 4);
		fertig();
		expected.add(2, expected.remove(1));
		expected.add(4, expected.remove(5));
		// After both moves, each visible category's ordering equals its index 0..n-1, with no gap
		// left for the hidden one.
		for (int i = 0; i < expected.size(); i++)
			assertEquals(i, byName(expected.get(i)).ordering);
		screen = openFromDrawer();
		assertEquals(expected, stored());
		// shown() also lists the separator and the hidden rows after the visible ones, so only its
		// first expected.size() items are compared.
		assertEquals(expected, shown().subList(0, expected.size()));
	}

	@Test
	public void newCategoryGoesLastWithItsColourAndAnEditChangesNameAndColour() throws Exception {
		int count = stored().size();
		shadowOf(screen).clickMenuItem(R.id.action_new_category);
		AppHost.idle(1000);
		// The new-category menu item slides the pager to page 1.
		assertEquals(1, page());
		((EditText) screen.findViewById(R.id.category_edit)).setText("Getränkemarkt");
		((ViewGroup) screen.findViewById(R.id.category_colors)).getChildAt(4).performClick();
		fertig();
		assertEquals("Getränkemarkt", shown().get(count));
		AppHost.idle(1000);
		assertEquals(0, page());
		Category cat = byName("Getränkemarkt");
		assertEquals(0x0099FF, cat.color);
		assertEquals(count, cat.ordering);
		assertEquals("Getränkemarkt", stored().get(count));
		assertEquals(13, history(cat).get(0).type);

		// Menu item 2 opens the edit page filled with the current name. Back saves both the new
		// name and swatch 5 (0xCC3333), and the count only grows by the one created earlier.
		clickRow(count, 2);
		AppHost.idle(1000);
		EditText name = (EditText) screen.findViewById(R.id.category_edit);
		assertEquals("Getränkemarkt", name.getText().toString());
		name.setText("Getränke-Markt");
		((ViewGroup) screen.findViewById(R.id.category_colors)).getChildAt(5).performClick();
		screen.onBackPressed();
		assertEquals("Getränke-Markt", shown().get(count));
		cat = cats.queryForId(cat.getId());
		assertEquals("Getränke-Markt", cat.getName());
		assertEquals(0xCC3333, cat.color);
		assertEquals(count + 1, stored().size());
	}

	@Test
	public void theEditPageShowsAndSavesTheEditedNameAndANewPageStartsEmpty() throws Exception {
		// Two categories are created one after the other. Editing Feinkost must then show and save
		// its own data without overwriting Baumarkt.
		for (String name : new String[] { "Feinkost", "Baumarkt" }) {
			AppHost.menu(screen, R.id.action_new_category);
			AppHost.frames(screen, 1000);
			((EditText) screen.findViewById(R.id.category_edit)).setText(name);
			fertig();
			AppHost.frames(screen, 1000);
		}
		clickRow(shown().indexOf("Feinkost"), 2);
		AppHost.frames(screen, 1000);
		assertEquals("Feinkost", ((EditText) screen.findViewById(R.id.category_edit)).getText().toString());
		((ViewGroup) screen.findViewById(R.id.category_colors)).getChildAt(5).performClick();
		fertig();
		AppHost.frames(screen, 1000);
		assertEquals(0xCC3333, byName("Feinkost").color);
		assertTrue(stored().contains("Baumarkt"));

		AppHost.menu(screen, R.id.action_new_category);
		AppHost.frames(screen, 1000);
		// After an edit, the new-category page must start with an empty name.
		assertEquals("", ((EditText) screen.findViewById(R.id.category_edit)).getText().toString());
	}

	@Test
	public void tooShortNameWarnsOnceThenLeavesWithoutSaving() throws Exception {
		long count = cats.countOf();
		shadowOf(screen).clickMenuItem(R.id.action_new_category);
		AppHost.idle(1000);
		((EditText) screen.findViewById(R.id.category_edit)).setText("  ");
		fertig();
		assertEquals(screen.getString(R.string.eingabe_zu_kurz), ShadowToast.getTextOfLatestToast());
		assertEquals(1, page());
		fertig();
		AppHost.idle(1000);
		assertEquals(0, page());
		assertEquals(count, cats.countOf());
	}

	@Test
	public void hideAndRestoreTakeTheArticlesAlongAndWriteHistory() throws Exception {
		List<String> before = stored();
		Category cat = byName(before.get(0));
		clickRow(0, 3);
		confirm();
		Dao<Article, Integer> articles = dh.getDao(Article.class);
		// Hiding marks the category and all its articles deleted, and the newest history row has
		// type 14.
		assertTrue(cats.queryForId(cat.getId()).isDeleted());
		for (Article a : articles.queryForEq("category", cat.getId()))
			assertTrue(a.isDeleted);
		assertEquals(14, history(cat).get(0).type);
		int n = before.size() - 1;
		// The remaining categories move up, a null separator sits at position n, and the hidden
		// category follows at n + 1.
		assertEquals(before.subList(1, before.size()), shown().subList(0, n));
		assertNull(list().getItemAtPosition(n));
		assertEquals(cat.getName(), shown().get(n + 1));

		// Tapping the hidden row opens a confirmation at once. Accepting it restores the category
		// and its articles, and no second history row is written.
		clickRow(n + 1, -1);
		confirm();
		assertFalse(cats.queryForId(cat.getId()).isDeleted());
		assertFalse(articles.queryForEq("category", cat.getId()).get(0).isDeleted);
		assertEquals(1, history(cat).size());
		// The list is back to one row per category, with no separator.
		assertEquals(before.size(), shown().size());
	}

	@Test
	public void aSecondBackWhileTheEditPageSlidesAwaySavesNothingAgain() throws Exception {
		int count = stored().size();
		shadowOf(screen).clickMenuItem(R.id.action_new_category);
		AppHost.frames(screen, 1000);
		((EditText) screen.findViewById(R.id.category_edit)).setText("Getränkemarkt");
		// Two back presses while the edit page slides away must still leave exactly one new row
		// named Getränkemarkt.
		screen.onBackPressed();
		screen.onBackPressed();
		AppHost.frames(screen, 1000);
		assertEquals(count + 1, stored().size());
		assertEquals(1, cats.queryForEq("name", "Getränkemarkt").size());
	}
}
