/*
 * Shows a fixed layout with no logic of its own; back() finishes the activity.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import tw.com.pelvotix.mrs.R;

public class Color_Page extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_color__page);
	}

	public void back(View v) {
		finish();
	}
}
