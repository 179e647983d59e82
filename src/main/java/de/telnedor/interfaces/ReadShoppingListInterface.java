/*
 * Fetches a user's shopping list. It URL-encodes the e-mail, builds the request with the password
 * and a fixed list parameter, logs the URL with the password masked, and returns
 * ReadShoppingListHandler's parsed entries.
 */
package de.telnedor.interfaces;

import android.util.Log;

import de.telnedor.models.ShoppingList;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class ReadShoppingListInterface
{
	public List<ShoppingList> loadShoppingList(String uname, String passwort)
	{
		ReadShoppingListHandler rh = new ReadShoppingListHandler();
		String eurl;
		try {
			// On an encoding error the e-mail goes into the URL unencoded.
			uname = URLEncoder.encode(uname,"UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		eurl = "http://app.cookbook.example/benutzer_einkaufsliste_abrufen.php?" +
				"email=" + uname + "&passwort=" + passwort + "&list=25";

		
		Log.d("RezeptelisteInterface","URL: " + eurl.replace("&passwort=" + passwort, "&passwort=***"));
		return rh.loadShoppingList(eurl);
	}
	
}
