/*
 * Gates both touch paths of a ViewPager on one flag: while pagingEnabled is false,
 * onInterceptTouchEvent and onTouchEvent return false without calling the superclass, so the pager
 * neither steals nor handles swipes and its children still get their touches.
 */
package de.telnedor.besorger;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off; setCurrentItem works either way.
 */
public class SwitchableViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public SwitchableViewPager(Context context) {
		super(context);
	}

	public SwitchableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}
}
