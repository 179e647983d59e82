package de.telnedor.besorger;

import android.widget.BaseAdapter;

/**
 * The adapter of an AbstractBesorgerListFragment.
 */
public abstract class AbstractBesorgerAdapter extends BaseAdapter {
}
