/*
 * Keeps the app's settings and small flags in one private SharedPreferences file, and places a
 * shared banner ad view into activities. getSettings copies stored values into the public static
 * fields and setSettings writes them all back, so callers must load before reading the fields and
 * save after changing them. Other values, such as the sync version, ad timestamp and ad flags, are
 * read and written straight to preferences by their own getter/setter pairs. getAdMobAd reuses one
 * static AdView, moves it into the calling activity's ad container, and replaces it once it is
 * more than 30 minutes old.
 */
package de.telnedor.persistence;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import de.telnedor.besorger.AccountActivity;
import de.telnedor.besorger.EncryptPassword;
import de.telnedor.besorger.ImpressumActivity;
import de.telnedor.besorger.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

public class SettingsHelper {

	/**
	 * Appended to the plain password before hashing in getPWSha512, so changing it changes every
	 * derived hash.
	 */
	public static final String SALT = "YOUR_SALT";
	
	/**
	 * Name of the single private preferences file used by every read and write in this class.
	 */
	public static final String PREFS_FILE = "de.telnedor.besorger";
	
	/**
	 * Static in-memory copies of stored settings, shared across the whole process; they hold these
	 * initial values until getSettings runs and are persisted only by setSettings.
	 */
	public static String setting_sUsername = "",setting_sPassword = "";
	
	public static int setting_iStartpage = 0;
	
	public static int sortmode = 1;
	
	public static String sortVendor;
	
	/**
	 * Initialised to true, but getSettings falls back to false when no "sync" key is stored, so
	 * after a load on fresh preferences this is false.
	 */
	public static boolean setting_bSync = true;
	
	public static boolean setting_bFirstrun = true;
	
	public static boolean setting_pfand = true;
	
	public static boolean setting_nostandby = true;
	
	public static boolean setting_vorschlaege = true;
	
	public static int setting_currency = 0;
	
	public static boolean setting_enableSync = false;
	
	public static boolean pushFromServer = false;
	
    public static boolean langWarningSeen;
    
    public static boolean setting_showNotify;
    
    public static int language;
    
	public static int listLod 		= 1;
	
	public static boolean langSelected = false;
	
	public static int lastSystemLang;
	
	public static boolean showShlCats = false;
	
	public static boolean dontShowLanguageHintScreen = false;
	
	public static boolean setting_sync_onlywlan;
	
	public static String registration_id = "";
	
	public static long last_registration_change = 0;
	
	/**
	 * Used for backoff only when getSettings finds no stored "backoff" value.
	 */
	private static final long DEFAULT_BACKOFF = 30000;
	
	public static long backoff;
	
	/**
	 * One ad view shared by all activities; getAdMobAd moves it between layouts rather than
	 * creating one per screen.
	 */
	static AdView adView = null;
	
	
	/**
	 * Returns null without touching any layout when the showTappX flag is set. Otherwise it reuses
	 * or rebuilds the shared view, attaches it to the activity's R.id.adLayout and stretches it to
	 * fill that container. The activity must contain that view, and any parent the ad view has
	 * must be a LinearLayout, or the casts and addView fail.
	 */
	public static AdView getAdMobAd(Activity activity) {
		if(getShowTappX(activity)) {
			return null;
		} else {
			// A new view is built when none exists or when newAd finds the stored load time over
			// 30 minutes old.
			if ( adView == null || newAd(activity) ) { //create new
				//Remove old from display
				if(adView != null) {
					// The old view is detached first so it does not stay on screen in whatever
					// activity last showed it.
					LinearLayout lin = (LinearLayout)adView.getParent();
					if(lin != null)
						lin.removeView(adView);
				}
				//New object
				adView = new AdView(activity);
				adView.setAdUnitId("YOUR_AD_UNIT_ID");
			    adView.setAdSize(AdSize.SMART_BANNER);
			    adView.setAdListener(new AdListener(){
			    }
			    );
			    adView.loadAd(new AdRequest.Builder().build()); //Load new Ad
			    
			    //Save Timestamp
				Calendar c1 = Calendar.getInstance();
				// Stored in seconds, not milliseconds, because newAd compares against seconds.
				setLastAdDate(activity,c1.getTimeInMillis()/1000);
			}
			
			// A reused view may still sit in another activity's layout, and a view can have only
			// one parent, so it is removed before addView.
			LinearLayout lin = (LinearLayout)adView.getParent();
			if(lin != null)
				lin.removeView(adView);
			
			LinearLayout layout = (LinearLayout) activity.findViewById(R.id.adLayout);
			layout.addView(adView);
			
			// addView gave the view LinearLayout.LayoutParams, which is why this cast works only
			// after the view has been added.
			LinearLayout.LayoutParams lllp = (LinearLayout.LayoutParams) adView.getLayoutParams();
			lllp.width = LinearLayout.LayoutParams.FILL_PARENT;
			lllp.height = LinearLayout.LayoutParams.FILL_PARENT;
			adView.setLayoutParams(lllp);
			
			return adView;
		}
			
	}
	
