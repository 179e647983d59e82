/*
 * Adds a non-selectable sync-status header row and watches touches. A press while the first row is
 * at the top records its y, and a release far enough below it calls the refresh listener. The
 * header shifts every row down by one, so the click and long-click setters wrap the given
 * listeners and subtract the header count before passing positions on.
 */
package de.telnedor.besorger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list with a sync status line above its rows; pulling the list down from its top asks for a
 * refresh. Item listeners get the positions of the adapter's rows, without the status line.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/** How far, in dp, the list must be pulled down. */
	private static final int PULL_DP = 80;

	private final View header;
	private OnRefreshListener onRefreshListener;
	/**
	 * -1 means no pull is being tracked; a press that counts stores a y of 0 or more.
	 */
	private float downY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		header = LayoutInflater.from(context).inflate(R.layout.syncstatuscell, this, false);
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void setSyncStatusMessage(String message) {
		((TextView) header.findViewById(R.id.syncstatustext)).setText(message);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
		else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			// The release must still be at the top, and the distance is in pixels. For example, at
			// a density of 2.0 the finger must move more than 160 pixels down.
			if (downY >= 0 && getFirstVisiblePosition() == 0 && onRefreshListener != null
					&& ev.getY() - downY > PULL_DP * getResources().getDisplayMetrics().density)
				onRefreshListener.onRefresh();
			downY = -1;
		}
		// Every event still goes on to ListView, so scrolling and taps keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	@Override
	public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
		super.setOnItemLongClickListener(listener == null ? null : new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return listener.onItemLongClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}
}
