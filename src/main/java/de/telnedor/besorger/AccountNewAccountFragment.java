package de.telnedor.besorger;

import android.support.v4.app.Fragment;

public class AccountNewAccountFragment extends Fragment {

	public void create_new_account() {
	}
}
