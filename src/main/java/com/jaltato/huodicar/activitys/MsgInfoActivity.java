/*
 * Lists alarm messages for the device in the current session. onCreate gets the application
 * object, creates the list view and a TimelineAdapter, and then calls loadMessages. loadMessages
 * asks the server for alarms of types 8 and 6. Each returned JSON object becomes an Announcement,
 * which is appended to msgList and handed to the adapter on the UI thread. A reply with no array
 * shows a "无消息" toast instead.
 */
package com.jaltato.huodicar.activitys;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.adapter.TimelineAdapter;
import com.jaltato.huodicar.bean.Announcement;
import com.jaltato.huodicar.db.DbManager;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.utils.DateFormatUtils;
import com.jaltato.huodicar.utils.ToastUtils;
import com.jaltato.huodicar.views.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgInfoActivity extends AppCompatActivity {
    private Context context;
    private DbManager dbHelper;
    private PhoneApplication app;
    private ListView msgListView;
    private TimelineAdapter adapter;
    private LoadingView loadingView;

    /**
     * Shared by every loadMessages call and never cleared, so a second call would append to the
     * earlier entries. Only onCreate calls it, once.
     */
    private List<Announcement> msgList = new ArrayList<Announcement>();

    private void loadMessages() {
        // These are the fence (8) and vibration (6) alarm codes, the same codes MoreActivity uses
        // for its switches.
        ArrayList<Integer> warnList = new ArrayList<>();
        warnList.add(8);
        warnList.add(6);
        loadingView.setVisibility(View.VISIBLE);
        // The request is keyed by app.session.deviceId, so app must be assigned first, as onCreate
        // does.
        HttpManager.getInstance(MsgInfoActivity.this).getNetWarnList(app.session.deviceId, 0, 500, warnList, false, new HttpResultListener.HttpWarnStateListener() {
            @Override
            public void fail(final String error) {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void success() {
                loadingView.setVisibility(View.GONE);
                ToastUtils.Companion.showToast(context,"无消息",Gravity.CENTER);
            }

            @Override
            public void successjson(JSONArray array) {
                // Parsing runs on the UI thread because it changes loadingView and the adapter.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.setVisibility(View.GONE);
                        for (int i=0;i<array.length();i++){
                            JSONObject obj = array.optJSONObject(i);
                            if (obj!=null){
                                String deviceName = obj.optString("TerminalName");
                                String alarmName = obj.optString("AlarmName");
                                String happenTime = obj.optString("BeginTime");
                                // optString returns an empty string for a missing key. So an entry
                                // without "BeginTime" gets the current time, and any other entry
                                // gets its parsed time in milliseconds.
                                long time = System.currentTimeMillis();
                                if (!TextUtils.isEmpty(happenTime)){
                                    time = DateFormatUtils.parseDateTimeToMillis(happenTime);
                                }
                                // The terminal id comes from the session, not from the JSON entry,
                                // so every message carries the same one.
                                Announcement announcement= new Announcement(deviceName,app.session.terminalId,alarmName,time);
                                msgList.add(announcement);
                            }
                        }
                        // The adapter receives the whole list once, after the loop.
                        adapter.setItems(msgList);
                    }
                });
            }
        });
        // Runs right after the request is sent, before any reply, so the adapter first shows
        // whatever msgList already holds (empty on the first call).
        adapter.setItems(msgList);
    }

    private void initViews() {
        msgListView = (ListView)findViewById(R.id.msg_list);
        adapter = new TimelineAdapter();
        msgListView.setAdapter(adapter);
        loadingView = (LoadingView) findViewById(R.id.loading);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_info);
        ImmersionBar.with(this).init();
        context = this;
        dbHelper = DbManager.getInstance(this);
        // Assigned before loadMessages, which reads app.session.
        app = (PhoneApplication) context.getApplicationContext();
        initViews();
        loadMessages();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
