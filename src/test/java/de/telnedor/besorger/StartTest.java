package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.telnedor.models.Article;
import de.telnedor.models.BuyCategory;
import de.telnedor.models.Category;
import de.telnedor.persistence.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		AppHost.reset();
	}

	@Test
	public void startLandsOnTheShoppingListWithTheGermanDefaultData() throws Exception {
		Activity screen = new AppHost().startApp();

		assertTrue(screen instanceof ShoppingListNewActivity);
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(screen);
		assertEquals("besorger.db", dh.getDatabaseName());
		assertTrue(dh.getDao(Category.class).countOf() > 0);
		assertTrue(dh.getDao(Article.class).countOf() > 0);
		Dao<BuyCategory, Integer> themes = dh.getDao(BuyCategory.class);
		assertTrue(themes.queryForId(16) != null);
	}
}
