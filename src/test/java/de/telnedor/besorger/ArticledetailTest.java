/*
 * Drives the article detail screen for Milch under Robolectric and checks what it writes to the
 * database. setUp reaches the screen the way a user does, from Milch's row in the article search,
 * and the tests act on its widgets by id. The save and cancel buttons are found by their visible
 * label through withText. Results are read back from the database through the Article DAO and
 * ArticleSearchTest.list(), never from the screen itself.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.j256.ormlite.dao.Dao;

import java.util.List;

import de.telnedor.models.Article;
import de.telnedor.models.BuyCategoryXArticle;
import de.telnedor.models.ShoppingList;
import de.telnedor.persistence.DatabaseAccess;
import de.telnedor.persistence.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ArticledetailTest {

	/**
	 * The Robolectric application is the Context for every DAO and database call in these tests.
	 */
	Application app = RuntimeEnvironment.getApplication();
	AppHost host = new AppHost();
	/**
	 * saveAndReopen replaces this with a new screen, so the widget helpers always read the screen
	 * that was opened last.
	 */
	ArticledetailActivity detail;

	/** Opens the details of Milch from its row in the article search, as the row's detail button does. */
	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		host.startApp();
		ArticleSearchActivity search = host.start(new Intent(app, ArticleSearchActivity.class));
		// getView with a null convertView builds a new row from the adapter, and only the click
		// listener on its detail button is needed.
		int row = ArticleSearchTest.find(search, "Milch", "Milch");
		ListView list = search.getListView();
		list.getAdapter().getView(row, null, list).findViewById(R.id.ImageView01).performClick();
		// The cast fails if the detail button started any screen other than the article details.
		detail = (ArticledetailActivity) host.follow();
	}

	/**
	 * Searches the view tree depth first and returns the first TextView whose text equals the
	 * string exactly, or null when none matches. Buttons are TextViews, which is why save and
	 * cancel can be found by their label.
	 */
	static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Reads the article with id 11 afresh from the database, so an assertion sees only what was
	 * saved and not what the screen holds.
	 */
	Article milch() throws Exception {
		Dao<Article, Integer> articles = DatabaseHelper.createDatabaseHelper(app).getDao(Article.class);
		return articles.queryForId(11);
	}

	EditText amount() {
		return (EditText) detail.findViewById(R.id.articledetails_edit_amount);
	}

	@Test
	public void showsTheArticleCountsAndSavesItOnTheList() throws Exception {
		assertEquals("Milch", ((EditText) detail.findViewById(R.id.articledetails_text_name)).getText().toString());
		// trim() keeps a label made only of spaces from passing as a unit.
		assertTrue(((Spinner) detail.findViewById(R.id.articledetails_spinner_unit)).getSelectedItem().toString().trim().length() > 0);
		((CheckBox) detail.findViewById(R.id.articledetails_check_amount)).setChecked(true);
		// Three steps up and one down must leave 2, so the count starts from zero once the amount
		// box is ticked (0→1→2→3→2).
		detail.findViewById(R.id.articledetails_button_up).performClick();
		detail.findViewById(R.id.articledetails_button_up).performClick();
		detail.findViewById(R.id.articledetails_button_up).performClick();
		detail.findViewById(R.id.articledetails_button_down).performClick();
		assertEquals("2", amount().getText().toString());
		((EditText) detail.findViewById(R.id.articledetails_text_notes)).setText("fettarm");

		withText(detail.getWindow().getDecorView(), detail.getString(R.string.speichern)).performClick();
		// Saving ends the screen with RESULT_OK; the note is written to the article and exactly
		// one list entry holds amount 2 (the delta 0 makes the double comparison exact).
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertTrue(detail.isFinishing());
		assertEquals("fettarm", milch().getNote());
		assertEquals(1, ArticleSearchTest.list().size());
		assertEquals(2, ArticleSearchTest.list().get(0).getAmount(), 0);
	}

	@Test
	public void cancelWritesNothing() throws Exception {
		((EditText) detail.findViewById(R.id.articledetails_text_name)).setText("Buttermilch");
		((CheckBox) detail.findViewById(R.id.articledetails_check_amount)).setChecked(true);
		// Cancel follows a changed name and a ticked amount, yet the stored name must stay "Milch"
		// and the list must stay empty.
		withText(detail.getWindow().getDecorView(), detail.getString(R.string.abbrechen)).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
		assertTrue(detail.isFinishing());
		assertEquals("Milch", milch().getName());
		assertEquals(0, ArticleSearchTest.list().size());
	}

	CheckBox quantity() {
		return (CheckBox) detail.findViewById(R.id.articledetails_check_amount);
	}

	/** Saves, and opens the details of Milch again from its row in the search the screen returns to. */
	void saveAndReopen() throws Exception {
		withText(detail.getWindow().getDecorView(), detail.getString(R.string.speichern)).performClick();
		// After saving, the search is the top screen again, so Milch is looked up there and its
		// details reopened.
		ArticleSearchActivity search = (ArticleSearchActivity) host.top();
		int row = ArticleSearchTest.find(search, "Milch", "Milch");
		ListView list = search.getListView();
		list.getAdapter().getView(row, null, list).findViewById(R.id.ImageView01).performClick();
		detail = (ArticledetailActivity) host.follow();
	}

	@Test
	public void aTypedQuantityIsSavedAndTakingMilkOffTheListKeepsTheMilkInTheCart() throws Exception {
		// Milch bought earlier lies in the cart
		ShoppingList bought = new ShoppingList();
		bought.name = "Milch";
		bought.articleId = 11;
		bought.isInCart = 1;
		// The entry is inserted straight into the database with isInCart 1, so Milch already lies
		// in the cart before the detail screen saves.
		bought.insert(app);

		quantity().setChecked(true);
		amount().setText("3");
		saveAndReopen();
		assertEquals(3, ArticleSearchTest.list().get(0).getAmount(), 0);

		// 999 plus one step gives 1000: the button steps from the typed text and does not stop at
		// 999.
		amount().setText("999");
		detail.findViewById(R.id.articledetails_button_up).performClick();
		saveAndReopen();
		assertEquals(1000, ArticleSearchTest.list().get(0).getAmount(), 0);

		quantity().setChecked(false);
		withText(detail.getWindow().getDecorView(), detail.getString(R.string.speichern)).performClick();
		assertEquals(0, ArticleSearchTest.list().size());
		// Saving with quantity unticked removes the list entry, but getShoppingList(app, 0, true)
		// must still return the one cart entry for article 11.
		List<ShoppingList> cart = DatabaseAccess.getShoppingList(app, 0, true);
		assertEquals(1, cart.size());
		assertEquals(11, cart.get(0).articleId);
	}

	@Test
	public void aNewArticleMarkedAsFavouriteBeforeItIsSavedBecomesAFavourite() throws Exception {
		// An Intent without extras opens the detail screen for a new article.
		ArticledetailActivity add = host.start(new Intent(app, ArticledetailActivity.class));
		((EditText) add.findViewById(R.id.articledetails_text_name)).setText("Zimt");
		withText(add.getWindow().getDecorView(), "Favorit +").performClick();
		withText(add.getWindow().getDecorView(), add.getString(R.string.speichern)).performClick();

		Dao<Article, Integer> articles = DatabaseHelper.createDatabaseHelper(app).getDao(Article.class);
		int zimt = articles.queryForEq("name", "Zimt").get(0).id;
		// Every link in category 16 must carry a non-zero article id, and one link that is not
		// deleted must point to Zimt's id, even though the favourite was set before Zimt was
		// saved.
		List<BuyCategoryXArticle> favourites = DatabaseHelper.createDatabaseHelper(app).getDao(BuyCategoryXArticle.class).queryForEq("catid", 16);
		boolean linked = false;
		for (BuyCategoryXArticle link : favourites) {
			assertTrue(link.articleid != 0);
			linked |= link.articleid == zimt && !link.isDeleted;
		}
		assertTrue(linked);
	}
}
