/*
 * Speaks a framed byte protocol with a connected device over a pair of streams and reports every
 * outcome as a DATA_* integer code instead of an exception. WriteMRSData wraps a command and
 * optional payload in a header, length byte and additive checksum, and ReadMRSData parses the
 * reply byte by byte: it resyncs on the head byte, bounds the frame by its length byte, checks the
 * checksum and enforces a mode-dependent timeout. Most feature methods send one command and read
 * one or two reply frames. They then either test the acknowledgement byte at index 5 or decode the
 * payload from index 5 onward into the shared MRS state and parameter store. Once the firmware
 * command is acknowledged, the MRS YMODEM flag switches ReadMRSData to single unframed reads,
 * which the Ymodem methods depend on. mReadPara keeps instance state across calls so that a
 * sequence of parameter blocks can be read twice and compared.
 */
package tw.com.pelvotix.mrs.bluetooth;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.struct.Param;
import tw.com.pelvotix.mrs.struct.ParamDatas;
import tw.com.pelvotix.mrs.struct.Parser;
import tw.com.pelvotix.mrs.struct.Radio;
import tw.com.pelvotix.mrs.struct.RadioDatas;

/**
 * @details Handles all incoming and outgoing transmissions with a connected device.
 */
public class Transmission
{
	private static final boolean D = true;
	
	/**
	 * Status codes returned by the operations below: successes are positive and failures negative,
	 * and callers branch on these values because I/O errors are caught and converted rather than
	 * thrown.
	 */
	public static final int DATA_SUCCESS = 1;
	public static final int DATA_SUCCESS_RADIO = 2;
	public static final int DATA_SUCCESS_CLEAR = 3;
	public static final int DATA_ERR_TIMEOUT = -1;
	public static final int DATA_ERR_CHKSUM = -2;
	public static final int DATA_ERR_DATA = -3;
	public static final int DATA_ERR_READ = -4;
	public static final int DATA_ERR_WRITE = -5;
	public static final int DATA_ERR_RETURN = -6;
	public static final int DATA_ERR_CLEAR = -7;
	public static final int DATA_ERR_LENGTH = -8;
	public static final int DATA_ERR_DEVICE_VERSION = -10;
	public static final int DATA_ERR_FAIL = -12;
	public static final int DATA_ERR_OUT_OF_RANGE = -13;
	
	/**
	 * Milliseconds ReadMRSData waits for a complete frame. It is public and static, but
	 * ReadMRSData overwrites it at the start of every call (10000 in gyroscope mode, 2000
	 * otherwise), so a value set from outside lasts only until the next read.
	 */
	public static long timeout = 2000;	//default:2 secs
	
	private static final String TAG = "MRSBluetoothTransmission";
	private static final byte DEVICE_ID = (byte)0xAA;
	
    /**
     * Streams of the open connection; every request and reply goes through them. Replies are
     * matched to requests only by the order of reads and writes, so one operation has to finish
     * before the next begins.
     */
    private final InputStream mmInStream;
    private final OutputStream mmOutStream;
    private final Context mmContext;
    private byte[] data = new byte[2048];
    /**
     * Index in the current receive buffer where ReadMRSData expects the checksum byte, taken from
     * the frame's length byte plus 2.
     */
    private int final_index = 0;
    private static int ReadState = 0;
    /**
     * Pass marker for mReadPara's double read: 0 while the first pass stores snapshots, 1 while
     * the second pass compares. Only the block for command 119 flips it.
     */
    private int ReadCount = 0;
    /**
     * Number of comparison mismatches counted by mReadPara; it returns to 0 only after the second
     * mismatch.
     */
    private int CheckCount = 0;
    /**
     * Cleared when a compared byte differs during the current mReadPara call; mReadPara sets it
     * back to true before reporting the mismatch.
     */
    private boolean ReadCheck = true;
    private int TempCMD101;  //Read Receiver Type
    /**
     * Snapshot sizes match the payload lengths from getCMDResponseLEN: 28 bytes for 0x6E and 36
     * bytes for each of 0x70 to 0x77.
     */
    private byte[] TempCMD110 = new byte[28];	//Read Angle Limit
    /**
     * Each PID block from 112 to 119 keeps its own snapshot, so the second pass compares every
     * block with its own first-pass bytes.
     */
    private byte[] TempCMD112 = new byte[36];	//Read PID
    private byte[] TempCMD113 = new byte[36];	//Read PID
    private byte[] TempCMD114 = new byte[36];	//Read PID
    private byte[] TempCMD115 = new byte[36];	//Read PID
    private byte[] TempCMD116 = new byte[36];	//Read PID
    private byte[] TempCMD117 = new byte[36];	//Read PID
    private byte[] TempCMD118 = new byte[36];	//Read PID
    private byte[] TempCMD119 = new byte[36];	//Read PID

    public Transmission(InputStream ins, OutputStream os, Context context)
    {
        mmInStream = ins;
        mmOutStream = os;
        mmContext = context;
    }

    /**
     * Values of the acknowledgement byte at index 5 of a reply. Only SUCCESS is ever compared, so
     * any other value, not just FAIL, counts as failure.
     */
    private enum ACK
    {
    	FAIL((byte)0x00),
    	SUCCESS((byte)0x01);

    	private byte ack;

    	ACK(int a)
    	{
    		ack = (byte)a;
    	}

    	public byte getAck()
    	{
    		return ack;
    	}
    }
    
    /**
     * Byte values for calibration states. A caller can pass one through getState as the argument
     * of Calibration, which sends the low byte as the single payload byte.
     */
    public enum CALIBRATION
    {
    	FINISH((byte)0x00),
    	START((byte)0x01),
    	CANCEL((byte)0x02);
    	
    	private byte state;
    	
    	CALIBRATION(int s)
    	{
    		state = (byte)s;
    	}
    	
    	public byte getState()
    	{
    		return state;
    	}
    }

    /**
     * Command byte that WriteMRSData places at index 4 of an outgoing frame. The values from 0x65
     * to 0x7C also appear as block selectors in getCMDResponseLEN.
     */
    private enum CMD
    {
    	ASK_VERSION((byte)0x01),
    	MOTOR_TEST((byte)0x02),
    	RESET((byte)0x03),
    	READ_PARA((byte)0x04),
    	FIRMWARE((byte)0x05),
    	CALIBRATION((byte)0x06),
    	RADIO((byte)0x07),
    	SPEKTRUM((byte)0x09),
    	GYROSCOPE((byte)0x0A),
    	CHANGE_BT_NAME((byte)0x0B),
    	BBCALL((byte)0x0C),
    	BBCALL_UART((byte)0x0D),
    	BLH_CALIBRATION((byte)0x0E),
    	RECEIVER_TYPE((byte)0x65),
    	TRAN_REVERSE((byte)0x66),
    	AIRFRAME_TYPE((byte)0x68),
    	CONTROL((byte)0x69),
    	CAMERA_PARA((byte)0x6A),
    	GIMBAL_PARA((byte)0x6B),
    	POWER((byte)0x6C),
    	LED((byte)0x6D),
    	ANGLE_LIMIT((byte)0x6E),
    	OSD_PARA((byte)0x6F),
    	VOLTAGE((byte)0x79),
    	ACCELEROMETER((byte)0x7A),
    	SET_BBCALL((byte)0x7B),
    	SET_ESC((byte)0x7C);

    	private byte cmd;

    	CMD(int c)
    	{
    		cmd = (byte)c;
    	}

    	public byte getCMD()
    	{
    		return cmd;
    	}

    }

