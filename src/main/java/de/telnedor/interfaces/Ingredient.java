/*
 * Holds one ingredient's amount, unit id, name and category id, and renders the amount scaled by a
 * portion multiplier, followed by the unit label from Unit.
 */
package de.telnedor.interfaces;

import android.content.Context;

import de.telnedor.models.Unit;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;

public class Ingredient {
	public double menge = 0;
	public int idmass = 0;
	public String namezutat = "";
	public int idkategorie = 0;

	public String toString(Context context, float multiplier) {
		String text;
		HashMap<Integer, String> units = Unit.getUnitsL(context);
		if (menge != 0) {
			float value = (float) (menge * multiplier);
			NumberFormat df = new DecimalFormat(",##0");
			// Two decimals are used only when the scaled value has a fraction: 1.5 × 2 prints "3",
			// 0.5 × 1.5 prints "0.75" in the locale's separator.
			if ((value - (int) value) > 0)
				df = new DecimalFormat(",##0.00");
			String formatted = df.format(value);

			text = formatted + " " + units.get(idmass);
		} else {
			text = units.get(idmass);
		}
		return text;
	}
}
