/*
 * Service menu screen: initViews finds seven tappable views and points all of them at one shared
 * click listener, which branches on the view id. Two entries open a help page URL, and one entry
 * opens a second URL; each URL reaches WebViewActivity as the "web_url" extra. Two entries only
 * show a fixed toast, and the navigation and map images ask the hosting MainActivity to switch its
 * shown fragment. onAttach must run before any click, because the listener reads the context and
 * activity that it stores.
 */
package com.jaltato.huodicar.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.BaseActivity;
import com.jaltato.huodicar.activitys.MainActivity;
import com.jaltato.huodicar.activitys.WebViewActivity;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.utils.ToastUtils;

public class FuWuFragment extends Fragment {
    private static final int MAP_TAB_INDEX = 1;
    private Context context;
    private PhoneApplication app;
    private HttpManager apiClient;
    private MainActivity mainActivity;
    private LinearLayout techSupportLayout;
    private LinearLayout afterSalesLayout;
    private LinearLayout carOwnerLayout;
    private LinearLayout newDeviceLayout;
    private ImageView navImage;
    private ImageView mapImage;
    private ImageView storeImage;
    private View rootView = null;

    public FuWuFragment() {
    }


    /**
     * One listener serves every tappable view and the view id alone picks the action, so a new
     * entry needs both a case here and a setOnClickListener call in initViews.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;
            switch (view.getId()) {
                // The car-owner and after-sales entries fall through to the same page URL.
                case R.id.fuwu_cheyou:
                case R.id.fuwu_shouhou:
                    intent = new Intent(FuWuFragment.this.context, WebViewActivity.class);
                    intent.putExtra("web_url", "http://service.example:8099/user_book.html");
                    FuWuFragment.this.startActivity(intent);
                    return;
                // The store image and the new-device entry open nothing and only show a fixed
                // toast.
                case R.id.fuwu_imag_mendian:
                case R.id.fuwu_newdevice:
                    ToastUtils.Companion.showToast(FuWuFragment.this.context, "\u6682\u4e0d\u652f\u6301", Gravity.CENTER);
                    return;
                case R.id.fuwu_jishuzhichi:
                    intent = new Intent(FuWuFragment.this.context, WebViewActivity.class);
                    intent.putExtra("web_url", "http://service.example:8099/common_problem_index.html");
                    FuWuFragment.this.startActivity(intent);
                    return;
                case R.id.fuwu_imag_daohang:
                case R.id.fuwu_map:
                    // Delegates to the MainActivity captured in onAttach, passing 1 as the
                    // argument.
                    FuWuFragment.this.mainActivity.showNavigationFragment(1);
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * The handler is bound to the main looper, so any message it handles runs on the UI thread;
     * onDestroy clears its queue.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(@NonNull android.os.Message message) {
            super.dispatchMessage(message);
            int i = message.what;
        }
    };

    private void initViews() {
        this.techSupportLayout = (LinearLayout) this.rootView.findViewById(R.id.fuwu_jishuzhichi);
        this.afterSalesLayout = (LinearLayout) this.rootView.findViewById(R.id.fuwu_shouhou);
        this.carOwnerLayout = (LinearLayout) this.rootView.findViewById(R.id.fuwu_cheyou);
        this.newDeviceLayout = (LinearLayout) this.rootView.findViewById(R.id.fuwu_newdevice);
        this.navImage = (ImageView) this.rootView.findViewById(R.id.fuwu_imag_daohang);
        this.mapImage = (ImageView) this.rootView.findViewById(R.id.fuwu_map);
        this.storeImage = (ImageView) this.rootView.findViewById(R.id.fuwu_imag_mendian);
        this.techSupportLayout.setOnClickListener(this.clickListener);
        this.afterSalesLayout.setOnClickListener(this.clickListener);
        this.carOwnerLayout.setOnClickListener(this.clickListener);
        this.newDeviceLayout.setOnClickListener(this.clickListener);
        this.navImage.setOnClickListener(this.clickListener);
        this.mapImage.setOnClickListener(this.clickListener);
        this.storeImage.setOnClickListener(this.clickListener);
    }

    @Override
    public void onAttach(Context context2) {
        super.onAttach(context2);
        this.context = context2;
        this.app = (PhoneApplication) ((BaseActivity) context2).getApplication();
        this.apiClient = HttpManager.getInstance(this.app);
        // getActivity() is cast to MainActivity, so this fragment works only when hosted by that
        // activity, and the map and navigation clicks depend on it.
        this.mainActivity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        // The immersive status bar setup is applied again each time the view is created.
        ImmersionBar.with(this).init();
        this.rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_fuwu, viewGroup, false);
        initViews();
        initData();
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending messages or callbacks so that none run on the handler after the
        // fragment is destroyed.
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initData() {
    }
}
