/*
 * Asks for a voltage calibration value in a dialog and passes it to MRS.setVoltageCalibration when
 * the positive button is pressed. A text watcher keeps the field to at most one decimal digit and
 * between 0 and 255, and resets the field when it cannot be parsed. The keyboard is shown when the
 * dialog opens and hidden when it is dismissed.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;

public class VoltageCalibrationDialog extends DialogFragment {
	private static final String TAG = "MRSVoltageCalibrationDialog";
	private static final boolean D = true;
	
	/**
	 * Static, so it refers to the field of the most recently created dialog; the positive-button
	 * listener reads it at click time.
	 */
	private static EditText voltageInputEditText;
	
	public static VoltageCalibrationDialog newInstance() {
	    return new VoltageCalibrationDialog();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    View DialogView =  inflater.inflate(R.layout.voltage_calibration_dialog, null);
	    
	    voltageInputEditText = (EditText) DialogView.findViewById(R.id.voltage_input);
	    voltageInputEditText.setText("0.0");
	    voltageInputEditText.addTextChangedListener (new TextWatcher(){
	    	@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				float max = 255, min = 0;
				int dotLimit = 1;
				int dotPos = text.indexOf(".");
				// Trims a second decimal digit: for "12.34", dotPos is 2 and two digits follow, so
				// delete(4, 5) leaves "12.3". A leading dot (dotPos 0) is not checked.
				if (dotPos > 0 && (text.length() - dotPos - 1 > dotLimit))
	            	s.delete(dotPos + dotLimit + 1, dotPos + dotLimit + 2);
				try {
					// Parses the text captured before the trim. A value above 255 becomes "255.0",
					// a value below 0 becomes "0.0", and unparsable text, such as an empty field
					// or a lone "-", is also reset to "0.0".
					float f = Float.valueOf(text);
					if (f > max) voltageInputEditText.setText("" + max);
					else if (f < min) voltageInputEditText.setText("" + min);
				} catch (Exception e) {
					if (D) Log.e(TAG, "" + e.toString());
					voltageInputEditText.setText("" + min);
				}
			}
	    });
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
	    builder.setTitle("");
	    builder.setView(DialogView);
	    builder.setPositiveButton("", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String strVoltage = voltageInputEditText.getText().toString();
				float voltage = Float.valueOf(strVoltage);
				MRS.setVoltageCalibration(voltage);
			}
		})
	    .setNegativeButton("", null);
	    Dialog dialog = builder.create();
	    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	    return dialog;
	}
	
	@Override
	public void onDismiss(final DialogInterface dialog) {
	    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Hides the keyboard through the window of the view focused in the dialog, before
	    // super.onDismiss tears the dialog down.
	    imm.hideSoftInputFromWindow(getDialog().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
	    super.onDismiss(dialog);
	}
}
