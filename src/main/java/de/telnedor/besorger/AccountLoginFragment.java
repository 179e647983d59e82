/*
 * Logs into the sync account. check_data reads the trimmed fields and hands them to ask, which
 * hashes the salted password with SHA-512 and calls the server on a background thread. Back on the
 * UI thread through a Handler, ask either runs the given follow-up or shows an error toast picked
 * from the server's fehlercode. The follow-up here is login, which stores the credentials in
 * SettingsHelper and registers the device for push. text, ask and login are static so the other
 * account pages reuse them, and delete_data asks the server to drop the push id and then clears
 * the stored account.
 */
package de.telnedor.besorger;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import de.telnedor.config.DeleteRegistrationId;
import de.telnedor.config.SendRegistrationId;
import de.telnedor.persistence.SettingsHelper;

import java.net.URLEncoder;

/**
 * The login page: checks e-mail and password with the sync server and keeps them, or clears the
 * account. Its buttons call the host activity, which forwards here.
 */
public class AccountLoginFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_login, container, false);
		((EditText) view.findViewById(R.id.account_email)).setText(SettingsHelper.setting_sUsername);
		return view;
	}

	public void check_data() {
		final String email = text(this, R.id.account_email), password = text(this, R.id.account_password);
		// Captured now, because the callback runs only after the server answers.
		final Context context = getActivity();
		ask(this, "benutzer_login", email, password, new Runnable() {
			@Override
			public void run() {
				login(context, email, password);
			}
		});
	}

	public void delete_data() {
		// the server drops the device's push id from the account while it is still known
		new DeleteRegistrationId(getActivity(), GCMRegistrar.getRegistrationId(getActivity()), SettingsHelper.setting_sUsername,
				SettingsHelper.setting_sPassword).start();
		// The request thread was built with the old credentials above, so clearing them here does
		// not change what it sends.
		SettingsHelper.setting_sUsername = "";
		SettingsHelper.setting_sPassword = "";
		SettingsHelper.setting_enableSync = false;
		SettingsHelper.setSettings(getActivity());
		((EditText) getView().findViewById(R.id.account_email)).setText("");
		((EditText) getView().findViewById(R.id.account_password)).setText("");
		Toast.makeText(getActivity(), R.string.abgemeldet, Toast.LENGTH_LONG).show();
	}

	static String text(Fragment page, int id) {
		// Whitespace is trimmed, so a field holding only spaces counts as empty in ask.
		return ((EditText) page.getView().findViewById(id)).getText().toString().trim();
	}

	/**
	 * Asks the sync server's account page; an empty field (the forgotten-password page has no
	 * password, null) gets its message instead. On the UI thread then runs whenOk, or tells why the
	 * server refused.
	 */
	static void ask(Fragment page, final String name, final String email, final String password, final Runnable whenOk) {
		final Context context = page.getActivity();
		// email must not be null, since length() is called on it. The password test uses equals,
		// so a null password passes, which the forgotten-password page relies on.
		if (email.length() == 0 || "".equals(password)) {
			Toast.makeText(context, R.string.felder_ausfuellen, Toast.LENGTH_LONG).show();
			return;
		}
		// Created on the calling thread, normally the UI thread, so whatever is posted to it runs
		// there.
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				// Stays empty when the call fails, so the pattern below finds no code.
				String answer = "";
				try {
					answer = DeleteRegistrationId.call(name, URLEncoder.encode(email, "UTF8"),
							EncryptPassword.SHA512(password + SettingsHelper.SALT), "");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// When the pattern matches, only the digits remain; for example,
				// "<a><fehlercode>2</fehlercode></a>" gives "2". The greedy leading .* makes the
				// last fehlercode win, and (?s) lets the match span line breaks. Without a match,
				// the whole answer is returned unchanged.
				final String code = answer.replaceAll("(?s).*<fehlercode>(\\d+)</fehlercode>.*", "$1");
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Code 0 runs whenOk. Codes 2, 10 and 11 get their own messages, and any
						// other code, or an answer without one, gets the server error.
						if (code.equals("0"))
							whenOk.run();
						else
							Toast.makeText(context, code.equals("2") ? R.string.passwort_falsch : code.equals("10") ? R.string.konto_unbekannt
									: code.equals("11") ? R.string.konto_vorhanden : R.string.server_fehler, Toast.LENGTH_LONG).show();
					}
				});
			}
		}.start();
	}

	/** Keeps the account and registers the device for push messages, as the start does. */
	static void login(Context context, String email, String password) {
		SettingsHelper.setting_sUsername = email;
		SettingsHelper.setting_sPassword = password;
		SettingsHelper.setSettings(context);
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			String regId = GCMRegistrar.getRegistrationId(context);
			// An empty id means the device is not registered yet, so registration is started.
			// Otherwise the known id is sent again on a SendRegistrationId thread.
			if (regId.equals(""))
				GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
			else
				new SendRegistrationId(context.getApplicationContext(), regId).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(context, R.string.angemeldet, Toast.LENGTH_LONG).show();
	}
}
