/*
 * Edits four manual-mode gains (roll and pitch, slots 1 and 2 of their rate tables) through seek
 * bars and plus/minus buttons, and sends PID tables to a connected device. Each change is written
 * into the gain arrays and passed to the MRS setters. A slider percentage maps to a gain as
 * progress × step + offset at or above 50, and on a steeper scale below 50. updateManualGain
 * inverts that mapping when the dialog starts, and onStop writes back a snapshot in temp1–temp4
 * unless isConfirm is set. Sending uses one handshake per table: wait until MRS.getMode() equals
 * MODE_WAIT or the limit passes, set the command byte, pack that command's table, then set
 * MODE_PIDPARAMETER.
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
 * Built through newInstance with no arguments. Gains come from MRS getters when the fragment is
 * constructed and from the seek bars, so nothing is kept in arguments or saved instance state.
 */
public class Advanced_ManualGain extends DialogFragment {
    private static final String TAG = "MRSAdvance_ManualGainDialog";
    /**
     * D gates the onStart and onStop log lines written under TAG.
     */
    private static final boolean D = true;

    private SeekBar manual_roll_ki, manual_roll_kd, manual_pitch_ki, manual_pitch_kd;
    private TextView manual_roll_ki_value, manual_roll_kd_value, manual_pitch_ki_value, manual_pitch_kd_value;
    /**
     * temp1 to temp4 hold roll Ki, roll Kd, pitch Ki and pitch Kd as last accepted, and onStop
     * restores them when isConfirm is false. They are refreshed in updateUI, after a send and
     * after a reset.
     */
    private float temp1, temp2, temp3, temp4, temp5, temp6, temp7, temp8;
    /**
     * The gain arrays are fetched from MRS once, when the instance is created. The sliders edit
     * index 1 (Ki) and index 2 (Kd) of the manual roll and pitch tables; the stabilise and yaw
     * tables are only packed and sent.
     */
    private float[] Stablize_RollRate = MRS.getStablize_RollRate();
    private float[] Stablize_PitchRate = MRS.getStablize_PitchRate();
    private float[] Stablize_YawRate = MRS.getStablize_YawRate();
    private float[] Manual_RollRate = MRS.getManual_RollRate();
    private float[] Manual_PitchRate = MRS.getManual_PitchRate();
    private float[] Manual_YawRate = MRS.getManual_YawRate();

    /**
     * Set true only while the send handler runs, and set back to false before that handler
     * returns. onStop therefore normally reads it as false, and what keeps sent values is the temp
     * refresh at the end of the send.
     */
    private boolean isConfirm = false;

    private float CheckValueStablize_Roll_Ki = (float) 0.002;
    private float CheckValueStablize_Roll_Kd = (float) 0.000014;
    private float CheckValueStablize_Pitch_Ki = (float) 0.0026;
    private float CheckValueStablize_Pitch_Kd = (float) 0.000024;

    /**
     * Per-percent step of each manual gain at or above 50 %, so gain = progress × step + MinValue.
     * At 50 this gives 0.7, 0.0025, 0.98 and 0.0048 for roll Ki, roll Kd, pitch Ki and pitch Kd,
     * the same values Reset writes.
     */
    private float CheckValueManual_Roll_Ki = (float) 0.0028;
    private float CheckValueManual_Roll_Kd = (float) 0.00001;
    private float CheckValueManual_Pitch_Ki = (float) 0.00392;
    private float CheckValueManual_Pitch_Kd = (float) 0.0000192;

    private float MinValueStablize_Roll_Ki = (float) 0.4;
    private float MinValueStablize_Roll_Kd = (float) 0.0028;
    private float MinValueStablize_Pitch_Ki = (float) 0.52;
    private float MinValueStablize_Pitch_Kd = (float) 0.0048;

    /**
     * Offset added to progress × step. It is what the upper formula would give at 0 %, but below
     * 50 % the steeper scale applies instead.
     */
    private float MinValueManual_Roll_Ki = (float) 0.56;
    private float MinValueManual_Roll_Kd = (float) 0.002;
    private float MinValueManual_Pitch_Ki = (float) 0.784;
    private float MinValueManual_Pitch_Kd = (float) 0.00384;

