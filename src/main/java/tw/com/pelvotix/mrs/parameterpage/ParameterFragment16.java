/*
 * Lets the user pick a firmware file from a list fetched from a configurable server, downloads it
 * into memory and streams it to the connected device with YMODEM framing. A background thread
 * fills list from Update.txt for the spinner, the Download button's thread fills FileData, and the
 * flash button builds the header block and puts MRS into firmware mode. After that, each
 * MRS.BROADCAST_MESSAGE_UPDATE_UI broadcast reads the reply flags that MRS exposes and calls
 * Ymodem to build and queue the next frame. ResponseC, count and blockNumber carry the transfer's
 * progress between broadcasts. Every write follows the same order: store the frame with
 * MRS.setYmodem_Data, ask the radio to stop, wait for MODE_WAIT, then set a write mode.
 */
package tw.com.pelvotix.mrs.parameterpage;

import android.app.DialogFragment;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import tw.com.pelvotix.mrs.MRS;
import tw.com.pelvotix.mrs.R;
import tw.com.pelvotix.mrs.struct.CRC16;
import tw.com.pelvotix.mrs.ui.WarningDialog;

/**
 * State lives in plain fields that the UI thread, the two receivers and two worker threads all
 * read and write, and all device I/O goes through static MRS flags and modes.
 */
public class ParameterFragment16 extends Fragment {

    // Debugging
    private static final String TAG = "MRSParameterFragment16";
    private static final boolean D = true;

    /**
     * Spinner dialog shown while the firmware file downloads; it is dismissed by the download
     * thread on success, by downloadFailed on error, or by broadcastReceiver.
     */
    private ProgressDialog progressDialog;
    private ProgressBar progressbar;
    private TextView response;
    /**
     * The whole firmware image, held in memory and filled by the Download thread; Ymodem reads it
     * from offset count, and its length is the file size written into the header block.
     */
    byte[] FileData;
    FileInputStream fin = null;
    /**
     * Transfer stage as the reply handler sees it: 0 waits for the device's first 'C', 1 covers
     * the header and data blocks being acknowledged, and 2 follows EOT; Ymodem(67) at stage 2
     * sends the closing header and wraps back to 0, and the CA flag also resets it to 0.
     */
    int ResponseC=0;
    /**
     * YMODEM sequence number of the next data block. It starts at 1 because block 0 carries the
     * file name, it is sent together with its complement, it wraps modulo 256 as a byte, and it
     * returns to 1 at EOT.
     */
    byte blockNumber = 1;
    /**
     * Offset in FileData of the next byte to frame; each data block advances it by the bytes it
     * copies, so it also drives the percentage shown. It is reset to 0 when EOT is built.
     */
    int count = 0;
    int sendCount; //系統選擇更新的軔體 總共要送幾包
    Button BtnUpdate,download;
    /**
     * The last frame built; the NAK path logs this array once, and case 24 queues it again.
     */
    byte[] cdata;
    private Spinner spinner;
    long downloadId;
    /**
     * File names shown in the spinner, one per line of Update.txt, or the single entry "Null"
     * without a network; the selected entry is both the download path and the name in the header
     * block.
     */
    String[] list;
    /**
     * Created on the first Download click; onStop registers broadcastReceiver only when this is
     * non-null.
     */
    IntentFilter intentFilter;