	/**
	 * Detaches the shared view and hides the ad container but keeps the view, so a later
	 * getAdMobAd can reuse it; an activity without R.id.adLayout is tolerated here.
	 */
	public static void removeAd(Activity activity) {
		if(adView != null) {
			LinearLayout lin = (LinearLayout)adView.getParent();
			if(lin != null)
				lin.removeView(adView);
		}
		View adlayout = (View) activity.findViewById(R.id.adLayout);
		if(adlayout != null) {
    		adlayout.setVisibility(View.GONE);
    	}
	}
	
	/**
	 * Times are in seconds, and the threshold is 30*60 = 1800. For example, last load 1000 and now
	 * 2801 gives 1801 > 1800, so true; now 2800 gives false. A stored 0, which also comes back
	 * when reading fails, always forces a new ad.
	 */
	private static boolean newAd(Activity activity) {
		long lastTime = getLastAdDate(activity);
		if(lastTime == 0)
			return true;
		
		Calendar c1 = Calendar.getInstance();
		long currentTime = c1.getTimeInMillis()/1000;
		
		if(currentTime - lastTime > 30*60) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns 0 when nothing is stored or reading throws.
	 */
	public static long getLastAdDate(Context context) {
		long tmp = 0;
		try {
			SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    		tmp = pref.getLong("lastadtime", 0);
		} catch (Exception e) {
    		e.printStackTrace();
    	}
		return tmp;
	}
	
	public static void setLastAdDate(Context context,long time) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putLong("lastadtime", time);
		editor.commit();
	}

