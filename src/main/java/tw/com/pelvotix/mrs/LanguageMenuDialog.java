/*
 * Shows a language list in a dialog. A tap stores the matching LOCALES row in shared preferences,
 * closes the dialog and recreates the hosting activity from its own intent.
 */
package tw.com.pelvotix.mrs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the languages the app has strings for. A pick is stored as locale_language and
 * locale_country, and the home screen is started again, which applies it.
 */
public class LanguageMenuDialog extends DialogFragment implements AdapterView.OnItemClickListener {

	// Language and country of each entry of R.array.language_names, in the same order
	private static final String[][] LOCALES = { { "en", "" }, { "zh", "TW" } };

	public static LanguageMenuDialog newInstance() {
		return new LanguageMenuDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		listView.setOnItemClickListener(this);
		// The list positions index LOCALES directly, so language_names may have no more entries
		// than LOCALES has rows; tapping an extra entry would throw.
		listView.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.language_names)));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
		builder.setTitle(getResources().getString(R.string.language_title));
		builder.setView(listView);
		return builder.create();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Activity activity = getActivity();
		// commit() writes synchronously, so both values are stored before the activity is
		// restarted and reads them.
		activity.getSharedPreferences("tw.com.pelvotix", Context.MODE_PRIVATE).edit()
				.putString("locale_language", LOCALES[position][0])
				.putString("locale_country", LOCALES[position][1]).commit();
		dismiss();
		// The activity is fetched once, before dismiss(), and reused to finish and restart, which
		// relaunches the same activity class with the intent it was started with.
		activity.finish();
		activity.startActivity(activity.getIntent());
	}
}
