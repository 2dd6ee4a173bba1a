/*
 * Lists firmware files from an "otaupdate" folder in the app's external storage area, lets the
 * user pick one by tapping or delete one by long press, and starts an upgrade through the hosting
 * OTAToolsActivity. onAttach stores the context, the folder path and the activity. onCreateView
 * then builds the views, binds the list listeners, fills the list and registers a BLE listener.
 * onResume reloads the list only when the activity's fileSaved flag is set. selectedFilePath is
 * shared between the tap handler, the adapter's icon choice and the upgrade button, which checks
 * the connection, the selection, the ".ufw" suffix and that the file exists before acting.
 */
package com.jaltato.huodicar.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.OTAToolsActivity;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.utils.FileUtils;
import com.jaltato.huodicar.utils.ToastUtils;
import com.jaltato.huodicar.views.CustomDialog;

import java.io.File;
import java.util.ArrayList;

public class OTAUpdateFragment extends Fragment {
    private Context context;
    private OTAToolsActivity toolsActivity;
    private View rootView;
    private ListView fileListView;
    /**
     * Stays null until a row is tapped, and neither refreshing the list nor deleting a file resets
     * it.
     */
    private String selectedFilePath;
    private Button updateButton;
    private TextView deviceNameView;
    private FileAdapter fileAdapter = null;
    /**
     * Backing list for FileAdapter, so list positions index straight into it.
     */
    private ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
    /**
     * Ends with a slash because refreshFileList joins it to bare file names by string
     * concatenation.
     */
    private String otaDirPath;
    private PhoneApplication phoneApplication;
    /**
     * On every BLE state change while connected, it re-initialises the activity's upgrader and
     * turns OTA notifications on if they are off; the other callbacks do nothing.
     */
    private BleCTools.BleLissenner bleListener = new BleCTools.BleLissenner() {
        @Override
        public void onBleState(int i, int i1) {
            if(BleCTools.getInstance(phoneApplication).isConnected()){
                toolsActivity.initUpgrader();
            }
            if(!BleCTools.getInstance(context).isOtaNotify() && BleCTools.getInstance(phoneApplication).isConnected()){
                BleCTools.getInstance(context).enableOtaNotify(true);
            }
        }

        @Override
        public void onBleCommonMsg(int msgType) {

        }

        @Override
        public void onBleMsg(int i, String s) {

        }

        @Override
        public void getdate(byte[] bytes, int i) {

        }

        @Override
        public void onBleHealderMsg() {

        }
    };

    @SuppressLint("MissingPermission")
    private void refreshFileList() {
        if(BleCTools.getInstance(context).connectedDevice != null &&
                !TextUtils.isEmpty(BleCTools.getInstance(context).connectedDevice.getName())){
            deviceNameView.setText("当前设备: "+" "+BleCTools.getInstance(context).connectedDevice.getName());
        }else{
            deviceNameView.setText("当前设备: "+"未连接 ");
        }
        //清空标识
        toolsActivity.fileSaved = false;
        fileItems.clear();
        String[] fileList = FileUtils.listDirFiles(new File(otaDirPath));
        if (fileList != null) {
            // Walks the directory listing backwards, so a listing of [a, b, c] appears as c, b, a.
            for (int i = fileList.length - 1; i >= 0; i--) {
                File file = new File(otaDirPath + fileList[i]);
                FileItem fileItem = new FileItem(file.getName(), file.getAbsolutePath());
                fileItems.add(fileItem);
            }
        }
        toolsActivity.initUpgrader();
        if (fileAdapter != null) {
            fileAdapter.notifyDataSetChanged();
        }
    }

