package de.telnedor.besorger;

import android.support.v4.app.Fragment;

public class AccountLoginFragment extends Fragment {

	public void check_data() {
	}

	public void delete_data() {
	}
}
