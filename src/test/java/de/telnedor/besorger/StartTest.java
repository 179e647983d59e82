/*
 * Starts the app from scratch to check where it lands, the default German data it installs, and
 * how the splash screen behaves when it is left early or paused. AppHost starts and follows
 * activities, and AppHost.idle advances time so the splash's delayed move can be observed.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		// Theme 16 must exist in the default data.
		assertTrue(themes.queryForId(16) != null);
	}

	@Test
	public void theSplashLeftEarlyOpensNothingAndMovesOnWhenTheUserComesBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost host = new AppHost();
		// Back is pressed right after the splash starts; even 2000 ms later, no activity has been
		// started.
		host.start(new Intent(Intent.ACTION_MAIN).setClass(app, StartActivity.class)).onBackPressed();
		host.top();
		AppHost.idle(2000);
		assertNull(shadowOf(app).getNextStartedActivity());

		host = new AppHost();
		host.start(new Intent(Intent.ACTION_MAIN).setClass(app, StartActivity.class));
		AppHost.idle(1000);
		// Stopped after 1000 ms, the splash starts nothing in the next 2000 ms; once it is
		// restarted and resumed, it moves on to the list within 2000 ms.
		host.stack.get(0).pause().stop();
		AppHost.idle(2000);
		assertNull(shadowOf(app).getNextStartedActivity());
		host.stack.get(0).restart().resume();
		AppHost.idle(2000);
		assertTrue(host.follow() instanceof ShoppingListNewActivity);
	}
}
