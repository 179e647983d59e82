/*
 * Hosts the three recipe list pages on the shared pager, with a recipe's detail page pushed after
 * them. showRezept builds the detail arguments from a Recipe, scaling each ingredient amount to
 * portionNeu. When pushing, it saves the current page list on oldFragments, then swaps the pager's
 * pages. The options menu depends on the current page. Its portions choice and add-to-list action
 * act on rezept, so they need a recipe shown. The search-in choice changes the search page's
 * suchein and reloads it.
 */
package de.telnedor.besorger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.telnedor.interfaces.Recipe;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Recipes: search, own recipes and favourites, and a recipe's details pushed over its list. The
 * extra "favoriten" opens the favourites; "rezeptnr" shows that recipe of
 * RecipeListActivity.rezeptlistitems.
 */
public class RezepteNewActivity extends AbstractBesorgerActivity {

	/** The recipe shown on the detail page. */
	Recipe rezept;

	@Override
	public void initialisePaging() {
		// Built only once; each page reads its liste as 0 search, 1 own recipes, 2 favourites.
		if (fragments == null) {
			fragments = new Vector<Fragment>();
			for (int liste = 0; liste < 3; liste++) {
				Bundle extras = new Bundle();
				extras.putInt("liste", liste);
				fragments.add(Fragment.instantiate(this, RezeptListeFragment.class.getName(), extras));
			}
			((TextView) findViewById(R.id.fragment1text)).setText(R.string.suche);
			((TextView) findViewById(R.id.fragment2text)).setText(R.string.meine_rezepte);
			((TextView) findViewById(R.id.fragment3text)).setText(R.string.favoriten);
			// These two views are made visible, along with the third label, because this screen
			// has a third page.
			findViewById(R.id.splitview2).setVisibility(View.VISIBLE);
			findViewById(R.id.fragment3text).setVisibility(View.VISIBLE);

			attachPager();
			if (getIntent().getBooleanExtra("favoriten", false))
				((ViewPager) findViewById(R.id.viewpager)).setCurrentItem(2, false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
		getSupportActionBar().setTitle(R.string.rezepte);
		// The index must lie within RecipeListActivity.rezeptlistitems.
		if (getIntent().hasExtra("rezeptnr"))
			showRezept(RecipeListActivity.rezeptlistitems.get(getIntent().getIntExtra("rezeptnr", 0)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu follows the current page: a detail page gets the recipe menu, the search page
		// its own, and the other lists none.
		Fragment f = fragments.get(((ViewPager) findViewById(R.id.viewpager)).getCurrentItem());
		if (f instanceof RezeptDetailFragment)
			getMenuInflater().inflate(R.menu.menu_rezept, menu);
		else if (((RezeptListeFragment) f).liste == 0)
			getMenuInflater().inflate(R.menu.menu_rezeptsuche, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_durchsuchen) {
			final RezeptListeFragment suche = (RezeptListeFragment) fragments.get(0);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.durchsuchen);
			// Picking one reruns the search with the current text.
			builder.setSingleChoiceItems(R.array.rezepte_suchein, suche.suchein, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					suche.suchein = which;
					dialog.dismiss();
					suche.loadData();
				}
			});
			builder.show();
		} else if (item.getItemId() == R.id.action_portionen) {
			// Choices run from 1 to 12; the checked index is portionNeu - 1, so 4 portions checks
			// the fourth entry.
			String[] anzahl = new String[12];
			for (int i = 0; i < anzahl.length; i++)
				anzahl[i] = String.valueOf(i + 1);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.portionen);
			builder.setSingleChoiceItems(anzahl, rezept.portionNeu - 1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Adding one turns the index back into portions, and showRezept redraws the
					// detail page in place with the new amounts.
					rezept.portionNeu = which + 1;
					dialog.dismiss();
					showRezept(rezept);
				}
			});
			builder.show();
		} else if (item.getItemId() == R.id.action_auf_einkaufsliste) {
			rezept.writeRecipeToDB(this, rezept.portionNeu);
			Toast.makeText(this, R.string.zutaten_auf_liste, Toast.LENGTH_SHORT).show();
		} else
			return super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Pushes the recipe's detail page after the current list page, or shows it anew on the detail
	 * page, with the amounts for its portionNeu portions (at first the recipe's own).
	 */
	public void showRezept(Recipe r) {
		rezept = r;
		// 0 means no portion count has been chosen yet, so the recipe's own count is used.
		if (r.portionNeu == 0)
			r.portionNeu = r.portion;
		Bundle extras = new Bundle();
		extras.putString("namerezept", r.namerezept);
		extras.putInt("gzeit", r.gzeit);
		extras.putInt("portion", r.portionNeu);
		extras.putString("zubereitung", r.zubereitung);
		extras.putInt("schwierigkeit", r.schwierigkeit);
		extras.putInt("preis", r.preis);
		String[] zutaten = new String[r.zutaten.size()], mengen = new String[r.zutaten.size()];
		for (int i = 0; i < zutaten.length; i++) {
			zutaten[i] = r.zutaten.get(i).namezutat;
			// Amounts scale by portionNeu / portion; for example, 6 portions of a 4-portion recipe
			// give a factor of 1.5.
			mengen[i] = r.zutaten.get(i).toString(this, r.portionNeu / (float) r.portion);
		}
		extras.putStringArray("zutaten", zutaten);
		extras.putStringArray("mengen", mengen);

		final ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		final int pagerItem = pager.getCurrentItem();
		// If a list page is current, the detail goes after it; if a detail page is current, it is
		// replaced where it stands.
		final boolean push = !(fragments.get(pagerItem) instanceof RezeptDetailFragment);
		pager.setAdapter(null);
		if (push) {
			currentActivityState = 1;
			// A copy of the page list as it was before the push.
			oldFragments.push(new ArrayList<Fragment>(fragments));
		}
		// A push keeps pages 0 to pagerItem and adds the detail page after them; a replace drops
		// the detail page at pagerItem and puts the new one there. Example: pushing from page 1
		// trims 3 pages to 2, and the detail page becomes page 2.
		while (fragments.size() > (push ? pagerItem + 1 : pagerItem))
			fragments.remove(fragments.size() - 1);
		fragments.add(Fragment.instantiate(this, RezeptDetailFragment.class.getName(), extras));
		pager.setAdapter(mPagerAdapter);

		// After the adapter reset, the pager is set back to the old index; dontTrackNextPageView
		// is true only during this jump.
		dontTrackNextPageView = true;
		pager.setCurrentItem(pagerItem, false);
		dontTrackNextPageView = false;
		// Hidden after the jump above, which shows it again for a list page.
		findViewById(R.id.tabbar).setVisibility(View.GONE);
		if (push)
			pager.post(new Runnable() {
				public void run() {
					pager.setCurrentItem(pagerItem + 1, true);
				}
			});
	}
}
