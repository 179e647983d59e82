/*
 * Drives the article list of a theme and the icon chooser through their views under Robolectric.
 * setUp starts the app through one AppHost for each test, and tests open further activities with
 * host.start. Taps go through touch, which scrolls a row into view before tapping it, and
 * shownRows reads the list as a user sees it. Links between a theme and an article are checked in
 * the database with links; everything else is checked through what the views show.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.telnedor.models.Article;
import de.telnedor.models.BuyCategoryXArticle;
import de.telnedor.persistence.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ThemeArticlesAndIconTest {

	Application app = RuntimeEnvironment.getApplication();
	AppHost host = new AppHost();

	@Before
	public void setUp() {
		AppHost.reset();
		host.startApp();
	}

	static List<BuyCategoryXArticle> links(int theme, int article) throws Exception {
		Dao<BuyCategoryXArticle, Integer> dao = DatabaseHelper.createDatabaseHelper(RuntimeEnvironment.getApplication()).getDao(BuyCategoryXArticle.class);
		// Every link row between the theme and the article. The test expects unticking to remove
		// the row entirely, so an empty list means the article is not linked.
		return dao.queryBuilder().where().eq("catid", theme).and().eq("articleid", article).query();
	}

	/**
	 * Finds the adapter position of an article, skipping header positions, whose item is null. The
	 * test fails if the article is not in the list.
	 */
	static int rowOf(ListView list, int articleId) {
		for (int row = 0; row < list.getAdapter().getCount(); row++) {
			Object item = list.getAdapter().getItem(row);
			if (item != null && ((Article) item).getId() == articleId)
				return row;
		}
		throw new AssertionError("no row for " + articleId);
	}

	/** Scrolls the row into view and taps it with the finger, as a user does. */
	static void touch(ListView list, int row) {
		// setSelection brings the row among the list's children. The child index is the position
		// minus the first visible one: position 30 with 28 first visible is child 2.
		list.setSelection(row);
		AppHost.idle(100);
		View child = list.getChildAt(row - list.getFirstVisiblePosition());
		// Taps 100 pixels in from the row's left edge, at half its height.
		float x = child.getLeft() + 100, y = child.getTop() + child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up 50 ms apart at the same point make a tap. The wait afterwards lets the
		// click's work finish before the test checks.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppHost.idle(500);
	}

	@Test
	public void ticksPutArticlesIntoTheThemeAndTakeThemOut() throws Exception {
		// Opens theme 2 for editing; article 11 starts out not linked to it.
		EditBuyArticlelistActivity edit = host.start(new Intent(app, EditBuyArticlelistActivity.class).putExtra("categoryid", 2));
		ListView list = edit.getListView();
		assertTrue(links(2, 11).isEmpty());

		touch(list, rowOf(list, 11));
		assertEquals(1, links(2, 11).size());
		assertFalse(links(2, 11).get(0).isDeleted);
		// A fresh row view, built with no view to reuse, shows the tick as the adapter now sees it
		// through the checkbox view's tag.
		View row = list.getAdapter().getView(rowOf(list, 11), null, list);
		assertEquals("checked", row.findViewById(R.id.articlelist_item_imagecheckbox).getTag());

		touch(list, rowOf(list, 11));
		assertTrue(links(2, 11).isEmpty());
		row = list.getAdapter().getView(rowOf(list, 11), null, list);
		assertEquals("unchecked", row.findViewById(R.id.articlelist_item_imagecheckbox).getTag());

		// Position 0 holds no article but a header; tapping it must leave the editing page on top.
		assertNull(list.getAdapter().getItem(0));
		touch(list, 0);
		assertTrue(edit == host.top());
	}

	@Test
	public void iconChoiceShowsEveryCategoryIconAndKeepsTheTappedOne() {
		SelectIconActivity select = host.start(new Intent(app, SelectIconActivity.class));
		List<View> icons = new ArrayList<View>();
		collectTagged((ViewGroup) select.findViewById(R.id.icongrid), icons);
		// Every view with a tag, at any depth of the grid, counts as an icon: 53 of them, each
		// with a picture loaded.
		assertEquals(53, icons.size());
		for (View icon : icons)
			assertTrue(((ImageView) icon).getDrawable() != null);
		// Tapping the eleventh tagged view stores its name in the static selectedIcon and finishes
		// the activity.
		icons.get(10).performClick();
		assertEquals("cat_ic_gefluegel", SelectIconActivity.selectedIcon);
		assertTrue(select.isFinishing());
	}

	/**
	 * Walks the tree depth first in child order, so indexes into the result follow the layout's
	 * order. A tagged group is added and still searched.
	 */
	static void collectTagged(ViewGroup group, List<View> into) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child.getTag() != null)
				into.add(child);
			if (child instanceof ViewGroup)
				collectTagged((ViewGroup) child, into);
		}
	}

	/**
	 * Inserts through the application context before the list activity starts, so the list built
	 * at start includes the article.
	 */
	static void newArticle(String name) {
		Article article = new Article();
		article.name = name;
		article.insert(RuntimeEnvironment.getApplication());
	}

	/** Scrolls through the list and reads each row as shown: a letter header or an article's name. */
	static List<String> shownRows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int row = 0; row < list.getAdapter().getCount(); row++) {
			// Each position is scrolled to and given 10 ms, since only rows on screen exist as
			// children.
			list.setSelection(row);
			AppHost.idle(10);
			View v = list.getChildAt(row - list.getFirstVisiblePosition());
			TextView name = (TextView) v.findViewById(R.id.articlelist_name);
			// A row without a name view is a letter header and is read as a TextView itself.
			rows.add((name == null ? (TextView) v : name).getText().toString());
		}
		return rows;
	}

	@Test
	public void everyArticleShowsOnceUnderItsLetter() throws Exception {
		newArticle("Öl");
		newArticle("apfelmus");
		ListView list = host.<EditBuyArticlelistActivity>start(new Intent(app, EditBuyArticlelistActivity.class).putExtra("categoryid", 2)).getListView();

		List<String> rows = shownRows(list);
		Dao<Article, Integer> articles = DatabaseHelper.createDatabaseHelper(app).getDao(Article.class);
		// Every undeleted article with a name must appear exactly once; unnamed articles are
		// skipped.
		for (Article article : articles.queryForEq("isDeleted", false))
			if (article.name != null && article.name.length() > 0)
				assertEquals(article.name, 1, Collections.frequency(rows, article.name));
		// "Öl" sorts under its own "Ö" header, and that header and "Öl" are the last two rows.
		assertEquals(Arrays.asList("Ö", "Öl"), rows.subList(rows.size() - 2, rows.size()));
	}

	@Test
	public void searchShowsTheUmlautArticlesItFinds() {
		newArticle("Öl");
		EditBuyArticlelistActivity edit = host.start(new Intent(app, EditBuyArticlelistActivity.class).putExtra("categoryid", 2));
		EditText search = (EditText) edit.findViewById(R.id.editbuyarticlelist_textfield_search);

		// Setting the text filters the list at once, and the result keeps its letter headers.
		search.setText("Öl");
		assertEquals(Arrays.asList("Ö", "Öl"), shownRows(edit.getListView()));
		search.setText("pfel");
		// "pfel" finds both "Apfelsaft" and "Äpfel", shown together under "A", while "Öl" above
		// had its own "Ö" header.
		assertEquals(Arrays.asList("A", "Apfelsaft", "Äpfel"), shownRows(edit.getListView()));
	}
}
