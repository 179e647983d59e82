/*
 * Help screen built on the shared pager activity. Its pager holds a single HilfeFragment page, the
 * tab bar is hidden, and the action bar shows a standard title from R.string.hilfe. Each resume
 * logs a page view.
 */
package de.telnedor.besorger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;

import de.telnedor.config.AnalyticsHelper;

import java.util.Vector;

public class HilfeActivity extends AbstractBesorgerActivity
{


	@Override
	public void initialisePaging()
	{

		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);

		this.fragments = new Vector<Fragment>();
		this.fragments.add(Fragment.instantiate(this, HilfeFragment.class.getName()));
		this.mPagerAdapter = new PagerAdapter(super.getSupportFragmentManager());
		pager.setAdapter(this.mPagerAdapter);
		// The activity itself listens for page changes.
		pager.setOnPageChangeListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		findViewById(R.id.tabbar).setVisibility(View.GONE);

		final ActionBar actionbar = getSupportActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionbar.setDisplayShowTitleEnabled(true);
		setActionbarTitleSize();
		actionbar.setTitle(R.string.hilfe);

	}

	@Override
	public void onResume()
	{
		super.onResume();

		AnalyticsHelper.trackPage("Hilfe", this);
	}

}
