package de.telnedor.besorger;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.Vector;

/**
 * The account: log in or out, create an account, ask for a forgotten password.
 */
public class AccountActivity extends AbstractBesorgerActivity {

	@Override
	public void initialisePaging() {
		if (fragments == null || fragments.size() <= 0) {
			fragments = new Vector<Fragment>();
			fragments.add(Fragment.instantiate(this, AccountLoginFragment.class.getName()));
			mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
			ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
			pager.setAdapter(null);
			pager.setAdapter(mPagerAdapter);
			pager.setOnPageChangeListener(this);
		}
	}

	public void check_data(View v) {
		((AccountLoginFragment) fragments.get(0)).check_data();
	}

	public void delete_data(View v) {
		((AccountLoginFragment) fragments.get(0)).delete_data();
	}
}
