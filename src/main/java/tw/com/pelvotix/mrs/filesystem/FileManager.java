/*
 * Saves and restores the settings held in the static MRS store as one fixed-layout binary file on
 * external storage. A caller first calls CheckPermission for reading or writing, which records the
 * storage state in two flags; ReadFile and WriteFile go ahead only when the matching flag was set
 * by an earlier call, and otherwise return FILE_ERR_PERMISSION. Writing gathers every setting
 * through mSaveData into one byte array that ends in a version byte. Reading loads the whole file
 * and hands it to mLoadData, which checks that last byte and writes each field back into MRS and
 * its parameter table. Both sides share one byte layout, so a change to one must be mirrored in
 * the other.
 */
package tw.com.pelvotix.mrs.filesystem;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.struct.Param;
import tw.com.pelvotix.mrs.struct.ParamDatas;
import tw.com.pelvotix.mrs.struct.Parser;

public class FileManager {

	private static final String TAG = "MRSFileManager"; // text for Debug
	private static final boolean D = true; // for Debug
	private Context mContext = null;

	MRS mrs;

	//Error Code
	public static final int FILE_ERR_PERMISSION = -1;
	/**
	 * These codes are negative so that a sign test tells them from FILE_SUCCESS (0). ReadFile and
	 * WriteFile return FILE_ERR_PERMISSION, mReadData returns FORMAT, VERSION and READ, and
	 * mWriteData returns WRITE.
	 */
	public static final int FILE_ERR_FORMAT = -2;
	public static final int FILE_ERR_VERSION = -3;
	public static final int FILE_ERR_FORMAT_HEAD = -4;
	public static final int FILE_ERR_INDEX = -5;
	public static final int FILE_ERR_WRITE = -6;
	public static final int FILE_ERR_READ = -7;
	
	
	//Command
	public static final int FILE_SUCCESS = 0;
	/**
	 * FILE_PARA is a file type for mSetStructureData and mGetStructureData and shares the value 0
	 * with FILE_SUCCESS. FILE_READ and FILE_WRITE are the doWork arguments of CheckPermission.
	 */
	public static final int FILE_PARA = 0;
	public static final int FILE_READ = 1;
	public static final int FILE_WRITE = 2;

	/**
	 * Only CheckPermission sets these, and both start false, so ReadFile and WriteFile report
	 * FILE_ERR_PERMISSION until CheckPermission has run. They reflect the state at that last call,
	 * not the current one.
	 */
	private boolean mExternalStorageAvailable = false;
	private boolean mExternalStorageWritable = false;

	public FileManager(Context context) {
		mContext = context;

		mExternalStorageAvailable = false;
		mExternalStorageWritable = false;
	}

	/**
	 * Refreshes both flags from the current external storage state on every call. It returns the
	 * read flag when doWork is FILE_READ and the write flag for any other value. A read-only mount
	 * gives true for FILE_READ and false for FILE_WRITE, and any unmounted state gives false for
	 * both.
	 */
	public boolean CheckPermission(int doWork) {

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWritable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWritable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWritable = false;
		}

