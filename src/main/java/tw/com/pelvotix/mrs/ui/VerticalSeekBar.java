/*
 * Every size SeekBar sees is swapped, so it lays out a horizontal bar as long as this view is
 * tall. Drawing rotates that bar upright, and touches are mapped by hand.
 */
package tw.com.pelvotix.mrs.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged vertically: 0 at the bottom, the maximum at the top. The bar is laid
 * out as a horizontal SeekBar with width and height swapped, and drawn turned by -90 degrees.
 */
public class VerticalSeekBar extends SeekBar {

	/**
	 * Kept because onTouchEvent replaces SeekBar's touch handling and must call the tracking
	 * callbacks itself.
	 */
	private OnSeekBarChangeListener listener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The specs go in swapped, so the measured sizes are swapped back to fit this view.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Rotating, then translating by the height, puts the bar's start at the bottom: a point x
		// along the bar lands at height minus x.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns false so that the gesture goes to the parent.
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (listener != null) listener.onStartTrackingTouch(this);
				// fall through: the press itself moves the thumb
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// The thumb follows the finger: with max 100 and height 200, y 50 gives 100 - 25 =
				// 75. ProgressBar clamps values dragged past either end.
				setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
				btnChange();
				if (event.getAction() == MotionEvent.ACTION_UP && listener != null) listener.onStopTrackingTouch(this);
				break;
			case MotionEvent.ACTION_CANCEL:
				if (listener != null) listener.onStopTrackingTouch(this);
				break;
		}
		// Every event is consumed, so the whole gesture comes here.
		return true;
	}

	/**
	 * Redraws the thumb at the current progress, after a setProgress from code. It sets no
	 * progress itself, so it may be called from onProgressChanged.
	 */
	public void btnChange() {
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		invalidate();
	}
}
