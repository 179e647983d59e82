/*
 * Runs the app under Robolectric against the local test server and checks its sync. Each test
 * creates an account and starts the app through start, changes data, then drives a sync with sync,
 * which pulls the list down and waits for the status line to settle. The History table holds the
 * changes not yet sent, so history shows whether a sync took them. row reads rows back from the
 * current install. The two- and three-device tests call AppHost.freshInstall between starts and
 * depend on the one server instance keeping each account's data across them.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import de.telnedor.besorger.sync.SyncHelper;
import de.telnedor.models.Article;
import de.telnedor.models.BuyCategory;
import de.telnedor.models.BuyCategoryXArticle;
import de.telnedor.models.Category;
import de.telnedor.models.History;
import de.telnedor.models.ShoppingList;
import de.telnedor.models.Vorschlag;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;
import example.Servers;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * Servers.start hands the same instance to every test in the process, so accounts and data
	 * from earlier tests stay in it. Each test here needs its own e-mail address to begin with an
	 * empty account.
	 */
	Servers server;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		server = Servers.start();
	}

	/** Starts the app with sync on for the account (created on the server with password "pw"). */
	ShoppingListNewActivity start(String email, String password) throws Exception {
		// The server's account always gets the password "pw" hashed with the salt, whatever
		// password is passed. Passing another password, as "falsch" does, makes the server refuse
		// the login.
		server.accounts.put(email, EncryptPassword.SHA512("pw" + SettingsHelper.SALT));
		// The settings are written before the app starts, so the start already sees sync on for
		// this account; commit writes them at once.
		RuntimeEnvironment.getApplication().getSharedPreferences(SettingsHelper.PREFS_FILE, 0).edit().putString("user", email)
				.putString("password", password).putBoolean("enablesync", true).commit();
		ShoppingListNewActivity list = (ShoppingListNewActivity) new AppHost().startApp();
		// Waits out any sync the start itself began, so a test begins with no sync running.
		AppHost.waitFor(() -> !SyncHelper.syncIsRunning);
		return list;
	}

	/** Pulls the list down from its top, as a finger does. */
	static void pull(ShoppingListNewActivity list) {
		ListView view = list.shlFragment.getListView();
		long t = SystemClock.uptimeMillis();
		// A drag fed straight to the list's onTouchEvent over 300 ms: down at y 10, a move 390
		// pixels lower, then up at that same point.
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 100, 400, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	static String status(ShoppingListNewActivity list) {
		// The status line is a view inside the list and is looked up by id each time, so it gives
		// the text the list shows now.
		return ((TextView) list.shlFragment.getListView().findViewById(R.id.syncstatustext)).getText().toString();
	}

	/** Pulls the list and waits until the sync, with its images, has ended and the list shows it. */
	static void sync(ShoppingListNewActivity list) throws Exception {
		pull(list);
		// Waiting on the flag alone would not ensure the line has left the running text; checking
		// both makes a following status call read the final state.
		AppHost.waitFor(() -> !SyncHelper.syncIsRunning && !status(list).equals("Synchronisierung läuft..."));
	}

	static long history(ShoppingListNewActivity list) throws Exception {
		// Counts the History rows, which are the changes the server has not yet taken; a
		// successful sync leaves 0.
		return DatabaseHelper.createDatabaseHelper(list).getDao(History.class).countOf();
	}

	static <T> T row(Class<T> table, int id) throws Exception {
		// Reads through the application context, so no activity is needed; queryForId gives null
		// when no row has the id.
		Dao<T, Integer> dao = DatabaseHelper.createDatabaseHelper(RuntimeEnvironment.getApplication()).getDao(table);
		return dao.queryForId(id);
	}

	@Test
	public void pullingTheListSendsItsChangesAndTellsTheState() throws Exception {
		ShoppingListNewActivity list = start("carla@mail.example", "pw");
		Article article = new Article();
		article.name = "Zimtsterne";
		article.insert(list);
		// Inserting an article records a change in History, so the pull has something to send.
		assertTrue(history(list) > 0);

		pull(list);
		// Right after the pull, while the sync still runs, the line shows the running text.
		assertEquals("Synchronisierung läuft...", status(list));
		AppHost.waitFor(() -> !SyncHelper.syncIsRunning);
		// The finished line shows the time, for example "Sync: 9:05 Uhr": the hour may have one
		// digit, the minutes always have two.
		assertTrue(status(list), status(list).matches("Sync: \\d+:\\d\\d Uhr"));
		// The server took every change, so nothing is left pending.
		assertEquals(0, history(list));
	}

	@Test
	public void aSecondDeviceOfTheUserGetsTheFirstOnesData() throws Exception {
		ShoppingListNewActivity a = start("dora@mail.example", "pw");
		// The first device's push key, kept to compare with the second install's key below.
		String keyA = GCMRegistrar.getRegistrationId(a);
		Category category = new Category();
		category.setName("Feinkost");
		category.color = 0x336699;
		category.ordering = 40;
		category.insert(a);
		Article article = new Article();
		article.name = "Zimtsterne";
		article.price = 2.5;
		article.category = category.getId();
		article.insert(a);
		ShoppingList entry = article.toShlEntry();
		entry.amount = 3;
		// The note holds XML special characters as well as '+' and '%', and all of them must come
		// back unchanged. The server's decode turns a bare '+' into a space, so a '+' that reached
		// it unencoded would return as a space.
		entry.note = "die <runden> & guten, 2 + 1 zu 1,5%";
		entry.insert(a);
		BuyCategory theme = new BuyCategory();
		theme.name = "Weihnachten";
		theme.insert(a);
		BuyCategoryXArticle inTheme = new BuyCategoryXArticle();
		inTheme.catid = theme.id;
		inTheme.articleid = article.id;
		inTheme.insert(a);
		Vorschlag suggestion = new Vorschlag();
		suggestion.articleid = article.id;
		suggestion.vorschlag = 1;
		suggestion.insert(a);
		// Deletes the existing article with id 2 (a missing one would fail at delete), so the
		// second device must also learn of a deletion.
		Article.getArticle(a, 2).delete(a);
		sync(a);

		// A new install with the same account: everything checked below has to come from the
		// server.
		AppHost.freshInstall();
		ShoppingListNewActivity b = start("dora@mail.example", "pw");
		// The new install registers under a push key of its own.
		assertNotEquals(keyA, GCMRegistrar.getRegistrationId(b));
		sync(b);
		assertEquals("Zimtsterne", row(Article.class, article.id).name);
		assertEquals(category.getId(), row(Article.class, article.id).category);
		assertEquals("Feinkost", row(Category.class, category.getId()).getName());
		assertEquals(0x336699, row(Category.class, category.getId()).color);
		ShoppingList got = row(ShoppingList.class, entry.id);
		assertEquals(3, got.amount, 0);
		assertEquals("die <runden> & guten, 2 + 1 zu 1,5%", got.note);
		assertEquals("Weihnachten", row(BuyCategory.class, theme.id).name);
		assertEquals(article.id, row(BuyCategoryXArticle.class, inTheme.id).articleid);
		assertEquals(1, row(Vorschlag.class, suggestion.id).vorschlag);
		// The deletion made on the first device reached the second.
		assertNull(Article.getArticle(b, 2));
		// The message lists the visible texts, so a failure shows what the list held.
		assertTrue(AppHost.visibleTexts(b.shlFragment.getListView()).toString(),
				AppHost.visibleTexts(b.shlFragment.getListView()).contains("Zimtsterne"));
	}

	@Test
	public void aRefusedLoginKeepsTheHistoryAndSaysSo() throws Exception {
		ShoppingListNewActivity list = start("emil@mail.example", "falsch");
		// An empty article is enough to leave a change in History.
		new Article().insert(list);
		long pending = history(list);

		sync(list);
		assertEquals("Login fehlgeschlagen", status(list));
		// A refused login keeps the pending changes for a later sync.
		assertEquals(pending, history(list));
	}

	@Test
	public void wlanOnlyWaitsForTheWlan() throws Exception {
		// Set before start, which adds to the same preferences without clearing them, so the app
		// starts with this setting.
		RuntimeEnvironment.getApplication().getSharedPreferences(SettingsHelper.PREFS_FILE, 0).edit()
				.putBoolean("setting_sync_onlywlan", true).commit();
		ShoppingListNewActivity list = start("fritz@mail.example", "pw");
		new Article().insert(list);
		long pending = history(list);

		sync(list);
		// With only WLAN allowed, the sync ends with this status, and the next check shows it sent
		// nothing.
		assertEquals("Nicht im WLAN", status(list));
		assertEquals(pending, history(list));
	}

	static File picture(Article article) {
		// An article with id 15, for example, has its picture at picture15de.jpg in the app's
		// external pictures folder.
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture" + article.id + "de.jpg");
	}

	@Test
	public void aPhotoGoesToTheServerAndToTheOtherDeviceAndGoesAgainWhenDeleted() throws Exception {
		ShoppingListNewActivity a = start("gerd@mail.example", "pw");
		Article article = new Article();
		article.name = "Apfelkuchen";
		article.insert(a);
		// Begins with the JPEG start marker FF D8 and ends with the end marker FF D9, with three
		// bytes between them; the download is later compared byte for byte.
		byte[] photo = { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 };
		Files.write(picture(article).toPath(), photo);
		// as the article page leaves a new photo
		article.setUploadImage(a, 1);
		sync(a);
		// After the sync and its image upload, the article no longer has an image waiting.
		assertEquals(0, row(Article.class, article.id).unsavedImage);

		AppHost.freshInstall();
		ShoppingListNewActivity b = start("gerd@mail.example", "pw");
		sync(b);
		// The second install downloaded exactly the bytes the first one uploaded.
		assertArrayEquals(photo, Files.readAllBytes(picture(article).toPath()));
		assertEquals(0, row(Article.class, article.id).unsavedImage);
		assertTrue(status(b), status(b).startsWith("Sync: "));

		picture(article).delete();
		// The file is removed and the article marked with 2 before the sync, so the sync sends the
		// image's deletion.
		row(Article.class, article.id).setUploadImage(b, 2);
		sync(b);
		assertEquals(0, row(Article.class, article.id).unsavedImage);

		AppHost.freshInstall();
		ShoppingListNewActivity c = start("gerd@mail.example", "pw");
		sync(c);
		assertEquals("Apfelkuchen", row(Article.class, article.id).name);
		// The third install gets the article but no picture file, because the image is deleted on
		// the server.
		assertFalse(picture(article).exists());
	}
}
