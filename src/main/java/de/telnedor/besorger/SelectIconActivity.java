/*
 * Shows a grid of category icons, five per row, built at runtime from drawable resource names;
 * tapping one stores its name in the static selectedIcon and closes the screen. onCreate sets up
 * the tab bar, the header and the back button, then initIcons builds the rows with light-gray
 * separator views. onResume either finishes at once, if the shared exit flag
 * StartActivity.shouldFinish is set, or refreshes the ad and the tab bar counts. The options menu
 * opens the imprint screen or sets that exit flag and finishes.
 */
package de.telnedor.besorger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.telnedor.persistence.ButtonLoader;
import de.telnedor.persistence.DatabaseHelper;
import de.telnedor.persistence.SettingsHelper;

public class SelectIconActivity extends Activity implements OnClickListener {

	public static final int MENU1 = Menu.FIRST;
	public static final int MENU2 = Menu.FIRST + 1;
	/**
	 * Holds the tag of the last tapped icon; nothing here clears it, so leaving by the back button
	 * keeps the earlier value.
	 */
	public static String selectedIcon;

	/**
	 * Icons per row; it decides where rows break and how many placeholder cells pad the last row.
	 */
	private final int columnCount = 5;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_icon);

		ButtonLoader bloader = new ButtonLoader();

		bloader.setButton1(this, (Button) findViewById(R.id.tabbar_element_1),
				false, true);
		bloader.setButton2(this, (Button) findViewById(R.id.tabbar_element_2),
				false, true);

		TextView heading = (TextView) findViewById(R.id.header_text);
		heading.setText("Icon w\u00E4hlen");

		Button backbutton = (Button) findViewById(R.id.header_button_back);
		backbutton.setVisibility(View.VISIBLE);
		// Back opens MenuActivity explicitly and finishes, leaving selectedIcon unchanged.
		backbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						MenuActivity.class);
				startActivity(intent);
				finish();
			}
		});

		initIcons();
	}

	private void initIcons() {

		// neue Icons in dieses array einfügen!
		String[] iconStrings = { "cat_ic_alkoholische_getraenke",
				"cat_ic_alle_artickel", "cat_ic_alle_artikel",
				"cat_ic_apotheke", "cat_ic_backwaren", "cat_ic_backzutaten",
				"cat_ic_badezimmer", "cat_ic_diversesl", "cat_ic_fisch",
				"cat_ic_fleisch", "cat_ic_gefluegel", "cat_ic_gemuese",
				"cat_ic_getraenke", "cat_ic_getreide_reis_nudeln",
				"cat_ic_gewuerze_kraeuter", "cat_ic_haustierartikel",
				"cat_ic_kaffee_tee", "cat_ic_konfitueren",
				"cat_ic_konserven", "cat_ic_kuechenartikel",
				"cat_ic_kuehlschrank", "cat_ic_kuehltheke",
				"cat_ic_molkereiprodukte",
				"cat_ic_nicht_zugeordnet",
				"cat_ic_obst",
				"cat_ic_obst_gemuese",
				"cat_ic_reinigungsmittel",
				"cat_ic_schnuller",
				"cat_ic_schreibwaren",
				"cat_ic_suesswaren",
				"cat_ic_suppen",
				"cat_ic_tiefkuehlkost", "cat_ic_toilettenartikel",
				"cat_ic_wurst", "cat_ic_zutaten", "cat_ic_arbeit",
				"cat_ic_auto", "cat_ic_bier", "cat_ic_burger",
				"cat_ic_geschenk", "cat_ic_grill", "cat_ic_haus",
				"cat_ic_korb", "cat_ic_mann", "cat_ic_milch", "cat_ic_pilz",
				"cat_ic_pizza", "cat_ic_shirt", "cat_ic_smiley",
				"cat_ic_snack", "cat_ic_weihnachten", "cat_ic_zelt",
				"cat_ic_geburtstag" };

		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();

		LinearLayout layout = (LinearLayout) findViewById(R.id.icongrid);

		LinearLayout currentLayout = null;

		// Density is truncated to an int, so 1.5 gives 1 pixel and 2.0 gives 2 pixels; a density
		// below 1, such as 0.75, would give 0 and an invisible line, hence the fallback to 1.
		int seperatorSize = (int) displaymetrics.density;
		if (seperatorSize == 0)
			seperatorSize = 1;

		for (int i = 0; i < iconStrings.length; i++) {
			// Indices 0, 5, 10 and so on start a new row, which is added to the grid followed by a
			// full-width horizontal separator line.
			if (i % columnCount == 0) {

				currentLayout = new LinearLayout(this);
				currentLayout.setOrientation(LinearLayout.HORIZONTAL);
				layout.addView(currentLayout);

				View view = new View(this);
				LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, seperatorSize,
						0);
				view.setLayoutParams(layoutparams);
				view.setBackgroundColor(Color.LTGRAY);
				layout.addView(view);

			} else {
				// Other positions get a vertical separator before the icon, so separators fall
				// between columns and never at the start of a row.
				View view = new View(this);
				LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
						seperatorSize, LinearLayout.LayoutParams.FILL_PARENT, 0);
				view.setLayoutParams(layoutparams);
				view.setBackgroundColor(Color.LTGRAY);
				currentLayout.addView(view);

			}

			ImageView button = new ImageView(this);

			// FILL_PARENT with weight 1 makes every cell share the row width equally; the 3dp
			// margins are converted to pixels and truncated.
			LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 1);

			// alles ein bisschen verkleinern
			layoutparams.setMargins((int) (3 * displaymetrics.density),
					(int) (3 * displaymetrics.density),
					(int) (3 * displaymetrics.density),
					(int) (3 * displaymetrics.density));

			button.setLayoutParams(layoutparams);

			// getIdentifier looks the name up as a drawable at runtime; a name with no matching
			// drawable yields 0, and getDrawable then throws Resources.NotFoundException.
			button.setImageDrawable(getResources().getDrawable(
					getResources().getIdentifier(iconStrings[i], "drawable",
							getApplicationContext().getPackageName())));

			button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			// The tag carries the resource name, which onClick reads back.
			button.setTag(iconStrings[i]);

			button.setOnClickListener(this);

			currentLayout.addView(button);

		}

		// Wenn nocht nicht alle Spalten belegt sind leere Views hinzufügen, damit
		// die Breite dennoch stimmt
		if (iconStrings.length % columnCount != 0) {
			// With 53 names, 53 % 5 = 3, so this adds 2 placeholder cells; each has a separator
			// plus a hidden weighted view, so the last row's icons keep the same width as full
			// rows.
			for (int i = 0; i < columnCount - iconStrings.length % columnCount; i++) {
				View view = new View(this);
				LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
						seperatorSize, LinearLayout.LayoutParams.FILL_PARENT, 0);
				view.setLayoutParams(layoutparams);
				view.setBackgroundColor(Color.LTGRAY);
				// Only the first placeholder separator stays visible, closing off the last real
				// icon; later ones are hidden.
				if(i != 0)
					view.setVisibility(View.INVISIBLE);
					currentLayout.addView(view);
					
					ImageView button = new ImageView(this);
					
					LinearLayout.LayoutParams layoutparams1 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT, 1);
					
					// alles ein bisschen verkleinern
					layoutparams1.setMargins((int) (3 * displaymetrics.density),
							(int) (3 * displaymetrics.density),
							(int) (3 * displaymetrics.density),
							(int) (3 * displaymetrics.density));
					
					button.setLayoutParams(layoutparams1);
					
					// The placeholder gets the same layout params and a real drawable but is
					// invisible, so it takes space without showing anything.
					button.setBackgroundDrawable(getResources().getDrawable(
							getResources().getIdentifier(iconStrings[0], "drawable",
									getApplicationContext().getPackageName())));
					
					button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					button.setVisibility(View.INVISIBLE);
					currentLayout.addView(button);
				
			}

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// If set, this screen closes at once instead of refreshing.
		if (StartActivity.shouldFinish)
			finish();
		else {
			// With the ad-free setting on, the ad is removed; otherwise showAdMobAd checks the
			// same setting again before loading one.
			if (SettingsHelper.getWithOutAds(this)) {
				SettingsHelper.removeAd(this);
			} else {
				showAdMobAd();
			}

			initTabbarSums();
		}
	}

	private void initTabbarSums() {
		Button buttonShoppinglist = (Button) findViewById(R.id.tabbar_element_1);
		Button buttonCart = (Button) findViewById(R.id.tabbar_element_2);

		// The counts come from static fields on DatabaseHelper and are re-read on every resume.
		buttonCart.setText("Korb (" + DatabaseHelper.numberCart + ")");
		buttonShoppinglist.setText("Liste ("
				+ DatabaseHelper.numberShoppingList + ")");
	}

	private void showAdMobAd() {
		if (!SettingsHelper.getWithOutAds(this)) {
			SettingsHelper.getAdMobAd(this);

		}
	}

	@Override
	public void onClick(View v) {

		// Only the icon views register this listener, so the tag is always a resource name;
		// finishing leaves the choice in the static field for the calling screen.
		selectedIcon = (String) v.getTag();

		finish();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, MENU1, 0, "Impressum");
		menu.add(0, MENU2, 0, "Beenden");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU1:
			Intent in = new Intent(this, ImpressumActivity.class);
			// Reuses ImpressumActivity if it is already on top instead of stacking a second copy.
			in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(in);
			break;
		case MENU2:
			// Sets the shared flag that onResume checks, then closes this screen.
			StartActivity.shouldFinish = true;
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
