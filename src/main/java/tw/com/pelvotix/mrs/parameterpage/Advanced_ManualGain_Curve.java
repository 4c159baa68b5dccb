/*
 * Lets the user edit the power gain and power hold values of the manual roll and pitch curves,
 * then sends the PID parameter sets to the connected device. Four sliders, each with minus and
 * plus buttons, write into indices 6 and 7 of the manual roll and pitch arrays and hand the whole
 * array back to MRS after every change. onStart loads the sliders from those arrays and snapshots
 * the four values into temp5 to temp8, and onStop writes that snapshot back while isConfirm is
 * false. The send button and the confirmed reset both go through commands 0x72 to 0x77 using the
 * shared MRS command, payload and mode fields.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.struct.Parser;
import tw.com.pelvotix.mrs.ui.WarningDialog;

/**
 * The AlertDialog built in onCreateDialog supplies all the content, and the view-creation hook
 * only installs back-key handling.
 */
public class Advanced_ManualGain_Curve extends DialogFragment {

  private static final String TAG = "MRSAdvance_ManualGainDialog";
  /**
   * When true, onStart and onStop log under TAG.
   */
  private static final boolean D = true;

  /**
   * Gain sliders map progress p to p / 100 in index 6, and hold sliders map p to p + 10 in index
   * 7, so their labels read p% and (p + 10)%.
   */
  private SeekBar manual_roll_power_gain;
  private SeekBar manual_roll_power_hold;
  private SeekBar manual_pitch_power_gain;
  private SeekBar manual_pitch_power_hold;
  
  // temp gain & hold
  private float temp5, temp6, temp7, temp8;

  private TextView manual_roll_power_gain_value;
  private TextView manual_roll_power_hold_value;
  private TextView manual_pitch_power_gain_value;
  private TextView manual_pitch_power_hold_value;

  /**
   * These references are taken once, when the instance is constructed. The handlers edit the two
   * manual roll and pitch arrays in place and pass them back to the matching MRS setters.
   */
  private float[] Stablize_RollRate = MRS.getStablize_RollRate();
  private float[] Stablize_PitchRate = MRS.getStablize_PitchRate();
  private float[] Stablize_YawRate = MRS.getStablize_YawRate();
  private float[] Manual_RollRate = MRS.getManual_RollRate();
  private float[] Manual_PitchRate = MRS.getManual_PitchRate();
  private float[] Manual_YawRate = MRS.getManual_YawRate();

  /**
   * Read by onStop: while false, it restores indices 6 and 7 of both manual arrays from temp5 to
   * temp8 (roll gain, roll hold, pitch gain, pitch hold). onStart, the send handler and the reset
   * each refresh that snapshot.
   */
  private boolean isConfirm = false;

