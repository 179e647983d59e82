/*
 * Once started as a thread, run URL-encodes the user, hashes the password plus SettingsHelper.SALT
 * with SHA-512 and sends both with the push id to the unregister_device page through call, which
 * SendRegistrationId also uses for registering.
 */
package de.telnedor.config;

import android.content.Context;

import de.telnedor.besorger.EncryptPassword;
import de.telnedor.persistence.SettingsHelper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the sync server that a push id no longer belongs to the given account.
 */
public class DeleteRegistrationId extends Thread {

	Context context;
	String regId;
	String user;
	String password;

	public DeleteRegistrationId(Context context, String regId, String user, String password) {
		this.context = context;
		this.regId = regId;
		this.user = user;
		this.password = password;
	}

	@Override
	public void run() {
		try {
			call("unregister_device", URLEncoder.encode(user, "UTF8"), EncryptPassword.SHA512(password + SettingsHelper.SALT), regId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Calls the sync server's page with the account and the id; returns its answer. */
	public static String call(String page, String email, String passwort, String regId) {
		// email must arrive URL-encoded; only regId is encoded here.
		StringBuilder answer = new StringBuilder();
		try {
			InputStream in = new URL("http://sync.example/" + page + ".php?email=" + email + "&passwort=" + passwort
					+ "&key=" + URLEncoder.encode(regId, "UTF8")).openStream();
			int c;
			// Each byte read becomes one char of the answer.
			while ((c = in.read()) != -1)
				answer.append((char) c);
			in.close();
		} catch (Exception e) {
			// Any failure, including opening the connection, lands here, so the caller gets the
			// text read so far, possibly an empty string.
			e.printStackTrace();
		}
		return answer.toString();
	}
}