    private void bindListeners() {
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Redraws every row so that only the row whose path equals the new selection shows
                // the selected icon.
                selectedFilePath = fileItems.get(position).path;
                fileAdapter.notifyDataSetChanged();
            }
        });
        fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the position so that a confirmed delete removes the same row from
                // fileItems.
                showDeleteDialog(new File(fileItems.get(position).path), position);
                return false;
            }
        });
    }

    private void initViews() {
        fileListView = (ListView) rootView.findViewById(R.id.ota_update_file_list);
        updateButton = (Button) rootView.findViewById(R.id.up_date_btn);
        deviceNameView = (TextView) rootView.findViewById(R.id.current_device);
        // The adapter is kept across view recreations and reattached to the list each time.
        if (fileAdapter == null) {
            fileAdapter = new FileAdapter();
        }
        fileListView.setAdapter(fileAdapter);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!BleCTools.getInstance(context).isConnected()){
                    ToastUtils.Companion.showToast(context,"蓝牙未连接请先连接蓝牙",Gravity.CENTER);
                    return;
                }
                if (TextUtils.isEmpty(selectedFilePath)) {
                    ToastUtils.Companion.showToast(context,"请选择升级文件",Gravity.CENTER);
                    return;
                }
                // The suffix check is case-sensitive, so "x.UFW" is rejected.
                if (!TextUtils.isEmpty(selectedFilePath) && !selectedFilePath.endsWith(".ufw")) {
                    ToastUtils.Companion.showToast(context,"请选择正确的OTA升级文件",Gravity.CENTER);
                    return;
                }
                int workFlag = BleCTools.getInstance(phoneApplication).ignitionState;
                File file = new File(selectedFilePath);
                if (!file.exists()) {
                    ToastUtils.Companion.showToast(context, "当前文件不存在:" + selectedFilePath,Gravity.CENTER);
                    return;
                }

                // When OTA notifications are off, this press only requests enabling them and shows
                // an "initialising" toast, so the upgrade starts on a later press once they are
                // on.
                if(!BleCTools.getInstance(context).isOtaNotify()){
                    BleCTools.getInstance(context).enableOtaNotify(true);
                    ToastUtils.Companion.showToast(context, "初始化中...",Gravity.CENTER);
                }else{
                    toolsActivity.startUpgrade(file.getAbsolutePath());
                }
            }
        });
    }

    private CustomDialog deleteDialog = null;

    /**
     * The dialog is built once and reused, with its content text updated each time. The action
     * listener is replaced on every call, so confirm always acts on the file and position of the
     * latest long press.
     */
    private void showDeleteDialog(final File file, final int position) {
        if (deleteDialog == null) {
            deleteDialog = new CustomDialog(getActivity());
            deleteDialog.setDialogTitle("删除");
            deleteDialog.setContentText("是否删除：" + file.getName());
            deleteDialog.setConfirmText("确定");
            deleteDialog.setCancelText("取消");
        } else {
            deleteDialog.setContentText("是否删除：" + file.getName());
        }
        deleteDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {

            @Override
            public void onTextTitleClick() {

            }

            @Override
            public void onConfirmClick() {
                // The row is removed only if the file is actually deleted, and the stored position
                // assumes fileItems hasn't changed since the long press.
                if (file.exists() && file.delete()) {
                    fileItems.remove(position);
                    ToastUtils.Companion.showToast(context,"删除成功",Gravity.CENTER);
                    fileAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelClick() {

            }
        });
        // Any exception thrown while showing the dialog is caught and ignored, and an
        // already-visible dialog is not shown again.
        try {
            if (!deleteDialog.isShowing()) deleteDialog.show();
        } catch (Exception e) {

        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Takes the parent of the external cache directory, so a cache dir of "<appdir>/cache"
        // gives "<appdir>/otaupdate/".
        otaDirPath = context.getExternalCacheDir().getParent() + "/otaupdate/";
        // Both casts require the host activity to be an OTAToolsActivity whose application is a
        // PhoneApplication.
        phoneApplication = (PhoneApplication) getActivity().getApplication();
        toolsActivity = (OTAToolsActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so a recreated view reuses it, but the listeners are bound
        // again and the list is refreshed on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.ota_update_fragment, container, false);
        }
        initViews();
        bindListeners();
        refreshFileList();
        // Registered under the same tag that onDestroy uses to unregister it.
        BleCTools.getInstance(context).registerListener(bleListener, "OTAUpdateFragment");
        if(TextUtils.isEmpty(phoneApplication.session.bluetoothMac)){
            BleCTools.getInstance(phoneApplication).isConnected();
        }
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        BleCTools.getInstance(context).unregisterListener(bleListener, "OTAUpdateFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only after the activity has flagged a saved file, because refreshFileList clears
        // that flag.
        if (toolsActivity.fileSaved) {
            refreshFileList();
        }
    }

    /**
     * Reads fileItems and selectedFilePath directly from the fragment, so callers must call
     * notifyDataSetChanged after changing either.
     */
    class FileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return fileItems.size();
        }

        @Override
        public Object getItem(int position) {
            return fileItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = null;
            // Recycles row views: a new row is inflated and its child views are cached in a
            // ViewHolder stored as the tag, and reused rows read that tag back.
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.list_file_item, parent, false);
                holder = new ViewHolder();
                holder.fileNameView = (TextView) view.findViewById(R.id.file_name);
                holder.fileImageView = (ImageView) view.findViewById(R.id.file_img);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // The selection is matched by full path, not by position, so it stays correct after
            // rows are reordered or removed.
            if (selectedFilePath != null && selectedFilePath.equals(fileItems.get(position).path)) {
                holder.fileImageView.setImageResource(R.mipmap.icon_xuanzhong);
            } else {
                holder.fileImageView.setImageResource(R.mipmap.icon_weixuanzhong);
            }
            holder.fileNameView.setText(fileItems.get(position).name);
            return view;
        }


        private class ViewHolder {
            TextView fileNameView;
            ImageView fileImageView;
        }
    }


    /**
     * Holds a file's display name and its absolute path, and the path is used for selection
     * matching and for deletion.
     */
    private class FileItem {
        public String name;
        public String path;

        public FileItem(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }
}
