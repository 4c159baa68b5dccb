/*
 * Runs a settings page for battery cell count, low-battery voltage level and ESC type, and sends
 * them to the connected device through the shared MRS state. onStart registers an UPDATE_UI
 * receiver, then reads the cell count, ESC bytes and parameters back from MRS to set the button
 * highlights and rebuild the voltage spinner. onStop unregisters that receiver. Picking 3 or 4
 * cells goes through a confirmation dialog, after which updateLowVoltage rebuilds the spinner. The
 * send buttons set the stop-radio flag, poll MRS for the wait mode and then set the next mode.
 * After an ESC send with calibration armed, the receiver shows a success or failure dialog.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.struct.Param;
import tw.com.pelvotix.mrs.struct.ParamDatas;
import tw.com.pelvotix.mrs.struct.Parser;
import tw.com.pelvotix.mrs.struct.Property;
import tw.com.pelvotix.mrs.ui.SpinnerManager;
import tw.com.pelvotix.mrs.ui.SwitchManager;
import tw.com.pelvotix.mrs.ui.WarningDialog;

public class ParameterFragment7 extends Fragment
{
	/**
	 * Constants
	 */

	private final static boolean D = true;
	/**
	 * D, just above, gates every Log.d call in this class, and TAG labels those log lines.
	 */
	private final static String TAG = "MRSParameterFragment7";

	private enum LPLevel
	{
		LPLevel1,
		LPLevel2,
		Length,
	};

	
	private Spinner spinner;

	/**
	 * Holds the cell count read from MRS in updateCellAndEsc. A count of 3 selects the LPLevel1
	 * voltage and 4 selects LPLevel2. Any other count disables both cell buttons and falls back to
	 * LPLevel1.
	 */
	private int checkCell = 3;
	/**
	 * Both tables are indexed by spinner position, not looked up by voltage. Each has 11
	 * descending entries, and the spinner list also runs from its highest level at index 0. For
	 * example, position 2 in 3-cell mode sends 360 to MRS.setVoltage.
	 */
	private int[] Voltage_3s = {367,363,360,357,353,350,347,343,340,337,333};
	private int[] Voltage_4s = {363,360,358,355,353,350,348,345,343,340,338};
	
	
	/**
	 * Switch Manager
	 */
	private SwitchManager smPowerOffEnable;


	/**
	 * Spinner Manager
	 */
	private SpinnerManager spmPowerOffTime;

	private Button Cell3;
	private Button Cell4;
	/**
	 * Mirrors checkCell == 4. The cell buttons read it to skip the dialog when the requested count
	 * is already active.
	 */
	private boolean isFourCells = false;

	private Button ESC_Align;
	private Button ESC_BLH;
	private boolean CheckESC = false;
	/**
	 * These rate arrays are read from MRS once, when the fragment object is constructed.
	 */
	private float[] Stablize_RollRate = MRS.getStablize_RollRate();
	private float[] Stablize_PitchRate = MRS.getStablize_PitchRate();
	private float[] Stablize_YawRate = MRS.getStablize_YawRate();
	private float[] Manual_RollRate = MRS.getManual_RollRate();
	private float[] Manual_PitchRate = MRS.getManual_PitchRate();
	private float[] Manual_YawRate = MRS.getManual_YawRate();


	/**
	 * Byte 0 holds the ESC type: ESC_Align writes 0 and ESC_BLH writes 1. BLH also sets byte 1 to
	 * 1. Every change is passed on with MRS.setEsc, and updateCellAndEsc replaces this reference
	 * with MRS.getEsc() on each start.
	 */
	private byte[] Set_esc = MRS.getEsc();
	private int ESCFlag = 0;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if(D) Log.d(TAG, "++ onCreate ++");

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if(D) Log.d(TAG, "++ onCreateView ++");



		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.parameter_fragment7, container, false);

		Cell3 = (Button) v.findViewById(R.id.ppf7_cell_3);
		Cell4 = (Button) v.findViewById(R.id.ppf7_cell_4);
		Cell3.setOnClickListener
				(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// The confirmation appears only when switching from 4 cells.
								// Confirming runs onClickBatteryCell3s. The cancel button has no
								// listener, so cancelling leaves the setting unchanged.
								if(isFourCells)
								{
									DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), getString(R.string.ppf7_battery_cell_3s_message), getString(R.string.temp_warning_ok), onClickBatteryCell3s, getString(R.string.temp_warning_cancel), null);
									df.show(getActivity().getFragmentManager(), "Warning_Dialog");
								}
							}
						}
				);
		Cell4.setOnClickListener
				(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// This mirrors the 3-cell button: the dialog appears only while
								// isFourCells is false, and confirming runs onClickBatteryCell4s.
								if(!isFourCells)
								{
									DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), getString(R.string.ppf7_battery_cell_4s_message), getString(R.string.temp_warning_ok), onClickBatteryCell4s, getString(R.string.temp_warning_cancel), null);
									df.show(getActivity().getFragmentManager(), "Warning_Dialog");
								}
							}
						}
				);

		spinner = (Spinner) v.findViewById(R.id.ppf7_lplevel1_voltage);

		spinner.setOnItemSelectedListener
		(
			new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// items is the array behind the spinner's current adapter, so position indexes
					// it directly. updateLowVoltage must assign items before it sets that
					// adapter.
					float value = items[position].getValue();

					ParamDatas para = MRS.getParameter();
					// With 3 cells the level is stored in LPLevel1_Voltage, and with 4 cells in
					// LPLevel2_Voltage. Any other count stores it in LPLevel1 and passes the level
					// itself, cast to int, to MRS.setVoltage instead of a table entry.
					if(checkCell == 3)
					{
						para.set(Param.LPLevel1_Voltage.Idx, value);
						MRS.setVoltage(Voltage_3s[position]);
					}
					else if(checkCell == 4)
					{
						para.set(Param.LPLevel2_Voltage.Idx, value);
						MRS.setVoltage(Voltage_4s[position]);
					}
					else
					{
						para.set(Param.LPLevel1_Voltage.Idx, value);
						MRS.setVoltage((int)value);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{

				}
			}
		);

		ESC_Align = (Button) v.findViewById(R.id.ppf7_align_esc);
		ESC_BLH = (Button) v.findViewById(R.id.ppf7_blh_esc);

		ESC_Align.setOnClickListener
				(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Clearing the calibration dialog flag stops mBroadcast from
								// showing a result dialog on the next UPDATE_UI broadcast. Only
								// byte 0 changes here, and byte 1 keeps its value.
								MRS.setCalibrationDialogFlag(false);
								Set_esc[0] = 0;
								MRS.setEsc(Set_esc);
								CheckESC = false;
								ESC_Align.setBackgroundResource(R.drawable.state_box_fill);
								ESC_BLH.setBackgroundResource(R.drawable.state_box);
							}
						}
				);

		ESC_BLH.setOnClickListener
				(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Setting the calibration dialog flag arms the result dialog that
								// mBroadcast shows once an UPDATE_UI broadcast arrives while the
								// device is connected.
								MRS.setCalibrationDialogFlag(true);
								Set_esc[0] = 1;
								Set_esc[1] = 1;
								MRS.setEsc(Set_esc);
								CheckESC = true;
								ESC_Align.setBackgroundResource(R.drawable.state_box);
								ESC_BLH.setBackgroundResource(R.drawable.state_box_fill);

							}
						}
				);

		Button sendParameter = (Button) v.findViewById(R.id.ppf7_btn_send);
		sendParameter.setOnClickListener
				(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Does nothing when no device is connected.
								if(MRS.getDeviceConnectFlag())
								{
									// Each pass of the poll below sleeps 100 ms and adds 100 to
									// waited, so the wait lasts at most about MRS.WAIT_LIMIT ms.
									// After that, setMode runs whether or not the wait mode was
									// seen.
									MRS.setStopRadioFlag(true);
									// Wait until the controller reports mode 16, at most MRS.WAIT_LIMIT
									for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
										if (MRS.getMode() != MRS.MODE_WAIT) {
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}

									MRS.setMode(MRS.MODE_VOLTAGE);
								}
							}
						}
				);

		Button sendESC = (Button) v.findViewById(R.id.ppf7_btn_esc_send);
		sendESC.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(MRS.getDeviceConnectFlag())
						{
							MRS.setStopRadioFlag(true);
							// Wait until the controller reports mode 16, at most MRS.WAIT_LIMIT
							for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
								if (MRS.getMode() != MRS.MODE_WAIT) {
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}

							// After requesting MODE_SETESC, the code waits again for the wait mode
							// and raises the stop-radio flag on every pass. It then requests
							// MODE_UPDATE_UI.
							MRS.setMode(MRS.MODE_SETESC);
							MRS.setStopRadioFlag(true);
							for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
								MRS.setStopRadioFlag(true);
								if (MRS.getMode() != MRS.MODE_WAIT) {
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}

							MRS.setMode(MRS.MODE_UPDATE_UI);
						}
					}
				}
				);


		return v;
	}

	/**
	 * Builds six power-off choices, starting at the parameter's minimum and stepping by 60. Each
	 * label shows value/60 rounded to whole minutes, and each stored value is that rounded count
	 * times 60. For example, a minimum of 90 formats as "2" and is stored as 120. A label of
	 * exactly "1" takes the singular unit string.
	 */
	private SpinnerManager.Item[] initItemsPowerOffTime()
	{
		ParamDatas para = MRS.getParameter();

		Property pro = para.getProperty(Param.PowerOffTime.Idx);

		int itemCount = 6;
		float inc = 60.0f;

		SpinnerManager.Item[] items = new SpinnerManager.Item[itemCount];

		float value = pro.minValue;
		for(int i = 0; i < itemCount; i++)
		{
			String minutes = String.format("%.0f", value/60.0f);
			String unit;
			if(minutes.equals("1")) unit = getString(R.string.ppf7_power_off_time_unit);
			else                unit = getString(R.string.ppf7_power_off_time_units);

			items[i] = new SpinnerManager.Item(Float.valueOf(minutes)*60.0f, minutes + " " + unit);
			value += inc;
		}

		return items;
	}

	/**
	 * Builds one item per step from min to max, inclusive. The +0.5 rounds the float quotient
	 * before truncation. For example, min 3.3, max 3.7 and inc 0.1 give about 4.0, which becomes
	 * 4, so 5 items.
	 */
	private ParameterFragment2.ListViewDialog.Item[] ItemsLPLevelVoltage(int paraName, float inc)
	{
		ParamDatas para = MRS.getParameter();

		Property pro = para.getProperty(paraName);

		float value = 0.0f;
		float min = pro.minValue;
		float max = pro.maxValue;

		int itemCount = (int) ((max - min)/inc + 0.5f);
		itemCount++;

		ParameterFragment2.ListViewDialog.Item[] items = new ParameterFragment2.ListViewDialog.Item[itemCount];

		value = pro.minValue;
		// Items are filled from the last index down, so index 0 holds the largest value and the
		// last index holds the minimum. The spinner list and the Voltage tables rely on this
		// descending order.
		for(int i = itemCount-1; i >= 0; i--)
		{
			// The rounded value is what gets stored, and updateLowVoltage later matches it with
			// == against the saved parameter.
			value = para.round(value, 3);
			items[i] = new ParameterFragment2.ListViewDialog.Item(value, String.format("%.1f", value));
			value += inc;
		}

		return items;
	}

	/**
	 * Holds the list for the current cell count. It is replaced on each updateLowVoltage call, and
	 * the spinner listener reads it by position.
	 */
	private ParameterFragment2.ListViewDialog.Item[] items;

	DialogInterface.OnClickListener onClickBatteryCell3s = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Both fields must be set before updateLowVoltage, because it reads checkCell to
			// rebuild the spinner and the button states.
			isFourCells = false;
			checkCell = 3;
			updateLowVoltage();

			// The new count is passed to MRS only after the spinner and buttons have been rebuilt.
			MRS.setCellCount(checkCell);
		}
	};

	DialogInterface.OnClickListener onClickBatteryCell4s = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			isFourCells = true;
			checkCell = 4;
			updateLowVoltage();

			MRS.setCellCount(checkCell);
		}
	};


	/**
	 * Runs the same sequence as the ESC send button, but first forces both ESC bytes to 1 and arms
	 * the calibration dialog flag, so mBroadcast later reports the outcome.
	 */
	DialogInterface.OnClickListener onClickCalibration = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			Set_esc[0] = 1;
			Set_esc[1] = 1;
			MRS.setEsc(Set_esc);

			MRS.setCalibrationDialogFlag(true);

			if(MRS.getDeviceConnectFlag())
			{
				MRS.setStopRadioFlag(true);
				// Wait until the controller reports mode 16, at most MRS.WAIT_LIMIT
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				MRS.setMode(MRS.MODE_SETESC);
				for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
					MRS.setStopRadioFlag(true);
					if (MRS.getMode() != MRS.MODE_WAIT) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				MRS.setMode(MRS.MODE_UPDATE_UI);
			}
		}
	};



	/**
	 * Acts only on UPDATE_UI broadcasts while a device is connected and the calibration dialog
	 * flag is armed. MRS.getCalibrationFlag chooses between the ESC success message and the
	 * failure message.
	 */
	private BroadcastReceiver mBroadcast = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context mContext, Intent mIntent)
		{
			String action = mIntent.getAction();

			if(MRS.BROADCAST_MESSAGE_UPDATE_UI.equals(action))
			{
				if(MRS.getDeviceConnectFlag())
				{
					if(MRS.getCalibrationDialogFlag())
					{
						// The flag is cleared first, so one armed send gives at most one dialog.
						MRS.setCalibrationDialogFlag(false);
						if(MRS.getCalibrationFlag())
						{
							// On success the calibration flag is reset to false. On failure it is
							// left as it was read.
							MRS.setCalibrationFlag(false);

							DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), getString(R.string.ppf7_esc_message),
									getString(R.string.temp_warning_ok),
									null,
									null, null);
							df.show(getActivity().getFragmentManager(), "Warning_Dialog");
						}
						else
						{
							DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), getString(R.string.fail),
									getString(R.string.temp_warning_ok),
									null,
									null, null);
							df.show(getActivity().getFragmentManager(), "Warning_Dialog");
						}
					}
				}
			}
		}
	};

	/**
	 * Returns 40 bytes: the float bytes first, then a 4-byte tail whose first byte is enable and
	 * whose other three bytes stay zero. The float source is chosen by MRS.getCommand(). For a
	 * command outside 0x70 to 0x77, the source stays a fresh array of nine zeros.
	 */
	private byte[] floatArrayToByteArray(float[] floatdata, byte enable)
	{
		byte[] fdata = new byte [36];
		byte[] cdata = new byte[4];
		cdata[0] = enable;
		byte[] data = new byte[(fdata.length+cdata.length)];
		float floatData[] = new float[9];
		if(MRS.getCommand() == 0x70) floatData = MRS.getStablize_RollAngle();
		else if(MRS.getCommand() == 0x71) floatData = MRS.getStablize_PitchAngle();
		else if(MRS.getCommand() == 0x72) floatData = MRS.getStablize_YawRate();
		else if(MRS.getCommand() == 0x73) floatData = MRS.getStablize_RollRate();
		else if(MRS.getCommand() == 0x74) floatData = MRS.getStablize_PitchRate();
		else if(MRS.getCommand() == 0x75) floatData = MRS.getManual_RollRate();
		else if(MRS.getCommand() == 0x76) floatData = MRS.getManual_PitchRate();
		else if(MRS.getCommand() == 0x77) floatData = MRS.getManual_YawRate();
		// The floats are converted and then their byte order is swapped by Parser before being
		// copied into the front of data.
		fdata = Parser.FloatArrayToByteArray(floatData);
		fdata = Parser.SwapByteArrayOrderType(fdata, Parser.ORDER_TYPE_FLOAT);
		System.arraycopy(fdata, 0, data, 0, fdata.length);
		System.arraycopy(cdata, 0, data, fdata.length, cdata.length);

		return data;
	}




	/*******************************
	 ** Activity Lifecycle method **
	 *******************************/

	@Override
	public void onStart()
	{
		if(D) Log.d(TAG, "++ onStart ++");

		super.onStart();

		// Register the Broadcast Receiver
		getActivity().registerReceiver(mBroadcast, new IntentFilter(MRS.BROADCAST_MESSAGE_UPDATE_UI));

		// Update UI
		updateUI();
	}

	/**
	 * updateCellAndEsc must run first, because updateLowVoltage reads the checkCell value it
	 * loads.
	 */
	private void updateUI()
	{
		// Update cell count and ESC selection
		updateCellAndEsc();

		// Update low-voltage spinner
		updateLowVoltage();


	}

	private void updateCellAndEsc()
	{
		checkCell = MRS.getCellCount();
		Set_esc = MRS.getEsc();
		// ESCFlag keeps a copy of the ESC type byte as it was read from MRS.
		ESCFlag = Set_esc[0];
		if(Set_esc[0] == 0)
		{
			CheckESC = false;
			ESC_Align.setBackgroundResource(R.drawable.state_box_fill);
			ESC_BLH.setBackgroundResource(R.drawable.state_box);
		}
		else
		{
			CheckESC = true;

			// When the stored ESC type is nonzero, the calibration dialog flag is re-armed and
			// byte 1 is set to 1 again, matching the ESC_BLH button.
			MRS.setCalibrationDialogFlag(true);
			Set_esc[1] = 1;

			ESC_Align.setBackgroundResource(R.drawable.state_box);
			ESC_BLH.setBackgroundResource(R.drawable.state_box_fill);
		}
	}

	private void updateLowVoltage()
	{


		ParamDatas para = MRS.getParameter();

		float value = 0;
		// Each branch sets the button highlights, builds the list for its parameter and sets a new
		// adapter. items is assigned before setAdapter, so the listener sees the matching array.
		int count = checkCell;
		if(count == 3)
		{
			isFourCells = false;
			value = para.get(Param.LPLevel1_Voltage.Idx);
			Cell3.setBackgroundResource(R.drawable.state_box_fill);
			Cell4.setBackgroundResource(R.drawable.state_box);
			items = ItemsLPLevelVoltage(Param.LPLevel1_Voltage.Idx, 0.1f);
			ArrayAdapter<ParameterFragment2.ListViewDialog.Item> adp = new ArrayAdapter<ParameterFragment2.ListViewDialog.Item>(getActivity(), R.layout.spinner_style_type1, items);
			spinner.setAdapter(adp);
		}
		else if(count == 4)
		{
			isFourCells = true;
			value = para.get(Param.LPLevel2_Voltage.Idx);
			Cell3.setBackgroundResource(R.drawable.state_box);
			Cell4.setBackgroundResource(R.drawable.state_box_fill);
			items = ItemsLPLevelVoltage(Param.LPLevel2_Voltage.Idx, 0.1f);
			ArrayAdapter<ParameterFragment2.ListViewDialog.Item> adp = new ArrayAdapter<ParameterFragment2.ListViewDialog.Item>(getActivity(), R.layout.spinner_style_type1, items);
			spinner.setAdapter(adp);
		}
		else
		{
			// For a count other than 3 or 4, both cell buttons are disabled and the highlights are
			// left as they were.
			Cell3.setEnabled(false);
			Cell4.setEnabled(false);
			value = para.get(Param.LPLevel1_Voltage.Idx);
			items = ItemsLPLevelVoltage(Param.LPLevel1_Voltage.Idx, 0.1f);
			ArrayAdapter<ParameterFragment2.ListViewDialog.Item> adp = new ArrayAdapter<ParameterFragment2.ListViewDialog.Item>(getActivity(), R.layout.spinner_style_type1, items);
			spinner.setAdapter(adp);
		}

		MRS.setVoltage((int) value);

		// Uses exact float equality against the rounded item values. If nothing matches,
		// selectIndex stays 0, which is the highest level.
		int selectIndex = 0;
		for(int i = 0; i < items.length; i++)
		{
			float v = items[i].getValue();
			if(v == value)
			{
				selectIndex = i;
				break;
			}
		}

		spinner.setSelection(selectIndex);
	}

	@Override
	public void onDestroy()
	{
		if(D) Log.d(TAG, "++ onDestroy ++");

		super.onDestroy();
	}

	@Override
	public void onStop()
	{
		if(D) Log.d(TAG, "++ onStop ++");

		super.onStop();

		// Unregister the Broadcast Receiver
		getActivity().unregisterReceiver(mBroadcast);

		// Dropped on stop so a stale result is not reported. onStart re-arms the flag through
		// updateCellAndEsc when the ESC type is nonzero.
		MRS.setCalibrationDialogFlag(false);
	}
}
