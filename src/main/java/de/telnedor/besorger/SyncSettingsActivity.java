/*
 * Lets the user switch synchronization, auto-sync and sync notifications on or off. onResume
 * copies the static SettingsHelper values into the checkboxes. sync_active keeps the two dependent
 * boxes enabled only while the main one is checked and refuses to check it without a configured
 * account. onPause writes the boxes back and saves. The menu's exit entry sets
 * StartActivity.shouldFinish so the activities behind this one finish in turn.
 */
package de.telnedor.besorger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import de.telnedor.persistence.ButtonLoader;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

public class SyncSettingsActivity extends Activity {
	/**
	 * Item IDs for the options menu, matched in onOptionsItemSelected.
	 */
	public static final int MENU1 = Menu.FIRST;
	public static final int MENU2 = Menu.FIRST + 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syncsettings);

		// set header
		TextView title = (TextView) findViewById(R.id.header_text);
		title.setText("Synchronisierung");

		// init bottom tabbar
		initTabbar();
		// show the back button
		Button backbutton = (Button) findViewById(R.id.header_button_back);
		backbutton.setVisibility(Button.VISIBLE);
		// Back starts MenuActivity with a new intent rather than finishing this screen.
		backbutton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// back to MenuActivity
				Intent intent = new Intent(getApplicationContext(),
						MenuActivity.class);
				startActivity(intent);
			}
		});
	}

	public void onResume() {
		super.onResume();

		// While the app is exiting this screen closes without refreshing; otherwise the boxes are
		// reloaded each time it returns to the front, e.g. after editing the account.
		if (StartActivity.shouldFinish)
			finish();
		else
			updateAllGUIElements();

	}

	private void updateAllGUIElements() {
		if (SettingsHelper.setting_sUsername.equals("")) {
			((TextView) findViewById(R.id.settings_text_account))
					.setText("Kundenkonto noch nicht konfiguriert");
		} else {
			// load account username
			((TextView) findViewById(R.id.settings_text_account))
					.setText("Kundenkonto: "
							+ SettingsHelper.setting_sUsername);
		}
		// activate synchronization checkbox
		CheckBox view = (CheckBox) findViewById(R.id.settings_activate_sync);
		view.setChecked(SettingsHelper.setting_enableSync);
		// enable autosync checkbox when activate sync is set
		CheckBox checkbox = (CheckBox) findViewById(R.id.settings_autosync);
		// Dependent boxes keep their stored checked state but are disabled while sync is off.
		checkbox.setEnabled(view.isChecked());
		checkbox.setChecked(SettingsHelper.setting_bSync);
		// enable show notification checkbox when activate sync is set
		CheckBox checkbox1 = (CheckBox) findViewById(R.id.settings_show_notification);
		checkbox1.setEnabled(view.isChecked());
		checkbox1.setChecked(SettingsHelper.setting_showNotify);
	}

	public void config_account(View view) {
		Intent i = new Intent(this, AccountActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	public void sync_active(View view) {
		// Without an account the click is undone: the box is unchecked again and a toast explains
		// why.
		if (SettingsHelper.setting_sUsername.length() == 0) {
			Toast.makeText(
					this,
					"Sie m\u00fcssen zuerst ihr Konto konfigurieren, um die Synchronisierung nutzen zu k\u00f6nnen.",
					Toast.LENGTH_SHORT).show();
			((CheckBox) view).setChecked(false);
		} else {
			// enable or disable autoSync checkbox
			CheckBox checkbox = (CheckBox) findViewById(R.id.settings_autosync);
			checkbox.setEnabled(((CompoundButton) view).isChecked());
			// enable or disable show notification checkbox
			CheckBox checkbox1 = (CheckBox) findViewById(R.id.settings_show_notification);
			checkbox1.setEnabled(((CompoundButton) view).isChecked());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// With the main box off, all three flags are cleared whatever the dependent boxes show;
		// otherwise each flag takes its own box's state. Saving here stores the values whenever
		// the screen leaves the foreground.
		CheckBox checkBox = (CheckBox) findViewById(R.id.settings_activate_sync);

		// save values only if the checkbox is checked
		if (checkBox.isChecked()) {
			// synchronization active
			SettingsHelper.setting_enableSync = checkBox.isChecked();
			// autoSync active
			CheckBox checkBox1 = (CheckBox) findViewById(R.id.settings_autosync);
			SettingsHelper.setting_bSync = checkBox1.isChecked();
			// show notifications
			CheckBox checkBox2 = (CheckBox) findViewById(R.id.settings_show_notification);
			SettingsHelper.setting_showNotify = checkBox2.isChecked();
		} else {
			SettingsHelper.setting_enableSync = false;
			SettingsHelper.setting_bSync = false;
			SettingsHelper.setting_showNotify = false;
		}

		SettingsHelper.setSettings(this);
	}

	private void initTabbar() {

		ButtonLoader bloader = new ButtonLoader();
		bloader.setButton1(this, (Button) findViewById(R.id.tabbar_element_1),
				false, true);
		bloader.setButton2(this, (Button) findViewById(R.id.tabbar_element_2),
				false, true);
		Button buttonShoppinglist = (Button) findViewById(R.id.tabbar_element_1);
		Button buttonCart = (Button) findViewById(R.id.tabbar_element_2);
		// Counts are read once in onCreate, so they show the static DatabaseHelper totals from
		// when the screen was created.
		buttonCart.setText("Korb (" + DatabaseHelper.numberCart + ")");
		buttonShoppinglist.setText("Liste (" + DatabaseHelper.numberShoppingList
				+ ")");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU1, 0, "Impressum");
		menu.add(0, MENU2, 0, "Beenden");
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU1:
			Intent in = new Intent(this, ImpressumActivity.class);
			in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(in);
			break;
		case MENU2:
			// Setting the flag before finishing makes each underlying activity that checks it in
			// onResume finish as it comes to the front.
			StartActivity.shouldFinish = true;
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
