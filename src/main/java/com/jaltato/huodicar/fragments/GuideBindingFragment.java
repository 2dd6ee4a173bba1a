/*
 * Offers two ways to start device binding: a button that opens BindingDeviceActivity directly, and
 * a scan button that launches a barcode scan through IntentIntegrator, with QRcodeSanActivity as
 * the capture screen. The scan result comes back in onActivityResult. There the text is checked
 * for emptiness and for a trimmed length of 5 to 13 characters. If it passes, it is stored as the
 * session device id and BindingDeviceActivity is opened with bindMode 1.
 */
package com.jaltato.huodicar.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.BaseActivity;
import com.jaltato.huodicar.activitys.BindingDeviceActivity;
import com.jaltato.huodicar.activitys.QRcodeSanActivity;
import com.jaltato.huodicar.utils.ToastUtils;

public class GuideBindingFragment extends Fragment {
    private Context context;
    private View rootView;
    private PhoneApplication app;
    private ImageView headerImage;
    private ImageView footerImage;

    public GuideBindingFragment() {
    }

    private void startScan() {
        // The scan accepts every barcode format, leaves the orientation unlocked, and shows a
        // fixed prompt in the capture screen.
        new IntentIntegrator(getActivity()).setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES).setPrompt("\u5c06\u4e8c\u7ef4\u7801/\u6761\u7801\u653e\u5165\u6846\u5185\uff0c\u5373\u53ef\u81ea\u52a8\u626b\u63cf").setOrientationLocked(false).setCaptureActivity(QRcodeSanActivity.class).initiateScan();
    }

    private void initButtons() {
        ((Button) this.rootView.findViewById(R.id.bind_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(GuideBindingFragment.this.context, BindingDeviceActivity.class));
            }
        });
        this.rootView.findViewById(R.id.bind_btn_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GuideBindingFragment.this.startScan();
            }
        });
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        // parseActivityResult returns null when the request code is not the scanner's, and that
        // case is passed on to the superclass.
        IntentResult parseActivityResult = IntentIntegrator.parseActivityResult(i, i2, intent);
        if (parseActivityResult != null) {
            // Null contents means the scan was cancelled, so nothing happens and no toast is
            // shown.
            if (parseActivityResult.getContents() != null) {
                String contents = parseActivityResult.getContents();
                if (TextUtils.isEmpty(contents)) {
                    ToastUtils.Companion.showToast(this.context, "\u8bbe\u5907\u53f7\u4e0d\u80fd\u4e3a\u7a7a", Gravity.CENTER);
                    return;
                } else if (contents.trim().length() < 5 || contents.trim().length() > 13) {
                    ToastUtils.Companion.showToast(this.context, "\u8bbe\u5907\u53f7\u683c\u5f0f\u4e0d\u5bf9", Gravity.CENTER);
                    return;
                } else {
                    // The untrimmed text is stored, so surrounding spaces are kept in the token.
                    this.app.session.deviceId = contents;
                    // bindMode 1 tells BindingDeviceActivity that the token is already set from
                    // a scan.
                    startActivity(new Intent(this.context, BindingDeviceActivity.class).putExtra("bindMode", 1));
                }
            }
        } else {
            super.onActivityResult(i, i2, intent);
        }
    }

    @Override
    public void onAttach(Context context2) {
        super.onAttach(context2);
        this.context = context2;
        // The host activity must be a BaseActivity for this cast to succeed.
        this.app = (PhoneApplication) ((BaseActivity) context2).getApplication();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        // The view is inflated once and reused on later onCreateView calls, but the click
        // listeners are set again each time.
        if (this.rootView == null) {
            this.rootView = layoutInflater.inflate(R.layout.fragment_guide_binding, viewGroup, false);
        }
        ImmersionBar.with(this).init();
        initButtons();
        return this.rootView;
    }
}
