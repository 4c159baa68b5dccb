/*
 * Binds one parameter of the shared ParamDatas to a numeric EditText and the layout around it.
 * initParameterEditText must run first, because it sets the parameter index and the views that
 * updateParameterEditText uses. When the user confirms, the text is parsed, checked against the
 * property's range, converted to the stored form, saved and flagged through MRS. The field is then
 * rewritten from the saved value, and focus moves to the layout so the keyboard hides.
 */
package tw.com.pelvotix.mrs.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.struct.ParamDatas;
import tw.com.pelvotix.mrs.struct.Property;

public class EditTextManager {
	private static final boolean   D = true;
	private static final String TAG = "MRSEditTextManager";
	
	private MRS        mrs;
	private Context    mContext;
	private FragmentActivity mActivity;
	private ParamDatas para;
	private Property   pro;
	private int        paraName;	
	public  EditText   mEditText;
	public  LinearLayout mEditTextArea;
	
	public EditTextManager(FragmentActivity activity) {		
		mActivity = activity;
		mContext  = mActivity.getBaseContext();
		para      = MRS.getParameter();
	}

	public void initParameterEditText(int name, EditText editText, LinearLayout editTextArea) {
		
		paraName = name;
		pro = para.getProperty(paraName);
		
		mEditText = editText;
		mEditTextArea = editTextArea;
		
		// The layout takes focus itself before its children, so the requestFocus after a commit
		// lands on it and its listener hides the soft keyboard.
		mEditTextArea.setFocusable(true);
		mEditTextArea.setFocusableInTouchMode(true);
		mEditTextArea.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		mEditTextArea.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (D) Log.d(TAG, "Edit Text Area: " + hasFocus);
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);									
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}				
			}
		});
		
		mEditText.setSelectAllOnFocus(true);
		mEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (D) Log.d(TAG, "onKey -> KeyEvent: " + event + " KeyCode: " + keyCode);
				
				// Arrow keys are consumed here, so they neither move the cursor nor move focus out
				// of the field.
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
					return true;
				}
				return false;
			}
			
		});
		
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (D) Log.d(TAG, "onEditorAction -> KeyEvent: " + event + " ActionID: " + actionId);
				
				// 收到Enter鍵之後的動作
				boolean handled = false;
				
		        // The soft keyboard reports Done or Next with a null event. A hardware Enter
		        // counts only on key down, so its key up is not handled a second time.
		        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
		            // 按下數字鍵盤或鍵盤Enter鍵 & 預設值為 Done (軟鍵盤)   
		        	
		        	// 更新參數
		        	float value;
		        	String input = mEditText.getText().toString();
		        	
		        	// Empty input falls back to the property default, shown as a whole number.
		        	if (input.isEmpty()) {
		        		mEditText.setText(String.valueOf((int)pro.getDefaultValue()));
		        		value = pro.getDefaultValue();
		        	} else {
		        		try {
		        			value = Float.valueOf(input);
		        		} catch(Exception e) {
		        			Log.e(TAG, "Input: " + input + " " + e.toString());
		        			value = pro.getDefaultValue();
		        		}
		        		
		        		// Out-of-range values are clamped and the field shows the bound, so with
		        		// min 0 and max 100, typing 150 stores 100. Unparsable text takes the
		        		// default before this check.
		        		if (value < pro.minValue) {
		        			mEditText.setText(String.valueOf((int)pro.minValue));
		        			value = pro.minValue;
		        		} else if (value > pro.maxValue) {
		        			mEditText.setText(String.valueOf((int)pro.maxValue));
		        			value = pro.maxValue;
		        		}
		        	}
		        	if (D) Log.d(TAG, "Value: " + value);
		        	
		        	// The value is stored in its converted form. updateParameterEditText converts
		        	// it back and truncates it to int, so the field shows what was actually saved.
		        	float data = para.ParserUItoMCU(paraName, value);			
					para.set(paraName, data);					
					MRS.setUpdateParaName(paraName);
		        	updateParameterEditText();
		        	mEditTextArea.requestFocus();
		        	
		            handled = true;
		        }
		        
		        return handled;
			}
		});
	}
	
	public void updateParameterEditText() {
		float data = para.get(paraName);
		int value = (int)para.ParserMCUtoUI(paraName, data);;		
		mEditText.setText(String.valueOf(value));
		mEditText.clearFocus();
	}	
}
