/*
 * Settings screen that shows one SettingsFragment in the inherited ViewPager and handles the
 * layout's click callbacks, either passing them to that fragment or opening dialogs for currency
 * and language. It binds the Play in-app billing service in onCreate; the connection callback
 * stores the interface in mService, which startInAppPurchase uses to check owned items or start a
 * purchase whose result comes back in onActivityResult. Choices are stored through
 * SettingsHelper's static fields and setSettings. A language change sets the static
 * showHintMessage flag and starts a fresh instance, whose onCreate shows the restart hint once.
 */
package de.telnedor.besorger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import de.telnedor.config.AnalyticsHelper;
import de.telnedor.models.Currency;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsNewActivity extends AbstractBesorgerActivity {

	/**
	 * Passed as the page name to AnalyticsHelper on every resume.
	 */
	String TAG = "Einstellungen";
	/**
	 * Static so it carries over from the instance that changed the language to the new instance;
	 * onCreate clears it before showing the dialog, so the hint appears only once.
	 */
	static boolean showHintMessage = false;
	private Handler mHandler;
	
	//-------------------------------------------------------------------------------------------------------------------
	// Settings bezogene Methoden
	//-------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The tab bar is hidden because this screen has a single page.
		findViewById(R.id.tabbar).setVisibility(View.GONE);
		
		SettingsHelper.getWithOutAds(this);

		// Billing is bound only from API 8 on; startInAppPurchase shows a toast instead on older
		// devices, where mService stays null.
		if (Build.VERSION.SDK_INT >= 8) {
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			// Binding is asynchronous: mService is null until onServiceConnected runs, so purchase
			// code that runs earlier fails.
			bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
		getSupportActionBar().setTitle(R.string.einstellungen);

		if (showHintMessage) {
			showHintMessage = false;
			final Dialog d = new Dialog(this);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View c = inflater.inflate(R.layout.show_help_overlay, null);

			((TextView) c.findViewById(R.id.infobox_caption)).setText(R.string.hinweis);
			TextView messageTextview = (TextView) c.findViewById(R.id.infobox_text);
			messageTextview.setText(Html.fromHtml(getString(R.string.spracheaendernwarnung)));
			d.setContentView(c);
			c.findViewById(R.id.button_ok).setTag(d);
			c.findViewById(R.id.button_showNever).setVisibility(View.GONE);
			c.findViewById(R.id.button_showNothing).setVisibility(View.GONE);
			d.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsHelper.trackPage(TAG, this);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setActionbarTitleSize();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    if (mService != null)
		    unbindService(mServiceConn);
	}
	
	@Override
	public void initialisePaging() {
		// The fragment list is built only once; later calls keep the existing fragments and
		// adapter.
		if (fragments == null || fragments.size() <= 0) {

			this.fragments = new Vector<Fragment>();
			
			// Every forwarding handler below casts fragments.get(0), so SettingsFragment must stay
			// at index 0.
			this.fragments.add(Fragment.instantiate(this, SettingsFragment.class.getName()));

			// Create an adapter that when requested, will return a fragment
			// representing an object in the collection.
			// ViewPager and its adapters use support library
			// fragments, so we must use
			// getSupportFragmentManger.
			mPagerAdapter = new PagerAdapter(getSupportFragmentManager());

			// Find the ViewPager and set it's PagerAdapter so that it can
			// display
			// items
			ViewPager mViewPager = (ViewPager) super.findViewById(R.id.viewpager);

			mViewPager.setAdapter(null); // First set to null, second set to
											// adapter
			mViewPager.setAdapter(mPagerAdapter);
			mViewPager.setOnPageChangeListener(this);
		}
	}
	
	
	/**
	 * Called from the layout's onClick attributes; the click is forwarded to the settings
	 * fragment.
	 */
	public void pfandbon(View view){
		((SettingsFragment) fragments.get(0)).clickPfandbon(view);
	}
	public void standbymodus(View view){
		((SettingsFragment) fragments.get(0)).clickStandby(view);
	}
	

	public void startimp(View view) {
	    Intent i = new Intent(this, ImpressumActivity.class);
	    // SINGLE_TOP reuses the imprint screen if it is already on top instead of stacking a
	    // second copy.
	    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    startActivity(i); 
	}
	
	
	public void WaehrungFestlegen(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Währung festlegen");

        // The dialog lists Currency.names in full, but the settings label shows each name without
        // its first two characters (see substring(2)).
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this,R.layout.spinner_item_dropdown, R.id.category_name, Currency.names);
        builder.setAdapter(aa, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((TextView) findViewById(R.id.settings_text_waehrung)).setText(Currency.names[which].substring(2));
				// The chosen index into Currency.names is what gets saved; setSettings persists it
				// before the fragment refreshes its own currency display.
				SettingsHelper.setting_currency = which;
				SettingsHelper.setSettings(SettingsNewActivity.this);
				((SettingsFragment) fragments.get(0)).setWaehrung();
				dialog.dismiss();
			}
		});
        
        builder.show();
	}
	
	

	//-------------------------------------------------------------------------------------------------------------------
	// AdLayout bezogene Methoden
	//-------------------------------------------------------------------------------------------------------------------

	public void startInAppPurchase(View view) {


		if (Build.VERSION.SDK_INT < 8) {
			Toast.makeText(getBaseContext(), "InApp Kauf auf 2.1 nicht verfügbar", Toast.LENGTH_SHORT).show();
		}
		else if (!SettingsHelper.getWithOutAds(this)) {
			try {
			   // Billing API version 3, item type "inapp", and a null continuation token, so only
			   // the first page of owned items is read.
			   Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null); 
			   int response = ownedItems.getInt("RESPONSE_CODE");
			   // A response code of 0 means the query succeeded; any other code is shown to the
			   // user in the else branch.
			   if (response == 0) {
			      ArrayList<String> ownedSkus = 
			         ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			      ArrayList<String>  purchaseDataList = 
			         ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			      
			      boolean schonDeaktiviert = false;

			      for (int i = 0; i < purchaseDataList.size(); ++i) {
			         String sku = ownedSkus.get(i);
			         if (sku.equals("besorger_werbefrei_alltime")) {
			        		// This branch is entered only when the flag was false, so the toast
			        		// shows at the first matching item and not at later ones.
			        		if (!SettingsHelper.getWithOutAds(this))
			        			Toast.makeText(getBaseContext(), "Werbung erfolgreich deaktiviert", Toast.LENGTH_LONG).show();

			        		SettingsHelper.setWithOutAds(this, true);
			        		schonDeaktiviert = true;
			        		
			        		View adl = findViewById(R.id.adLayout);
			        		if (adl != null)
			        			adl.setVisibility(View.INVISIBLE);
			         }
			      }

			     // Only if the ad-free item was not found among owned items is the purchase flow
			     // started, with an empty developer payload; its result arrives in
			     // onActivityResult under request code 1001.
			     if (!schonDeaktiviert) {
			      Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), 
						"besorger_werbefrei_alltime", "inapp", "");
			      PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			      final int RESPONSE_CODE = 1001;
			      this.startIntentSenderForResult(pendingIntent.getIntentSender(), 
			    		  RESPONSE_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
			      Integer.valueOf(0));}
			      System.out.println("DONE");
			   }
			   else
					Toast.makeText(getBaseContext(), "Inapp Purchase nicht möglich, Errorcode: " + response, Toast.LENGTH_SHORT).show();
			}catch (Exception e) {
				Toast.makeText(getBaseContext(), "Inapp Purchase auf diesem Gerät zur Zeit nicht möglich", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
		else{
			Toast.makeText(getBaseContext(), "Werbung ist bereits deaktiviert", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request code used by startInAppPurchase is handled; other results are ignored.
		if (requestCode == 1001) {           
		   String purchaseData = null;
		   int responseCode = data.getIntExtra(("RESPONSE_CODE"), 0);
		   purchaseData = data.getStringExtra(("INAPP_PURCHASE_DATA"));
		   System.out.println("resultCode: " + resultCode + " responseCode: " + responseCode + " purchaseData: " + purchaseData);
		   if (resultCode == RESULT_OK) {
		      try {
		         // Parsing checks that the purchase data contains a product id
		         JSONObject jo = new JSONObject(purchaseData);
		         // getString throws JSONException when productId is missing, so the ad-free flag
		         // is set only for purchase data that contains a product id.
		         jo.getString("productId");
		         Toast.makeText(getBaseContext(), "Werbung erfolgreich deaktiviert", Toast.LENGTH_SHORT).show();
		         SettingsHelper.setWithOutAds(this, true);
		         View adl = findViewById(R.id.adLayout);
		         if (adl != null)
		        	 adl.setVisibility(View.INVISIBLE);
		      }
		      catch (JSONException e) {
		    	  	Toast.makeText(getBaseContext(), "Parserfehler beim deaktivieren der Werbung!!!", Toast.LENGTH_LONG).show();
		    	  	e.printStackTrace();
		      }
		   }
		}
	}
	
	/**
	 * Both callbacks run on the main thread; clearing mService on disconnect also makes onDestroy
	 * skip unbinding.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	       // MenuActivity opens this screen with "buyadfree" to start the purchase at once
	       if (getIntent().getBooleanExtra("buyadfree", false))
	    	   startInAppPurchase(null);
	   }
	};
	
	/**
	 * Null until the service connects and again after it disconnects.
	 */
	IInAppBillingService mService;
	
	
	//-------------------------------------------------------------------------------------------------------------------
	// Sprache bezogene Methoden
	//-------------------------------------------------------------------------------------------------------------------
	
	public void changeLanguage(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.sprache));
        String[] items = new String[] {getString(R.string.deutsch), getString(R.string.englisch_us), getString(R.string.englisch_uk)};
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this,R.layout.spinner_item_dropdown, R.id.category_name, items);
        builder.setAdapter(aa, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// The dialog position is stored plus one, so 1 is German, 2 is US English and 3 is
				// UK English; the locale switch below uses the same order.
				SettingsHelper.language = which+1;
				SettingsHelper.langSelected = true;
				SettingsHelper.setSettings(SettingsNewActivity.this);
				
				// -- Establish new language --
				Resources res = getResources();
			    DisplayMetrics dm = res.getDisplayMetrics();
			    Configuration conf = res.getConfiguration();
			    if (which == 0)
			    	conf.locale = Locale.GERMAN;
			    else if (which == 1)
			    	conf.locale = Locale.US;
			    else
			    	conf.locale = Locale.UK;
			    // Updates the configuration of this Resources object right away so that later
			    // string lookups use the new locale.
			    res.updateConfiguration(conf, dm);
			    // ----------------------------
			    // Show message to restart app
			    DatabaseHelper.resetDbHelper();
			    
			    // The flag must be set before startActivity so that the new instance's onCreate
			    // sees it and shows the restart warning; this instance is not finished and stays
			    // on the back stack.
			    showHintMessage = true;
			    Intent intent = new Intent(SettingsNewActivity.this, SettingsNewActivity.class);
			    startActivity(intent);
				
			}
		});
        
        builder.show();
		
	}


	/**
	 * Forwards the suggestions toggle to the settings fragment at index 0.
	 */
	public void vorschlaegezeigen(View view) {
		((SettingsFragment) fragments.get(0)).clickVorschlaege(view);	
		
	}



	
	
}
