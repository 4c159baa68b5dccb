/*
 * Shows a screen with two buttons, each opening a dialog fragment: one for the normal parameters
 * and one for the advanced stabilize-gain page. Both dialogs are made non-cancelable, so back
 * presses and outside touches do not close them. They are shown through the activity's platform
 * fragment manager.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import tw.com.pelvotix.mrs.R;

public class ParameterFragment4 extends Fragment {
	private final static String TAG = "MRSParameterFragment4";
	private final static boolean D = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (D) Log.d(TAG, "++ onCreate ++");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (D) Log.d(TAG, "++ onCreateView ++");
		View v = inflater.inflate(R.layout.parameter_fragment4, container, false);
			
		Button btnNormal = (Button)v.findViewById(R.id.ppf4_parameter_normal);
		btnNormal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment df = Parameter_Normal.newInstance();
				df.setCancelable(false);							// forbid cancel dialog fragment
				// The dialog is a platform android.app.DialogFragment, so it goes to the
				// activity's platform FragmentManager rather than this support fragment's own
				// manager; the tag names the dialog in that manager.
				df.show(getActivity().getFragmentManager(), "Parameter_Normal_Dialog");
			}
		});

		Button btnAdvanced = (Button)v.findViewById(R.id.ppf4_parameter_advanced);
		btnAdvanced.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment df = Advanced_StablizeGain.newInstance();
				df.setCancelable(false);							// forbid cancel dialog fragment
				// Same pattern as the normal button, under its own tag.
				df.show(getActivity().getFragmentManager(), "Advanced_StablizeGain_Dialog");
			}
		});
		
		return v;
	}

	@Override
	public void onStart() {
		if (D) Log.d(TAG, "++ onStart ++");
		super.onStart();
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
