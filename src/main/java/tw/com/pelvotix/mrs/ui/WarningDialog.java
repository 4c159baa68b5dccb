package tw.com.pelvotix.mrs.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import tw.com.pelvotix.mrs.R;

/**
 * Builds a simple alert dialog from values handed to newInstance.
 */
public class WarningDialog extends DialogFragment {
	
	private static final String TAG = "MRSWarningDialog";
	private static final boolean DEBUG = true;

	/**
	 * These fields are static, so every instance shares them and each newInstance call overwrites
	 * the last. Nothing goes into the arguments Bundle, so a dialog built later reads whatever was
	 * set most recently.
	 */
	private static String mTitle = null ;
	private static String mMessage = null ;
	private static String mPositiveButtonText = null ;
	private static String mNegativeButtonText = null ;
	private static android.content.DialogInterface.OnClickListener mPositiveButtonOnClickListener = null ;
	private static android.content.DialogInterface.OnClickListener mNegativeButtonOnClickListener = null ;
    

    
	public static WarningDialog newInstance(
			String title, 
			String message,
			String positiveButtonText, 
			android.content.DialogInterface.OnClickListener positiveButtonOnClickListener ,
			String negativeButtonText, 
			android.content.DialogInterface.OnClickListener negativeButtonOnClickListener 
			) {
        
		WarningDialog warningDialog = new WarningDialog();
		mTitle = title ;
		mMessage = message ;
		mPositiveButtonText = positiveButtonText ;
		mNegativeButtonText = negativeButtonText ;
		mPositiveButtonOnClickListener = positiveButtonOnClickListener ;
		mNegativeButtonOnClickListener = negativeButtonOnClickListener ;

		return warningDialog;
    }	
	


	public static WarningDialog newInstance(
			String title, 
			String message,
			String positiveButtonText, 
			android.content.DialogInterface.OnClickListener positiveButtonOnClickListener  
			) {
        
		// Unlike the six-argument form, this one resets the negative button fields so that a stale
		// button from an earlier call does not appear.
		WarningDialog warningDialog = new WarningDialog();
		mTitle = title ;
		mMessage = message ;
		mPositiveButtonText = positiveButtonText ;
		mPositiveButtonOnClickListener = positiveButtonOnClickListener ;
		// clear any negative button left over from an earlier call
		mNegativeButtonText = null ;
		mNegativeButtonOnClickListener = null ;
		
		return warningDialog;
    }	
	

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
       AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.dialog);
       builder.setTitle(mTitle);
       builder.setMessage(mMessage);
       // The button texts and listeners are read at build time, not when newInstance was called.
       builder.setPositiveButton(mPositiveButtonText,mPositiveButtonOnClickListener);
       builder.setNegativeButton(mNegativeButtonText,mNegativeButtonOnClickListener);
		Dialog dialog = builder.create();
        
        return dialog;
        
    }
   
   
  
}
