/*
 * Makes a group of image buttons act as a single choice for one parameter, with each button's
 * position in the array as the UI value. setWarningDialog has to be called before
 * setOnClickListener, which picks between a direct listener and a confirming dialog once, when the
 * listeners are attached. A choice that differs from the stored value highlights that button, dims
 * the rest, converts the position to the stored form and saves it in ParamDatas.
 * updateImageButtonState works the other way, from the saved value to the highlight.
 */
package tw.com.pelvotix.mrs.ui;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.struct.Param;
import tw.com.pelvotix.mrs.struct.ParamDatas;
import tw.com.pelvotix.mrs.struct.Property;

public class ImageButtonManager {
	private static final boolean   D = true;
	private static final String TAG = "MRSImageButtonManager";
	
	/**
	 * The chosen button gets full alpha and checkedColor, while the others are dimmed to 0.4 alpha
	 * and get uncheckedColor.
	 */
	private static final float   checkedAlpha    = 1.0f;
	private static final float   uncheckedAlpha  = 0.4f;	
	private static final String  checkedColor    = "#F044A1ED";
	private static final String  uncheckedColor  = "#00000000";
	
	private MRS       mrs;
	private Context   mContext;
	private FragmentActivity    mFragmentActivity;
	private ParamDatas para;
	private Property  pro;	
	private int paraName;

	private boolean dialogWarning = false;
	private String  warningTitle = null;
	private String  warningMessage = null;
	private String  warningPositiveButton = null;
	private String  warningNegativeButton = null;
	
	public  ImageButton[] imageButtons;
	
	public ImageButtonManager(FragmentActivity activity, int name, ImageButton[] imageButton) {	
		mFragmentActivity = activity;
		mContext     = mFragmentActivity.getBaseContext();
		
		paraName = name;
	
		imageButtons = imageButton;
		
		para   = MRS.getParameter();
	}
	
	public void setOnClickListener() {
		if (dialogWarning) {
			setOnWarningDialogClickListener();
		} else {
			setOnImageButtonClickListener();
		}
	}
	
	private void setOnImageButtonClickListener() {		
		
		for (ImageButton ib : imageButtons) {
			ib.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					// findViewById on the clicked view with its own id returns that view, which
					// the loop then finds by position. With three buttons, a click on the second
					// gives select 1. A view not in the array leaves select equal to the array
					// length.
					ImageButton selectImageButton = (ImageButton) v.findViewById(v.getId());
					int select = 0;
					while (select < imageButtons.length) {
						if (selectImageButton.equals(imageButtons[select])) {
							break;
						} else {
							select++;
						}
					}
					
					// Picking the value already stored changes nothing and flags no update.
					if (para.equalsUIvsMCU(paraName, select)) {
						return;
					} else {				
						for (int i=0 ; i<imageButtons.length ; i++) {
							if (i == select) {
								imageButtons[i].setAlpha(checkedAlpha);
								imageButtons[i].setBackgroundColor(Color.parseColor(checkedColor));
							} else {
								imageButtons[i].setAlpha(uncheckedAlpha);
								imageButtons[i].setBackgroundColor(Color.parseColor(uncheckedColor));
							}						
						}				
	
						float data = para.ParserUItoMCU(paraName, select);		
						para.set(paraName, data);
						
						MRS.setUpdateParaName(paraName);
					}
				}
			});
		}

	}
	
	public void setWarningDialog(String title, String message, String positiveButton, String negativeButton) {
		dialogWarning = true;
		warningTitle = title;
		warningMessage = message;
		warningPositiveButton = positiveButton;
		warningNegativeButton = negativeButton;
	}
	
	private void setOnWarningDialogClickListener() {		
		for (ImageButton ib : imageButtons) {
			ib.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					ImageButton selectImageButton = (ImageButton) v.findViewById(v.getId());
					int select = 0;
					while (select < imageButtons.length) {
						if (selectImageButton.equals(imageButtons[select])) {
							break;
						} else {
							select++;
						}
					}
					
					if (para.equalsUIvsMCU(paraName, select)) {
						return;
					} else {
						// The negative button has no listener, so cancelling leaves both the
						// highlight and the parameter as they were. Only the positive button
						// applies the choice.
						DialogFragment df = WarningDialog.newInstance(
								warningTitle,
								warningMessage,
								warningPositiveButton, new OnWarningDialogClickListener(select),
								warningNegativeButton, null);
						df.show(mFragmentActivity.getFragmentManager(), "Warning_Dialog");						
					}
				}
			});
		}

	}
	
	/**
	 * Holds the position chosen when the dialog opened, so the confirmed value is the one the user
	 * clicked.
	 */
	private class OnWarningDialogClickListener implements DialogInterface.OnClickListener {
		int select;
		
		public OnWarningDialogClickListener(int select) {
			this.select = select;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {			
			for (int i=0 ; i<imageButtons.length ; i++) {
				if (i == select) {
					imageButtons[i].setAlpha(checkedAlpha);
					imageButtons[i].setBackgroundColor(Color.parseColor(checkedColor));
				} else {
					imageButtons[i].setAlpha(uncheckedAlpha);
					imageButtons[i].setBackgroundColor(Color.parseColor(uncheckedColor));
				}						
			}				

			float data = para.ParserUItoMCU(paraName, select);		
			para.set(paraName, data);
			
			// A change of multi-rotor mode recomputes the rotor type and broadcasts a full UI
			// update, instead of flagging just this parameter.
			if (paraName == Param.multiRotorMode.Idx) {
				para.setMultiRotorType();
				
				Intent intent = new Intent();
				intent.setAction(MRS.BROADCAST_MESSAGE_UPDATE_UI);
				mFragmentActivity.sendBroadcast(intent);
			} else {
				MRS.setUpdateParaName(paraName);
			}
		}
	}
	
	public void updateImageButtonState() {
		float data = para.get(paraName);
		// A converted value outside 0 to length minus 1 leaves every button dimmed.
		int select = (int)para.ParserMCUtoUI(paraName, data);
		for (int i=0 ; i<imageButtons.length ; i++) {
			if (i == select) {
				imageButtons[i].setAlpha(checkedAlpha);
				imageButtons[i].setBackgroundColor(Color.parseColor(checkedColor));
			} else {
				imageButtons[i].setAlpha(uncheckedAlpha);
				imageButtons[i].setBackgroundColor(Color.parseColor(uncheckedColor));
			}						
		}
		// This is called whatever the parameter, so the rotor type is recomputed on every refresh.
		para.setMultiRotorType();
	}
}
