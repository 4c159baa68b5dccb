/*
 * Drives a device over an already connected Bluetooth socket as a mode-driven state machine: each
 * timer tick reads the current mode from the shared static MRS state, performs at most one
 * request/response exchange through a Transmission built on the socket's streams, and then writes
 * the next mode (and sometimes the next command number or flags) back into MRS for the following
 * tick. Other code steers the device by setting MRS modes and flags, and this task reports
 * outcomes to the UI by sending bare what-codes to the Handler. Each exchange result falls into
 * one of three cases: DATA_SUCCESS, DATA_ERR_FAIL (no retry), or any other value (retried on later
 * ticks up to ERROR_COUNT attempts). The retry counters are static and shared by every instance.
 * MODE_STOP ends the task by closing the socket and cancelling the timer task.
 */
package tw.com.pelvotix.mrs.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.TimerTask;

import tw.com.pelvotix.mrs.MRS;

/**
 * A TimerTask, so run() is invoked by a java.util.Timer's single background thread; any sleep
 * inside run() therefore delays every later tick of this task and of any other task on the same
 * Timer.
 */
public class MainTimerTask extends TimerTask {

	// Tag for Log
	private static final String TAG = "MRSMainTimerTask";
	
	// Debug
    private static final boolean D = true;
	
	// Number of attempts per command before giving up
	public static final int ERROR_COUNT = 3;
	/**
	 * Index of the final attempt in ErrCode: with ERROR_COUNT = 3 this is 2, so a command is tried
	 * at indices 0, 1 and 2 before the give-up branch runs.
	 */
	public static final int ERROR_LIMIT = (ERROR_COUNT-1);

	// Member Fields
	private static int[] ErrCode = new int[ERROR_COUNT];
	/**
	 * Position in ErrCode for the current attempt; stays within 0..ERROR_LIMIT because every
	 * branch that increments it first checks it is below the limit, and every other outcome calls
	 * resetError(). Being static, it and ErrCode are shared by every instance of this class.
	 */
	private static int ErrIndex = 0;
	private static boolean SetDefaultFlag = false;
    /**
     * Closed only in cancel(), which is reached through MODE_STOP or an external cancel call.
     */
    private final BluetoothSocket mmSocket;
    private final Context mmContext;
    /**
     * Receives every status notification as an empty Message carrying only a what-code; messages
     * are delivered on the Handler's own Looper thread, not on the timer thread.
     */
    private final Handler mmHandler;
    
    // Member transmit task
    private final Transmission mmTrans;

