/*
 * Builds sync-server request URLs from the user's email, password and getSyncVersionWithoutInc,
 * logs them with the password masked, and passes them to a handler that returns ReciveList
 * entries. loadSartStatusSync uses StatusRequestHandler, and loadgotLists uses
 * StatusRequestHandlerNew against a different endpoint.
 */
package de.telnedor.interfaces;

import android.content.Context;
import android.util.Log;

import de.telnedor.persistence.SettingsHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class StatusRequestInterface {
	public List<ReciveList> loadSartStatusSync(String user, String pw, Context context){

		StatusRequestHandler handler = new  StatusRequestHandler();

		try {
			// If encoding fails, the raw user string is used unchanged.
			user = URLEncoder.encode(user, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}


		String url =  "http://app.sync-server.example/benutzer_status_anfrage.php?email="+user+"&passwort="+pw+"&version="+SettingsHelper.getSyncVersionWithoutInc(context);
		// The mask matches because version always follows the password, so the password is always
		// followed by an ampersand.
		Log.d("StatusRequestInterface", "URL: "+url.replace("&passwort="+pw+"&", "&passwort=***&"));
		List<ReciveList> result = handler.loadStatus(url,context);

		return result;
	}
	
	public List<ReciveList> loadgotLists(String user, String pw,Context context){


		StatusRequestHandlerNew handler = new  StatusRequestHandlerNew();

		try {
			user = URLEncoder.encode(user, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}


		String url =  "http://app.sync-server.example/getRemoteShoppinglists.php?email="+user+"&passwort="+pw+"&version="+SettingsHelper.getSyncVersionWithoutInc(context);
		Log.d("StatusRequestInterface", "URL: "+url.replace("&passwort="+pw+"&", "&passwort=***&"));
		List<ReciveList> result = handler.loadStatus(url,context);

		return result;
	
	}
}
