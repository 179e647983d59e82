/*
 * Checks that choices on the settings screen reach the preferences file and change how other
 * screens behave. It also checks that the language setting picks both the texts and the database
 * file. The first test moves through the drawer from screen to screen: settings entry 6, then list
 * entry 0, then search entry 1. The language tests set static fields on SettingsHelper, and
 * resetDbHelper is called before a helper is created again so that the new language picks the
 * file.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.telnedor.models.Category;
import de.telnedor.models.ShoppingList;
import de.telnedor.models.Vorschlag;
import de.telnedor.persistence.DatabaseAccess;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		AppHost.reset();
	}

	@Test
	public void settingsAreKeptAndTheListAndTheSearchFollowThem() throws Exception {
		AppHost host = new AppHost();
		Activity start = host.startApp();
		// The screen is kept on by default; the standby click below clears this for the list.
		assertTrue((start.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		Activity settings = host.drawer(start, 6);
		CheckBox pfand = (CheckBox) settings.findViewById(R.id.settings_pfandbon);
		// Each click below flips one boolean preference, so the assertions further down expect the
		// opposite of the defaults.
		assertTrue(pfand.isChecked());
		pfand.performClick();
		settings.findViewById(R.id.settings_standby).performClick();
		settings.findViewById(R.id.settings_vorschlaege).performClick();
		settings.findViewById(R.id.settings_waehrung).performClick();
		// Item 6 of the currency dialog is stored as its index and shown by its label.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
		assertEquals("US Dollar ($)", ((TextView) settings.findViewById(R.id.settings_text_waehrung)).getText().toString());
		SharedPreferences prefs = settings.getSharedPreferences(SettingsHelper.PREFS_FILE, 0);
		assertFalse(prefs.getBoolean("pfand", true));
		assertFalse(prefs.getBoolean("nostandby", true));
		assertFalse(prefs.getBoolean("setting_vorschlaege", true));
		assertEquals(6, prefs.getInt("currency", 0));

		// the list: no deposit note on the empty list, the screen may sleep, the cart's prices in $
		ShoppingList bought = new ShoppingList();
		bought.name = "Milch";
		bought.price = 1.5;
		bought.isInCart = 1;
		// A single entry already in the cart, priced 1.5, so the cart's total row shows that price
		// in the chosen currency.
		bought.insert(settings);
		Activity list = host.drawer(settings, 0);
		assertEquals(0, list.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ShoppingListFragment shl = ((ShoppingListNewActivity) list).shlFragment;
		// The row is built straight from the adapter, without being attached to the list.
		View first = shl.getListAdapter().getView(0, null, shl.getListView());
		assertEquals(View.GONE, first.findViewById(R.id.tv_pfandbon).getVisibility());
		CartFragment cart = ((ShoppingListNewActivity) list).cartFragment;
		// Position 1 of the cart adapter is the row where the total price view is read.
		View priceRow = cart.getListAdapter().getView(1, null, cart.getListView());
		// 1.5 is shown with a comma as "1,50", followed by the symbol and three trailing spaces;
		// the whole string is compared, spaces included.
		assertEquals("1,50 $   ", ((TextView) priceRow.findViewById(R.id.gesamtpreis)).getText().toString());

		// the search offers no suggestions for an article that has some
		SearchFragment search = (SearchFragment) ((ArticleActivity) host.drawer(list, 1)).fragments.get(0);
		int pos = 0;
		// Steps through the article list to the first article that has stored suggestions, so that
		// hiding them is a real test; if no article has any, this runs past the end of the list.
		while (DatabaseAccess.getSuggestions(settings, search.artList.get(pos).id).isEmpty())
			pos++;
		ListView lv = search.getListView();
		View row = lv.getAdapter().getView(pos, null, lv);
		row.findViewById(R.id.listclick).performClick();
		// Suggestions are switched off, so the view stays hidden even after the row is clicked.
		assertEquals(View.GONE, row.findViewById(R.id.showVorschlag).getVisibility());
	}

	@Test
	public void theChosenLanguageRestartsTheAppInItsTextsWithItsOwnData() throws Exception {
		AppHost host = new AppHost();
		Activity settings = host.drawer(host.startApp(), 6);
		settings.findViewById(R.id.settings_sprache).performClick();
		// Item 2 of the language dialog switches the resources to the ones reporting "engb".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("engb", settings.getString(R.string.lang));

		// follow returns the next started activity, which must be a new settings screen, not the
		// old one.
		Activity restarted = host.follow();
		assertTrue(restarted != settings && restarted instanceof SettingsNewActivity);
		assertEquals("Settings", ((SettingsNewActivity) restarted).getSupportActionBar().getTitle());
		Dialog hint = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) hint.findViewById(R.id.infobox_text)).getText().toString().startsWith("The new language applies"));

		// A fresh start picks up the chosen language for both the list title and the database
		// file.
		Activity list = new AppHost().startApp();
		assertEquals("List (0)", ((TextView) list.findViewById(R.id.fragment1text)).getText().toString());
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(list);
		assertEquals("besorger_en_gb.db", dh.getDatabaseName());
		assertEquals("Chilled", department(dh, 30));
	}

	@Test
	@Config(qualifiers = "en-rUS")
	public void theResourceLanguagePicksTheDatabaseUntilALanguageIsChosen() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With no language chosen, the US English resources lead to besorger_en.db, not the
		// British file.
		SettingsHelper.getSettings(app);
		DatabaseHelper dh = DatabaseHelper.createDatabaseHelper(app);
		assertEquals("besorger_en.db", dh.getDatabaseName());
		assertEquals("Refrigerated", department(dh, 30));

		// A chosen language overrides the resource language: language 1 gives besorger.db, where
		// the same department has its German name.
		SettingsHelper.language = 1;
		SettingsHelper.langSelected = true;
		DatabaseHelper.resetDbHelper();
		dh = DatabaseHelper.createDatabaseHelper(app);
		assertEquals("besorger.db", dh.getDatabaseName());
		assertEquals("Kühltheke", department(dh, 30));
	}

	/**
	 * Reads a category by id through the helper's ORMLite DAO; queryForId returns null for a
	 * missing id, so a missing row ends in a NullPointerException here.
	 */
	static String department(DatabaseHelper dh, int id) throws Exception {
		Dao<Category, Integer> dao = dh.getDao(Category.class);
		return dao.queryForId(id).getName();
	}

	@Test
	@Config(qualifiers = "en-rUS")
	public void anUpdatedEnglishDatabaseGetsNoGermanSuggestions() throws Exception {
		Activity list = new AppHost().startApp();
		// The first start creates the English database; the helper is closed and the app reset so
		// the file can be opened directly below.
		DatabaseHelper.createDatabaseHelper(list).close();
		AppHost.reset();
		// the database as a version before 39 left it: no suggestions table yet
		SQLiteDatabase db = SQLiteDatabase.openDatabase(list.getDatabasePath("besorger_en.db").getPath(), null, 0);
		// On the next start the helper sees version 38 and upgrades; the recreated table must stay
		// empty instead of being filled with German rows.
		db.execSQL("DROP TABLE Vorschlag");
		db.setVersion(38);
		db.close();

		list = new AppHost().startApp();
		assertEquals("besorger_en.db", DatabaseHelper.createDatabaseHelper(list).getDatabaseName());
		assertEquals(0, DatabaseHelper.createDatabaseHelper(list).getDao(Vorschlag.class).countOf());
	}
}