	/**
     * Constructor. Prepares a new TimerTask.
     * @param context The application context
     * @param handler The Handler to send messages back to the UI Activity
     * @param socket  The Bluetooth Socket
     */
    public MainTimerTask(Context context, Handler handler, BluetoothSocket socket) { 
    	
    	if(D) Log.d(TAG, "create MainTimerThread");
    	
        mmSocket = socket;
        mmContext = context;
        mmHandler = handler;
        
        // Both streams start null so that, if getInputStream() or getOutputStream() throws, the
        // failed one (and, when the first call fails, both) is passed to Transmission as null; the
        // error is only logged and construction continues.
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the BluetoothSocket input and output streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "temp sockets not created", e);
        }
        
        // The Transmission owns the stream I/O for all commands; this class only decides which of
        // its methods to call and what mode follows.
        mmTrans = new Transmission(tmpIn, tmpOut, context);
        
        // Clears counters that a previous instance may have left in the shared static arrays, so
        // the first command of this connection starts at attempt 0.
        resetError();
    }
    
    /**
     * Called once per timer tick; the work done depends entirely on MRS.getMode() at that moment,
     * so a mode set by the UI between ticks is picked up on the next call.
     */
    @Override
    public void run() {
    	
    	// Most cases follow one pattern: store the Transmission result at ErrCode[ErrIndex]; on
    	// DATA_SUCCESS notify and move on; on DATA_ERR_FAIL give up at once; otherwise retry on
    	// the next tick until ErrIndex reaches ERROR_LIMIT. The cases differ in which what-code
    	// they send and which mode follows each outcome.
    	switch (MRS.getMode()) {
        case MRS.MODE_ASK_VERSION:
        	{
        		// Version query, the start of a session: success leads into the parameter read
        		// sequence, a DATA_ERR_FAIL ends the session, and repeated other errors fall back
        		// to MODE_YMODEM.
        		ErrCode[ErrIndex] = mmTrans.AskVersion();
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Ask Version Success");
                	resetError();
                	
                	// Setting the reverse flag before command 102 makes the READ_PARA case take
                	// its 102 to 107 branch and walk the full parameter list, instead of jumping
                	// straight to radio data.
                	MRS.setReverseFlag(true);
                	MRS.setCommand(102);
                	MRS.setMode(MRS.MODE_READ_PARA);
                } else if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
					if(D) Log.d(TAG, "Wrong Device Version");
					// A DATA_ERR_FAIL here sends what=-3 and switches to MODE_STOP, so the next
					// tick runs cancel() and closes the socket.
					Message msg = mmHandler.obtainMessage(-3);
		            mmHandler.sendMessage(msg);
		            
					resetError();
					MRS.setMode(MRS.MODE_STOP);
                } else {
                	// Example: attempt 1 errors with ErrIndex 0 and it becomes 1; attempt 2 makes
                	// it 2; attempt 3 finds ErrIndex == ERROR_LIMIT (2) and enters this branch,
                	// logging all three stored codes.
                	if(ErrIndex == ERROR_LIMIT) {
                		Log.e(TAG, "Ask Version Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
                		
                		// After three failed version queries this sends what=1 and sets the Ymodem
                		// flag; that flag is later read by MODE_UPDATE_UI, which then returns to
                		// MODE_YMODEM instead of radio data.
                		Message msg = mmHandler.obtainMessage(1);
    			        mmHandler.sendMessage(msg);
    			        
                		resetError();
    			        MRS.setYmodemFlag(true);
                		MRS.setMode(MRS.MODE_YMODEM);
                	} else {
                		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
                		// ErrIndex is advanced only after the current code is stored, and the mode
                		// is re-set to the same value so the next tick repeats the version query
                		// with the next slot.
                		ErrIndex++;
                		MRS.setMode(MRS.MODE_ASK_VERSION);
                	}
                }
            }
        	break;
        case MRS.MODE_MOTOR:
    		{
    			// Motor command: unlike most cases, both DATA_ERR_FAIL and the give-up path share
    			// the same ending, sending what=-6 and then dropping through to the reset and
    			// MODE_RADIO_DATA below.
    			ErrCode[ErrIndex] = mmTrans.Motor(MRS.getMotor());
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Motor Test Success");

                	resetError();
                	MRS.setMode(MRS.MODE_RADIO_DATA);
                } else {
					// DATA_ERR_FAIL does not return here, so execution continues after the inner
					// if/else to resetError() and the switch to radio data.
					if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
						if(D) Log.d(TAG, "Wrong Motor Test");
						
						Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
					} else {
						if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Motor Test Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
		    			    mmHandler.sendMessage(msg);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_MOTOR);
		            		// Returns early so the shared resetError() below is skipped; otherwise
		            		// the counters would be cleared and the retry limit could never be
		            		// reached.
		            		return;
		            	}
					}
					
					// Reached both on DATA_ERR_FAIL and after the final failed attempt; both end
					// in the same polling mode as a success.
					resetError();
					MRS.setMode(MRS.MODE_RADIO_DATA);
                }
		    }
    		break;
    	case MRS.MODE_READ_PARA:
            {
            	// Reads one parameter per tick, identified by MRS.getCommand(); after each success
            	// the command is advanced to the next number in a fixed order and the mode stays
            	// MODE_READ_PARA until the list ends.
            	ErrCode[ErrIndex] = mmTrans.ReadPrar(MRS.getCommand());
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Read Parameter Success");
                	
                	resetError();
                	
                	// Step through the parameter read sequence
                	if(MRS.getCommand() == 102) {
                		// With the reverse flag set (as MODE_ASK_VERSION does) the full list is
                		// read; when it is clear, only 102 is read, the flag is set, and polling
                		// starts with command 202 in MODE_RADIO_DATA.
                		if(MRS.getReverseFlag()) {
                			MRS.setCommand(107);
                			MRS.setMode(MRS.MODE_READ_PARA);
                		} else {
                			MRS.setReverseFlag(true);
                			MRS.setCommand(202);
                			MRS.setMode(MRS.MODE_RADIO_DATA);
                		}

                	} else if (MRS.getCommand() == 107) {
                		MRS.setCommand(106);
            			MRS.setMode(MRS.MODE_READ_PARA);
                	} else if (MRS.getCommand() == 106) {
                		MRS.setCommand(108);
                		MRS.setMode(MRS.MODE_READ_PARA);
                	} else if (MRS.getCommand() == 108) {
                		MRS.setCommand(109);
                		MRS.setMode(MRS.MODE_READ_PARA);
                	} else if (MRS.getCommand() == 109) {
                		MRS.setCommand(121);
                		MRS.setMode(MRS.MODE_READ_PARA);
                	} else if (MRS.getCommand() == 121) {
                		MRS.setCommand(122);
                		MRS.setMode(MRS.MODE_READ_PARA);
                	} else if (MRS.getCommand() == 122) {
                		MRS.setCommand(111);
                		MRS.setMode(MRS.MODE_READ_PARA);
                	} else if (MRS.getCommand() == 111) {
                		MRS.setCommand(101);
                		MRS.setMode(MRS.MODE_READ_PARA);
                	} else if (MRS.getCommand() == 101) {
                		MRS.setCommand(124);
                		MRS.setMode(MRS.MODE_READ_PARA);
                	} else if (MRS.getCommand() == 124) {
                		MRS.setCommand(123);
                		MRS.setMode(MRS.MODE_READ_PARA);
                	} else if (MRS.getCommand() == 123) {
                		MRS.setCommand(110);
                		MRS.setMode(MRS.MODE_READ_PARA);
                	} else if (MRS.getCommand() == 110) {
                		MRS.setCommand(112);
                		MRS.setMode(MRS.MODE_READ_PARA);
                	} else if (MRS.getCommand() == 112) {
                		MRS.setCommand(113);
                		MRS.setMode(MRS.MODE_READ_PARA);
                	} else if (MRS.getCommand() == 113) {
                		MRS.setCommand(114);
                		MRS.setMode(MRS.MODE_READ_PARA);
                	} else if (MRS.getCommand() == 114) {
                		MRS.setCommand(115);
                		MRS.setMode(MRS.MODE_READ_PARA);
                	} else if (MRS.getCommand() == 115) {
                		MRS.setCommand(116);
                		MRS.setMode(MRS.MODE_READ_PARA);
                	} else if (MRS.getCommand() == 116) {
                		MRS.setCommand(117);
                		MRS.setMode(MRS.MODE_READ_PARA);
                	} else if (MRS.getCommand() == 117) {
                		MRS.setCommand(118);
                		MRS.setMode(MRS.MODE_READ_PARA);
                	} else if (MRS.getCommand() == 118) {
                		MRS.setCommand(119);
                		MRS.setMode(MRS.MODE_READ_PARA);
                	} else if (MRS.getCommand() == 119) {
                		// The read check flag makes the tail of the list run twice: the first time
                		// 119 succeeds, the flag is false, so it is set and reading restarts at
                		// 110; the second time it is true, so it is cleared and the sequence ends.
                		// Example: ... 118, 119, 110, 112, ..., 119, then MODE_RADIO_DATA with
                		// command 202.
                		if(MRS.getReadCheckFlag()) {
                			
                			if(!MRS.getFileFlag()) { // When file send mode don't send message
	                			Message msg = mmHandler.obtainMessage(1);
	            			    mmHandler.sendMessage(msg);
                			}
                		    
                			// Clearing the flag here lets the next full read sequence again do two
                			// passes over 110 to 119.
                			MRS.setReadCheckFlag(false);
            		        MRS.setCommand(202);
                			MRS.setMode(MRS.MODE_RADIO_DATA);
                		} else {
                			MRS.setReadCheckFlag(true);
                			MRS.setCommand(110);
                			MRS.setMode(MRS.MODE_READ_PARA);
                		}
                	} else {
                		// A successful read of a command number not in the list above leaves the
                		// sequence and goes to radio polling without changing the command.
                		MRS.setMode(MRS.MODE_RADIO_DATA);
                	}
            	} else {
                	// A DATA_ERR_FAIL on any parameter aborts the whole session: what=-6 is sent
                	// and MODE_STOP closes the socket on the next tick.
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
						if(D) Log.d(TAG, "Wrong Read Parameter");
						
						Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
						resetError();
						MRS.setMode(MRS.MODE_STOP);
                	} else {
		            	// After the final failed attempt, five commands (111, 122, 123, 124, 106)
		            	// are skipped by jumping to the same successor the success path would use;
		            	// a failure of any other command in the list ends in connectionLost(),
		            	// which sends what=-1 and parks the task in MODE_WAIT.
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Read Parameter "+MRS.getCommand()+" Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		// Skip optional parameters the device failed to report
		            		if (MRS.getCommand() == 111) {
                    			// The counters were not reset on this path, so the skipped-to
                    			// command starts its first attempt only after resetError()
                    			// below... note that resetError() is not called here; ErrIndex
                    			// still equals ERROR_LIMIT when the next command runs.
                    			MRS.setCommand(101);
                    			MRS.setMode(MRS.MODE_READ_PARA);
                    		} else if (MRS.getCommand() == 122) {
                    			MRS.setCommand(111);
                    			MRS.setMode(MRS.MODE_READ_PARA);
                    		} else if (MRS.getCommand() == 123) {
                    			MRS.setCommand(110);
                    			MRS.setMode(MRS.MODE_READ_PARA);
                    		} else if (MRS.getCommand() == 124) {
                    			MRS.setCommand(123);
                    			MRS.setMode(MRS.MODE_READ_PARA);
                    		} else if (MRS.getCommand() == 106) {
                    			MRS.setCommand(108);
                    			MRS.setMode(MRS.MODE_READ_PARA);
                    		} else
                    			connectionLost();
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_READ_PARA);
		            	}
                	}
                }
            }
            break;
        case MRS.MODE_FIRMWARE:
            {
            	// Firmware step, passing the current main version value from MRS; failures of
            	// either kind fall back to MODE_YMODEM.
            	ErrCode[ErrIndex] = mmTrans.Firmware(MRS.getMainVersion());
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Set Firmware Success");

		            // On success the main version is set to 1 and the mode stays MODE_FIRMWARE, so
		            // the next tick sends the firmware command again with version 1; this repeats
		            // until a failure moves to MODE_YMODEM or other code changes the mode.
		            MRS.setMainVersion(1);
                	resetError();
                    MRS.setMode(MRS.MODE_FIRMWARE);
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Firmware");
                		resetError();
						// Neither firmware failure path sends a Handler message; only the log and
						// the mode change record it.
						MRS.setMode(MRS.MODE_YMODEM);
                	} else {
						if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Firmware Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		resetError();
	                		MRS.setMode(MRS.MODE_YMODEM);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_FIRMWARE);
		            	}
                	}
                }
            }
            break;
        case MRS.MODE_CALIBRATION:
            {
            	// Calibration command using MRS.getCalibration(); the same value chooses both the
            	// success message and the mode that follows.
            	ErrCode[ErrIndex] = mmTrans.Calibration(MRS.getCalibration());
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Set Calibration Success");
                	
                	// Calibration value 1 sends what=6, any other value sends what=7.
                	if(MRS.getCalibration() == 1) {
	                	Message msg = mmHandler.obtainMessage(6);
		                mmHandler.sendMessage(msg);
                	} else {
                		Message msg = mmHandler.obtainMessage(7);
		                mmHandler.sendMessage(msg);
                	}
                	
                	resetError();

					// Value 1 moves to repeated broadcast calibration reads; any other value
					// resumes radio polling with command 202.
					if(MRS.getCalibration() == 1)
						MRS.setMode(MRS.MODE_BROADCAST_CALIBRATION);
					else {
						MRS.setCommand(202);
						MRS.setMode(MRS.MODE_RADIO_DATA);
					}

                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Set Calibration");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
						// Both failure endings send what=-6 and resume radio polling with the
						// command value left as it was.
						MRS.setMode(MRS.MODE_RADIO_DATA);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Set Calibration Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
							MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_CALIBRATION);
		            	}
		            }
                }
            }
            break;
        case MRS.MODE_RADIO_DATA:
            {
            	// The steady polling state: each tick requests data for the current command number
            	// and, on success, stays in this mode, so data keeps flowing once per tick.
            	ErrCode[ErrIndex] = mmTrans.RadioData(MRS.getCommand());
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Read Radio Data Success");
                	
	                Message msg = mmHandler.obtainMessage(6);
	                mmHandler.sendMessage(msg);
	                
                	resetError();

					// A calibration value of 1 diverts polling to MODE_BROADCAST_CALIBRATION,
					// which itself loops until an error returns to this mode.
					if(MRS.getCalibration() == 1) {
						MRS.setMode(MRS.MODE_BROADCAST_CALIBRATION);
					} else {
						// The stop-radio flag is a one-shot request: it is cleared here and
						// polling parks in MODE_WAIT after the current successful read.
						if(MRS.getStopRadioFlag()) {
							MRS.setStopRadioFlag(false);
							MRS.setMode(MRS.MODE_WAIT);
						} else {
							MRS.setMode(MRS.MODE_RADIO_DATA);
						}
					}

                } else {
                	// A DATA_ERR_FAIL during polling ends the session with no Handler message;
                	// MODE_STOP closes the socket on the next tick, and cancel() then sends
                	// what=5.
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Read Radio Data");
                		resetError();
                		MRS.setMode(MRS.MODE_STOP);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Read Radio Data Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		// Three consecutive polling errors are treated as a lost link: what=-1
		            		// is sent and the task waits, stopping only once MRS reports the
		            		// device as disconnected.
		            		connectionLost();
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_RADIO_DATA);
		            	}
                	}
                }
            }
            break;
        case MRS.MODE_RECEIVER_TYPE:
            {
            	// Receiver type setting; on success the outcome depends on the file flag, which
            	// other code sets while sending a whole settings file.
            	ErrCode[ErrIndex] = mmTrans.Receiver(MRS.getReceiver());
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Receiver Type Set Success");
                	
                	if(!MRS.getFileFlag()) { // When file send mode don't send message
	                	Message msg = mmHandler.obtainMessage(7);
	    			    mmHandler.sendMessage(msg);
                	}
                	
                	resetError();
                	
                	// Outside file sending, a receiver change triggers a fresh parameter read from
                	// command 102; whether that read walks the full list depends on the reverse
                	// flag as left by earlier steps.
                	if (!MRS.getFileFlag()) {
	                	MRS.setCommand(102);
	        			MRS.setStopRadioFlag(false);
						try {
							// Blocks the timer thread for 200 ms before the parameter read starts,
							// so the next tick cannot begin earlier.
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	        			MRS.setMode(MRS.MODE_READ_PARA);
                	} else {
                		// In file send mode the task parks in MODE_WAIT instead of reading
                		// parameters, leaving the next step to whatever sets the mode.
                		MRS.setMode(MRS.MODE_WAIT);
                	}

                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Receiver Type Set");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
						MRS.setMode(MRS.MODE_RADIO_DATA);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Receiver Type Set Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
							MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_RECEIVER_TYPE);
		            	}
                	}		
                }
            }
            break;
        case MRS.MODE_CAMERA:
            {	
            	// Camera setting; every outcome in this case ends in MODE_UPDATE_UI, which sends
            	// what=4 and then continues to radio data or Ymodem.
            	ErrCode[ErrIndex] = mmTrans.Camera(MRS.getCamera());
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Set Camera Success");
                	
                	if(!MRS.getReSendCamera()) { // Don't notify when the camera setting is re-sent
                		Message msg = mmHandler.obtainMessage(7);
		                mmHandler.sendMessage(msg);
                	}
	                
                	resetError();
                	
                	// MODE_UPDATE_UI does not exchange data with the device; it only notifies the
                	// Handler and picks the following mode.
                	MRS.setMode(MRS.MODE_UPDATE_UI);
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Set Camera");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_UPDATE_UI);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Set Camera Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_UPDATE_UI);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_UPDATE_UI);
		            	}
                	}	
                }
            }
            break;
        case MRS.MODE_GIMBAL:
            {
            	// Gimbal setting; on success sends what=7 unless a settings file is being sent,
            	// and every ending of this case except a retry resumes radio polling.
            	ErrCode[ErrIndex] = mmTrans.Gimbal(MRS.getGimbal());
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Set Gimbal Success");
                	
                	if(!MRS.getFileFlag()) { // When file send mode don't send message
	                	Message msg = mmHandler.obtainMessage(7);
	    			    mmHandler.sendMessage(msg);
                	}
                	
                	resetError();
	                	
                	MRS.setMode(MRS.MODE_RADIO_DATA);
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Set Gimbal");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_RADIO_DATA);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Set Gimbal Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_GIMBAL);
		            	}
                	}	
                }
            }
            break;
        case MRS.MODE_POWER_OFF:
	        {	
	        	// Power-off command; takes no argument from MRS, and every ending except a retry
	        	// resumes radio polling.
	        	ErrCode[ErrIndex] = mmTrans.Power();
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Set Power Off Success");
                	
                	if(!MRS.getFileFlag()) { // When file send mode don't send message
                		Message msg = mmHandler.obtainMessage(7);
		                mmHandler.sendMessage(msg);
                	}
	                
                	resetError();
                	
                	MRS.setMode(MRS.MODE_RADIO_DATA);
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Set Power Off");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_RADIO_DATA);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Set Power Off Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_POWER_OFF);
		            	}
                	}	
                }
        	}
            break;
        case MRS.MODE_SET_LED:
	        {	
	        	// LED colour setting: success goes through MODE_UPDATE_UI, while both failure
	        	// endings go straight back to radio polling.
	        	ErrCode[ErrIndex] = mmTrans.SetLED(MRS.getLEDcolor());
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Set Led Color Success");
                	
                	if(!MRS.getFileFlag()) { // When file send mode don't send message
                		Message msg = mmHandler.obtainMessage(7);
	    			    mmHandler.sendMessage(msg);
                	}
                	
	                resetError();
	                
	                MRS.setMode(MRS.MODE_UPDATE_UI);
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Set Led Color");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_RADIO_DATA);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Set Led Color Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_SET_LED);
		            	}
                	}	
                }
        	}
            break;
        case MRS.MODE_PIDPARAMETER:
	        {	
	        	// Writes the PID parameter value for the current command number. Command 119 is
	        	// treated as the last of a group: only it sends what=7 and resumes polling with
	        	// command 202.
	        	ErrCode[ErrIndex] = mmTrans.PIDParameter(MRS.getCommand(), MRS.getPIDParameter());
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Manual RollRate Success");
                	
                	if(MRS.getCommand() == 119 && !MRS.getFileFlag()){ // When file send mode don't send message
                		Message msg = mmHandler.obtainMessage(7);
	    			    mmHandler.sendMessage(msg);
                	}
	                
	                resetError();
	                
	                // For any command other than 119 the task parks in MODE_WAIT, so the next
	                // parameter write starts only when other code sets this mode again with the
	                // next command.
	                if(MRS.getCommand() == 119) {
	                	MRS.setStopRadioFlag(false);
	                	MRS.setCommand(202);
	                	MRS.setMode(MRS.MODE_RADIO_DATA);
                	} else {
                		MRS.setMode(MRS.MODE_WAIT);
                	}

                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Manual RollRate");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_RADIO_DATA);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Manual RollRate Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_PIDPARAMETER);
		            	}
                	}	
                }
        	}
            break;
        case MRS.MODE_WAIT:
        	// MODE_WAIT exchanges nothing with the device; each tick only checks the connection
        	// flag, and a false value turns into MODE_STOP so the following tick closes the
        	// socket.
        	if(MRS.getDeviceConnectFlag() == false)
        		MRS.setMode(MRS.MODE_STOP);
        	break;
        case MRS.MODE_STOP:
        	// Runs the overridden cancel() below, which closes the socket, sends what=5 and stops
        	// further ticks of this task.
        	cancel();
        	break;
        case MRS.MODE_ANGLE_LIMIT:
        	{
        		// Angle limit setting; success sends no Handler message and parks in MODE_WAIT,
        		// while both failure endings send what=-6 and resume polling.
        		ErrCode[ErrIndex] = mmTrans.AngleLimit(MRS.getAnglePara());
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Set Angle Limit Success");
                	
	                resetError();
	                MRS.setMode(MRS.MODE_WAIT);
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Set Angle Limit");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_RADIO_DATA);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Set Angle Limit Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_ANGLE_LIMIT);
		            	}
                	}	
                }
        	}
            break;
        case MRS.MODE_BROADCAST_CALIBRATION:
        	{
        		// Loops on itself after every success, sending what=6 each time, so broadcast
        		// calibration reads continue until a failure returns the task to radio polling or
        		// other code changes the mode.
        		ErrCode[ErrIndex] = mmTrans.BroadCastCalibration();
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "BroadCast Calibration Success");
                	
                	Message msg = mmHandler.obtainMessage(6);
	                mmHandler.sendMessage(msg);
	                
	                resetError();
	                MRS.setMode(MRS.MODE_BROADCAST_CALIBRATION);
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong BroadCast Calibration");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_RADIO_DATA);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "BroadCast Calibration Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_BROADCAST_CALIBRATION);
		            	}
                	}
                }
        	}
        	break;
        case MRS.MODE_VOLTAGE:
	        {
	        	// Voltage command; takes no argument, notifies with what=7 outside file send mode,
	        	// and every ending except a retry resumes radio polling.
	        	ErrCode[ErrIndex] = mmTrans.Voltage();
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Set Voltage Success");

                	if(!MRS.getFileFlag()) { // When file send mode don't send message
                		Message msg = mmHandler.obtainMessage(7);
		                mmHandler.sendMessage(msg);
                	}
	                
                	resetError();
                	
                	MRS.setMode(MRS.MODE_RADIO_DATA);
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Set Voltage");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_RADIO_DATA);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Set Voltage Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_VOLTAGE);
		            	}
                	}	
                }
	        }
	        break;
        case MRS.MODE_TRANSITTER_REVERSE:
            {	
            	// Transmitter reverse setting with the value from MRS; same endings as the voltage
            	// command.
            	ErrCode[ErrIndex] = mmTrans.TranReverser(MRS.getTransmitterReverse());
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Transmitter Reverse Set Success");
                	
                	if(!MRS.getFileFlag()) { // When file send mode don't send message
                		Message msg = mmHandler.obtainMessage(7);
		                mmHandler.sendMessage(msg);
                	}
	                
                	resetError();
                	
                	MRS.setMode(MRS.MODE_RADIO_DATA);
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Transmitter Reverse Set");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_RADIO_DATA);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Transmitter Reverse Set Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_TRANSITTER_REVERSE);
		            	}
                	}	
                }
            }
            break;
        case MRS.MODE_OSD:
            {	
            	// OSD setting; sends what=7 on success even in file send mode, and its success
            	// path is the only place in this class that clears the file flag.
            	ErrCode[ErrIndex] = mmTrans.SetOSD(MRS.getOSD());
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Set OSD Success");
                	
                	Message msg = mmHandler.obtainMessage(7);
	                mmHandler.sendMessage(msg);
	                
	                resetError();
	                MRS.setFileFlag(false); // End file send mode
	                MRS.setMode(MRS.MODE_RADIO_DATA);
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Set OSD");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_RADIO_DATA);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Set OSD Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_OSD);
		            	}
                	}	
                }
            }
            break;
        case MRS.MODE_SPEKTRUM:
            {	
            	// Spektrum setting; success and DATA_ERR_FAIL go through MODE_UPDATE_UI, but
            	// exhausting the retries goes straight to radio polling.
            	ErrCode[ErrIndex] = mmTrans.Spektrum(MRS.getSpektrum());
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Spektrum Binding Set Success");
                	
                	Message msg = mmHandler.obtainMessage(7);
	                mmHandler.sendMessage(msg);
	                
	                resetError();
	                MRS.setMode(MRS.MODE_UPDATE_UI);
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Spektrum Binding Set");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_UPDATE_UI);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Spektrum Binding Set Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_SPEKTRUM);
		            	}
                	}	
                }
            }
            break;
        case MRS.MODE_GYROSCOPE:
            {	
            	// Gyroscope setting; every ending except a retry goes through MODE_UPDATE_UI.
            	ErrCode[ErrIndex] = mmTrans.Gyroscope(MRS.getGyroscope());
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Gyroscope Calibration Set Success");
                	Message msg = mmHandler.obtainMessage(7);
	                mmHandler.sendMessage(msg);
	                
	                resetError();
	                MRS.setMode(MRS.MODE_UPDATE_UI);
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Gyroscope Calibration Set");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_UPDATE_UI);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Gyroscope Calibration Set Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_UPDATE_UI);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_GYROSCOPE);
		            	}
                	}	
                }
            }
            break;
        case MRS.MODE_ACCELEROMETER:
            {	
            	// Accelerometer setting; sends what=7 on success regardless of the file flag, and
            	// every ending except a retry resumes radio polling.
            	ErrCode[ErrIndex] = mmTrans.Accelerometer(MRS.getAccelerometer());
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Accelerometer trimming Set Success");
                	
                	Message msg = mmHandler.obtainMessage(7);
	                mmHandler.sendMessage(msg);

					resetError();

					MRS.setMode(MRS.MODE_RADIO_DATA);

                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Accelerometer trimming Set");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_RADIO_DATA);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Accelerometer trimming Set Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_ACCELEROMETER);
		            	}
                	}	
                }
            }
			break;
        case MRS.MODE_CHANGE_BT_NAME:
	        {
	        	// Bluetooth name change; success moves to MODE_STOP, so the next tick closes the
	        	// socket after the name has been sent.
	        	ErrCode[ErrIndex] = mmTrans.ChangeBT(MRS.getBTName());
	        	if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Change Bluetooth Name Success");
                	
                	Message msg = mmHandler.obtainMessage(7);
	                mmHandler.sendMessage(msg);
	                
	                resetError();
	                MRS.setMode(MRS.MODE_STOP);
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Change Bluetooth Name");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_RADIO_DATA);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Change Bluetooth Name Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_CHANGE_BT_NAME);
		            	}
                	}	
                }
	        }
	        break;
        case MRS.MODE_BBCALL:
	        {
	        	// BBCall setting with the value from MRS; what=7 on success, what=-6 on either
	        	// failure ending, radio polling afterwards in every case except a retry.
	        	ErrCode[ErrIndex] = mmTrans.BBCall(MRS.getBBCall());
	        	if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Set BBCall Success");
                	
                	Message msg = mmHandler.obtainMessage(7);
	                mmHandler.sendMessage(msg);
	                
	                resetError();
	                MRS.setMode(MRS.MODE_RADIO_DATA);
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Set BBCall");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_RADIO_DATA);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Set BBCall Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_BBCALL);
		            	}
                	}	
                }
	        }
	        break;
        case MRS.MODE_UPDATE_UI:
	        {
	        	// Sends what=4 and then blocks the timer thread for 300 ms before choosing the
	        	// next mode.
	        	Message msg = mmHandler.obtainMessage(4);
	            mmHandler.sendMessage(msg);
	            
	            try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	            
	            // The Ymodem flag, set after three failed version queries, routes the task back to
	            // MODE_YMODEM; it is not cleared here, so it keeps doing so on each later pass
	            // through this mode.
	            if(MRS.getYmodemFlag()) {
	            	MRS.setMode(MRS.MODE_YMODEM);
	            } else {
	            	MRS.setMode(MRS.MODE_RADIO_DATA);
	            }
	        }
	        break;
        case MRS.MODE_SETBBCALL:
	        {
	        	// Lost-BBCall setting; same endings as MODE_BBCALL.
	        	ErrCode[ErrIndex] = mmTrans.SetBBCall(MRS.getLostBBCall());
	        	if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Set setBBCall Success");
                	
                	Message msg = mmHandler.obtainMessage(7);
	                mmHandler.sendMessage(msg);
	                
	                resetError();
	                MRS.setMode(MRS.MODE_RADIO_DATA);
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Set setBBCall");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_RADIO_DATA);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Set setBBCall Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_SETBBCALL);
		            	}
                	}	
                }
	        }
	        break;
        case MRS.MODE_BBCALLUART:
	        {
	        	// Sends raw BBCall data; notifications are tied to the broadcast flag, so a plain
	        	// send is silent on success and on DATA_ERR_FAIL.
	        	ErrCode[ErrIndex] = mmTrans.BBCallUart(MRS.getBBCall_Data());
	        	if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Set BBCallUart Success");

	                resetError();
	                
	                // For a broadcast send the flag is cleared, the timer thread sleeps 200 ms,
	                // and the mode is switched to polling before what=7 is sent, so the Handler
	                // sees the new mode if it reads MRS.
	                if(MRS.getBBCallBroadcast()) {
	                	MRS.setBBCallBroadcast(false);
	                	
	                	try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	                	
	                	MRS.setMode(MRS.MODE_RADIO_DATA);
	                	
	                	Message msg = mmHandler.obtainMessage(7);
		                mmHandler.sendMessage(msg);
	                } else {
	                	MRS.setMode(MRS.MODE_RADIO_DATA);
	                }
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Set setBBCall");
                		
                		// Only a broadcast send reports a DATA_ERR_FAIL with what=-6, and clears
                		// the flag; giving up after three other errors sends what=-6 without
                		// checking or clearing the flag.
                		if(MRS.getBBCallBroadcast()) {
                			MRS.setBBCallBroadcast(false);
                			Message msg = mmHandler.obtainMessage(-6);
				            mmHandler.sendMessage(msg);
                		}
                		
                		resetError();
                		MRS.setMode(MRS.MODE_RADIO_DATA);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Set BBCallUart Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");

		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_BBCALLUART);
		            	}
                	}	
                }
	        }
	        break;
        case MRS.MODE_BBCALLBROADCAST:
	        {
	        	// Reads BBCall data once; success sends what=6 and every ending except a retry
	        	// parks the task in MODE_WAIT rather than resuming polling.
	        	ErrCode[ErrIndex] = mmTrans.ReadBBCall();
	        	if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "BroadCast BBCall Success");
                	
                	Message msg = mmHandler.obtainMessage(6);
	                mmHandler.sendMessage(msg);
	                
	                resetError();
	                MRS.setMode(MRS.MODE_WAIT);
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong BBCall Calibration");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_WAIT);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "BroadCast BBCall Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_WAIT);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_BBCALLBROADCAST);
		            	}
                	}
                }
	        }
        	break;
        case MRS.MODE_SETESC:
        	{
        		// ESC setting with the value from MRS; what=7 on success outside file send mode,
        		// what=-6 on failure, radio polling afterwards.
        		ErrCode[ErrIndex] = mmTrans.SetESC(MRS.getEsc());
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Set ESC Success");
                	
                	if(!MRS.getFileFlag()) { // When file send mode don't send message
                		Message msg = mmHandler.obtainMessage(7);
		                mmHandler.sendMessage(msg);
                	}
	                
	                resetError();
	                MRS.setMode(MRS.MODE_RADIO_DATA);
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Set ESC");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_RADIO_DATA);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Set ESC Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_SETESC);
		            	}
                	}
                }
        	}
        	break;
        case MRS.MODE_BLH_CALIBRATION:
            {	
            	// BLH calibration command; takes no argument and every ending except a retry goes
            	// through MODE_UPDATE_UI.
            	ErrCode[ErrIndex] = mmTrans.BLHCalibration();
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Set BLH Calibration Success");

                	if(!MRS.getFileFlag()) { // When file send mode don't send message
                		Message msg = mmHandler.obtainMessage(7);
		                mmHandler.sendMessage(msg);
                	}
	                
                	resetError();
                	
                	MRS.setMode(MRS.MODE_UPDATE_UI);
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Set BLH Calibration");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_UPDATE_UI);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Set BLH Calibration Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_UPDATE_UI);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_BLH_CALIBRATION);
		            	}
                	}	
                }
            }
            break;
        case MRS.MODE_YMODEM:
        	{
        		// Ymodem receive step; on success it normally stays in this mode so the exchange
        		// repeats every tick, and failures of either kind fall back to radio polling
        		// without a Handler message.
        		ErrCode[ErrIndex] = mmTrans.Ymodem();
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Get Ymodem Success");
                	
                	// what=4 is sent only while the start-Ymodem flag is set; this case never
                	// clears that flag.
                	if(MRS.getStartYmodemFlag()) {
	                	Message msg = mmHandler.obtainMessage(4);
	                    mmHandler.sendMessage(msg);
                	}
                	
	                resetError();
	                
	                // The one-shot stop-radio flag is checked first and also ends the Ymodem loop,
	                // parking the task in MODE_WAIT.
	                if(MRS.getStopRadioFlag()) {
	                	MRS.setStopRadioFlag(false);
	                	MRS.setMode(MRS.MODE_WAIT);
	                } else {
	                	
		                // The CA flag hands over to the firmware step: it is cleared, the main
		                // version is set to 1, and MODE_FIRMWARE runs next, which falls back to
		                // MODE_YMODEM when it fails.
		                if(MRS.getYmodemCAFlag()) {
		                	MRS.setYmodemCAFlag(false);
		                	MRS.setMainVersion(1);
		                	MRS.setMode(MRS.MODE_FIRMWARE);
		                } else {
		                	MRS.setMode(MRS.MODE_YMODEM);
		                }
	                }
                	
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Get Ymodem");
                		resetError();
                		MRS.setMode(MRS.MODE_RADIO_DATA);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Get Ymodem Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		resetError();
	                		MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_YMODEM);
		            	}
                	}	
                }
        	}
            break;
        case MRS.MODE_WRITE_YMODEM:
            {	
            	// Writes a Ymodem data block; every ending except a retry returns to MODE_YMODEM,
            	// so a failed write only logs and the receive loop carries on.
            	ErrCode[ErrIndex] = mmTrans.WriteYmodem(MRS.getYmodem_Data());
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Write Ymodem Success");

	                resetError();
	                MRS.setMode(MRS.MODE_YMODEM);

                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Write Ymodem");
                		
                		resetError();
                		MRS.setMode(MRS.MODE_YMODEM);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Write Ymodem Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		resetError();
		            		MRS.setMode(MRS.MODE_YMODEM);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_WRITE_YMODEM);
		            	}
                	}	
                }
            }
			break;
        case MRS.MODE_TEST:
        	{
        		// Sends test data from MRS; success and DATA_ERR_FAIL go through MODE_UPDATE_UI,
        		// while exhausting the retries resumes radio polling directly.
        		ErrCode[ErrIndex] = mmTrans.Test(MRS.getSend_Data());
                if(ErrCode[ErrIndex] == Transmission.DATA_SUCCESS) {
                	if(D) Log.d(TAG, "Test Success");
                	
                	Message msg = mmHandler.obtainMessage(7);
	                mmHandler.sendMessage(msg);
	                
	                resetError();
	                MRS.setMode(MRS.MODE_UPDATE_UI);
                } else {
                	if (ErrCode[ErrIndex] == Transmission.DATA_ERR_FAIL) {
                		if(D) Log.d(TAG, "Wrong Test");
                		
                		Message msg = mmHandler.obtainMessage(-6);
			            mmHandler.sendMessage(msg);
			            
                		resetError();
                		MRS.setMode(MRS.MODE_UPDATE_UI);
                	} else {
		            	if(ErrIndex == ERROR_LIMIT) {
		            		Log.e(TAG, "Test Failed. Error Code: "+ErrCode[0]+" "+ErrCode[1]+" "+ErrCode[2]+" ");
		            		
		            		Message msg = mmHandler.obtainMessage(-6);
			                mmHandler.sendMessage(msg);
			                
		            		resetError();
		            		MRS.setMode(MRS.MODE_RADIO_DATA);
		            	} else {
		            		Log.e(TAG, "Try Again. Error:" + ErrCode[ErrIndex]);
		            		ErrIndex++;
		            		MRS.setMode(MRS.MODE_TEST);
		            	}
                	}	
                }
        	}
            break;
        // A mode not listed above does nothing, and the task keeps ticking until the mode changes.
        default:
        	break;
        }
    }
    
    /**
     * Tears down the connection as well as the timer task; it is reached from MODE_STOP and may
     * also be called from outside.
     */
    @Override
    public boolean cancel() {

        try {
            // Closing the socket is expected to make any pending Transmission read or write on its
            // streams fail; a close error is only logged and does not stop the rest of the
            // teardown.
            mmSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "close() of connect socket failed", e);
        }
        
        // what=5 is sent every time cancel() runs, even when the socket close failed.
        Message msg = mmHandler.obtainMessage(5);
	    mmHandler.sendMessage(msg);

        // TimerTask.cancel() stops future ticks and returns true only if it prevented one or more
        // scheduled executions.
        return super.cancel();
    }
    
    /**
     * Puts the shared retry state back to attempt 0 with all stored codes at 0; called on every
     * final outcome of a command so the next command starts with a fresh budget of ERROR_COUNT
     * attempts.
     */
    private void resetError() {
    	ErrIndex = 0;
    	Arrays.fill(ErrCode, 0);
    }
    
	/**
	 * Reports a lost link with what=-1 and parks in MODE_WAIT rather than stopping, so the socket
	 * stays open until MRS reports the device as disconnected and MODE_WAIT switches to MODE_STOP.
	 */
	private void connectionLost() {
        Message msg = mmHandler.obtainMessage(-1);
        mmHandler.sendMessage(msg);
        
        resetError();
        MRS.setMode(MRS.MODE_WAIT);
    }
}
