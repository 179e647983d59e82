/*
 * Loads a user's recipe list. When alledaten is true it requests the own-recipes endpoint, and
 * when false the favourites endpoint, both with e-mail and password as query values.
 * RecipeListHandler fetches and parses the response, and every returned recipe is then flagged as
 * a favourite.
 */
package de.telnedor.interfaces;

import android.util.Log;

import java.util.List;

public class MyRecipeListInterface {
	public MyRecipeListInterface() {

	}

	public List<Recipe> ladeRezepte(String uname, String passwort, boolean alledaten) {
		String eurl;
		if (alledaten)
			eurl = "http://app.cookbook.example/benutzer_meine_rezepte.php?email=" + uname + "&passwort=" + passwort;
		else
			eurl = "http://app.cookbook.example/benutzer_favoriten_liste.php?email=" + uname + "&passwort=" + passwort;

		RecipeListHandler rh = new RecipeListHandler();

		// The password is masked only in the log line.
		Log.d("RezeptelisteInterface", "URL: " + eurl.replace("&passwort=" + passwort, "&passwort=***"));
		List<Recipe> rezepteliste = rh.loadRezepte(eurl);

		if (rezepteliste == null)
			return null;

		for (int i = 0; i < rezepteliste.size(); i++) {
			Recipe rz = rezepteliste.get(i);
			rz.isFav = true;
		}

		return rezepteliste;
	}
}
