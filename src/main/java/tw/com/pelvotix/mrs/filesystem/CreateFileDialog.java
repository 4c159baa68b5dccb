/*
 * Prompts for a file name in an AlertDialog. On OK it hands the full path, the bare name and the
 * two ints given to newInstance back to the hosting MainActivity. Cancel only closes the dialog.
 */
package tw.com.pelvotix.mrs.filesystem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import tw.com.pelvotix.mrs.MainActivity;
import tw.com.pelvotix.mrs.R;

/**
 * Asks for a new file name in the folder OpenFileDialog is showing and saves there through
 * MainActivity.doFileTask. The name gets the .mrs extension, the only one OpenFileDialog lists.
 */
public class CreateFileDialog extends DialogFragment {

	/**
	 * The values are kept in the arguments Bundle, which the fragment framework restores when the
	 * dialog is recreated.
	 */
	public static CreateFileDialog newInstance(String oldPath, int fileType, int doWork) {
		CreateFileDialog dialog = new CreateFileDialog();
		Bundle args = new Bundle();
		args.putString("path", oldPath);
		args.putInt("fileType", fileType);
		args.putInt("doWork", doWork);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText nameText = new EditText(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
		builder.setTitle(getResources().getString(R.string.dialog_title_para_new));
		builder.setView(nameText);
		builder.setNegativeButton(getResources().getString(R.string.dialog_btn_cancel), null);
		builder.setPositiveButton(getResources().getString(R.string.temp_warning_ok),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = nameText.getText().toString();
				// The check ignores case: "log.MRS" is kept as typed, "log" becomes "log.mrs", and
				// an empty field becomes ".mrs".
				if (!name.toLowerCase().endsWith(".mrs"))
					name += ".mrs";
				// The stored path is the folder, and one slash joins it to the name, so "dir" and
				// "x.mrs" give "dir/x.mrs".
				Bundle args = getArguments();
				((MainActivity) getActivity()).doFileTask(args.getString("path") + "/" + name, name,
						args.getInt("fileType"), args.getInt("doWork"));
			}
		});
		return builder.create();
	}
}
