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

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		hideTabbar = args != null && args.getBoolean("hideTabbar");
	}

	@Override
	public void onResume() {
		super.onResume();
		if (trackThisView) {
			trackThisView = false;
			AnalyticsHelper.trackPage(TAG, getActivity());
		}
	}

	/** Loads the data again and redraws; does nothing while the page is not attached. */
	public void reload() {
		if (getActivity() == null)
			return;
		loadData();
		reDisplay();
	}

	/** Redraws the rows from the data already loaded. */
	public void reDisplay() {
		if (getListAdapter() != null)
			((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}
}
