/*
 * Shows one parameter from MRS's parameter data in a TextView. The text is either a rounded number
 * in UI units or the label of the Item whose value equals the raw value. Each manager holds a
 * single parameter and view, and whichever init method was called last decides them. The matching
 * update method then refreshes the text.
 */
package tw.com.pelvotix.mrs.ui;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.struct.ParamDatas;
import tw.com.pelvotix.mrs.struct.Property;

public class TextViewManager {
	
	private static final String TAG = "MRSTextViewManager";
	private static final boolean DEBUG = true;

	private Context mContext;
	private MRS mrs ;	

	private Item[] items ;	
	private ParamDatas para;
	private Property pro;
	
	private int paraName;
	public TextView mTextView;
	
	public TextViewManager(Context context) {
		
		this.mContext = context;
		para = MRS.getParameter();
		
	}

	public void initValueTextView(int name,TextView textview) {		
		paraName = name;	
		mTextView = textview ;			

	}
		
	
	public void updateValueTextView() {	
			
    	// The raw value is converted to UI units and formatted with no decimals, so 12.6 shows as
    	// 13.
    	float data = para.ParserMCUtoUI(paraName, para.get(paraName));
    	mTextView.setText(String.format("%.0f", data));

	}	
	
	public void initObjectTextView(int name,TextView textview,Item[] Items) {

		paraName = name;	
		mTextView = textview ;	
		items = Items ;
		
	}	
	
	
	public void updateObjectTextView() {	
	
		int i;
    	float data = para.get(paraName);

    	// Items are matched by exact float equality on the unconverted value, and the first match
    	// wins.
    	for (i = 0; i < items.length; i++) {  		
    		if (data == items[i].getValue()) {            	
            	break ;
            }  	         		
    	}  
    	
    	// When no item matches, the loop ends with i equal to the length. The value is logged and
    	// the first item's label is shown instead.
    	if(i >= items.length){
    	    Log.e(TAG,"Text View item error. data: " + data);
    	    mTextView.setText(items[0].getContent());	    	    
    	} else {
    	   mTextView.setText(items[i].getContent());
    	}

	}	
	
	
    /**
     * Pairs a raw parameter value with the label shown for it.
     */
    public static class Item {
        private float mValue;
        private String mContent;
        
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
        
        /**
         * Returns the label, so widgets that render items through toString show the text rather
         * than the value.
         */
        public String toString() {
            return mContent;
        }
    }	
	
}
