/*
 * Shows a name field limited to 16 characters. On OK it stores the encoded name padded or cut to
 * 16 bytes, halts radio polling, waits for the worker to go idle and then sets the rename mode,
 * which the worker acts on.
 */
package tw.com.pelvotix.mrs.password;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import java.util.Arrays;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;

/**
 * Asks for the device's new Bluetooth name and sends it as 16 zero-padded bytes (mode 28). The
 * device closes the link once it takes the name. It is shown not cancelable, so it has its own
 * cancel button.
 */
public class InputCodeDialog extends DialogFragment {

	public static InputCodeDialog newInstance() {
		return new InputCodeDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText nameText = new EditText(getActivity());
		// The filter counts characters, not bytes. copyOf below cuts a longer encoding to 16 bytes
		// and pads a shorter one with zeros, e.g. "Quad7" gives 5 bytes followed by 11 zeros.
		nameText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
		builder.setTitle(getResources().getString(R.string.dialog_title_change_name));
		builder.setView(nameText);
		builder.setNegativeButton(getResources().getString(R.string.dialog_btn_cancel), null);
		builder.setPositiveButton(getResources().getString(R.string.temp_warning_ok),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MRS.setBTName(Arrays.copyOf(nameText.getText().toString().getBytes(), 16));
				// Wait, at most MRS.WAIT_LIMIT, for the worker to be idle in mode 16, as every sender does
				MRS.setStopRadioFlag(true);
				// This runs on the main thread, so the UI is blocked for up to WAIT_LIMIT, in 100
				// ms steps; once the limit passes, the mode is set anyway.
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				MRS.setMode(MRS.MODE_CHANGE_BT_NAME);
			}
		});
		return builder.create();
	}
}
