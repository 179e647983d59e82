package de.telnedor.besorger;

import android.support.v4.app.Fragment;

public class AccountVergessenFragment extends Fragment {

	public void password_remindme() {
	}
}
