/*
 * Holds the app's shared state in static fields on an Application subclass. It covers the protocol
 * constants (device id, version bytes, mode codes, broadcast action strings), default values for
 * the flight-controller settings, and the flags that screens and the Bluetooth code set and poll.
 * Every member is static, so the state lasts as long as the process and is read as MRS.x from
 * anywhere without an instance. Almost every field sits behind a plain getter/setter pair that
 * stores or returns the reference itself, so arrays are shared rather than copied. Only the Mode
 * and CurrentPage accessors are synchronized, and both take the same class lock.
 */
package tw.com.pelvotix.mrs;

import android.app.Application;
import android.util.Log;

import tw.com.pelvotix.mrs.bluetooth.Transmission;
import tw.com.pelvotix.mrs.struct.ParamDatas;
import tw.com.pelvotix.mrs.struct.RadioDatas;

/**
 * No lifecycle method is overridden, so all setup here comes from the static field initializers,
 * which run when the class is first loaded.
 */
public class MRS extends Application {

	/**
	 * Log tag; setCurrentPage is the only method here that uses it.
	 */
	private static final String TAG = "MRS";

	/**
	 * Package-private, unlike the other keys, so only classes in tw.com.pelvotix.mrs can refer to
	 * it.
	 */
	static final String KEY_URL  = "url";
	/**
	 * The key and its two string values are plain constants; nothing in this class stores or reads
	 * them.
	 */
	public static final String AGREEMENT_KEY = "agreement";
	public static final String AGREE = "agree";
	public static final String DISAGREE = "disagree";

	/* 廣播 */
	public static final String BROADCAST_MESSAGE_CONNECT_LOST = "tw.com.pelvotix.message.connect_lost";
	/**
	 * All broadcast actions share the prefix tw.com.pelvotix.message., and a receiver must match
	 * the full string exactly to get the intent.
	 */
	public static final String BROADCAST_MESSAGE_RADIO = "tw.com.pelvotix.message.radio";
	public static final String BROADCAST_MESSAGE_RESET_PARA = "tw.com.pelvotix.message.reset_parameter";
	public static final String BROADCAST_MESSAGE_UPDATE_UI = "tw.com.pelvotix.message.update_ui";
    public static final String BROADCAST_MESSAGE_VOLTAGE_CALIBRATION_FAILED = "tw.com.pelvotix.message.voltage_calibration_failed";

	/* log 控制開關*/
	public static final boolean LogState = true; // true 打開 ; false 關閉

	/* 版本資訊 */
	public static final byte MAIN_VERSION = 0x02;
	/**
	 * Fixed version bytes for this build, kept apart from MainVersion, SubVersion and RevVersion
	 * below, which start at 0 and change only through their setters.
	 */
	public static final byte SUB_VERSION = 0x00;
	/**
	 * The cast is required because 0xAA is 170, which is above the byte maximum of 127; the stored
	 * value is -86, and its bit pattern is still 0xAA when sent as a raw byte.
	 */
	public static final byte DEVICE_ID = (byte) 0xAA; // 裝置編號

