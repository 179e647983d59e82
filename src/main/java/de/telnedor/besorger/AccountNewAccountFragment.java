/*
 * Creates a sync account. The trimmed e-mail and password go to the shared ask with the server
 * action benutzer_anlegen. On code 0 the shared login stores them and registers for push, just as
 * a successful login would.
 */
package de.telnedor.besorger;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The new-account page: creates the account on the sync server and logs in with it.
 */
public class AccountNewAccountFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.account_new, container, false);
	}

	public void create_new_account() {
		final String email = AccountLoginFragment.text(this, R.id.account_email);
		final String password = AccountLoginFragment.text(this, R.id.account_password);
		final Context context = getActivity();
		AccountLoginFragment.ask(this, "benutzer_anlegen", email, password, new Runnable() {
			@Override
			public void run() {
				AccountLoginFragment.login(context, email, password);
			}
		});
	}
}
