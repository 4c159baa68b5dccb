/*
 * Lets the caller switch page swiping off: with scroll false, both touch hooks return false
 * without calling the pager.
 */
package tw.com.pelvotix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The support ViewPager with swiping that can be turned off; setCurrentItem still moves it.
 */
public class ViewPager extends android.support.v4.view.ViewPager {
	private boolean scroll = true;

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScroll(boolean scroll) {
		this.scroll = scroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When it does not intercept, the child views keep receiving the touches.
		return scroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scroll && super.onTouchEvent(ev);
	}
}
