/*
 * Lets the user browse external storage and pick a .mrs file to load, or choose a folder for a new
 * file in write mode. newInstance stores the file type and mode in static fields. onCreate then
 * picks the title and sets the start folder to the MRS folder under storage. onCreateDialog builds
 * a list view, and refreshFileList fills it from the static path. Taps on folders or the parent
 * row change path and refill the same list, while a tap on a file hands it to
 * MainActivity.doFileTask and closes the dialog.
 */
package tw.com.pelvotix.mrs.filesystem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.pelvotix.mrs.MainActivity;
import tw.com.pelvotix.mrs.R;

/**
 * File picker shown as a dialog. All of its state but the list view is static, so every instance
 * shares one current path, one list and one mode.
 */
public class OpenFileDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "MRSOpenFileDialog";
    private static final boolean D = true;
    
    public static final int FILE_TYPE_GIMBAL = 0;
    
    /**
     * Storage root: the list gets no parent row when path equals it, and the parent row never
     * climbs above it.
     */
    public static final String sRoot = Environment.getExternalStorageDirectory().getPath();
    public static final String sParent = "..";
    public static final String sFolder = ".";
    public static final String sEmpty = "";
    
    /**
     * Set by newInstance and read in onCreate, onCreateDialog and the click handlers, so
     * newInstance must run before the fragment is created; it is compared with
     * FileManager.FILE_WRITE to choose save or load behaviour.
     */
    private static int mDoWork = 0;
    private static int mFileType = 0;
    
    /**
     * Maps a lowercase extension, "." for folders or ".." for the parent row to an icon resource
     * id; getImageId falls back to the "" key, then to 0.
     */
    private static Map<String, Integer> images = new HashMap<String, Integer>();
    private ListView listView = null;
    /**
     * Rows of the list view, each a map with keys name, path and img; refreshFileList clears and
     * refills this one shared list, and onItemClick indexes it by the tapped position.
     */
    private static List<Map<String, Object>> list = null;
    private static String path = sRoot;
    /**
     * Allowed extensions, each written as dot, extension, semicolon; null or empty lets every file
     * through.
     */
    private static String suffix = null;
    private static String title = null;
    
    /**
     * Mode and type go into static fields rather than fragment arguments, so the latest call
     * decides the behaviour of any dialog shown afterwards.
     */
    public static OpenFileDialog newInstance(int fileType, int dowork) {
        OpenFileDialog dialog = new OpenFileDialog();
        mDoWork = dowork;
        mFileType = fileType;
        
        return dialog;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        suffix = ".mrs;";
        
        if (mDoWork == FileManager.FILE_WRITE){
            title = getResources().getString(R.string.dialog_title_para_save);
        } else {
            title = getResources().getString(R.string.dialog_title_para_load);
        }
        
        String mrsDirPath = Environment.getExternalStorageDirectory().getPath()
                +"/MRS";

        File mrsDir = new File(mrsDirPath);

        // path is reset on each creation: the MRS folder when it exists or mkdir makes it,
        // otherwise the storage root.
        if (!mrsDir.exists()) {// 如果目錄不存在就建立資料夾
            // 建立資料夾
            if (mrsDir.mkdir())
                path = mrsDirPath;
            else
                path = sRoot;
        } else
        	path = mrsDirPath;

        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setOnItemClickListener(this);
        refreshFileList(listView);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
        builder.setTitle(title);
        builder.setView(listView);
        builder.setNegativeButton(getResources().getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        
        // Only write mode gets the positive button, and it passes the folder currently shown, not
        // a file name, to createFile.
        if (mDoWork == FileManager.FILE_WRITE){
            builder.setPositiveButton(getResources().getString(R.string.dialog_btn_new), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    ((MainActivity)getActivity()).createFile(path, mFileType, mDoWork);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
        String selectedPath = (String) list.get(position).get("path");
        String name = (String) list.get(position).get("name");
        
        // A file row is handed on and the dialog closes; a folder row becomes the new path; a row
        // that is neither any more only refreshes.
        if (!name.equals(sRoot) && !name.equals(sParent)) {
            File sel = new File(selectedPath);
            if (sel.isFile()) {
                ((MainActivity) getActivity()).doFileTask(selectedPath, name, mFileType, mDoWork);
                dismiss();
                return;
            }
            if (sel.isDirectory()) {
                path = selectedPath;
            }
        } else {
            // The parent row's path is the current folder, so its parent is one level up. Example:
            // from <root>/MRS/logs the parent <root>/MRS becomes path; from <root>/MRS the parent
            // equals the root, so path becomes sRoot.
            File sel = new File(selectedPath);
            String dir = sel.getParent();
            Log.d(TAG, "Select: " + dir);
            
            if(sel.getPath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getPath())){
                path = sRoot;
            } else {
                if(!dir.equalsIgnoreCase(Environment.getExternalStorageDirectory().getPath())){
                    path = dir;
                }else{
                    path = sRoot;
                }
            }
        }

        refreshFileList(listView);
    }

    /**
     * Text after the last dot, or "" when there is none: "a.b.MRS" gives "MRS", "README" gives "",
     * ".hidden" gives "hidden".
     */
    private String getSuffix(String filename) {
        int dotIndex = filename.lastIndexOf('.');
        if (dotIndex < 0) {
            return "";
        } else {
            return filename.substring(dotIndex + 1);
        }
    }

    private int getImageId(String extension) {
        if (images == null)
            return 0;
        if (images.containsKey(extension)) {
            return images.get(extension);
        } else if (images.containsKey(sEmpty)) {
            return images.get(sEmpty);
        } else {
            return 0;
        }
    }

    /**
     * Returns how many entries listFiles reported, filtered ones included, or -1 when the folder
     * can't be listed; then the list and adapter keep their old content and a toast is shown.
     */
    private int refreshFileList(ListView listView) {
        File[] files = null;

        try {
            files = new File(path).listFiles();
        } catch (Exception e) {/* ignore */
        }

        if (files != null) {
            if (list != null) {
                list.clear();
        	} else {
        		list = new ArrayList<Map<String, Object>>(files.length);
        	}

            List<Map<String, Object>> lfolders = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> lfiles = new ArrayList<Map<String, Object>>();

            for (File file : files) {
                // A folder is listed only when it can itself be listed.
                if (file.isDirectory() && file.listFiles() != null) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("name", file.getName());
                    map.put("path", file.getPath());
                    map.put("img", getImageId("."));
                    
                    lfolders.add(map);
                } else if (file.isFile()) {
                    String fsuffix = getSuffix(file.getName()).toLowerCase();

                    // Example: "Log.MRS" gives fsuffix "mrs", the probe ".mrs;" is found in suffix
                    // and the file is listed; "a.txt" probes ".txt;" and is skipped. A file with
                    // no extension is skipped unless the filter is null or empty.
                    if (suffix == null
                            || (suffix.length() == 0)
                            || ((fsuffix.length() > 0) && (suffix
                                    .indexOf("." + fsuffix + ";") >= 0))) {
                        
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("name", file.getName());
                        map.put("path", file.getPath());
                        map.put("img", getImageId(fsuffix));
                        
                        lfiles.add(map);
                    }
                }
            }

            // Below the storage root a ".." entry leads up a level. Folders come before files. Order
            // within each group follows listFiles, which guarantees no order.
            if (!path.equals(sRoot)) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("name", sParent);
                map.put("path", path);
                map.put("img", getImageId(sParent));
                list.add(map);
            }
            list.addAll(lfolders);
            list.addAll(lfiles);
            
            String[] from = new String[]{"img", "name"};

            // A new adapter wraps the shared list on every refresh, binding img to the row image
            // and name to the row text.
            SimpleAdapter adapter = new SimpleAdapter(this.getActivity(), list,
                    R.layout.filedialog_item    							      // -> 檔名的Layout文字對齊
                    , from, new int[] {  R.id.filedialog_item_image, R.id.filedialog_item_name });
           
            listView.setAdapter(adapter);
            return files.length;
        } else {
            Log.e(TAG, "Access File Error!");
            Toast.makeText(getActivity(), getResources().getString(R.string.dialog_toast_no_rights_access), Toast.LENGTH_SHORT).show();
            return -1;
        }
    }
}
