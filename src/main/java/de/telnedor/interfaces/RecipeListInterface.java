/*
 * Runs a recipe search. It maps the search mode to a query value, URL-encodes the search text,
 * builds the URL with the page number, and returns RecipeListHandler's parsed recipes.
 */
package de.telnedor.interfaces;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class RecipeListInterface 
{
	
	public RecipeListInterface()
	{

	}

	
	public List<Recipe> ladeRezepte(String suchtext, int suchin, int seite)
	{
		String sin = "name";
		// suchin 2 searches name and ingredient, 1 searches ingredients only, and any other value
		// falls back to name.
		if (suchin == 2)
			sin = "name_und_zutat";
		else
			if (suchin == 1)
				sin = "zutat";
			
		RecipeListHandler rh = new RecipeListHandler();
		String eurl;
		try {
			suchtext = URLEncoder.encode(suchtext,"UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		eurl = "http://app.cookbook.example/suche.php?" +
				"name=" + suchtext + 
				"&suche_in=" + sin + 
				"&s=" + seite;
		
		Log.d("bsg","RecipeListInterface URL: " + eurl);
		List<Recipe> rezepteliste = rh.loadRezepte(eurl);
		return rezepteliste;
	}
	
}
