/*
 * Decides at creation, using the static flag appStarten, whether to open the shopping list once or
 * finish at once. onRestart always finishes. Both paths clear StartActivity.shouldFinish.
 */
package de.telnedor.besorger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The root of the app's task, without a screen of its own. Started by the splash screen with
 * appStarten set, it opens the shopping list and stays below it. Started again otherwise (the
 * drawer's "Beenden" clears everything above it), or shown again when back or the older screens'
 * "Beenden" (StartActivity.shouldFinish) leaves the list, it finishes, so the app ends, and clears
 * that flag for the next start.
 */
public class BeendenActivity extends Activity {

	public static boolean appStarten;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (appStarten) {
			// Cleared first, so a later creation, such as from the drawer, finishes instead of
			// opening the list again.
			appStarten = false;
			StartActivity.shouldFinish = false;
			startActivity(new Intent(this, ShoppingListNewActivity.class));
		} else
			finish();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		StartActivity.shouldFinish = false;
		finish();
	}
}
