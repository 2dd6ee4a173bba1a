/*
 * Builds the car settings list from fixed CarSetView rows, hides those the card config flags
 * switch off, and keeps every row current. All rows re-read their state in onResume, when the car
 * link goes up or down, and when the owner is authenticated. Status frames instead pass the auto
 * power-off value to that one row as a message. The advanced entry asks for a password, checked
 * against the dealer's stored one or else the one fetched from the config server in onCreate;
 * until that reply arrives, the initial value of advancedPass is compared.
 */
package com.jaltato.huodicar.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.views.CarSetView;
import com.jaltato.huodicar.views.DialogView;

import java.util.ArrayList;

/**
 * Car settings (CarConditionFragment_new's settings grid, MineFragment), opened while the unit is
 * linked: one CarSetView row per setting the unit takes (start sound, find sound, vibration
 * sensitivity, sensing distance, auto power-off, horn sound, start mode). The rows the update
 * server's card config switches off (card_autoFlame, card_warnType, card_startType,
 * card_carFindType, read into the app by MineFragment) are hidden. The "高级设置" row leads to the
 * dealer settings (JinXiaoShangSetActivity) behind the advanced password: the one the dealer set
 * there ("set_psw_" + device id, reset to "0" on unbinding), else the original one from the
 * device config server.
 */
public class CarSetActivity extends BaseActivity {

    /**
     * Message code handed to the auto power-off row on each status frame. The Message carries only
     * this what value and no data.
     */
    private static final int MSG_AUTO_FLAME = 0x030b;
    /**
     * Every row found by addRow, shown or hidden, so refreshRows reaches hidden rows as well.
     */
    private final ArrayList<CarSetView> rows = new ArrayList<>();
    private CarSetView autoFlameView;
    private DialogView passwordDialog;
    /**
     * Replaced only when the config server returns a non-empty password. An empty reply or a
     * failure keeps the current value.
     */
    private String advancedPass = "ADVANCED_PASSWORD";

    private final BleCTools.BleLissenner bleListener = new BleCTools.BleLissenner() {
        @Override
        public void onBleMsg(int result, String msg) {
        }

        @Override
        public void onBleState(final int result, final int state) {
            // 160: link up (1) / down (0); 177 with 1: authenticated as owner
            if (result == 160 || (result == 177 && state == 1)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshRows();
                    }
                });
            }
        }

        @Override
        public void onBleCommonMsg(int result) {
        }

        @Override
        public void onBleHealderMsg() {
            // a status frame carries the auto power-off minutes
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (autoFlameView != null) {
                        autoFlameView.onHandlerMsg(MSG_AUTO_FLAME, Message.obtain(null, MSG_AUTO_FLAME));
                    }
                }
            });
        }

        @Override
        public void getdate(byte[] cardDate, int result) {
        }
    };

    /**
     * Looks up a row, shows or hides it, and records it in rows. The lookup assumes the id exists
     * in activity_car_set.
     */
    private CarSetView addRow(int id, boolean shown) {
        CarSetView row = findViewById(id);
        row.setVisibility(shown ? View.VISIBLE : View.GONE);
        rows.add(row);
        return row;
    }

    private void initViews() {
        TextView titleText = findViewById(R.id.title_text);
        titleText.setText("车辆设置");
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addRow(R.id.car_set_start_voice, true);
        // A card flag equal to 1 shows its row; any other value hides it. Start sound, sensing
        // distance and horn are always shown.
        addRow(R.id.car_set_find_voice, app.cardCarFindType == 1);
        addRow(R.id.car_set_shock, app.cardWarnType == 1);
        addRow(R.id.car_set_sense_distance, true);
        // Kept apart from the list so status frames can reach this one row directly.
        autoFlameView = addRow(R.id.car_set_auto_flame, app.cardAutoFlame == 1);
        addRow(R.id.car_set_horn, true);
        addRow(R.id.car_set_start_mode, app.cardStartType == 1);
        findViewById(R.id.car_set_jxs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is asked for only while the car link is up.
                if (!app.getBleTools().isConnected()) {
                    Toast.makeText(CarSetActivity.this, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                    return;
                }
                showPasswordDialog();
            }
        });
    }

    private void refreshRows() {
        for (CarSetView row : rows) {
            row.refreshState();
        }
    }

    /** The advanced password now in force for this device. */
    private String currentPassword() {
        // The dealer's stored password wins unless it is empty or "0", which marks none set. A
        // stored "0" falls back to advancedPass, which is either the server's password or the
        // initial value.
        String dealerPass = app.getSpHelper().getString("set_psw_" + app.session.deviceId, "0");
        if (!TextUtils.isEmpty(dealerPass) && !"0".equals(dealerPass)) {
            return dealerPass;
        }
        return advancedPass;
    }

    private void showPasswordDialog() {
        // Built once. The listener calls currentPassword on each confirm, so the check uses
        // whatever password is in force at that moment.
        if (passwordDialog == null) {
            passwordDialog = new DialogView(this);
            passwordDialog.setTitleText("高级设置");
            passwordDialog.setHint("请输入密码");
            passwordDialog.setPasswordInput(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordDialog.setClickListener(new DialogView.ClickListenerInterface() {
                @Override
                public void onclik(int code, String text) {
                    // Any button other than confirm closes nothing here and is ignored.
                    if (code != DialogView.CONFIRM_CODE) {
                        return;
                    }
                    // Empty input never matches, whatever the current password is.
                    if (!TextUtils.isEmpty(text) && text.equals(currentPassword())) {
                        startActivity(new Intent(CarSetActivity.this, JinXiaoShangSetActivity.class));
                    } else {
                        Toast.makeText(CarSetActivity.this, "密码不对", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        // Keeps a double tap from showing the dialog twice.
        if (!passwordDialog.isShowing()) {
            passwordDialog.show();
        }
    }

    private void loadAdvancedPassword() {
        // Asynchronous, so the dialog can be used before the reply arrives.
        HttpManager.getInstance(app).getNetConfig(new HttpResultListener.HttpNetConfigListener() {
            @Override
            public void success(int flag) {
            }

            @Override
            public void successList(ArrayList<Object> objs) {
            }

            @Override
            public void success_password(String pas) {
                if (!TextUtils.isEmpty(pas)) {
                    advancedPass = pas;
                }
            }

            @Override
            public void fail(String msg) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_set);
        ImmersionBar.with(this).init();
        initViews();
        loadAdvancedPassword();
        app.getBleTools().registerListener(bleListener, getLocalClassName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows re-read their state each time the screen returns to the front, such as on return
        // from the dealer screen.
        refreshRows();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered with the same tag that onCreate used.
        app.getBleTools().unregisterListener(bleListener, getLocalClassName());
    }
}
