/*
 * Holds one parsed recipe with its ingredients, and copies those ingredients into the local
 * shopping list, each amount scaled to a requested portion count.
 */
package de.telnedor.interfaces;

import android.content.Context;

import de.telnedor.models.ShoppingList;

import java.util.ArrayList;
import java.util.List;

public class Recipe {
	public int idrezept = 0;
	public String namerezept = "";
	public int portion = 1;
	public int vzeit = 0;
	public int kzeit = 0;
	public int gzeit = 0;
	public int schwierigkeit = 0;
	public int preis = 0;
	public int zeit = 0;
	public String zubereitung = "";
	public boolean isFav;
	public int portionNeu;
	public List<Ingredient> zutaten = new ArrayList<Ingredient>();

	public void writeRecipeToDB(Context context, int portionen){
		//AddEinkaufsliste

		for (Ingredient s : zutaten)
		{
			ShoppingList shl = new ShoppingList();

			shl.setCategoryId(s.idkategorie);
			shl.setName(s.namezutat);
			shl.setNote("f\u00fcr " + namerezept);
			shl.setRecipeId(idrezept);
			shl.setUnitId(s.idmass);
			shl.setInCart(0);

			// Scales by portionen/portion in floating point: 200 for 4 portions, asked for 6,
			// gives 6/4.0 × 200 = 300, and the cast keeps 1/4 from becoming 0.
			double neuemenge = (portionen / (double) portion) * s.menge;
			shl.setAmount(neuemenge);
			shl.insert(context);
		}
	}

}
