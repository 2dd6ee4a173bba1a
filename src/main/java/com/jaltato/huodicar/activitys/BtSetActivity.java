/*
 * Shows the unit's battery type and lets the user change it. A tap on the battery row opens a
 * drop-down picker, but only while the car link is up. The picker is built once and reused, and
 * its index 0..5 is split into a kind (index / 3) and a voltage (VOLTAGES[index % 3]) before it is
 * sent to the unit. The label is redrawn from BleCTools.beterryType right after a choice and again
 * on every status frame, for as long as the listener is registered, from onCreate to onDestroy.
 */
package com.jaltato.huodicar.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.views.BtSetBrterryWindow;

/**
 * Bluetooth unit settings, reached from DeviceMsgActivity after the advanced password: the battery
 * type. BleCTools.beterryType holds it (0..2: first kind 48/60/72 V, 3..5: second kind, as the
 * status frame reports it); BtSetBrterryWindow picks it and the choice goes to the unit with
 * sendBatteryNumber(kind, volts).
 */
public class BtSetActivity extends BaseActivity {

    /**
     * Voltage for each position within a kind, indexed by type % 3, so type 4 gives 60 V.
     */
    private static final int[] VOLTAGES = {48, 60, 72};
    private TextView batteryText;
    private BtSetBrterryWindow batteryWindow;

    /**
     * Only status frames matter on this screen, so the other callbacks are left empty.
     */
    private BleCTools.BleLissenner bleListener = new BleCTools.BleLissenner() {
        @Override
        public void onBleMsg(int result, String msg) {
        }

        @Override
        public void onBleState(int result, int state) {
        }

        @Override
        public void onBleCommonMsg(int result) {
        }

        @Override
        public void onBleHealderMsg() {
            // a status frame: the unit's battery type may have changed
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBatteryType();
                }
            });
        }

        @Override
        public void getdate(byte[] cardDate, int result) {
        }
    };

    /**
     * Type 0..2 is the first kind and 3..5 the second, and type % 3 picks the voltage: type 5
     * gives the second kind at 72 V. Any value outside 0..5 clears the label instead of indexing
     * past VOLTAGES.
     */
    private void showBatteryType() {
        int type = app.getBleTools().beterryType;
        if (type < 0 || type > 5) {
            batteryText.setText("");
            return;
        }
        batteryText.setText((type < 3 ? "铅酸电池 " : "锂电池 ") + VOLTAGES[type % 3] + "V");
    }

    private void initViews() {
        TextView titleText = findViewById(R.id.title_text);
        titleText.setText("蓝牙设置");
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        batteryText = findViewById(R.id.bt_set_battery_value);
        final View batteryRow = findViewById(R.id.bt_set_battery);
        batteryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A choice made without the link could not reach the unit, so the picker is not
                // opened at all.
                if (!app.getBleTools().isConnected()) {
                    Toast.makeText(BtSetActivity.this, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Created on the first tap and kept for later taps, so only one listener is ever
                // attached.
                if (batteryWindow == null) {
                    batteryWindow = new BtSetBrterryWindow(BtSetActivity.this);
                    batteryWindow.setWindowClickListener(new BtSetBrterryWindow.PopWindowClikeLisenner() {
                        @Override
                        public void onWindowClike(int result) {
                            // Index 3 sends kind 1 (3 / 3) at 48 V (VOLTAGES[0]). An index outside
                            // 0..5 sends nothing but still refreshes the label and closes the
                            // picker.
                            if (result >= 0 && result <= 5) {
                                app.getBleTools().sendBatteryNumber(result / 3, VOLTAGES[result % 3]);
                            }
                            showBatteryType();
                            batteryWindow.dismiss();
                        }
                    });
                }
                batteryWindow.showAsDropDown(batteryRow);
            }
        });
        // Initial label, taken from whatever type the last status frame left in BleCTools.
        showBatteryType();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_set);
        ImmersionBar.with(this).init();
        initViews();
        // Registered after initViews, so a status frame can never reach showBatteryType while
        // batteryText is still null.
        app.getBleTools().registerListener(bleListener, getLocalClassName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.getBleTools().unregisterListener(bleListener, getLocalClassName());
        // A picker still on screen is dismissed so it does not outlive the activity's window.
        if (batteryWindow != null && batteryWindow.isShowing()) {
            batteryWindow.dismiss();
        }
    }
}
