/*
 * Lets the user key in a melody of up to 200 notes on an on-screen keyboard, pick a user slot and
 * a tempo, and hand the result to MRS as frames built by WriteMRSData. Each note tap appends an
 * enum ordinal and a 0x01 byte to Music_Data. The start button alternates between editing, which
 * clears the buffer, and finishing, which pads the notes to 400 bytes and sends a CRC8 and tempo
 * header, then 20 data segments. Every exchange stores a frame in MRS, raises the stop-radio flag,
 * polls the MRS mode and then sets the next mode. The play button starts and stops playback of the
 * chosen slot, and closing the screen switches MRS to MODE_BBCALL when a device is connected.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.struct.CRC8;
import tw.com.pelvotix.mrs.struct.Parser;

/**
 * All fields are read and written only from click, seek bar, spinner and lifecycle callbacks,
 * which Android runs on the main thread, so the long waits inside these handlers hold up the whole
 * screen.
 */
public class Edit_music extends Activity {
	private Button music_start, music_play, music_cancel;
	private TextView music_label, bpm_value;
	private Spinner music_user;
	private SeekBar bpm_seekbar;
	private Button bpm_minus, bpm_plus;
	private LinearLayout bpm_layout;
	/**
	 * One-byte payload for MRS.setBBCall; finish() always fills it with 0x00 before handing it
	 * over.
	 */
	private byte[] SetBBcall = new byte[1];
	private byte[] Song_Pro = new byte[4]; // User+CRC+SongBPMSpeed
	/**
	 * Byte 0 holds the user slot, byte 1 the segment index 0..19, bytes 2 and 3 stay zero, and
	 * bytes 4..23 carry one 20-byte slice of CheckCRC.
	 */
	private byte[] Song_Data = new byte[24];// SongIdx+SegmentIdx+Music...
	private byte[] CheckCRC = new byte[400];// Padded music data, source of the CRC and the segments
	/**
	 * isStart is true while a melody is being keyed in, between the first and second press of the
	 * start button; isPlaying flips with each press of the play button.
	 */
	private boolean isPlaying = false, isStart = false;
	/**
	 * Text shown in music_label, one token per tapped key, for example "C4 D4# - ".
	 */
	private String str = "";
	/**
	 * Holds (note ordinal, 0x01) byte pairs in tap order. The size cap in mOnClickListener keeps
	 * it at 400 bytes at most, so it always fits in CheckCRC.
	 */
	private ArrayList<Byte> Music_Data = new ArrayList<Byte>();
	/**
	 * Read position in CheckCRC for the next 20-byte segment; it is reset to 0 whenever editing
	 * starts.
	 */
	int segmentOffset = 0;
	/**
	 * One-based user slot: spinner position 0 gives 1. It is sent as byte 0 of Song_Pro and
	 * Song_Data, and plus 6 in the play command.
	 */
	int which_user = 1;
	/**
	 * Tempo in BPM. It stays 100 until the seek bar reports a change, after which it is the
	 * progress plus 50.
	 */
	int bpm = 100;

	/**
	 * Only the ordinal of each constant is stored, so the order here fixes the byte sent for each
	 * key. G3 is 0, C4 is 5, C5 is 17, B7 is 52 and TONE_STOP is 53. Inserting or reordering
	 * constants changes every code after that point.
	 */
	private static enum Music {
		/* I add S at the last of some tone, ex: A3S = A3# */
		G3, G3S, A3, A3S, B3, C4, C4S, D4, D4S, E4, F4, F4S, G4, G4S, A4, A4S, B4, C5, C5S, D5, D5S, E5, F5, F5S, G5, G5S, A5, A5S, B5, C6, C6S, D6, D6S, E6, F6, F6S, G6, G6S, A6, A6S, B6, C7, C7S, D7, D7S, E7, F7, F7S, G7, G7S, A7, A7S, B7, TONE_STOP, MUSIC_STOP
	}

