/*
 * Mirrors SettingsHelper's static flags in the check boxes. onResume copies the stored values into
 * the boxes and the currency label. Each click method writes one box's state back and saves
 * everything with setSettings. The click methods cast the view they get to CheckBox, so each must
 * be given its matching box.
 */
package de.telnedor.besorger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import de.telnedor.models.Currency;
import de.telnedor.persistence.SettingsHelper;

/**
 * The settings page: each check box is wired to a handler of SettingsNewActivity, which hands the
 * clicked box on to the click method here; each change is stored at once.
 */
public class SettingsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings, container, false);
	}

	@Override
	public void onResume() {
		// Refreshed on every resume, so changes made while the page was away show up.
		super.onResume();
		((CheckBox) getView().findViewById(R.id.settings_pfandbon)).setChecked(SettingsHelper.setting_pfand);
		((CheckBox) getView().findViewById(R.id.settings_standby)).setChecked(SettingsHelper.setting_nostandby);
		((CheckBox) getView().findViewById(R.id.settings_vorschlaege)).setChecked(SettingsHelper.setting_vorschlaege);
		setWaehrung();
	}

	public void clickPfandbon(View view) {
		SettingsHelper.setting_pfand = ((CheckBox) view).isChecked();
		SettingsHelper.setSettings(getActivity());
	}

	public void clickStandby(View view) {
		SettingsHelper.setting_nostandby = ((CheckBox) view).isChecked();
		SettingsHelper.setSettings(getActivity());
	}

	public void clickVorschlaege(View view) {
		SettingsHelper.setting_vorschlaege = ((CheckBox) view).isChecked();
		SettingsHelper.setSettings(getActivity());
	}

	/**
	 * The label is the name at index setting_currency with its first two characters cut off.
	 */
	public void setWaehrung() {
		((TextView) getView().findViewById(R.id.settings_text_waehrung)).setText(Currency.names[SettingsHelper.setting_currency].substring(2));
	}
}
