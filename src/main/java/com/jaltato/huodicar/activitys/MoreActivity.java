/*
 * Shows a "more functions" screen with two alarm switches, one for the electronic fence (alarm
 * code 8) and one for vibration (alarm code 6), plus rows that open the message, lamp and fence
 * screens. onCreate wires the views and then calls loadWarnStates, which reads the current alarm
 * states from the server and sets the switches. When the user flips a switch, onCheckedChanged
 * sends the new state to the server. The loading view is shown before each request and hidden in
 * each callback. Switches set by code are not sent back, because onCheckedChanged only acts on
 * changes made by a press.
 */
package com.jaltato.huodicar.activitys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.views.LoadingView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{
    /**
     * Assigned in onCreate. The click listeners read it when a row is tapped, to build their
     * intents.
     */
    private Context context = null;
    private RelativeLayout msgListLayout;
    private RelativeLayout lampLayout;

    private Switch weilanSwitch;//电子围栏
    private Switch zhengdongSwitch;//震动报警
    private LoadingView loadingView;

    @SuppressLint("CutPasteId")
    private void initViews() {
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText("更多功能");
        findViewById(R.id.bt_back).setOnClickListener(view -> finish());
        zhengdongSwitch = (Switch) findViewById(R.id.net_switch_bt_zhengdong);
        weilanSwitch = (Switch) findViewById(R.id.switch_bt_weilan);
        loadingView = (LoadingView) findViewById(R.id.loading);
        // Stays hidden until a request starts.
        loadingView.setVisibility(View.GONE);
        // Both switches share this activity as listener. onCheckedChanged tells them apart by view
        // id.
        weilanSwitch.setOnCheckedChangeListener(this);
        zhengdongSwitch.setOnCheckedChangeListener(this);
        msgListLayout = (RelativeLayout) findViewById(R.id.net_msg_list);
        msgListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MsgInfoActivity.class);
                // Each row launches its screen with FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        lampLayout = (RelativeLayout) findViewById(R.id.lampLayout);
        lampLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, LampMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        findViewById(R.id.net_dianziweilan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ElectronicFenceActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // For any device mode other than 1, the fence row and the switch row are hidden.
        // loadWarnStates still runs and still sets the hidden switches.
        if (app.getDeviceMode() != 1) {
            findViewById(R.id.net_dianziweilan).setVisibility(View.GONE);
            findViewById(R.id.net_switch_lin).setVisibility(View.GONE);
        }
    }

    /**
     * Requests the alarm states for the login id. The reply is an array of objects carrying
     * "AlarmTypeCode" and "Valid", which is mapped onto the two switches.
     */
    private void loadWarnStates(){
        loadingView.setVisibility(View.VISIBLE);
        HttpManager.getInstance(MoreActivity.this).getNetWarnState(app.getLoginId(), new HttpResultListener.HttpWarnStateListener() {
            @Override
            public void fail(final String error) {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void success() {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void successjson(JSONArray array) {
                loadingView.setVisibility(View.GONE);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each entry is matched by code. Code 8 sets the fence switch and code 6
                        // sets the vibration switch, and any other code is ignored. For example,
                        // {"AlarmTypeCode":6,"Valid":true} checks the vibration switch.
                        for (int i=0;i<array.length();i++){
                            JSONObject jsonObject = array.optJSONObject(i);
                            int alarmTypeCode = -1;
                            boolean valid = true;
                            // A null entry keeps code -1, so it matches neither switch. A missing
                            // "Valid" key reads as false through optBoolean.
                            if (jsonObject!=null){
                                alarmTypeCode = jsonObject.optInt("AlarmTypeCode",-1);
                                valid = jsonObject.optBoolean("Valid");
                            }
                            if (alarmTypeCode == 8){
                                weilanSwitch.setChecked(valid);
                            }else if (alarmTypeCode == 6){
                                zhengdongSwitch.setChecked(valid);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Changes made by setChecked in loadWarnStates arrive here without a press and are
        // dropped. Without this guard, loading the states would post each one straight back to the
        // server.
        if (!buttonView.isPressed()) {
            return;
        }
        // The fence switch sends alarm type 8 and the vibration switch sends type 6, each with
        // isChecked as the new state. The switch keeps its new position whichever callback fires.
        switch (buttonView.getId()) {
            case R.id.switch_bt_weilan://围栏
                loadingView.setVisibility(View.VISIBLE);
                HttpManager.getInstance(MoreActivity.this).setNetWarnState(app.getLoginId(), 8, isChecked, new HttpResultListener.HttpWarnStateListener() {
                    @Override
                    public void fail(final String error) {
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void success() {
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void successjson(JSONArray array) {
                        loadingView.setVisibility(View.GONE);
                    }
                });
                break;
            case R.id.net_switch_bt_zhengdong:
                loadingView.setVisibility(View.VISIBLE);
                HttpManager.getInstance(MoreActivity.this).setNetWarnState(app.getLoginId(), 6, isChecked, new HttpResultListener.HttpWarnStateListener() {
                    @Override
                    public void fail(final String error) {
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void success() {
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void successjson(JSONArray array) {
                        loadingView.setVisibility(View.GONE);
                    }
                });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        ImmersionBar.with(this).init();
        // Set before initViews so that the listeners created there have a context to use.
        context = this;
        initViews();
        initData();
        // Runs last because it needs loadingView and both switches, which initViews looks up.
        loadWarnStates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initData() {
    }
}