	/**
	 * Shared by all 54 keyboard buttons; the view id selects which ordinal, and which label token,
	 * is appended.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Each tap adds exactly two bytes and the list starts empty, so the size is always
			// even. At 398 one more note brings it to 400, and any further tap is ignored.
			if (Music_Data.size() < 400) {
				switch (v.getId()) {
				case R.id.ppf13_edit_music_g3:
					// Every entry is the ordinal followed by the constant 0x01. Tapping C4 then E4
					// gives the bytes 5, 1, 9, 1.
					Music_Data.add((byte) Music.G3.ordinal());
					Music_Data.add((byte) 0x01);
					str += "G3 ";
					// Taps made outside editing still extend Music_Data and str without updating
					// the label, but the next press of start clears both.
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_a3:
					Music_Data.add((byte) Music.A3.ordinal());
					Music_Data.add((byte) 0x01);
					str += "A3 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_b3:
					Music_Data.add((byte) Music.B3.ordinal());
					Music_Data.add((byte) 0x01);
					str += "B3 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_c4:
					Music_Data.add((byte) Music.C4.ordinal());
					Music_Data.add((byte) 0x01);
					str += "C4 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_d4:
					Music_Data.add((byte) Music.D4.ordinal());
					Music_Data.add((byte) 0x01);
					str += "D4 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_e4:
					Music_Data.add((byte) Music.E4.ordinal());
					Music_Data.add((byte) 0x01);
					str += "E4 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_f4:
					Music_Data.add((byte) Music.F4.ordinal());
					Music_Data.add((byte) 0x01);
					str += "F4 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_g4:
					Music_Data.add((byte) Music.G4.ordinal());
					Music_Data.add((byte) 0x01);
					str += "G4 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_a4:
					Music_Data.add((byte) Music.A4.ordinal());
					Music_Data.add((byte) 0x01);
					str += "A4 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_b4:
					Music_Data.add((byte) Music.B4.ordinal());
					Music_Data.add((byte) 0x01);
					str += "B4 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_c5:
					Music_Data.add((byte) Music.C5.ordinal());
					Music_Data.add((byte) 0x01);
					str += "C5 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_d5:
					Music_Data.add((byte) Music.D5.ordinal());
					Music_Data.add((byte) 0x01);
					str += "D5 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_e5:
					Music_Data.add((byte) Music.E5.ordinal());
					Music_Data.add((byte) 0x01);
					str += "E5 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_f5:
					Music_Data.add((byte) Music.F5.ordinal());
					Music_Data.add((byte) 0x01);
					str += "F5 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_g5:
					Music_Data.add((byte) Music.G5.ordinal());
					Music_Data.add((byte) 0x01);
					str += "G5 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_a5:
					Music_Data.add((byte) Music.A5.ordinal());
					Music_Data.add((byte) 0x01);
					str += "A5 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_b5:
					Music_Data.add((byte) Music.B5.ordinal());
					Music_Data.add((byte) 0x01);
					str += "B5 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_c6:
					Music_Data.add((byte) Music.C6.ordinal());
					Music_Data.add((byte) 0x01);
					str += "C6 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_d6:
					Music_Data.add((byte) Music.D6.ordinal());
					Music_Data.add((byte) 0x01);
					str += "D6 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_e6:
					Music_Data.add((byte) Music.E6.ordinal());
					Music_Data.add((byte) 0x01);
					str += "E6 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_f6:
					Music_Data.add((byte) Music.F6.ordinal());
					Music_Data.add((byte) 0x01);
					str += "F6 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_g6:
					Music_Data.add((byte) Music.G6.ordinal());
					Music_Data.add((byte) 0x01);
					str += "G6 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_a6:
					Music_Data.add((byte) Music.A6.ordinal());
					Music_Data.add((byte) 0x01);
					str += "A6 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_b6:
					Music_Data.add((byte) Music.B6.ordinal());
					Music_Data.add((byte) 0x01);
					str += "B6 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_c7:
					Music_Data.add((byte) Music.C7.ordinal());
					Music_Data.add((byte) 0x01);
					str += "C7 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_d7:
					Music_Data.add((byte) Music.D7.ordinal());
					Music_Data.add((byte) 0x01);
					str += "D7 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_e7:
					Music_Data.add((byte) Music.E7.ordinal());
					Music_Data.add((byte) 0x01);
					str += "E7 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_f7:
					Music_Data.add((byte) Music.F7.ordinal());
					Music_Data.add((byte) 0x01);
					str += "F7 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_g7:
					Music_Data.add((byte) Music.G7.ordinal());
					Music_Data.add((byte) 0x01);
					str += "G7 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_a7:
					Music_Data.add((byte) Music.A7.ordinal());
					Music_Data.add((byte) 0x01);
					str += "A7 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_b7:
					Music_Data.add((byte) Music.B7.ordinal());
					Music_Data.add((byte) 0x01);
					str += "B7 ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				// The rest key stores TONE_STOP (53) and shows as "-" in the label.
				case R.id.ppf13_edit_music_tone:
					Music_Data.add((byte) Music.TONE_STOP.ordinal());
					Music_Data.add((byte) 0x01);
					str += "- ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				// Sharp keys use the S constants, which sit directly after their natural note, so
				// G3# is stored as 1.
				case R.id.ppf13_edit_music_g3s:
					Music_Data.add((byte) Music.G3S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "G3# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_a3s:
					Music_Data.add((byte) Music.A3S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "A3# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_c4s:
					Music_Data.add((byte) Music.C4S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "C4# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_d4s:
					Music_Data.add((byte) Music.D4S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "D4# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_f4s:
					Music_Data.add((byte) Music.F4S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "F4# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;

				case R.id.ppf13_edit_music_g4s:
					Music_Data.add((byte) Music.G4S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "G4# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;

				case R.id.ppf13_edit_music_a4s:
					Music_Data.add((byte) Music.A4S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "A4# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_c5s:
					Music_Data.add((byte) Music.C5S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "C5# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_d5s:
					Music_Data.add((byte) Music.D5S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "D5# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_f5s:
					Music_Data.add((byte) Music.F5S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "F5# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;

				case R.id.ppf13_edit_music_g5s:
					Music_Data.add((byte) Music.G5S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "G5# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;

				case R.id.ppf13_edit_music_a5s:
					Music_Data.add((byte) Music.A5S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "A5# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_c6s:
					Music_Data.add((byte) Music.C6S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "C6# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_d6s:
					Music_Data.add((byte) Music.D6S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "D6# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_f6s:
					Music_Data.add((byte) Music.F6S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "F6# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;

				case R.id.ppf13_edit_music_g6s:
					Music_Data.add((byte) Music.G6S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "G6# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;

				case R.id.ppf13_edit_music_a6s:
					Music_Data.add((byte) Music.A6S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "A6# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_c7s:
					Music_Data.add((byte) Music.C7S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "C7# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_d7s:
					Music_Data.add((byte) Music.D7S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "D7# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				case R.id.ppf13_edit_music_f7s:
					Music_Data.add((byte) Music.F7S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "F7# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;

				case R.id.ppf13_edit_music_g7s:
					Music_Data.add((byte) Music.G7S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "G7# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;

				case R.id.ppf13_edit_music_a7s:
					Music_Data.add((byte) Music.A7S.ordinal());
					Music_Data.add((byte) 0x01);
					str += "A7# ";
					if (isStart) {
						music_label.setText(str);
					}
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_music);
		// Listed in the same order as the enum, with the rest key last. These 54 buttons get
		// mOnClickListener in the loop further down.
		Button music[] = { (Button) findViewById(R.id.ppf13_edit_music_g3), (Button) findViewById(R.id.ppf13_edit_music_g3s), (Button) findViewById(R.id.ppf13_edit_music_a3), (Button) findViewById(R.id.ppf13_edit_music_a3s), (Button) findViewById(R.id.ppf13_edit_music_b3), (Button) findViewById(R.id.ppf13_edit_music_c4), (Button) findViewById(R.id.ppf13_edit_music_c4s), (Button) findViewById(R.id.ppf13_edit_music_d4), (Button) findViewById(R.id.ppf13_edit_music_d4s), (Button) findViewById(R.id.ppf13_edit_music_e4), (Button) findViewById(R.id.ppf13_edit_music_f4), (Button) findViewById(R.id.ppf13_edit_music_f4s), (Button) findViewById(R.id.ppf13_edit_music_g4), (Button) findViewById(R.id.ppf13_edit_music_g4s), (Button) findViewById(R.id.ppf13_edit_music_a4), (Button) findViewById(R.id.ppf13_edit_music_a4s), (Button) findViewById(R.id.ppf13_edit_music_b4), (Button) findViewById(R.id.ppf13_edit_music_c5), (Button) findViewById(R.id.ppf13_edit_music_c5s), (Button) findViewById(R.id.ppf13_edit_music_d5), (Button) findViewById(R.id.ppf13_edit_music_d5s), (Button) findViewById(R.id.ppf13_edit_music_e5), (Button) findViewById(R.id.ppf13_edit_music_f5), (Button) findViewById(R.id.ppf13_edit_music_f5s), (Button) findViewById(R.id.ppf13_edit_music_g5), (Button) findViewById(R.id.ppf13_edit_music_g5s), (Button) findViewById(R.id.ppf13_edit_music_a5), (Button) findViewById(R.id.ppf13_edit_music_a5s), (Button) findViewById(R.id.ppf13_edit_music_b5), (Button) findViewById(R.id.ppf13_edit_music_c6), (Button) findViewById(R.id.ppf13_edit_music_c6s), (Button) findViewById(R.id.ppf13_edit_music_d6), (Button) findViewById(R.id.ppf13_edit_music_d6s), (Button) findViewById(R.id.ppf13_edit_music_e6), (Button) findViewById(R.id.ppf13_edit_music_f6), (Button) findViewById(R.id.ppf13_edit_music_f6s), (Button) findViewById(R.id.ppf13_edit_music_g6), (Button) findViewById(R.id.ppf13_edit_music_g6s), (Button) findViewById(R.id.ppf13_edit_music_a6), (Button) findViewById(R.id.ppf13_edit_music_a6s), (Button) findViewById(R.id.ppf13_edit_music_b6), (Button) findViewById(R.id.ppf13_edit_music_c7), (Button) findViewById(R.id.ppf13_edit_music_c7s), (Button) findViewById(R.id.ppf13_edit_music_d7), (Button) findViewById(R.id.ppf13_edit_music_d7s), (Button) findViewById(R.id.ppf13_edit_music_e7), (Button) findViewById(R.id.ppf13_edit_music_f7), (Button) findViewById(R.id.ppf13_edit_music_f7s), (Button) findViewById(R.id.ppf13_edit_music_g7), (Button) findViewById(R.id.ppf13_edit_music_g7s), (Button) findViewById(R.id.ppf13_edit_music_a7), (Button) findViewById(R.id.ppf13_edit_music_a7s), (Button) findViewById(R.id.ppf13_edit_music_b7), (Button) findViewById(R.id.ppf13_edit_music_tone) };
		music_start = (Button) findViewById(R.id.ppf13_edit_music_start);
		music_play = (Button) findViewById(R.id.ppf13_edit_music_play);
		music_cancel = (Button) findViewById(R.id.ppf13_edit_music_cancel);
		music_label = (TextView) findViewById(R.id.ppf13_edit_music_label);
		bpm_seekbar = (SeekBar) findViewById(R.id.ppf13_edit_music_bpm);
		bpm_minus = (Button) findViewById(R.id.ppf13_edit_music_bpm_minus);
		bpm_plus = (Button) findViewById(R.id.ppf13_edit_music_bpm_plus);
		bpm_value = (TextView) findViewById(R.id.ppf13_edit_music_bpm_value);
		bpm_layout = (LinearLayout) findViewById(R.id.ppf13_edit_music_bpmlayout);
		music_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is flipped first, so the branch below handles the state just entered:
				// false means editing has just been finished.
				isStart = !isStart;
				if (!isStart) {
					music_start.setText(getString(R.string.ppf2_calibration_dialog_btn_start));
					music_play.setEnabled(true);
					music_play.setAlpha(1);
					bpm_layout.setVisibility(View.GONE);
					// Copies the melody into the front of the fixed 400-byte buffer that is used
					// for both the CRC and the segments.
					for (int i = 0; i < Music_Data.size(); i++) {
						CheckCRC[i] = Music_Data.get(i);
					}
					// Pads the unused tail with 0xff, so the CRC and the segments always cover all
					// 400 bytes. Three notes fill bytes 0..5 and leave bytes 6..399 at 0xff.
					for (int i = Music_Data.size(); i < CheckCRC.length; i++) {
						CheckCRC[i] = (byte) 0xff;
					}
					// The tempo goes through FloatArrayToShortBytes as a one-element array. tempo[0]
					// and tempo[1] are the two bytes of the 16-bit value after Parser's order
					// swap; for example, 120 BPM becomes the short 120.
					float temp[] = { (float) bpm };
					byte[] tempo = FloatArrayToShortBytes(temp);
					// Song_Pro becomes user, CRC8 of the whole padded buffer, and the two tempo
					// bytes. WriteMRSData wraps it as command 0x04 in a 10-byte frame with LEN 7.
					Song_Pro[0] = (byte) which_user;// User
					Song_Pro[1] = CRC8.calcCrc8(CheckCRC); // CRC
					Song_Pro[2] = tempo[0];
					Song_Pro[3] = tempo[1];
					MRS.setBBCall_SongPro(Song_Pro);
					Log.i("brad", "crc= " + Song_Pro[1]);
					MRS.setBBCall_Data(WriteMRSData((byte) 0x04, Song_Pro));
					// The CRC, tempo and command 0x04 frame are stored in MRS whether or not a
					// device is connected; only the exchange below depends on the connection.
					if (MRS.getDeviceConnectFlag()) {
						MRS.setStopRadioFlag(true);
						// Polls every 100 ms until MRS reports mode 16 (at most MRS.WAIT_LIMIT), then switches to mode 32,
						// after the frame has been handed over with setBBCall_Data and
						// setStopRadioFlag. This runs inside the click handler, so the screen does
						// not respond until the mode changes or the wait ends. With no device connected the whole
						// exchange is skipped, but the packed values are still stored.
						for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
							if (MRS.getMode() != MRS.MODE_WAIT) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								break;
							}
						}
						// This runs after the wait whether MODE_WAIT was reached or MRS.WAIT_LIMIT
						// ran out.
						MRS.setMode(MRS.MODE_BBCALLUART);
						// Only byte 1 changes from segment to segment, and bytes 4..23 are
						// refilled after each send.
						Song_Data[0] = (byte) which_user; // User
						Song_Data[1] = 0x00; // Segment index
						Song_Data[2] = 0x00;
						Song_Data[3] = 0x00;
						// Send the 400 bytes as 20 segments of 20 bytes each
						System.arraycopy(CheckCRC, segmentOffset, Song_Data, 4, 20);
						// The 400 padded bytes go out as 20 segments of 20 bytes, one frame each,
						// with Song_Data[1] holding the index 0..19. segmentOffset is advanced before each
						// send while Song_Data still holds the slice copied earlier, so segment i
						// carries bytes i*20..i*20+19. Stopping the advance at i = 19 leaves segmentOffset
						// at 380, so the refill after the last send reads bytes 380..399 again
						// instead of starting at offset 400, past the end of CheckCRC.
						for (int i = 0; i < 20; i++) {
							if (i < 19)
								segmentOffset += 20;
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// The index written here names the slice that was copied before this
							// pass, which the segmentOffset scheme above keeps in step with i.
							Song_Data[1] = (byte) i;
							MRS.setBBCall_SongData(Song_Data);
							Log.i("m1", i + " : " + Song_Data[1]);
							// Command 0x05 with the 24-byte Song_Data gives LEN 27 and a 30-byte
							// frame.
							MRS.setBBCall_Data(WriteMRSData((byte) 0x05, Song_Data));
							// Each of the 20 segments waits for MODE_WAIT separately, so a full
							// upload can take up to 20 times (200 ms plus MRS.WAIT_LIMIT).
							MRS.setStopRadioFlag(true);
							for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
								if (MRS.getMode() != MRS.MODE_WAIT) {
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} else {
									break;
								}
							}
							MRS.setMode(MRS.MODE_BBCALLUART);
							System.arraycopy(CheckCRC, segmentOffset, Song_Data, 4, 20);
						}
					}
				} else {
					// Entering edit mode: play is disabled and dimmed, and the tempo controls are
					// shown, so tempo can only be changed while keying in a melody.
					music_start.setText(getString(R.string.ppf2_calibration_dialog_btn_finish));
					music_play.setEnabled(false);
					music_play.setAlpha((float) 0.3);
					// Replaces the list instead of clearing it, so earlier taps are dropped along
					// with the previous song.
					Music_Data = new ArrayList<Byte>();
					bpm_layout.setVisibility(View.VISIBLE);
					music_label.setText("");
					// segmentOffset must be back at 0 before the next upload, or the first segment would be
					// read from a later offset.
					segmentOffset = 0;
					str = "";
				}
			}
		});
		music_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flipped first, so true here means playback is being requested.
				isPlaying = !isPlaying;
				if (isPlaying) {
					music_play.setText(getString(R.string.ppf13_music_stop));
					// Start stays disabled while playing, so the song cannot be re-uploaded until
					// playback is stopped.
					music_start.setEnabled(false);
					music_start.setAlpha((float) 0.3);
					byte[] temp = new byte[2];
					// The slot is offset by 6 in the play command, so user 1 sends 7. temp[1]
					// stays 0, giving the frame 73 AA 05 FF 02 07 00 followed by its checksum.
					temp[0] = (byte) (which_user + 6);
					MRS.setBBCall_Data(WriteMRSData((byte) 0x02, temp));
					if (MRS.getDeviceConnectFlag()) {
						MRS.setStopRadioFlag(true);
						for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
							if (MRS.getMode() != MRS.MODE_WAIT) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								break;
							}
						}
						MRS.setMode(MRS.MODE_BBCALLUART);
					}
				} else {
					music_play.setText(getString(R.string.ppf13_music_play));
					music_start.setEnabled(true);
					music_start.setAlpha((float) 1.0);
					// Stop uses the same command 0x02 with both payload bytes zero: 73 AA 05 FF 02
					// 00 00 23, where 0x23 is the low byte of the sum 0x223.
					byte[] temp = new byte[2];
					MRS.setBBCall_Data(WriteMRSData((byte) 0x02, temp));
					if (MRS.getDeviceConnectFlag()) {
						MRS.setStopRadioFlag(true);
						for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
							if (MRS.getMode() != MRS.MODE_WAIT) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								break;
							}
						}
						MRS.setMode(MRS.MODE_BBCALLUART);
					}
				}
			}
		});
		music_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel goes through the overridden finish(), so the device mode is restored
				// before the screen closes.
				finish();
			}
		});
		for (int i = 0; i < music.length; i++) {
			music[i].setOnClickListener(mOnClickListener);
		}
		music_user = (Spinner) findViewById(R.id.ppf13_edit_music_user);
		// Spinner entries come from the string array resource; their count sets the highest
		// possible user slot.
		String[] list = getResources().getStringArray(R.array.ppf13_music_user);
		ArrayAdapter<String> adp = new ArrayAdapter<String>(this, R.layout.spinner_style_type1, list);
		music_user.setAdapter(adp);
		music_user.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Spinner positions are zero-based and slots are one-based: position 2 selects
				// user 3.
				which_user = position + 1;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		bpm_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Recomputes the tempo from the bar when the drag ends, matching what
				// onProgressChanged already stored.
				bpm = bpm_seekbar.getProgress() + 50;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 gives 50 BPM, and progress 70 gives 120. The label is only written
				// here, so it stays at its layout text until the first change.
				bpm = progress + 50;
				bpm_value.setText(50 + progress + "");
			}
		});
		bpm_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setProgress clamps to the bar's range and, on a real change, fires
				// onProgressChanged, which updates bpm and the label. Pressing minus at progress 0
				// does nothing.
				bpm_seekbar.setProgress(bpm_seekbar.getProgress() - 1);
			}
		});
		bpm_plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bpm_seekbar.setProgress(bpm_seekbar.getProgress() + 1);
			}
		});
	}

	/**
	 * Same effect as the cancel button: closes the screen through the overridden finish().
	 */
	public void back(View v) {
		finish();
	}