	/**
	 * Copies each stored value into its static field, using the listed default for missing keys.
	 * If a read throws, fields already assigned keep their new values and the rest keep what they
	 * held.
	 */
	public static void getSettings(Context context) {
    	try { 
    	
    		SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    		setting_sUsername = pref.getString("user", "");
    		setting_sPassword = pref.getString("password", "");
    		setting_iStartpage = pref.getInt("startpage", 0);
    		sortmode = pref.getInt("sortmode", 1);
    		sortVendor = pref.getString("sortVendor", null);
    		setting_bSync = pref.getBoolean("sync", false);
    		setting_bFirstrun = pref.getBoolean("firstrun", true);
    		setting_currency = pref.getInt("currency", 0);
    		setting_enableSync = pref.getBoolean("enablesync", false);
    		setting_vorschlaege = pref.getBoolean("setting_vorschlaege", true);
    		registration_id = pref.getString("dm_registration", "");
    		last_registration_change = pref.getLong("last_registration_change",0);
    		
    		backoff = pref.getLong("backoff", DEFAULT_BACKOFF);
    		
    		setting_pfand = pref.getBoolean("pfand", true);    	
    		setting_nostandby = pref.getBoolean("nostandby", true);
    		setting_showNotify = pref.getBoolean("shownotify", false);
    		pushFromServer = pref.getBoolean("pushfromserver", false);
    		langWarningSeen = pref.getBoolean("langWarningSeen", false);
    		language = pref.getInt("language",0);
    		
    		listLod = pref.getInt("listLod",1);
    		langSelected = pref.getBoolean("langSelected", false);
    		
    		lastSystemLang = pref.getInt("lastSystemLang",0);
    		
    		showShlCats = pref.getBoolean("showShlCats", false);
    		
    		dontShowLanguageHintScreen = pref.getBoolean("dontShowLanguageHintScreen", false);
    		
    		setting_sync_onlywlan = pref.getBoolean("setting_sync_onlywlan", false);
    		
    		
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
	
	/**
	 * Writes every static field back in one commit. It must follow getSettings, or the initial
	 * field values overwrite the stored ones.
	 */
	public static void setSettings(Context context) {
    	SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("user", setting_sUsername);
		editor.putString("password", setting_sPassword);	
		editor.putInt("startpage", setting_iStartpage);
		editor.putInt("sortmode", sortmode);
		editor.putString("sortVendor", sortVendor);
		editor.putBoolean("sync", setting_bSync);
		editor.putBoolean("firstrun", setting_bFirstrun);
		editor.putInt("currency", setting_currency);
		editor.putBoolean("enablesync", setting_enableSync);
		editor.putBoolean("setting_vorschlaege", setting_vorschlaege);
		editor.putString("dm_registration", registration_id);
		editor.putLong("last_registration_change", last_registration_change);
		editor.putLong("backoff", backoff);
		editor.putBoolean("pfand", setting_pfand);
		editor.putBoolean("nostandby", setting_nostandby);
		editor.putBoolean("shownotify", setting_showNotify);
		editor.putBoolean("pushfromserver", pushFromServer);
		editor.putInt("listLod", listLod);
		editor.putInt("language", language);
		editor.putBoolean("langSelected", langSelected);
		editor.putBoolean("langWarningSeen", langWarningSeen);
		editor.putBoolean("dontShowLanguageHintScreen", dontShowLanguageHintScreen);
		editor.putInt("lastSystemLang", lastSystemLang);
		editor.putBoolean("showShlCats", showShlCats);
		editor.putBoolean("setting_sync_onlywlan", setting_sync_onlywlan);
		editor.commit();
	}
	
	
	/**
	 * Reads the stored version without consuming the pending-increment flag, for callers that must
	 * not change it.
	 */
	public static int getSyncVersionWithoutInc(Context context) {
    	int version = 0;
		SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		version = pref.getInt("syncversion", 0);
		
    	return version;
	}
	
	/**
	 * Bumps and saves the version once when the increment flag is set, then clears the flag, so
	 * repeated calls return the same number until setNeedToIncSyncVersion(true). On fresh
	 * preferences the flag defaults to true, so the first call returns 1 and stores 1.
	 */
	public static int getSyncVersion(Context context) {
    	int version = 0;
		SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		version = pref.getInt("syncversion", 0);
		if(getNeedToIncSyncVersion(context)) {
			version++;
			setSyncVersion(version,context);
			setNeedToIncSyncVersion(false,context);
		}
    	return version;
	}
	
	public static void setSyncVersion(int version, Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putInt("syncversion", version);
		editor.commit();
	}
	
	/**
	 * Defaults to true when absent, which makes the first getSyncVersion call increment.
	 */
	private static Boolean getNeedToIncSyncVersion(Context context) {
		Boolean tmp= false;
    	SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    	tmp = pref.getBoolean("needtoincsyncversion", true);
    	return tmp;
	}
	
	public static void setNeedToIncSyncVersion(Boolean needto,Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean("needtoincsyncversion", needto);
		editor.commit();
	}
	/**
	 * URL-encodes the username for use in request data, e.g. "a b" becomes "a+b". If encoding
	 * throws, the raw username is returned.
	 */
	public static String getUTF8Username() {
		String user = setting_sUsername;
		try {
			user = URLEncoder.encode(user, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return user;
	}
	
	/**
	 * Hashes the in-memory password plus SALT, so getSettings must have loaded the password first;
	 * an empty string comes back if hashing throws.
	 */
	public static String getPWSha512() {
		String PWSHA512 = "";
		try {
	    	PWSHA512 = EncryptPassword.SHA512(SettingsHelper.setting_sPassword + SettingsHelper.SALT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return PWSHA512;
	}

	public static String getLastReciver(Context context) {
		String tmp= "";
    	SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    	tmp = pref.getString("lastreciver", "");
    	return tmp;
	}
	
	public static void setLastReciver(String name,Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString("lastreciver", name);
		editor.commit();
	}
	
	/**
	 * Also returns true for AccountActivity and ImpressumActivity contexts regardless of the
	 * stored flag, so those screens are treated as ad-free.
	 */
	public static Boolean getWithOutAds(Context context) {
		Boolean tmp= false;
    	SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    	tmp = pref.getBoolean("withoutads", false);
    	if(tmp || (context instanceof AccountActivity) || (context instanceof ImpressumActivity)) {
    		return true;
    	} else {
    		return false;
    	}
		
	}
	
	public static void setWithOutAds(Context context, Boolean value) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean("withoutads", value);
		editor.commit();
	}
	
	public static Boolean getNeedToCallList(Context context) {
		Boolean tmp= false;
    	SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    	tmp = pref.getBoolean("needtocalllist", false);
    	return tmp;
		
	}
	
	public static void setNeedToCallList(Context context, Boolean value) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean("needtocalllist", value);
		editor.commit();
	}
	
	/**
	 * Yields a value from 100000000 to 108999999 after truncation; for example, Math.random() =
	 * 0.5 gives 104500000.
	 */
	public static int getRandomRecipeArticleId() {
		return (int)(Math.random() * 9000000 + 100000000);
	}
	
    /**
     * Stores the caller's key as true in the same file as the named settings, so a key equal to
     * one of those, such as "sync", would overwrite it. There is no way to set it back to false
     * here.
     */
    public static void setBoolean(Context context, String messageId) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean(messageId, true);
        editor.commit();
    }
    /**
     * Returns false for any key never passed to setBoolean.
     */
    public static boolean getBoolean(Context context, String messageId) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        Boolean tmp;
        tmp = pref.getBoolean(messageId, false);
        return tmp;
    }
    
    public static void setShowTappX(Context context, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean("showTappX", value);
        editor.commit();
    }
    public static boolean getShowTappX(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        Boolean tmp;
        tmp = pref.getBoolean("showTappX", false);
        return tmp;
    }
    
}
