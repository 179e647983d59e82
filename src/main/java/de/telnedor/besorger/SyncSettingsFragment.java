/*
 * Fragment form of the synchronization settings, with an extra Wi-Fi-only option. onResume loads
 * the static SettingsHelper values into the checkboxes; when sync is off it disables the dependent
 * boxes and greys their labels. onPause writes the boxes back and saves through the host activity.
 */
package de.telnedor.besorger;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import de.telnedor.persistence.SettingsHelper;

public class SyncSettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // attachToRoot is false: the container only supplies layout parameters, and the fragment
        // manager attaches the view itself.
        View view = inflater.inflate(R.layout.syncsettings, container,false);
     
        return view;
    }

  public void onResume() {
            super.onResume();

        // activate synchronization checkbox
        CheckBox view = (CheckBox) getView().findViewById(R.id.settings_activate_sync);


            view.setChecked(SettingsHelper.setting_enableSync);

        // Captured once after loading, so the label colours follow the stored sync flag, not later
        // clicks.
        final boolean isEn = view.isChecked();
        // enable autosync checkbox when activate sync is set
        CheckBox checkbox = (CheckBox) getView().findViewById(R.id.settings_autosync);
        checkbox.setEnabled(view.isChecked());
            checkbox.setChecked(SettingsHelper.setting_bSync);
        // enable show notification checkbox when activate sync is set
        CheckBox checkbox1 = (CheckBox) getView().findViewById(R.id.settings_show_notification);
        checkbox1.setEnabled(view.isChecked());
            checkbox1.setChecked(SettingsHelper.setting_showNotify);
        // enable sync onlywlan checkbox when activate sync is set
        CheckBox checkbox2 = (CheckBox) getView().findViewById(R.id.settings_sync_onlywlan);
        checkbox2.setEnabled(view.isChecked());
            checkbox2.setChecked(SettingsHelper.setting_sync_onlywlan);

        TextView txtv2 = (TextView) getView().findViewById(R.id.settings_text_autosync);
        TextView txtv3 = (TextView) getView().findViewById(R.id.settings_text_show_notification);
        TextView txtv4 = (TextView) getView().findViewById(R.id.settings_text_sync_onlywlan);

        if (isEn) {
            txtv2.setTextColor(Color.BLACK);
            txtv3.setTextColor(Color.BLACK);
            txtv4.setTextColor(Color.BLACK);
        } else {
            // With sync off the Wi-Fi-only box is only shown unchecked; the stored value is not
            // changed here.
            checkbox2.setChecked(false);
            txtv2.setTextColor(0xFF808080);
            txtv3.setTextColor(0xFF808080);
            txtv4.setTextColor(0xFF808080);
        }

    }

	

	@Override
	public void onPause() {
		super.onPause();
		
		// getView() is still set in onPause, which runs before the fragment's view is destroyed.
		CheckBox checkBox = (CheckBox)getView().findViewById(R.id.settings_activate_sync);
		
		//save values only if the checkbox is checked
		if (checkBox.isChecked()) {
			//synchronization active
			SettingsHelper.setting_enableSync =checkBox.isChecked() ;			
			//autoSync active
			CheckBox checkBox1 = (CheckBox)getView().findViewById(R.id.settings_autosync);
			SettingsHelper.setting_bSync = checkBox1.isChecked();	
			//show notifications
			CheckBox checkBox2 = (CheckBox)getView().findViewById(R.id.settings_show_notification);
			SettingsHelper.setting_showNotify = checkBox2.isChecked();
			//sync onlywlan
			CheckBox checkBox3 = (CheckBox)getView().findViewById(R.id.settings_sync_onlywlan);
			SettingsHelper.setting_sync_onlywlan = checkBox3.isChecked();
		} else {
			// Unlike the other three, the Wi-Fi-only flag keeps its stored value when sync is off,
			// though it shows unchecked on the next onResume.
			SettingsHelper.setting_enableSync = false;
			SettingsHelper.setting_bSync = false;
			SettingsHelper.setting_showNotify = false;
		}
		
		
		// setSettings takes a Context, so the host activity is passed.
		SettingsHelper.setSettings(getActivity());

	
	}

	
	
}