	@Override
	public void finish() {
		if (MRS.getDeviceConnectFlag()) {
			// With a device connected, a single 0x00 goes to setBBCall, the usual stop-radio and
			// wait sequence follows, and the mode is set to MODE_BBCALL instead of
			// MODE_BBCALLUART.
			SetBBcall[0] = (byte) 0x00;
			MRS.setBBCall(SetBBcall);
			MRS.setStopRadioFlag(true);
			for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
				if (MRS.getMode() != MRS.MODE_WAIT) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			}
			MRS.setMode(MRS.MODE_BBCALL);
		}
		
		// Runs whether or not a device is connected, so the screen always closes.
		super.finish();
	}

	/**
	 * Casts each float to a short, which drops any fraction (120.7 becomes 120), then gets two
	 * bytes per value from Parser and applies its short-order swap. One tempo value therefore
	 * yields exactly two bytes.
	 */
	private byte[] FloatArrayToShortBytes(float[] Data) {
		byte[] bs = new byte[Data.length * 2];
		short[] cdata = new short[Data.length];
		for (int i = 0; i < cdata.length; i++) {
			cdata[i] = (short) Data[i];
		}
		bs = Parser.ShortToByteArray(cdata);
		return Parser.SwapByteArrayOrderType(bs, Parser.ORDER_TYPE_SHORT);
	}

	/**
	 * MRS固定Protocol，用於發送資料使用
	 * @param command
	 *            -- 指令
	 * @param data
	 *            -- 資料本體
	 * @return buffer -- 陣列：HEAD(0x73)+REQUEST(0xAA)+DATALEN+ID(0xFF)+CMD+DATA(if
	 *         exist)+CHKSUM
	 */
	private byte[] WriteMRSData(byte command, byte[] data) {
		// Frame layout: 0x73, 0xAA, LEN, 0xFF, the command, the payload, then a one-byte checksum.
		byte[] HEAD = { (byte) 0x73 };
		byte[] REQUEST = { (byte) 0xaa };
		byte[] LEN = { (byte) 0x03 };
		byte[] ID = { (byte) 0xff };
		byte[] CMD = { command };
		byte[] DATA = data;
		byte[] CHKSUM = { (byte) 0x00 };
		byte[] buffer;
		if (DATA == null) {
			buffer = new byte[HEAD.length + REQUEST.length + LEN.length + ID.length + CMD.length + CHKSUM.length];
		} else {
			// LEN counts every byte after itself: ID, command, payload and checksum, hence 3 plus
			// the payload length. A 4-byte payload gives 7, and 24 bytes give 27.
			LEN[0] += data.length;
			buffer = new byte[HEAD.length + REQUEST.length + LEN.length + ID.length + CMD.length + DATA.length + CHKSUM.length];
		}

		System.arraycopy(HEAD, 0, buffer, 0, HEAD.length);
		System.arraycopy(REQUEST, 0, buffer, HEAD.length, REQUEST.length);
		System.arraycopy(LEN, 0, buffer, HEAD.length + REQUEST.length, LEN.length);
		System.arraycopy(ID, 0, buffer, HEAD.length + REQUEST.length + LEN.length, ID.length);
		System.arraycopy(CMD, 0, buffer, HEAD.length + REQUEST.length + LEN.length + ID.length, CMD.length);
		if (DATA != null) {
			System.arraycopy(DATA, 0, buffer, HEAD.length + REQUEST.length + LEN.length + ID.length + CMD.length, DATA.length);
			System.arraycopy(CHKSUM, 0, buffer, HEAD.length + REQUEST.length + LEN.length + ID.length + CMD.length + DATA.length, CHKSUM.length);
		} else {
			System.arraycopy(CHKSUM, 0, buffer, HEAD.length + REQUEST.length + LEN.length + ID.length + CMD.length, CHKSUM.length);
		}
		// The checksum slot starts at zero and accumulates every earlier byte with byte
		// wraparound, so it ends up as the low 8 bits of their sum.
		for (int i = 0; i < buffer.length - 1; i++) { // CHKSUM處理
			buffer[buffer.length - 1] += buffer[i];
		}
		return buffer;
	}

	// Receive Close signal
	@Override
	protected void onResume() {
		super.onResume();
		// Registered on each resume and unregistered in onStop, so the receiver is only active
		// while the screen is visible.
		registerReceiver(mBroadcast, new IntentFilter(MRS.BROADCAST_MESSAGE_CONNECT_LOST));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// If the app is still in the foreground with the screen on, only the receiver is removed.
		// Otherwise MRS is switched to MODE_STOP and the screen is closed.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (isAppOnForeground() && pm.isScreenOn()) {
			unregisterReceiver(mBroadcast);
		} else {
			MRS.setMode(MRS.MODE_STOP);
			// Both branches unregister, matching the single registration done in onResume.
			unregisterReceiver(mBroadcast);
			finish();
		}
	}

	/**
	 * Listens only for the connection-lost action registered in onResume.
	 */
	private BroadcastReceiver mBroadcast = new BroadcastReceiver() {
		public void onReceive(Context mContext, Intent mIntent) {
			if (MRS.BROADCAST_MESSAGE_CONNECT_LOST.equals(mIntent.getAction())) {
				// Sends a new broadcast with the same action before closing, so other registered
				// receivers are notified as well.
				Intent mintent = new Intent();
				mintent.setAction(MRS.BROADCAST_MESSAGE_CONNECT_LOST);
				sendBroadcast(mintent);
				finish();
			}
		}
	};

	/**
	 * True only when a running process named after this package reports IMPORTANCE_FOREGROUND. A
	 * null process list counts as not in the foreground.
	 */
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
}
