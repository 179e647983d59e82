/*
 * Shows the imprint page as a single ImpressumFragment in the inherited view pager. The tab bar is
 * hidden, the action bar uses standard navigation with the title Impressum, and a page view is
 * reported to analytics on each resume.
 */
package de.telnedor.besorger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;

import de.telnedor.config.AnalyticsHelper;

import java.util.Vector;

public class ImpressumActivity extends AbstractBesorgerActivity {

	@Override
	public void initialisePaging() {
		ViewPager pager = ((ViewPager)findViewById(R.id.viewpager));
		
		fragments = new Vector<Fragment>();
	    fragments.add(Fragment.instantiate(this, ImpressumFragment.class.getName()));
	    
    	    // fragments and mPagerAdapter are inherited fields; the adapter is built only after
    	    // the list is filled.
    	    mPagerAdapter  = new PagerAdapter(super.getSupportFragmentManager());
	    
	    pager.setAdapter(mPagerAdapter);
		pager.setOnPageChangeListener(this); 
	}
	
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // With a single page, the tab bar has nothing to switch between.
      findViewById(R.id.tabbar).setVisibility(View.GONE);
      
      ActionBar actionbar = getSupportActionBar();
      actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	  actionbar.setDisplayShowTitleEnabled(true);
	  setActionbarTitleSize();
	  
	  actionbar.setTitle("Impressum");
  }

	@Override
	public void onResume() {
		super.onResume();
		
		AnalyticsHelper.trackPage("Impressum", this);
	}
}
