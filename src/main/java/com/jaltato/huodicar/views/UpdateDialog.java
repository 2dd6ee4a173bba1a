/*
 * Shows a no-title update prompt whose title and content strings are set before it is displayed.
 * Cancel and confirm call the registered onUpdateListener and then dismiss; confirm also stores 0
 * under an int key through the application's SharedPreferences helper. Tapping the update_msg view
 * opens WebViewActivity on a fixed update page URL passed as the "web_url" extra.
 */
package com.jaltato.huodicar.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.WebViewActivity;

import java.util.Objects;

//升级提示框
public class UpdateDialog extends DialogFragment {
    private TextView confirmButton, cancelButton, titleView, contentView;
    private onUpdateListener listener = null;
    private View rootView = null;
    /**
     * Read only once, in initViews, so setTitle and setContent must be called before the dialog's
     * view is created to have any effect.
     */
    private String title, content;
    private PhoneApplication app;

    public interface onUpdateListener {
        void onConfirm();

        void onCancel();
    }

    public void setContent(String msg) {
        this.content = msg;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdateListener(onUpdateListener listener) {
        this.listener = listener;
    }

    private void bindButtons() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, neither button calls anything or dismisses the dialog.
                if (listener != null) {
                    listener.onCancel();
                    dismiss();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                    // Written only on confirm, after the listener has run and before the dialog
                    // closes.
                    app.getSpHelper().putInt("sp_dialog_bt_hini", 0);
                    dismiss();
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Throws if the fragment has no dialog, for example when it is added as a plain fragment
        // instead of being shown as a dialog.
        Objects.requireNonNull(getDialog()).requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.fragment_update_dialog, container, false);
        // The application must be a PhoneApplication; it is assigned before initViews because the
        // update_msg click handler and the confirm handler both use it.
        app = (PhoneApplication) getActivity().getApplication();
        initViews();
        bindButtons();
        return rootView;
    }

    private void initViews() {
        confirmButton = rootView.findViewById(R.id.dialog_confirm_btn);
        cancelButton = rootView.findViewById(R.id.dialog_cancel_btn);
        titleView = rootView.findViewById(R.id.dialog_title);

        rootView.findViewById(R.id.update_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(app, WebViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("web_url", "http://update-server.example:8099//common_update_index.html");
                startActivity(intent);
            }
        });
        // A null title or content leaves the layout's default text in place.
        if (null != title) {
            titleView.setText(title);
        }
        contentView = rootView.findViewById(R.id.dialog_content);
        if (null != content) {
            contentView.setText(content);
        }
    }
}