    /**
     * Limits the NAK byte dump to the first NAK.
     */
    boolean DebugFlag=false;
    /**
     * Set when flashing starts; until then UPDATE_UI broadcasts only refresh the spinner.
     */
    boolean StartFlag = false;
    /**
     * Set once EOT is built, so the bar stays at 99 instead of showing the percentage from the
     * reset count.
     */
    boolean EndFlag =false;
    /**
     * Cleared once the success dialog is shown, which also stops all further reply handling in
     * this fragment instance.
     */
    boolean SuccessDialogFlag =true;
    /**
     * Fragment-level flag, separate from MRS.getUpdateUIFlag: it is set whenever list is replaced,
     * so the next UPDATE_UI broadcast rebuilds the spinner adapter once.
     */
    boolean UpdateUIFlag=true;
    /**
     * True once FileData holds a complete download; the flash button will not start without it,
     * and a finished transfer clears it, so a new download is then needed.
     */
    boolean DownloadFlog=false;
    /**
     * Spinner position that indexes list for both downloading and flashing; it stays 0 until the
     * user picks an entry.
     */
    private int selectedIndex;
    /**
     * Greys out Download. The list thread hands it to the UI thread, where download is set.
     */
    private final Runnable disableDownload = new Runnable() {
        public void run() {
            download.setEnabled(false);
            download.setAlpha(0.3f);
        }
    };
    /**
     * Takes the progress dialog down and says the download failed. The download thread hands it to
     * the UI thread.
     */
    private final Runnable downloadFailed = new Runnable() {
        public void run() {
            progressDialog.dismiss();
            DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), getString(R.string.ppf16_download_fail), getString(R.string.temp_warning_ok), null,
                    null, null);
            df.show(getActivity().getFragmentManager(), "Warning_Dialog");
        }
    };
    /**
     * Shows the download success dialog when the download with the matching id completes.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only a completion whose id equals downloadId dismisses the dialog and re-enables
            // both buttons; any other id is ignored.
            long finishedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (finishedId == downloadId) {
                progressDialog.dismiss();
                BtnUpdate.setEnabled(true);
                BtnUpdate.setAlpha(1.0f);

                download.setEnabled(true);
                download.setAlpha(1.0f);

                DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), getString(R.string.ppf16_download_success), getString(R.string.temp_warning_ok), null,
                        null, null);
                df.show(getActivity().getFragmentManager(), "Warning_Dialog");
            }
        }
    };

    /**
     * Create a Broadcast object
     */
    private BroadcastReceiver mBroadcast = new BroadcastReceiver() {

        public void onReceive(Context mContext, Intent mIntent) {
            // Each device reply arrives as one of these broadcasts, and the reply flags in MRS are
            // consumed here one at a time.
            if (MRS.BROADCAST_MESSAGE_UPDATE_UI.equals(mIntent.getAction())) {
                // 該層掛上頁面的UpdateUI
                if (UpdateUIFlag) {
                    UpdateUIFlag=false;
                    ArrayAdapter<String> adp = new ArrayAdapter<String>(getActivity(), R.layout.spinner_style_type1, list);
                    spinner.setAdapter(adp);
                }
                // Clearing the MRS flag before acting means each reply is handled by one broadcast
                // only.
                if (MRS.getUpdateUIFlag() == true) {
                    MRS.setUpdateUIFlag(false);
                    if (StartFlag && SuccessDialogFlag) {
                        // END is set by Ymodem(67) after the closing header is queued, so the next
                        // reply ends the session: the success dialog, cleared MRS transfer flags,
                        // and a fresh download required.
                        if (MRS.getYmodemENDFlag()) {
                            if (SuccessDialogFlag) {
                                SuccessDialogFlag = false;
                                DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), getString(R.string.success), getString(R.string.temp_warning_ok), null, null,
                                        null);
                                df.show(getActivity().getFragmentManager(), "Warning_Dialog");
                            }
                            MRS.setYmodemENDFlag(false);
                            MRS.setYmodemFlag(false);
                            DownloadFlog=false;
                        } else {

                            // Branch order matters: a 'C' (67) at stage 0 starts the header, an
                            // ACK (6) at stage 1 sends the next data block, a 'C' at stage 2 with
                            // EOT cleared sends the closing header, any other ACK sends the next
                            // frame, CA only resets the stage, and a NAK (21) resends.
                            if (MRS.getYmodemCFlag() && ResponseC == 0) {
                                MRS.setYmodemCFlag(false);
                                Ymodem(67);
                            } else if (MRS.getYmodemAckFlag() && ResponseC == 1) {
                                MRS.setYmodemAckFlag(false);
                                Ymodem(06);
                            } else if (MRS.getYmodemCFlag() && ResponseC == 2 && !MRS.getYmodemEOTFlag()) {
                                MRS.setYmodemCFlag(false);
                                Ymodem(67);
                            } else if (MRS.getYmodemAckFlag()) {
                                MRS.setYmodemAckFlag(false);
                                Ymodem(06);
                            } else if (MRS.getYmodemCAFlag()) {
                                // Only the stage is reset here; no frame is sent and the CA flag
                                // is left unchanged.
                                ResponseC = 0;
                            } else if (MRS.getYmodemNakFlag()) {
                                MRS.setYmodemNakFlag(false);
                                Ymodem(21);
                            }

                            // Integer percentage of bytes framed so far; for example, count 2048
                            // of a 10000-byte file gives 204800 / 10000 = 20.
                            int percent = (count * 100 / FileData.length);
                            // After EOT, count is back at 0, so the bar is left at the 99 that
                            // Ymodem set.
                            if (!EndFlag) {
                                progressbar.setProgress(percent);
                                response.setText(progressbar.getProgress() + "%");
                            }
                        }
                    }
                }
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "++ onCreate ++");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "++ onCreateView ++");
        View v = inflater.inflate(R.layout.parameter_fragment16, container, false);

        // Layout初始化
        response = (TextView) v.findViewById(R.id.ppf16_response_text);
        progressbar = (ProgressBar) v.findViewById(R.id.ppf16_progressbar);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.ppf16_downloading));
        spinner = (Spinner) v.findViewById(R.id.ppf16_spinner);
        // The listener only records the position; nothing is fetched until Download is pressed.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                selectedIndex = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Fetches the file list off the UI thread, then raises UpdateUIFlag and, when a device is
        // connected, puts MRS into MODE_UPDATE_UI once the radio has stopped.
        new Thread() {
            public void run() {
                // getActivity() is read from this worker thread, so the fragment must still be
                // attached when the thread runs.
                ConnectivityManager CM = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = CM.getActiveNetworkInfo();
                // A missing network and an unavailable network both end with the single "Null"
                // entry and a disabled Download button.
                if (info != null) {
                    if (info.isAvailable()) {
                        DefaultHttpClient client = new DefaultHttpClient();
                        HttpGet get = new HttpGet(server() + "Update.txt");
                        try {
                            HttpResponse resp = client.execute(get);
                            HttpEntity entity = resp.getEntity();
                            InputStream in = entity.getContent();
                            BufferedReader bf = new BufferedReader(new InputStreamReader(in));
                            String line = "";

                            StringBuilder sb = new StringBuilder();
                            int lineCount = 0;
                            // Fixed room for 100 lines; list is then trimmed to the number of
                            // lines actually read.
                            String[] lines = new String[100];

                            while ((line = bf.readLine()) != null) {
                                sb.append(line + "\n");
                                lines[lineCount] = line;
                                lineCount++;
                            }

                            list = new String[lineCount];
                            for (int j = 0; j < list.length; j++) {
                                list[j] = lines[j];
                            }
                            UpdateUIFlag=true;
                            if (MRS.getDeviceConnectFlag()) {
                                // Handshake used before every mode change: request a radio stop,
                                // poll every 100 ms until MRS reports MODE_WAIT or MRS.WAIT_LIMIT
                                // ms have passed, then set the new mode whichever way the loop
                                // ended.
                                MRS.setStopRadioFlag(true);
                                for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                                    MRS.setStopRadioFlag(true);
                                    if (MRS.getMode() != MRS.MODE_WAIT) {
                                        try {
                                            sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                MRS.setMode(MRS.MODE_UPDATE_UI);
                            }

                            in.close();
                        } catch (Exception e) {
                        }
                    } else {
                        list = new String[1];
                        list[0] = "Null";
                        UpdateUIFlag=true;
                        // The button may only be changed on the UI thread, hence the runnable.
                        getActivity().runOnUiThread(disableDownload);
                    }
                } else {
                    list = new String[1];
                    list[0] = "Null";
                    UpdateUIFlag=true;
                    getActivity().runOnUiThread(disableDownload);
                }
            };
        }.start();

        /**
         * 燒錄軔體Button
         */
        BtnUpdate = (Button) v.findViewById(R.id.ppf16_firmware);

        BtnUpdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Marks that a YMODEM session is requested; onStop clears it again.
                MRS.setStartYmodemFlag(true);
                // Keeps the screen on while flashing; this class never clears the flag.
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                if (DownloadFlog) {
                    // Builds YMODEM block 0: 0x01, block number 0 and its complement 0xff, then
                    // the file name, a NUL, the decimal file size and a NUL, with the rest of the
                    // 128-byte payload left at zero, then a two-byte CRC.
                    cdata = new byte[133];
                    cdata[0] = 0x01;
                    cdata[1] = 0x00;
                    cdata[2] = (byte) 0xff;

                    String FileName = list[selectedIndex];
                    // Each character is narrowed to one byte, so the name is expected to be ASCII,
                    // and the name plus the size must fit in the 128-byte payload.
                    for (int i = 0; i < FileName.length(); i++) {
                        int ascii = (int) FileName.charAt(i);
                        cdata[i + 3] = (byte) ascii;
                    }
                    cdata[FileName.length() + 3] = (byte) 0x00;

                    String FileSize = Integer.toString(FileData.length);

                    // Example: the name "fw.bin" fills bytes 3 to 8 and its NUL is byte 9; the
                    // size "2048" fills bytes 10 to 13 and its NUL is byte 14.
                    for (int i = FileName.length() + 4; i < FileSize.length() + FileName.length() + 4; i++) {
                        int ascii = (int) FileSize.charAt(i - (FileName.length() + 4));
                        cdata[i] = (byte) ascii;
                    }
                    cdata[FileName.length() + FileSize.length() + 4] = (byte) 0x00;
                    // 產生2byte 的Crc
                    byte[] fdata = new byte[128];
                    for (int i = 0; i < fdata.length; i++) {
                        fdata[i] = cdata[i + 3];
                    }

                    int crc16 = CRC16.getCRC1021(fdata, fdata.length);
                    String str = Integer.toHexString(crc16);
                    // Left-pads the hex string to four digits so it splits into a high and a low
                    // byte; for example, 0x3a becomes "003a", giving 0x00 then 0x3a.
                    while (str.length() < 4) {
                        str = "0" + str;
                    }
                    String CRCH = str.substring(0, 2);
                    String CRCL = str.substring(2, 4);

                    // High byte first, in the last two of the 133 bytes.
                    cdata[cdata.length - 2] = (byte) Integer.parseInt(CRCH, 16);
                    cdata[cdata.length - 1] = (byte) Integer.parseInt(CRCL, 16);

                    // The block is only queued here; Ymodem(67) writes it when the device's first
                    // 'C' arrives.
                    MRS.setYmodem_Data(cdata);
                    if (MRS.getDeviceConnectFlag()) {
                        response.setText(getResources().getString(R.string.ppf16_preparing));
                        // From here on, UPDATE_UI broadcasts drive the transfer.
                        StartFlag = true;
                        MRS.setMainVersion(0);
                        MRS.setStopRadioFlag(true);
                        // The same stop-and-wait handshake, run in the click handler, so the press
                        // can block for up to MRS.WAIT_LIMIT ms.
                        for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                            if (MRS.getMode() != MRS.MODE_WAIT) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // With no device connected nothing is written and StartFlag stays false.
                        MRS.setMode(MRS.MODE_FIRMWARE);
                    }


                } else {
                    // Without a completed download, a warning dialog is shown instead of flashing.
                    DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), getString(R.string.ppf16_download_message), getString(R.string.temp_warning_ok), null,
                            null, null);
                    df.show(getActivity().getFragmentManager(), "Warning_Dialog");
                }
            }
        });

        download = (Button) v.findViewById(R.id.ppf16_download);
        download.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Creating the filter here is what lets onStop register broadcastReceiver.
                intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                progressDialog.show();
                new Thread() {
                    public void run() {
                        // The name is read when the thread starts, so a later spinner change does
                        // not alter the file being downloaded.
                        String fileName = list[selectedIndex];
                        String urlPath = server();
                        urlPath += fileName;
                        DefaultHttpClient client = new DefaultHttpClient();
                        HttpGet get = new HttpGet(urlPath);

                        try {
                            HttpResponse resp = client.execute(get);
                            // Any status other than 200 is thrown into the catch and so takes the
                            // failure path.
                            if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                                throw new IOException(resp.getStatusLine().toString());
                            HttpEntity entity = resp.getEntity();
                            InputStream in = entity.getContent();
                            int read = 0;
                            ArrayList<Byte> array = new ArrayList<Byte>();

                            // Reads one byte at a time into boxed Bytes, because the size is not
                            // known in advance.
                            while (true) {
                                read = in.read();
                                if (read == -1) {
                                    break;
                                }

                                array.add((byte) read);

                            }

                            // 設定data的長度是arraylist大小
                            FileData = new byte[array.size()];
                            // 把arraylist中的資料放進data陣列
                            for (int i = 0; i < FileData.length; i++) {
                                FileData[i] = array.get(i);
                            }

                            // Ceiling of the length over 128; for example, 300 bytes is 2 full
                            // blocks plus 44 bytes, so 3.
                            int fullBlocks = FileData.length / 128;
                            int rest = FileData.length % 128;
                            if (rest > 0) {
                                sendCount = fullBlocks + 1;
                            } else {
                                sendCount = fullBlocks;
                            }

                            in.close();
                            // Waits one second before the dialog is dismissed.
                            sleep(1000);
                            progressDialog.dismiss();
                            DialogFragment df = WarningDialog.newInstance(getString(R.string.temp_warning_title_1), getString(R.string.ppf16_download_success), getString(R.string.temp_warning_ok),
                                    null, null, null);
                            df.show(getActivity().getFragmentManager(), "Warning_Dialog");
                            // Set only after FileData has been fully assigned and the success
                            // dialog shown.
                            DownloadFlog = true;
                        } catch (Exception e) {
                            if (isAdded()) // the pages may have closed during the download
                                getActivity().runOnUiThread(downloadFailed);
                        }
                    }
                }.start();
            }
        });
        return v;
    }

    /**
     * The firmware server's folder, a setting in the app's preferences; firmware.example's by default.
     */
    private String server() {
        // File names are appended directly to this value, so it has to end with a slash.
        return getActivity().getSharedPreferences("tw.com.pelvotix", Context.MODE_PRIVATE)
                .getString("firmware_server", "http://firmware.example/updateFirmware/");
    }

    public void onStart() {
        Log.d(TAG, "++ onStart ++");
        super.onStart();
        // 註冊廣播 UpdateUI
        getActivity().registerReceiver(mBroadcast, new IntentFilter(MRS.BROADCAST_MESSAGE_UPDATE_UI));
        /**
         * 上方清單
         */
        // 如果沒有連上線，要讓Spinner 的清單塞Null
        if (list == null) {
            // This also covers the case where the list thread has not finished, or failed before
            // it set list.
            list = new String[1];
            list[0] = "Null";
        }
        ArrayAdapter<String> adp = new ArrayAdapter<String>(getActivity(), R.layout.spinner_style_type1, list);
        spinner.setAdapter(adp);
    }

    public void onDestroy() {
        Log.d(TAG, "++ onDestroy ++");
        super.onDestroy();

    }

    public void onStop() {
        Log.d(TAG, "++ onStop ++");
        super.onStop();
        // 解構廣播 UpdateUI
        getActivity().unregisterReceiver(mBroadcast);
        // 註冊廣播 下載完成
        if (intentFilter != null)
            getActivity().registerReceiver(broadcastReceiver, intentFilter);
        // Stopping abandons a transfer in progress: the bar is reset and the MRS YMODEM flags are
        // cleared, but count, blockNumber and ResponseC keep their values.
        progressbar.setProgress(0);
        MRS.setYmodemFlag(false);

        try {
            if (fin != null)
                fin.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        MRS.setStartYmodemFlag(false);
    }

    /**
     * Builds and queues the frame for the reply given by state (6 ACK, 21 NAK, 24 resend, 67 'C'),
     * then runs the stop-and-wait handshake and sets MODE_WRITE_YMODEM; nothing happens without a
     * connected device.
     */
    private void Ymodem(int state) {
        byte[] ddata;

        switch (state) {
            case 06:
                if (MRS.getDeviceConnectFlag()) {

                    // Reports the number of the block about to be built, before it is incremented.
                    MRS.setResponse_ymodem(blockNumber);
                    // More than 128 bytes left gives a 1024-byte 0x02 block, 1 to 128 bytes left
                    // gives a 128-byte 0x01 block, and none left gives EOT. Example: a 1100-byte
                    // file sends 1024 bytes, then 76 data bytes plus 52 bytes of 0x1a, then EOT.
                    if (FileData.length - count > 128) {
                        cdata = new byte[1024 + 3 + 2];
                        ddata = new byte[1024];

                        // The CRC is taken from this padded copy before the copy loop below
                        // advances count.
                        for (int i = 0; i < ddata.length; i++) {
                            if (count + i < FileData.length)
                                ddata[i] = FileData[count + i];
                            else
                                ddata[i] = 0x1a;
                        }

                        // The CRC is padded to four hex digits, then split into the high and low
                        // bytes that end the frame.
                        int crc16 = CRC16.getCRC1021(ddata, ddata.length);
                        String str = Integer.toHexString(crc16);
                        if (str.length() == 3) {
                            str = "0" + str;
                        } else if (str.length() == 2) {
                            str = "00" + str;
                        } else if (str.length() == 1) {
                            str = "000" + str;
                        }
                        String CRCH = str.substring(0, 2);
                        String CRCL = str.substring(2, 4);
                        cdata[0] = (byte) 0x02;
                        cdata[1] = blockNumber;
                        // The complement of the block number; for example, 1 gives 0xfe.
                        cdata[2] = (byte) ~blockNumber;
                        blockNumber++;
                        // count implies datasize
                        for (int i = 0; i < 1024; i++) {
                            // Once the data runs out the block is padded with 0x1a, so count never
                            // passes FileData.length.
                            if (count == FileData.length) {
                                cdata[i + 3] = (byte) 0x1a;
                            } else {
                                cdata[i + 3] = FileData[count];
                                count++;
                            }
                        }

                        cdata[cdata.length - 2] = (byte) Integer.parseInt(CRCH, 16);
                        cdata[cdata.length - 1] = (byte) Integer.parseInt(CRCL, 16);
                    } else if (FileData.length - count <= 128 && FileData.length - count > 0) {

                        cdata = new byte[128 + 3 + 2];
                        ddata = new byte[128];
                        for (int i = 0; i < ddata.length; i++) {
                            if (count + i >= FileData.length) {
                                ddata[i] = 0x1a;
                            } else {
                                ddata[i] = FileData[count + i];
                            }
                        }

                        int crc16 = CRC16.getCRC1021(ddata, ddata.length);
                        String str = Integer.toHexString(crc16);
                        if (str.length() == 3) {
                            str = "0" + str;
                        } else if (str.length() == 2) {
                            str = "00" + str;
                        } else if (str.length() == 1) {
                            str = "000" + str;
                        }
                        String CRCH = str.substring(0, 2);
                        String CRCL = str.substring(2, 4);
                        cdata[0] = (byte) 0x01;
                        cdata[1] = blockNumber;
                        cdata[2] = (byte) ~blockNumber;
                        blockNumber++;

                        for (int i = 0; i < 128; i++) {
                            if (count >= FileData.length) {
                                cdata[i + 3] = (byte) 0x1a;
                            } else {
                                cdata[i + 3] = FileData[count];
                                count++;
                            }
                        }

                        cdata[cdata.length - 2] = (byte) Integer.parseInt(CRCH, 16);
                        cdata[cdata.length - 1] = (byte) Integer.parseInt(CRCL, 16);

                    } else if (FileData.length - count == 0) {
                        // count is reset here for the next session, which is why EndFlag freezes
                        // the bar at 99.
                        progressbar.setProgress(99);
                        count = 0;
                        blockNumber = 1;
                        // Moves the stage from 1 to 2, so the device's next 'C' leads to the
                        // closing header.
                        ResponseC++;
                        cdata = new byte[1];
                        cdata[0] = (byte) 0x04;
                        Log.i("s2", "EOT");
                        EndFlag = true;
                        // The reply handler takes the stage-2 'C' branch only once MRS has cleared
                        // this flag.
                        MRS.setYmodemEOTFlag(true);
                    }
                    // In every branch the frame is handed to MRS before the mode change that
                    // writes it.
                    MRS.setYmodem_Data(cdata);
                    MRS.setStopRadioFlag(true);
                    for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                        if (MRS.getMode() != MRS.MODE_WAIT) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    MRS.setMode(MRS.MODE_WRITE_YMODEM);
                }

                break;
            case 21: // NACK
                if (MRS.getDeviceConnectFlag()) {
                    // Nothing new is queued, so the frame MRS already holds is written again; the
                    // first NAK also dumps cdata to the log.
                    if (!DebugFlag) {
                        DebugFlag = true;
                        for (int i = 0; i < cdata.length; i++) {
                            Log.i("s1", i + " : " + cdata[i]);
                        }
                    }
                    MRS.setStopRadioFlag(true);
                    for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                        if (MRS.getMode() != MRS.MODE_WAIT) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    MRS.setMode(MRS.MODE_WRITE_YMODEM);
                }
                break;
            case 24:
                if (MRS.getDeviceConnectFlag()) {
                    // Queues cdata again and writes it without building a new frame.
                    MRS.setYmodem_Data(cdata);
                    MRS.setStopRadioFlag(true);
                    for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                        if (MRS.getMode() != MRS.MODE_WAIT) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    MRS.setMode(MRS.MODE_WRITE_YMODEM);
                }
                break;
            case 67:

                if (MRS.getDeviceConnectFlag()) {
                    // Stage 0 answers the first 'C' by writing the header block queued by the
                    // flash button.
                    if (ResponseC == 0) {
                        ResponseC++;
                        // Reports block 0, matching the header being written.
                        MRS.setResponse_ymodem((byte) 0);
                        MRS.setStopRadioFlag(true);
                        for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                            if (MRS.getMode() != MRS.MODE_WAIT) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        MRS.setMode(MRS.MODE_WRITE_YMODEM);
                    } else if (ResponseC == 1) {
                        ResponseC++;
                        Ymodem(06);
                    } else if (ResponseC == 2) {
                        // Stage 2 follows EOT: a block 0 with an all-zero payload tells the device
                        // that no more files follow.
                        ResponseC = 0;

                        cdata = new byte[133];
                        cdata[0] = 0x01;
                        cdata[1] = 0x00;
                        cdata[2] = (byte) 0xff;
                        // file name

                        for (int i = 0; i < 128; i++) {
                            cdata[i + 3] = 0x00;
                        }
                        // Crc
                        ddata = new byte[128];
                        for (int i = 0; i < ddata.length; i++) {
                            ddata[i] = cdata[i + 3];
                        }

                        int crc16 = CRC16.getCRC1021(ddata, ddata.length);
                        String str = Integer.toHexString(crc16);

                        if (str.length() < 2) {
                            str = "000" + str;
                        }

                        String CRCH = str.substring(0, 2);
                        String CRCL = str.substring(2, 4);

                        cdata[cdata.length - 2] = (byte) Integer.parseInt(CRCH, 16);
                        cdata[cdata.length - 1] = (byte) Integer.parseInt(CRCL, 16);

                        MRS.setYmodem_Data(cdata);
                        MRS.setStopRadioFlag(true);
                        for (int waited = 0; MRS.getMode() != MRS.MODE_WAIT && waited < MRS.WAIT_LIMIT; waited += 100) {
                            if (MRS.getMode() != MRS.MODE_WAIT) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        MRS.setMode(MRS.MODE_WRITE_YMODEM);
                        // Set after the mode change, so the next reply broadcast shows the success
                        // dialog and ends the session.
                        MRS.setYmodemENDFlag(true);
                        Log.i("s2", "End");

                    }

                }
                break;
        }

    }
}
