/*
 * Runs the launch splash screen. onCreate shows the app version and detects a changed system
 * language. It also handles push registration when an account is set and starts a background
 * thread that fetches a remote on/off flag. Each onResume then does one of four things: finish
 * (when another screen asked the app to exit), show the one-time language hint, show the rating
 * prompt, or start a delayed hand-off to BeendenActivity. The dialog button handlers, except the
 * store button, start that timer once the user leaves the dialog.
 */
package de.telnedor.besorger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import de.telnedor.config.SendRegistrationId;
import de.telnedor.models.Category;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

public class StartActivity extends Activity implements Runnable {

	private static final String PREFS_FILE = "de.telnedor.besorger"; //preferences for asking to write a review
	private Handler handler;
	/**
	 * Delay in milliseconds before timerAlert leaves the splash; static, so it applies to every
	 * instance.
	 */
	public static int timerduration = 1500;
	private Runnable myrunabble;
	private boolean bDoExit = false;
	boolean bewertungGschrieben = false; // has already written a review?
	int bewertungscounter = 0;
	/**
	 * Exit flag shared across activities: a screen that wants to quit sets it and finishes, each
	 * activity that checks it in onResume finishes in turn, and this one clears it after
	 * finishing.
	 */
	public static boolean shouldFinish = false;
	static int firstStartCnt = 0;
	/**
	 * Static so a hint requested in onCreate is still pending in onResume;
	 * getLanguageChangedScreen clears it once shown.
	 */
	static boolean showLanguageHintScreen = false;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_anzeigen);

		// set app version prefix
		try {
			String app_ver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			TextView txtv = (TextView) findViewById(R.id.versionTextView);
			txtv.setText("Besorger " + app_ver);
		} 

		catch (Exception e) {
			e.printStackTrace();
		}

		
		bDoExit = true;
		boolean firstrun = SettingsHelper.getBoolean(this, "firstrun");
		SettingsHelper.getSettings(this);
		String lang = getResources().getString(R.string.lang);
		// On first run, a non-German resource language with no stored code yet requests the hint,
		// even though the code is filled in just below.
		if (firstrun) {
			//Deutsch als Sprache gewaehlt?
			if (!lang.equals("de") && !SettingsHelper.langSelected && SettingsHelper.lastSystemLang == 0)
				showLanguageHintScreen = true;
		}
		// 0 = unset, 1 = de, 2 = en, 3 = engb
		if (SettingsHelper.lastSystemLang == 0)
		{
			// Maps the resource language to the stored code, e.g. "engb" gives 3; any value other
			// than "en" or "engb" gives 1.
			if (lang.equals("en"))
				SettingsHelper.lastSystemLang = 2; 
			else if (lang.equals("engb"))
				SettingsHelper.lastSystemLang = 3;
			else 
				SettingsHelper.lastSystemLang = 1;
			SettingsHelper.setSettings(this);
		}
		//Check if language was changed 
		if (!SettingsHelper.langSelected && 
				!(SettingsHelper.lastSystemLang == 1 && lang.equals("de")) &&
				!(SettingsHelper.lastSystemLang == 2 && lang.equals("en")) &&
				!(SettingsHelper.lastSystemLang == 3 && lang.equals("engb"))) 
			{
			// Example: stored code 1 and resources now in "en" match none of the three pairs, so
			// the hint is requested and the code becomes 2. Any other resource language value maps
			// to 1 and requests the hint on every start; langWarningSeen keeps it from showing
			// more than once.
			showLanguageHintScreen = true;
			if (lang.equals("en"))
				SettingsHelper.lastSystemLang = 2;
			else if (lang.equals("engb"))
				SettingsHelper.lastSystemLang = 3;
			else
				SettingsHelper.lastSystemLang = 1;
			SettingsHelper.setSettings(this);
			
		}

		
		
		try {
			// Push registration is only attempted once an account username is set; any failure in
			// this block is swallowed so startup continues.
			if (SettingsHelper.setting_sUsername.length() > 0) {

    			final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    			GCMRegistrar.checkDevice(this);
    			GCMRegistrar.checkManifest(this);
    
    			String regId = GCMRegistrar.getRegistrationId(this);
    			// An empty ID means the device is not registered yet, so registration is
    			// requested; otherwise the stored ID is handed to SendRegistrationId, which is
    			// started on every launch.
    			if (regId.equals("")) {
    				GCMRegistrar.register(this, SENDER_ID);
    
    			} else {
    				Log.d("GCM", "Already registered start");
    				
    				SendRegistrationId sender = new SendRegistrationId(getApplicationContext(),
    						regId);
    				sender.start();
    
    			}
			}
		} catch (Exception e) {

		}

		DatabaseHelper dh = DatabaseHelper
				.createDatabaseHelper(getApplicationContext());

		try {
			dh.getDao(Category.class).queryForAll();
		} catch (Exception e) {
			e.printStackTrace();

		}

		DatabaseHelper.updateDBStatistics();

		
		
		Thread t = new Thread(this);
		t.start();
	}

	protected void onResume() {
		super.onResume();
		
		System.out.println("muhh"+firstStartCnt);
		firstStartCnt++;
		//if first start after app start -> finish app -> close start activity without timerAlert()
		if (shouldFinish) {
			finish();
			shouldFinish = false;
		} else if ((!getLanguageChangedScreen()) && !(getCounterIncreaseAndAsk())) {
			timerAlert();
		}
	}

	private boolean getLanguageChangedScreen() {
		//Show screen just one time
		boolean bDidShow = false;
		
		// Shown at most once: the pending flag is cleared and langWarningSeen is set and saved
		// before the dialog appears, so later starts skip it even if the app closes while it is
		// open.
		if (showLanguageHintScreen && !SettingsHelper.dontShowLanguageHintScreen && !SettingsHelper.langWarningSeen) {
			showLanguageHintScreen = false;
			//dontShowLanguageHintScreen used at the moment = never show again -> button is deactivated -> if needed we can use it
			SettingsHelper.langWarningSeen = true;
			SettingsHelper.setSettings(this);

			final Dialog d = new Dialog(this);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View imageLayout = inflater.inflate(
					R.layout.show_help_overlay, null);
			 TextView  captionTextview = (TextView)imageLayout.findViewById(R.id.infobox_caption);
			 captionTextview.setText(R.string.hinweis);
			 
			 TextView  messageTextview = (TextView)imageLayout.findViewById(R.id.infobox_text);
			 messageTextview.setText(Html.fromHtml(this.getString(R.string.spracheaendernwarnung2)));
			
			d.setContentView(imageLayout);
			
			View b = imageLayout.findViewById(R.id.button_ok);
			b.setTag(d);
			//ToDO: implement never show again functionality!
			View b_never = imageLayout.findViewById(R.id.button_showNever);
			b_never.setVisibility(View.GONE);
			View b_Nothing = imageLayout.findViewById(R.id.button_showNothing);
			b_Nothing.setVisibility(View.GONE);
			d.show();
			bDidShow = true;
		}
		return bDidShow;
	}
	
	
	public final void timerAlert() {
		// Each call builds a fresh runnable and Handler on the UI thread; after timerduration it
		// flags BeendenActivity as an app start, opens it as single top, clears further posts of
		// itself and finishes the splash.
		myrunabble = new Runnable() {

			public void run() {
				BeendenActivity.appStarten = true;
				Intent in1 = new Intent(StartActivity.this,
						BeendenActivity.class);
				in1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(in1);
				if (handler != null) {
					handler.removeCallbacks(myrunabble);
				}
				finish();

			}
		};
		handler = new Handler();
		handler.postDelayed(myrunabble, timerduration);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the splash stops its timer; onResume starts it again.
		if (handler != null)
			handler.removeCallbacks(myrunabble);
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SettingsHelper.setSettings(this);
	}

	private boolean getCounterIncreaseAndAsk()
	{
		readPref();
		Date date = new Date();
		Log.d("bsg", "TAG" + date.getDay() + " aasked" + bewertungGschrieben + "  count" + bewertungscounter);
		
		//gegebenfalls Bewertungsdialog aufrufen
		if (bewertungscounter > 3 && bewertungscounter < 20 && ! bewertungGschrieben) {
			// Counter values 4 to 19 without the asked flag show the prompt and leave the counter
			// unchanged, so it repeats until a button is pressed. Example: stored 3 gives no
			// prompt and stores 4; the next start shows it.
			askBewertung();
			return true;
		} else {
			writePrefCounter();
			return false;
		}	
	}
	
	
	private void askBewertung() {

		final Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View imageLayout = inflater.inflate(
				R.layout.bewertungschreiben, null);
		
		// Each button carries the Dialog in its tag, so the handlers can dismiss it from the
		// clicked view.
		View b = imageLayout.findViewById(R.id.button_layout1);
		b.setTag(d);
		View b1 = imageLayout.findViewById(R.id.button_layout2);
		b1.setTag(d);
		View b2 = imageLayout.findViewById(R.id.button_layout3);
		b2.setTag(d);

		d.setContentView(imageLayout);
		d.show();

	}
	
	private void writePrefAsked() {
		SharedPreferences pref = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("basked", true);
		editor.commit();
	}

	private void writePrefCounter() {

		SharedPreferences pref = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Pre-increment keeps the field and the stored value equal.
		editor.putInt("bcounter", ++bewertungscounter);
		editor.commit();
	}

	private void readPref() {
		SharedPreferences pref = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		bewertungGschrieben = pref.getBoolean("basked", false);
		bewertungscounter = pref.getInt("bcounter", 0);
	}
	
	
	/**
	 * Opens the store listing and sets the asked flag so the prompt never returns; unlike the
	 * other handlers it does not start the timer.
	 */
	public void bewerten(View view) {
		Dialog d = (Dialog) view.getTag();
		d.dismiss();
		Intent goToMarket = new Intent(Intent.ACTION_VIEW)
				.setData(Uri
						.parse("market://details?id=de.telnedor.besorger"));
		startActivity(goToMarket);
		bewertungGschrieben = true;
		writePrefAsked();
	}

	public void asklater(View view) {
		Dialog d = (Dialog) view.getTag();
		d.dismiss();
		bewertungGschrieben = false;
		// Resetting to 2 and incrementing stores 3, so the next start stores 4 and the one after
		// that shows the prompt again.
		bewertungscounter = 2;
		writePrefCounter();
		timerAlert();
	}

	public void neverask(View view) {
		Dialog d = (Dialog) view.getTag();
		d.dismiss();
		bewertungGschrieben = true;
		writePrefAsked();
		timerAlert();
	}
	
    public void closeHelp(View view) {
    	Dialog d = (Dialog)view.getTag();
    	d.dismiss();
    	timerAlert();
	}


	@Override
	public void run() {


		String urlstr = "http://config.example/useTappX.txt";
		try {
			URL url = new URL(urlstr);
			InputStream is = url.openStream();
			int result;
			try {
				result = is.read();
			} finally {
				is.close();
			}

			// '0' disables TappX, '1' enables it
			runOnUiThread(new Runnable() {
				public void run() {
					// Runs on the UI thread; any other byte, including -1 from an empty response,
					// leaves the stored flag as it was.
					if (result == 48)
						SettingsHelper.setShowTappX(StartActivity.this, false); 

					if (result == 49)
						SettingsHelper.setShowTappX(StartActivity.this, true);
				}
			});

		} catch (IOException e) {

			e.printStackTrace();
		}
	}
	
}
