package de.telnedor.besorger;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.telnedor.config.AnalyticsHelper;

import java.util.Vector;

/**
 * One-page pager hosting ZwillingsspielFragment. The menu restarts the game in 4x4 or 6x6.
 */
public class ZwillingsspielActivity extends AbstractBesorgerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        System.out.println("ZwillingsspielActivity onCreate");
        //support action bar compatibility
		//ActionBar -start--------------
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
		setActionbarTitleSize();
		TextView view;
		//ActionBar -end----------------
		getSupportActionBar().setTitle(R.string.zwillingsspiel);
        view = (TextView)findViewById(R.id.header_text);
		findViewById(R.id.tabbar).setVisibility(View.GONE);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Page name reported to analytics on each resume.
    	AnalyticsHelper.trackPage("Zwillingsspiel", this);
    }

	@Override
	public void initialisePaging() {
		// Creates the single game page only once; later calls keep the running game.
		if ((fragments==null) || (fragments.size()<=0)){
			fragments = new Vector<Fragment>();
			fragments.add(Fragment.instantiate(this, ZwillingsspielFragment.class.getName()));
			mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
			ViewPager pager = (ViewPager)super.findViewById(R.id.viewpager);
			pager.setAdapter(null);
			pager.setAdapter(this.mPagerAdapter);
			pager.setOnPageChangeListener(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_zwillingsspiel, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// start a new game in the chosen size, otherwise let the superclass handle the item
		int id = item.getItemId();

		// Both new-game items expect page 0 to be a ZwillingsspielFragment.
		if (id == R.id.action_newgame_4x4) {
			((ZwillingsspielFragment)fragments.get(0)).init4X4Game();
			return true;
		}else{
			if (id == R.id.action_newgame_6x6) {
				((ZwillingsspielFragment)fragments.get(0)).init6X6Game();
				return true;
			}
		}

		// Items other than the two game sizes go to the superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * set the given ZwillingsspielFragment as fragment 0 of the fragments,
	 * if there is already at least one fragment.
	 * @param f the fragment to set
	 */
	public void setZwillingsspielFragment(ZwillingsspielFragment f){
		// Does nothing before paging is initialised, so an early call leaves f unused.
		if ((fragments!=null) && (fragments.size()>0)){
			fragments.set(0, f);
		}
	}
	
}
