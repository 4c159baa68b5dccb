/*
 * Makes the pager tab strip ignore touches while it is disabled: onTouchEvent returns false
 * without passing the event on, so tapping a tab turns no page.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager's tab strip. While disabled, a tap on it does not change the page.
 */
public class PagerTabStripV22 extends PagerTabStrip {

	public PagerTabStripV22(Context context) {
		super(context);
	}

	public PagerTabStripV22(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isEnabled() && super.onTouchEvent(ev);
	}
}
