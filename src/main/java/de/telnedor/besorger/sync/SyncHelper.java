/*
 * Keeps sync bookkeeping in the de.telnedor.besorger shared preferences: the last sync time per
 * language, a need-to-sync flag and a sync-hint code. It also holds the static syncIsRunning flag
 * that ImageSender clears. resetSync zeroes the last sync time and the created and modified
 * columns of every ShoppingList row, and marks a sync as needed.
 */
package de.telnedor.besorger.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.j256.ormlite.dao.Dao;

import de.telnedor.besorger.R;
import de.telnedor.models.ShoppingList;
import de.telnedor.persistence.DatabaseHelper;

import java.sql.SQLException;

public class SyncHelper {


	public static Boolean syncIsRunning = false; 
	
	public static void setLastSyncNow(Context context, Long time) {
		String lang = context.getString(R.string.lang);
		// last sync setzen
		SharedPreferences pref =  context.getSharedPreferences("de.telnedor.besorger", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = pref.edit();
    	// The key includes the language string, so each language keeps its own last sync time;
    	// getLastSync returns 0 when none is stored.
    	editor.putLong("lastSyncv2" + lang, time);
    	editor.commit();
	}
	
	public static long getLastSync(Context context) {
		String lang = context.getString(R.string.lang);
		// last sync lesen
		SharedPreferences pref =  context.getSharedPreferences("de.telnedor.besorger", Context.MODE_PRIVATE);
		return pref.getLong("lastSyncv2" + lang, 0L);
	}
	
	public static void setNeedToSync(Context context, Boolean needto) {
		// sync nötig?
		SharedPreferences pref =  context.getSharedPreferences("de.telnedor.besorger", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = pref.edit();
    	editor.putBoolean("needtoSync", needto);
    	editor.commit();
    	// Only true also sets SyncMainHandler.needToRefreshShoppinglist; passing false never
    	// clears it.
    	if (needto) {
    		SyncMainHandler.needToRefreshShoppinglist = true;
    	}
	}

	public static void setNeedDisplaySyncHint(boolean neueMenge,
			boolean neueNotiz, Context context) {
		if (neueMenge == true || neueNotiz == true) {
			SharedPreferences pref = context.getSharedPreferences(
					"de.telnedor.besorger", Context.MODE_PRIVATE);
			boolean dontShowSyncInfoMsg = pref
					.getBoolean("dontShowSyncInfoMsg", false);
			if (dontShowSyncInfoMsg == false) {
				int currentLod = pref.getInt("listLod", 0);
				// showSyncInfoMsg becomes 2 for new notes when listLod is 0 or 1, or 1 for new
				// amounts only when listLod is 0; e.g. listLod 1 with only a new amount writes
				// nothing, and nothing is written when dontShowSyncInfoMsg is set.
				if (currentLod <= 1) {
					// notiz wichtiger. wird angezeigt falls neue notizen
					// hinzukommen.
					// nur bei lod <= 1
					if (neueNotiz == true) {
						SharedPreferences.Editor editor = pref.edit();
						editor.putInt("showSyncInfoMsg", 2);
						editor.commit();
					} else if (neueMenge == true && currentLod == 0) {
						// neue mengenangabe wird angezeigt wenn keine notizen
						// importiert werden
						// nur wenn listlod = 0
						SharedPreferences.Editor editor = pref.edit();
						editor.putInt("showSyncInfoMsg", 1);
						editor.commit();
					}
				}
			}			
		}
	}
	
	public static Boolean getNeedToSync(Context context) {
		SharedPreferences pref =  context.getSharedPreferences("de.telnedor.besorger", Context.MODE_PRIVATE);
    	boolean nts = pref.getBoolean("needtoSync", false);
    	System.out.println("getneedtosync is " + nts);
    	return nts;
	}
	
	public static void resetSync(Context context) {
		setLastSyncNow(context, 0L);
		setNeedToSync(context, true);
		String update = "UPDATE ShoppingList set modified = 0, created = 0";
	    DatabaseHelper dh1 = DatabaseHelper.createDatabaseHelper(context);
	    // The preference changes above are already committed, so an SQLException here is only
	    // printed and leaves the rows unchanged while last sync is already 0.
	    try {
	    	 Dao<ShoppingList, Integer> shoppingDao =
	    		      dh1.getDao(ShoppingList.class);
			
			shoppingDao.updateRaw(update);

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