    // Get lengths required by specified CMD.
	private int[] getCMDResponseLEN(int cmd)
    {
    	// Element 0 is the receive buffer size and element 1 is the payload length copied from
    	// index 5. ReadMRSData requires length byte + 2 to be below the buffer size, so element 0
    	// also caps the accepted frame. For 0x6E, a 34-byte buffer accepts a length byte up to 31,
    	// and the 28 payload bytes occupy indices 5 to 32. Codes not listed return {0, 0}.
    	int[] CMDlen = new int[2] ;
    	switch(cmd)
    	{
        // Receiver type has a payload length of 0; mReadPara reads its single value straight from
        // index 5.
        case 0x65: //RECEIVER
        	CMDlen[0] = 7 ;
       		CMDlen[1] = 0 ;
			break;

        case 0x66: // TRANSMITTER REVERSE
           	CMDlen[0] = 18 ;
       		CMDlen[1] = 12 ;
			break;

        case 0x68: // AIRFRAME TYPE
        	CMDlen[0] = 7 ;
       		CMDlen[1] = 0 ;
			break;

        case 0x69: // CONTROL
           	CMDlen[0] = 24 ;
       		CMDlen[1] = 10 ;   	    			
			break;

        case 0x6A: // CAMERA
           	CMDlen[0] = 10;
       		CMDlen[1] = 4 ;
        	break;
        	
        case 0x6B: //Gimbal
           	CMDlen[0] = 14 ;
       		CMDlen[1] = 4 ;
        	break;

        case 0x6C: //POWER
           	CMDlen[0] = 10 ;
       		CMDlen[1] = 2 ;
       		break;

        case 0x6D: // LED
           	CMDlen[0] = 14 ;
       		CMDlen[1] = 8 ;
			break;

        case 0x6E: //ANGLE
        	CMDlen[0] = 34 ;
       		CMDlen[1] = 28 ;
			break;

        case 0x6F: //OSD
           	CMDlen[0] = 18 ;
       		CMDlen[1] = 12 ;
			break;       			

        // The eight PID blocks. mReadPara also reads the byte at index 41, just past the 36-byte
        // payload at 5 to 40, which the 46-byte buffer leaves room for.
        case 0x70:
        case 0x71:
        case 0x72:
        case 0x73:
        case 0x74:
        case 0x75:
        case 0x76:
        case 0x77:
           	CMDlen[0] = 46 ;
       		CMDlen[1] = 36 ;
        	break;

        case 0x79: // VOLTAGE
           	CMDlen[0] = 10 ;
       		CMDlen[1] = 4 ;
			break;

        case 0x7A: //ACCELEROMETER
        	CMDlen[0] = 18 ;
       		CMDlen[1] = 12 ;
			break;

        case 0x7B: //SET_BBCALL
           	CMDlen[0] = 14 ;
       		CMDlen[1] = 8 ;
        	break;  	
			
        case 0x7C: //SET_ESC
           	CMDlen[0] = 11 ;
       		CMDlen[1] = 4 ;
        	break;			

        // 0xCA and 0xCB are requested through RADIO by mRadioData, not through READ_PARA.
        case 0xCA: //RADIO
           	CMDlen[0] = 38 ;
       		CMDlen[1] = 20 ;
        	break;

        case 0xCB: //ATTITUDE
           	CMDlen[0] = 18 ;
       		CMDlen[1] = 12 ;
        	break;

        default:
        	break;
    	}

        return CMDlen;
    }

    /**
     * Public entry points; each one passes straight to a private m-prefixed method and returns its
     * DATA_* code unchanged.
     */
    public int AskVersion()
    {
    	return mAskVersion();
    }

    public int Motor(int test)
    {
    	return mMotor(test);
    }

    public int Reset()
    {
    	return mReset();
    }

    public int Firmware(int state)
    {
    	return mFirmware(state);
    }

    public int Ymodem()
    {
    	return mYmodem();
    }
    public int WriteYmodem(byte[] data)
    {
    	return mWriteYmodem(data);
    }

    public int ReadPrar(int command)
    {
    	return mReadPara(command);
    }

    public int Receiver(int state)
    {
    	return mReceiver(state);
    }

    public int Spektrum(int state)
    {
    	return mSpektrum(state);
    }

    public int Gyroscope(int state)
    {
    	return mGyroscope(state);
    }

    public int Accelerometer(float[] data)
    {
    	return mAccelerometer(data);
    }

    public int ChangeBT(byte[] data)
    {
    	return mChangeBT(data);
    }

    public int BBCall(byte[] data)
    {
    	return mBBCall(data);
    }
    public int SetBBCall(byte[] data)
    {
    	return mSetBBCall(data);
    }
    public int BBCallUart(byte[] data)
    {
    	return mBBCallUart(data);
    }
    public int ReadBBCall()
    {
    	return mReadBBCall();
    }
    
    public int TranReverser(int[] reverse)
    {
    	return mTranReverser(reverse);
    }

    public int Camera(byte[] data)
    {
    	return mCamera(data);
    }
    public int Gimbal(byte[] data)
    {
    	return mGimbal(data);
    }
    public int Voltage()
    {
    	return mVoltage();
    }
    public int Power()
    {
    	return mPower();
    }

    public int SetLED(byte[] data)
    {
    	return mSetLED(data);
    }

    public int AngleLimit(byte[] data)
    {
    	return mAngleLimit(data);
    }

    public int SetOSD(byte[] data)
    {
    	return mOSD(data);
    }

    public int Calibration(int state)
    {
    	return mCalibration(state);
    }

    public int BroadCastCalibration()
    {
    	return mBroadcastCalibration();
    }

    public int RadioData(int command)
    {
    	return mRadioData(command);
    }

    public int PIDParameter(int cmd,byte[] data)
    {
    	return mPIDParameter(cmd, data);
    }

    public int Test(byte[] data)
    {
    	return mTest(data);
    }
    
    public int SetESC(byte data[])
    {
    	return mSetESC(data);
    }
    
    public int BLHCalibration()
    {
    	return mBLHCalibration();
    }

    /**
     * Sends ASK_VERSION with no payload and reads a reply into a 10-byte buffer. Bytes 5 to 8 hold
     * the version, least significant byte first, and the result is stored with MRS.setRevVersion.
     */
    private int mAskVersion()
    {
    	int Err = DATA_SUCCESS;
    	byte[] askversionack = new byte[10];
    	int Version = 0x00000000;

    	Err = WriteMRSData(CMD.ASK_VERSION.getCMD(), null);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(askversionack);
        	if (Err == DATA_SUCCESS)
        	{
				//find version
        		int[] version = {askversionack[5], askversionack[6], askversionack[7], askversionack[8]};
		       	  //算出版本號
	        	for (int i = 0; i < version.length; i++)
	        	{
	        	   // Java bytes are signed, so adding 0x100 to negatives recovers 0 to 255; byte
	        	   // 0xC8 reads as -56 and becomes 200.
	        	   if(version[i] < 0)
	        		  version[i] = version[i] + 0x100;
	        	}
	        	// Little-endian assembly: bytes {0x01, 0x02, 0x00, 0x00} give 1 + 2*256 = 513.
	        	Version = version[0]+(version[1]*0x100)+(version[2]*0x100*0x100)+(version[3]*0x100*0x100*0x100);
	        	MRS.setRevVersion(Version);
        	}
    	}

