package de.telnedor.besorger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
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
		AppHost.waitFor(() -> "neu@mail.example".equals(prefs(account).getString("user", "")));

		assertEquals(EncryptPassword.SHA512("geheim" + SettingsHelper.SALT), server.accounts.get("neu@mail.example"));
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
		assertEquals("", prefs(account).getString("user", ""));
		assertEquals("", GCMRegistrar.getRegistrationId(account));
		AppHost.runServices();
		AppHost.waitFor(() -> !server.devices.get("anna@mail.example").contains(key));
	}

	@Test
	public void aForgottenPasswordIsMailedFromTheSyncSettings() throws Exception {
		server.accounts.put("bert@mail.example", EncryptPassword.SHA512("x" + SettingsHelper.SALT));
		AbstractBesorgerActivity sync = (AbstractBesorgerActivity) new AppHost().drawer(5);
		AppHost.click(sync.getWindow().getDecorView(), "Konto");
		AppHost.click(sync.getWindow().getDecorView(), "Passwort vergessen");
		type(sync, 2, R.id.account_email, "unbekannt@mail.example");
		AppHost.click(sync.getWindow().getDecorView(), "Neues Passwort anfordern");
		AppHost.waitFor(() -> "Zu dieser E-Mail gibt es kein Konto.".equals(ShadowToast.getTextOfLatestToast()));

		type(sync, 2, R.id.account_email, "bert@mail.example");
		AppHost.click(sync.getWindow().getDecorView(), "Neues Passwort anfordern");
		AppHost.waitFor(() -> server.mails.contains("bert@mail.example"));
		assertFalse(server.mails.contains("unbekannt@mail.example"));
	}
}