	/* 模式狀態 */
	public static final int MODE_ASK_VERSION = 0x01;
	/**
	 * 0x63 is 99, well outside the 0x01 to 0x25 range the other mode codes use.
	 */
	public static final int MODE_TEST = 0x63;
	public static final int MODE_MOTOR = 0x02;
	public static final int MODE_RESET_PARA = 0x03;
	public static final int MODE_READ_PARA = 0x04;
	public static final int MODE_FIRMWARE = 0x05;
	public static final int MODE_CALIBRATION = 0x06;
	public static final int MODE_RADIO_DATA = 0x07;
	public static final int MODE_RECEIVER_TYPE = 0x08;
	public static final int MODE_AIRFRAME_TYPE = 0x09;
	public static final int MODE_AGGRESSIVENESS = 0x0A;
	public static final int MODE_CAMERA = 0x0B;
	public static final int MODE_GIMBAL = 0x0C;
	public static final int MODE_POWER_OFF = 0x0D;
	public static final int MODE_SET_LED = 0x0E;
	public static final int MODE_PIDPARAMETER = 0x0F;
	/**
	 * 0x10 is the mode 16 that the WAIT_LIMIT description calls idle.
	 */
	public static final int MODE_WAIT = 0x10;
	public static final int MODE_STOP = 0x11;
	public static final int MODE_ANGLE_LIMIT = 0x12;
	public static final int MODE_BROADCAST = 0x13;
	public static final int MODE_BROADCAST_CALIBRATION = 0x14;
	public static final int MODE_VOLTAGE = 0x15;
	public static final int MODE_TRANSITTER_REVERSE = 0x16;
	public static final int MODE_OSD = 0x17;
	public static final int MODE_SPEKTRUM = 0x18;
	public static final int MODE_GYROSCOPE = 0x19;
	public static final int MODE_ACCELEROMETER = 0x1A;
	public static final int MODE_BROADCAST_ATTITUDE = 0x1B;
	public static final int MODE_CHANGE_BT_NAME = 0x1C;
	public static final int MODE_BBCALL = 0x1D;
	/**
	 * 0x1F is declared before 0x1E and 0x23 before 0x22; declaration order has no effect, and
	 * every mode value in this class is distinct.
	 */
	public static final int MODE_SETBBCALL = 0x1F;
	public static final int MODE_BBCALLUART = 0x20;
	public static final int MODE_BBCALLBROADCAST = 0x21;
	/**
	 * Fills the 0x1E gap between MODE_BBCALL (0x1D) and MODE_SETBBCALL (0x1F).
	 */
	public static final int MODE_UPDATE_UI = 0x1E;
	public static final int MODE_BLH_CALIBRATION = 0x23;
	public static final int MODE_SETESC = 0x22;
	/**
	 * The two YMODEM codes are the highest values here, 0x24 and 0x25; they pair with the Ymodem
	 * data, response byte and flags further down.
	 */
	public static final int MODE_YMODEM = 0x24;
	public static final int MODE_WRITE_YMODEM = 0x25;

	/**
	 * The longest, in ms, that a screen waits in 100 ms sleeps for the link to reach a mode (16,
	 * idle) before it goes on: a link that has ended or never leaves a mode would hold it forever.
	 * It leaves room for one lost reply and its retry (Transmission's 2 s timeout).
	 */
	public static final int WAIT_LIMIT = 3000;

	/**
	 * Sentinel meaning no password is held; TempPassword starts at this value, so -1 cannot serve
	 * as a real password.
	 */
	public static final int NO_PASSWORD = -1;

	/* 參數 */
	public static ParamDatas paramDatas = new ParamDatas();
	/**
	 * Public and non-final, so code can reach these two objects through the fields or through
	 * getParameter/getRadio, and it can also reassign them; both getters return whatever the field
	 * holds at that moment.
	 */
	public static RadioDatas radioDatas = new RadioDatas();

	/**
	 * Starts at MODE_ASK_VERSION (0x01), so a wait for the idle mode does not succeed until some
	 * code calls setMode.
	 */
	private static int Mode = MODE_ASK_VERSION;

	/* 暫存 */
	private static int CurrentPage = 0;
	/**
	 * The int is only stored and returned here; setUpdateParaName and getUpdateParaName are its
	 * sole accessors.
	 */
	private static int TempName = 0; // 用來判斷目前讀取的參數是哪個, 主要是用在 broadcast
	private static int RevVersion = 0;
	private static int SubVersion = 0;
	private static int MainVersion = 0;
	private static boolean FileFlag = false;
	private static int TempPassword = NO_PASSWORD; // 暫存密碼
	/**
	 * Initialising this field reads Transmission.CALIBRATION.FINISH, so loading MRS also
	 * initialises that enum; the stored value is whatever byte FINISH reports.
	 */
	private static byte TempCalibrationState = Transmission.CALIBRATION.FINISH.getState(); // 暫存校正狀態, 用來判斷目前收到的資料是在第幾階段
	private static float TempVoltage = 0; // 暫存電壓, 用來abs比較
	private static boolean DeviceConnectFlag = false;
	private static int Command = 0; // 用來判斷進度
	/**
	 * Send_Data, Ymodem_Data and BBCall_Data have no initializer, so their getters return null
	 * until a setter has run.
	 */
	private static byte[] Send_Data;
	private static byte[] Ymodem_Data;
	/**
	 * An unset byte field defaults to 0, so getResponse_ymodem returns 0 before any response is
	 * stored.
	 */
	private static byte Response_ymodem;

