/*
 * Shows a dialog that lists the runtime permissions the app lacks and requests them one at a time.
 * buildItems fills the shared permissions list from checkSelfPermission. A main-looper handler
 * refreshes the list view 50 ms after a change, and currentIndex tracks which item is being
 * requested. When no action listener is set, the first confirm press calls advance(1) to request
 * the first item, and each result passed to updateState records a state and moves on to the next
 * item. After the last item, advance either turns the dialog into a prompt with a settings button
 * or dismisses it, and refreshPermissions re-checks grants without requesting again.
 */
package com.jaltato.huodicar.views;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.utils.DisplayUtils;
import com.jaltato.huodicar.utils.ToastUtils;

import java.util.ArrayList;

public class CustomPromissDialog extends Dialog {
    /**
     * Request codes passed to requestPermissions. They also identify items in the list for
     * getPermissionState and updateState.
     */
    public static final int LOCATION_CODE = 32;
    public static final int STORAGE_CODE = 33;
    public static final int PHONE_CODE = 34;
    public static final int BLUETOOTH_CODE = 35;

    private Activity activity;
    private TextView confirmButton;
    private TextView cancelButton;
    private ListView listView;
    private OnDialogActionClickListener actionListener = null;
    private String title;
    private String cancelText;
    private String confirmText;
    private TextView titleView;
    private TextView contentView;
    private String content;
    /**
     * 1 keeps the dialog open with settings and enter buttons when any item is denied at the end
     * of the list. With any other value the dialog is dismissed in that case.
     */
    private int mode = 1;
    /**
     * Dialog size in dp. Both values must be non-zero for onCreate to use them instead of 80% of
     * the screen width.
     */
    private float heightDp = 0, widthDp = 0;
    private PhoneApplication app;
    private PermissionAdapter adapter;
    private ArrayList<PermissionItem> permissions = new ArrayList<>();
    /**
     * Overrides dispatchMessage, so every message sent to it refreshes the list view on the main
     * thread. Callers remove any pending message with what 0 and post a new one 50 ms later, which
     * merges rapid changes into one refresh.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * Index into permissions of the item being requested. Reaching permissions.size() means every
     * item has been visited.
     */
    private int currentIndex = 0;

    /**
     * Shows only when the list holds at least one item and the dialog is not already visible.
     */
    public void showIfNeeded() {
        if (!isShowing() && (permissions.size() > 0)) {
            super.show();
        }
    }

