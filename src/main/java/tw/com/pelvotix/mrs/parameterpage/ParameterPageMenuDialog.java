/*
 * Lists the host pager's page titles in a dialog; tapping one moves the pager to that page and
 * closes the dialog. The titles come from the adapter of the ViewPager with id parameter_pager in
 * the host activity, and the tap goes to ParameterPageActivity.setCurrentPage, so the dialog works
 * only when shown from that activity.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.view.ViewPager;

public class ParameterPageMenuDialog extends DialogFragment implements AdapterView.OnItemClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = "MRSParameterPageMenuDialog";
	@SuppressWarnings("unused")
	private static final boolean D = true;
	
	public static ParameterPageMenuDialog newInstance() {
	    return new ParameterPageMenuDialog();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		listView.setOnItemClickListener(this);
		
		// The list position is used directly as the pager index, so the entries are the host
		// pager's own page titles, in its order and for its page list.
		PagerAdapter pages = ((ViewPager) getActivity().findViewById(R.id.parameter_pager)).getAdapter();
		// One entry per adapter page; every page title must be non-null, or toString() throws
		// here.
		String itemName[] = new String[pages.getCount()];
		for (int i = 0; i < itemName.length; i++)
			itemName[i] = pages.getPageTitle(i).toString();
		
		// SimpleAdapter binds each map's "item" value to the pager_menu_item_name text view, one
		// row per title.
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (String item: itemName) {
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("item", item);
			list.add(hm);
		}
		
		String [] from ={"item"};
		int [] to = {R.id.pager_menu_item_name};
		
		SimpleAdapter adapter = new SimpleAdapter(getActivity(),
				list,
				R.layout.pager_menu_item,
				from,
				to);
		listView.setAdapter(adapter);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
	    builder.setTitle(getResources().getString(R.string.pager_menu_title));
	    builder.setView(listView);
	    return builder.create();
	}
	
	/**
	 * Moves the pager to the tapped row's position with animation, then dismisses the dialog.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "COUNT=" + parent.getAdapter().getCount());
		((ParameterPageActivity) getActivity()).setCurrentPage(position);
		this.dismiss();
	}
}
