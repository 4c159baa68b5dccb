/*
 * Draws an attitude line bitmap turned by the roll angle and moved down by the pitch value read
 * from MRS. A timer thread wakes every 40 ms, rebuilds the rotated bitmap and posts a redraw.
 * onDraw sizes the crop on its first call, then draws the latest bitmap at a fixed spot plus the
 * pitch offset. Ticks stop once MRS reports no device connection.
 */
package tw.com.pelvotix.mrs.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;

public class AttitudeView extends View {

	private Bitmap     bm;
	private Bitmap 	   bm2;
	private Matrix     matrix;
	private Timer      timer;
	private boolean    isInit = false;
	private Resources  res;
	private int 	   width;
	private int 	   height;
	private int        bitmapX;
	private int        bitmapY;
	/**
	 * Written by the timer thread and read in onDraw as a vertical offset in pixels.
	 */
	private int        PitchAttitude;

	public AttitudeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		res = context.getResources();	
		bm  = BitmapFactory.decodeResource(res, R.drawable.att_line);
		width  = bm.getWidth();
		height = bm.getHeight();
		matrix = new Matrix();
		timer  = new Timer();
		timer.schedule(new MyTask(), 0, 40);
	}
	
	/**
	 * Runs on the first draw, when the view has its size. For a 1200 by 500 view, bitmapX is
	 * 1200/15*2 = 160, bitmapY is (int)(100*0.85) = 85, and width becomes 1200/4*3 = 900.
	 */
	private void init() {
		isInit = true;

		if (this.getWidth() > 1000) {
			bitmapX = this.getWidth()/15*2;
			bitmapY = (int) ((this.getHeight()/5)*0.85);
			width = this.getWidth()/4*3;
			bm2 = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);			
		} else {
			bitmapX = this.getWidth()/15*2;
			bitmapY = (int) ((this.getHeight()/5)*0.85);
			width = this.getWidth()/4*3;
			bm2 = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		}		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (!isInit) {
			init();
		}	
	
		// 依位置及圖片屬性畫到 Canvas 中
		canvas.drawBitmap(bm2, bitmapX, bitmapY + PitchAttitude, null);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The view leaves the window only with its page, which inflates a new one when it shows
		// again, so its timer ends here, connected or not.
		timer.cancel();
	}

	private class MyTask extends TimerTask {
		@Override
		public void run() {
			int RollAttitude = -1 * MRS.getRollAttitude();
			PitchAttitude = MRS.getPitchAttitude();
			
			// A new matrix each tick keeps each rotation from piling onto the previous one.
			matrix = new Matrix();
			matrix.postRotate(RollAttitude);
			bm2 = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);			
			
			// After a lost connection this tick still rebuilds the bitmap and posts one last
			// frame.
			if (!MRS.getDeviceConnectFlag()) { 
				timer.cancel();
			}		
						
			postInvalidate(); // 更新显示
		} // end of run()		
	} // end of MyTask class
}
