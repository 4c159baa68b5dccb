package tw.com.pelvotix.mrs.parameterpage;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.com.pelvotix.mrs.MRS;

public class Advanced_StablizeGain extends DialogFragment {
	private float[] Stablize_RollRate = MRS.getStablize_RollRate();
	private float[] Stablize_PitchRate = MRS.getStablize_PitchRate();
	private float[] Stablize_YawRate = MRS.getStablize_YawRate();
	private float[] Manual_RollRate = MRS.getManual_RollRate();
	private float[] Manual_PitchRate = MRS.getManual_PitchRate();
	private float[] Manual_YawRate = MRS.getManual_YawRate();
	private float temp10;
	private float temp11;
	private float temp12;
	private float temp13;
	private float temp14;
	private float temp15;
	private float temp16;
	private float temp17;
	private float temp18;
	private SeekBar manual_roll, manual_roll_ki, manual_roll_kd, manual_pitch,
			manual_pitch_ki, manual_pitch_kd, manual_yaw_kp, manual_yaw_ki,
			manual_yaw_kd;
	private TextView manual_roll_value, manual_roll_ki_value,
			manual_roll_kd_value, manual_pitch_value, manual_pitch_ki_value,
			manual_pitch_kd_value, manual_yaw_kp_value, manual_yaw_ki_value,
			manual_yaw_kd_value, manual_roll_value2, manual_roll_ki_value2,
			manual_roll_kd_value2, manual_pitch_value2, manual_pitch_ki_value2,
			manual_pitch_kd_value2, manual_yaw_kp_value2, manual_yaw_ki_value2,
			manual_yaw_kd_value2;

