package tw.com.pelvotix.mrs.parameterpage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.pelvotix.mrs.R;

/**
 * Lists the parameter pages by name; tapping one scrolls the host pager to that page and closes
 * the dialog.
 */
public class ParameterPageMenuDialog extends DialogFragment implements AdapterView.OnItemClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = "MRSParameterPageMenuDialog";
	@SuppressWarnings("unused")
	private static final boolean D = true;
	
	public static ParameterPageMenuDialog newInstance() {
		ParameterPageMenuDialog parameterPageMenuDialog = new ParameterPageMenuDialog();
	    return parameterPageMenuDialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		listView.setOnItemClickListener(this);
		
		// The list position is used directly as the pager index. These entries must stay in the
		// same order as the pager pages, starting at position 0.
		String itemName[] = {
				"MRS飛行控制器設定",
				"接收器", "遙控器", "飛行機選擇",
				"感度設定", "相機設定",
				"雲台設定", "影像定位系統",
				"安全保護設定", "燈號設定",
				"飛行前檢測", "OSD顯示設定",
				"尋機功能"
		};
		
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
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "COUNT=" + parent.getAdapter().getCount());
		((ParameterPageActivity) getActivity()).setCurrentPage(position);
		this.dismiss();
	}
}
