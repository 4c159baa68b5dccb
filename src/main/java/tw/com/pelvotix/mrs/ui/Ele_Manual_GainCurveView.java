package tw.com.pelvotix.mrs.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.pelvotix.mrs.MRS;

public class Ele_Manual_GainCurveView extends View {
	
	private int viewW;
	private int viewH;
	private int width;
	private int height;
	private int[] Gain_curve = MRS.getGainCurve();
	private Timer timer = new Timer();
	private boolean isInit = false;
	
	public Ele_Manual_GainCurveView(Context context, AttributeSet attrs) {
		super(context, attrs);	
		// A stop flag that a closed curve dialog set after its views had gone is not for this one.
		MRS.setStopTimerFlag(false);
		timer.schedule(new MyTask(), 0, 40);
	}
	
	private void init() {
		isInit = true;
		viewW = this.getWidth();
		viewH = this.getHeight();
		width = viewW/100;
		height = viewH/100;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (!isInit) {
			init();
		}	
		
		Paint paint = new Paint();		
		
	    paint.setColor(Color.WHITE);
	    paint.setStrokeWidth(10);
				
		canvas.drawLine(0, 0, 0, viewH, paint);
		canvas.drawLine(0, viewH, viewW, viewH, paint);
		canvas.drawLine(viewW*Gain_curve[6]/100, 0, viewW, viewH*(100-Gain_curve[7])/100, paint);
		
		Path path = new Path();
		paint.setColor(Color.GRAY);
		path.moveTo(viewW*Gain_curve[6]/100, 0);
		path.lineTo(0, 0);
		path.lineTo(0, viewH);
		path.lineTo(viewW, viewH);
		path.lineTo(viewW, viewH*(100-Gain_curve[7])/100);
		path.close();
		canvas.drawPath(path, paint);			
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The view leaves the window only with its dialog, which builds new views when it opens
		// again, so its timer ends here.
		timer.cancel();
	}

	private class MyTask extends TimerTask {
		@Override
		public void run() {
			if (MRS.getStopTimerFlag()) {
				MRS.setStopTimerFlag(false);
				timer.cancel();
			}
				
			postInvalidate(); // 更新显示
					
		} // end of run()
		
	} // end of MyTask class

}
