/*
 * onCreate registers the listener on the app's BLE tools, and onDestroy clears it, so frames are
 * taken only while this screen exists. Each frame is formatted on the calling thread, then handed
 * to the UI thread, which alone touches the lines list and the views.
 */
package com.jaltato.huodicar.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.interfaces.IYiBiaoLisnner;
import com.jaltato.huodicar.utils.ByteUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Meter (yibiao) data, opened from MineFragment: the raw "55 AA" frames BleCTools receives from
 * the unit and hands to IYiBiaoLisnner, newest first, with their arrival time.
 */
public class YiBiaoActivity extends BaseActivity {

    /**
     * Caps the shown history at 50 frames.
     */
    private static final int MAX_LINES = 50;
    private final LinkedList<String> lines = new LinkedList<>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private TextView stateText;
    private TextView dataText;

    private final IYiBiaoLisnner yiBiaoListener = new IYiBiaoLisnner() {
        @Override
        public void bt_yibiao_data_rcv(final byte[] data) {
            // The time is taken when the frame arrives, before the hop to the UI thread, so it is
            // the arrival time rather than the display time.
            final String line = timeFormat.format(new Date()) + "  " + ByteUtils.bytesToHexSpaced(data);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The newest line goes to the front. Adding the 51st line drops the oldest, so
                    // at most 50 remain, and the whole text is rebuilt on every frame.
                    lines.addFirst(line);
                    if (lines.size() > MAX_LINES) {
                        lines.removeLast();
                    }
                    StringBuilder text = new StringBuilder();
                    for (String l : lines) {
                        text.append(l).append('\n');
                    }
                    // The first frame replaces the waiting or disconnected text.
                    stateText.setText("仪表数据");
                    dataText.setText(text.toString());
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yi_biao);
        ImmersionBar.with(this).init();
        TextView titleText = findViewById(R.id.title_text);
        titleText.setText("仪表");
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        stateText = findViewById(R.id.yibiao_state);
        dataText = findViewById(R.id.yibiao_data);
        // The connection state is read once here; after that, only an arriving frame changes this
        // label.
        stateText.setText(app.getBleTools().isConnected() ? "等待仪表数据" : "蓝牙未连接");
        app.getBleTools().setYiBiaoListener(yiBiaoListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.getBleTools().clearYiBiaoListener();
    }
}
