/*
 * Drives the account screens through AppHost, tapping views by their text, against the Servers
 * instance started in setUp, whose accounts, devices and mails maps the tests read. Work done on
 * other threads is awaited with waitFor, and device registration happens only after runServices
 * runs the services the app started. AppHost.reset in setUp clears static app state so each test
 * starts alike.
 */
package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.telnedor.persistence.SettingsHelper;
import example.Servers;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	Servers server;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		server = Servers.start();
	}

	/**
	 * page indexes screen.fragments, so that fragment must already have its view; field is looked
	 * up only inside it.
	 */
	static void type(AbstractBesorgerActivity screen, int page, int field, String text) {
		((EditText) screen.fragments.get(page).getView().findViewById(field)).setText(text);
	}

	static SharedPreferences prefs(Activity screen) {
		return screen.getSharedPreferences(SettingsHelper.PREFS_FILE, 0);
	}

	@Test
	public void aNewAccountIsCreatedOnTheServerAndLoggedIn() throws Exception {
		AbstractBesorgerActivity account = (AbstractBesorgerActivity) new AppHost().drawer(4);
		AppHost.click(account.getWindow().getDecorView(), "Neues Konto");
		type(account, 1, R.id.account_email, "neu@mail.example");
		type(account, 1, R.id.account_password, "geheim");
		AppHost.click(account.getWindow().getDecorView(), "Konto anlegen");
		// The account is created off the main thread; the stored user name appearing in the prefs
		// marks that it finished.
		AppHost.waitFor(() -> "neu@mail.example".equals(prefs(account).getString("user", "")));

		// The server keeps the SHA-512 of password plus SALT, not the password.
		assertEquals(EncryptPassword.SHA512("geheim" + SettingsHelper.SALT), server.accounts.get("neu@mail.example"));
		// Registration runs in a service the app started, so the services run before the key is
		// read and awaited in the server's devices.
		AppHost.runServices();
		String key = GCMRegistrar.getRegistrationId(account);
		AppHost.waitFor(() -> server.devices.containsKey("neu@mail.example") && server.devices.get("neu@mail.example").contains(key));
	}

	@Test
	public void loginChecksThePasswordWithTheServerAndLogoutDropsTheDevice() throws Exception {
		server.accounts.put("anna@mail.example", EncryptPassword.SHA512("richtig" + SettingsHelper.SALT));
		AbstractBesorgerActivity account = (AbstractBesorgerActivity) new AppHost().drawer(4);
		type(account, 0, R.id.account_email, "anna@mail.example");
		AppHost.click(account.getWindow().getDecorView(), "Einloggen");
		// The empty-field check answers synchronously, so this toast is asserted without waiting.
		assertEquals("Bitte füllen Sie alle Felder aus.", ShadowToast.getTextOfLatestToast());

		type(account, 0, R.id.account_password, "falsch");
		AppHost.click(account.getWindow().getDecorView(), "Einloggen");
		AppHost.waitFor(() -> "E-Mail oder Passwort ist falsch.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", prefs(account).getString("user", ""));

		type(account, 0, R.id.account_password, "richtig");
		AppHost.click(account.getWindow().getDecorView(), "Einloggen");
		AppHost.waitFor(() -> "Sie sind angemeldet.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("anna@mail.example", prefs(account).getString("user", ""));
		assertEquals("richtig", SettingsHelper.setting_sPassword);
		AppHost.runServices();
		String key = GCMRegistrar.getRegistrationId(account);
		AppHost.waitFor(() -> server.devices.containsKey("anna@mail.example") && server.devices.get("anna@mail.example").contains(key));

		AppHost.click(account.getWindow().getDecorView(), "Abmelden");
		// Logout clears the stored user at once, while the device's removal on the server happens
		// on another thread and is awaited.
		assertEquals("", prefs(account).getString("user", ""));
		AppHost.waitFor(() -> !server.devices.get("anna@mail.example").contains(key));
	}

	/** The title of the page shown, and the tab bar if it shows. */
	static String shown(AbstractBesorgerActivity screen) {
		// e.g. "Konto | Tabs" when the tab bar is visible, "Konto" when not.
		return screen.getSupportActionBar().getTitle() + (screen.findViewById(R.id.tabbar).getVisibility() == View.VISIBLE ? " | Tabs" : "");
	}

	static void tap(AbstractBesorgerActivity screen, String text) {
		AppHost.click(screen.getWindow().getDecorView(), text);
		// A second of drawn frames lets the pager's smooth scroll to the tapped page complete
		// before asserting.
		AppHost.frames(screen, 1000);
	}

	static void swipeBack(AbstractBesorgerActivity screen) {
		// A drag from x 20 to 300 at height 200 moves right, towards the previous page.
		AppHost.drag(screen.findViewById(R.id.viewpager), 20, 200, 300, 200);
		AppHost.frames(screen, 1000);
	}

	@Test
	public void theAccountPageAskedForShowsWithItsTitleAndNoTabBar() throws Exception {
		server.accounts.put("bert@mail.example", EncryptPassword.SHA512("x" + SettingsHelper.SALT));
		AppHost host = new AppHost();
		AbstractBesorgerActivity sync = (AbstractBesorgerActivity) host.drawer(host.startApp(), 5);
		tap(sync, "Konto");
		tap(sync, "Neues Konto");
		assertEquals("Neues Konto", shown(sync));
		swipeBack(sync);
		// From this screen the account page's title carries two leading spaces, while the one
		// opened from the drawer at the end has none.
		assertEquals("  Konto", shown(sync));
		tap(sync, "Passwort vergessen");
		assertEquals("Passwort vergessen", shown(sync));
		// The forgot-password fragment must be the current pager item, index 2, which the type
		// calls below write into.
		assertTrue(sync.fragments.get(((ViewPager) sync.findViewById(R.id.viewpager)).getCurrentItem()) instanceof AccountVergessenFragment);
		type(sync, 2, R.id.account_email, "unbekannt@mail.example");
		AppHost.click(sync.getWindow().getDecorView(), "Neues Passwort anfordern");
		AppHost.waitFor(() -> "Zu dieser E-Mail gibt es kein Konto.".equals(ShadowToast.getTextOfLatestToast()));

		type(sync, 2, R.id.account_email, "bert@mail.example");
		AppHost.click(sync.getWindow().getDecorView(), "Neues Passwort anfordern");
		AppHost.waitFor(() -> server.mails.contains("bert@mail.example"));
		assertFalse(server.mails.contains("unbekannt@mail.example"));

		AbstractBesorgerActivity account = (AbstractBesorgerActivity) host.drawer(sync, 4);
		tap(account, "Neues Konto");
		assertEquals("Neues Konto", shown(account));
		swipeBack(account);
		assertEquals("Konto", shown(account));
	}
}
