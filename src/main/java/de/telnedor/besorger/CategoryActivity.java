/*
 * Shows the category list and, on demand, an edit page for one category, as pages of a ViewPager
 * that the user cannot swipe. Page 0 is always the list fragment. Page 1 is added by editColor and
 * dropped again once the pager has come to rest back on page 0. The action bar switches between
 * the title and a custom done button for two modes: editing a category and reordering the list.
 * Both the done button and the back key end a mode through the same save or write-back steps. The
 * isReordering and exitUnsaved flags steer the menu and back handling.
 */
package de.telnedor.besorger;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import de.telnedor.config.AnalyticsHelper;
import de.telnedor.models.Category;

import java.util.Vector;

public class CategoryActivity extends AbstractBesorgerActivity {

	/**
	 * The category being edited; null means the edit page creates a new one. It is cleared once
	 * the edit is saved or left.
	 */
	Category editCat;
	/**
	 * While true, the options menu stays empty and back ends reordering instead of leaving the
	 * activity.
	 */
	public boolean isReordering;

	public void initialisePaging() {
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		this.fragments = new Vector<Fragment>();
		Bundle extras = new Bundle();
		((SwitchableViewPager) pager).setPagingEnabled(false);
		fragments.add(Fragment.instantiate(this,
				CategoryListFragment.class.getName(), extras));
		// The adapter shares the fragments vector, so adding or removing pages changes what it
		// shows.
		this.mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager());
		pager.setAdapter(this.mPagerAdapter);
		pager.setOnPageChangeListener(this);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showHelpBox(
				"Einführung",
				getResources().getString(R.string.hilfe_app_abteilung),
				"hilfe_app_abteilung", true);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// With the mask of title and custom view, showing the custom view swaps the title for the
		// done button, and showing the title swaps it back.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
		getSupportActionBar().setTitle(R.string.abteilungen);
		findViewById(R.id.tabbar).setVisibility(View.GONE);
		setActionbarTitleSize();
	}

	@Override
	public void onResume() {
		super.onResume();
		ViewPager pager = (ViewPager) super.findViewById(R.id.viewpager);
		// Page 1 is the edit page, so the analytics name follows which page is showing.
		if (pager.getCurrentItem() == 0) {
			AnalyticsHelper.trackPage("Abteilungen", this);
		} else {
			AnalyticsHelper.trackPage("AbteilungEditieren", this);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		ViewPager pager = (ViewPager) super.findViewById(R.id.viewpager);
		MenuInflater inflater = getMenuInflater();
		// The category actions appear only on the list page outside reordering.
		// supportInvalidateOptionsMenu calls elsewhere rebuild the menu when either condition
		// changes.
		if (pager.getCurrentItem() == 0 && !isReordering) {
			inflater.inflate(R.menu.menu_categories, menu);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_reorder) {
			action_reorder();
		} else if (item.getItemId() == R.id.action_new_category) {
			editColor(null);
		}
		// The item is always reported as handled, whatever the superclass returns.
		super.onOptionsItemSelected(item);
		return true;
	}

	public void action_reorder() {
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// Shows the custom view and hides the title.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		ViewGroup fertigBtnLayout = (ViewGroup) ((LayoutInflater) getSupportActionBar()
				.getThemedContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.fertigbutton, null);

		// find item from inflated layout and change its behaviour
		Button fertigBtn = (Button) fertigBtnLayout
				.findViewById(R.id.fertigbutton);
		// Home and up are hidden, so the done button or back is the only way out of reordering.
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		TypedValue outValue = new TypedValue();
		getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
		// Gives the button the theme's touch feedback for selectable items.
		fertigBtn.setBackgroundResource(outValue.resourceId);

		fertigBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((CategoryListFragment) fragments.get(0)).writeBackToDb();
				getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
				getSupportActionBar().setTitle(R.string.abteilungen);
				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setDisplayShowHomeEnabled(true);
				((CategoryListFragment) fragments.get(0)).disableDragging();
				isReordering = false;
				supportInvalidateOptionsMenu();
			}
		});
		getSupportActionBar().setCustomView(fertigBtnLayout);

		((CategoryListFragment) fragments.get(0)).enableDragging();
		isReordering = true;
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		findViewById(R.id.tabbar).setVisibility(View.GONE);

	}

	/**
	 * 
	 * @param cat
	 *            the category to be edited; if null: new category will
	 *            be created
	 */
	public void editColor(final Category cat) {
		AnalyticsHelper.trackPage("AbteilungEditieren", this);
		// Each new edit starts fresh, so the first failed save only warns.
		exitUnsaved = false;
		editCat = cat;
		final ViewPager pager = (ViewPager) this.findViewById(R.id.viewpager);
		// The adapter is detached before the page is added and then set again, so the pager picks
		// up the new page count.
		pager.setAdapter(null);
		if (cat != null) {
			Bundle params = new Bundle();
			params.putString("catname", cat.getName());
			params.putInt("color", cat.color);
			fragments.add(Fragment.instantiate(this,
					CreateCategoryFragment.class.getName(), params));
		} else
			fragments.add(Fragment.instantiate(this,
					CreateCategoryFragment.class.getName()));
		pager.setAdapter(this.mPagerAdapter);

		// The move to page 1 is posted so it runs after the pager has taken up the re-set adapter.
		pager.post(new Runnable() {
			public void run() {
				pager.setCurrentItem(1, true);
			}
		});
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		ViewGroup fertigBtnLayout = (ViewGroup) ((LayoutInflater) getSupportActionBar()
				.getThemedContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.fertigbutton, null);

		// find item from inflated layout and change its behaviour
		Button fertigBtn = (Button) fertigBtnLayout
				.findViewById(R.id.fertigbutton);
		TypedValue outValue = new TypedValue();
		getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
		fertigBtn.setBackgroundResource(outValue.resourceId);
		fertigBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// saveNewCategory returns false when the input cannot be saved. The first such
				// press shows a warning and sets exitUnsaved. A second press leaves the page
				// without saving. For example, an empty name warns on the first tap and returns to
				// the list on the second.
				if (!((CreateCategoryFragment) fragments.get(1))
						.saveNewCategory(editCat) && !exitUnsaved) {
					Toast.makeText(getBaseContext(), R.string.eingabe_zu_kurz,
							Toast.LENGTH_LONG).show();
					exitUnsaved = true;
				} else {
					editCat = null;
					getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
					getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
					getSupportActionBar().setTitle(R.string.abteilungen);
					AnalyticsHelper.trackPage("Abteilungen", CategoryActivity.this);
					supportInvalidateOptionsMenu();

					// now, let the user switch directly back to the categories
					ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
					// Page 1 stays in the vector until onPageScrollStateChanged sees the pager at
					// rest on page 0.
					pager.setCurrentItem(0, true);

					// the creation of a new Category will be done already in
					// CreateCategoryFragment.saveNewCategory
				}
			}
		});
		getSupportActionBar().setCustomView(fertigBtnLayout);
	}

	/**
	 * Set after one warned failed save, so the next done or back press leaves without saving.
	 */
	boolean exitUnsaved = false;

	@Override
	public void onPageScrollStateChanged(int state) {
		// The edit page is dropped only after the scroll back to page 0
		// has finished, never while it is still on screen.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			ViewPager pager = (ViewPager) this.findViewById(R.id.viewpager);
			// Removing the page also goes through detaching and re-setting the adapter, so the
			// pager's page count matches the vector again.
			if (fragments.size() == 2 && pager.getCurrentItem() == 0) {
				pager.setAdapter(null);
				fragments.remove(1);
				pager.setAdapter(this.mPagerAdapter);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back on the edit page follows the same save-or-warn rule as the done button. While the
		// pager still slides back to the list after leaving it, back acts as on the list.
		if (fragments.size() > 1 && ((ViewPager) findViewById(R.id.viewpager)).getCurrentItem() == 1) {
			if (!((CreateCategoryFragment) fragments.get(1)).saveNewCategory(editCat) && ! exitUnsaved) {
				Toast.makeText(getBaseContext(), R.string.eingabe_zu_kurz, Toast.LENGTH_LONG).show();
				exitUnsaved = true;
			}
			else {
				editCat = null;
				getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
				getSupportActionBar().setTitle(R.string.abteilungen);
				supportInvalidateOptionsMenu();
				AnalyticsHelper.trackPage("Abteilungen", CategoryActivity.this);

				// now, let the user switch directly back to the categories
				ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
				pager.setCurrentItem(0, true);

			}
		} else if (isReordering) {
			// case: isReordering
			((CategoryListFragment) fragments.get(0)).writeBackToDb();
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
			getSupportActionBar().setTitle(R.string.abteilungen);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			((CategoryListFragment) fragments.get(0)).disableDragging();
			isReordering = false;
			supportInvalidateOptionsMenu();

		} else
			super.onBackPressed();
	}
}