  /**
   * Takes no arguments and sets no argument bundle, because the dialog reads all its values from
   * MRS in onStart.
   */
  public static Advanced_ManualGain_Curve newInstance() {
    return new Advanced_ManualGain_Curve();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // onCreateDialog has already run when this hook is called, so getDialog() returns the
    // AlertDialog built there. Back is consumed and dismisses the fragment, which leads to onStop
    // and its restore of the snapshot.
    getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          Advanced_ManualGain_Curve.this.dismiss();
          return true;
        }
        // Every other key falls through to the dialog's default handling.
        return false;
      }
    });
    // The layout was set on the AlertDialog in onCreateDialog, so no view is inflated here.
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // Get the layout inflater
    LayoutInflater inflater = getActivity().getLayoutInflater();

    // Inflate and set the layout for the dialog
    // Pass null as the parent view because its going in the dialog layout
    View advancedGainDialogView = inflater.inflate(R.layout.parameter_fragment4_manual_gain_curve, null);

    // Views are looked up on the inflated dialog view, not on the fragment. An id missing from
    // this layout gives null, and the listener calls below would then throw.
    manual_roll_power_gain_value = (TextView) advancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_power_gain_value);
    manual_roll_power_hold_value = (TextView) advancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_power_hold_value);
    manual_pitch_power_gain_value = (TextView) advancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_power_gain_value);
    manual_pitch_power_hold_value = (TextView) advancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_power_hold_value);

    manual_roll_power_gain = (SeekBar) advancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_power_gain_seekbar);
    manual_roll_power_hold = (SeekBar) advancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_power_hold_seekbar);
    manual_pitch_power_gain = (SeekBar) advancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_power_gain_seekbar);
    manual_pitch_power_hold = (SeekBar) advancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_power_hold_seekbar);

    Button manual_roll_power_gain_minus = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_power_gain_minus);
    Button manual_roll_power_gain_plus = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_power_gain_plus);
    Button manual_roll_power_hold_minus = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_power_hold_minus);
    Button manual_roll_power_hold_plus = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_power_hold_plus);
    Button manual_pitch_power_gain_minus = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_power_gain_minus);
    Button manual_pitch_power_gain_plus = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_power_gain_plus);
    Button manual_pitch_power_hold_minus = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_power_hold_minus);
    Button manual_pitch_power_hold_plus = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_power_hold_plus);
    
    Button Reset = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_gain_curve_reset);
    // Reset changes nothing directly. It opens a confirmation dialog, and OK there runs
    // onClickAdvancedGainReset.
    Reset.setOnClickListener(onClickGainReset);
    
    Button cancel = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_gain_curve_btn_cancel);
    // Cancel only dismisses, so onStop puts the four snapshotted values back.
    cancel.setOnClickListener(onClickCalibrationCancel);

    // Manual Roll Power Gain
    manual_roll_power_gain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      // Only a finished drag stores the value, for example progress 30 becomes 0.3f in index 6.
      // Button presses do not reach this callback, so they store the value themselves.
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // -_- re_map
        Manual_RollRate[6] = manual_roll_power_gain.getProgress() / (float) 100;

        // The whole array is handed back, so its other entries go to MRS along with index 6.
        MRS.setManual_RollRate(Manual_RollRate);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      // This also fires for setProgress calls from the buttons, updateManualGain and the reset, so
      // the label follows every change, not only drags.
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        manual_roll_power_gain_value.setText(progress + "%");
      }
    });

    // Manual Roll Power Gain "-"
    manual_roll_power_gain_minus.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // SeekBar keeps progress inside its range, so minus at 0 stays 0. The stored value is
        // recomputed from the clamped progress, which here gives 0.0f.
        manual_roll_power_gain.setProgress(manual_roll_power_gain.getProgress() - 1);
        Manual_RollRate[6] = manual_roll_power_gain.getProgress() / (float) 100;
        MRS.setManual_RollRate(Manual_RollRate);
      }
    });

    // Manual Roll Power Gain "+"
    manual_roll_power_gain_plus.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // Plus at the maximum is clamped the same way. For example, progress 30 becomes 31 and
        // stores 0.31f.
        manual_roll_power_gain.setProgress(manual_roll_power_gain.getProgress() + 1);
        Manual_RollRate[6] = manual_roll_power_gain.getProgress() / (float) 100;
        MRS.setManual_RollRate(Manual_RollRate);
      }
    });

    // Manual Roll Power Hold
    manual_roll_power_hold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      // Hold is offset by 10: progress 50 stores 60 in index 7 and the label reads 60%, so the
      // lowest value a drag can store is 10.
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // -_- re_map
        Manual_RollRate[7] = manual_roll_power_hold.getProgress() + 10;
        MRS.setManual_RollRate(Manual_RollRate);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        manual_roll_power_hold_value.setText((progress + 10) + "%");
      }
    });

    // Manual Roll Power Hold "-"
    manual_roll_power_hold_minus.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // The stored value is recomputed after the clamped setProgress, so this button never
        // stores a hold below 10.
        manual_roll_power_hold.setProgress(manual_roll_power_hold.getProgress() - 1);
        Manual_RollRate[7] = manual_roll_power_hold.getProgress() + 10;
        MRS.setManual_RollRate(Manual_RollRate);
      }
    });

    // Manual Roll Power Hold "+"
    manual_roll_power_hold_plus.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // For example, progress 50 becomes 51 and stores 61.
        manual_roll_power_hold.setProgress(manual_roll_power_hold.getProgress() + 1);
        Manual_RollRate[7] = manual_roll_power_hold.getProgress() + 10;
        MRS.setManual_RollRate(Manual_RollRate);
      }
    });

    // Manual Pitch Power Gain
    manual_pitch_power_gain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      // Same mapping as roll gain, written to the pitch array: progress 45 stores 0.45f in index
      // 6.
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // -_- re_map
        Manual_PitchRate[6] = manual_pitch_power_gain.getProgress() / (float) 100;
        MRS.setManual_PitchRate(Manual_PitchRate);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        manual_pitch_power_gain_value.setText(progress + "%");
      }
    });

    // Manual Pitch Power Gain "-"
    manual_pitch_power_gain_minus.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        manual_pitch_power_gain.setProgress(manual_pitch_power_gain.getProgress() - 1);
        Manual_PitchRate[6] = manual_pitch_power_gain.getProgress() / (float) 100;
        MRS.setManual_PitchRate(Manual_PitchRate);
      }
    });

    // Manual Pitch Power Gain "+"
    manual_pitch_power_gain_plus.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // The pitch buttons mirror the roll ones, and the value is recomputed from the clamped
        // progress.
        manual_pitch_power_gain.setProgress(manual_pitch_power_gain.getProgress() + 1);
        Manual_PitchRate[6] = manual_pitch_power_gain.getProgress() / (float) 100;
        MRS.setManual_PitchRate(Manual_PitchRate);
      }
    });

    // Manual Pitch Power Hold
    manual_pitch_power_hold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      // Pitch hold uses the same offset of 10 as roll hold, and only a finished drag stores it.
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        Manual_PitchRate[7] = manual_pitch_power_hold.getProgress() + 10;
        MRS.setManual_PitchRate(Manual_PitchRate);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        manual_pitch_power_hold_value.setText((progress + 10) + "%");
      }
    });

    // Manual Pitch Power Hold "-"
    manual_pitch_power_hold_minus.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        manual_pitch_power_hold.setProgress(manual_pitch_power_hold.getProgress() - 1);
        Manual_PitchRate[7] = manual_pitch_power_hold.getProgress() + 10;
        MRS.setManual_PitchRate(Manual_PitchRate);
      }
    });

    // Manual Pitch Power Hold "+"
    manual_pitch_power_hold_plus.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        manual_pitch_power_hold.setProgress(manual_pitch_power_hold.getProgress() + 1);
        Manual_PitchRate[7] = manual_pitch_power_hold.getProgress() + 10;
        MRS.setManual_PitchRate(Manual_PitchRate);
      }
    });

    Button sendParameter = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_gain_curve_btn);
    sendParameter.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // This is set here and cleared at the end of the same handler, so a later onStop finds it
        // false. It is the refreshed temp5 to temp8 below that keep the sent values after
        // dismissal.
        isConfirm = true;
        MRS.setStopRadioFlag(true);
        // With no device connected nothing is sent. The stop-radio flag and the snapshot are still
        // updated, so the edited values stay in MRS.
        if (MRS.getDeviceConnectFlag()) {

          // Send Parameter to MRS with Byte...Start

          MRS.setManual_RollRate_enable((byte) 1);
          // Both manual enable bytes are set before the 0x75 and 0x76 payloads read them through
          // the getters below.
          MRS.setManual_PitchRate_enable((byte) 1);

          // Each command waits until MRS.getMode() reads 0x10, polling every 100 ms for at most
          // MRS.WAIT_LIMIT, so this handler goes on once the device loop has consumed the previous
          // step or that time has passed. An interrupt is printed and the wait goes on.
          for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
            if (MRS.getMode() != MRS.MODE_WAIT) {
              try {
                Thread.sleep(100);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }
          // setCommand must come before floatArrayToByteArray, because that method picks its array
          // from MRS.getCommand(). Here 0x72 selects the stabilise yaw rate set.
          MRS.setCommand(0x72);
          byte[] data3 = floatArrayToByteArray(Stablize_YawRate, MRS.getStablize_YawRate_enable());
          MRS.setPIDParameter(data3);
          // Setting mode 0x0F after the payload hands this command off, and the next wait holds
          // until mode is back at 0x10 or MRS.WAIT_LIMIT has passed. Commands always go out in the
          // order 0x72 to 0x77.
          MRS.setMode(MRS.MODE_PIDPARAMETER);

          for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
            if (MRS.getMode() != MRS.MODE_WAIT) {
              try {
                Thread.sleep(100);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }
          // 0x73 selects the stabilise roll rate set and 0x74 the pitch rate set, then 0x75 to
          // 0x77 select the manual roll, pitch and yaw sets.
          MRS.setCommand(0x73);
          byte[] data4 = floatArrayToByteArray(Stablize_RollRate, MRS.getStablize_RollRate_enable());
          MRS.setPIDParameter(data4);
          MRS.setMode(MRS.MODE_PIDPARAMETER);

          for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
            if (MRS.getMode() != MRS.MODE_WAIT) {
              try {
                Thread.sleep(100);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }
          MRS.setCommand(0x74);
          byte[] data5 = floatArrayToByteArray(Stablize_PitchRate, MRS.getStablize_PitchRate_enable());
          MRS.setPIDParameter(data5);
          MRS.setMode(MRS.MODE_PIDPARAMETER);

          for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
            if (MRS.getMode() != MRS.MODE_WAIT) {
              try {
                Thread.sleep(100);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }
          MRS.setCommand(0x75);
          // This payload carries the edited gain and hold at indices 6 and 7 of the manual roll
          // set.
          byte[] data6 = floatArrayToByteArray(Manual_RollRate, MRS.getManual_RollRate_enable());
          MRS.setPIDParameter(data6);
          MRS.setMode(MRS.MODE_PIDPARAMETER);

          for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
            if (MRS.getMode() != MRS.MODE_WAIT) {
              try {
                Thread.sleep(100);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }
          MRS.setCommand(0x76);
          byte[] data7 = floatArrayToByteArray(Manual_PitchRate, MRS.getManual_PitchRate_enable());
          MRS.setPIDParameter(data7);
          MRS.setMode(MRS.MODE_PIDPARAMETER);

          for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {

            if (MRS.getMode() != MRS.MODE_WAIT) {
              try {
                Thread.sleep(100);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          }
          MRS.setCommand(0x77);
          byte[] data8 = floatArrayToByteArray(Manual_YawRate, MRS.getManual_YawRate_enable());
          MRS.setPIDParameter(data8);
          // No wait follows this last hand-off, so the handler moves on while 0x77 may still be
          // pending. The reset path waits here and then requests a UI update.
          MRS.setMode(MRS.MODE_PIDPARAMETER);

        }

        isConfirm = false;
        
        // Refreshed after sending, so a later onStop restore writes back these values rather than
        // the ones taken in onStart.
        temp5 = Manual_RollRate[6];
        temp6 = Manual_RollRate[7];
        temp7 = Manual_PitchRate[6];
        temp8 = Manual_PitchRate[7];
      }
    });

    // Create the AlertDialog object and return it
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
    // The same view holds the send, reset and cancel buttons, so the builder adds no buttons of
    // its own.
    builder.setView(advancedGainDialogView);

    return builder.create();
  }

  // Packs the PID set of the current command (the floatdata argument is not used) followed by the enable byte
  private byte[] floatArrayToByteArray(float[] floatdata, byte enable) {
    // Nine floats take 36 bytes and the enable value is padded to 4 bytes, giving 40 bytes: the
    // float bytes first, then the enable byte followed by three zero bytes.
    byte[] fdata = new byte[9 * 4];
    byte[] cdata = new byte[1 * 4];
    cdata[0] = enable;

    byte[] data = new byte[fdata.length + cdata.length];

    // If the command is outside 0x70 to 0x77, this zero-filled array of nine is packed as it is.
    float[] floatData = new float[9];

    // The source array depends only on the command already set in MRS, so callers must call
    // MRS.setCommand first.
    if (MRS.getCommand() == 0x70) {
      floatData = MRS.getStablize_RollAngle();

    } else if (MRS.getCommand() == 0x71) {
      floatData = MRS.getStablize_PitchAngle();

    } else if (MRS.getCommand() == 0x72) {
      floatData = MRS.getStablize_YawRate();

    } else if (MRS.getCommand() == 0x73) {
      floatData = MRS.getStablize_RollRate();

    } else if (MRS.getCommand() == 0x74) {
      floatData = MRS.getStablize_PitchRate();

    } else if (MRS.getCommand() == 0x75) {
      floatData = MRS.getManual_RollRate();

    } else if (MRS.getCommand() == 0x76) {
      floatData = MRS.getManual_PitchRate();

    } else if (MRS.getCommand() == 0x77) {

      floatData = MRS.getManual_YawRate();
    }

    // The converted bytes go at offset 0 and the enable bytes right after them at offset
    // fdata.length. For nine four-byte floats that offset is 36, which matches the size data was
    // allocated with.
    fdata = Parser.SwapByteArrayOrderType(Parser.FloatArrayToByteArray(floatData), Parser.ORDER_TYPE_FLOAT);
    System.arraycopy(fdata, 0, data, 0, fdata.length);
    System.arraycopy(cdata, 0, data, fdata.length, cdata.length);

    return data;

  }

  // Calibration Cancel
  private View.OnClickListener onClickCalibrationCancel = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      dismiss();
    }
  };

  // Gain Reset
  private View.OnClickListener onClickGainReset = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      // Cancel on the warning has no listener, so it only closes the warning and leaves every
      // value as it was.
      DialogFragment Warning_Dialog = WarningDialog.newInstance(getString(R.string.temp_warning_title_1),
          getString(R.string.warning_reset_content), getString(R.string.temp_warning_ok), onClickAdvancedGainReset,
          getString(R.string.temp_warning_cancel), null);

      // The warning is shown through the activity's fragment manager, on top of this dialog, which
      // stays open.
      Warning_Dialog.show(getActivity().getFragmentManager(), "Warning_Dialog");
    }
  };

  DialogInterface.OnClickListener onClickAdvancedGainReset = new DialogInterface.OnClickListener() {

    // Runs on OK in the warning. The defaults are gain progress 30 (0.3f) and hold progress 50,
    // which the offset turns into 60, and the labels are set directly to match.
    @Override
    public void onClick(DialogInterface dialog, int which) {

      // Default value
      manual_roll_power_gain.setProgress(30);
      manual_roll_power_gain_value.setText("30%");
      manual_roll_power_hold.setProgress(50);
      manual_roll_power_hold_value.setText("60%");
      manual_pitch_power_gain.setProgress(30);
      manual_pitch_power_gain_value.setText("30%");
      manual_pitch_power_hold.setProgress(50);
      manual_pitch_power_hold_value.setText("60%");
      
      // Indices 1 and 2 of both arrays also return to defaults although no slider here shows them,
      // so a reset changes more than the four visible values.
      Manual_RollRate[1] = 0.7f;
      Manual_RollRate[2] = 0.0025f;
      Manual_PitchRate[1] = 0.98f;
      Manual_PitchRate[2] = 0.0048f;
      
      Manual_RollRate[6] = 0.3f;
      Manual_RollRate[7] = 60;
      Manual_PitchRate[6] = 0.3f;
      Manual_PitchRate[7] = 60;
      
      // These go to MRS before the sends, because the packed 0x75 and 0x76 sets read MRS's arrays,
      // not these fields.
      MRS.setManual_RollRate(Manual_RollRate);
      MRS.setManual_PitchRate(Manual_PitchRate);
      
      // Refreshing the snapshot lets the reset survive onStop, since isConfirm is false there.
      temp5 = Manual_RollRate[6];
      temp6 = Manual_RollRate[7];
      temp7 = Manual_PitchRate[6];
      temp8 = Manual_PitchRate[7];
      
      // The manual enable bytes are not set on this path, so the 0x75 and 0x76 payloads carry
      // whatever enable values MRS already holds.
      MRS.setStopRadioFlag(true);
      if (MRS.getDeviceConnectFlag()) {

        // Send Parameter to MRS with Byte...Start
        for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
          if (MRS.getMode() != MRS.MODE_WAIT) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        }
        MRS.setCommand(0x72);
        byte[] data3 = floatArrayToByteArray(Stablize_YawRate, MRS.getStablize_YawRate_enable());
        MRS.setPIDParameter(data3);
        MRS.setMode(MRS.MODE_PIDPARAMETER);

        for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
          if (MRS.getMode() != MRS.MODE_WAIT) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        }
        MRS.setCommand(0x73);
        byte[] data4 = floatArrayToByteArray(Stablize_RollRate, MRS.getStablize_RollRate_enable());
        MRS.setPIDParameter(data4);
        MRS.setMode(MRS.MODE_PIDPARAMETER);

        for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
          if (MRS.getMode() != MRS.MODE_WAIT) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        }
        MRS.setCommand(0x74);
        byte[] data5 = floatArrayToByteArray(Stablize_PitchRate, MRS.getStablize_PitchRate_enable());
        MRS.setPIDParameter(data5);
        MRS.setMode(MRS.MODE_PIDPARAMETER);

        for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
          if (MRS.getMode() != MRS.MODE_WAIT) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        }

        MRS.setCommand(0x75);
        byte[] data6 = floatArrayToByteArray(Manual_RollRate, MRS.getManual_RollRate_enable());
        MRS.setPIDParameter(data6);
        MRS.setMode(MRS.MODE_PIDPARAMETER);

        for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
          if (MRS.getMode() != MRS.MODE_WAIT) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        }
        MRS.setCommand(0x76);
        byte[] data7 = floatArrayToByteArray(Manual_PitchRate, MRS.getManual_PitchRate_enable());
        MRS.setPIDParameter(data7);
        MRS.setMode(MRS.MODE_PIDPARAMETER);

        for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
          if (MRS.getMode() != MRS.MODE_WAIT) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        }

        MRS.setCommand(0x77);
        byte[] data8 = floatArrayToByteArray(Manual_YawRate, MRS.getManual_YawRate_enable());
        MRS.setPIDParameter(data8);
        MRS.setMode(MRS.MODE_PIDPARAMETER);

        // This extra wait after 0x77 sets the stop-radio flag again on each pass, and it holds the
        // UI-update request below until the last command has been picked up or the limit has run
        // out.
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

        // Because these are set only after that wait, the switch to MODE_UPDATE_UI replaces a
        // pending MODE_PIDPARAMETER only if the wait ran out.
        MRS.setUpdateGainFlag(true);
        MRS.setMode(MRS.MODE_UPDATE_UI);

      }

    }
  };

  @Override
  public void onStart() {
    if (D) {
      Log.d(TAG, "++ onStart ++");
    }
    super.onStart();
    // super.onStart shows the dialog first. updateUI then fills the sliders, whose listeners
    // rewrite the labels, and takes the snapshot that onStop restores.
    updateUI();
  }

  private void updateUI() {
    updateManualGain();
    
    temp5 = Manual_RollRate[6];
    temp6 = Manual_RollRate[7];
    temp7 = Manual_PitchRate[6];
    temp8 = Manual_PitchRate[7];
  }

  // Manual Curve
  private void updateManualGain() {

    // This reverses the slider mappings: 0.3f gives progress 30, and a hold of 60 gives progress
    // 50. The int cast truncates, so a product just below a whole number lands one step lower, and
    // SeekBar clamps anything outside its range.
    manual_roll_power_gain.setProgress((int) (Manual_RollRate[6] * 100));
    manual_roll_power_gain_value.setText((int) (Manual_RollRate[6] * 100) + "%");

    manual_roll_power_hold.setProgress((int) (Manual_RollRate[7] - 10));
    // The hold label prints the stored value, which matches progress + 10 whenever that value fits
    // the slider's range.
    manual_roll_power_hold_value.setText((int) (Manual_RollRate[7]) + "%");

    manual_pitch_power_gain.setProgress((int) (Manual_PitchRate[6] * 100));
    manual_pitch_power_gain_value.setText((int) (Manual_PitchRate[6] * 100) + "%");

    manual_pitch_power_hold.setProgress((int) (Manual_PitchRate[7] - 10));
    manual_pitch_power_hold_value.setText((int) (Manual_PitchRate[7]) + "%");

  }

  @Override
  public void onStop() {
    if (D) {
      Log.d(TAG, "++ onStop ++");
    }
    super.onStop();

    // The restored arrays are also written back to MRS, so a cancelled edit is undone there, not
    // only in this fragment's arrays.
    if (!isConfirm) {
      Manual_RollRate[6] = temp5;
      Manual_RollRate[7] = temp6;
      Manual_PitchRate[6] = temp7;
      Manual_PitchRate[7] = temp8;
      
      MRS.setManual_RollRate(Manual_RollRate);
      MRS.setManual_PitchRate(Manual_PitchRate);
    }
  }
}