	public static Advanced_StablizeGain newInstance() {
		Advanced_StablizeGain advancedGainDialog = new Advanced_StablizeGain();
		return advancedGainDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// getDialog() returns non-null here only when the fragment is shown as a dialog. Back
		// dismisses the dialog and consumes the key; other keys pass through.
		this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss();
					return true;
				} else {
					return false;
				}
			}
		}); // 退回鍵
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private View.OnClickListener onClickCalibrationCancel = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * Resets the nine manual gains to defaults that depend on getCheckAttitude(), then pushes all
	 * six gain sets to the device.
	 */
	DialogInterface.OnClickListener onClickAdvancedManualGainReset = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// Each slider has two labels, and both must be set to the same percentage.
			manual_roll_ki.setProgress(50);
			manual_roll_ki_value.setText("50%");
			manual_roll_ki_value2.setText("50%");

			// Attitude mode gives kd a default of 0% instead of 50%, and yaw kp and ki 50% instead
			// of 35%.
			if (MRS.getCheckAttitude()) {
				manual_roll_kd.setProgress(0);
				manual_roll_kd_value.setText("0%");
				manual_roll_kd_value2.setText("0%");
			} else {
				manual_roll_kd.setProgress(50);
				manual_roll_kd_value.setText("50%");
				manual_roll_kd_value2.setText("50%");
			}

			manual_pitch_ki.setProgress(50);
			manual_pitch_ki_value.setText("50%");
			manual_pitch_ki_value2.setText("50%");

			if (MRS.getCheckAttitude()) {
				manual_pitch_kd.setProgress(0);
				manual_pitch_kd_value.setText("0%");
				manual_pitch_kd_value2.setText("0%");
			} else {
				manual_pitch_kd.setProgress(50);
				manual_pitch_kd_value.setText("50%");
				manual_pitch_kd_value2.setText("50%");
			}

			if (MRS.getCheckAttitude()) {
				manual_yaw_kp.setProgress(50);
				manual_yaw_kp_value.setText("50%");
				manual_yaw_kp_value2.setText("50%");
				manual_yaw_ki.setProgress(50);
				manual_yaw_ki_value.setText("50%");
				manual_yaw_ki_value2.setText("50%");
			} else {
				manual_yaw_kp.setProgress(35);
				manual_yaw_kp_value.setText("35%");
				manual_yaw_kp_value2.setText("35%");
				manual_yaw_ki.setProgress(35);
				manual_yaw_ki_value.setText("35%");
				manual_yaw_ki_value2.setText("35%");
			}

			manual_yaw_kd.setProgress(0);
			manual_yaw_kd_value.setText("0%");
			manual_yaw_kd_value2.setText("0%");

			manual_roll.setProgress(50);
			manual_roll_value.setText("" + manual_roll.getProgress() + "%");
			manual_roll_value2.setText("" + manual_roll.getProgress() + "%");
			manual_pitch.setProgress(50);
			manual_pitch_value.setText("" + manual_pitch.getProgress() + "%");
			manual_pitch_value2.setText("" + manual_pitch.getProgress() + "%");

			// The rate values mirror the slider defaults above and also follow the attitude-mode
			// branches.
			Manual_RollRate[0] = 0.1169f;
			Manual_PitchRate[0] = 0.2012f;

			Manual_RollRate[1] = 0.7f;
			if (MRS.getCheckAttitude()) {
				Manual_RollRate[2] = 0f;
			} else {
				Manual_RollRate[2] = 0.0025f;
			}

			Manual_PitchRate[1] = 0.98f;
			if (MRS.getCheckAttitude()) {
				Manual_PitchRate[2] = 0f;
			} else {
				Manual_PitchRate[2] = 0.0048f;
			}

			if (MRS.getCheckAttitude()) {
				Manual_YawRate[0] = 1.4f;
				Manual_YawRate[1] = 0.9f;
			} else {
				Manual_YawRate[0] = 1.31f;
				Manual_YawRate[1] = 0.75f;
			}
			Manual_YawRate[2] = 0f;

			// Write the reset arrays back to MRS before the send, so the stored values match what
			// the device receives.
			MRS.setManual_RollRate(Manual_RollRate);
			MRS.setManual_PitchRate(Manual_PitchRate);
			MRS.setManual_YawRate(Manual_YawRate);
			// temp10 to temp18 hold the nine manual values as rows of roll, pitch and yaw, each in
			// order kp, ki, kd.
			temp10 = Manual_RollRate[0];
			temp11 = Manual_RollRate[1];
			temp12 = Manual_RollRate[2];
			temp13 = Manual_PitchRate[0];
			temp14 = Manual_PitchRate[1];
			temp15 = Manual_PitchRate[2];
			temp16 = Manual_YawRate[0];
			temp17 = Manual_YawRate[1];
			temp18 = Manual_YawRate[2];

			// This flag is set even when no device is connected.
			MRS.setStopRadioFlag(true);

			// Without a connection the reset changes only the sliders, labels and MRS values.
			if (MRS.getDeviceConnectFlag()) {
				// Wait until the device reports mode 16 before the first command. The loop has no
				// timeout, so it spins in 100 ms steps for as long as the mode never reaches 16.
				while (MRS.getMode() != 16) {
					// 告訴android可以送指令
					if (MRS.getMode() != 16) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// Six blocks are sent in a fixed order, commands 114 to 119: stabilize yaw, roll
				// and pitch, then manual roll, pitch and yaw. Each block sets the command, loads
				// its packed parameters, then sets mode 15.
				MRS.setCommand(114);
				// The stabilize arrays are sent as they are, because the reset changes only the
				// manual values.
				byte[] data3 = floatArrayToByteArray(Stablize_YawRate,
						MRS.getStablize_YawRate_enable());

				MRS.setPIDParameter(data3);
				MRS.setMode(15);// 告訴HERO
				// Wait for mode 16 again before the next command overwrites the command and PID
				// parameter.
				while (MRS.getMode() != 16) {
					// 確定hero有沒有接收到
					if (MRS.getMode() != 16) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				MRS.setCommand(115);
				byte[] data4 = floatArrayToByteArray(Stablize_RollRate,
						MRS.getStablize_RollRate_enable());

				MRS.setPIDParameter(data4);
				MRS.setMode(15);// 告訴HERO動作
				while (MRS.getMode() != 16) {
					// 確定hero有沒有接收到
					if (MRS.getMode() != 16) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				MRS.setCommand(116);
				byte[] data5 = floatArrayToByteArray(Stablize_PitchRate,
						MRS.getStablize_PitchRate_enable());
				MRS.setPIDParameter(data5);
				MRS.setMode(15);// 告訴HERO

				while (MRS.getMode() != 16) {
					// 確定hero有沒有接收到
					if (MRS.getMode() != 16) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				MRS.setCommand(117);
				byte[] data6 = floatArrayToByteArray(Manual_RollRate,
						MRS.getManual_RollRate_enable());

				MRS.setPIDParameter(data6);
				MRS.setMode(15);// 告訴HERO
				while (MRS.getMode() != 16) {
					// 確定hero有沒有接收到
					if (MRS.getMode() != 16) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				MRS.setCommand(118);
				byte[] data7 = floatArrayToByteArray(Manual_PitchRate,
						MRS.getManual_PitchRate_enable());
				MRS.setPIDParameter(data7);
				MRS.setMode(15);// 告訴HERO
				while (MRS.getMode() != 16) {
					// 確定hero有沒有接收到
					if (MRS.getMode() != 16) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				MRS.setCommand(119);
				byte[] data8 = floatArrayToByteArray(Manual_YawRate,
						MRS.getManual_YawRate_enable());

				MRS.setPIDParameter(data8);
				// The last block sets mode 15 and returns without waiting for mode 16.
				MRS.setMode(15);// 告訴HERO
			}
		}

	};
}
