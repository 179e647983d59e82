/*
 * Robolectric tests for push registration and for the sync that a push starts, run against the
 * test server started in setUp. The helpers put an account on the server and in the preferences,
 * and start the app as one device of that account. device then waits until the server lists that
 * device's GCM registration id. AppHost.freshInstall between calls lets one test act as several
 * devices with different keys. Pushes are delivered with AppHost.push, and the tests then poll the
 * list's visible texts or the posted notifications.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import de.telnedor.besorger.sync.SyncHelper;
import de.telnedor.models.Article;
import de.telnedor.persistence.SettingsHelper;
import example.Servers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	Servers server;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		server = Servers.start();
	}

	/** Keeps the account (password "pw" on the server) on this device, with sync, automatic sync and notices on. */
	static void account(Servers server, String email) throws Exception {
		// The server keeps the SHA-512 hash of "pw" with the salt appended, while the device keeps
		// "pw" itself in its preferences.
		server.accounts.put(email, EncryptPassword.SHA512("pw" + SettingsHelper.SALT));
		RuntimeEnvironment.getApplication().getSharedPreferences(SettingsHelper.PREFS_FILE, 0).edit().putString("user", email)
				.putString("password", "pw").putBoolean("enablesync", true).putBoolean("sync", true).putBoolean("shownotify", true)
				.commit();
	}

	/** Starts the app as a device of the user; returns its list once the server knows the device's push key. */
	static ShoppingListNewActivity device(Servers server, String email) throws Exception {
		account(server, email);
		ShoppingListNewActivity list = (ShoppingListNewActivity) new AppHost().startApp();
		AppHost.runServices();
		// Waits until no sync is running and the server's device set for the email holds this key.
		// getOrDefault supplies an empty set while the server has no device for the email yet.
		AppHost.waitFor(() -> !SyncHelper.syncIsRunning
				&& server.devices.getOrDefault(email, new HashSet<String>()).contains(key()));
		return list;
	}

	static String key() {
		// Empty until the device has registered, as the first test shows for a start without an
		// account.
		return GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
	}

	static boolean shows(ShoppingListNewActivity list, String text) {
		return AppHost.visibleTexts(list.shlFragment.getListView()).contains(text);
	}

	/** The app's notification with the text, once it is posted. */
	static Notification notice(String text) throws Exception {
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// The one-element array lets the lambda hand back its result. The loop keeps the last
		// notification whose text matches. String.valueOf turns a missing text into "null" instead
		// of throwing.
		Notification[] found = new Notification[1];
		AppHost.waitFor(() -> {
			for (Notification n : shadowOf(manager).getAllNotifications())
				if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
					found[0] = n;
			return found[0] != null;
		});
		return found[0];
	}

	/** Taps the notification: starts the screen its intent names. */
	static Activity tap(AppHost host, Notification notice) {
		Intent[] intents = shadowOf(notice.contentIntent).getSavedIntents();
		// The last of the pending intent's saved intents is the screen that ends up on top, so
		// only that one is started.
		return host.start(intents[intents.length - 1]);
	}

	/** Makes a list entry on the device and syncs it; returns the device's push key. */
	static String change(ShoppingListNewActivity list, String name) throws Exception {
		Article article = new Article();
		article.name = name;
		article.insert(list);
		// The article itself and its shopping list entry are both inserted before the sync sends
		// the change to the server.
		article.toShlEntry().insert(list);
		SyncTest.sync(list);
		// After freshInstall this is the key of the device that made the change, not the first
		// device's key.
		return key();
	}

	@Test
	public void withAnAccountTheStartRegistersTheDeviceWithTheServer() throws Exception {
		new AppHost().startApp();
		AppHost.runServices();
		// Without an account, starting the app and running its services registers no key.
		assertEquals("", key());

		AppHost.freshInstall();
		device(server, "ida@mail.example");
		// The server holds exactly one key for the email, and it is this device's key.
		assertEquals(new HashSet<String>(Arrays.asList(key())), server.devices.get("ida@mail.example"));
	}

	@Test
	public void aChangeOnAnotherDeviceSyncsTheOpenList() throws Exception {
		device(server, "hans@mail.example");
		String b = key();
		AppHost.freshInstall();
		String a = change(device(server, "hans@mail.example"), "Lebkuchen");
		// The server sent one "sync" push to the other device b and none to the device that made
		// the change.
		assertEquals(Arrays.asList("sync"), server.pushes.get(b));
		assertNull(server.pushes.get(a));

		AppHost.freshInstall();
		ShoppingListNewActivity list = device(server, "hans@mail.example");
		// The third install does not show the article until the push queued for b is delivered.
		// The list then syncs while it is open.
		assertFalse(shows(list, "Lebkuchen"));
		AppHost.push(server, b);
		AppHost.waitFor(() -> shows(list, "Lebkuchen"));
	}

	/** Device b logs in, device a adds the article and syncs; then this is device b again, logged in. Returns b's key. */
	String changedOnAnotherDevice(String email, String article) throws Exception {
		device(server, email);
		String b = key();
		AppHost.freshInstall();
		change(device(server, email), article);
		AppHost.freshInstall();
		// The third install gets the account back, but the app is not started, so each test can
		// choose how the app starts.
		account(server, email);
		return b;
	}

	@Test
	public void withTheListClosedAChangeIsNotedAndItsNoticeSyncs() throws Exception {
		String b = changedOnAnotherDevice("ines@mail.example", "Spekulatius");
		AppHost host = new AppHost();
		host.startApp();
		// The imprint screen covers the list, so the push posts a notice and sets the need-to-sync
		// flag instead of syncing. Tapping the notice opens the list, and the list then syncs.
		host.start(new Intent(RuntimeEnvironment.getApplication(), ImpressumActivity.class));
		AppHost.push(server, b);
		Notification notice = notice("Einkaufsliste wurde geändert");
		assertTrue(SyncHelper.getNeedToSync(RuntimeEnvironment.getApplication()));
		ShoppingListNewActivity list = (ShoppingListNewActivity) tap(host, notice);
		AppHost.waitFor(() -> shows(list, "Spekulatius"));
	}

	@Test
	public void withAutomaticSyncOffAPushThatStartsTheAppLeavesTheSyncToTheUser() throws Exception {
		String b = changedOnAnotherDevice("jana@mail.example", "Printen");
		RuntimeEnvironment.getApplication().getSharedPreferences(SettingsHelper.PREFS_FILE, 0).edit().putBoolean("sync", false).commit();
		// "Automatisch synchronisieren" off; the push starts the app's process, whose fields hold their defaults
		SettingsHelper.setting_bSync = true;
		AppHost.push(server, b);
		ShoppingListNewActivity list = (ShoppingListNewActivity) new AppHost().startApp();
		// Waits for the sync started by the app to end and the status to move on from "running".
		// The status must then read that a sync is needed, and the article must not be on the
		// list.
		AppHost.waitFor(() -> !SyncHelper.syncIsRunning && !SyncTest.status(list).equals("Synchronisierung läuft..."));
		assertEquals("Synchronisierung erforderlich", SyncTest.status(list));
		assertFalse(shows(list, "Printen"));
	}
}
