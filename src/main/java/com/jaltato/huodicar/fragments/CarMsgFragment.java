/*
 * Shows the stored device messages in a list, with the session user name above them. onAttach gets
 * the database helper and the application, and onCreateView inflates the layout and attaches an
 * empty TimelineAdapter to the list. onResume then refills that adapter each time the fragment
 * returns to the foreground.
 */
package com.jaltato.huodicar.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.BaseActivity;
import com.jaltato.huodicar.adapter.TimelineAdapter;
import com.jaltato.huodicar.bean.Announcement;
import com.jaltato.huodicar.db.DbManager;

import java.util.List;

public class CarMsgFragment extends Fragment {
    private ListView msgList;
    private TimelineAdapter adapter;
    private Context context;
    private DbManager messageDao;
    private TextView carMsgText;
    private PhoneApplication app;
    private View rootView = null;

    private void initViews() {
        this.msgList = (ListView) this.rootView.findViewById(R.id.msg_list);
        this.carMsgText=(TextView)this.rootView.findViewById(R.id.car_msg_tv);
        // The adapter starts with no items, so the list stays empty until the first onResume
        // supplies them.
        this.adapter = new TimelineAdapter();
        this.msgList.setAdapter(this.adapter);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.messageDao =  DbManager.getInstance(this.context);
        // The host activity must be a BaseActivity for this cast to succeed.
        this.app = (PhoneApplication) ((BaseActivity) context).getApplication();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        this.rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_car_msg, viewGroup, false);
        initViews();
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is read again on every resume, so entries saved elsewhere since the last visit
        // are shown.
        List<Announcement> list = this.messageDao.queryDeviceMessageList("time desc", true);
        this.adapter.setItems(list);
        this.carMsgText.setText(app.session.userName);
    }
}
