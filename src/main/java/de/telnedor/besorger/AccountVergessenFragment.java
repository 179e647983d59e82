/*
 * Asks the sync server to send a forgotten password. Only the e-mail goes to the shared ask, with
 * null as the password so the empty-field check lets it pass. Code 0 shows a confirmation toast.
 */
package de.telnedor.besorger;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * The forgotten-password page: the sync server mails the account's owner.
 */
public class AccountVergessenFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.account_vergessen, container, false);
	}

	public void password_remindme() {
		// Captured before the request, since the toast runs later from the UI handler.
		final Context context = getActivity();
		AccountLoginFragment.ask(this, "benutzer_passwort_vergessen", AccountLoginFragment.text(this, R.id.account_email), null,
				new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, R.string.passwort_mail, Toast.LENGTH_LONG).show();
					}
				});
	}
}
