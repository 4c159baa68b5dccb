/*
 * Builds a styled alert dialog with a title, a message and one or two buttons whose click handlers
 * come from the caller. The static newInstance methods are how it is created: they store the texts
 * as arguments and attach the listeners. onCreateDialog reads both back when the dialog is built.
 */
package tw.com.pelvotix.mrs.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import tw.com.pelvotix.mrs.R;

public class WarningDialog extends DialogFragment {
	
	private static final String TAG = "MRSWarningDialog";
	private static final boolean DEBUG = true;

	/**
	 * The texts go into the arguments Bundle, so each dialog keeps its own, also when it is built
	 * again after its process was ended. The listeners belong to this instance and are not kept
	 * past it.
	 */
	private android.content.DialogInterface.OnClickListener mPositiveButtonOnClickListener = null ;
	private android.content.DialogInterface.OnClickListener mNegativeButtonOnClickListener = null ;
    

    
	/**
	 * Every text is stored under a fixed key that onCreateDialog reads back. A listener may be
	 * null, and the button then only closes the dialog.
	 */
	public static WarningDialog newInstance(
			String title, 
			String message,
			String positiveButtonText, 
			android.content.DialogInterface.OnClickListener positiveButtonOnClickListener ,
			String negativeButtonText, 
			android.content.DialogInterface.OnClickListener negativeButtonOnClickListener 
			) {
        
		WarningDialog warningDialog = new WarningDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("positiveButtonText", positiveButtonText);
		args.putString("negativeButtonText", negativeButtonText);
		warningDialog.setArguments(args);
		warningDialog.mPositiveButtonOnClickListener = positiveButtonOnClickListener ;
		warningDialog.mNegativeButtonOnClickListener = negativeButtonOnClickListener ;

		return warningDialog;
    }	
	


	public static WarningDialog newInstance(
			String title, 
			String message,
			String positiveButtonText, 
			android.content.DialogInterface.OnClickListener positiveButtonOnClickListener  
			) {
        
		// Unlike the six-argument form, this one shows no negative button.
		WarningDialog warningDialog = new WarningDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("positiveButtonText", positiveButtonText);
		warningDialog.setArguments(args);
		warningDialog.mPositiveButtonOnClickListener = positiveButtonOnClickListener ;
		
		return warningDialog;
    }	
	

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
       // Relies on the arguments Bundle that newInstance set, so each text is read under the same
       // key it was stored with.
       AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.dialog);
       Bundle args = getArguments();
       builder.setTitle(args.getString("title"));
       builder.setMessage(args.getString("message"));
       builder.setPositiveButton(args.getString("positiveButtonText"),mPositiveButtonOnClickListener);
       // A key that was never stored yields null here, which the builder treats as no button.
       builder.setNegativeButton(args.getString("negativeButtonText"),mNegativeButtonOnClickListener);
        
        return builder.create();
        
    }
   
   
  
}