    /**
     * Asks for confirmation first. Only the OK button is bound to onClickAdvancedGainReset, and
     * cancel is given null, so nothing in this class runs when the user backs out.
     */
    private View.OnClickListener onClickGainReset = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1),
                    getString(R.string.warning_reset_content),
                    getString(R.string.temp_warning_ok),
                    onClickAdvancedGainReset,
                    getString(R.string.temp_warning_cancel),
                    null);
            // Shown through the activity's fragment manager, so the warning appears as its own
            // dialog above this one.
            df.show(getActivity().getFragmentManager(), "Warning_Dialog");
        }
    };

    /**
     * Puts all four sliders back to 50% and sends the full rate table. It runs in the dialog click
     * callback, so the waits below hold that thread until the mode reads 16, each at most MRS.WAIT_LIMIT.
     */
    DialogInterface.OnClickListener onClickAdvancedGainReset = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // setProgress does not fire onStopTrackingTouch, so the gains are written directly
            // below rather than through the slider formula.
            manual_roll_ki.setProgress(50);
            manual_roll_ki_value.setText("50%");
            manual_roll_kd.setProgress(50);
            manual_roll_kd_value.setText("50%");
            manual_pitch_ki.setProgress(50);
            manual_pitch_ki_value.setText("50%");
            manual_pitch_kd.setProgress(50);
            manual_pitch_kd_value.setText("50%");
            // These are the 50 % values of the upper formula (roll Ki: 50 × 0.0028 + 0.56 = 0.7),
            // so the sliders and the stored gains agree after the reset.
            Manual_RollRate[1] = (float) 0.7;
            Manual_RollRate[2] = (float) 0.0025;
            Manual_PitchRate[1] = (float) 0.98;
            Manual_PitchRate[2] = (float) 0.0048;
            MRS.setManual_RollRate(Manual_RollRate);
            MRS.setManual_PitchRate(Manual_PitchRate);
            // Refreshing the snapshot makes onStop keep the reset values rather than put back the
            // ones from when the dialog opened.
            temp1 = Manual_RollRate[1];
            temp2 = Manual_RollRate[2];
            temp3 = Manual_PitchRate[1];
            temp4 = Manual_PitchRate[2];
            // Raised before any wait. The final wait below raises it again on every pass.
            MRS.setStopRadioFlag(true);
            // With no device connected, the gains still change locally, but nothing is sent and
            // neither the update flag nor the UI-update mode is set.
            if (MRS.getDeviceConnectFlag()) {
                // Each send waits until MRS.getMode() returns 16, at most MRS.WAIT_LIMIT.
                for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                    if (MRS.getMode() != MRS.MODE_WAIT) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The command byte must be set before floatArrayToByteArray, which picks the table
                // to pack from MRS.getCommand(). setMode comes last, so the command and payload
                // are already in place when the mode changes.
                MRS.setCommand((byte) 0x72);
                // All six tables from 0x72 to 0x77 are resent, each with its own stored enable
                // byte; Reset leaves the enable bytes as they are.
                byte[] data3 = floatArrayToByteArray(Stablize_YawRate, MRS.getStablize_YawRate_enable());
                MRS.setPIDParameter(data3);
                MRS.setMode(MRS.MODE_PIDPARAMETER);

                // Holds off the next command until the mode returns to MODE_WAIT or the wait
                // expires. This keeps the previous command's fields from being overwritten while
                // the mode still differs from MODE_WAIT.
                for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                    if (MRS.getMode() != MRS.MODE_WAIT) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                MRS.setCommand((byte) 0x73);
                byte[] data4 = floatArrayToByteArray(Stablize_RollRate, MRS.getStablize_RollRate_enable());
                MRS.setPIDParameter(data4);
                MRS.setMode(MRS.MODE_PIDPARAMETER);

                for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                    if (MRS.getMode() != MRS.MODE_WAIT) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                MRS.setCommand((byte) 0x74);
                byte[] data5 = floatArrayToByteArray(Stablize_PitchRate, MRS.getStablize_PitchRate_enable());
                MRS.setPIDParameter(data5);
                MRS.setMode(MRS.MODE_PIDPARAMETER);

                for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                    if (MRS.getMode() != MRS.MODE_WAIT) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                MRS.setCommand((byte) 0x75);
                byte[] data6 = floatArrayToByteArray(Manual_RollRate, MRS.getManual_RollRate_enable());
                MRS.setPIDParameter(data6);
                MRS.setMode(MRS.MODE_PIDPARAMETER);

                for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                    if (MRS.getMode() != MRS.MODE_WAIT) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                MRS.setCommand((byte) 0x76);
                byte[] data7 = floatArrayToByteArray(Manual_PitchRate, MRS.getManual_PitchRate_enable());
                MRS.setPIDParameter(data7);
                MRS.setMode(MRS.MODE_PIDPARAMETER);

                for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                    if (MRS.getMode() != MRS.MODE_WAIT) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                MRS.setCommand((byte) 0x77);
                byte[] data8 = floatArrayToByteArray(Manual_YawRate, MRS.getManual_YawRate_enable());
                MRS.setPIDParameter(data8);
                MRS.setMode(MRS.MODE_PIDPARAMETER);

                // This final wait follows the 0x77 send and raises the stop-radio flag on each
                // pass, as onStop does.
                for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                    MRS.setStopRadioFlag(true);
                    if (MRS.getMode() != MRS.MODE_WAIT) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The gain-update flag and MODE_UPDATE_UI are set only after the last command has
                // settled or the wait has timed out.
                MRS.setUpdateGainFlag(true);
                MRS.setMode(MRS.MODE_UPDATE_UI);
            }
        }
    };

    /**
     * Dismissing leads to onStop, which puts back the snapshot gains. Slider edits made since the
     * dialog opened, the last send or the last reset are therefore undone.
     */
    private View.OnClickListener onClickCalibrationCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public static Advanced_ManualGain newInstance() {
        return new Advanced_ManualGain();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is available here because DialogFragment builds the dialog in onCreateDialog
        // before it calls onCreateView.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back dismisses the dialog and consumes the key, taking the same path as Cancel
                // through onStop; other keys fall through to the default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        // The default returns no view, so the dialog shows the content set in onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog hosts it. The view fields are assigned
        // here, before onStart's updateUI reads them.
        View advancedGainDialogView = layoutInflater.inflate(R.layout.parameter_fragment4_advanced_manual, null);

        manual_roll_ki_value = (TextView) advancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_ki_value);
        manual_roll_kd_value = (TextView) advancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_kd_value);
        manual_pitch_ki_value = (TextView) advancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_ki_value);
        manual_pitch_kd_value = (TextView) advancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_kd_value);

        manual_roll_ki = (SeekBar) advancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_ki_seekbar);
        manual_roll_kd = (SeekBar) advancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_kd_seekbar);
        manual_pitch_ki = (SeekBar) advancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_ki_seekbar);
        manual_pitch_kd = (SeekBar) advancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_kd_seekbar);

        Button manual_roll_ki_minus = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_ki_minus);
        Button manual_roll_ki_plus = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_ki_plus);
        Button manual_roll_kd_minus = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_kd_minus);
        Button manual_roll_kd_plus = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_roll_rate_kd_plus);

        Button manual_pitch_ki_minus = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_ki_minus);
        Button manual_pitch_ki_plus = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_ki_plus);
        Button manual_pitch_kd_minus = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_kd_minus);
        Button manual_pitch_kd_plus = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_pitch_rate_kd_plus);

        Button Reset = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_gain_reset);
        Reset.setOnClickListener(onClickGainReset);

        Button cancel = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_btn_cancel);
        cancel.setOnClickListener(onClickCalibrationCancel);

        // Below 50 % the seek bar scale is compressed by a factor of 187.5 / 20.
        manual_roll_ki.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // The gain is written only when a drag ends; during the drag, onProgressChanged just
            // updates the label. For example, 60 % gives 60 × 0.0028 + 0.56 = 0.728, and 40 %
            // gives (50 − 10 × 9.375) × 0.0028 + 0.56 = 0.4375.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Both terms are scaled up by 10^7 and the sum is divided back down, so the result
                // equals progress × step + offset.
                float CRollRate = CheckValueManual_Roll_Ki * 10000000;
                float MRollRate = MinValueManual_Roll_Ki * 10000000;
                float sum;

                if (manual_roll_ki.getProgress() < 50)
                    sum = (float) (((50.0 - ((50 - manual_roll_ki.getProgress()) * 187.5 / 20)) * CRollRate + MRollRate) / 10000000);
                else
                    sum = ((manual_roll_ki.getProgress() * CRollRate) + MRollRate) / 10000000;

                Manual_RollRate[1] = sum;
                MRS.setManual_RollRate(Manual_RollRate);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires on programmatic setProgress changes from the buttons, Reset and
                // updateManualGain, so the label follows the bar in every case.
                manual_roll_ki_value.setText(progress + "%");
            }
        });

        manual_roll_ki_minus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // SeekBar clamps setProgress to its range, so at either end this click leaves
                // progress unchanged and the gain is recomputed from the clamped value. Unlike a
                // drag, a button press writes the gain at once.
                manual_roll_ki.setProgress(manual_roll_ki.getProgress() - 1);
                float CRollRate = CheckValueManual_Roll_Ki * 10000000;
                float MRollRate = MinValueManual_Roll_Ki * 10000000;
                float sum;

                if (manual_roll_ki.getProgress() < 50)
                    sum = (float) (((50.0 - ((50 - manual_roll_ki.getProgress()) * 187.5 / 20)) * CRollRate + MRollRate) / 10000000);
                else
                    sum = ((manual_roll_ki.getProgress() * CRollRate) + MRollRate) / 10000000;

                Manual_RollRate[1] = sum;
                MRS.setManual_RollRate(Manual_RollRate);
            }
        });

        manual_roll_ki_plus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same as minus, with +1. Going from 49 to 50 switches from the steep scale
                // (40.625 × 0.0028 + 0.56 = 0.67375) to the linear one (0.7).
                manual_roll_ki.setProgress(manual_roll_ki.getProgress() + 1);
                float CRollRate = CheckValueManual_Roll_Ki * 10000000;
                float MRollRate = MinValueManual_Roll_Ki * 10000000;
                float sum;

                if (manual_roll_ki.getProgress() < 50)
                    sum = (float) (((50.0 - ((50 - manual_roll_ki.getProgress()) * 187.5 / 20)) * CRollRate + MRollRate) / 10000000);
                else
                    sum = ((manual_roll_ki.getProgress() * CRollRate) + MRollRate) / 10000000;

                Manual_RollRate[1] = sum;
                MRS.setManual_RollRate(Manual_RollRate);

            }
        });

        // Writes index 2 of the manual roll table. At 50 % this gives 50 × 0.00001 + 0.002 =
        // 0.0025.
        manual_roll_kd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float CRollRate = CheckValueManual_Roll_Kd * 10000000;
                float MRollRate = MinValueManual_Roll_Kd * 10000000;
                float sum;

                if (manual_roll_kd.getProgress() < 50)
                    sum = (float) (((50.0 - ((50 - manual_roll_kd.getProgress()) * 187.5 / 20)) * CRollRate + MRollRate) / 10000000);
                else
                    sum = ((manual_roll_kd.getProgress() * CRollRate) + MRollRate) / 10000000;

                Manual_RollRate[2] = sum;
                MRS.setManual_RollRate(Manual_RollRate);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                manual_roll_kd_value.setText(progress + "%");
            }
        });

        // Steps roll Kd down by one and writes the recomputed gain at once.
        manual_roll_kd_minus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                manual_roll_kd.setProgress(manual_roll_kd.getProgress() - 1);
                float CRollRate = CheckValueManual_Roll_Kd * 10000000;
                float MRollRate = MinValueManual_Roll_Kd * 10000000;
                float sum;

                if (manual_roll_kd.getProgress() < 50)
                    sum = (float) (((50.0 - ((50 - manual_roll_kd.getProgress()) * 187.5 / 20)) * CRollRate + MRollRate) / 10000000);
                else
                    sum = ((manual_roll_kd.getProgress() * CRollRate) + MRollRate) / 10000000;

                Manual_RollRate[2] = sum;
                MRS.setManual_RollRate(Manual_RollRate);
            }
        });

        // Steps roll Kd up by one and writes the recomputed gain at once.
        manual_roll_kd_plus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                manual_roll_kd.setProgress(manual_roll_kd.getProgress() + 1);
                float CRollRate = CheckValueManual_Roll_Kd * 10000000;
                float MRollRate = MinValueManual_Roll_Kd * 10000000;
                float sum;

                if (manual_roll_kd.getProgress() < 50)
                    sum = (float) (((50.0 - ((50 - manual_roll_kd.getProgress()) * 187.5 / 20)) * CRollRate + MRollRate) / 10000000);
                else
                    sum = ((manual_roll_kd.getProgress() * CRollRate) + MRollRate) / 10000000;

                Manual_RollRate[2] = sum;
                MRS.setManual_RollRate(Manual_RollRate);
            }
        });

        // Writes index 1 of the manual pitch table. At 50 % this gives 50 × 0.00392 + 0.784 =
        // 0.98; at 40 % it gives −43.75 × 0.00392 + 0.784 = 0.6125.
        manual_pitch_ki.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float CPitchRate = CheckValueManual_Pitch_Ki * 10000000;
                float MPitchRate = MinValueManual_Pitch_Ki * 10000000;
                float sum;

                if (manual_pitch_ki.getProgress() < 50)
                    sum = (float) (((50.0 - ((50 - manual_pitch_ki.getProgress()) * 187.5 / 20)) * CPitchRate + MPitchRate) / 10000000);
                else
                    sum = ((manual_pitch_ki.getProgress() * CPitchRate) + MPitchRate) / 10000000;

                Manual_PitchRate[1] = sum;
                MRS.setManual_PitchRate(Manual_PitchRate);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                manual_pitch_ki_value.setText(progress + "%");
            }
        });

        // Steps pitch Ki down by one and writes the recomputed gain at once.
        manual_pitch_ki_minus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                manual_pitch_ki.setProgress(manual_pitch_ki.getProgress() - 1);
                float CPitchRate = CheckValueManual_Pitch_Ki * 10000000;
                float MPitchRate = MinValueManual_Pitch_Ki * 10000000;
                float sum;

                if (manual_pitch_ki.getProgress() < 50)
                    sum = (float) (((50.0 - ((50 - manual_pitch_ki.getProgress()) * 187.5 / 20)) * CPitchRate + MPitchRate) / 10000000);
                else
                    sum = ((manual_pitch_ki.getProgress() * CPitchRate) + MPitchRate) / 10000000;

                Manual_PitchRate[1] = sum;
                MRS.setManual_PitchRate(Manual_PitchRate);
            }
        });

        // Steps pitch Ki up by one and writes the recomputed gain at once.
        manual_pitch_ki_plus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                manual_pitch_ki.setProgress(manual_pitch_ki.getProgress() + 1);
                float CPitchRate = CheckValueManual_Pitch_Ki * 10000000;
                float MPitchRate = MinValueManual_Pitch_Ki * 10000000;
                float sum;

                if (manual_pitch_ki.getProgress() < 50)
                    sum = (float) (((50.0 - ((50 - manual_pitch_ki.getProgress()) * 187.5 / 20)) * CPitchRate + MPitchRate) / 10000000);
                else
                    sum = ((manual_pitch_ki.getProgress() * CPitchRate) + MPitchRate) / 10000000;

                Manual_PitchRate[1] = sum;
                MRS.setManual_PitchRate(Manual_PitchRate);

            }
        });

        // Writes index 2 of the manual pitch table. At 50 % this gives 50 × 0.0000192 + 0.00384 =
        // 0.0048.
        manual_pitch_kd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float CPitchRate = CheckValueManual_Pitch_Kd * 10000000;
                float MPitchRate = MinValueManual_Pitch_Kd * 10000000;
                float sum;

                if (manual_pitch_kd.getProgress() < 50)
                    sum = (float) (((50.0 - ((50 - manual_pitch_kd.getProgress()) * 187.5 / 20)) * CPitchRate + MPitchRate) / 10000000);
                else
                    sum = ((manual_pitch_kd.getProgress() * CPitchRate) + MPitchRate) / 10000000;

                Manual_PitchRate[2] = sum;
                MRS.setManual_PitchRate(Manual_PitchRate);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                manual_pitch_kd_value.setText(progress + "%");
            }
        });

        // Steps pitch Kd down by one and writes the recomputed gain at once.
        manual_pitch_kd_minus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                manual_pitch_kd.setProgress(manual_pitch_kd.getProgress() - 1);
                float CPitchRate = CheckValueManual_Pitch_Kd * 10000000;
                float MPitchRate = MinValueManual_Pitch_Kd * 10000000;
                float sum;

                if (manual_pitch_kd.getProgress() < 50)
                    sum = (float) (((50.0 - ((50 - manual_pitch_kd.getProgress()) * 187.5 / 20)) * CPitchRate + MPitchRate) / 10000000);
                else
                    sum = ((manual_pitch_kd.getProgress() * CPitchRate) + MPitchRate) / 10000000;

                Manual_PitchRate[2] = sum;
                MRS.setManual_PitchRate(Manual_PitchRate);
            }
        });

        // Steps pitch Kd up by one and writes the recomputed gain at once.
        manual_pitch_kd_plus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                manual_pitch_kd.setProgress(manual_pitch_kd.getProgress() + 1);
                float CPitchRate = CheckValueManual_Pitch_Kd * 10000000;
                float MPitchRate = MinValueManual_Pitch_Kd * 10000000;
                float sum;

                if (manual_pitch_kd.getProgress() < 50)
                    sum = (float) (((50.0 - ((50 - manual_pitch_kd.getProgress()) * 187.5 / 20)) * CPitchRate + MPitchRate) / 10000000);
                else
                    sum = ((manual_pitch_kd.getProgress() * CPitchRate) + MPitchRate) / 10000000;

                Manual_PitchRate[2] = sum;
                MRS.setManual_PitchRate(Manual_PitchRate);
            }
        });

        // Sends the current gains. Unlike Reset, it first sets the manual roll and pitch enable
        // bytes to 1, and afterwards it sets neither the update-gain flag nor MODE_UPDATE_UI.
        Button sendParameter = (Button) advancedGainDialogView.findViewById(R.id.advanced_manual_btn);
        sendParameter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isConfirm = true;
                MRS.setStopRadioFlag(true);
                // With no device connected, only the snapshot refresh at the end of this handler
                // takes effect.
                if (MRS.getDeviceConnectFlag()) {
                        MRS.setManual_RollRate_enable((byte) 1);
                        MRS.setManual_PitchRate_enable((byte) 1);

                        // As with Reset, this blocks the click callback until the mode reads 16 (at
                        // most MRS.WAIT_LIMIT), before each of the six commands.
                        for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                            if (MRS.getMode() != MRS.MODE_WAIT) {
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Same order as Reset: command byte, then payload, then mode.
                        MRS.setCommand((byte) 0x72);
                        byte[] data3 = floatArrayToByteArray(Stablize_YawRate, MRS.getStablize_YawRate_enable());
                        MRS.setPIDParameter(data3);
                        MRS.setMode(MRS.MODE_PIDPARAMETER);

                        for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                            if (MRS.getMode() != MRS.MODE_WAIT) {
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        MRS.setCommand((byte) 0x73);
                        byte[] data4 = floatArrayToByteArray(Stablize_RollRate, MRS.getStablize_RollRate_enable());
                        MRS.setPIDParameter(data4);
                        MRS.setMode(MRS.MODE_PIDPARAMETER);

                        for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                            if (MRS.getMode() != MRS.MODE_WAIT) {
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        MRS.setCommand((byte) 0x74);
                        byte[] data5 = floatArrayToByteArray(Stablize_PitchRate, MRS.getStablize_PitchRate_enable());
                        MRS.setPIDParameter(data5);
                        MRS.setMode(MRS.MODE_PIDPARAMETER);

                        for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                            if (MRS.getMode() != MRS.MODE_WAIT) {
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        MRS.setCommand((byte) 0x75);
                        byte[] data6 = floatArrayToByteArray(Manual_RollRate, MRS.getManual_RollRate_enable());
                        MRS.setPIDParameter(data6);
                        MRS.setMode(MRS.MODE_PIDPARAMETER);

                        for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                            if (MRS.getMode() != MRS.MODE_WAIT) {
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        MRS.setCommand((byte) 0x76);
                        byte[] data7 = floatArrayToByteArray(Manual_PitchRate, MRS.getManual_PitchRate_enable());
                        MRS.setPIDParameter(data7);
                        MRS.setMode(MRS.MODE_PIDPARAMETER);

                        for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                            if (MRS.getMode() != MRS.MODE_WAIT) {
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // No wait follows this last send inside the handler; the next wait in this
                        // class is the one in onStop.
                        MRS.setCommand((byte) 0x77);
                        byte[] data8 = floatArrayToByteArray(Manual_YawRate, MRS.getManual_YawRate_enable());
                        MRS.setPIDParameter(data8);
                        MRS.setMode(MRS.MODE_PIDPARAMETER);
                }
                // The snapshot is refreshed even when no device is connected, so the current gains
                // survive onStop in either case.
                isConfirm = false;
                temp1 = Manual_RollRate[1];
                temp2 = Manual_RollRate[2];
                temp3 = Manual_PitchRate[1];
                temp4 = Manual_PitchRate[2];
            }
        });

        // No dialog buttons are added; the layout's own Cancel, Reset and send buttons drive the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
        builder.setView(advancedGainDialogView);
        return builder.create();
    }

    // Packs the nine PID floats of the current command (byte-swapped) followed by the enable flag.
    private byte[] floatArrayToByteArray(float[] floatdata, byte enable) {
        // The initial 36-byte array is replaced by the parser output. The result is those bytes
        // followed by the 4-byte cdata, whose bytes 1 to 3 stay zero.
        byte[] fdata = new byte[36];
        byte[] cdata = new byte[4];
        cdata[0] = enable;
        byte[] data = new byte[fdata.length + cdata.length];
        // When the command matches none of the eight bytes below, this freshly allocated
        // nine-element array is what gets packed.
        float[] floatData = new float[9];

        // The table is chosen from MRS.getCommand(), so callers must set the command first. For
        // example, after setCommand(0x75) the manual roll table from MRS is packed.
        if (MRS.getCommand() == 0x70) floatData = MRS.getStablize_RollAngle();
        else if (MRS.getCommand() == 0x71) floatData = MRS.getStablize_PitchAngle();
        else if (MRS.getCommand() == 0x72) floatData = MRS.getStablize_YawRate();
        else if (MRS.getCommand() == 0x73) floatData = MRS.getStablize_RollRate();
        else if (MRS.getCommand() == 0x74) floatData = MRS.getStablize_PitchRate();
        else if (MRS.getCommand() == 0x75) floatData = MRS.getManual_RollRate();
        else if (MRS.getCommand() == 0x76) floatData = MRS.getManual_PitchRate();
        else if (MRS.getCommand() == 0x77) floatData = MRS.getManual_YawRate();

        // The floats are converted to bytes, then reordered with the parser's float ordering,
        // before being copied into the result.
        fdata = Parser.SwapByteArrayOrderType(Parser.FloatArrayToByteArray(floatData), Parser.ORDER_TYPE_FLOAT);
        System.arraycopy(fdata, 0, data, 0, fdata.length);
        System.arraycopy(cdata, 0, data, fdata.length, cdata.length);
        return data;
    }

    @Override
    public void onStart() {
        if (D) Log.d(TAG, "++ onStart ++");
        super.onStart();
        // Runs on each start, so the sliders and the snapshot always reflect MRS's current gains.
        updateUI();
    }

    /**
     * Takes the snapshot that onStop restores. Because it is taken on every start, gains changed
     * while the dialog was stopped become the new baseline.
     */
    private void updateUI() {
        updateManualGain();
        temp1 = Manual_RollRate[1];
        temp2 = Manual_RollRate[2];
        temp3 = Manual_PitchRate[1];
        temp4 = Manual_PitchRate[2];
    }

    // Maps the stored gains back to seek bar percentages.
    private void updateManualGain() {
        // Inverts the slider formula: percent = (gain − offset) / step, and below 50 the steep
        // scale is undone by dividing the distance from 50 by 187.5/20. For example, roll Ki
        // 0.4375 gives (0.4375 − 0.56) / 0.0028 = −43.75, then 50 − 93.75 × 20 / 187.5 = 40.
        float CRoll_Ki = CheckValueManual_Roll_Ki * 10000000;
        float MinRoll_Ki = MinValueManual_Roll_Ki * 10000000;
        float MRoll_Ki = Manual_RollRate[1] * 10000000;
        MRoll_Ki = (MRoll_Ki - MinRoll_Ki) / CRoll_Ki;

        if (MRoll_Ki < 50)
            MRoll_Ki = (float) (50.0 - ((50 - MRoll_Ki) / 187.5 * 20));

        float CRoll_Kd = CheckValueManual_Roll_Kd * 10000000;
        float MinRoll_Kd = MinValueManual_Roll_Kd * 10000000;
        float MRoll_Kd = Manual_RollRate[2] * 10000000;
        MRoll_Kd = (MRoll_Kd - MinRoll_Kd) / CRoll_Kd;

        if (MRoll_Kd < 50)
            MRoll_Kd = (float) (50.0 - ((50 - MRoll_Kd) / 187.5 * 20));

        // Rounded to the nearest whole percent. setProgress clamps values outside the bar's range,
        // while the label shows the unclamped rounded number.
        manual_roll_ki.setProgress(Math.round(MRoll_Ki));
        manual_roll_ki_value.setText(String.valueOf(Math.round(MRoll_Ki)) + "%");
        manual_roll_kd.setProgress(Math.round(MRoll_Kd));
        manual_roll_kd_value.setText(String.valueOf(Math.round(MRoll_Kd)) + "%");

        float CPitch_Ki = CheckValueManual_Pitch_Ki * 10000000;
        float MinPitch_Ki = MinValueManual_Pitch_Ki * 10000000;
        float MPitch_Ki = Manual_PitchRate[1] * 10000000;
        MPitch_Ki = (MPitch_Ki - MinPitch_Ki) / CPitch_Ki;

        if (MPitch_Ki < 50)
            MPitch_Ki = (float) (50.0 - ((50 - MPitch_Ki) / 187.5 * 20));

        // Scaled by 10^6 rather than 10^7, but the factor cancels in (gain − offset) / step, so
        // the percentage matches the other three up to float rounding. For example, 0.0048 gives
        // (0.0048 − 0.00384) / 0.0000192 = 50.
        float CPitch_Kd = CheckValueManual_Pitch_Kd * 1000000;
        float MinPitch_Kd = MinValueManual_Pitch_Kd * 1000000;
        float MPitch_Kd = Manual_PitchRate[2] * 1000000;
        MPitch_Kd = (MPitch_Kd - MinPitch_Kd) / CPitch_Kd;

        if (MPitch_Kd < 50)
            MPitch_Kd = (float) (50.0 - ((50 - MPitch_Kd) / 187.5 * 20));

        manual_pitch_ki.setProgress(Math.round(MPitch_Ki));
        manual_pitch_ki_value.setText(String.valueOf(Math.round(MPitch_Ki)) + "%");
        manual_pitch_kd.setProgress(Math.round(MPitch_Kd));
        manual_pitch_kd_value.setText(String.valueOf(Math.round(MPitch_Kd)) + "%");
    }

    @Override
    public void onStop() {
        if (D) Log.d(TAG, "++ onStop ++");

        super.onStop();
        // Restoring the snapshot undoes slider edits made since the last start, send or reset.
        // Because the send handler clears isConfirm before returning, this restore normally runs
        // on every stop.
        if (!isConfirm) {
            Manual_RollRate[1] = temp1;
            Manual_RollRate[2] = temp2;
            Manual_PitchRate[1] = temp3;
            Manual_PitchRate[2] = temp4;
            MRS.setManual_RollRate(Manual_RollRate);
            MRS.setManual_PitchRate(Manual_PitchRate);
        }
        // Raised whether or not a device is connected.
        MRS.setUpdateGainFlag(true);
        // The loop sleeps on the thread that calls onStop, so dismissing can hold that thread for
        // roughly MRS.WAIT_LIMIT milliseconds.
        if (MRS.getDeviceConnectFlag()) {
            // The stop-radio flag is set again on each pass until the mode reads 16 (at most
            // MRS.WAIT_LIMIT), and only then is mode 30 set.
            for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                MRS.setStopRadioFlag(true);
                if (MRS.getMode() != MRS.MODE_WAIT) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            MRS.setUpdateGainFlag(true);
            // Set only once the wait ends, even if it ended by timeout.
            MRS.setMode(MRS.MODE_UPDATE_UI);
        }
    }
}
