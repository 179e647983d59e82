/*
 * Runs the account screen on the shared pager, with the login page fixed at index 0 and at most
 * one more page at index 1. The layout buttons call the public handlers here, which cast the page
 * at the expected index and forward to it, so each handler must match the page held there.
 * openPage replaces index 1 and slides to it, and onPageSelected picks the title from the kind of
 * page at index 1.
 */
package de.telnedor.besorger;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.Vector;

/**
 * The account: page 0 logs in or out; the new-account or the forgotten-password page is shown
 * after it on demand. The pages' buttons call the handlers here, as in SyncsettingsNewActivity.
 */
public class AccountActivity extends AbstractBesorgerActivity {

	@Override
	public void initialisePaging() {
		// Built only once; a recreation that still has pages keeps them.
		if (fragments == null || fragments.size() <= 0) {
			fragments = new Vector<Fragment>();
			fragments.add(Fragment.instantiate(this, AccountLoginFragment.class.getName()));
			attachPager();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.konto);
		findViewById(R.id.tabbar).setVisibility(View.GONE);
	}

	/** Shows the page after the login page, in place of the one shown there before. */
	void openPage(Class<? extends Fragment> page) {
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		// The adapter is detached before the list changes and attached again afterwards, so the
		// pager rebuilds its pages from the new list.
		pager.setAdapter(null);
		// Everything past the login page is dropped, so index 1 always holds the page just asked
		// for.
		while (fragments.size() > 1)
			fragments.remove(1);
		fragments.add(Fragment.instantiate(this, page.getName()));
		pager.setAdapter(mPagerAdapter);
		pager.setCurrentItem(1, true);
	}

	/** The tab bar stays hidden; each page shows its own title. */
	@Override
	public void onPageSelected(int position) {
		getSupportActionBar().setTitle(position == 0 ? R.string.konto
				: fragments.get(1) instanceof AccountNewAccountFragment ? R.string.neues_konto : R.string.passwort_vergessen);
	}

	public void check_data(View v) {
		((AccountLoginFragment) fragments.get(0)).check_data();
	}

	public void delete_data(View v) {
		((AccountLoginFragment) fragments.get(0)).delete_data();
	}

	public void new_account(View v) {
		openPage(AccountNewAccountFragment.class);
	}

	public void create_new_account(View v) {
		((AccountNewAccountFragment) fragments.get(1)).create_new_account();
	}

	public void password_vergessen(View v) {
		openPage(AccountVergessenFragment.class);
	}

	public void password_remindme(View v) {
		((AccountVergessenFragment) fragments.get(1)).password_remindme();
	}
}
