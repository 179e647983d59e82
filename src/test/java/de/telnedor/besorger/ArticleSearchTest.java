/*
 * Drives ArticleSearchActivity opened on top of the started app and checks the results through the
 * stored shopping list and Article table. Tapping a result puts it on the list, the row arrows
 * count its amount, and a second tap takes it off. The add button creates a new article, and
 * changes saved on the details screen show in the row. The search answers on another thread into
 * the static articlelistitems, so find polls that list after every text change and only then hands
 * out a row number.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import de.telnedor.models.Article;
import de.telnedor.models.ShoppingList;
import de.telnedor.persistence.DatabaseAccess;
import de.telnedor.persistence.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ArticleSearchTest {

	/**
	 * Field initialisers run again for each test, because JUnit makes a new instance per test
	 * method; every test therefore gets its own AppHost.
	 */
	Application app = RuntimeEnvironment.getApplication();
	AppHost host = new AppHost();
	ArticleSearchActivity search;

	@Before
	public void setUp() {
		AppHost.reset();
		host.startApp();
		// The search screen is started above the app's start screen after the reset, so host.top()
		// later refers to it.
		search = host.start(new Intent(app, ArticleSearchActivity.class));
	}

	/** Types the text and waits for the search thread's answer; returns the row of the named article. */
	static int find(ArticleSearchActivity search, String text, String name) throws Exception {
		((EditText) search.findViewById(R.id.articlesearch_textfield_search)).setText(text);
		// Polls at most 200 rounds, idling the main looper and sleeping 20 ms between rounds, then
		// fails with an AssertionError. The first row whose name equals the wanted one exactly is
		// returned, so a query like mil that matches several articles still yields Milch's row.
		for (int i = 0; i < 200; i++) {
			AppHost.idle(10);
			for (int row = 0; row < ArticleSearchActivity.articlelistitems.size(); row++)
				if (ArticleSearchActivity.articlelistitems.get(row).getName().equals(name))
					return row;
			Thread.sleep(20);
		}
		throw new AssertionError(name + " not found");
	}

	View tapRow(int row) {
		ListView list = search.getListView();
		// Asks the adapter for a new view of the row instead of the child the ListView shows, and
		// returns it so the test can press the arrows on the same view it clicked.
		View view = list.getAdapter().getView(row, null, list);
		list.performItemClick(view, row, row);
		return view;
	}

	static List<ShoppingList> list() {
		return DatabaseAccess.getShoppingList(RuntimeEnvironment.getApplication(), 0, false);
	}

	@Test
	public void searchPutsOnTheListCountsAndTakesOff() throws Exception {
		// A tap on a row not yet on the list adds it with amount 0.
		View row = tapRow(find(search, "mil", "Milch"));
		assertEquals(1, list().size());
		assertEquals("Milch", list().get(0).getName());
		assertEquals(0, list().get(0).getAmount(), 0);

		// Two ups and one down leave 1, counted from the 0 the first tap stored.
		row.findViewById(R.id.articlelist_up).performClick();
		row.findViewById(R.id.articlelist_up).performClick();
		row.findViewById(R.id.articlelist_down).performClick();
		assertEquals(1, list().get(0).getAmount(), 0);

		// The search is repeated before the second tap because row numbers are positions in the
		// current result list, which the search rebuilds.
		tapRow(find(search, "Milch", "Milch"));
		assertEquals(0, list().size());
	}

	@Test
	public void addCreatesTheArticleByName() throws Exception {
		((EditText) search.findViewById(R.id.articlesearch_textfield_search)).setText("Zimtsterne");
		search.findViewById(R.id.articlesearch_button_add).performClick();
		View row = search.getListView().getAdapter().getView(find(search, "Zimtsterne", "Zimtsterne"), null, search.getListView());
		assertEquals("Einheit: Stk", ((TextView) row.findViewById(R.id.articlelist_unit)).getText().toString());
		List<Article> made = DatabaseHelper.createDatabaseHelper(app).getDao(Article.class).queryForEq("name", "Zimtsterne");
		assertEquals(1, made.size());
		// Ids of articles made on the device are expected to be 50000000 or more.
		assertTrue(made.get(0).getId() >= 50000000);

		((EditText) search.findViewById(R.id.articlesearch_textfield_search)).setText("Z");
		// A one-letter name is refused: no article named Z is stored.
		search.findViewById(R.id.articlesearch_button_add).performClick();
		assertEquals(0, DatabaseHelper.createDatabaseHelper(app).getDao(Article.class).queryForEq("name", "Z").size());
	}

	/** The row of the list as the screen shows it. */
	View shownRow(int row) {
		// Idles first so the ListView has laid out its children. Adapter positions are turned into
		// child indexes by subtracting the first visible position; for example, row 12 with row 10
		// at the top is child 2.
		AppHost.idle(100);
		ListView list = search.getListView();
		return list.getChildAt(row - list.getFirstVisiblePosition());
	}

	/** Opens the details of the row with its detail button and saves them after the change. */
	void changeInDetails(int row, Runnable change) {
		shownRow(row).findViewById(R.id.ImageView01).performClick();
		// follow() returns the activity the tap started; the assertSame below proves that saving
		// closed the details and left the search screen on top.
		ArticledetailActivity detail = (ArticledetailActivity) host.follow();
		change.run();
		ArticledetailTest.withText(detail.getWindow().getDecorView(), detail.getString(R.string.speichern)).performClick();
		assertSame(search, host.top());
	}

	@Test
	public void aRowShowsWhatItsDetailsChanged() throws Exception {
		int row = find(search, "mil", "Milch");
		// The tap uses the shown row, and the row is found again afterwards because the tap
		// changes the result list.
		search.getListView().performItemClick(shownRow(row), row, row);
		row = find(search, "mil", "Milch");
		// A row put on the list with no amount shows the checked-amount marker instead of a
		// number.
		assertEquals(View.VISIBLE, shownRow(row).findViewById(R.id.articlelist_amount_checked).getVisibility());

		changeInDetails(row, () -> {
			for (int i = 0; i < 3; i++)
				host.top().findViewById(R.id.articledetails_button_up).performClick();
		});
		// After three ups in the details, the row shows the number 3 and hides the checked marker.
		assertEquals(View.VISIBLE, shownRow(row).findViewById(R.id.articlelist_amount).getVisibility());
		assertEquals("3", ((TextView) shownRow(row).findViewById(R.id.articlelist_amount)).getText().toString());
		assertEquals(View.GONE, shownRow(row).findViewById(R.id.articlelist_amount_checked).getVisibility());

		// Unchecking the amount in the details takes the article off the list; the row's checkbox
		// tag turns to "unchecked".
		changeInDetails(row, () -> ((CheckBox) host.top().findViewById(R.id.articledetails_check_amount)).setChecked(false));
		assertEquals("unchecked", shownRow(row).findViewById(R.id.articlelist_item_imagecheckbox).getTag());
		assertEquals(0, list().size());
	}
}
