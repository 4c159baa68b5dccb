/*
 * Shows a page inflated from parameter_fragment14 with no views looked up and no listeners
 * attached. Each lifecycle callback only logs under TAG and then calls Fragment.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.com.pelvotix.mrs.R;

public class ParameterFragment14 extends Fragment{
	
	@SuppressWarnings("unused")
	private static final String TAG = "MRSParameterFragment14";
	@SuppressWarnings("unused")
	private static final boolean D = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "++ onCreate ++");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "++ onCreateView ++");
		// What the page shows is decided by the layout alone, since nothing in the returned view
		// is touched.
		return inflater.inflate(R.layout.parameter_fragment14, container, false);
	}

	@Override
	public void onStart() {
		Log.d(TAG, "++ onStart ++");
		super.onStart();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "++ onDestroy ++");
		super.onDestroy(); 

	}
	
	@Override 
	public void onStop() {
		Log.d(TAG, "++ onStop ++");
		super.onStop();
	}

}