    	return Err;
    }

    /**
     * Sends the low byte of test as payload. A 7-byte buffer only admits a reply whose length byte
     * is 4: head, byte 1, length, id, command, ack and checksum.
     */
    private int mMotor(int test)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resMotor = new byte[7];
        byte[] fdata = {(byte)test};
        
        Err = WriteMRSData(CMD.MOTOR_TEST.getCMD(), fdata);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resMotor);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resMotor[5] != ACK.SUCCESS.getAck())
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}

    	return Err;
    }

    private int mReset()
    {
    	int Err = DATA_SUCCESS;
    	byte[] resRest = new byte[7];

        Err = WriteMRSData(CMD.RESET.getCMD(), null);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resRest);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resRest[5] != ACK.SUCCESS.getAck())
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}

    	return Err;
    }

    /**
     * Requests one parameter block by sending READ_PARA with the block code as payload. The reply
     * is decoded according to MRS.getCommand(), not the command argument, so decoding only matches
     * the reply when the global command equals the requested code in decimal. For example, 110
     * matches 0x6E. Results go into MRS and the shared ParamDatas.
     */
    private int mReadPara(int command)
    {
    	int Err = DATA_SUCCESS;
    	int[] len = getCMDResponseLEN(command); //取得特定CMD長度
    	byte[] resPrar = new byte[len[0]];      //讀取設備回應的資料
        byte[] fdata = {(byte)command};
		byte[] cdata = new byte[len[1]]; //取得有效資料長度
    	int[] reverse = new int[12];
    	float[] power;
    	int MotorTime;
    	ParamDatas para = MRS.getParameter();

        Err = WriteMRSData(CMD.READ_PARA.getCMD(), fdata);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resPrar);
        	if (Err == DATA_SUCCESS)
        	{
        		// Payload starts at index 5, after the head, byte 1, length, id and command bytes.
        		for(int i = 0;i < cdata.length;i++) //取得有效資料
        		{
        			cdata[i] = resPrar[i+5];
        		}
        		// Receiver type is part of the double-read check together with 110 and 112 to 119.
        		// On the first pass (ReadCount 0) the value is saved; on the second pass it is
        		// compared.
        		if (MRS.getCommand() == 101) //Read Receiver Type
        		{
        			int name = Param.CMDSource.Idx;
        			para.set(name, resPrar[5]);
        			if(ReadCount==1 && ReadCheck)
        			{
        				if(TempCMD101!=resPrar[5])
        				   ReadCheck=false;
        			}
        			else if(ReadCount==0)
        			{
        				TempCMD101=resPrar[5];
        			}
        			
        		}
        		else if (MRS.getCommand() == 102) //Read Transmmiter Reverse
        		{
        			for (int i = 0; i < reverse.length; i++)
        			{
        				reverse[i] = cdata[i];
        			}
        			MRS.setTransmitterReverse(reverse);
        		}
        		else if(MRS.getCommand() == 108) //POWER
        		{
        			power = mShortBytesToFloatArray(cdata);
        			// The enable flag is byte 7, the byte right after the two-byte power-off time
        			// at 5 and 6.
        			float enable=resPrar[7];
        			// Reads the motor time as unsigned; byte 0xF0 arrives as -16 and becomes 240.
        			if(resPrar[8] < 0)
        			{
        				MotorTime = 256 + resPrar[8];
        			}
        			else
        			{
        				MotorTime = resPrar[8];
        			}
        			// 255 marks motor power-off as disabled. In that case enable is stored as 0
        			// and motor time as 30; mPower sends 255 back whenever MotorPowerEnable is 0.
        			if(MotorTime != 255)
        			{
        				para.set(Param.MotorPowerEnable.Idx,(float)1);
        			}
        			else
        			{
        				MotorTime = 30;
        				para.set(Param.MotorPowerEnable.Idx,(float)0);
        			}       			
        			// The power-off time is clamped to at least 300 before it is stored.
        			if(power[0] < 300)
        			{
        				power[0] = 300;
        			}
        			para.set(Param.PowerOffTime.Idx, power[0]);
        			para.set(Param.PowerOffEnable.Idx,enable);
        			para.set(Param.MotorPowerOffTime.Idx, (float)MotorTime);
        		}
        		else if(MRS.getCommand() == 109) //LED
        		{
        			MRS.setLEDcolor(cdata);
        		}
        		else if(MRS.getCommand() == 111) //OSD
        		{
        			MRS.setOSD(cdata);
        		}    				
        		else if(MRS.getCommand() == 122) //READ Accelerometer
        		{
        			float[] acc = mShortBytesToFloatArray(cdata);
        			MRS.setAccelerometer(acc);
        		}

        		// This is a separate if chain, so these blocks run in addition to the chain above.
        		// The numbers are the decimal forms of the requested codes: 110 is 0x6E, and 112
        		// to 119 are 0x70 to 0x77.
        		if (MRS.getCommand() == 110) //READ ANGLE LIMIT
        		{
        			MRS.setAngleLimit(mShortBytesToFloatArray(cdata));
        			// Second pass: any byte that differs from the first-pass snapshot clears
        			// ReadCheck.
        			if(ReadCount==1 && ReadCheck)
        			{
        				for(int i=0;i<cdata.length;i++)
        				{
        				   if(TempCMD110[i] != cdata[i])
        				      ReadCheck=false;
        				}
        			}
        			else if(ReadCount==0)
        			{
        				// First pass: keeps this reply's payload for the comparison on the next
        				// pass.
        				for(int i=0;i<cdata.length;i++)
        				{
        					TempCMD110[i]=resPrar[i+5];
        				}
        			}
        		}
        		else if (MRS.getCommand() == 112) //READ PID
        		{
        			// Byte 41 lies just past the 36-byte payload; its value goes to this block's
        			// enable setter before the mismatch check runs.
        			MRS.setStablize_RollAngle_enable(resPrar[41]);
        			if(ReadCount==1 && ReadCheck)
        			{
        				for(int i=0;i<cdata.length;i++)
        				{
        					if(TempCMD112[i]!=cdata[i])
        						ReadCheck=false;
        				}
        			}
        			else if(ReadCount==0)
        			{
        				for(int i=0;i<cdata.length;i++)
        				{
        					TempCMD112[i]=resPrar[i+5];
        				}
        			}
        		}
        		else if (MRS.getCommand() == 113) //READ PID
        		{
        			MRS.setStablize_PitchAngle_enable(resPrar[41]);
        			if(ReadCount==1 && ReadCheck)
        			{
        				for(int i=0;i<cdata.length;i++)
        				{
        					if(TempCMD113[i]!=cdata[i])
        						ReadCheck=false;
        				}
        			}
        			else if(ReadCount==0)
        			{
        				for(int i=0;i<cdata.length;i++)
        				{
        					TempCMD113[i]=resPrar[i+5];
        				}
        			}
        		}
        		else if (MRS.getCommand() == 114) //READ PID
        		{
        			MRS.setStablize_YawRate_enable(resPrar[41]);
        			if(ReadCount==1 && ReadCheck)
        			{
        				for(int i=0;i<cdata.length;i++)
        				{
        					if(TempCMD114[i]!=cdata[i])
        						ReadCheck=false;
        				}
        			}
        			else if(ReadCount==0)
        			{
        				for(int i=0;i<cdata.length;i++)
        				{
        					TempCMD114[i]=resPrar[i+5];
        				}
        			}
        		}
        		else if (MRS.getCommand() == 115) //READ PID
        		{
        			MRS.setStablize_RollRate_enable(resPrar[41]);
        			if(ReadCount==1 && ReadCheck)
        			{
        				for(int i=0;i<cdata.length;i++)
        				{
        					if(TempCMD115[i]!=cdata[i])
        						ReadCheck=false;
        				}
        			}
        			else if(ReadCount==0)
        			{
        				for(int i=0;i<cdata.length;i++)
        				{
        					TempCMD115[i]=resPrar[i+5];
        				}
        			}
        		}
        		else if (MRS.getCommand() == 116) //READ PID
        		{
        			MRS.setStablize_PitchRate_enable(resPrar[41]);
        			if(ReadCount==1 && ReadCheck)
        			{
        				for(int i=0;i<cdata.length;i++)
        				{
        					if(TempCMD116[i]!=cdata[i])
        						ReadCheck=false;
        				}
        			}
        			else if(ReadCount==0)
        			{
        				for(int i=0;i<cdata.length;i++)
        				{
        					TempCMD116[i]=resPrar[i+5];
        				}
        			}
        		}
        		else if (MRS.getCommand() == 117) //READ PID
        		{
        			MRS.setManual_RollRate_enable(resPrar[41]);
        			if(ReadCount==1 && ReadCheck)
        			{
        				for(int i=0;i<cdata.length;i++)
        				{
        					if(TempCMD117[i]!=cdata[i])
        						ReadCheck=false;
        				}
        			}
        			else if(ReadCount==0)
        			{
        				for(int i=0;i<cdata.length;i++)
        				{
        					TempCMD117[i]=resPrar[i+5];
        				}
        			}
        		}
        		else if (MRS.getCommand() == 118) //READ PID
        		{
        			MRS.setManual_PitchRate_enable(resPrar[41]);
        			if(ReadCount==1 && ReadCheck)
        			{
        				for(int i=0;i<cdata.length;i++)
        				{
        					if(TempCMD118[i]!=cdata[i])
        						ReadCheck=false;
        				}
        			}
        			else if(ReadCount==0)
        			{
        				for(int i=0;i<cdata.length;i++)
        				{
        					TempCMD118[i]=resPrar[i+5];
        				}
        			}
        		}
        		else if (MRS.getCommand() == 119) //READ PID
        		{
        			// Block 119 ends a pass. On the first pass it sets ReadCount to 1, so the next
        			// run through 101, 110 and 112 to 119 compares. On the second pass it sets
        			// ReadCount back to 0.
        			MRS.setManual_YawRate_enable(resPrar[41]);
        			if(ReadCount==1 && ReadCheck)
        			{
        				for(int i=0;i<cdata.length;i++)
        				{
        					// This assignment runs on every iteration, but only the first one
        					// changes anything.
        					ReadCount=0;
        					if(TempCMD119[i]!=cdata[i])
        						ReadCheck=false;
        				}
        			}
        			else if(ReadCount==0)
        			{
        				// This is set before the snapshot copy, so the next call for any block in
        				// the sequence takes the comparing branch.
        				ReadCount=1;
        				for(int i=0;i<cdata.length;i++)
        				{
        					TempCMD119[i]=resPrar[i+5];
        				}
        			}
        		}
        		// Checked after the comparison blocks, so a mismatch returns before mPutParameter
        		// and the handlers below run. The setters called above have already stored their
        		// values by then. A matching pass does not clear CheckCount, so after one mismatch
        		// the next mismatch in any later call counts as the second.
        		if(ReadCheck==false)
        		{
        			ReadCheck=true;
        			CheckCount=CheckCount+1;
        			// With the first mismatch counted, the call returns DATA_ERR_READ and sets the
        			// command to 112 so the sequence starts again from the first block; a call that
        			// matches goes on. A second mismatch resets the count and returns DATA_ERR_FAIL.
        			if(CheckCount==1)
        			{   
        				Err = DATA_ERR_READ;
        				MRS.setCommand(112);
        				return Err;
        			}
        			else if(CheckCount==2)
        			{
        				CheckCount=0;
        				Err = DATA_ERR_FAIL;
        				return Err;
        			}
        		}
        		// The PID blocks pass their whole payload to mPutParameter, which picks the target
        		// by MRS.getCommand() again.
        		if (command == 0x70 || command == 0x71
        			|| command == 0x72 || command == 0x73
        			|| command == 0x74 || command == 0x75
        			|| command == 0x76 || command == 0x77)
        		{
        			mPutParameter(cdata,0);
        		}
    			// The first four payload bytes become two floats through mShortBytesToFloatArray.
    			// Bytes 9 to 12, right after them, form the enable array, because the loop stops
    			// before the final index 13.
    			if (MRS.getCommand() == 107) //GIMBAL ADJUSTMENT
    			{
    				MRS.setGimbalPara(mShortBytesToFloatArray(cdata));
    				byte[] temp = new byte[4];
	    			for(int i=9; i < resPrar.length-1; i++) //取得有效資料
	    			{
	    				temp[i-9]=resPrar[i];
	    			}
    				MRS.setGimbalEnable(temp);
    			}


    			else if (MRS.getCommand() == 121) // VOLTGE ADJUSTMENT 
    			{
    				// The payload is a two-byte raw voltage followed by the cell count at byte 2.
    				int cell = cdata[2];
    				byte[] vdata = new byte[2];
    				vdata[0] = cdata[0];
    				vdata[1] = cdata[1];
    				float[] voltage = mShortBytesToFloatArray(vdata);
    				// Index 0 is the fallback when the raw value is not in the table; that gives
    				// 11.0 V for 3 cells or 14.5 V for 4 cells.
    				int selectIndex = 0;	//default
    				int[] Voltage_3s = {367, 363, 360, 357, 353, 350, 347, 343, 340, 337, 333};
    				int[] Voltage_4s = {363, 360, 358, 355, 353, 350, 348, 345, 343, 340, 338};
					float[] Volts_3s = {11.0f, 10.9f, 10.8f, 10.7f, 10.6f, 10.5f, 10.4f, 10.3f, 10.2f, 10.1f, 10.0f};
					float[] Volts_4s = {14.5f, 14.4f, 14.3f, 14.2f, 14.1f, 14.0f, 13.9f, 13.8f, 13.7f, 13.6f, 13.5f};
					// Exact-match lookup. For 3 cells, raw 360 is found at index 2 and stored as
					// 10.8 V; raw 355 matches nothing and stores 11.0 V.
					if (cell == 3)
					{
						for (int i = 0; i < Voltage_3s.length; i++)
						{
							if (voltage[0] == (float)Voltage_3s[i])
							{
								selectIndex = i;
								break;
							}
						}
						para.set(Param.LPLevel1_Voltage.Idx, Volts_3s[selectIndex]);
					}
					else if (cell == 4)
					{
						// Four cells are stored in LPLevel2_Voltage; raw 350 is at index 5 and
						// gives 14.0 V.
						for (int i = 0; i < Voltage_4s.length; i++)
						{
							if (voltage[0] == (float)Voltage_4s[i])
							{
								selectIndex = i;
								break;
							}
						}
						para.set(Param.LPLevel2_Voltage.Idx, Volts_4s[selectIndex]);
					}
					else
					{
						voltage[0] = cdata[0];	//value in tenths of a volt
						// For example, cdata[0] of 105 stores 10.5. Only the first payload byte is
						// used, read as a signed value.
						voltage[0] = voltage[0] / 10;
						para.set(Param.LPLevel1_Voltage.Idx, voltage[0]);
					}
					// The cell count is stored for every reply, including values other than 3 and
					// 4; mVoltage sends it back.
					MRS.setCellCount(cell);
    			}
    			else if (MRS.getCommand() == 123) // LOST_BBCALL 
    			{
    				MRS.setLostBBCall(cdata);
    			}
    			else if (MRS.getCommand() == 124) // ESC CAL. 
    			{
    				MRS.setEsc(cdata);
    			}
    			else if(MRS.getCommand() == 106) //CAMERA
    			{
    				// Only byte 4 of the camera array is replaced, with the first payload byte;
    				// the other bytes keep what MRS already held.
    				byte camer[] = MRS.getCamera();
    				camer[4] = cdata[0];
    				MRS.setCamera(camer);
    			}
    		}
    	}
    	return Err;
    }

    /**
     * On a success ack, sets the MRS YMODEM flag. From then on ReadMRSData does unframed raw reads
     * for every caller until the flag is cleared elsewhere.
     */
    private int mFirmware(int state)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resFirmware = new byte[7];
        byte[] fdata = {(byte)state};

        Err = WriteMRSData(CMD.FIRMWARE.getCMD(), fdata);
        if (Err == DATA_SUCCESS)
    	{
        	Err = ReadMRSData(resFirmware);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resFirmware[5] == ACK.SUCCESS.getAck())
        		{
        			MRS.setYmodemFlag(true);
        		}
        		else
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}

    	return Err;
    }

    /**
     * Reads one reply without sending anything. With the YMODEM flag set this is a raw read, and
     * the first byte is treated as a control code. Several MRS flags are raised and the UI flag
     * set for whoever polls them.
     */
    private int mYmodem()
    {
    	int Err = DATA_SUCCESS;
    	byte[] resYmodem = new byte[7];
    	Err = ReadMRSData(resYmodem);
    	if (Err == DATA_SUCCESS)
    	{
    		
    		MRS.setUpdateUIFlag(true);
           	// 115 equals 0x73, the frame head byte, so a framed reply arriving here sets the
           	// cancel flag. For any other first byte, the first two bytes are logged.
           	if(resYmodem[0] != 115)
           	{
           		for(int i = 0;i < 2;i++)
           		{
           			Log.i("dana", i+" : "+resYmodem[i]);
           		}
           	}
           	else if(resYmodem[0] == 115)
           	{
           		MRS.setYmodemCAFlag(true);
           	}

        	// Sets the flag again so that later reads stay raw.
        	MRS.setYmodemFlag(true);
        	if(resYmodem[0] == 0x06)	//ACK
        	{
        		// An ACK that arrives while the end-of-transmission flag is set clears that flag
        		// instead of raising the ACK flag.
        		if(MRS.getYmodemEOTFlag())
    			{
    				MRS.setYmodemEOTFlag(false);
    			}
    			else
    			{	
    			    MRS.setYmodemAckFlag(true);
    			}
    			Log.i("m1","ACK "+MRS.getResponse_ymodem());
        	}
        	else if(resYmodem[0] == 0x18)	//cancel
        	{
        		MRS.setYmodemCAFlag(true);
        	}
        	else if(resYmodem[0] == 0x15)	//NAK
        	{
        		Log.i("m2","NAK");
        		MRS.setYmodemNakFlag(true);
        	}
        	else if(resYmodem[0] == 0x43)	//C
        	{
        		Log.i("m3","C");
        		// A 'C' is not passed on once the cancel flag is set.
        		if(!MRS.getYmodemCAFlag())
        		{
        			MRS.setYmodemCFlag(true);
        		}
        	}
        		
            
    	}
    	return Err;
    }
    
    /**
     * Writes the caller's bytes as they are, with no frame or checksum added, after WriteData
     * drains pending input. The result is WriteData's code.
     */
    private int mWriteYmodem(byte[] data)
    {
    	int Err = DATA_SUCCESS;
    	Err = WriteData(data);
    	if(Err == DATA_SUCCESS)
    	{
    		Err = DATA_SUCCESS;
    	}
    	return Err;
    }

    /**
     * If the first reply's ack is not success, a second frame is read and judged instead. Only a
     * second non-success ack gives DATA_ERR_FAIL; a read error on either frame is returned as it
     * is.
     */
    private int mCalibration(int state)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resCalibration = new byte[38];
        byte[] fdata = {(byte)state};

        Err = WriteMRSData(CMD.CALIBRATION.getCMD(), fdata);
        if (Err == DATA_SUCCESS)
        {
            Err = ReadMRSData(resCalibration);
            if (Err == DATA_SUCCESS)
            {
            	if (resCalibration[5] != ACK.SUCCESS.getAck())
            	{
            		Err = ReadMRSData(resCalibration);
                    if (Err == DATA_SUCCESS)
                    {
                    	if (resCalibration[5] != ACK.SUCCESS.getAck())
                    	{
                    		Err = DATA_ERR_FAIL;
                    	}
                    }
            	}
            }
        }

    	return Err;
    }

    /**
     * Reads a frame the device sends unprompted, without writing a request first. Its 20 payload
     * bytes from index 5 are loaded into the shared radio data.
     */
    private int mBroadcastCalibration()
    {
    	int Err = DATA_SUCCESS;
    	byte[] resCalibration = new byte[38];
    	byte[] cdata = new byte[20];

        Err = ReadMRSData(resCalibration);
        if (Err == DATA_SUCCESS)
        {
        	for(int i = 0;i < cdata.length;i++) //取得有效資料
    		{
    			cdata[i] = resCalibration[i+5];
    		}

        	mPutRadio(cdata,0);
        }

    	return Err;
    }

    /**
     * Requests 0xCA or 0xCB through RADIO. The 12 payload bytes of 0xCB are reordered for floats
     * and decoded by Parser; the first two values, truncated to int, become roll and pitch. Any
     * other code is loaded into the shared radio data.
     */
    private int mRadioData(int command)
    {
    	int Err = DATA_SUCCESS;
    	int[] len = getCMDResponseLEN(command); //取得特定CMD長度
    	byte[] resRadio = new byte[len[0]];     //讀取設備回應的資料
        byte[] fdata = {(byte)command};
		byte[] cdata = new byte[len[1]]; //取得有效資料長度
		float[] attitude;

        Err = WriteMRSData(CMD.RADIO.getCMD(), fdata);
        if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resRadio);
        	if (Err == DATA_SUCCESS)
        	{
        		for(int i = 0;i < cdata.length;i++) //取得有效資料
        		{
        			cdata[i] = resRadio[i+5];
        		}
        		
        		if (command == 0xCB) //ATTITUDE
        		{
        			attitude = Parser.ByteArrayToFloatArray(Parser.SwapByteArrayOrderType(cdata, Parser.ORDER_TYPE_FLOAT));
        			MRS.setRollAttitude((int) attitude[0]);
        			MRS.setPitchAttitude((int) attitude[1]);
        		}
        		else
        		{
        			mPutRadio(cdata,0);
        		}
        	}
    	}

    	return Err;
    }

    /**
     * Sends the state byte; a success ack sets the MRS Spektrum flag, and any other ack gives
     * DATA_ERR_FAIL.
     */
    private int mSpektrum(int state)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resSpektrum = new byte[8];
        byte[] fdata = {(byte)state};

    	Err = WriteMRSData(CMD.SPEKTRUM.getCMD(), fdata);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resSpektrum);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resSpektrum[5] == ACK.SUCCESS.getAck())
        		{
        			MRS.setSpektrumFlag(true);
        		}
        		else
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}

    	return Err;
    }

    /**
     * Sends the state byte; a success ack sets the MRS gyroscope flag.
     */
    private int mGyroscope(int state)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resGyroscope = new byte[8];
        byte[] fdata = {(byte)state};

    	Err = WriteMRSData(CMD.GYROSCOPE.getCMD(), fdata);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resGyroscope);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resGyroscope[5] == ACK.SUCCESS.getAck())
        		{
        			MRS.setGyroscopeFlag(true);
        		}
        		else
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}

    	return Err;
    }

    /**
     * The floats are truncated to shorts and reordered by FloatArrayToShortBytes, 2 payload bytes
     * per value. A success ack sets the same gyroscope flag as mGyroscope.
     */
    private int mAccelerometer(float[] data)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resAccelerometer = new byte[8];
        byte[] fdata = FloatArrayToShortBytes(data);

    	Err = WriteMRSData(CMD.ACCELEROMETER.getCMD(), fdata);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resAccelerometer);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resAccelerometer[5] == ACK.SUCCESS.getAck())
        		{
        			MRS.setGyroscopeFlag(true);
        		}
        		else
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}
    	return Err;
    }

    /**
     * The caller's bytes are sent unchanged as payload; an 8-byte buffer admits a length byte of 4
     * or 5.
     */
    private int mChangeBT(byte[] data)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resChangeBT = new byte[8];

    	Err = WriteMRSData(CMD.CHANGE_BT_NAME.getCMD(), data);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resChangeBT);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resChangeBT[5] != ACK.SUCCESS.getAck())
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}

    	return Err;
    }

    private int mBBCall(byte[] data)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resBBCall = new byte[8];

    	Err = WriteMRSData(CMD.BBCALL.getCMD(), data);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resBBCall);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resBBCall[5] != ACK.SUCCESS.getAck())
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}

    	return Err;
    }
    
    private int mSetBBCall(byte[] data)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resBBCall = new byte[8];

    	Err = WriteMRSData(CMD.SET_BBCALL.getCMD(), data);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resBBCall);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resBBCall[5] != ACK.SUCCESS.getAck())
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}

    	return Err;
    }
    
    /**
     * Reads a first 8-byte ack and, depending on the payload, a second 10-byte ack. A failure of
     * either ack, or a failed second read, gives DATA_ERR_FAIL. data needs at least 5 bytes, and
     * at least 7 when the second ack is read and succeeds.
     */
    private int mBBCallUart(byte[] data)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resBBCall = new byte[8];
    	byte[] resBBCall2 = new byte[10];

    	Err = WriteMRSData(CMD.BBCALL_UART.getCMD(), data);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resBBCall);
        	if (Err == DATA_SUCCESS)
        	{
        		Log.i("s1","ack: "+resBBCall[5]);
        		if (resBBCall[5] == ACK.SUCCESS.getAck())
        		{
        			// Byte 4 of the caller's payload decides whether the second ack follows; with
        			// 0x02 only the first ack is read.
        			if (data[4] != 0x02)
        			{
	        			if(ReadMRSData(resBBCall2) == DATA_SUCCESS)
	        			{
	        				Log.i("s2","ack: "+resBBCall2[5]);
	        				if(resBBCall2[5] == ACK.SUCCESS.getAck())
	        				{
	        					// Broadcast mode is recorded only when byte 6 is 0x13 and both
	        					// acks succeeded.
	        					if(data[6] == 0x13)
	        					{
	        						MRS.setBBCallBroadcast(true);
	        					}
	        				}
	                		else
	                		{
	                			Err = DATA_ERR_FAIL;
	                		}
	        			}
	        			else
	        			{
	        				Err = DATA_ERR_FAIL;
	        			}
        			}
        			
        		}
        		else
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}

    	return Err;
    }
    
    /**
     * Reads a 10-byte frame without sending a request and logs each byte; nothing is stored.
     */
    private int mReadBBCall()
    {
    	int Err = DATA_SUCCESS;
    	byte[] resBBCall = new byte[10];
    	
    		Err = ReadMRSData(resBBCall);
    		if(Err==DATA_SUCCESS)
    		{
              	for(int i=0; i<resBBCall.length;i++)
              	{
              	   	Log.i("m1",i+" : "+resBBCall[i]);
              	}
    		}
    	return Err;
    }

    /**
     * Uses the same second-ack retry as mCalibration: a non-success first ack leads to one more
     * read before failing.
     */
    private int mReceiver(int state)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resReceiver = new byte[8];
        byte[] fdata = {(byte)state};

    	Err = WriteMRSData(CMD.RECEIVER_TYPE.getCMD(), fdata);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resReceiver);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resReceiver[5] != ACK.SUCCESS.getAck())
        		{
        			Err = ReadMRSData(resReceiver);
                	if (Err == DATA_SUCCESS)
                	{
                		if (resReceiver[5] != ACK.SUCCESS.getAck())
                		{
                			Err = DATA_ERR_FAIL;
                		}
                	}
        		}
        	}
    	}
    	return Err;
    }

    /**
     * Each of the first 12 entries is truncated to one byte, so reverse needs at least 12 entries.
     * A non-success first ack leads to one more read, as in mCalibration.
     */
    private int mTranReverser(int[] reverse)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resReverse = new byte[8];
        byte[] fdata = new byte[12];

        for(int i = 0;i < fdata.length;i++)
        {
        	fdata[i] = (byte) (reverse[i]);
        }

    	Err = WriteMRSData(CMD.TRAN_REVERSE.getCMD(), fdata);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resReverse);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resReverse[5] != ACK.SUCCESS.getAck())
        		{
        			Err = ReadMRSData(resReverse);
        			if (Err == DATA_SUCCESS)
        			{
        				if (resReverse[5] != ACK.SUCCESS.getAck())
        				{
        					Err = DATA_ERR_FAIL;
        				}
        			}
        		}
        	}
    	}

    	return Err;
    }

    /**
     * Sends AIRFRAME_TYPE with one state byte and checks the ack.
     */
    @SuppressWarnings("unused")
	private int mAirframe(int state)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resAirframe = new byte[8];
        byte[] fdata = {(byte)state};

    	Err = WriteMRSData(CMD.AIRFRAME_TYPE.getCMD(), fdata);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resAirframe);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resAirframe[5] != ACK.SUCCESS.getAck())
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}

    	return Err;
    }

    /**
     * Sends CONTROL with the caller's bytes as payload and checks the ack.
     */
    @SuppressWarnings("unused")
	private int mAggressiveness(byte[] data)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resAggressiveness = new byte[8];

    	Err = WriteMRSData(CMD.CONTROL.getCMD(), data);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resAggressiveness);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resAggressiveness[5] != ACK.SUCCESS.getAck())
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}

    	return Err;
    }

    /**
     * Sends CAMERA_PARA with the caller's bytes and checks the ack.
     */
    private int mCamera(byte[] data)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resCamera = new byte[8];

    	Err = WriteMRSData(CMD.CAMERA_PARA.getCMD(), data);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resCamera);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resCamera[5] != ACK.SUCCESS.getAck())
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}

    	return Err;
    }
    
    /**
     * Builds a 4-byte payload: the MRS voltage as a short in bytes 0 and 1, the cell count in byte
     * 2, and byte 3 left at zero. With a cell count of 0, bytes 0 and 1 are replaced by
     * LPLevel1_Voltage in tenths. For example, 10.5 V sends 105 and 0, the form mReadPara decodes
     * when the cell count is neither 3 nor 4.
     */
    private int mVoltage()
    {
    	int Err = DATA_SUCCESS;
    	ParamDatas para = MRS.getParameter();
    	byte[] resVoltage = new byte[8];
    	float[] voltage = new float[1];
    	voltage[0]=MRS.getVoltage();
		int cell = MRS.getCellCount();
		byte[] fdata = FloatArrayToShortBytes(voltage);
		byte[] data = new byte[4];
		data[0] = fdata[0];
		data[1] = fdata[1];
		data[2] = (byte)cell;
		if(MRS.getCellCount()==0)	//default voltage
		{
		    voltage[0]=(int)(para.get(Param.LPLevel1_Voltage.Idx)*10);
			data[0] = (byte)voltage[0];
			data[1] = 0;
		}
		
    	Err = WriteMRSData(CMD.VOLTAGE.getCMD(), data);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resVoltage);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resVoltage[5] != ACK.SUCCESS.getAck())
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}
    	return Err;
    }
    
    /**
     * Inverse of the POWER decoding in mReadPara. The power-off time goes in bytes 0 and 1 as a
     * reordered short, the enable flag in byte 2, and the motor time in byte 3, where 255 means
     * motor power-off is disabled.
     */
    private int mPower()
    {
    	int Err = DATA_SUCCESS;
    	ParamDatas para = MRS.getParameter();
    	// Narrowed float to int to short; 600.0 becomes 600.
    	short[] cdata = {(short)(int)para.get(Param.PowerOffTime.Idx)};
		int PowerEnable=(int)para.get(Param.PowerOffEnable.Idx);
		int MotorEnable=(int)para.get(Param.MotorPowerEnable.Idx);
		int MotorTime=(int)para.get(Param.MotorPowerOffTime.Idx);

		if(MotorEnable == 0)
		{
			MotorTime=255;
		}

		// Reordered with Parser's short ordering, the same order mShortBytesToFloatArray undoes
		// when reading.
		byte[] fdata = Parser.ShortToByteArray(cdata);
		fdata = Parser.SwapByteArrayOrderType(fdata, Parser.ORDER_TYPE_SHORT);
		
		byte[] data = new byte[4];
		data[0] = fdata[0];
		data[1] = fdata[1];
		data[2] = (byte)PowerEnable;
		data[3] = (byte)MotorTime;

    	byte[] resPower = new byte[8];


    	Err = WriteMRSData(CMD.POWER.getCMD(), data);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resPower);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resPower[5] != ACK.SUCCESS.getAck())
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}

    	return Err;
    }

    /**
     * Sends GIMBAL_PARA with the caller's bytes and checks the ack.
     */
    private int mGimbal(byte[] data)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resGimbal = new byte[8];
    	Err = WriteMRSData(CMD.GIMBAL_PARA.getCMD(), data);
    	if (Err == DATA_SUCCESS)
    	{
	   		Err = ReadMRSData(resGimbal);
       		if (Err == DATA_SUCCESS)
       		{
       			if (resGimbal[5] != ACK.SUCCESS.getAck())
       			{
       				Err = DATA_ERR_FAIL;
       			}
        	}
    	}
		return Err;
    }
    
    /**
     * Sends LED with the caller's bytes and checks the ack.
     */
    private int mSetLED(byte[] data)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resLedcolor = new byte[8];


    	Err = WriteMRSData(CMD.LED.getCMD(), data);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resLedcolor);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resLedcolor[5] != ACK.SUCCESS.getAck())
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}

    	return Err;
    }

    /**
     * Sends ANGLE_LIMIT with the caller's bytes and checks the ack.
     */
    private int mAngleLimit(byte[] data)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resAngle = new byte[8];

    	Err = WriteMRSData(CMD.ANGLE_LIMIT.getCMD(), data);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resAngle);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resAngle[5] != ACK.SUCCESS.getAck())
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}

    	return Err;
    }


    /**
     * Sends OSD_PARA with the caller's bytes and checks the ack.
     */
    private int mOSD(byte[] data)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resOSD = new byte[8];

    	Err = WriteMRSData(CMD.OSD_PARA.getCMD(), data);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resOSD);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resOSD[5] != ACK.SUCCESS.getAck())
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}

    	return Err;
    }

    /**
     * The command byte comes from the caller, truncated to 8 bits, rather than from CMD; the
     * payload is sent unchanged.
     */
    private int mPIDParameter(int cmd,byte[] data)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resPIDParameter = new byte[8];
    	byte command = (byte)cmd;

    	Err = WriteMRSData(command, data);

    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resPIDParameter);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resPIDParameter[5] != ACK.SUCCESS.getAck())
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}

    	return Err;
    }

    /**
     * Writes the caller's bytes raw, so they must already be a complete frame including the
     * checksum. The 7-byte reply is stored in MRS and the UI flag is raised whether the ack
     * succeeded or not.
     */
    private int mTest(byte[] data)
    {
    	int Err = DATA_SUCCESS;
    	byte[] response = new byte[7];

    	Err = WriteData(data);
    	if (Err == DATA_SUCCESS)
    	{
    		Err = ReadMRSData(response);
    		if (Err == DATA_SUCCESS)
    		{
	    		if (response[5] == ACK.SUCCESS.getAck())
	    		{
	    			MRS.setUpdateUIFlag(true);
	    			MRS.setSend_Data(response);
	    		}
	    		else
	    		{
	    			MRS.setUpdateUIFlag(true);
	    			MRS.setSend_Data(response);
	    			Err = DATA_ERR_FAIL;
	    		}
    		}
    	}

    	return Err;
    }

    /**
     * A success ack sets the calibration flag only when payload byte 1 is 0x01, so data needs at
     * least two bytes.
     */
    private int mSetESC(byte[] data)
    {
    	int Err = DATA_SUCCESS;
    	byte[] resSetESC = new byte[8];

    	Err = WriteMRSData(CMD.SET_ESC.getCMD(), data);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resSetESC);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resSetESC[5] == ACK.SUCCESS.getAck())
        		{
        			if (data[1] == 0x01)
        			{
        				MRS.setCalibrationFlag(true);
        			}
        		}
        		else
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}

    	return Err;
        
    }
    
    /**
     * Sends a single zero payload byte; a success ack sets the calibration flag.
     */
    private int mBLHCalibration()
    {
    	int Err = DATA_SUCCESS;
    	byte[] resBLh = new byte[8];
    	byte[] data = new byte[1];

    	Err = WriteMRSData(CMD.BLH_CALIBRATION.getCMD(), data);
    	if (Err == DATA_SUCCESS)
    	{
	    	Err = ReadMRSData(resBLh);
        	if (Err == DATA_SUCCESS)
        	{
        		if (resBLh[5] == ACK.SUCCESS.getAck())
        		{
        			MRS.setCalibrationFlag(true);
        		}
        		else
        		{
        			Err = DATA_ERR_FAIL;
        		}
        	}
    	}

    	return Err;
    }
    

    
    /**
     * Each value goes through Java's float-to-short cast, which truncates toward zero and then
     * keeps the low 16 bits. So 1.9 becomes 1 and 40000.0 becomes -25536. The shorts are then
     * reordered with Parser's short ordering.
     */
    private byte[] FloatArrayToShortBytes(float[] Data)
    {
    	byte[] bs = new byte[Data.length*2];

    	//將資料轉換為byte陣列
    			short[] cdata = new short[Data.length];
				for(int i =0;i < cdata.length;i++)
				{
					cdata[i] = (short)Data[i];
				}

				return Parser.SwapByteArrayOrderType(Parser.ShortToByteArray(cdata), Parser.ORDER_TYPE_SHORT);
    }
    
    /**
     * Copies the input, reorders it with Parser's short ordering and widens each short to a float.
     * The output has half as many elements as the input; 28 bytes give 14 floats.
     */
    private float[] mShortBytesToFloatArray(byte[] Data)
    {
    	byte[] data = new byte[Data.length];
    	short[] ss = new short[Data.length/2];
    	float[] fdata = new float[Data.length/2];
		//將資料轉換為byte陣列		
    	for (int i = 0; i < data.length; i++)
    	{
    		data[i] = Data[i];
    	}

    	short[] cdata = Parser.ByteArrayToShortArray(Parser.SwapByteArrayOrderType(data, Parser.ORDER_TYPE_SHORT));

    	for(int i = 0;i < fdata.length; i++)
    	{
    		fdata[i] = (float) (cdata[i]);
    	}

    	return fdata;
	}
    
    /**
     * Replaces the shared radio data with Radio.Length.Idx shorts taken from the start of Data, so
     * Data needs at least twice that many bytes.
     */
    private void mPutRadio(byte[] Data, int startIndex)
    {
    	RadioDatas radioDatas = MRS.getRadio();
    	byte[] data = new byte[Radio.Length.Idx * 2];

    	//將資料轉換為byte陣列
    	for (int i = 0; i < data.length; i++)
    	{
    		data[i] = Data[i];
    	}

    	// Reordered with Parser's short ordering before the bytes are turned into shorts.
    	data = Parser.SwapByteArrayOrderType(data, Parser.ORDER_TYPE_SHORT);

    	//將資料變為short傳入RadioDatas裡
    	radioDatas.clearData();
    	radioDatas.setData(Parser.ByteArrayToShortArray(data));
    }

    /**
     * Reorders the payload with Parser's float ordering, decodes it to floats and passes them to
     * the setter chosen by MRS.getCommand() from 112 to 119. For any other command value nothing
     * is stored.
     */
    private void mPutParameter(byte[] Data, int startIndex)
    {
    	ParamDatas paramDatas = MRS.getParameter();
    	byte[] data = new byte[Data.length];

    	//將資料轉換為byte陣列
    	for (int i = 0; i < data.length; i++)
    	{
    		data[i] = Data[i];
    	}

    	data = Parser.SwapByteArrayOrderType(data, Parser.ORDER_TYPE_FLOAT);

    	if (MRS.getCommand() == 112)
    	{
    		MRS.setStablize_RollAngle(Parser.ByteArrayToFloatArray(data));
    	}
    	else if (MRS.getCommand() == 113)
    	{
    		MRS.setStablize_PitchAngle(Parser.ByteArrayToFloatArray(data));
    	}
    	else if (MRS.getCommand() == 114)
    	{
    		MRS.setStablize_YawRate(Parser.ByteArrayToFloatArray(data));
    	}
    	else if (MRS.getCommand() == 115)
    	{
    		MRS.setStablize_RollRate(Parser.ByteArrayToFloatArray(data));
    	}
    	else if (MRS.getCommand() == 116)
    	{
    		MRS.setStablize_PitchRate(Parser.ByteArrayToFloatArray(data));
    	}
    	else if (MRS.getCommand() == 117)
    	{
    		MRS.setManual_RollRate(Parser.ByteArrayToFloatArray(data));
    	}
    	else if (MRS.getCommand() == 118)
    	{
    		MRS.setManual_PitchRate(Parser.ByteArrayToFloatArray(data));
    	}
    	else if (MRS.getCommand() == 119)
    	{
    		MRS.setManual_YawRate(Parser.ByteArrayToFloatArray(data));
    	}
    }

    /**
     * Frame layout: head 0x73, 0xAA, length, 0xFF, command, optional payload, checksum. The length
     * byte counts the id, command, payload and checksum bytes, so it is 3 with no payload and 3 +
     * n with n payload bytes.
     */
    private int WriteMRSData(byte command, byte[] data)
    {
    	byte[] HEAD = {(byte) 0x73};
    	byte[] REQUEST = {(byte) 0xAA};
    	byte[] LEN = {(byte) 0x03};
    	byte[] ID = {(byte) 0xFF};
    	byte[] CMD = {command};
    	byte[] DATA = data;
    	// Starts at zero, and after the copy the last slot of buffer is zero, so the loop below
    	// can add straight into it.
    	byte[] CHKSUM = new byte[1];
    	byte[] buffer;

    	if(DATA == null)
			buffer = new byte[HEAD.length+REQUEST.length+LEN.length+ID.length+CMD.length+CHKSUM.length]; //將所有封包資料組成byte陣列
		else
		{
			// The length is a single byte, so payload sizes above 252 wrap modulo 256.
			LEN[0] = (byte)(LEN[0] + data.length);
			buffer = new byte[HEAD.length+REQUEST.length+LEN.length+ID.length+CMD.length+DATA.length+CHKSUM.length]; //將所有封包資料組成byte陣列
		}

		System.arraycopy(HEAD, 0, buffer, 0, HEAD.length);
		System.arraycopy(REQUEST, 0, buffer, HEAD.length, REQUEST.length);
		System.arraycopy(LEN, 0, buffer, HEAD.length + REQUEST.length, LEN.length);
		System.arraycopy(ID, 0, buffer, HEAD.length + REQUEST.length + LEN.length, ID.length);
		System.arraycopy(CMD, 0, buffer, HEAD.length + REQUEST.length + LEN.length + ID.length, CMD.length);
		if (DATA != null)
		{
			System.arraycopy(DATA, 0, buffer, HEAD.length + REQUEST.length + LEN.length + ID.length + CMD.length, DATA.length);
			System.arraycopy(CHKSUM, 0, buffer, HEAD.length + REQUEST.length + LEN.length + ID.length + CMD.length + DATA.length, CHKSUM.length);
		}
		else
		{
			System.arraycopy(CHKSUM, 0, buffer, HEAD.length + REQUEST.length + LEN.length + ID.length + CMD.length, CHKSUM.length);
		}

		//計算chksum
	    for(int i = 0;i < buffer.length -1;i++)
	    {
	    	// The checksum is the byte sum of every earlier byte, wrapping at 256. For ASK_VERSION
	    	// with no payload, 0x73 + 0xAA + 0x03 + 0xFF + 0x01 = 0x220, which is sent as 0x20.
	    	buffer[buffer.length-1] += buffer[i];
	    }

        return WriteData(buffer);
    }

    /**
     * Discards whatever is waiting on the input first, so a stale byte cannot be taken as the
     * reply to this write. An IOException from the drain or from the write gives DATA_ERR_WRITE.
     */
    private int WriteData(byte[] buffer)
    {
        int Err = DATA_SUCCESS;
        byte[] dummy = new byte[2048];

        try
        {
            // Read all existing data before write.
            while (mmInStream.available() != 0)
            {
            	mmInStream.read(dummy);
            }

            // Send the packet to the device
            mmOutStream.write(buffer);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Exception during write", e);
            Err = DATA_ERR_WRITE;
        }

        return Err;
    }

    /**
     * Fills buffer with one reply. In framed mode it reads one byte at a time and sums every byte
     * before the checksum position, comparing the sum at the end. In YMODEM mode it makes one raw
     * read with no length, checksum or timeout checks.
     */
    private int ReadMRSData(byte[] buffer)
    {
    	boolean ReadFlag = true;
        int Err = DATA_SUCCESS;
        int index = 0;
        byte[] dummy = new byte[2048];
        byte chksum = 0;
        byte[] bs = new byte[buffer.length];
        int sum = 0;
        long now;
        long start;
        start = new Date().getTime();
        
        // The deadline is measured from the start of the call, not from the last byte received.
        if(MRS.getMode()==MRS.MODE_GYROSCOPE)
        {
        	timeout=10000;	//10 secs
        }
        else
        {
        	timeout=2000;	//default
        }

        try
        {
        	if (MRS.getYmodemFlag() == false)
        	{
        		while (ReadFlag)
        		{
        			now = new Date().getTime();

        			if (mmInStream.available() == 0)
        			{
        				// Wait for timeout.
        				if (MRS.getMode()!=MRS.MODE_CAMERA)
        				{
	        				if (now-start > timeout)
	        				{
	        					Log.e(TAG,"Timeout index:"+index);
	            				return DATA_ERR_TIMEOUT;
	        				}
        				}
        			}
        			else
        			{
        				mmInStream.read(buffer, index, 1);
        				
                        // 's' is 0x73, the head byte WriteMRSData sends. Any other byte at index 0
                        // is overwritten by the next read, which skips noise before a frame.
                        if (index == 0 && buffer[index] == 's') // check the head code
                        {
                            chksum += buffer[index];
                            index++;
                        }
                        else if (index == 1)
                        {
                            chksum += buffer[index];
                            index++;
                        }
                        else if (index == 2) // check the length
                        {
                            chksum += buffer[index];
                            // final_index is the checksum index, length + 2; a length of 4 puts
                            // the checksum at 6, right after the ack at 5. The byte is signed, so
                            // a length of 0x80 or more gives a negative index and fails the range
                            // check.
                            final_index = buffer[index++] + 2;
                            // The frame must reach at least the ack at index 5 and fit in the
                            // buffer; a 7-byte buffer accepts only a length of 4.
                            if (final_index < 6 || final_index >= buffer.length)
                            {
                            	Log.e(TAG,"Length out of range:"+buffer[2]);
                            	return DATA_ERR_LENGTH;
                            }
                        }
                        else if (index == 3) // check the device id
                        {

                            chksum += buffer[index];
                            index++;
                        }
                        else if (index == 4) // check the  command
                        {

                            chksum += buffer[index];
                            index++;
                        }
                        else if (index == 5) //check the acknowledge code
                        {
                            chksum += buffer[index];
                            index++;
                        }
                        else if (index == 6) // check the checksum
                        {
                        	// Index 6 and above behave the same way: the byte at final_index is
                        	// the received checksum and ends the loop, and any earlier byte joins
                        	// the sum.
                        	if (index == final_index)
                            {  
                                sum = buffer[index];
                        		ReadFlag = false;
                            }
                            else
                            {   
                                chksum += buffer[index];
                                index++;
                            }
                        }
                        else if(index>6)
                        {
                        	if(index == final_index)
                        	{
                        		sum = buffer[index];
                        		ReadFlag = false;
                        	}
                        	else
                        	{
                        		chksum += buffer[index];
                        		index++;
                        	}
                        }
        			}
        		}

        		// Read all existing data after read.
            	while (mmInStream.available() != 0)
                {
                	mmInStream.read(dummy);
                }

                // Both values are signed bytes widened to int, so the comparison matches the
                // wrapped byte sum.
                if (chksum != sum)
                {
                	Err = DATA_ERR_CHKSUM;
                }
        	}
            else
            {
            	// Raw mode: a single read blocks until at least one byte arrives and may return
            	// fewer than buffer.length bytes. The count is not checked.
            	mmInStream.read(buffer);

            	// Read all existing data after read.
            	while (mmInStream.available() != 0)
                {
                	mmInStream.read(dummy);
                }
            }

        } catch (IOException e) {
            // An IOException in either mode gives DATA_ERR_READ. A timeout or length error returns
            // from inside the loop, so no drain follows it.
            Log.e(TAG, "Exception during read", e);
            Err = DATA_ERR_READ;
        }

    	return Err;
    }
}