		return ((doWork == FILE_READ) ? mExternalStorageAvailable : mExternalStorageWritable);
	}

	/**
	 * Tests only the flag left by the last CheckPermission call, then returns mReadData's code
	 * unchanged.
	 */
	public int ReadFile(int fileType, String fileFullName) {
		if (mExternalStorageAvailable) {
			return mReadData(fileType, fileFullName);
		}
		else {
			return FILE_ERR_PERMISSION;
		}

	}

	/**
	 * Tests only the write flag left by the last CheckPermission call, then returns mWriteData's
	 * code unchanged.
	 */
	public int WriteFile(int fileType, String fileFullName) {
		if (mExternalStorageWritable) {
			return mWriteData(fileType, fileFullName);
		}
		else {
			return FILE_ERR_PERMISSION;
		}
	}
	
	private int mReadData(int fileType, String fileFullName)
	{
		int nState = FILE_SUCCESS;
		File readFile = new File(fileFullName);
		// The buffer is sized from the file's length at this moment. A missing file reports length
		// 0, and opening the stream then throws, which ends as FILE_ERR_READ.
		byte[] fData  = new byte[(int)readFile.length()]; 
		
		try {
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(readFile));
			bis.read(fData, 0, fData.length);
            
			bis.close();
			// Parsing follows the close, inside the try: a file too short for its layout (empty,
			// or cut short by a failed write) ends here as a read error.
			mLoadData(fData);
		} catch (Exception e) {
			Log.e(TAG, "Read data failed.\n" + e.getMessage());
			
			// The exception message text picks the code: "Format Error" and "Version Error" map to
			// their own codes, and any other message maps to FILE_ERR_READ. An index past the end
			// of a short file lands in the last case.
			if(e.getMessage().equals("Format Error"))
				return FILE_ERR_FORMAT;
			else if(e.getMessage().equals("Version Error"))
				return FILE_ERR_VERSION;
			else
				return FILE_ERR_READ;
		}
		Log.i(TAG, "Read data success.");
		
		return nState;
	}

	private int mWriteData(int fileType, String fileFullName)
	{
		int nState = FILE_SUCCESS;
				
		File newfile = new File(fileFullName);
		// mSaveData runs before the try, so an exception while gathering settings leaves this
		// method uncaught, and no file is opened or truncated.
		byte[] bData =mSaveData();
		
		try {
			// FileOutputStream replaces any existing content of the file, and any failure while
			// opening or writing is reported as FILE_ERR_WRITE.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(newfile));

			bos.write(bData, 0, bData.length );
			bos.close();

        } catch (Exception e) {

        	Log.e(TAG, "Write data failed.\n" + e.toString());
        	return FILE_ERR_WRITE;
        }
        Log.i(TAG, "Write data success.");

		return nState;
	}
	
	/**
	 * For FILE_PARA this empties the shared parameter table and refills it from fData; any other
	 * type does nothing.
	 */
	private void mSetStructureData(int fileType, float[] fData)
	{
		switch (fileType) {
			case FILE_PARA:
			{
				ParamDatas para = MRS.getParameter();
				para.clearData();
				para.setData(fData);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Returns the parameter table's data for FILE_PARA and null for any other type, so callers
	 * must handle null.
	 */
	private float[] mGetStructureData(int fileType)
	{
		float[] fData = null;
		
		switch (fileType) {
			case FILE_PARA:
			{
				ParamDatas para = MRS.getParameter();
				fData = para.getData();
				break;
			}
			default:
				break;
		}
		
		return fData;
	}
	/**
	 * Reads fields at fixed offsets from the start, in the order mSaveData writes them: receiver
	 * 0-3, reverse 4-15, gain 16-179, Camera 180-183, Gimbal 184-191, Safeguard 192-198, LED
	 * 199-201, OSD 202-213 and enable 214-221. The version alone is taken from the last byte. With
	 * a 12-byte OSD block the file is 223 bytes and the version sits at 222. A shorter array
	 * throws during the copy loops, after setSubVersion has already run but before any other
	 * setter.
	 */
	private void mLoadData(byte[] data) {
		byte[] version = new byte[1];
		byte[] receiver = new byte[4];
		byte[] reverse = new byte[12];
		byte[] gain = new byte[41*4];		
		byte[] Camera = new byte[4];
		byte[] Gimbal = new byte[8];
		byte[] Safeguard = new byte[7];
		byte[] LED = new byte[3];
		byte[] OSD = new byte[12];
		byte[] enable = new byte[8];

		int[] TranReverse = new int[12];
		
		// These arrays come from MRS, are filled in place below and are then passed back through
		// the matching setters.
		float[] SRoll = MRS.getStablize_RollRate();
		float[] SPitch = MRS.getStablize_PitchRate();
		float[] SYaw = MRS.getStablize_YawRate();
		float[] SRollAngle = MRS.getStablize_RollAngle();
		float[] SPitchAngle = MRS.getStablize_PitchAngle();
		float[] MRoll = MRS.getManual_RollRate();
		float[] MPitch = MRS.getManual_PitchRate();
		float[] MYaw = MRS.getManual_YawRate();
		float[] AngleLimit = MRS.getAngleLimite();
		byte[] Gimbal_enable = MRS.getGimbalEnable();

		byte[] cdata = new byte[4];
		byte[] color = MRS.getLEDcolor();
		ParamDatas para = MRS.getParameter();

        // the sub-version is stored in the last byte of the file
        for(int i=0;i<version.length;i++){
            version[i] = data[(data.length-1)];
        }
        MRS.setSubVersion(version[0]);

        // The byte is signed, so only versions 20 to 127 load the body. Any other value updates
        // the sub-version alone and leaves every other setting as it was.
        if(version[0]>=20)
        {
            for(int i=0;i<receiver.length;i++) {
                receiver[i] = data[i];
            }
            for (int i = 0; i < reverse.length; i++) {
                reverse[i] = data[receiver.length + i];
            }
            for (int i = 0; i < gain.length; i++) {
                gain[i] = data[receiver.length + reverse.length + i];
            }
            for (int i = 0; i < Camera.length; i++) {
                Camera[i] = data[receiver.length + reverse.length + gain.length + i];
            }
            for (int i = 0; i < Gimbal.length; i++) {
                Gimbal[i] = data[receiver.length + reverse.length + gain.length + Camera.length + i];
            }
            for (int i = 0; i < Safeguard.length; i++) {
                Safeguard[i] = data[receiver.length + reverse.length + gain.length + Camera.length + Gimbal.length + i];
            }
            for (int i = 0; i < LED.length; i++) {
                LED[i] = data[receiver.length + reverse.length + gain.length + Camera.length + Gimbal.length + Safeguard.length + i];
            }
            for (int i = 0; i < OSD.length; i++) {
                OSD[i] = data[receiver.length + reverse.length + gain.length + Camera.length + Gimbal.length + Safeguard.length + LED.length + i];
            }
            for (int i = 0; i < enable.length; i++) {
                enable[i] = data[receiver.length + reverse.length + gain.length + Camera.length + Gimbal.length + Safeguard.length + LED.length + OSD.length + i];
            }

            MRS.setStablize_RollRate_enable(enable[0]);
            MRS.setStablize_PitchRate_enable(enable[1]);
            MRS.setStablize_YawRate_enable(enable[2]);
            MRS.setStablize_RollAngle_enable(enable[3]);
            MRS.setStablize_PitchAngle_enable(enable[4]);
            MRS.setManual_RollRate_enable(enable[5]);
            MRS.setManual_PitchRate_enable(enable[6]);
            MRS.setManual_YawRate_enable(enable[7]);
            // The four receiver bytes are decoded by Parser as one float, the reverse of
            // Parser.FloatToByteArray in mSaveData.
            para.set(Param.CMDSource.Idx, Parser.ByteArrayToFloat(receiver));

            for (int i = 0; i < TranReverse.length; i++) {
                // Widening keeps the sign, so a stored byte 0xFF becomes -1, not 255. mSaveData
                // casts each int back to a byte, so only values from -128 to 127 round-trip.
                TranReverse[i] = (int) reverse[i];
            }
            MRS.setTransmitterReverse(TranReverse);

            float[] gainFloat = Parser.ByteArrayToFloatArray(gain);

            // Each of the 41 floats maps to one slot, mirroring gainFloat in mSaveData index for
            // index.
            SRoll[0] = gainFloat[0];
            SPitch[0] = gainFloat[1];
            SYaw[0] = gainFloat[2];
            AngleLimit[0] = gainFloat[3];
            AngleLimit[1] = gainFloat[4];
            // Index 5 holds one magnitude that sets a symmetric range: a stored 30 gives
            // SRollAngle[4] = -30 and [5] = 30. mSaveData stores only [5], so [4] is always
            // rebuilt as its negative, and index 6 works the same for pitch.
            SRollAngle[4] = -1 * gainFloat[5];
            SRollAngle[5] = gainFloat[5];
            SPitchAngle[4] = -1 * gainFloat[6];
            SPitchAngle[5] = gainFloat[6];
            // The values written here to AngleLimit[10] and [11] are replaced by gainFloat[19] and
            // [20] further down, so after a load both slots hold those later values.
            AngleLimit[10] = gainFloat[7];
            AngleLimit[11] = gainFloat[7];
            MRoll[0] = gainFloat[8];
            MPitch[0] = gainFloat[9];
            MYaw[0] = gainFloat[10];
            AngleLimit[3] = gainFloat[11];
            AngleLimit[4] = gainFloat[12];
            AngleLimit[6] = gainFloat[13];
            AngleLimit[7] = gainFloat[14];
            AngleLimit[2] = gainFloat[15];
            AngleLimit[5] = gainFloat[16];
            AngleLimit[8] = gainFloat[17];
            AngleLimit[9] = gainFloat[18];
            AngleLimit[10] = gainFloat[19];
            AngleLimit[11] = gainFloat[20];
            SRoll[1] = gainFloat[21];
            SRoll[2] = gainFloat[22];
            SPitch[1] = gainFloat[23];
            SPitch[2] = gainFloat[24];
            MRoll[1] = gainFloat[25];
            MRoll[2] = gainFloat[26];
            MPitch[1] = gainFloat[27];
            MPitch[2] = gainFloat[28];
            SRoll[6] = gainFloat[29];
            SRoll[7] = gainFloat[30];
            SPitch[6] = gainFloat[31];
            SPitch[7] = gainFloat[32];
            MRoll[6] = gainFloat[33];
            MRoll[7] = gainFloat[34];
            MPitch[6] = gainFloat[35];
            MPitch[7] = gainFloat[36];
            SYaw[1] = gainFloat[37];
            SYaw[2] = gainFloat[38];
            MYaw[1] = gainFloat[39];
            MYaw[2] = gainFloat[40];

            MRS.setStablize_RollRate(SRoll);
            MRS.setStablize_PitchRate(SPitch);
            MRS.setStablize_YawRate(SYaw);
            MRS.setManual_RollRate(MRoll);
            MRS.setManual_PitchRate(MPitch);
            MRS.setManual_YawRate(MYaw);
            MRS.setStablize_RollAngle(SRollAngle);
            MRS.setStablize_PitchAngle(SPitchAngle);
            MRS.setAngleLimit(AngleLimit);

            byte[] cameraSetting = MRS.getCamera();
            cameraSetting[0] = Camera[0];
            MRS.setCamera(cameraSetting);
            byte[] esc = MRS.getEsc();
            // Camera byte 3 is kept only when below 2, which negative bytes also pass; otherwise
            // it is forced to 0. A value of 1 also sets esc[1] to 1, while 0 leaves esc[1] as it
            // was.
            if (Camera[3] < 2) {

                esc[0] = Camera[3];
            } else {
                esc[0] = 0;
            }
            if (esc[0] == 1) {
                esc[1] = 1;
            }
            MRS.setEsc(esc);
            byte[] lostBBCall = MRS.getLostBBCall();
            lostBBCall[0] = Camera[1];
            lostBBCall[1] = Camera[2];
            MRS.setLostBBCall(lostBBCall);

            // Gimbal bytes 0-3 are two swapped shorts of gimbal parameters and bytes 4-7 are the
            // enable flags. The loop runs over Gimbal_enable, so that array must hold at most 4
            // entries to stay inside cdata and Gimbal.
            for (int i = 0; i < Gimbal_enable.length; i++) {
                Gimbal_enable[i] = Gimbal[i + 4];
                cdata[i] = Gimbal[i];
            }
            MRS.setGimbalPara(mShortBytesToFloatArray(cdata));
            MRS.setGimbalEnable(Gimbal_enable);

            int cell = Safeguard[6];
            // mSaveData stores the voltage minus 256 in one signed byte, so only 128 to 383
            // round-trip: 350 is stored as 94 and read back as 350.
            int voltage = Safeguard[0] + 256;
            int[] Voltage_3s = {367, 363, 360, 357, 353, 350, 347, 343, 340, 337, 333};
            int[] Voltage_4s = {363, 360, 358, 355, 353, 350, 348, 345, 343, 340, 338};
            float[] Volts_3s = {(float) 11.0, (float) 10.9, (float) 10.8, (float) 10.7, (float) 10.6, (float) 10.5, (float) 10.4, (float) 10.3, (float) 10.2, (float) 10.1, (float) 10.0};
            float[] Volts_4s = {(float) 14.5, (float) 14.4, (float) 14.3, (float) 14.2, (float) 14.1, (float) 14.0, (float) 13.9, (float) 13.8, (float) 13.7, (float) 13.6, (float) 13.5};
            int index = 0;

            int PowerEnable = Safeguard[3];
            int MotorEnable = Safeguard[5];

            byte[] powerOffTime = new byte[2];
            powerOffTime[0] = Safeguard[1];
            powerOffTime[1] = Safeguard[2];
            float[] power = mShortBytesToFloatArray(powerOffTime);
            int motor;

            // The motor byte is read as unsigned: mSaveData stores 200 as the byte -56, which
            // comes back here as 200.
            if (Safeguard[4] < 0) {
                motor = Safeguard[4] + 256;
            } else {
                motor = Safeguard[4];
            }
            // For 3 or 4 cells the raw voltage is looked up in the matching table and the volt
            // value at the same index is stored. For example, 3 cells with voltage 350 give index
            // 5 and 10.5 in LPLevel1_Voltage, and 4 cells with 350 give 14.0 in LPLevel2_Voltage.
            // A voltage not in the table leaves index 0, giving 11.0 or 14.5. Any other cell count
            // stores the raw voltage in LPLevel1_Voltage.
            if (cell == 3) {
                for (int i = 0; i < Voltage_3s.length; i++) {
                    if (voltage == Voltage_3s[i]) {
                        index = i;
                        break;
                    }
                }
                para.set(Param.LPLevel1_Voltage.Idx, Volts_3s[index]);
            } else if (cell == 4) {
                for (int i = 0; i < Voltage_4s.length; i++) {
                    if (voltage == Voltage_4s[i]) {
                        index = i;
                        break;
                    }
                }
                para.set(Param.LPLevel2_Voltage.Idx, Volts_4s[index]);
            } else {
                para.set(Param.LPLevel1_Voltage.Idx, voltage);
            }

            MRS.setCellCount(cell);
            MRS.setVoltage(voltage);

            para.set(Param.PowerOffTime.Idx, power[0]);
            para.set(Param.PowerOffEnable.Idx, PowerEnable);
            para.set(Param.MotorPowerOffTime.Idx, motor);
            para.set(Param.MotorPowerEnable.Idx, MotorEnable);
            // color must have at least 3 entries for this copy.
            for (int i = 0; i < LED.length; i++) {
                color[i] = LED[i];
            }
            MRS.setLEDcolor(color);
            // OSD is handed over as the 12-byte slice copied above.
            MRS.setOSD(OSD);
        }
	}
	
	/**
	 * Builds the file image. The total length is the sum of the blocks, with OSD sized by whatever
	 * MRS.getOSD returns, and each block is copied at the running offset so that the version byte
	 * 20 lands last, where mLoadData looks for it. mLoadData reads enable at a fixed offset, so a
	 * file saved with an OSD block other than 12 bytes loads that block from the wrong place.
	 */
	private byte[] mSaveData(){
		byte[] version = new byte[1];
		byte[] receiver = new byte[4];
		byte[] reverse = new byte[12];
		byte[] gain = new byte[41*4];
		byte[] Camera = new byte[4];
		byte[] Gimbal = new byte[8];
		byte[] Safeguard = new byte[7];
		byte[] LED = new byte[3];
		byte[] OSD = MRS.getOSD();
		byte[] enable = new byte[8];

		byte[] data = new byte[receiver.length+reverse.length+gain.length+Camera.length+Gimbal.length+
							   Safeguard.length+LED.length+OSD.length+enable.length+version.length];

		int[] TranReverse = MRS.getTransmitterReverse();
		float[] SRoll = MRS.getStablize_RollRate();
		float[] SPitch = MRS.getStablize_PitchRate();
		float[] SYaw = MRS.getStablize_YawRate();
		float[] SRollAngle = MRS.getStablize_RollAngle();
		float[] SPitchAngle = MRS.getStablize_PitchAngle();
		float[] MRoll = MRS.getManual_RollRate();
		float[] MPitch = MRS.getManual_PitchRate();
		float[] MYaw = MRS.getManual_YawRate();
		float[] AngleLimit = MRS.getAngleLimite();
		float[] gainFloat = new float[41];

		gainFloat[0] = SRoll[0];
		gainFloat[1] = SPitch[0];
		gainFloat[2] = SYaw[0];
		gainFloat[3] = AngleLimit[0];
		gainFloat[4] = AngleLimit[1];
		gainFloat[5] = SRollAngle[5];
		gainFloat[6] = SPitchAngle[5];
		gainFloat[7] = AngleLimit[10];
		gainFloat[8] = MRoll[0];
		gainFloat[9] = MPitch[0];
		gainFloat[10] = MYaw[0];
		gainFloat[11] = AngleLimit[3];
		gainFloat[12] = AngleLimit[4];
		gainFloat[13] = AngleLimit[6];
		gainFloat[14] = AngleLimit[7];
		gainFloat[15] = AngleLimit[2];
		gainFloat[16] = AngleLimit[5];
		gainFloat[17] = AngleLimit[8];
		gainFloat[18] = AngleLimit[9];
		gainFloat[19] = AngleLimit[10];
		gainFloat[20] = AngleLimit[11];
		gainFloat[21] = SRoll[1];
		gainFloat[22] = SRoll[2];
		gainFloat[23] = SPitch[1];
		gainFloat[24] = SPitch[2];
		gainFloat[25] = MRoll[1];
		gainFloat[26] = MRoll[2];
		gainFloat[27] = MPitch[1];
		gainFloat[28] = MPitch[2];
		gainFloat[29] = SRoll[6];
		gainFloat[30] = SRoll[7];
		gainFloat[31] = SPitch[6];
		gainFloat[32] = SPitch[7];
		gainFloat[33] = MRoll[6];
		gainFloat[34] = MRoll[7];
		gainFloat[35] = MPitch[6];
		gainFloat[36] = MPitch[7];
		gainFloat[37] = SYaw[1];
		gainFloat[38] = SYaw[2];
		gainFloat[39] = MYaw[1];
		gainFloat[40] = MYaw[2];
		float[] Gimbal_Para = MRS.getGimbalPara();
		// Gimbal parameters become truncated shorts. cdata plus Gimbal_enable must fit the 8-byte
		// Gimbal block for the two copies below.
		byte[] cdata = FloatArrayToShortBytes(Gimbal_Para);
		byte[] Gimbal_enable = MRS.getGimbalEnable();
		byte[] color = MRS.getLEDcolor();

		version[0] = 20;

		ParamDatas para = MRS.getParameter();
		// receiver and gain are replaced by Parser's output, which must be 4 and 164 bytes to
		// match the offsets used below and in mLoadData.
		receiver = Parser.FloatToByteArray(para.get(Param.CMDSource.Idx));
		for(int i=0;i<reverse.length;i++)
		{
			reverse[i] = (byte)TranReverse[i];
		}
		gain = Parser.FloatArrayToByteArray(gainFloat);

		Camera[0] = MRS.getCamera()[0];
		Camera[3] = MRS.getEsc()[0];
		byte[] lostBBCall = MRS.getLostBBCall();
		Camera[1] = lostBBCall[0];
		Camera[2] = lostBBCall[1];
		System.arraycopy(cdata, 0, Gimbal, 0, cdata.length);
		System.arraycopy(Gimbal_enable, 0, Gimbal, cdata.length, Gimbal_enable.length);
		// Subtracting 256 pairs with the +256 that mLoadData adds back.
		int voltage = MRS.getVoltage()-256;
		short[] powerOffTime = new short[1];
		// The power-off time is kept as a swapped 16-bit value in safeguard bytes 1-2, the same
		// order mShortBytesToFloatArray expects on load.
		powerOffTime[0] = (short)para.get(Param.PowerOffTime.Idx);
		int PowerEnable = (int) para.get(Param.PowerOffEnable.Idx);
		int motor = (int) para.get(Param.MotorPowerOffTime.Idx);
		int MotorEnable = (int) para.get(Param.MotorPowerEnable.Idx);

		byte[] powerOffBytes = Parser.ShortToByteArray(powerOffTime);
		powerOffBytes = Parser.SwapByteArrayOrderType(powerOffBytes, Parser.ORDER_TYPE_SHORT);
		Safeguard[0] = (byte)voltage;
		Safeguard[1] = powerOffBytes[0];
		Safeguard[2] = powerOffBytes[1];
		Safeguard[3] = (byte)PowerEnable;
		// The cast keeps only the low 8 bits. mLoadData reads the byte back as unsigned, so motor
		// values from 0 to 255 survive.
		Safeguard[4] = (byte)motor;
		Safeguard[5] = (byte)MotorEnable;

		// The cell count goes at safeguard byte 6, where mLoadData reads it to choose the voltage
		// table.
		Safeguard[6] = (byte)MRS.getCellCount();

		for(int i=0;i<LED.length;i++)
		{
			LED[i] = color[i];
		}

		enable[0] = MRS.getStablize_RollRate_enable();
		enable[1] = MRS.getStablize_PitchRate_enable();
		enable[2] = MRS.getStablize_YawRate_enable();
		enable[3] = MRS.getStablize_RollAngle_enable();
		enable[4] = MRS.getStablize_PitchAngle_enable();
		enable[5] = MRS.getManual_RollRate_enable();
		enable[6] = MRS.getManual_PitchRate_enable();
		enable[7] = MRS.getManual_YawRate_enable();
		System.arraycopy(receiver, 0, data, 0, receiver.length);
		System.arraycopy(reverse, 0, data, receiver.length, reverse.length);
		System.arraycopy(gain, 0, data, receiver.length+reverse.length, gain.length);
		System.arraycopy(Camera, 0, data, receiver.length+reverse.length+gain.length, Camera.length);
		System.arraycopy(Gimbal, 0, data, receiver.length+reverse.length+gain.length+Camera.length, Gimbal.length);
		System.arraycopy(Safeguard, 0, data, receiver.length+reverse.length+gain.length+Camera.length+Gimbal.length,
						Safeguard.length);
		System.arraycopy(LED, 0, data, receiver.length+reverse.length+gain.length+Camera.length+Gimbal.length+
						Safeguard.length, LED.length);
		System.arraycopy(OSD, 0, data, receiver.length+reverse.length+gain.length+Camera.length+Gimbal.length+Safeguard.length+
							   LED.length, OSD.length);

		System.arraycopy(enable, 0, data, receiver.length+reverse.length+gain.length+Camera.length+Gimbal.length+Safeguard.length+
							LED.length+OSD.length, enable.length);

		System.arraycopy(version, 0, data, receiver.length+reverse.length+gain.length+Camera.length+Gimbal.length+Safeguard.length+
						  LED.length+OSD.length+enable.length, version.length);

		return data;
	}

	/**
	 * Truncates each float toward zero to a short, so 12.7 becomes 12 and -3.9 becomes -3. It then
	 * converts the shorts to bytes and swaps each 2-byte pair, so 2 floats give 4 bytes.
	 */
	private byte[] FloatArrayToShortBytes(float[] Data)
	{
		short[] cdata = new short[Data.length];
		for(int i=0; i<cdata.length; i++)
		{
			cdata[i] = (short)Data[i];
		}
		return Parser.SwapByteArrayOrderType(Parser.ShortToByteArray(cdata), Parser.ORDER_TYPE_SHORT);
	}

	/**
	 * This is the reverse of FloatArrayToShortBytes. It applies the same 2-byte swap, then turns each
	 * byte pair into a short widened to float; an odd trailing byte is dropped. For example, 4
	 * bytes give 2 values.
	 */
	private float[] mShortBytesToFloatArray(byte[] Data)
	{
		byte[] data = new byte[Data.length];
		short[] ss = new short[Data.length/2];
		float[] fdata = new float[Data.length/2];

		// The swap below works on this copy, so the caller's array is never passed to it.
		for(int i=0; i<data.length; i++)
		{
			data[i] = Data[i];
		}
		short[] cdata = Parser.ByteArrayToShortArray(Parser.SwapByteArrayOrderType(data, Parser.ORDER_TYPE_SHORT));

		for(int i=0; i<fdata.length; i++)
		{
			fdata[i] = (float)cdata[i];
		}

		return fdata;
	}
}
