/*
 * Shows advanced vehicle controller settings as CarSetView rows and redraws them when Bluetooth
 * data arrives. In onCreate it registers bleListener with the shared BLE tools under this
 * activity's class name, then sends an event request. When a getdate callback arrives with day
 * equal to 1, every row is refreshed on the main thread. onDestroy removes the listener under the
 * same name.
 */
package com.jaltato.huodicar.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.views.CarSetView;

public class EcuSetActivity extends BaseActivity {
    private CarSetView startModeView;
    private CarSetView patrolView;
    private CarSetView reverseView;
    private CarSetView tcsView;
    private CarSetView volumeView;
    /**
     * Only getdate reacts; the other callbacks are empty, so those messages are ignored on this
     * screen.
     */
    private BleCTools.BleLissenner bleListener = new BleCTools.BleLissenner() {
        @Override
        public void onBleMsg(int type, String msg) {

        }

        @Override
        public void onBleCommonMsg(int fun) {

        }

        @Override
        public void onBleHealderMsg() {

        }

        @Override
        public void onBleState(int stata, int gatt) {

        }

        @Override
        public void getdate(byte[] b, int day) {
            if (day == 1) {
                // Posted to the main thread because the rows are views and the callback may arrive
                // on another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshCarSettings();
                    }
                });
            }
        }
    };

    private void initViews() {
        TextView titleTv = findViewById(R.id.title_text);
        titleTv.setText("高级配置");
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        startModeView = findViewById(R.id.car_set_ecu_startmode);
        patrolView = findViewById(R.id.car_set_ecu_xunhang);
        reverseView = findViewById(R.id.car_set_ecu_daoche);
        tcsView = findViewById(R.id.car_set_ecu_tcs);
        volumeView = findViewById(R.id.car_set_ecu_vol);
        app.getSpHelper().getString("sp_t_version", "default");
        // The volume row and the car_set_ecu_dangwei_set row are hidden, yet volumeView is still
        // refreshed along with the others.
        View viewById = findViewById(R.id.car_set_ecu_vol);
        viewById.setVisibility(View.GONE);
        View viewById2 = findViewById(R.id.car_set_ecu_dangwei_set);
        viewById2.setVisibility(View.GONE);
    }

    private void refreshCarSettings() {
        startModeView.refreshState();
        patrolView.refreshState();
        reverseView.refreshState();
        tcsView.refreshState();
        volumeView.refreshState();
        byte[] name = app.getBleTools().nameBytes;
        byte b = name[1];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecu_set);
        ImmersionBar.with(this).init();
        initViews();
        initExtras();
        // Registering before sendEventState means a reply to that request can reach bleListener.
        app.getBleTools().registerListener(bleListener, getLocalClassName());
        app.getBleTools().sendEventState(29, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters with the same listener and class name that were passed at registration in
        // onCreate.
        app.getBleTools().unregisterListener(bleListener, getLocalClassName());
    }

    private void initExtras() {

    }
}
