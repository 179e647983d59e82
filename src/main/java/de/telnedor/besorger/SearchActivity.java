/*
 * Runs a single search page on the shared pager, with the tab bar hidden and the search field
 * shown. The action bar shows a custom view whose button carries the shopping list's entry count,
 * which setAnzahl refreshes while page 0 is current. Pushed pages take over the bar and menu
 * through selectPushedPage and inflatePushedPageMenu. The button beside the field opens the typed
 * name through showArticleDetails, with the first hit's id when that hit has the same name.
 */
package de.telnedor.besorger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import java.util.Vector;

/**
 * Finds articles by name and puts them on the shopping list; the button beside the search field
 * opens the typed name as an article.
 */
public class SearchActivity extends AbstractBesorgerActivity implements View.OnClickListener {

	int anzahl;

	@Override
	public void initialisePaging() {
		if (fragments == null || fragments.size() <= 0) {
			fragments = new Vector<Fragment>();
			Bundle extras = new Bundle();
			extras.putBoolean("isSearchView", true);
			fragments.add(Fragment.instantiate(this, SearchFragment.class.getName(), extras));

			findViewById(R.id.tabbar).setVisibility(View.GONE);
			findViewById(R.id.sucheEditTextLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.sucheEditImg).setOnClickListener(this);

			attachPager();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainCaption = getString(R.string.artikel);
		showSearchBar();
		addSearchTextListener(true);
	}

	void showSearchBar() {
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		// Example: with 3 entries the button reads the liste string followed by " (3)".
		setFertigBtn(false, getString(R.string.liste) + " (" + anzahl + ")");
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		// Hidden on every page change, whether the new page is pushed or not.
		findViewById(R.id.tabbar).setVisibility(View.GONE);
		// A false from selectPushedPage brings back the search field and the bar.
		if (!selectPushedPage(position)) {
			findViewById(R.id.sucheEditTextLayout).setVisibility(View.VISIBLE);
			showSearchBar();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		inflatePushedPageMenu(menu);
		return true;
	}

	/** The number of entries on the shopping list, shown in the action bar. */
	public void setAnzahl(int anzahl) {
		this.anzahl = anzahl;
		// Other pages keep their own action bar, so it is redrawn only while page 0 is current.
		if (((ViewPager) findViewById(R.id.viewpager)).getCurrentItem() == 0)
			showSearchBar();
	}

	/** Opens the typed name as an article: the one of that name, or a new one. */
	@Override
	public void onClick(View v) {
		String name = ((EditText) findViewById(R.id.sucheEditText)).getText().toString();
		SearchFragment search = (SearchFragment) fragments.get(0);
		int artid = 0;
		// Only the first hit is compared, ignoring case; otherwise artid stays 0 and the typed
		// name opens a new article.
		if (search.artList != null && search.artList.size() > 0 && search.artList.get(0).name.equalsIgnoreCase(name))
			artid = search.artList.get(0).id;
		showArticleDetails(artid, 0, name);
	}
}