	/* 個人化 */
	private static byte[] LEDcolor = { 0, -1, 0, 1, 1, 1, 1, 1 }; // LED default
	/**
	 * Calibration, Gimbal_Mode, Motor, Receiver_Type and Gyroscope all start at 0, the first
	 * choice in each of their inline comments.
	 */
	private static int Calibration = 0; // Calibration default state
	private static byte[] BBCall_Data;
	private static int Gimbal_Mode = 0; // 0: X, 1: +
	private static int Motor = 0; // 0: Y1, 1: Y2, 3: Y4
	private static int Receiver_Type = 0; // 0:MR25X, 1: Spektrum, 2: S.BUS
	private static int Gyroscope = 0; // 0: standard, 1: Flat, 2: Side, 3:
										// upright
	private static float[] AngleLimit = { 500, 500, 3000, 2000, 2000, 3000, 7000,
			7000, 3000, 1000, 1000, 1000, 0, 0 }; // index 12: Aflitude range, index13: Altitude range
	/**
	 * Twenty-three zero bytes until setAnglePara replaces the array.
	 */
	private static byte[] AnglePara = new byte[23];
	/**
	 * Enable bytes use 1 for on and 0 for off: the five Stablize loops start on, Manual roll and
	 * pitch rate start off, and Manual yaw rate starts on.
	 */
	private static byte Stablize_RollAngle_enable = 1;
	private static byte Stablize_PitchAngle_enable = 1;
	private static byte Stablize_YawRate_enable = 1;
	private static byte Stablize_RollRate_enable = 1;
	private static byte Stablize_PitchRate_enable = 1;
	private static byte Manual_RollRate_enable = 0;
	private static byte Manual_PitchRate_enable = 0;
	private static byte Manual_YawRate_enable = 1;
	/**
	 * Each of the eight loop arrays below holds nine floats in the same order, with the three PID
	 * gains first. Here roll angle P=7.0, I=0 and D=0.1, followed by 20, a symmetric range of -450
	 * to 450, then 0.7, 60 and 5.0.
	 */
	private static float[] Stablize_RollAngle = { 7.0f, 0, 0.1f, 20, -450f, 450f,
			0.7f, 60f, 5.0f }; // first 3: PID parameter
	private static float[] Stablize_PitchAngle = { 8.0f, 0, 0.2f, 20, -450f,
			450f, 0.7f, 60f, 5.0f };
	private static float[] Stablize_YawRate = { 1.4f, 0.8f, 0.008f, 20, -50f,
			50f, 0.3f, 50f, 5.0f };
	private static float[] Stablize_RollRate = { 0.1261f, 0.5f, 0.0035f, 20,
			-100f, 100f, 0.3f, 50f, 5.0f };
	private static float[] Stablize_PitchRate = { 0.1404f, 0.65f, 0.006f, 20,
			-100f, 100f, 0.3f, 50f, 5.0f };
	private static float[] Manual_RollRate = { 0.1169f, 0.7f, 0.0025f, 20, -100f,
			100f, 0.3f, 60f, 5.0f };
	private static float[] Manual_PitchRate = { 0.2012f, 0.98f, 0.0048f, 20,
			-100f, 100f, 0.3f, 60f, 5.0f };
	private static float[] Manual_YawRate = { 1.4f, 0.9f, 0.004f, 20, -50f,
			50f, 0.3f, 50f, 5.0f };
	/**
	 * Forty zero bytes until setPIDParameter replaces the array.
	 */
	private static byte[] PIDParameter = new byte[40];
	/**
	 * Fifteen entries, all 50; setPIDDefault replaces the whole array rather than single values.
	 */
	private static int[] DefaultPID = { 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 };
	/**
	 * Twelve 0/1 entries, one per reversible channel, and five of them start at 0.
	 */
	private static int[] TransmitterReverse = {1, 0, 1, 1, 1, 0, 1, 1, 1, 1, 0, 0};
	/**
	 * ReverseFlag and ConfirmFlag are the only boolean flags here that start true; every other
	 * flag starts false.
	 */
	private static boolean ReverseFlag = true;
	private static boolean PIDFlag = false; // 判斷是否能重設 PID 參數
	private static boolean StopRadioFlag = false; // 停止接收收積資料
	/**
	 * Two entries: index 0 starts at 0 and the gain at index 1 starts at 500.
	 */
	private static float[] Gimbal_Para = { 0, 500 }; // frist index: Gimbal or Camera(Servo), second index: Gain
	private static byte[] Gimbal_enable = {1, 1, 1, 0}; // index: 0: Gimbal; 1: Camera(Servo); 2:Camera Hight(Stable)
	/**
	 * Eight zero bytes until setGimbal replaces the array.
	 */
	private static byte[] Gimbal = new byte[8];
	private static byte[] Camera = {0, 1, 1, 7, 0, 0, 0, 0}; // 0: shutter index, 1: 3-axis Enable, 2: Tilt Asis Enable, 3: 3-axis P gain, 4: Pan gain, 5: Tiltgain, 6: Hight gain, 7: Stop
	private static boolean UpdateUIFlag = false;
	private static boolean CellFlag = false;
	private static boolean UpdateGainFlag = false; // 判斷是否要改變按鈕顏色及重設 main 的參數
	private static boolean ConfirmFlag = true;
	/**
	 * Twelve entries, each 1, so every OSD item starts enabled.
	 */
	private static byte[] OSD = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }; // default on
	/**
	 * Four zero bytes until setEsc replaces the array.
	 */
	private static byte[] Set_Esc = new byte[4];
	private static int Spektrum = 1;
	/**
	 * Four on/off pairs, eight values in total; for example, the first pair is 50 when on and 30
	 * when off.
	 */
	private static int[] Gain_curve = {50, 30, 50, 30, 60, 30, 60, 30}; // first: on, second: off
	private static boolean SpektrumFlag = false; // ensure key message
	private static boolean SpektrumDialogFlag = false; // ensure ui
	private static boolean CalibrationFlag = false; // ensure key message
	private static boolean CalibrationDialogFlag = false; // ensure ui
	private static boolean GyroscopeFlag = false; // ensure key message
	private static boolean GyroscopeDialogFlag = false; // ensure ui
	private static boolean ReadCheckFlag = false;
	private static boolean BBCallFlag = false;
	private static boolean BBCallFlag2 = false;
	private static boolean BBCallBroadcast = false;
	private static boolean StartYmodemFlag = false;
	private static boolean YmodemFlag = false;
	private static boolean YmodemAckFlag = false;
	private static boolean YmodemCAFlag = false;
	private static boolean YmodemCFlag = false;
	private static boolean YmodemNakFlag = false;
	private static boolean YmodemEOTFlag = false;
	private static boolean YmodemENDFlag = false;
	private static boolean StopTimerFlag = false;
	private static boolean CheckMR25X = false; // 由資料接收中的歸零訊號判斷是否所有mr25x的參數中有資料接收到, 且 Map_Dialog 會檢查
	private static boolean CheckAttitude = false;
	private static boolean reSendCameraFlag = false;
	/**
	 * Default of 3 cells and a Voltage value of 350, an int that is kept apart from the float
	 * TempVoltage.
	 */
	private static int CellCount = 3;
	private static int Voltage = 350;
	private static int ClickBattery = 0; // 用來判斷從哪裡按下進來的校正電壓
	private static int RollAttitude = 0;
	private static int PitchAttitude = 0;
	/**
	 * Six trims; the first two start at -40 and the rest at 0.
	 */
	private static float[] Accelerometer_trimming = { -40, -40, 0, 0, 0, 0};
	/**
	 * Returned by getDeviceName until setDeviceName replaces it; any string, null included, is
	 * stored without checks.
	 */
	private static String DeviceName = "Aling MRS";
	/**
	 * Sixteen zero bytes until setBTName supplies the name bytes.
	 */
	private static byte[] BTname = new byte[16];
	private static byte[] BBCall = {1};
	/**
	 * Eight bytes read and written through setLostBBCall/getLostBBCall, not through the BBCall
	 * pair.
	 */
	private static byte[] SetBBCall = { 0x02, 0x01, (byte) 0x01, 0, 0, 0, 0, 0};
	private static byte[] Song_Pro = new byte[4];
	private static byte[] Song_Data = new byte[24];

	public static void setDeviceName(String device) {
		DeviceName = device;
	}

	public static String getDeviceName() {
		return DeviceName;
	}

	/**
	 * Stores the caller's array itself, with no copy and no length check. Later edits the caller
	 * makes to that array show up for every reader, and an array of a different length replaces
	 * the twelve defaults.
	 */
	public static void setTransmitterReverse(int[] state) {
		TransmitterReverse = state;
	}

	/**
	 * Returns the live array, so writing an element, for example getTransmitterReverse()[0] = 0,
	 * changes the shared state for every later reader, with no setter call needed.
	 */
	public static int[] getTransmitterReverse() {
		return TransmitterReverse;
	}

	public static void setGainCurve(int[] state) {
		Gain_curve = state;
	}

	public static int[] getGainCurve() {
		return Gain_curve;
	}

	/**
	 * A plain int that is stored and returned as-is; it has no range or ordering check.
	 */
	public static void setCommand(int command) {
		Command = command;
	}

	public static int getCommand() {
		return Command;
	}

	public static void setSpektrum(int state) {
		Spektrum = state;
	}

	public static int getSpektrum() {
		return Spektrum;
	}

	public static void setCalibration(int state) {
		Calibration = state;
	}

	public static int getCalibration() {
		return Calibration;
	}

	public static void setGyroscope(int state) {
		Gyroscope = state;
	}

	public static int getGyroscope() {
		return Gyroscope;
	}

	public static void setBTName(byte[] data) {
		BTname = data;
	}

	public static byte[] getBTName() {
		return BTname;
	}

	public static void setBBCall(byte[] data) {
		BBCall = data;
	}

	public static byte[] getBBCall() {
		return BBCall;
	}

	/**
	 * Writes the SetBBCall field, not BBCall, so setBBCall and setLostBBCall each update a
	 * separate array.
	 */
	public static void setLostBBCall(byte[] data) {
		SetBBCall = data;
	}

	public static byte[] getLostBBCall() {
		return SetBBCall;
	}

	public static void setBBCall_SongPro(byte[] data) {
		Song_Pro = data;
	}

	public static byte[] getBBCall_SongPro() {
		return Song_Pro;
	}

	public static void setBBCall_SongData(byte[] data) {
		Song_Data = data;
	}

	public static byte[] getBBCall_SongData() {
		return Song_Data;
	}

	public static void setBBCall_Data(byte[] data) {
		BBCall_Data = data;
	}

	/**
	 * Returns null until setBBCall_Data has been called.
	 */
	public static byte[] getBBCall_Data() {
		return BBCall_Data;
	}

	public static void setSend_Data(byte[] data) {
		Send_Data = data;
	}

	/**
	 * Returns null until setSend_Data has been called; callers must check before reading its
	 * length.
	 */
	public static byte[] getSend_Data() {
		return Send_Data;
	}

	public static void setYmodem_Data(byte[] data) {
		Ymodem_Data = data;
	}

	/**
	 * Returns null until setYmodem_Data has been called.
	 */
	public static byte[] getYmodem_Data() {
		return Ymodem_Data;
	}

	public static void setResponse_ymodem(byte data) {
		Response_ymodem = data;
	}

	public static byte getResponse_ymodem() {
		return Response_ymodem;
	}

	/**
	 * After this runs, any Camera array a caller obtained earlier is no longer the shared one, so
	 * its edits no longer reach other readers.
	 */
	public static void setCamera(byte[] state) {
		Camera = state;
	}

	public static byte[] getCamera() {
		return Camera;
	}

	public static void setGimbalMode(int state) {
		Gimbal_Mode = state;
	}

	public static int getGimbalMode() {
		return Gimbal_Mode;
	}

	public static void setMotor(int state) {
		Motor = state;
	}

	public static int getMotor() {
		return Motor;
	}

	public static void setReceiver(int state) {
		Receiver_Type = state;
	}

	public static int getReceiver() {
		return Receiver_Type;
	}

	public static void setGimbalPara(float[] data) {
		Gimbal_Para = data;
	}

	public static float[] getGimbalPara() {
		return Gimbal_Para;
	}

	public static void setGimbalEnable(byte[] data) {
		Gimbal_enable = data;
	}

	public static byte[] getGimbalEnable() {
		return Gimbal_enable;
	}

	public static void setGimbal(byte[] data) {
		Gimbal = data;
	}

	public static byte[] getGimbal() {
		return Gimbal;
	}

	public static void setEsc(byte[] data) {
		Set_Esc = data;
	}

	public static byte[] getEsc() {
		return Set_Esc;
	}

	public static void setLEDcolor(byte[] data) {
		LEDcolor = data;
	}

	public static byte[] getLEDcolor() {
		return LEDcolor;
	}

	public static void setAngleLimit(float[] data) {
		AngleLimit = data;
	}

	/**
	 * Returns the AngleLimit array itself, under the name getAngleLimite.
	 */
	public static float[] getAngleLimite() {
		return AngleLimit;
	}

	public static void setOSD(byte[] data) {
		OSD = data;
	}

	public static byte[] getOSD() {
		return OSD;
	}

	public static void setAnglePara(byte[] data) {
		AnglePara = data;
	}

	public static byte[] getAnglePara() {
		return AnglePara;
	}

	public static void setStablize_RollAngle(float[] rate) {
		Stablize_RollAngle = rate;
	}

	public static float[] getStablize_RollAngle() {
		return Stablize_RollAngle;
	}

	public static void setStablize_PitchAngle(float[] rate) {
		Stablize_PitchAngle = rate;
	}

	public static float[] getStablize_PitchAngle() {
		return Stablize_PitchAngle;
	}

	public static void setStablize_YawRate(float[] rate) {
		Stablize_YawRate = rate;
	}

	public static float[] getStablize_YawRate() {
		return Stablize_YawRate;
	}

	public static void setStablize_RollAngle_enable(byte enable) {
		Stablize_RollAngle_enable = enable;
	}

	public static byte getStablize_RollAngle_enable() {
		return Stablize_RollAngle_enable;
	}

	public static void setStablize_PitchAngle_enable(byte enable) {
		Stablize_PitchAngle_enable = enable;
	}

	public static byte getStablize_PitchAngle_enable() {
		return Stablize_PitchAngle_enable;
	}

	public static void setStablize_YawRate_enable(byte enable) {
		Stablize_YawRate_enable = enable;
	}

	public static byte getStablize_YawRate_enable() {
		return Stablize_YawRate_enable;
	}

	public static void setStablize_RollRate(float[] rate) {
		Stablize_RollRate = rate;
	}

	public static float[] getStablize_RollRate() {
		return Stablize_RollRate;
	}

	public static void setStablize_RollRate_enable(byte enable) {
		Stablize_RollRate_enable = enable;
	}

	public static byte getStablize_RollRate_enable() {
		return Stablize_RollRate_enable;
	}

	public static void setStablize_PitchRate(float[] rate) {
		Stablize_PitchRate = rate;
	}

	public static float[] getStablize_PitchRate() {
		return Stablize_PitchRate;
	}

	public static void setStablize_PitchRate_enable(byte enable) {
		Stablize_PitchRate_enable = enable;
	}

	public static byte getStablize_PitchRate_enable() {
		return Stablize_PitchRate_enable;
	}

	public static void setManual_RollRate(float[] rate) {
		Manual_RollRate = rate;
	}

	public static float[] getManual_RollRate() {
		return Manual_RollRate;
	}

	public static void setManual_RollRate_enable(byte enable) {
		Manual_RollRate_enable = enable;
	}

	public static byte getManual_RollRate_enable() {
		return Manual_RollRate_enable;
	}

	public static void setManual_PitchRate(float[] rate) {
		Manual_PitchRate = rate;
	}

	public static float[] getManual_PitchRate() {
		return Manual_PitchRate;
	}

	public static void setManual_PitchRate_enable(byte enable) {
		Manual_PitchRate_enable = enable;
	}

	public static byte getManual_PitchRate_enable() {
		return Manual_PitchRate_enable;
	}

	public static void setManual_YawRate(float[] rate) {
		Manual_YawRate = rate;
	}

	public static float[] getManual_YawRate() {
		return Manual_YawRate;
	}

	public static void setManual_YawRate_enable(byte enable) {
		Manual_YawRate_enable = enable;
	}

	public static byte getManual_YawRate_enable() {
		return Manual_YawRate_enable;
	}

	public static void setPIDParameter(byte[] data) {
		PIDParameter = data;
	}

	public static byte[] getPIDParameter() {
		return PIDParameter;
	}

	public static void setPIDDefault(int[] defaultPID) {
		DefaultPID = defaultPID;
	}

	public static int[] getPIDDefault() {
		return DefaultPID;
	}

	public static void setRollAttitude(int state) {
		RollAttitude = state;
	}

	public static int getRollAttitude() {
		return RollAttitude;
	}

	public static void setPitchAttitude(int state) {
		PitchAttitude = state;
	}

	public static int getPitchAttitude() {
		return PitchAttitude;
	}

	public static void setAccelerometer(float[] data) {
		Accelerometer_trimming = data;
	}

	public static float[] getAccelerometer() {
		return Accelerometer_trimming;
	}

	/**
	 * Returns the same object as the public paramDatas field, so changes made through either path
	 * are visible through both.
	 */
	public static ParamDatas getParameter() {
		return paramDatas;
	}

	public static RadioDatas getRadio() {
		return radioDatas;
	}

	/**
	 * Synchronized on the MRS class, the same lock getMode uses, so a thread that polls getMode
	 * while it waits sees a mode set by another thread.
	 */
	public synchronized static void setMode(int modeName) {
		Mode = modeName;
	}

	/**
	 * Callers compare the result with the MODE_ constants; it is MODE_ASK_VERSION until the first
	 * setMode call.
	 */
	public synchronized static int getMode() {
		return Mode;
	}

	public static void setCellCount(int state) {
		CellCount = state;
	}

	public static int getCellCount() {
		return CellCount;
	}

	public static void setClickBattery(int state) {
		ClickBattery = state;
	}

	public static int getClickBattery() {
		return ClickBattery;
	}

	public static void setVoltage(int state) {
		Voltage = state;
	}

	public static int getVoltage() {
		return Voltage;
	}

	/**
	 * Logs each page change at info level with the MRS tag before storing it, under the same class
	 * lock as getCurrentPage.
	 */
	public synchronized static void setCurrentPage(int page) {
		Log.i(TAG, "setCurrentPage:" + page);
		CurrentPage = page;
	}

	public synchronized static int getCurrentPage() {
		return CurrentPage;
	}

	/**
	 * Stores any int; nothing here checks it against a list of parameter names.
	 */
	public static void setUpdateParaName(int name) {
		TempName = name;

	}

	public static int getUpdateParaName() {
		return TempName;
	}

	/**
	 * The three version parts are separate ints that start at 0; the code here never combines them
	 * or compares them with MAIN_VERSION or SUB_VERSION.
	 */
	public static void setRevVersion(int revVersion) {
		RevVersion = revVersion;
	}

	public static void setSubVersion(int subVersion) {
		SubVersion = subVersion;
	}

	public static void setMainVersion(int mainVersion) {
		MainVersion = mainVersion;
	}

	public static int getRevVersion() {
		return RevVersion;
	}

	public static int getSubVersion() {
		return SubVersion;
	}

	public static int getMainVersion() {
		return MainVersion;
	}

	/**
	 * Passing NO_PASSWORD (-1) returns the field to its no-password state.
	 */
	public static void setTempPassword(int tempPassword) {
		TempPassword = tempPassword;
	}

	public static int getTempPassword() {
		return TempPassword;
	}

	public static void setFileFlag(boolean fileFlag) {
		FileFlag = fileFlag;
	}

	public static boolean getFileFlag() {
		return FileFlag;
	}

	/**
	 * Replaces the calibration state that began as the FINISH value; nothing here limits which
	 * byte is stored.
	 */
	public static void setRadioCalibrationState(byte tempCalibrationState) {
		TempCalibrationState = tempCalibrationState;
	}

	public static byte getRadioCalibrationState() {
		return TempCalibrationState;
	}

	/**
	 * A float that starts at 0 and is kept apart from the int Voltage used by
	 * setVoltage/getVoltage.
	 */
	public static void setVoltageCalibration(float tempVoltage) {
		TempVoltage = tempVoltage;
	}

	public static float getVoltageCalibration() {
		return TempVoltage;
	}

	/**
	 * Starts false, so the device counts as not connected until a caller sets it.
	 */
	public static void setDeviceConnectFlag(boolean flag) {
		DeviceConnectFlag = flag;
	}

	public static boolean getDeviceConnectFlag() {
		return DeviceConnectFlag;
	}

	public static void setReverseFlag(boolean flag) {
		ReverseFlag = flag;
	}

	public static boolean getReverseFlag() {
		return ReverseFlag;
	}

	public static void setPIDFlag(boolean flag) {
		PIDFlag = flag;
	}

	public static boolean getPIDFlag() {
		return PIDFlag;
	}

	public static void setStopRadioFlag(boolean flag) {
		StopRadioFlag = flag;
	}

	public static boolean getStopRadioFlag() {
		return StopRadioFlag;
	}

	public static void setCellFlag(boolean flag) {
		CellFlag = flag;
	}

	public static boolean getCellFlag() {
		return CellFlag;
	}

	public static void setUpdateGainFlag(boolean flag) {
		UpdateGainFlag = flag;
	}

	public static boolean getUpdateGainFlag() {
		return UpdateGainFlag;
	}

	public static void setUpdateUIFlag(boolean flag) {
		UpdateUIFlag = flag;
	}

	public static boolean getUpdateUIFlag() {
		return UpdateUIFlag;
	}

	/**
	 * Starts true, unlike most flags in this class.
	 */
	public static void setConfirmFlag(boolean flag) {
		ConfirmFlag = flag;
	}

	public static boolean getConfirmFlag() {
		return ConfirmFlag;
	}

	public static void setSpektrumFlag(boolean flag) {
		SpektrumFlag = flag;
	}

	public static boolean getSpektrumFlag() {
		return SpektrumFlag;
	}

	public static void setSpektrumDialogFlag(boolean flag) {
		SpektrumDialogFlag = flag;
	}

	public static boolean getSpektrumDialogFlag() {
		return SpektrumDialogFlag;
	}

	public static void setGyroscopeFlag(boolean flag) {
		GyroscopeFlag = flag;
	}

	public static boolean getGyroscopeFlag() {
		return GyroscopeFlag;
	}

	public static void setGyroscopeDialogFlag(boolean flag) {
		GyroscopeDialogFlag = flag;
	}

	public static boolean getGyroscopeDialogFlag() {
		return GyroscopeDialogFlag;
	}

	public static void setReadCheckFlag(boolean flag) {
		ReadCheckFlag = flag;
	}

	public static boolean getReadCheckFlag() {
		return ReadCheckFlag;
	}

	public static void setBBCallFlag(boolean flag) {
		BBCallFlag = flag;
	}

	public static boolean getBBCallFlag() {
		return BBCallFlag;
	}

	public static void setBBCallFlag2(boolean flag) {
		BBCallFlag2 = flag;
	}

	public static boolean getBBCallFlag2() {
		return BBCallFlag2;
	}

	public static void setBBCallBroadcast(boolean flag) {
		BBCallBroadcast = flag;
	}

	public static boolean getBBCallBroadcast() {
		return BBCallBroadcast;
	}

	public static void setCalibrationFlag(boolean flag) {
		CalibrationFlag = flag;
	}

	public static boolean getCalibrationFlag() {
		return CalibrationFlag;
	}

	public static void setCalibrationDialogFlag(boolean flag) {
		CalibrationDialogFlag = flag;
	}

	public static boolean getCalibrationDialogFlag() {
		return CalibrationDialogFlag;
	}

	/**
	 * Each Ymodem flag is set and cleared on its own; setting one here never resets the others, so
	 * callers must clear stale flags themselves.
	 */
	public static void setStartYmodemFlag(boolean flag) {
		StartYmodemFlag = flag;
	}

	public static boolean getStartYmodemFlag() {
		return StartYmodemFlag;
	}

	public static void setYmodemFlag(boolean flag) {
		YmodemFlag = flag;
	}

	public static boolean getYmodemFlag() {
		return YmodemFlag;
	}

	public static void setYmodemAckFlag(boolean flag) {
		YmodemAckFlag = flag;
	}

	public static boolean getYmodemAckFlag() {
		return YmodemAckFlag;
	}

	public static void setYmodemNakFlag(boolean flag) {
		YmodemNakFlag = flag;
	}

	public static boolean getYmodemNakFlag() {
		return YmodemNakFlag;
	}

	public static void setYmodemCAFlag(boolean flag) {
		YmodemCAFlag = flag;
	}

	public static boolean getYmodemCAFlag() {
		return YmodemCAFlag;
	}

	public static void setYmodemCFlag(boolean flag) {
		YmodemCFlag = flag;
	}

	public static boolean getYmodemCFlag() {
		return YmodemCFlag;
	}

	public static void setYmodemEOTFlag(boolean flag) {
		YmodemEOTFlag = flag;
	}

	public static boolean getYmodemEOTFlag() {
		return YmodemEOTFlag;
	}

	public static void setYmodemENDFlag(boolean flag) {
		YmodemENDFlag = flag;
	}

	public static boolean getYmodemENDFlag() {
		return YmodemENDFlag;
	}

	public static void setStopTimerFlag(boolean flag) {
		StopTimerFlag = flag;
	}

	public static boolean getStopTimerFlag() {
		return StopTimerFlag;
	}

	/**
	 * Starts false; the setter only stores the value, and any check for received data happens in
	 * the callers.
	 */
	public static void setCheckMR25X(boolean flag) {
		CheckMR25X = flag;
	}

	public static boolean getCheckMR25X() {
		return CheckMR25X;
	}

	public static void setCheckAttitude(boolean flag) {
		CheckAttitude = flag;
	}

	public static boolean getCheckAttitude() {
		return CheckAttitude;
	}

	/**
	 * Backed by the field reSendCameraFlag, which starts false; the pair only stores and returns
	 * the boolean.
	 */
	public static void setReSendCamera(boolean flag) {
		reSendCameraFlag = flag;
	}

	public static boolean getReSendCamera() {
		return reSendCameraFlag;
	}
}
