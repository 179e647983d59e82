package de.telnedor.besorger;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import java.util.Vector;

/**
 * Recipes: search, own recipes and favourites, and a recipe's details.
 */
public class RezepteNewActivity extends AbstractBesorgerActivity {

	@Override
	public void initialisePaging() {
		if (fragments == null) {
			fragments = new Vector<Fragment>();
			mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
			ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
			pager.setAdapter(mPagerAdapter);
			pager.setOnPageChangeListener(this);
		}
	}
}
