package de.telnedor.besorger;

import android.support.v4.app.Fragment;
import android.view.View;

public class SettingsFragment extends Fragment {

	public void clickPfandbon(View view) {
	}

	public void clickStandby(View view) {
	}

	public void clickVorschlaege(View view) {
	}

	public void setWaehrung() {
	}
}
