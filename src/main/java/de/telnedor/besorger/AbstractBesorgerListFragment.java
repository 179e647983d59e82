/*
 * Base for the list pages. Subclasses fill loadData, and reload runs it and then has the list
 * adapter redraw through notifyDataSetChanged. onCreate reads the hideTabbar argument. onResume
 * sends one analytics page report under TAG when the host activity has set trackThisView, and
 * clears the flag so later resumes stay silent.
 */
package de.telnedor.besorger;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.BaseAdapter;

import de.telnedor.config.AnalyticsHelper;

/**
 * A list page of an AbstractBesorgerActivity.
 */
public abstract class AbstractBesorgerListFragment extends ListFragment {

	/** The page name reported to the analytics. */
	public String TAG;
	/** Set by the argument "hideTabbar": the page is pushed over another one. */
	public boolean hideTabbar;
	/** Set by the activity's onResume: the next onResume reports this page once. */
	public boolean trackThisView;
	/** Tells this instance's log lines apart. */
	int r;

	abstract void loadData();

	/** Fragment.instantiate hands the arguments over without setArguments, so they are read here. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideTabbar = getArguments() != null && getArguments().getBoolean("hideTabbar");
	}

	@Override
	public void onResume() {
		super.onResume();
		if (trackThisView) {
			trackThisView = false;
			AnalyticsHelper.trackPage(TAG, getActivity());
		}
	}

	/**
	 * Loads the data again and redraws. A page that was never shown is left alone; one the pager
	 * has taken off for the moment is loaded, so it shows the new data when it comes back.
	 */
	public void reload() {
		if (getActivity() == null && getListAdapter() == null)
			return;
		loadData();
		reDisplay();
	}

	/** Redraws the rows from the data already loaded. */
	public void reDisplay() {
		// A page whose view was never built has no adapter yet, so nothing is notified.
		if (getListAdapter() != null)
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}
}
