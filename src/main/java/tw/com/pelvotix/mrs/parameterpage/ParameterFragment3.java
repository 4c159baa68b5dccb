/*
 * Sets up a screen with one image button, managed by an ImageButtonManager bound to the
 * multi-rotor-mode parameter index. The manager gets a four-string confirmation dialog built from
 * string resources before its click handling is switched on. It is rebuilt each time the view is
 * created, and onStart runs the update hook whenever the fragment becomes visible.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.struct.Param;
import tw.com.pelvotix.mrs.ui.ImageButtonManager;

public class ParameterFragment3 extends Fragment {
	private final static String TAG = "MRSParameterFragment3";
	/**
	 * Compile-time switch for the lifecycle debug logs; while it is true, every callback logs
	 * under TAG.
	 */
	private final static boolean D = true;
	private ImageButtonManager ibmMultiRotorMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (D) Log.d(TAG, "++ onCreate ++");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (D) Log.d(TAG, "++ onCreateView ++");
		View v = inflater.inflate(R.layout.parameter_fragment3, container, false);
	
		// ImageButtonManager takes an array, so the single button is wrapped in a one-element
		// array.
		ImageButton[] imgbtnMultiRotorMode =
			{(ImageButton)v.findViewById(R.id.ppf3_multi_rotor_mode_0)};
		ibmMultiRotorMode = new ImageButtonManager(getActivity(), Param.multiRotorMode.Idx, imgbtnMultiRotorMode);
		ibmMultiRotorMode.setWarningDialog(
				getResources().getString(R.string.temp_warning_title_1),
				getResources().getString(R.string.warning_set_content),
				getResources().getString(R.string.temp_warning_yes),
				getResources().getString(R.string.temp_warning_no));
		ibmMultiRotorMode.setOnClickListener();

		return v;
	}

	@Override
	public void onStart() {
		if (D) Log.d(TAG, "++ onStart ++");
		super.onStart();
		updateMultiRotorMode();
	}

	private void updateMultiRotorMode() {
	}

	@Override
	public void onDestroy() {
		if (D) Log.d(TAG, "++ onDestroy ++");
		super.onDestroy();
	}

	@Override
	public void onStop() {
		if (D) Log.d(TAG, "++ onStop ++");
		super.onStop();
	}
}