    /**
     * Each item stores one representative permission. The fine-location, external-storage and
     * Bluetooth-scan entries expand to their whole group, so a single system prompt covers the
     * group. The answer reaches the activity's onRequestPermissionsResult under requestCode. A
     * null or empty name sends no request.
     */
    private void requestPermission(int requestCode, String item) {
        if (!TextUtils.isEmpty(item)) {
            if (item.equals(Manifest.permission.ACCESS_FINE_LOCATION))
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
            else if (item.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE}, requestCode);
            else if (item.equals(Manifest.permission.BLUETOOTH_SCAN))
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE}, requestCode);
            else
                ActivityCompat.requestPermissions(activity, new String[]{item}, requestCode);
        }
    }

    // 状态值: 1 已允许, 0 待申请, -2 已拒绝
    private void advance(int flag) {
        // flag 1 restarts from the first item and 0 moves to the next. 3 keeps the index and skips
        // the request, so only the end-of-list check below runs.
        if (flag == 1) {
            currentIndex = 0;
        }else if (flag == 0)
            currentIndex++;

        if ((currentIndex < permissions.size()) && (flag != 3)) {
            requestPermission(permissions.get(currentIndex).requestCode,permissions.get(currentIndex).permissionName);
        }


        // Example: with items for location, phone and Bluetooth, the third updateState moves the
        // index to 3. If Bluetooth came back denied, needsPrompt(0) turns the dialog into the
        // settings prompt and shows a toast.
        if (currentIndex >= permissions.size()) {
            if (needsPrompt(0)) {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText("去授权");
                confirmButton.setText("进入APP");
                setContent("位置权限和蓝牙权限没有允许,功能会异常");
                ToastUtils.Companion.showToast(activity, "位置权限和蓝牙权限允许才能正常开始服务", Gravity.CENTER);
            }else if (hasPermissionState(-2) && (mode == 1)){
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText("去授权");
                confirmButton.setText("进入APP");
            }else
                if (isShowing())
                    dismiss();
        }
    }

    /**
     * flag 0 asks whether location or Bluetooth is not yet granted. A code missing from the list
     * counts as granted, so below SDK 31 only location matters. flag 1 asks whether any item
     * exists. Any other flag, or an empty list, gives false.
     */
    public boolean needsPrompt(int flag) {
        boolean isShow = false;
        if (flag == 0) {
            if (permissions.size() > 0) {
                if ((getPermissionState(LOCATION_CODE) == 1) && (getPermissionState(BLUETOOTH_CODE) == 1))
                    isShow = false;
                else
                    isShow = true;
            }
        }else if (flag == 1){
            if ( permissions.size() > 0 )
                isShow = true;
        }else {
            isShow = false;
        }

        return isShow;
    }

    public void setContent(String content) {
        this.content = content;
        if (contentView != null) {
            contentView.setText(content);
        }
    }

    /**
     * Appends one item per group, so calling it twice without clearItems lists permissions twice.
     * checkSelfPermission returns 0 for granted. A group with any permission not granted gets
     * state 0, and a granted group whose rationale check returns true gets -2.
     */
    public void buildItems() {
        if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != 0) ||
                (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != 0)) {
            PermissionItem item = new PermissionItem("位置权限",
                    "用于导航和蓝牙连接--位置信息--始终允许",
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    LOCATION_CODE,
                    0);
            permissions.add(item);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                PermissionItem item = new PermissionItem("位置权限",
                        "用于导航和蓝牙连接--位置信息--始终允许",
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        LOCATION_CODE,
                        -2);
                permissions.add(item);
            }
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != 0) {
            PermissionItem item = new PermissionItem("获取设备信息",
                    "用于账号登录注册--电话--允许",
                    Manifest.permission.READ_PHONE_STATE,
                    PHONE_CODE,
                    0);
            permissions.add(item);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                PermissionItem item = new PermissionItem("获取设备信息",
                        "用于账号登录注册--电话--允许",
                        Manifest.permission.READ_PHONE_STATE,
                        PHONE_CODE,
                        -2);
                permissions.add(item);
            }
        }

        // The Bluetooth scan, advertise and connect permissions exist from API 31 on, so older
        // devices get no Bluetooth item.
        if (Build.VERSION.SDK_INT >= 31){
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != 0 ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADVERTISE) != 0 ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != 0) {
                PermissionItem item = new PermissionItem("蓝牙扫描和连接",
                        "用于连接和扫描设备蓝牙--获取附近设备--允许",
                        Manifest.permission.BLUETOOTH_SCAN,
                        BLUETOOTH_CODE,
                        0);
                permissions.add(item);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_SCAN)) {
                    PermissionItem item = new PermissionItem("蓝牙扫描和连接",
                            "用于连接和扫描设备蓝牙--获取附近设备--允许",
                            Manifest.permission.BLUETOOTH_SCAN,
                            BLUETOOTH_CODE,
                            -2);
                    permissions.add(item);
                }
            }
        }

        // Posts the delayed list refresh, replacing any refresh still pending.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0,50);
    }

    /**
     * Any result other than 1 is stored as -2. advance(0) runs even when no item has this code,
     * and it moves to the next index whichever item answered.
     */
    public void updateState(int item, int state) {
        for (int i = 0; i < permissions.size(); i++) {
            if (permissions.get(i).requestCode == item) {
                if (1 != state) {
                    permissions.get(i).state = -2;
                }else {
                    permissions.get(i).state = 1;
                }

                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 50);
                break;
            }
        }

        advance(0);
    }

    public interface OnDialogActionClickListener {
        void onCancelClick();
        void onConfirmClick();
        void onTextTitleClick();
    }

    /**
     * Returns the state of the first item with this request code, or 1 when none exists, so a
     * permission not in the list reads as granted.
     */
    public int getPermissionState(int item) {
        int state = 1;

        for (int i = 0; i < permissions.size(); i++) {
            if (permissions.get(i).requestCode == item) {
                state = permissions.get(i).state;
                break;
            }
        }

        return state;
    }

    public boolean hasPermissionState(int targetState) {
        boolean havingSate = false;

        for (int i = 0; i < permissions.size(); i++) {
            if (permissions.get(i).state == targetState ) {
                havingSate = true;
                break;
            }
        }

        return havingSate;
    }

    /**
     * Neither refreshes the list view nor resets currentIndex.
     */
    public void clearItems() {
        permissions.clear();
    }

    /**
     * Appends without posting a list refresh.
     */
    public void addItem(String title, String summary, String permission, int code, int state) {
        PermissionItem item = new PermissionItem();
        item.title = title;
        item.description = summary;
        item.requestCode = code;
        item.permissionName = permission;
        item.state = state;

        permissions.add(item);
    }

    /**
     * Without an action listener, cancel opens the app's settings screen. Confirm either starts
     * the request sequence with advance(1) or, once advance has shown the cancel button at the end
     * of the list, dismisses the dialog. The cancel button's visibility therefore marks which
     * phase the dialog is in.
     */
    private void setListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != actionListener) {
                    actionListener.onCancelClick();
                }else {
                    openAppSettings(activity);
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != actionListener) {
                    actionListener.onConfirmClick();
                }else {
                    if (cancelButton.getVisibility() == View.VISIBLE) {
                        if (isShowing()) {
                            dismiss();
                        }
                    }else {
                        advance(1);
                    }
                }
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != actionListener) {
                    actionListener.onTextTitleClick();
                }
            }
        });
    }


    /**
     * 初始化控件
     */
    private void initViews() {
        // Runs from the constructor, so the views exist before the first show and the setters can
        // write to them at once. At that point title, content and the button texts are still null,
        // so the layout's own texts stay until the setters replace them.
        setContentView(R.layout.primiss_dialog);

        confirmButton = findViewById(R.id.dialog_confirm_btn);
        cancelButton = findViewById(R.id.dialog_cancel_btn);
        cancelButton.setVisibility(View.GONE);

        titleView = findViewById(R.id.primiss_dialog_title);
        if (title != null) {
            titleView.setText(title);
        }

        contentView = findViewById(R.id.primiss_dialog_content);
        if (content != null) {
            contentView.setText(content);
        }

        if (null != confirmText) {
            confirmButton.setText(confirmText);
        }

        if (null != cancelText) {
            cancelButton.setText(cancelText);
        }

        listView = findViewById(R.id.primissListView);

        if (null == adapter)
            adapter = new PermissionAdapter();
        listView.setAdapter(adapter);
    }

    private static String getManufacturer() {
        return Build.MANUFACTURER; // 返回设备的制造商
    }

    /**
     * Opens this app's system details screen. The catch branch retries without the fixed
     * component, so the system picks its own app details screen.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent();
        try {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails"));
            // NEW_TASK lets a context that is not an Activity start the settings screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setComponent(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        }
    }

    /**
     * The application context must be a PhoneApplication, or the cast throws.
     */
    public CustomPromissDialog(Activity activity) {
        super(activity, R.style.MyDialog);
        app = (PhoneApplication) activity.getApplicationContext();
        this.activity = activity;
        initViews();
    }

    /**
     * state uses the same codes as advance. -1 marks an item built with the empty constructor and
     * not yet given a state.
     */
    public static class PermissionItem {
        String title = null;
        String description = null;
        String permissionName = null;
        int requestCode = 0;
        int state = -1;
        public PermissionItem(String t, String d, String p, int c, int s) {
            title = t;
            description = d;
            requestCode = c;
            state = s;
            permissionName = p;
        }

        public PermissionItem() {
        }
    }

    public void setSize(float width, float height) {
        heightDp = height;
        widthDp = width;
    }

    /**
     * Converts the stored dp sizes with DisplayUtils and writes them into the dialog window's
     * attributes.
     */
    public void applySize() {
        Window mWindow = getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.width  = DisplayUtils.dpToPx(getContext(), widthDp);
        lp.height = DisplayUtils.dpToPx(getContext(), heightDp);
        mWindow.setAttributes(lp);
    }

    /**
     * Re-checks only each item's representative permission and only raises states to 1, so a
     * denied item stays at -2 while it is still not granted. advance(3) then re-runs the
     * end-of-list check without requesting, and it acts only once currentIndex has reached the
     * end. Example: after a return from settings with location and Bluetooth granted and no item
     * left at -2, the dialog dismisses.
     */
    public void refreshPermissions() {
        for (int i = 0; i < permissions.size(); i ++) {
            if (ContextCompat.checkSelfPermission(activity, permissions.get(i).permissionName) == 0)
                permissions.get(i).state = 1;
        }

        advance(3);
    }

    /**
     * Runs on the first show. The listeners are attached here, and touches outside the dialog do
     * not close it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setListeners();

        setCanceledOnTouchOutside(false);

        final Window mWindow = getWindow();
        if ((heightDp != 0) && (widthDp != 0)) {
            applySize();
        }else {
            WindowManager.LayoutParams lp = mWindow.getAttributes();
            // Example: a screen 1080 px wide gives an 864 px dialog. The height keeps the window's
            // current value.
            lp.width  = (int) (DisplayUtils.getScreenWidth(activity) * 0.8); //设置宽度
            mWindow.setAttributes(lp);
        }
    }

    /**
     * Only mode 1 keeps the dialog open when denials remain at the end of the list.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTitleText(String title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setCancelText(String cancel) {
        this.cancelText = cancel;
        if (null != cancelButton)
            cancelButton.setText(cancel);
    }

    public void setConfirmText(String confirm) {
        this.confirmText = confirm;
        if(null!= confirmButton)
            confirmButton.setText(confirm);
    }

    public void setActionListener(OnDialogActionClickListener listener) {
        this.actionListener = listener;
    }

    class PermissionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return permissions.size();
        }

        @Override
        public Object getItem(int position) {
            return permissions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the ItemViewHolder tag. Each bind sets the title and
         * description and hides the switch and the settings button, so the rows show text only.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.list_primiss_item, parent, false);
                holder.titleView = convertView.findViewById(R.id.primiss_title);
                holder.contentView = convertView.findViewById(R.id.primiss_content);
                holder.switchView = convertView.findViewById(R.id.primiss_switch);
                holder.button = convertView.findViewById(R.id.primiss_btn_txt);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            holder.titleView.setText(permissions.get(position).title);
            holder.contentView.setText(permissions.get(position).description);
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAppSettings(activity);
                }
            });
            holder.switchView.setVisibility(View.GONE);
            holder.button.setVisibility(View.GONE);

            return convertView;
        }

        private class ItemViewHolder {
            TextView titleView;
            TextView contentView;
            Switch switchView;
            TextView button;
        }
    }
}
