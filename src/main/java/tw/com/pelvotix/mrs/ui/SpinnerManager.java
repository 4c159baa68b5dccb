/*
 * Connects a Spinner to one entry of the MRS parameter data, either by list position converted
 * through ParserUItoMCU or by the value carried by each Item. Choosing an entry writes the
 * parameter at once, and the update methods move the selection back to match the stored value.
 * Each init call replaces the parameter index, spinner and item list, so one manager serves one
 * spinner at a time.
 */
package tw.com.pelvotix.mrs.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.struct.ParamDatas;
import tw.com.pelvotix.mrs.struct.Property;

public class SpinnerManager {
	private static final boolean D = true;
	
	private static final String TAG = "MRSSpinnerManager";
	private MRS mMRS;
    private ParamDatas para;
    private Property pro;
	private int paraName;
	private Context mContext;
	
	/**
	 * Set only by the initObjectSpinner methods; updateObjectSpinner searches it.
	 */
	private Item[] items; 
	
	public Spinner spinner;
	public TextView title;
	
	public SpinnerManager(Context context) {
		this.mContext = context;
		para = MRS.getParameter();
	}
	
	/**
	 * The selected position is converted to the MCU scale, stored, and announced through
	 * MRS.setUpdateParaName. A selection made by updateSpinner can also reach this listener and
	 * write the value back.
	 */
	public void initSpinner(int Name, View v, String titleText, int resId, String[] strArray) {
		paraName = Name;
		title = (TextView) v.findViewById(R.id.sp_title);
		spinner = (Spinner) v.findViewById(R.id.sp_spinner);
		
		title.setText(titleText);
		
		ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(mContext, resId, strArray);
		spinner.setAdapter(listAdapter);
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				float data = para.ParserUItoMCU(paraName, position);
				para.set(paraName, data);
				MRS.setUpdateParaName(paraName);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Reverse mapping: stored value to a UI index, truncated by the int cast and used directly as
	 * the spinner position.
	 */
	public void updateSpinner() {
		float data = para.get(paraName);
		int val = (int)para.ParserMCUtoUI(paraName, data);
		spinner.setSelection(val);
	}

	//For Object Item Mapping
	public void initObjectSpinner(int Name, Spinner s, int resId, Item[] item) {
		paraName = Name;
		spinner = s;
		items = item;
		ArrayAdapter<Item> itemAdapter = new ArrayAdapter<Item>(mContext, resId, items);
		spinner.setAdapter(itemAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Item item = (Item) spinner.getSelectedItem();
				float data = item.getValue();
				para.set(paraName, data);
				MRS.setUpdateParaName(paraName);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * Same as the other form but with a separate drop-down layout; this listener stores the value
	 * without calling MRS.setUpdateParaName.
	 */
	public void initObjectSpinner(int Name, Spinner s, int resId1, int resId2, Item[] item) {
		paraName = Name;
		spinner = s;
		items = item;
		ArrayAdapter<Item> itemAdapter = new ArrayAdapter<Item>(mContext, resId1, items);
		itemAdapter.setDropDownViewResource(resId2);
		spinner.setAdapter(itemAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Item item = (Item) spinner.getSelectedItem();
				float data = item.getValue();
				para.set(paraName, data);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * Linear search for an item whose value equals the stored float exactly. If none matches, or
	 * the list is empty, it logs the value and selects position 0.
	 */
	public void updateObjectSpinner() {
		float data = para.get(paraName);
		int val = 0;
		
		while(true) {
			if (val >= items.length) break;
			if (data == items[val].getValue()) break;
			val++;
		}
		if (val < items.length) {
			spinner.setSelection(val);
		} else {
			if (D) Log.e(TAG, "Spinner item error. data: "+data);
			spinner.setSelection(0);
		}
	}
	
	/**
	 * Pairs a stored value with its display label; toString returns the label, which is what
	 * ArrayAdapter shows.
	 */
	public static class Item {
		private String mContent;
		private float mValue;

		public Item(float value, String content) {
			mValue = value;
			mContent = content;
		}

		public float getValue() {
			return mValue;
		}

		public String getContent() {
			return mContent;
		}

		@Override
		public String toString() {
			return mContent;
		}

	} //end of Item
}
