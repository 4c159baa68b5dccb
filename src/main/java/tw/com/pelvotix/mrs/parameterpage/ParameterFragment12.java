/*
 * Shows a page with a spinner that offers three percentage choices. The selection callbacks are
 * empty, so a choice only changes what the spinner shows and is neither stored nor sent. Every
 * lifecycle method just logs and calls through to the superclass.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import tw.com.pelvotix.mrs.R;

public class ParameterFragment12 extends Fragment {
	private final static String TAG = "MRSParameterFragment12";
	private static final boolean D = true;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		if(D) Log.d(TAG,"++ onCreate ++");

		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if(D) Log.d(TAG,"++ onCreateView ++");
		
		View v = inflater.inflate(R.layout.parameter_fragment12, container, false);

		Spinner spinner = (Spinner) v.findViewById(R.id.ppf12_spinner);
		// The array order sets the positions that onItemSelected receives: 0 for 50%, 1 for 75%
		// and 2 for 100%.
		String[] list = {"50%", "75%", "100%"};
		ArrayAdapter<String> adp = new ArrayAdapter<String>(getActivity(),R.layout.spinner_style_type1, list);
		spinner.setAdapter(adp);
		spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener(){

			// Android also calls this once for the initial selection at position 0, so any code
			// added here will run when the page loads.
			@Override
			public void onItemSelected(AdapterView<?> av, View v, int position,
					long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		}); 

		return v;	
	}

	@Override
	public void onStart() {
		
		if(D) Log.d(TAG,"++ onStart ++");
		
		super.onStart();
	}
	
	@Override
	public void onDestroy() {
		
		if(D) Log.d(TAG,"++ onDestroy ++");
		
		super.onDestroy();
	}

	@Override
	public void onStop() {
		
		if(D) Log.d(TAG,"++ onStop ++");
		
		super.onStop();
	}
}
